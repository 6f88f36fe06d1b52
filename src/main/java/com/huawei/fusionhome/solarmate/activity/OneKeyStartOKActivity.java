/*
 * Ends the one-key start flow with four choices: save the imported configuration under a name the
 * user types, return to OperatingTableActivity without saving, open AddDeviceActivityNew, or stop
 * ConnectService and go back to GateActivity. The activity registers with ActivityManager in
 * onCreate and unregisters in onDestroy. Both exits to another screen call popAllActivity before
 * starting their target. The configuration to save comes from the intent extra when present,
 * otherwise from ImportCache, and the cache is cleared after saving and after skipping.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.AddDeviceActivityNew;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.utils.ImportCache;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

/**
 * Last screen of the one-key start flow. It registers with ActivityManager so the whole flow can
 * be closed in one step.
 */
public class OneKeyStartOKActivity extends Activity implements View.OnClickListener {
    private TextView tvSaveConfig;
    // 返回上一页
    private TextView tvBackToDevMain;
    // 前往设置页
    private Button btGoSetting;
    private ImportConfig entitySelf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroy pairs with this call by removing the activity again, so ActivityManager holds
        // it only while it is alive.
        ActivityManager.getActivityManager().pushActivity(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_one_key_start_ok);
        tvSaveConfig = (TextView) findViewById(R.id.btn_save_config);
        tvSaveConfig.setOnClickListener(this);
        tvBackToDevMain = (TextView) findViewById(R.id.btn_back_to_last_page);
        tvBackToDevMain.setOnClickListener(this);
        btGoSetting = (Button) findViewById(R.id.bt_go_setting);
        btGoSetting.setOnClickListener(this);
        findViewById(R.id.bt_go_setting_wifi).setOnClickListener(this);
        HeadBarHelper.setHeadBar(this,
                null, false,
                getResources().getString(R.string.one_key_open),
                null, false,
                null, null);
        Intent intent = getIntent();
        // entitySelf stays null when no "import_config_data" extra was passed. Saving then falls
        // back to the data held by ImportCache.
        if(intent != null) {
            entitySelf = (ImportConfig) intent.getSerializableExtra("import_config_data");
        }
        // The router prompt appears only when access_type is 0 and the ignore_home_wifi preference
        // is false.
        if (PreferencesUtils.getInstance().getInt("access_type") == 0) {
            handleRouterId();
        }
        // This is written on every create, including re-creation, and it does not depend on which
        // button is pressed later.
        PreferencesUtils.getInstance().putInt2("last_page", 2);
    }

    private void handleRouterId() {
        if (!PreferencesUtils.getInstance().getBoolean("ignore_home_wifi")) {
            // The dialog uses empty title and button texts, and its listener leads to backToHome.
            DialogUtil.createTwoButtonDialog(this, "", getString(R.string.router_finish_tip), "", "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backToHome();
                }
            });
        }
    }

    /**
     * OperatingTableActivity's exit dialog uses the same order: allow_reconnect is set to false
     * first, then ConnectService is stopped.
     */
    private void backToHome() {
        Intent stopIntent = new Intent(OneKeyStartOKActivity.this, ConnectService.class);
        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
        stopService(stopIntent);
        Intent backIntent = new Intent(OneKeyStartOKActivity.this, GateActivity.class);
        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // popAllActivity runs before startActivity, and this activity is still used as the context
        // for the start.
        ActivityManager.getActivityManager().popAllActivity();
        startActivity(backIntent);
    }
    /**
     * Unlike backToHome, this leaves ConnectService running and the reconnect preference
     * untouched.
     */
    private void backToOperate() {
        Intent backOperateIntent = new Intent(OneKeyStartOKActivity.this, OperatingTableActivity.class);
        backOperateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityManager.getActivityManager().popAllActivity();
        startActivity(backOperateIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_config:
                DialogUtil.showSaveNameDialog(this, new DialogUtil.SaveNameCallback() {
                    @Override
                    public void onSaveName(final String pwd) {
                        // The loading dialog is shown on the main thread before the background
                        // save starts. pwd is the name typed into the save dialog.
                        final Dialog dialog = DialogUtil.showLoadingDialog(OneKeyStartOKActivity.this);
                        // The database write runs in doInBackground, off the main thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // An imported entity takes the name directly. Otherwise the
                                // ImportCache entity takes it, and nothing is saved when it is null.
                                if(entitySelf != null) {
                                    entitySelf.setName(pwd);
                                    AppDatabaseImpl.getInstance().saveImportInfo(entitySelf);
                                } else {
                                    AppDatabaseImpl manager = AppDatabaseImpl.getInstance();
                                    ImportConfig entity = ImportCache.getInstance().getEntity();
                                    if(entity != null) {
                                        entity.setName(pwd);
                                        manager.saveImportInfo(entity);
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // This runs on the main thread after the save. The loading dialog
                                // is closed before this activity finishes, so its window goes first.
                                dialog.dismiss();
                                // The cache is cleared whichever entity was saved, and also when
                                // nothing was saved because both were null.
                                ImportCache.getInstance().setEntity(null);
                                backToOperate();
                                finish();
                            }
                        }.execute();
                    }
                });
                break;
            case R.id.btn_back_to_last_page:
                // Skipping clears the cache the same way as a save, so both paths leave
                // ImportCache empty.
                ImportCache.getInstance().setEntity(null);
                // 不保存直接返回操作界面
                backToOperate();
                finish();
                break;
            case R.id.bt_go_setting:
                // The activity is not finished here, so the user can come back to this screen.
                startActivity(new Intent(this, AddDeviceActivityNew.class));
                break;
            case R.id.bt_go_setting_wifi:
                // This button goes home directly, without the router dialog that handleRouterId
                // may show.
                backToHome();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getActivityManager().popActivity(this);
    }
}
