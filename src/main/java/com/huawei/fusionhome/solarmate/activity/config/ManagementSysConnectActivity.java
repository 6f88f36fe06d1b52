/*
 * Shows the progress of connecting to a management system and, once connected, the SN and sign
 * code read back. Five seconds after creation the handler asks ConnectService for a status read,
 * waiting while the screen is paused. ConnectReceiver's "75" case handles the outcome. A missing,
 * unresolved or all-ff value starts a ten-tick, one-second countdown shown in red, after which the
 * steps reset and the read is sent again. Any other value triggers a second read whose result,
 * broadcast as "read_register_info", fills the success view. isConnecting, set by both paths,
 * decides where the back button goes.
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
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivity;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.List;

public class ManagementSysConnectActivity extends MateBaseActivity implements View.OnClickListener{
    private TextView tvHeadLeft;
    private TextView tvHeadMid;
    private TextView tvHeadRight;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private ImageView progressSucc2;
    private ImageView progressSucc3;
    private ConnectReceiver msgReceiver;

    /**
     * Set in onResume and cleared in onPause; the handler's read case only starts the service
     * while it is true.
     */
    private boolean isResume;
    private Context mContext;
    /**
     * Starts true, turns false whenever the fail view is shown and true again after a good "75"
     * reply; true sends the back button to OperatingTableActivity, false only closes this screen.
     */
    private boolean isConnecting = true;
    /**
     * Seconds left in the retry countdown; showFail formats it into the inv_conn_again text.
     */
    private int count = 10;
    private TextView tvSnSign;
    private Button btnBack;

    /**
     * Equals 1, so messages sent with it land in the handler's countdown case.
     */
    private final int COUNT_TIME = 1;
    /**
     * What 0 sends the status read and what 1 is one countdown tick; both run on the thread that
     * created the handler, which here is the activity's main thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if(isResume) {
                        sendReadCmd();
                    } else {
                        //循环等待onResume恢复后读取
                        sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
                case 1:
                    // Trace from a failure with count 10: each tick lowers count and shows it, so
                    // the text reads 9, 8 … 0 once a second; the tick after 0 restores count to
                    // 10, swaps the fail icons back to spinners and schedules a new read one
                    // second later.
                    if (count == 0) {
                        count = 10;
                        progressSucc2.setVisibility(View.GONE);
                        progressBar2.setVisibility(View.VISIBLE);

                        progressSucc3.setVisibility(View.GONE);
                        progressBar3.setVisibility(View.VISIBLE);

                        sendEmptyMessageDelayed(0,1000);
                    } else {
                        count--;
                        showFail();
                        mhandler.sendEmptyMessageDelayed(COUNT_TIME, 1000);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_connect_management_sys_server);
        mContext = this;
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadMid.setText(R.string.connect_server);
        tvHeadRight.setVisibility(View.GONE);
        tvSnSign = (TextView) findViewById(R.id.tv_sn_sign);
        btnBack = (Button)findViewById(R.id.btn_back_to_last_page);
        btnBack.setOnClickListener(this);

        progressBar2 = (ProgressBar)findViewById(R.id.pb_doing_step_2);
        progressSucc2 = (ImageView)findViewById(R.id.iv_done_step_2);
        progressBar3 = (ProgressBar)findViewById(R.id.pb_doing_step_3);
        progressSucc3 = (ImageView)findViewById(R.id.iv_done_step_3);

        msgReceiver = new ConnectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(75));
        filter.addAction("read_register_info");
        // The service's replies arrive as local broadcasts. The receiver is registered before
        // the early return below, because onDestroy always unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, filter);

        // When SolarUtils.isDemoUser() holds, both steps show as done at once and no read is scheduled.
        if (SolarUtils.isDemoUser()) {
            progressBar2.setVisibility(View.INVISIBLE);
            progressSucc2.setVisibility(View.VISIBLE);

            progressBar3.setVisibility(View.INVISIBLE);
            progressSucc3.setVisibility(View.VISIBLE);
            return;
        }

        // The first status read waits five seconds; if the screen is paused by then, case 0 keeps
        // re-posting until it resumes.
        mhandler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * 发送连接服务器命令
     */
    private void sendReadCmd() {
        // ConnectService is started with TAG 1036; ConnectReceiver's "75" case then chooses
        // between the countdown and the register read.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1036);
        Logger2.info(TAG, "读取连接管理系统状态");
        startService(intent);
    }

    /**
     * Called only after a "75" reply whose value is not all ff; the "read_register_info" case
     * turns the result into the SN and sign text.
     */
    private void readRegisterCode() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1065);
        Logger2.info(TAG, "读取注册信息");
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_head_left:
                finish();
                break;
            case R.id.btn_back_to_last_page:
                // isConnecting is false after any fail display, so the button then only closes
                // this screen; otherwise CLEAR_TOP with SINGLE_TOP returns to an existing
                // OperatingTableActivity and drops the activities above it.
                if (isConnecting) {
                    Intent intent = new Intent(this, OperatingTableActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending read and countdown messages so none of them touch the views of a destroyed
        // activity.
        mhandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver);
    }

    /**
     * Replaces both spinners with the fail image, switches the back button to its backtocheck
     * label and shows the countdown in red; it runs once per countdown tick.
     */
    private void showFail() {
        progressBar2.setVisibility(View.INVISIBLE);
        progressSucc2.setImageResource(R.drawable.progress_fail);
        progressSucc2.setVisibility(View.VISIBLE);

        progressBar3.setVisibility(View.INVISIBLE);
        progressSucc3.setImageResource(R.drawable.progress_fail);
        progressSucc3.setVisibility(View.VISIBLE);

        String reConn = getString(R.string.inv_conn_again);
        String rt = String.format(reConn, count + "");
        isConnecting = false;
        btnBack.setText(getString(R.string.backtocheck));
        tvSnSign.setText(rt);
        tvSnSign.setTextColor(Color.RED);
    }
    /**
     * Puts the success image into the same ImageViews that showFail may have set to the fail
     * image, so both images share them.
     */
    private void showSuccess() {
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

    private class ConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "75":
                    ReadSingleRegisterResponse responseBean = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    // A missing reply, or one that did not resolve, starts the countdown through a
                    // first tick one second later.
                    boolean isSuccess = responseBean == null || !responseBean.isResolveOk();
                    if (isSuccess) {
                        mhandler.sendEmptyMessageDelayed(COUNT_TIME, 1000);
                    }else {
                        String hex = ByteUtils.bytesToHexString(responseBean.getValue());
                        // A value whose hex form is "ff ff ff ff" is handled the same way as a
                        // failed read.
                        if ("ff ff ff ff".equals(hex)) {
                            mhandler.sendEmptyMessageDelayed(COUNT_TIME, 1000);
                        } else {
                            //连接管理系统成功
                            isConnecting = true;
                            Logger2.info(TAG, "连接管理系统成功");
                            //读取注册信息
                            readRegisterCode();
                        }
                    }
                    break;
                case "read_register_info":
                    List<String> infos = intent.getStringArrayListExtra("common_read_res");
                    String sn = "NA";
                    String sign = "NA";
                    // Only a list of at least two entries is used: index 0 is the sign code and
                    // index 1 the SN, each null replaced by "NA"; ["A","B"] shows SN:B and sign A,
                    // while a single entry leaves both as "NA".
                    if(infos != null && infos.size() > 0) {
                        if (infos.size() >= 2) {
                            sign = infos.get(0) == null ? "NA" : infos.get(0);
                            sn = infos.get(1) == null ? "NA" : infos.get(1);
                        }
                    }
                    // The success view is shown whatever the list held.
                    showSuccess();
                    tvSnSign.setText("SN:" + sn + "\r\n" + getString(R.string.sign_code) +":" + sign);
                    tvSnSign.setTextColor(Color.parseColor("#444444"));
                    break;
            }
        }
    }
}
