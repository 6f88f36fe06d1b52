/*
 * Shows whether the device has connected to the management system and keeps retrying until it does
 * or the user leaves. Unless SolarUtils.isDemoUser() is true, a status read (tag 1036) is sent 5 s
 * after creation, and only while the screen is resumed. Its reply, broadcast "75", either starts a
 * ten-tick failure countdown on mhandler that ends in another read, or triggers a registration
 * read (tag 1065). The "read_register_info" reply to that read shows success with the SN and sign
 * code. The count and isResume fields are shared by the handler, the receiver and the lifecycle
 * methods.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.OneKeyStartOKActivity;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivity;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.List;

/**
 * 连接管理系统
 *
 */
public class ManagementSysConnect2Activity extends MateBaseActivity implements View.OnClickListener {
    private Context mContext;
    /**
     * Seconds left in the failure countdown shown by showFail; it is reset to 10 when it reaches 0
     * and after a registration read returns.
     */
    private int count = 10;
    private MsgReceiver msgReceiver;

    private Button btnBack;

    private TextView tvBottomLeft;
    private TextView tvBottomMid;
    private TextView tvBottomRight;
    private TextView tvHeadLeft;
    private TextView tvHeadRight;
    private TextView tvHeadMid;

    private ProgressBar progressBar2;
    private ImageView progressSucc2;

    private ProgressBar progressBar3;
    private ImageView progressSucc3;
    private TextView tvSnSign;
    /**
     * True between onResume and onPause; it decides whether message 0 sends the status read or
     * waits.
     */
    private boolean isResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connect_management_sys_server2);
        ActivityManager.getActivityManager().pushActivity(this);
        mContext = this;
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("from_one_key", false)) {
            tvHeadLeft.setText(R.string.back);
        }
        tvHeadLeft.setText(R.string.back);
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadMid.setText(R.string.one_key_open);
        tvHeadRight.setVisibility(View.GONE);

        btnBack = (Button) findViewById(R.id.btn_back_to_last_page);
        btnBack.setOnClickListener(this);

        progressBar2 = (ProgressBar) findViewById(R.id.pb_doing_step_2);
        progressSucc2 = (ImageView) findViewById(R.id.iv_done_step_2);

        progressBar3 = (ProgressBar) findViewById(R.id.pb_doing_step_3);
        progressSucc3 = (ImageView) findViewById(R.id.iv_done_step_3);

        tvBottomLeft = (TextView) findViewById(R.id.tv_bottm_left);
        tvBottomMid = (TextView) findViewById(R.id.tv_bottom_mid);
        tvBottomRight = (TextView) findViewById(R.id.tv_bottom_right);
        tvBottomLeft.setOnClickListener(this);
        tvBottomLeft.setText(R.string.last_step);
        tvBottomMid.setOnClickListener(this);
        tvBottomMid.setVisibility(View.INVISIBLE);
        tvBottomRight.setOnClickListener(this);
        tvBottomRight.setText(R.string.complete);

        // The step label reads four when OperatingTableActivity.m4GSingnal is positive and five
        // otherwise, one more than ManagementSysConfigNewActivity.
        TextView tvStepNumberWiFiConfig = (TextView) findViewById(R.id.tv_step_number_one_key_start);
        //根据4G信号选择步骤编号
        if (OperatingTableActivity.m4GSingnal > 0) {
            tvStepNumberWiFiConfig.setText(R.string.next_step_num_four);
        } else {
            tvStepNumberWiFiConfig.setText(R.string.next_step_num_five);
        }
        TextView tvStepDescWiFiConfig = (TextView) findViewById(R.id.tv_step_desc_one_key_start);
        tvStepDescWiFiConfig.setText(R.string.connect_server);
        tvSnSign = (TextView) findViewById(R.id.tv_sn_sign);
        // Listens for "75" (status) and "read_register_info" through LocalBroadcastManager; the
        // receiver is unregistered in onDestroy.
        msgReceiver = new MsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(75));
        filter.addAction("read_register_info");
        // The service's replies arrive as local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, filter);
        if (SolarUtils.isDemoUser()) {
            showSuccess();
        } else {
            // The first status read is delayed 5 s. When SolarUtils.isDemoUser() is true no read is made and success
            // is shown at once.
            mhandler.sendEmptyMessageDelayed(0, 5000L);
        }
    }

    /**
     * 读取连接状态
     */
    private void sendReadCmd() {
        // Asks ConnectService for the connection status with tag 1036; the reply arrives in
        // MsgReceiver as action "75".
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1036);
        Logger2.info(TAG, "读取连接管理系统状态");
        startService(intent);
    }

    private void readRegisterCode() {
        // Asks ConnectService for registration info with tag 1065, sent only after a status read
        // counted as connected; the reply arrives as "read_register_info".
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1065);
        Logger2.info(TAG, "读取注册信息");
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_head_left:
            // Header back and "last step" both just close this screen; "complete" opens
            // OneKeyStartOKActivity without finishing this one.
            case R.id.tv_bottm_left:
                finish();
                break;
            case R.id.tv_bottom_right:
                intent = new Intent(this, OneKeyStartOKActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver);
        // Removes pending reads and countdown ticks so none fire after the screen is gone.
        mhandler.removeCallbacksAndMessages(null);
    }

    /**
     * The what-code for one countdown tick; the literal 1 passed to sendEmptyMessageDelayed in
     * handleMessage is the same message.
     */
    private final int COUNT_TIME = 1;
    /**
     * Message 0 sends a status read, and COUNT_TIME is one countdown tick.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The status is read only while the screen is resumed. Otherwise message 0 is
                // tried again a second later.
                case 0:
                    if (isResume) {
                        sendReadCmd();
                        break;
                    } else {
                        mhandler.sendEmptyMessageDelayed(0, 1000L);
                        break;
                    }
                case COUNT_TIME:
                    // Trace after a failed reply at time t: ticks arrive one second apart from t+1
                    // and take count from 10 to 9 (showing 9), and so on down to 0 at t+10. The
                    // tick at t+11 resets count to 10, restores both spinners and schedules
                    // message 0, so the next read goes out at about t+12.
                    if (count == 0) {
                        count = 10;
                        progressSucc2.setVisibility(View.GONE);
                        progressBar2.setVisibility(View.VISIBLE);

                        progressSucc3.setVisibility(View.GONE);
                        progressBar3.setVisibility(View.VISIBLE);
                        mhandler.sendEmptyMessageDelayed(0, 1000L);
                    } else {
                        count--;
                        showFail();
                        mhandler.sendEmptyMessageDelayed(1, 1000L);
                    }
                    break;
            }
        }
    };

    /**
     * Marks both steps failed and shows the retry countdown in red, formatting the current count
     * into R.string.inv_conn_again.
     */
    private void showFail() {
        progressBar2.setVisibility(View.INVISIBLE);
        progressSucc2.setImageResource(R.drawable.progress_fail);
        progressSucc2.setVisibility(View.VISIBLE);

        progressBar3.setVisibility(View.INVISIBLE);
        progressSucc3.setImageResource(R.drawable.progress_fail);
        progressSucc3.setVisibility(View.VISIBLE);

        String tips = String.format(getString(R.string.inv_conn_again), count + "");
        tvSnSign.setText(tips);
        tvSnSign.setTextColor(Color.RED);
    }

    /**
     * Marks both steps succeeded; the demo path shows only these icons, while the registration
     * reply also sets the SN text afterwards.
     */
    private void showSuccess() {
        Logger2.logWithContext(TAG, "一键开局成功!", this);
        progressBar2.setVisibility(View.INVISIBLE);
        progressSucc2.setImageResource(R.drawable.progress_success);
        progressSucc2.setVisibility(View.VISIBLE);

        progressBar3.setVisibility(View.INVISIBLE);
        progressSucc3.setImageResource(R.drawable.progress_success);
        progressSucc3.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        Logger2.info(TAG, "进入管理系统连接界面");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        Logger2.info(TAG, "离开管理系统连接界面");
    }

    private class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "75":
                    ReadSingleRegisterResponse resp = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    // A missing or unparsed reply starts the countdown one second later.
                    if (resp == null || !resp.isResolveOk()) {
                        mhandler.sendEmptyMessageDelayed(COUNT_TIME, 1000L);
                        Logger2.debug(TAG, "MsgReceiver :" + action + ":+ !response.isResolveOk()");
                    } else {
                        String result = ByteUtils.bytesToHexString(resp.getValue());
                        // A value that formats as four 0xff bytes is treated as not connected and
                        // also starts the countdown; any other value counts as connected.
                        if ("ff ff ff ff".equals(result)) {
                            mhandler.sendEmptyMessageDelayed(COUNT_TIME, 1000L);
                            Logger2.debug(TAG, "MsgReceiver :" + action + ":+ ndEmptyMessageDelayed(COUNT_TIME,)");
                        } else {
                            // 读取注册信息
                            Logger2.debug(TAG, "MsgReceiver :" + action + ":+ readRegisterCode");
                            readRegisterCode();
                            Logger2.info(TAG, "连接管理系统成功");
                        }
                    }
                    break;
                case "read_register_info":
                    // Both values need at least two items; with fewer, SN and sign code both stay
                    // NA. For example, ["A1", null] gives sign code A1 and SN NA.
                    List<String> items = intent.getStringArrayListExtra("common_read_res");
                    String signCode = "NA";
                    String dtu = "NA";
                    if (items != null && items.size() > 0) {
                        if (items.size() >= 2) {
                            signCode = items.get(0) == null ? "NA" : items.get(0);
                            dtu = items.get(1) == null ? "NA" : items.get(1);
                        }
                    }
                    Logger2.debug(TAG, "MsgReceiver :" + action + ":showSuccess");
                    showSuccess();
                    // The SN line shows the second item and the sign-code line the first, in dark
                    // gray, replacing the red failure text.
                    tvSnSign.setText("SN:" + dtu + "\r\n" + getString(R.string.sign_code) + ":" + signCode);
                    tvSnSign.setTextColor(Color.parseColor("#444444"));
                    count = 10;
                    break;
            }
        }
    }
}
