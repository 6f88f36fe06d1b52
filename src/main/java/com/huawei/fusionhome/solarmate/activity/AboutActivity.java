package com.huawei.fusionhome.solarmate.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;

/**
 * 关于界面: shows the app version. Opened after login (HomePageActivity, MainMenuPopupWindow) it
 * also shows the model of the connected inverter; the Tools tab opens it with "isLogin" false and
 * "mIsFromToolsFragment" true.
 */
public class AboutActivity extends MateBaseActivity implements View.OnClickListener {
    private static final String TAG = "AboutActivity";
    private boolean isLogin;
    private boolean mIsFromToolsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_fushionhome);
        // Callers after login pass no extras, so a missing "isLogin" means logged in.
        isLogin = getIntent().getBooleanExtra("isLogin", true);
        mIsFromToolsFragment = getIntent().getBooleanExtra("mIsFromToolsFragment", false);
        Logger2.info(TAG, "isLogin :" + isLogin + ", mIsFromToolsFragment :" + mIsFromToolsFragment);
        initView();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_head_mid_item);
        tvTitle.setText(R.string.about_text);
        findViewById(R.id.tv_head_left_item).setOnClickListener(this);
        TextView tvVersion = (TextView) findViewById(R.id.current_version);
        tvVersion.setText(String.format(getString(R.string.current_version), SolarApplication.getVersionName()));
        TextView tvModel = (TextView) findViewById(R.id.tv_model_name);
        String modelName = DeviceConfig.getCurrentModelName();
        if (isLogin && !TextUtils.isEmpty(modelName)) {
            tvModel.setText(modelName);
            tvModel.setVisibility(View.VISIBLE);
        } else {
            tvModel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_head_left_item) {
            finish();
        }
    }
}
