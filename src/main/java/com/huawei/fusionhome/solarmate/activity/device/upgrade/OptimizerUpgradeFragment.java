/*
 * Optimizer upgrade screen: newInstance stores the version text from the intent, or "NA" when
 * there is no intent, and getContentView shows it. When that text equals the
 * optimizer_versioncode_unlike string it turns red and opens OptimizerVersionActivity on tap. A
 * file is accepted only when a device code is configured and its name fully matches the regex from
 * UpgradeInfoJudge. onResume marks the base class state as an optimizer upgrade.
 */
package com.huawei.fusionhome.solarmate.activity.device.upgrade;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.OptimizerVersionActivity;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.log.core.AppLogger;
import com.huawei.fusionhome.solarmate.rule.UpgradeInfoJudge;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 描述：优化器升级
 */

public class OptimizerUpgradeFragment extends BaseUpgradeFragment {

    public static final String TAG = "OptimizerUpgradeFragment";

    public static OptimizerUpgradeFragment newInstance(Intent intent) {
        Bundle args = new Bundle();
        OptimizerUpgradeFragment fragment = new OptimizerUpgradeFragment();
        if (intent != null) {
            args.putString("UpgradeDeviceActivity0", intent.getStringExtra("UpgradeDeviceActivity0"));
        } else {
            // With no intent the screen shows "NA", which never takes the red, clickable path
            // unless the resource text is also "NA".
            args.putString("UpgradeDeviceActivity0","NA");
        }
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected String getLabel() {
        return getResources().getString(R.string.optimize_upgrade);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume, so the base onResume runs before the flag is true on a first
        // resume.
        mIsOptUpgrade = true;
    }

    @Override
    public String getUpgradeLabel(Context context) {
        return context.getString(R.string.optimize_upgrade_label);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.info(TAG, "create in battery upgrade fragment!");
        final View view = inflater.inflate(R.layout.device_upgrade_fragment_optimizer, null);
        if (getArguments() != null) {
            TextView difference = (TextView) view.findViewById(R.id.tv_inverter_version);
            String versionCode = getArguments().getString("UpgradeDeviceActivity0");
            AppLogger.info(TAG, "versioncode :"+ versionCode);
            difference.setText(versionCode);
            // Equal text means the versions differ, so the view is highlighted and made tappable
            // to open the per-optimizer version list.
            if (versionCode.equals(getString(R.string.optimizer_versioncode_unlike))) {
                difference.setTextColor(Color.RED);
                difference.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), OptimizerVersionActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                // Any other text is drawn in a dark neutral color and has no click handler.
                difference.setTextColor(Color.parseColor("#222222"));
            }
        }
        return view;
    }

    @Override
    protected boolean isTargetUpgradeFile(File file) {
        boolean result = false;
        if (file != null && !file.isDirectory()) {
            String filePath = file.getName();
            // With an empty device code every file is rejected, even one whose name fits the rule.
            if (!TextUtils.isEmpty(AppConfig.getDeviceCode())) {
                AppLogger.info(TAG, "UpgradeInfoJudge.getCurrentRule() :" + UpgradeInfoJudge.getCurrentRule());
                // The rule is fetched and compiled on each call; matches() needs the whole name to
                // fit, so extra text before or after a match is rejected.
                Pattern pattern = Pattern.compile(UpgradeInfoJudge.getCurrentRule());
                Matcher matcher = pattern.matcher(filePath);
                result = matcher.matches();
            }
        }
        return result;
    }

    @Override
    public boolean showExitDialog() {
        return false;
    }
}
