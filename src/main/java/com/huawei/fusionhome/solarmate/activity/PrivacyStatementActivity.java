/*
 * Shows the privacy statement and lets the user revoke consent. onCreate finds the views, fills
 * them, then wires clicks, in that order because initData and initListener use the views that
 * initView found. The content is HTML text from LanguageUtil.getPrivacyText, rendered with
 * Html.fromHtml. Confirming a revoke deletes the log folder on external storage, overwrites the
 * privacy_version preference, logs the event, finishes this screen and calls popAllActivity.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.LanguageUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;

/**
 * 隐私声明界面
 *
 */

public class PrivacyStatementActivity extends Activity {
    private static final String TAG = "PrivacyStatementActivit";
    /**
     * Built from the external storage root plus FusionHome and InverterLog; a revoke deletes this
     * whole tree recursively.
     */
    private static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "FusionHome" + File.separator + "InverterLog";
    /**
     * Intent extra key; when true, the revoke button is hidden even outside the aar build.
     */
    private static final String NO_SHOW_TITLE_RIGHT = "undo";
    private TextView tvTitle, tvRevoke, tvBack, tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_statement);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_head_mid);
        tvTitle.setTextColor(getResources().getColor(R.color.color_black));
        tvRevoke = findViewById(R.id.tv_head_right);
        tvRevoke.setTextColor(getResources().getColor(R.color.color_black));
        tvBack = findViewById(R.id.tv_head_left);
        tvContent = findViewById(R.id.tv_content);
        //aar版本不显示撤消按钮
        if (SolarApplication.isAarVersion) {
            tvRevoke.setVisibility(View.GONE);
        }

    }

    private void initData() {
        tvTitle.setText(R.string.privacy_content_2);
        boolean undo = false;
        // A failure reading the extra is logged and treated as false, so the button then depends
        // only on isAarVersion.
        try {
            undo = getIntent().getBooleanExtra(NO_SHOW_TITLE_RIGHT, false);
        } catch (Exception e) {
            Logger2.error(TAG, "initData getIntent error ", e);
        }
        if (undo || SolarApplication.isAarVersion) {
            tvRevoke.setVisibility(View.GONE);
        } else {
            tvRevoke.setVisibility(View.VISIBLE);
        }
        tvRevoke.setText(getResources().getString(R.string.fh_cancel_agreement));
        String privacyText = LanguageUtil.getPrivacyText(this);
        tvContent.setText(Html.fromHtml(privacyText));
    }

    private void initListener() {
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvRevoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTips();
            }
        });
    }


    //撤消提示
    private void showTips() {
        DialogUtil.createTwoButtonDialog(this, getString(R.string.tip_title), getResources().getString(R.string.fh_weather_cancle_operation),
                getString(R.string.make_sure), getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SolarUtils.deleteRecursively(LOG_PATH);//删除日志文件
                        PreferencesUtils.getInstance().putString2("privacy_version", "");
                        Logger2.info(TAG, "User revoke privacy statement!app versionName:3.1.00.005:privacy statement version:Privacy_Statement_V001");
                        finish();
                        ActivityManager.getActivityManager().popAllActivity();
                    }
                }).show();
    }


}
