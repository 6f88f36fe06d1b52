/*
 * Shows a menu of communication settings screens and opens the matching screen when an entry is
 * tapped. onCreate binds the layout, builds the presenter with this activity as its view, then
 * wires the entries and the title bar. Each onResume asks the presenter to read device info, and
 * the presenter answers through updateLayoutVisible, which shows or relabels entries from a state
 * bit mask and a 4G address. Other entries are shown or hidden once in initView from static device
 * checks. Every entry shares one click handler that maps the view id to a target activity.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.CommunicationConfigPresenterImpl;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.CommunicationConfigInterface;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.ConnectManagementSystemActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.ConnectRouterConfigActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.SelfWifiActivity;
import com.huawei.fusionhome.solarmate.activity.wifi.plcsettings.PlcSettingsActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

/**
 * @ClassName:CommunicationConfigActivity
 * @Description: 通讯配置页面
 */
public class CommunicationConfigActivity extends MateBaseActivity implements
        View.OnClickListener, CommunicationConfigInterface {

    private static final String TAG = "CommunicationConfigActivity";

    private LinearLayout mRs485Layout;
    private LinearLayout mLayoutSafeBox;
    private LinearLayout mLayoutInverterConfig;
    private LinearLayout mSelfWifiLayout;
    private LinearLayout mLayoutDongleConfig;
    private LinearLayout mLayoutManagerSystem;
    private LinearLayout mLayoutConfig4G;
    private TextView mTvSelfWifiConfig;
    private CommunicationConfigPresenterImpl mComunicationConfigPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info(TAG, "CommunicationConfigActivity onCreate");
        setContentView(R.layout.activity_communication_config);
        // The presenter gets this activity as its view. Its first read runs in onResume, after
        // initView has bound the layouts that updateLayoutVisible writes to.
        mComunicationConfigPresenter = new CommunicationConfigPresenterImpl(this, this);
        initView();
        initTitle(this, getString(R.string.comunication_config));
        initListenster();
    }

    @Override
    public void updateLayoutVisible(int gprsAddr, int deviceState) {
        // Each flag shifts the mask right and keeps the low bit. For example, deviceState 0x0804
        // has bits 11 and 2 set, so gprsFlag and flagsBit2 are true and flagsBit9 and flagsBit12
        // are false.
        boolean gprsFlag = (deviceState >> 11 & 1) != 0;//4G
        boolean flagsBit2 = (deviceState >> 2 & 1) != 0;//plc
        boolean flagsBit9 = (deviceState >> 9 & 1) != 0;//logger
        boolean flagsBit12 = (deviceState >> 12 & 1) != 0;//L3
        // The inverter config entry is only ever made visible here and never hidden. Once shown,
        // it stays shown on later resumes, and it is never shown on L1L2N machines.
        if (!MachineRecognitionUtils.isL1L2N()) {
            if (DeviceConfig.isInverterConfigAllowed() || flagsBit9 || flagsBit12) {//  L3 logger
                mLayoutInverterConfig.setVisibility(View.VISIBLE);
            }
        }
        // Like the inverter entry, the safe box entry is only switched on here and never off.
        if (flagsBit2) {
            mLayoutSafeBox.setVisibility(View.VISIBLE);
        }
        if (gprsFlag) {
            // The 4G bit changes only the label of the 4G entry. Whether the entry is visible is
            // decided by gprsAddr below.
            TextView text_4g = (TextView) findViewById(R.id.gprs_4g);
            text_4g.setText(getString(R.string.gprs_menu));
        }
        // Only these two address values hide the 4G entry. Any other value, for example 1, shows
        // it.
        if (gprsAddr == Integer.MIN_VALUE || gprsAddr == 65535) {
            mLayoutConfig4G.setVisibility(View.GONE);
        } else {
            mLayoutConfig4G.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        mSelfWifiLayout = (LinearLayout) findViewById(R.id.self_wifi_item_layout);
        mTvSelfWifiConfig = (TextView) findViewById(R.id.self_wifi_config_tv);
        mLayoutDongleConfig = (LinearLayout) findViewById(R.id.dongle_item_layout);
        mLayoutInverterConfig = (LinearLayout) findViewById(R.id.inverter_config_item_layout);
        mRs485Layout = (LinearLayout) findViewById(R.id.rs485_item_layout);
        mLayoutManagerSystem = (LinearLayout) findViewById(R.id.manage_system_item_layout);
        mLayoutConfig4G = findViewById(R.id.config_4g_item_layout);
        // The 4G entry's listener is set here instead of in initListenster.
        mLayoutConfig4G.setOnClickListener(this);
        mLayoutSafeBox = findViewById(R.id.safe_box_item_layout);


        // The special access type relabels both the self Wi-Fi entry and the router entry.
        if (true == SolarUtils.isAccessTypeSpecial()) {
            mTvSelfWifiConfig.setText(getResources().getString(R.string.dongle_wifi_config));
        }
        // The dongle entry is only shown when this device flag is set and is not hidden otherwise.
        if (DeviceConfig.hasFlagsBBit15()) {
            mLayoutDongleConfig.setVisibility(View.VISIBLE);
        }
        if (true == SolarUtils.isAccessTypeSpecial()) {
            ((TextView) findViewById(R.id.router_config_tv)).setText(getString(R.string.dongle_connect_router));
        }
        // The management system entry is the one entry that initView sets both ways, visible or
        // gone, from the machine type.
        if (MachineRecognitionUtils.isNonL1L2N()) {
            mLayoutManagerSystem.setVisibility(View.VISIBLE);
        } else {
            mLayoutManagerSystem.setVisibility(View.GONE);
        }
    }

    private void initListenster() {
        mSelfWifiLayout.setOnClickListener(this);
        mLayoutDongleConfig.setOnClickListener(this);
        mLayoutInverterConfig.setOnClickListener(this);
        mLayoutInverterConfig.setOnClickListener(this);
        mRs485Layout.setOnClickListener(this);
        mLayoutManagerSystem.setOnClickListener(this);
        mLayoutSafeBox.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "Enter the communication configuration page-onResume");
        // The read runs on every resume, not just once, so entry visibility follows the device
        // state after the user returns from a sub screen.
        mComunicationConfigPresenter.readInitInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the communication configuration page-onPause");
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // One Intent is filled with the target class picked by the tapped view's id, then started
        // below.
        switch (v.getId()) {
            case R.id.self_wifi_item_layout:
                intent.setClass(this, SelfWifiActivity.class);
                break;
            case R.id.inverter_config_item_layout:
                intent.setClass(this, ConnectRouterConfigActivity.class);
                break;
            case R.id.rs485_item_layout:
                intent.setClass(this, RS485ConfigNewActivity.class);
                break;
            case R.id.manage_system_item_layout:
                intent.setClass(this, ConnectManagementSystemActivity.class);
                break;
            case R.id.config_4g_item_layout:
                intent.setClass(this, ConfigSimCardNewActivity.class);
                break;
            case R.id.dongle_item_layout:
                intent.setClass(this, ConfigDongleNewActivity.class);
                break;
            case R.id.safe_box_item_layout:
                intent.setClass(this, PlcSettingsActivity.class);
                break;
            default:
                break;
        }
        startActivity(intent);
    }

    /**
     * Sets the page title and makes the left header text close this page.
     */
    private void initTitle(Activity activity, String title) {
        TextView tvHeadleft = (TextView) activity.findViewById(R.id.tv_head_left);
        TextView tvHeadMid = (TextView) activity.findViewById(R.id.tv_head_mid);
        tvHeadleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvHeadMid.setText(title);
    }

}
