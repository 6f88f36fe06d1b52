/*
 * Offers two AFCI actions, each behind a confirmation dialog: acknowledging an alarm and turning
 * on the self-check. The alarm confirmation writes a fixed four-byte value to register 45001
 * straight away through ConnectServiceUtil.writeRegister and reports the result in a toast. The
 * self-check first requires the user to log in again through ReLoginDialog, with the window marked
 * secure while that dialog is up. On success, reqAfci either shows a success message for a demo
 * user or writes the value of signal point 0x49. makeToast routes messages to the login dialog
 * while it is visible and otherwise shows a centred custom toast.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.view.ReLoginDialog;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class AFCIBeaconActivity extends MateBaseActivity implements View.OnClickListener {

    private ImageView titleLeft;

    /**
     * The re-login dialog for the self-check; makeToast checks it to decide where a message
     * appears.
     */
    private ReLoginDialog dia;

    /**
     * Loading dialog shown by reqAfci while the self-check write is pending and cancelled in the
     * write callbacks.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afci_beacon);
        initViews();
    }


    private void initViews() {
        TextView title = (TextView) findViewById(R.id.center_text);
        title.setText(getResources().getString(R.string.fh_afci));
        titleLeft = (ImageView) findViewById(R.id.iv_arrow);
        titleLeft.setOnClickListener(this);
        dialog = DialogUtil.createLoadingDialog(context, false);
        findViewById(R.id.ll_afci_confirm).setOnClickListener(this);
        findViewById(R.id.ll_afci_self_check).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_arrow:
                finish();
                break;

            case R.id.ll_afci_confirm:
                // Confirming this dialog sends the alarm acknowledgement at once, with no
                // re-login.
                DialogUtil.createTwoButtonDialog(this, getResources().getString(R.string.fh_afci_alarm_confirm),
                        getResources().getString(R.string.fh_alarm_confirm_prompt),
                        "", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger2.info(TAG, "AFCI alarm confirmation");
                                alamConfirm();
                            }
                        });
                break;
            case R.id.ll_afci_self_check:
                // This path goes through showReLogin, so the register write only happens after a
                // successful login.
                DialogUtil.createTwoButtonDialog(this, getResources().getString(R.string.afci_open),
                        getResources().getString(R.string.dialog_open_acfi), "", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showReLogin();
                                Logger2.info(TAG, "Set up AFCI");
                            }
                        });

            default:
                break;
        }
    }

    private void alamConfirm() {
        List<RegisterRequest> params = new ArrayList<RegisterRequest>();
        // The payload is the short 2021 followed by the short 1, each split into two bytes by
        // ByteUtils.shortToBytes and placed in that order, giving four bytes.
        byte[] val = ByteUtils.shortToBytes((short) 2021);
        byte[] data = ByteUtils.shortToBytes((short) 1);
        byte[] value = {val[0], val[1], data[0], data[1]};
        params.add(new RegisterRequest(45001, 2, value));
        ConnectServiceUtil.writeRegister(params, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                // Cancels the loading dialog if it is showing, then reads the entry for address
                // 45001; a missing entry or any status other than 1 is reported as a failure.
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                RegisterResult action = map.get(45001);
                if (action != null && action.getStatus() == 1) {
                    Toast.makeText(getApplication(), R.string.setting_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplication(), R.string.setting_f, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showReLogin() {
        // FLAG_SECURE keeps the window content out of screenshots while the login dialog is up; it
        // is cleared when the dialog closes or the login succeeds.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        dia = new ReLoginDialog(context, new ReLoginDialog.OnLoginLister() {
            @Override
            public void startLogin() {
                // progressDialog and closeProgressDialog come from the base activity; the progress
                // dialog opened when login starts is closed on both failure and success.
                progressDialog = DialogUtil.showLoadingDialog(context);
            }

            @Override
            public void closeLogin() {
                if (dia != null) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    dia.dismiss();
                }
            }

            @Override
            public void onFailure() {
                closeProgressDialog();
            }

            @Override
            public void onSuccess() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                closeProgressDialog();
                // reqAfci runs only after a successful login.
                reqAfci();
            }
        });
        dia.showIt();

    }

    public void reqAfci() {
        // Demo users get the success message with no register write and no loading dialog.
        if (SolarUtils.isDemoUser()) {
            makeToast(R.string.afci_open_s);
        } else {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
            Logger2.info(TAG, "Turn on ACFI self-test");
            startSelfCheck();
        }
    }

    private void startSelfCheck() {
        // The write uses signal point 0x49 from RegisterAddress: its min value serves as the
        // register address, its max value is passed as the value, and the result is looked up by
        // that same address. For example, a point with min 100 and max 1 would write 1 to address
        // 100 and then check map.get(100).
        final SignalPoint signalPoint = RegisterAddress.getInstance().getSignal(0x49);
        if (signalPoint != null) {
            List<RegisterRequest> params = new ArrayList<RegisterRequest>();
            params.add(new RegisterRequest(signalPoint.getMinValue(), 1, signalPoint.getMaxValue()));
            ConnectServiceUtil.writeRegister(params, new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> map) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    RegisterResult action = map.get(signalPoint.getMinValue());
                    if (action != null && action.getStatus() == 1) {
                        makeToast(R.string.afci_open_s);
                    } else {
                        Logger2.info(TAG, "sendCancleAutoScanOpt fail");
                        makeToast(R.string.afci_open_f);
                    }
                }
            });
        } else if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public void makeToast(int id) {
        // While the re-login dialog is visible, messages are shown through it instead of as a
        // toast.
        if (dia != null && dia.isShowing()) {
            dia.showToast(getString(id));
        } else {
            // Otherwise builds a short toast with the message centred in white text on the
            // toast_back background.
            Toast toastCenter = Toast.makeText(this, id, Toast.LENGTH_SHORT);
            View view = toastCenter.getView();
            TextView mesTv = (TextView) view.findViewById(android.R.id.message);
            mesTv.setGravity(Gravity.CENTER);
            mesTv.setTextColor(getResources().getColor(R.color.color_white));
            view.setBackgroundResource(R.drawable.toast_back);
            mesTv.setGravity(Gravity.CENTER);
            toastCenter.setView(view);
            toastCenter.show();
        }
    }

}
