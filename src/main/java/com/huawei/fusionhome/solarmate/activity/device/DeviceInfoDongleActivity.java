/*
 * Shows details of the dongle and of the inverters connected through it. The inverter list arrives
 * as a serialized extra and is drawn once at creation. The dongle's SN, type and connected-device
 * count are requested by starting ConnectService with a TAG extra. They are filled in by
 * DongleInfoReceiver when a local broadcast with action "226" arrives while the screen is resumed.
 * A progress dialog covers the gap between the request and that broadcast.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.DeviceObj;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.NetworkType;

import java.util.ArrayList;

public class DeviceInfoDongleActivity extends MateBaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceInfoDongleActivity";

    private TextView dongleSnTv;
    private TextView dongleTypeTv;
    private TextView dongleDeviceCountTv;
    private LinearLayout inverterLayout;
    private LinearLayout inverterItemLayout;
    private TextView inverterTitle;

    /**
     * Registered in onResume and unregistered in onPause, so it only updates the views while the
     * screen is in the foreground.
     */
    private DongleInfoReceiver dongleTypebroadcastRec = new DongleInfoReceiver();

    /**
     * Null when the extra is missing or cannot be cast, in which case the inverter section is
     * hidden.
     */
    private ArrayList<DeviceObj> mDevicelist = null;

    private ImageView titleLeft;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dongledevice);
        mContext = this;
        try {
            mDevicelist = (ArrayList<DeviceObj>) getIntent().getSerializableExtra("DONGLEINVERTERINFO");
        } catch (Exception e) {
            mDevicelist = null;
            Logger2.error(TAG, "mDevicelistException-onCreat", e);
        }
        initView();
        showProgressDialog();
        requestRead();
    }

    private void initView() {
        TextView titleCenter = (TextView) findViewById(R.id.center_text);
        titleCenter.setText(mContext.getString(R.string.tab_device_info));

        titleLeft = (ImageView) findViewById(R.id.iv_arrow);
        titleLeft.setOnClickListener(this);

        dongleSnTv = (TextView) findViewById(R.id.dongle_sn_tv);
        dongleTypeTv = (TextView) findViewById(R.id.dongle_type_tv);
        dongleDeviceCountTv = (TextView) findViewById(R.id.dongle_device_count_tv);
        inverterLayout = (LinearLayout) findViewById(R.id.inverter_layout);
        inverterItemLayout = (LinearLayout) findViewById(R.id.inverter_item_layout);
        inverterTitle = (TextView) findViewById(R.id.inverter_title);
        if (mDevicelist != null && mDevicelist.size() > 0) {
            inverterLayout.setVisibility(View.VISIBLE);
            initInverterView();
        } else {
            inverterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each entry's value is a ";"-separated list of "key=value" fields: the part after "=" in
     * field 0 becomes the type and in field 3 the SN. For example "k0=A;x;y;k3=B" shows type A and
     * SN B. Entries with three or fewer fields are skipped and not counted.
     */
    private void initInverterView() {
        int count = 0;
        for (DeviceObj deviceObj : mDevicelist) {
            // Entries whose value contains the current account name are left out of the list and
            // the count.
            if(deviceObj.getObjValue().contains(DeviceConfig.getAccountName())){
                continue;
            }
            String[] objKeyValues = deviceObj.getObjValue().split(";");
            Logger2.info(TAG, "mDevicelist :" + mDevicelist);
            if (objKeyValues.length > 3) {
                count = count + 1;
                View view = LayoutInflater.from(mContext).inflate(R.layout.deviceinfo_dongle_inverter_item, null);
                TextView dongleTypeTv = (TextView) view.findViewById(R.id.type_tv);
                TextView dongleSnTv = (TextView) view.findViewById(R.id.dongle_sn_tv);
                String[] typeStr = objKeyValues[0].split("=");
                if (typeStr.length > 1) {
                    for (String s : typeStr) {
                        Logger2.info(TAG, "typeStr s:" + s);
                    }
                    dongleTypeTv.setText(typeStr[1]);
                }
                String[] addressStr = objKeyValues[3].split("=");
                if (addressStr.length > 1) {
                    for (String s : addressStr) {
                        Logger2.info(TAG, "addressStr s:" + s);
                    }
                    dongleSnTv.setText(addressStr[1]);
                }
                inverterItemLayout.addView(view);
            }
        }
        // The title keeps its layout text when no inverter row was added; otherwise it reads the
        // inverter label followed by the count, e.g. "(2)".
        if (count != 0) {
            inverterTitle.setText(getResources().getString(R.string.inverter) + "(" + count + ")");
        }
    }

    @Override
    protected void onResume() {
        Logger2.info(TAG, "Go to the dongle information page-onResume");
        super.onResume();
        initBroadcastRec();
    }

    @Override
    protected void onPause() {
        Logger2.info(TAG, "Leave the dongle information page-onPause");
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so each resume adds the
        // receiver only once.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(dongleTypebroadcastRec);
    }

    private void initBroadcastRec() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("226");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(dongleTypebroadcastRec, intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_arrow:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Parses the reported type as an integer and maps it to a display name; a non-numeric value
     * throws NumberFormatException.
     */
    private String result2value(String result) {
        return NetworkType.getTypeName(Integer.parseInt(result));
    }

    private void requestRead() {
        Logger2.info(TAG, "Read dongle device information");
        Intent i = new Intent(this, ConnectService.class);
        // The service chooses what to read from this TAG value.
        i.putExtra("TAG", 1146);
        startService(i);
    }

    class DongleInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result list is read by position: index 0 is the SN, 1 the type code and 2 the
            // number of connected devices.
            if (intent.getAction().equals("226")) {
                ArrayList<String> dongleDeviceInfos = intent.getStringArrayListExtra("result");

                Logger2.info(TAG, "onReceive DONGLE_DEVICE_INFO :" + dongleDeviceInfos);

                // The dialog is closed before the fields are parsed, so it goes away as soon as
                // any result arrives.
                closeProgressDialog();
                // Each field falls back to "NA" when its entry is empty, so a partial result still
                // fills the other fields.
                if (!TextUtils.isEmpty(dongleDeviceInfos.get(0))) {
                    dongleSnTv.setText(dongleDeviceInfos.get(0));
                } else {
                    Logger2.info(TAG, "SN acquisition failed");
                    dongleSnTv.setText("NA");
                }

                if (!TextUtils.isEmpty(dongleDeviceInfos.get(1))) {
                    String typeName = result2value(dongleDeviceInfos.get(1));
                    dongleTypeTv.setText(typeName);
                } else {
                    Logger2.info(TAG, "Type acquisition failed");
                    dongleTypeTv.setText("NA");
                }

                if (!TextUtils.isEmpty(dongleDeviceInfos.get(2))) {
                    dongleDeviceCountTv.setText(dongleDeviceInfos.get(2));
                } else {
                    Logger2.info(TAG, "Failed to get the number of connected devices");
                    dongleDeviceCountTv.setText("NA");
                }
            }
        }
    }
}
