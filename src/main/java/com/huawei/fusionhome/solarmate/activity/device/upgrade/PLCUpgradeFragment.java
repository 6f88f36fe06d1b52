/*
 * PLC upgrade screen: onCreate takes its label from ResourceSelector.getDeviceName, and both
 * getLabel and getUpgradeLabel return it. The version text from the intent, or "NA" without one,
 * is shown. Any non-directory file whose name contains a fixed substring is accepted.
 */
package com.huawei.fusionhome.solarmate.activity.device.upgrade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.log.core.AppLogger;
import com.huawei.fusionhome.solarmate.utils.ResourceSelector;

import java.io.File;

public class PLCUpgradeFragment extends BaseUpgradeFragment {

    public static final String TAG = "PLCUpgradeFragment";

    public static PLCUpgradeFragment newInstance(Intent intent) {
        Bundle args = new Bundle();
        PLCUpgradeFragment fragment = new PLCUpgradeFragment();
        if (intent != null) {
            args.putString("UpgradeDeviceActivity0", intent.getStringExtra("UpgradeDeviceActivity0"));
        } else {
            args.putString("UpgradeDeviceActivity0","NA");
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty until onCreate runs, so labels read before then are blank.
     */
    private String deviceName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceName = ResourceSelector.getDeviceName(getContext());
    }

    @Override
    protected String getLabel() {
        return deviceName;
    }

    @Override
    public String getUpgradeLabel(Context context) {
        return deviceName;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.info(TAG, "create in battery upgrade fragment!");
        final View view = inflater.inflate(R.layout.device_upgrade_fragment_plc, null);
        if (getArguments() != null) {
            TextView tv = (TextView) view.findViewById(R.id.tv_inverter_version);
            tv.setText(getArguments().getString("UpgradeDeviceActivity0"));
        }
        return view;
    }

    @Override
    protected boolean isTargetUpgradeFile(File file) {
        boolean result = false;
        if (file != null && !file.isDirectory()) {
            String filePath = file.getName();
            // A case-sensitive substring test on the name only; the file contents are not checked.
            return filePath.indexOf("SmartKits") != -1;
        }
        return result;
    }
}
