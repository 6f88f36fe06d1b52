/*
 * Shows the installed app version and, when an external network is detected, asks an
 * UpdatePresenter to fetch the latest app version from a server. onCreate binds the text views,
 * fills in the current version, wires the download click and then starts the version check. The
 * activity is the presenter's ILoadingView, so the presenter's results come back through the
 * interface callbacks implemented below, and showMessage turns a message into a short toast.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.start.ILoadingView;
import com.huawei.fusionhome.solarmate.activity.start.UpdatePresenter;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.utils.NetworkUtils;

public class CheckUpdateActivity extends Activity implements View.OnClickListener, ILoadingView {

    /**
     * Created and attached only when the external network check passes, so it stays null when the
     * check fails.
     */
    private UpdatePresenter mPresenter;

    private TextView mTvAppDownLoad;
    private TextView mTvAppProgress;
    private TextView mTvAppCurVersion;
    private TextView mTvAppLastVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_update);
        // initView must run first because initData and initEvent use the text views it looks up;
        // calling them earlier would throw a NullPointerException.
        initView();
        initData();
        initEvent();
        initAppVerson();
    }

    private void initView() {
        mTvAppDownLoad = (TextView) findViewById(R.id.tv_app_download);
        mTvAppProgress = (TextView) findViewById(R.id.tv_app_downLoad_progress);
        mTvAppCurVersion = (TextView) findViewById(R.id.tv_app_cur_version);
        mTvAppLastVersion = (TextView) findViewById(R.id.tv_app_last_version);

    }

    private void initData() {
        String stringCurrentVersion = getResources().getString(R.string.current_version);
        // Fills the placeholder in the current_version format string with the version name that
        // SolarApplication reports.
        String curVersionCode = String.format(stringCurrentVersion, SolarApplication.getVersionName());
        mTvAppCurVersion.setText(curVersionCode);
    }

    private void initEvent() {
        mTvAppDownLoad.setOnClickListener(this);

    }

    private void initAppVerson() {
        // The server is contacted only on an external network; otherwise no presenter is made and
        // a short toast is shown instead.
        if (NetworkUtils.isExternalNetwork(this)) {
            mPresenter = new UpdatePresenter();
            // Attaching before getAppVer gives the presenter this view before the request starts.
            mPresenter.attach(this);
            String location = "http://appserver.example/na/appversion";
            mPresenter.getAppVer(location);
        } else {
            Toast.makeText(this, "请切换外网访问", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getCertsInfo() {
        return null;
    }

    @Override
    public void showUpdateMode(int mode, String data) {

    }

    @Override
    public void showDownLoadProgress(int progress) {

    }

    @Override
    public void jumpGateActivity() {

    }

    @Override
    public void installApk(String fileUri) {

    }

    @Override
    public void showInstallDialog(String hint) {

    }

    @Override
    public void onClickCancel() {

    }


}
