/*
 * Shows and changes a device's sound and light alarm settings through ConnectService. Each read or
 * write is an Intent carrying a TAG, a register address and a numeric value. Results arrive as
 * local broadcasts with the actions "232", "233", "234" and "164"; the first three match the value
 * numbers the register requests carry, and AlarmBroadcastReceiver handles all four. On create the
 * enable register is read, and the switch, the confirm row and its divider follow the value read.
 * The switch and the confirm row each ask first in a dialog and then write a register. The
 * self-check asks the user to log in again before sending its request and reports the outcome as a
 * toast.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.view.ReLoginDialog;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

import java.util.Arrays;

public class ConfigAdAlarmActivity extends MateBaseActivity implements View.OnClickListener {
    private static final String TAG = "ConfigAdAlarmActivity";
    private Context mContext;
    /**
     * Registered for local broadcasts in onResume and unregistered in onPause, so results are only
     * handled while the page is in the foreground.
     */
    private AlarmBroadcastReceiver ptrAdAlarmBroadcastReceiver = new AlarmBroadcastReceiver();
    private View line;

    private ImageView titleLeft;
    private ImageView ivAdAlarmEnable;
    private ImageView ivAdAlarmConfirm;
    private ImageView ivAdAlarmSelfCheck;
    private LinearLayout llAdAlarmEn;
    private LinearLayout llAdAlarmConfirm;

    private ReLoginDialog reLoginDialog;
    /**
     * Last enable value read or successfully written; the next tap on the switch flips from this
     * value.
     */
    private int adAlarmEnable = 1;
    /**
     * Value a pending enable write is sending. The "233" handler copies it into adAlarmEnable only
     * if the write succeeds, so a failed write leaves the old state.
     */
    private int enChangedValue = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_alarm_config);
        this.mContext = this;
        init();
    }

    private void init() {
        TextView textView = (TextView) findViewById(R.id.center_text);
        textView.setText(mContext.getString(R.string.ad_alarm));
        line = findViewById(R.id.view1);
        titleLeft = (ImageView) findViewById(R.id.iv_arrow);
        titleLeft.setOnClickListener(this);
        ivAdAlarmEnable = (ImageView) this.findViewById(R.id.iv_ad_alm_enable);
        ivAdAlarmEnable.setOnClickListener(this);
        ivAdAlarmConfirm = (ImageView) this.findViewById(R.id.iv_ad_alm_confirm);
        ivAdAlarmConfirm.setOnClickListener(this);
        ivAdAlarmSelfCheck = (ImageView) this.findViewById(R.id.iv_ad_alm_self_check);
        ivAdAlarmSelfCheck.setOnClickListener(this);
        llAdAlarmEn = (LinearLayout) this.findViewById(R.id.ll_ad_alm_enable);
        llAdAlarmConfirm = (LinearLayout) this.findViewById(R.id.ll_ad_alm_confirm);

        initData();
    }

    /**
     * TAG 2 asks ConnectService to read registerNum registers starting at addrOffset. value is
     * passed along as is, and the numbers used here match the actions initBroadcastRec registers.
     */
    private void readRegister(int addrOffset,int registerNum,int value) {
        final Intent intent = new Intent(this.mContext, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", registerNum);
        intent.putExtra("ADDR_OFFSET", addrOffset);
        intent.putExtra("value", value);
        this.startService(intent);
    }

    /**
     * TAG 3 writes one registerValue at addrOffset; as in readRegister, value is passed through,
     * and the numbers used match the receiver's actions.
     */
    private void writeRegister(int addrOffset, int registerValue,int value) {
        final Intent intent = new Intent(this.mContext, ConnectService.class);
        intent.putExtra("TAG", 3);
        intent.putExtra("value", value);
        intent.putExtra("ADDR_OFFSET", addrOffset);
        intent.putExtra("REGISTER_VALUE", registerValue);
        this.startService(intent);
    }

    private void initData() {
        // Reads one register at 0xA432, the same address the enable switch writes, with value 232
        // to match the "232" case.
        readRegister(0xA432, 1, 232);
    }

    @Override
    protected void onResume() {
        Logger2.info(TAG, "Enter the sound and light alarm page-onResume");
        super.onResume();
        // Registering here and unregistering in onPause keeps each registration paired, so
        // returning to the page never adds a second registration.
        initBroadcastRec();
    }

    @Override
    protected void onPause() {
        Logger2.info(TAG, "Leave the sound and light alarm page-onPause");
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(ptrAdAlarmBroadcastReceiver);
    }

    private void initBroadcastRec() {
        final IntentFilter inf = new IntentFilter();
        inf.addAction("232");
        inf.addAction("233");
        inf.addAction("234");
        inf.addAction("164");

        LocalBroadcastManager.getInstance(context).registerReceiver(ptrAdAlarmBroadcastReceiver, inf);
    }

    @Override
    public void onClick(View v) {
        int memId = v.getId();
        if (memId == R.id.iv_arrow) {
            finish();
        } else if (memId == R.id.iv_ad_alm_enable) {
            // Only 0 flips to 1 and shows the enable prompt; any nonzero value flips to 0 and
            // shows the disable prompt. For example, adAlarmEnable 1 gives enChangedValue 0.
            enChangedValue = (adAlarmEnable == 0) ? 1 : 0;
            int dialogMessageId;
            if (adAlarmEnable == 0) {
                dialogMessageId = R.string.ad_alarm_enable_prompt;
            } else {
                dialogMessageId = R.string.ad_alarm_disable_prompt;
            }
            DialogUtil.createTwoButtonDialog(this, "", getResources().getString(dialogMessageId), ""
                    , "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger2.info(TAG, "Sound and light alarm enable");
                    // Nothing changes on screen until the "233" broadcast confirms the write.
                    writeRegister(0xA432, enChangedValue, 233);
                }
            });
        } else if (memId == R.id.iv_ad_alm_confirm) {
            DialogUtil.createTwoButtonDialog(this, "", getResources().getString(R.string.ad_alarm_confirm_prompt)
                    , "", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger2.info(TAG, "Sound and light alarm confirmation");
                            // The confirm action writes 1 to 0xAFF0; its result arrives as "234"
                            // and only produces a toast, with no state change.
                            writeRegister(0xAFF0, 1, 234);
                        }
                    });
        } else if (memId == R.id.iv_ad_alm_self_check) {
            DialogUtil.createTwoButtonDialog(this, "", getResources().getString(R.string.dialog_alarm_start)
                    , "", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger2.info(TAG, "Sound and light alarm self-test start");
                            // Self-check needs a fresh login first; the actual request is sent
                            // from the login dialog's onSuccess.
                            showReLogin();
                        }
                    });

        }
    }

    /**
     * TAG 1104 starts the self-check; the progress dialog shown here is closed by the "164"
     * handler whatever the result.
     */
    public void startAlarmRequest() {
        showProgressDialog();
        final Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1104);
        startService(intent);
    }

    public void showReLogin() {
        // Screenshots are blocked only while the login dialog is up; closeLogin and onSuccess
        // clear the flag again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);// 禁止截屏
        reLoginDialog = new ReLoginDialog(context,
                new ReLoginDialog.OnLoginLister() {

                    @Override
                    public void startLogin() {
                        progressDialog = DialogUtil.showLoadingDialog(context);
                    }

                    @Override
                    public void closeLogin() {
                        // Covers closeLogin being invoked before reLoginDialog has been assigned.
                        if (null != reLoginDialog) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            reLoginDialog.dismiss();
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
                        startAlarmRequest();
                    }
                });
        reLoginDialog.showIt();
    }

    private void makeToast(int messageId) {
        // While the login dialog is still showing, the message is passed to the dialog; otherwise
        // a restyled toast is shown.
        if (reLoginDialog != null && reLoginDialog.isShowing()) {
            reLoginDialog.showToast(getString(messageId));
        } else {
            Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_SHORT);
            View view = toast.getView();
            // Restyles the default toast's own message view in place: centered white text on the
            // toast_back drawable.
            TextView v = (TextView) view.findViewById(android.R.id
                    .message);
            v.setGravity(Gravity.CENTER);
            v.setTextColor(getResources().getColor(R.color.color_white));
            view.setBackgroundResource(R.drawable.toast_back);
            v.setGravity(Gravity.CENTER);

            toast.setView(view);
            toast.show();
        }
    }

    private void linkageProcess(int enable) {
        // Only exactly 1 shows the switch on with the confirm row and divider visible; every other
        // value hides both and shows the switch off.
        if (enable == 1) {
            ivAdAlarmEnable.setImageResource(R.drawable.switch_on_fushionhome);
            llAdAlarmConfirm.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        } else {
            ivAdAlarmEnable.setImageResource(R.drawable.switch_off_fushionhome);
            llAdAlarmConfirm.setVisibility(View.GONE);
            line.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class AlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each case reads the Response serialized under RESPONSE and treats a missing response
            // the same as one that did not resolve.
            switch (action) {
                case "232":
                    //获取使能的值
                    final Response readEnResponse = (Response) intent.getSerializableExtra("RESPONSE");
                    if ((null != readEnResponse) && readEnResponse.isResolveOk()) {
                        //进行判断，如果为0  隐藏autoConfirm按钮  正常获取显示autoConfirm
                        byte[] valueRange;
                        // The value is taken from byte 9 to the end of the received message and
                        // turned into an int by ByteUtils.bytesToInt; bytes 0 to 8 are skipped. In
                        // an 11-byte message, bytes 9 and 10 form the value.
                        valueRange = Arrays.copyOfRange(readEnResponse.getReceiveMsg(), 9, readEnResponse.getReceiveMsg()
                                .length);
                        adAlarmEnable = ByteUtils.bytesToInt(valueRange);
                        Logger2.debug(TAG, "ad alm enable: " + adAlarmEnable);
                        linkageProcess(adAlarmEnable);
                    } else {
                        // A failed read only logs and leaves adAlarmEnable as it was.
                        Logger2.debug(TAG, "failed to read ad alarm enable!");
                    }
                    break;
                case "233":
                    final Response writeEnResponse = (Response) intent.getSerializableExtra("RESPONSE");
                    if ((null != writeEnResponse) && writeEnResponse.isResolveOk()) {
                        //进行设置修改后判断，设置成功后进行置反，设置为失败进行保持不变
                        adAlarmEnable = enChangedValue;
                        linkageProcess(enChangedValue);
                        Toast.makeText(getApplication(), R.string.setting_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Logger2.debug(TAG, "failed to write ad alarm enable:" + enChangedValue);
                        Toast.makeText(getApplication(), R.string.setting_f, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "234":
                    final Response writeCfResponse = (Response) intent.getSerializableExtra("RESPONSE");
                    if ((null != writeCfResponse) && writeCfResponse.isResolveOk()) {
                        Toast.makeText(getApplication(), R.string.setting_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Logger2.debug(TAG, "failed to write ad alarm confirm");
                        Toast.makeText(getApplication(), R.string.setting_f, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "164":

                    // Closed before the response is checked, so a failed self-check also dismisses
                    // the progress dialog opened in startAlarmRequest.
                    closeProgressDialog();

                    final Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if ((null != response) && response.isResolveOk()) {
                        makeToast(R.string.shengguanggaojingchenggong);
                    } else {
                        makeToast(R.string.shengguanggaojingshibai);
                    }

                    break;
                default:
                    break;
            }
        }
    }
}
