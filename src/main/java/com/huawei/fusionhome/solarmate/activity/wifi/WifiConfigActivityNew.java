/*
 * Menu screen for communication settings, with seven entries that each open another settings
 * screen. onCreate shows a progress dialog and registers a local broadcast receiver for action
 * "156". It then asks ConnectService for a read, and the receiver handles the reply. The receiver
 * decodes the reply into the static SPECIAL_MASK_2 and calls formatFunction, which closes the
 * progress dialog and may hide the SIM card entry. The receiver stays registered until onDestroy.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivity;
import com.huawei.fusionhome.solarmate.activity.config.ManagementSysConfigActivity;
import com.huawei.fusionhome.solarmate.activity.device.HomeWifiConnectActivity;
import com.huawei.fusionhome.solarmate.activity.wifi.quickshutdown.QuickShutdownActivity;
import com.huawei.fusionhome.solarmate.activity.wifi.sim_detail.ConfigSimCardActivity;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.Arrays;

/**
 * @Desc 网络配置页面
 */
public class WifiConfigActivityNew extends MateBaseActivity implements View.OnClickListener {
    private static final String TAG = "WifiConfigActivityNew";
    /**
     * Static and public, so it outlives this screen; a failed read leaves the value from the last
     * successful read, or 0.
     */
    public static int SPECIAL_MASK_2 = 0;
    private BroadcastReceiver mInnerReceier = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "156":
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        // The first 9 bytes of the received message are skipped, and only the
                        // bytes after them are turned into the mask.
                        byte[] data = Arrays.copyOfRange(response.getReceiveMsg(), 9, response.getReceiveMsg().length);
                        Logger2.error(TAG, "read special mask 2 " + ByteUtils.bytesToHexString(data));
                        SPECIAL_MASK_2 = ByteUtils.bytesToInt(data);
                    } else {
                        Logger2.error(TAG, "read special mask 2 is err!");
                    }
                    // Called on both success and failure, so the progress dialog opened in
                    // readRegistcode2 is closed whenever a reply broadcast arrives.
                    formatFunction();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config_new);
        initView();
        initTitle(this, getString(R.string.comunication_config), null);
        readRegistcode2();
    }

    private void formatFunction() {
        closeProgressDialog();
        // The SIM entry stays only when bit 8 of the mask is set and needReadA4g is true. For
        // example, mask 12 gives 12 & 8 = 8, so the entry is kept if the flag is on. Mask 4 gives
        // 4 & 8 = 0, so the entry is hidden.
        if ((SPECIAL_MASK_2 & 8) <= 0 || !OperatingTableActivity.needReadA4g) {
            findViewById(R.id.ll_item6).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made from onCreate; without it the receiver would still be held
        // by the manager after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInnerReceier);
    }

    private void readRegistcode2() {
        showProgressDialog();
        IntentFilter mFiler = new IntentFilter();
        mFiler.addAction("156");
        // The "156" reply arrives as a local broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(mInnerReceier, mFiler);
        Intent intent1 = new Intent(this, ConnectService.class);
        // These extras are read by ConnectService: 2 registers starting at offset 30213, with
        // value 156 being the same number the receiver filters on.
        intent1.putExtra("TAG", 2);
        intent1.putExtra("REGISTER_NUM", 2);
        intent1.putExtra("ADDR_OFFSET", 30213);
        intent1.putExtra("value", 156);
        startService(intent1);
    }

    private void initView() {
        ((LinearLayout) findViewById(R.id.ll_item1)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_item2)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_item3)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_item4)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_item5)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_item6)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_item7)).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "进入网络配置页面");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "离开网络配置页面");
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.ll_item1:
                intent.setClass(this, WifiDetailActivity.class);
                break;
            case R.id.ll_item2:
                intent.setClass(this, HomeWifiConnectActivity.class);
                break;
            case R.id.ll_item3:
                intent.setClass(this, RS485configActivity.class);
                break;
            case R.id.ll_item4:
                intent.setClass(this, Config4GActivity.class);
                break;
            case R.id.ll_item5:
                intent.setClass(this, ManagementSysConfigActivity.class);
                break;
            case R.id.ll_item6:
                intent.setClass(this, ConfigSimCardActivity.class);
                break;
            case R.id.ll_item7:
                // Item 7 builds and starts its own intent, then returns early so the shared call
                // below is skipped.
                startActivity(new Intent(this, QuickShutdownActivity.class));
                return;
            default: {
            }
        }
        startActivity(intent);
    }

    /**
     * 标题栏
     **/
    public void initTitle(Activity activity, String labelName,
                          View.OnClickListener onClickListener) {
        // The left header button closes this activity. The right one is hidden, but it still gets
        // the passed listener, which is null from onCreate.
        TextView tv_head_left = activity.findViewById(R.id.tv_head_left);
        TextView tv_head_mid = activity.findViewById(R.id.tv_head_mid);
        TextView tv_head_right = activity.findViewById(R.id.tv_head_right);
        tv_head_right.setVisibility(View.GONE);
        tv_head_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_head_mid.setText(labelName);
        tv_head_right.setOnClickListener(onClickListener);
    }

}
