/*
 * Shows the management-system registration step of the one-key start flow, labelled as step seven,
 * with back and finish buttons. onCreate lays out the views, reads the version, email and
 * downLoadUrl extras, then wires the clicks. Finish passes those three extras on to
 * OneKeyStartOKActivity, back finishes this page, and the header back button asks before quitting.
 * The page is pushed onto the ActivityManager stack, which backToOperate clears before returning
 * to OperatingTableActivity; launchAppDetail opens an app's store page.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.OneKeyStartOKActivity;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivity;
import com.huawei.fusionhome.solarmate.utils.QuitDialogHelper;

public class ManagementSysRegisterActivity extends Activity implements View.OnClickListener {
    private TextView mTvHeadLeft;
    private TextView mTvHeadMid;
    private TextView mTvHeadRight;
    private Context mContext;
    private Button mBtnOpenApp;
    private TextView mTv1;
    private TextView mTv2;
    private TextView mTvSettinfNet;
    private TextView mTvStartOk;
    private TextView mTvBottomLeft;
    private TextView mTvBottomMid;
    private TextView mTvBottomRight;
    /**
     * Filled once from the incoming intent's extras and handed on unchanged by the finish button;
     * each is null when its extra is absent.
     */
    private String email;
    private String version;
    private String downLoadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manager_register);
        // Put on the ActivityManager stack so that popAllActivity can close it together with the
        // other one-key pages.
        ActivityManager.getActivityManager().pushActivity(this);
        mContext = this;
        initView();
        initData();
        initEvent();
    }

    /**
     * 初始化布局控件
     */
    private void initView() {
        mTvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        if (getIntent().getBooleanExtra("from_one_key", false)) {
            mTvHeadLeft.setText(R.string.back);
        }
        mTvHeadLeft.setText(R.string.back);
        mTvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        mTvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        mTvHeadMid.setText(R.string.one_key_open);
        mTvHeadRight.setVisibility(View.GONE);
        mTv1 = findViewById(R.id.tv_step_number_one_key_start);
        mTv1.setText(R.string.next_step_num_seven);
        mTv2 = findViewById(R.id.tv_step_desc_one_key_start);
        mTv2.setText(R.string.manager_neteco_register);

        mBtnOpenApp = findViewById(R.id.btn_open_app);
        mTvStartOk = findViewById(R.id.tv_start_ok);
        // The step header texts were already set through mTv1 and mTv2, so repointing these fields
        // to tv_1 and tv_2 leaves that header text in place.
        mTv1 = findViewById(R.id.tv_1);
        mTv2 = findViewById(R.id.tv_2);
        mTvBottomLeft = findViewById(R.id.tv_bottm_left);
        mTvBottomMid = findViewById(R.id.tv_bottom_mid);
        mTvBottomRight = findViewById(R.id.tv_bottom_right);
        mTvBottomLeft.setText(R.string.last_step);
        mTvBottomMid.setVisibility(View.INVISIBLE);
        mTvBottomRight.setText(R.string.finish);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        version = getIntent().getStringExtra("version");
        downLoadUrl = getIntent().getStringExtra("downLoadUrl");
        email = getIntent().getStringExtra("email");
        mBtnOpenApp.setVisibility(View.GONE);
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        mTvHeadLeft.setOnClickListener(this);
        mBtnOpenApp.setOnClickListener(this);
        mTvBottomLeft.setOnClickListener(this);
        mTvBottomRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_head_left:
                QuitDialogHelper.showQuitDialog(this);
                break;
            case R.id.tv_bottm_left:
                this.finish();
                break;

            case R.id.tv_bottom_right:
                // Opens the success page with the three extras; this page is not finished here.
                Intent intent = new Intent(ManagementSysRegisterActivity.this, OneKeyStartOKActivity.class);
                intent.putExtra("version", version);
                intent.putExtra("email", email);
                intent.putExtra("downLoadUrl", downLoadUrl);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * 跳转应用商店中应用详情页
     *
     * @param appId       应用包名
     * @param marketPckge 应用市场包名，可为空
     */
    public void launchAppDetail(String appId, String marketPckge) {
        try {
            if (!TextUtils.isEmpty(appId)) {
                Uri uri = Uri.parse("market://details?id=" + appId);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(marketPckge)) {
                    // 如果没有会直接调出选择应用系统，让用户选择
                    intent.setPackage(marketPckge);
                }
                // NEW_TASK starts the store page in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 关闭所有一键开站页面并返回操作台
     */
    private void backToOperate() {
        // popAllActivity is called before the start, and CLEAR_TOP with SINGLE_TOP brings an
        // existing OperatingTableActivity in this task forward instead of stacking a new one.
        Intent intent = new Intent(ManagementSysRegisterActivity.this, OperatingTableActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityManager.getActivityManager().popAllActivity();
        startActivity(intent);
    }
}
