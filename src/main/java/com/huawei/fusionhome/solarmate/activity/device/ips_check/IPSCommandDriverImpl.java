/*
 * Drives the IPS check by starting ConnectService with numeric TAG codes and handling the replies
 * that come back as local broadcasts. init registers the receiver and asks for the combined first
 * read. Its reply, handled in handleIpsData, sets the signal pair and picks the next step from the
 * reported state. While the state equals IPS_RUNNING, protected data is polled every 10 seconds
 * through mIpsCheckHandler, and starting or stopping a check turns that loop on or off. mEnable
 * and the receiver registration tie all handling to the span between init and stop.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

public class IPSCommandDriverImpl implements IPSCommandDriver {

    private static final String TAG = "IPSCommandDriverImpl";
    /**
     * State value that means a check is in progress. It triggers onInitStartCheck and keeps the
     * protected-data poll going.
     */
    private final int IPS_RUNNING = 2;
    /**
     * Interval between protected-data polls while a check runs.
     */
    private static final int TIME_DELAY = 10 * 1000;
    /**
     * Delay used when scheduling a message on mIPSSTateHandler.
     */
    private static final int TIME_HALF = 5 * 1000;
    /**
     * Filled in the constructor and registered only when init runs.
     */
    IntentFilter mFilter = new IntentFilter();
    /**
     * Set by init and cleared by stop. CommandReceiver drops every broadcast while it is false.
     */
    private boolean mEnable = false;
    private Context mContext;

    /**
     * Index 0 holds the last known external signal value and index 1 the last known local
     * command value; both start at 1.
     */
    public int[] mSingnel = {1, 1};
    /**
     * Serves only as a timer queue: handleIpsData, handleIpsCheckWrite and stop post or remove its
     * what-0 messages, and handleMessage adds nothing to the default behavior.
     */
    @SuppressLint("HandlerLeak")
    private Handler mIPSSTateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private Callback mCallback;
    /**
     * Each message requests protected data with the check flag set. handleProtectedDataFresh
     * reposts it 10 seconds later while the state is running, which forms the poll loop. stop,
     * stopGetProtectedData and a successful stop of the check end the loop by removing the pending
     * message.
     */
    @SuppressLint("HandlerLeak")
    private Handler mIpsCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger2.debug(TAG, "ips check in handle! delay :" + TIME_DELAY);
            getProtectedData(true);
        }
    };
    private CommandReceiver mReceiver = new CommandReceiver();

    /**
     * The fields are assigned before the null check, but a null context or callback still throws.
     * The raw action "1076" is routed to the same handler as ACTION_IPS_STATE_GET.
     */
    public IPSCommandDriverImpl(Context context, Callback callback) {
        this.mContext = context;
        this.mCallback = callback;
        if (callback == null || context == null)
            throw new IllegalArgumentException("error in create ips command driver!");
        mFilter.addAction(ACTION_IPS_STATE_GET);
        mFilter.addAction(ACTION_IPS_EXTERNAL_SINGAL);
        mFilter.addAction(ACTION_IPS_LOCAL_COMMAND);
        mFilter.addAction(ACTION_IPS_PROTECTED_DATA);
        mFilter.addAction(ACTION_IPS_DATA);
        mFilter.addAction(ACTION_IPS_CHECK);
        mFilter.addAction("1076");

        mFilter.addAction(ACTION_IPS_EXTERNAL_SINGAL_WRITE);
        mFilter.addAction(ACTION_IPS_LOCAL_COMMAND_WRITE);
    }

    /**
     * 获取自检/扫描状态
     *
     * @param intent 标准广播
     */
    private void handleIpsState(Intent intent) {
        // Starts from the pair {0, 0xFFFF}. A resolved response replaces it with {1, n}, where n
        // is the reply bytes from offset 9 to the end read as an int. After onGetIpsState, a state
        // equal to IPS_RUNNING also triggers onInitStartCheck.
        Response info = (Response) intent.getSerializableExtra("RESPONSE");
        IPSCheckData ipsCheckData = new IPSCheckDataImpl().formatIntegerData(new int[]{0, 0xFFFF});
        if (info != null && info.isResolveOk()) {
            ipsCheckData.formatIntegerData(new int[]{1, ByteUtils.bytesToInt(
                    Arrays.copyOfRange(info.getReceiveMsg(), 9, info.getReceiveMsg().length))});
        }
        if (mCallback != null)
            mCallback.onGetIpsState(ipsCheckData);
        if (ipsCheckData.getIntegerData() == IPS_RUNNING && mCallback != null) {
            mCallback.onInitStartCheck();
        }
    }

    private void handleReadExternalSingal(Intent intent) {

    }

    private void handleReadLocalCommand(Intent intent) {
    }

    /**
     * 设置离网指令
     *
     * @param intent 标准广播
     */
    private void handleExternalSingalWrite(Intent intent) {
        // A missing extra reads as 0, which counts as failure. Only a RESPONSE of 1 updates slot 0
        // and refreshes the detail. The callback always gets the sent value and the result code,
        // even when the write failed.
        int response = intent.getIntExtra("RESPONSE", 0);
        int value = intent.getIntExtra("value", 0);
        IPSCheckDataImpl ipsCheckData = new IPSCheckDataImpl();
        if (response == 1) {
            mSingnel[0] = value;
            mCallback.reFreshDetail(mSingnel);
        }
        if (mCallback != null) {
            ipsCheckData.mSendValues = value;
            ipsCheckData.mResultCode = response;
            mCallback.onWriteExternalSingal(ipsCheckData);
        }
    }

    /**
     * Same flow as the external write, but a RESPONSE of 1 updates slot 1 of mSingnel.
     */
    private void handleLocalCommandWrite(Intent intent) {
        Logger2.info(TAG, "handleLocalCommand:" + intent);
        int response = intent.getIntExtra("RESPONSE", 0);
        int value = intent.getIntExtra("value", 0);
        if (response == 1) {
            mSingnel[1] = value;
            mCallback.reFreshDetail(mSingnel);
        }
        IPSCheckDataImpl ipsCheckData = new IPSCheckDataImpl();
        if (mCallback != null) {
            ipsCheckData.mSendValues = value;
            ipsCheckData.mResultCode = response;
            mCallback.onWriteLocalCommand(ipsCheckData);
        }
    }

    /**
     * Handles the combined first read posted by IPSDataConfig. Each signal array is {ok, value},
     * with value capped at 1, so a reading of 5 is stored as 1. A failed read arrives as {0},
     * fails the length check and keeps the previous slot value. After that, the state picks the
     * next step: 2 starts the check UI, 0xFFFF schedules a 5-second message on the state handler,
     * and any other value requests protected data once without the check flag.
     */
    private void handleIpsData(Intent intent) {
        Logger2.info(TAG, "Get the data set for the first time:-=====");
        int[] statues = intent.getIntArrayExtra("ips_state_get");
        IPSCheckData ipsCheckData = new IPSCheckDataImpl().formatIntegerData(statues);
        if (mCallback != null)
            mCallback.onGetIpsState(ipsCheckData);
        int[] eternal = intent.getIntArrayExtra("ips_external_singal");
        int[] local = intent.getIntArrayExtra("ips_local_command");

        if (eternal != null && eternal.length == 2) {
            if (eternal[1] > 1) {
                eternal[1] = 1;
            }
            Logger2.info(TAG, "[0]" + eternal[1]);
            mSingnel[0] = eternal[1];
        }

        if (local != null && local.length == 2) {
            if (local[1] > 1) {
                local[1] = 1;
            }
            Logger2.info(TAG, "[1]" + local[1]);
            mSingnel[1] = local[1];
        }
        if (mCallback != null)
            mCallback.reFreshDetail(mSingnel);

        int ipsState = ipsCheckData.getIntegerData();
        Logger2.info(TAG, "First read ips self-test status:" + ipsState);
        if (ipsState == 2) {
            if (mCallback != null) {
                mCallback.onInitStartCheck();
            }
        } else if (ipsState != 0xFFFF) {
            getProtectedData(false);
        } else {
            mIPSSTateHandler.removeMessages(0);
            mIPSSTateHandler.sendEmptyMessageDelayed(0, TIME_HALF);
        }
    }

    /**
     * 获取防孤岛保护参数值
     *
     * @param intent 标准广播
     */
    private void handleProtectedDataFresh(Intent intent) {
        // The bundle holds up to five long arrays keyed ips_protected_data0 to 4. The data is
        // reported even when the bundle is absent. An int array under ips_protected_data0 then
        // carries the state. Without it, the load is treated as done. With IPS_RUNNING, the next
        // poll is scheduled. With any other state, the check is reported stopped.
        Logger2.info(TAG, "Get self-test data");
        Bundle bundle = intent.getBundleExtra("ips_protected_data");
        IPSCheckData ipsCheckData = new IPSCheckDataImpl();
        if (bundle != null) {
            ipsCheckData.formatFragmentsData(
                    bundle.getLongArray("ips_protected_data0"),
                    bundle.getLongArray("ips_protected_data1"),
                    bundle.getLongArray("ips_protected_data2"),
                    bundle.getLongArray("ips_protected_data3"),
                    bundle.getLongArray("ips_protected_data4"));
        }
        if (mCallback != null)
            mCallback.onGetIpsProtectData(ipsCheckData);

        int[] inGet = intent.getIntArrayExtra("ips_protected_data0");
        if (inGet == null) {
            if (mCallback != null)
                mCallback.onLoadDataReady();
            return;
        }
        IPSCheckData data = new IPSCheckDataImpl().formatIntegerData(inGet);
        if (data.getIntegerData() != IPS_RUNNING) {
            if (mCallback != null) {
                mCallback.onStopWhenProtectedData();
            }
        } else {
            // Removing before sending keeps at most one poll pending.
            mIpsCheckHandler.removeMessages(0);
            mIpsCheckHandler.sendEmptyMessageDelayed(0, TIME_DELAY);
        }

        if (mCallback != null) {
            mCallback.onGetIpsState(data);
        }
    }

    /**
     * 获取反孤岛测试、防孤岛保护校验结果
     *
     * @param intent 标准广播
     */
    private void handleIpsCheckWrite(Intent intent) {
        // A value of 1 means the reply is to a start request, and any other value means a stop
        // request. A RESPONSE of 1 means success. A successful start polls at once and cancels the
        // state timer. A successful stop arms the 5-second state timer and cancels the poll.
        int value = intent.getIntExtra("value", 0);
        int response = intent.getIntExtra("RESPONSE", 0);

        if (value == 1) {
            IPSCheckDataImpl ipsCheckData = new IPSCheckDataImpl();
            ipsCheckData.mResultCode = response;
            mCallback.onStartGetProtectedData(ipsCheckData);
            if (response == 1) {
                onCheckTaskRun();
                mIPSSTateHandler.removeMessages(0);
            }
        } else {
            IPSCheckDataImpl ipsCheckData = new IPSCheckDataImpl();
            ipsCheckData.mResultCode = response;
            mCallback.onStopGetProtectedData(ipsCheckData);
            if (response == 1) {
                mIPSSTateHandler.removeMessages(0);
                mIPSSTateHandler.sendEmptyMessageDelayed(0, TIME_HALF);
                mIpsCheckHandler.removeMessages(0);
            }
        }
    }

    @Override
    public int[] getSingnal() {
        if (mSingnel != null) {
            return Arrays.copyOfRange(mSingnel, 0, mSingnel.length);
        }
        return null;
    }

    @Override
    public void onCheckTaskRun() {
        mIpsCheckHandler.removeMessages(0);
        mIpsCheckHandler.sendEmptyMessage(0);
    }

    @Override
    public void getProtectedData(boolean iScheck) {
        Intent intent = new Intent(mContext, ConnectService.class);
        intent.putExtra("TAG", 1079);
        intent.putExtra("ipsGetStatFlag", iScheck);
        startService(intent);
    }

    @Override
    public void init() {
        mEnable = true;
        registerReceiver();

        getIpsData();
    }

    private void registerReceiver() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, mFilter);
    }

    private void unRegisterReceiver() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    @Override
    public void stop() {
        mEnable = false;
        unRegisterReceiver();
        Logger2.debug(TAG, "driver  impl  stop");
        startService(1081, false);
        mIPSSTateHandler.removeMessages(0);
        mIpsCheckHandler.removeMessages(0);
    }

    @Override
    public void getIpsState() {
        startService(1076);
    }

    @Override
    public void getExternalSingal() {
        startService(1077);
    }

    @Override
    public void getLocalCommond() {
        startService(1078);
    }

    @Override
    public void getIpsData() {
        Logger2.info(TAG, "Get data for the first time");
        startService(1080);
    }

    /**
     * Each request is an Intent to ConnectService whose TAG extra selects the operation.
     */
    private void startService(int actionType) {
        Intent intent = new Intent(mContext, ConnectService.class);
        intent.putExtra("TAG", actionType);
        startService(intent);
    }

    @Override
    public void setLocalCommand(boolean isOpen) {
        startService(1083, isOpen);
    }

    @Override
    public void setExternalIpsSingal(boolean isOpen) {
        startService(1082, isOpen);
    }

    private void startService(Intent intent) {
        mContext.startService(intent);
    }

    /**
     * The boolean travels as an int "value" extra, 1 for true and 0 for false.
     */
    private void startService(int actionType, boolean isOpen) {
        Intent intent = new Intent(mContext, ConnectService.class);
        intent.putExtra("TAG", actionType);
        intent.putExtra("value", isOpen ? 1 : 0);
        startService(intent);
    }

    @Override
    public void startGetProtectedData() {
        startService(1081, true);
    }

    @Override
    public void stopGetProtectedData() {
        mIpsCheckHandler.removeMessages(0);
        startService(1081, false);
    }

    class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts arriving before init or after stop are ignored.
            if (!mEnable)
                return;
            switch (action) {
                case ACTION_IPS_STATE_GET:
                case "1076":
                    handleIpsState(intent);
                    break;
                case ACTION_IPS_EXTERNAL_SINGAL:
                    handleReadExternalSingal(intent);
                    break;
                case ACTION_IPS_LOCAL_COMMAND:
                    handleReadLocalCommand(intent);
                    break;
                case ACTION_IPS_DATA:
                    handleIpsData(intent);
                    break;
                case ACTION_IPS_PROTECTED_DATA:
                    handleProtectedDataFresh(intent);
                    break;
                case ACTION_IPS_CHECK:
                    handleIpsCheckWrite(intent);
                    break;
                case ACTION_IPS_EXTERNAL_SINGAL_WRITE:
                    handleExternalSingalWrite(intent);
                    break;
                case ACTION_IPS_LOCAL_COMMAND_WRITE:
                    handleLocalCommandWrite(intent);
                    break;
                default:
                    break;
            }
        }
    }
}
