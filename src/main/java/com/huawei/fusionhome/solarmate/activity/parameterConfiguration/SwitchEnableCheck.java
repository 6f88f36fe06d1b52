/*
 * Runs a pre-switch check chosen by signal id and reports pass or fail through the caller's Result
 * callback, often after an asynchronous register read or a user dialog. doCheck sends id 42068 to
 * a read of register 42001, id 47156 to a searchability query and id 42183 to a confirmation
 * dialog; any other id passes at once. The only shared state is mReLoginDialog, which the re-login
 * flow keeps so that its own listener can dismiss it.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.ReLoginDialog;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;

import java.util.AbstractMap;
import java.util.ArrayList;

public class SwitchEnableCheck extends CheckBase {

    private final static String TAG = "SwitchEnableCheck";

    /**
     * Kept in a field so the closeLogin callback, which is built before the dialog exists, can
     * reach the dialog afterwards; it is replaced on each showReLogin call.
     */
    private ReLoginDialog mReLoginDialog;

    private final int SIG_ID_POWER_OFF = 42068;

    private final int SIG_ID_UNLOCK_OPTIMIZER = 47156;

    private final int SIG_ID_NIGHT_OFF_SITE_REPAIR = 42183;

    public SwitchEnableCheck(Activity context) {
        super(context);
    }

    @Override
    public void doCheck(int id, final Result result) {
        switch (id) {
            case SIG_ID_POWER_OFF:
                checkOutputType(result);
                break;
            case SIG_ID_UNLOCK_OPTIMIZER:
                readOptStatus(result);
                break;
            case SIG_ID_NIGHT_OFF_SITE_REPAIR:
                showPIDDialog(result);
                break;
            // Ids not listed here pass without any check, so a new signal that needs a check must
            // be added as a case.
            default:
                result.onCheckResult(true);
        }
    }

    private void showPIDDialog(final Result result) {
        // Only the confirm button reports true; this flow never reports false itself.
        DialogUtil.showErrorMsgWithButton(mContext,
                mContext.getString(R.string.pid_open_dialog_tip), mContext.getString(R.string.make_sure),
                true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        result.onCheckResult(true);
                    }
                });
    }

    private void checkOutputType(final Result result) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(42001, 1));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> valueMap) {
                RegisterResult registerResult = valueMap.get(42001);
                byte[] data = registerResult.getResponseBytes();
                // A null payload means the read failed, and the check then fails without showing
                // any dialog.
                if (data != null) {
                    int value = ByteUtils.bytesToInt(data);
                    switch (value) {
                        // Value 4, which the code logs as the L1/L2 output, blocks the switch
                        // through the tip dialog. Any other value, for example 3, goes on to the
                        // re-login dialog, so the outcome then depends on the login.
                        case 4:
                            Logger2.info(TAG, "The output method is L1/L2");
                            showTips(result);
                            break;
                        default:
                            Logger2.info(TAG, "Output mode is not L1/L2");
                            showReLogin(result);
                            break;
                    }
                } else {
                    Logger2.info(TAG, "Output mode read failed！");
                    result.onCheckResult(false);
                }
            }
        });
    }

    private void showTips(final Result result) {
        String title = mContext.getString(R.string.tip_text);
        String msg = mContext.getString(R.string.l1_l2_tip);
        String btnStr = mContext.getString(R.string.make_sure);
        DialogUtil.createSingleButtonDialog(mContext, title, msg, btnStr, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tip only informs; acknowledging it still fails the check.
                result.onCheckResult(false);
            }
        });
    }

    private void readOptStatus(final Result result) {
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean status) {
                // When isSearchable reports true, the user sees a short toast and the check fails;
                // false lets it pass.
                if (status) {
                    Toast.makeText(mContext, mContext.getString(R.string.fh_opt_search_cannot_tip), Toast.LENGTH_SHORT).show();
                    result.onCheckResult(false);
                    return;
                }
                result.onCheckResult(true);
            }
        });

    }

    private void showReLogin(final Result result) {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while the login
        // dialog is up.
        mContext.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        mReLoginDialog = new ReLoginDialog(mContext, new ReLoginDialog.OnLoginLister() {
            @Override
            public void startLogin() {
                Logger2.debug(TAG, "startLogin");
            }

            @Override
            public void closeLogin() {
                Logger2.debug(TAG, "closeLogin");
                // The null guard covers a callback that arrives before the field is assigned.
                // closeLogin and onSuccess clear FLAG_SECURE, while onFailure only reports false.
                if (mReLoginDialog != null) {
                    mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    mReLoginDialog.dismiss();
                }
                result.onCheckResult(false);
            }

            @Override
            public void onFailure() {
                Logger2.debug(TAG, "onFailure");
                result.onCheckResult(false);
            }

            @Override
            public void onSuccess() {
                Logger2.debug(TAG, "onSuccess");
                mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                // A successful re-login is the only route by which the 42068 check passes when
                // register 42001 is not 4.
                result.onCheckResult(true);
            }
        });
        mReLoginDialog.showIt();
    }
}
