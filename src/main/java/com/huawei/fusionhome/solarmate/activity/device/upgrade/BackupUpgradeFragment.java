/*
 * Builds the upgrade screen for the backup device on top of BaseUpgradeFragment. The factory
 * stores a version string in the arguments, and getContentView shows it in a text view.
 * isTargetUpgradeFile filters candidate files by name, and both label methods return the
 * deviceName field.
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
import com.huawei.fusionhome.solarmate.util.log.AppLogger;

import java.io.File;

/**
 * Upgrade page for the backup device; accepts "Backup*package.zip" files.
 */
public class BackupUpgradeFragment extends BaseUpgradeFragment {

    public static final String TAG = "BackupUpgradeFragment";
    private String deviceName = "";

    /**
     * Copies the intent's "UpgradeDeviceActivity0" extra into the arguments, or "NA" when the
     * intent is null; an intent without that extra stores null.
     */
    public static BackupUpgradeFragment newInstance(Intent intent) {
        Bundle args = new Bundle();
        BackupUpgradeFragment fragment = new BackupUpgradeFragment();
        if (null != intent) {
            args.putString("UpgradeDeviceActivity0", intent.getStringExtra
                    ("UpgradeDeviceActivity0"));
        } else {
            args.putString("UpgradeDeviceActivity0", "NA");
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getUpgradeLabel(Context context) {
        return deviceName;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.log(TAG, "create in backup upgrade fragment!");
        View ll = inflater.inflate(R.layout.device_upgrade_fragment_backup, null);

        // Fragments built by newInstance always have arguments; without them the version view
        // keeps its layout text.
        if (getArguments() != null) {
            TextView tvInverterVersion = (TextView) ll.findViewById(R.id.tv_inverter_version);
            tvInverterVersion.setText(getArguments().getString("UpgradeDeviceActivity0"));
        }
        return ll;
    }

    @Override
    protected boolean isTargetUpgradeFile(File item) {
        boolean targetFile = false;
        // The null check runs first, so getName is never called on null; e.g. "Backup_package.zip"
        // matches, "Backup.zip" and "backup_package.zip" do not.
        if (((item != null) && (!item.isDirectory())) && (item.getName().startsWith("Backup")) && (item.getName()
                .endsWith("package.zip"))) {
            targetFile = true;
        }
        return targetFile;
    }

    @Override
    protected String getLabel() {
        return deviceName;
    }


}
