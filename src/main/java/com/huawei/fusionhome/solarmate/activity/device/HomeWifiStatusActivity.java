/*
 * Polls the router Wi-Fi state through ConnectService and shows a progress bar that turns into a
 * success or failure icon. A local "connect_success" broadcast starts the poll. Each handler
 * message 0 asks the service for a read and counts the attempt. Each "checkRouterWifi" result
 * either schedules another message 0 two seconds later or ends polling with success. The attempt
 * counter `count` is shared by the handler, the receiver and onDestroy, and it caps a poll run at
 * seven requests.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

public class HomeWifiStatusActivity extends MateBaseActivity {

    private ProgressBar checkPro;
    private ImageView checkStatus;
    private TextView wifiStatus;
    private Button backToHome;
    private TextView left;
    private TextView right;
    private TextView mid;
    private int count;
    private static final int MSG_FORCE_DISCONNECT = 10;
    private static final int MSG_RESTART_CONNECT = 11;

    /**
     * Runs on the thread that builds the activity, so the receiver and this handler touch the
     * views and `count` without locking.
     */
    private Handler timehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Requests go out while count is 0 through 6, so seven reads are sent and the
                    // eighth message 0 shows the failure icon.
                    if (count >= 7) {
                        removeMessages(0);
                        checkPro.setVisibility(View.INVISIBLE);
                        checkStatus.setImageResource(R.drawable.progress_fail);
                        checkStatus.setVisibility(View.VISIBLE);
                        // Resetting lets a later "connect_success" start a full new run of seven
                        // attempts.
                        count = 0;
                    } else {
                        reqWifiComm();
                        count++;
                    }
                    break;
                case 1:
                    checkPro.setVisibility(View.INVISIBLE);
                    checkStatus.setImageResource(R.drawable.progress_success);
                    checkStatus.setVisibility(View.VISIBLE);
                    break;
                case MSG_FORCE_DISCONNECT:

                    // With access_type 1 the service is stopped with reconnecting disabled and
                    // restarted five seconds later; any other type only polls again after two
                    // seconds.
                    if (PreferencesUtils.getInstance().getInt("access_type") == 1) {
                        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
                        stopService(new Intent(HomeWifiStatusActivity.this, ConnectService.class));
                        sendEmptyMessageDelayed(MSG_RESTART_CONNECT, 5 * 1000);
                        setShowToast(false);
                    } else {
                        timehandler.sendEmptyMessageDelayed(0, 2000);
                    }
                    break;
                case MSG_RESTART_CONNECT:
                    // Reconnecting is re-enabled before the service starts again, then listeners
                    // get a "COMMON_DISCONNECTED" broadcast.
                    PreferencesUtils.getInstance().putBoolean2("allow_reconnect", true);
                    startService(new Intent(HomeWifiStatusActivity.this, ConnectService.class));
                    SolarUtils.sendLocalBroadcast(context, new Intent("COMMON_DISCONNECTED"));
                    break;
                default:
                    break;
            }
        }


    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {

                case "connect_success":
                    timehandler.sendEmptyMessage(0);
                    break;

                case "checkRouterWifi":
                    // A failed read leaves the text untouched and only schedules the next attempt.
                    boolean ok = intent.getBooleanExtra("read_ok", false);
                    if (ok) {
                        // A missing extra defaults to 10, which is handled like an explicit 10:
                        // retry in two seconds.
                        int status = intent.getIntExtra("read_data", 10);
                        if (status == 10) {
                            timehandler.sendEmptyMessageDelayed(0, 2000);
                        } else if (0x7FFF == status) {
                            wifiStatus.setText(R.string.break_net);
                            timehandler.sendEmptyMessageDelayed(0, 2000);
                        } else if (0x7FFE == status) {
                            wifiStatus.setText(R.string.net_connect_f);
                            timehandler.sendEmptyMessageDelayed(0, 2000);
                        } else {
                            timehandler.removeMessages(0);
                            count = 0;
                            checkPro.setVisibility(View.INVISIBLE);
                            checkStatus.setImageResource(R.drawable.progress_success);
                            checkStatus.setVisibility(View.VISIBLE);
                            wifiStatus.setText(R.string.inv_connect_inv);
                        }
                    } else {
                        timehandler.sendEmptyMessageDelayed(0, 2000);
                    }
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_wifi_status);
        count = 0;
        TextView unConnect = (TextView) findViewById(R.id.tv_inverter_conn_tips);
        findViewById(R.id.status_tips).setVisibility(View.GONE);
        unConnect.setText("(" + getString(R.string.toast_for_not_connect_now) + ")");
        // The "not connected" hint is hidden for access_type 1.
        if (PreferencesUtils.getInstance().getInt("access_type") == 1) {
            unConnect.setVisibility(View.GONE);
        }
        LinearLayout wifiTry = (LinearLayout) findViewById(R.id.ll_wifi_try);
        wifiTry.setVisibility(View.GONE);
        checkStatus = (ImageView) findViewById(R.id.iv_done_step_2);
        checkPro = (ProgressBar) findViewById(R.id.pb_doing_step_2);
        wifiStatus = (TextView) findViewById(R.id.wifi_status);

        left = (TextView) findViewById(R.id.tv_head_left);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeWifiStatusActivity.this.finish();
            }
        });
        mid = (TextView) findViewById(R.id.tv_head_mid);
        mid.setText(R.string.connect_router);
        backToHome = (Button) findViewById(R.id.btn_back_to_last_page);
        backToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(new Intent(HomeWifiStatusActivity.this, ConnectService.class));
                Intent i = new Intent(HomeWifiStatusActivity.this, GateActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                HomeWifiStatusActivity.this.startActivity(i);
            }
        });
        backToHome.setVisibility(View.GONE);
        right = (TextView) findViewById(R.id.tv_head_right);
        right.setVisibility(View.GONE);


        // The receiver is registered last, so every view it updates is already assigned when a
        // broadcast can arrive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("checkRouterWifi");
        filter.addAction(String.valueOf("connect_success"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Each call is one attempt; it passes 1057 under the "TAG" extra to ConnectService.
     */
    private void reqWifiComm() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1057);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting count to 7 makes any message 0 that still runs take the failure branch instead
        // of starting the service again.
        count = 7;
        timehandler.removeMessages(0);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
