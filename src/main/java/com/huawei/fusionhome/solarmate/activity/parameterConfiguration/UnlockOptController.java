/*
 * Drives the optimizer unlock progress dialog. It holds a full wake lock while the dialog is
 * shown, polls register 37251 for a count, and advances a percentage that comes from the tick
 * count rather than from the device. showUnlockDialog starts the cycle with a delayed
 * UPDATE_NUM_OPT message. Each message updates the dialog and then issues a read, and the read's
 * callback queues the next message while the same dialog is still showing. Dismissing the dialog,
 * by the exit text or by the close check, removes queued messages, forwards to the caller's
 * listener and releases the wake lock.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.SearchOptDialog;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;

import java.util.AbstractMap;
import java.util.ArrayList;

public class UnlockOptController {
    public final static String TAG = "UnlockOptController";

    private ConfigDataBaseActivity mContext;
    private AlertDialog mDialog;
    DialogInterface.OnDismissListener mDismissListener;
    /**
     * Count shown in the dialog. It is a snapshot of mNowNumber taken at the end of each update,
     * so the display lags the latest read by one cycle.
     */
    private int mReadNumber;

    /**
     * Latest count read from register 37251; it stays unchanged when a read returns no bytes.
     */
    private int mNowNumber;

    private final int UPDATE_NUM_OPT = 0;

    /**
     * Grows by 3 per tick and is never reset, so a second showUnlockDialog on the same controller
     * starts from the old progress.
     */
    private int mRunUnclockCount = 0;

    PowerManager.WakeLock mWakeLock;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which must be the UI
     * thread because handleMessage touches views.
     */
    private Handler mInnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_NUM_OPT:
                    mContext.resetTouchTimer();
                    updateDialog();
                    readPlcNum();
                    break;
                default:
                    break;
            }
        }
    };

    public UnlockOptController(ConfigDataBaseActivity context, DialogInterface.OnDismissListener listener) {
        mContext = context;
        mDismissListener = listener;
        // Wake locks are reference counted by default, so each acquire in showUnlockDialog is
        // balanced by the release in the dismiss listener.
        mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "fusionhome_screen");
    }

    public void showUnlockDialog() {
        mWakeLock.acquire();
        mDialog = SearchOptDialog.create(mContext);
        mDialog.show();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearHandler();
                mDismissListener.onDismiss(dialog);
                mWakeLock.release();
            }
        });
        updateShowNum();
        TextView textView = mDialog.findViewById(R.id.tv_exit);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        // The first poll waits 10 seconds; each later poll follows its read's response by 3
        // seconds.
        mInnerHandler.sendEmptyMessageDelayed(UPDATE_NUM_OPT, 10000);
    }

    private void updateDialog() {
        updateShowNum();
        mRunUnclockCount += 3;
        final TextView textView = (TextView) mDialog.findViewById(R.id.iv_route_value);
        // The percent equals half the tick count. Tick 1 gives 3/6 = 0%, tick 20 gives 60/6 = 10%,
        // and tick 200 gives 600/6 = 100%, which is displayed as 99%.
        int percent = mRunUnclockCount / 6;

        textView.setText(percent + "%");
        if (percent >= 100) {
            textView.setText("99%");
            // Hold at 99% and close after a minute if the optimizer count has not changed
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check runs 60 seconds after it is posted and uses the values current at
                    // that time. For example, a total of 600 or 660 passes the modulo test but 603
                    // does not.
                    if (mReadNumber == mNowNumber && mRunUnclockCount % 60 == 0) {
                        textView.setText("100%");
                        mDialog.dismiss();
                        return;
                    }
                }
            }, 60000);
        }
        // Snapshot used by the next tick's display and by the delayed close check.
        mReadNumber = mNowNumber;
    }

    private void updateShowNum() {
        TextView textView = (TextView) mDialog.findViewById(R.id.tv_num);
        textView.setText(mContext.getString(R.string.now_number) + mReadNumber);
    }

    private void readPlcNum() {
        Logger2.info(TAG, "readPlcNum");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(37251, 1));
        // Captures the current dialog so a response that arrives after it is dismissed or replaced
        // does not restart polling.
        final AlertDialog dialog = mDialog;
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> valueMap) {
                RegisterResult registerResult = valueMap.get(37251);
                byte[] data = registerResult.getResponseBytes();
                if (data != null) {
                    mNowNumber = ByteUtils.bytesToInt(data);
                }
                // Re-read every 3 seconds
                if (dialog == mDialog && dialog.isShowing()) {
                    mInnerHandler.sendEmptyMessageDelayed(UPDATE_NUM_OPT, 3000);
                }
            }
        });
    }

    private void clearHandler() {
        // Only queued poll messages are removed. A read already in flight still delivers, and the
        // dialog check in its callback stops it from rescheduling.
        mInnerHandler.removeMessages(UPDATE_NUM_OPT);
    }
}
