/*
 * Lets the user begin commissioning either from scratch or from a saved import configuration,
 * while reading 4G and subnet data from the device in the background. onCreate asks ConnectService
 * for the 4G status. G4StatusReceiver is registered in onResume and removed in onPause. It chains
 * the replies: action 130 triggers a read answered as 139, which triggers a read answered as 138,
 * which closes the loading dialog. The 4G status kept in g4status and the saved-config flag decide
 * where the two buttons lead.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivity;
import com.huawei.fusionhome.solarmate.activity.config.GridParamSettingNewActivity;
import com.huawei.fusionhome.solarmate.common.SubnetHelper;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.WifiConfigCache;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.QuitDialogHelper;
import com.huawei.fusionhome.solarmate.utils.ImportCache;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

/**
 * Entry page of the one-key start flow. It is pushed on ActivityManager in onCreate and popped in
 * onDestroy, so those two calls must stay paired.
 */
public class OneKeyStartNewActivity extends MateBaseActivity implements
        View.OnClickListener {
    private static final String TAG = "OneKeyStartNewActivity";
    private Context context;
    private LinearLayout tvOneKeyStart, tvUseSavedFiles;
    /**
     * True when the database held at least one saved ImportConfig at onCreate. It is not refreshed
     * later, so configs saved while this page stays open are only seen once it is recreated.
     */
    private boolean ifExcitConfit = false;
    private TextView tvHeadLeft;

    private G4StatusReceiver g4StatusReceiver = new G4StatusReceiver();
    /**
     * 4G status parsed from the 130 reply. It stays -1 until a parse succeeds, and whatever value
     * it holds is forwarded as the 4G_status extra.
     */
    private int g4status = -1;

    /**
     * Loading dialog that covers the read chain. It stays null for demo users, because onCreate
     * only assigns it when isDemoUser() is false.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getActivityManager().pushActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_one_key_start_new);

        context = this;
        //一键调试
        tvOneKeyStart = (LinearLayout) findViewById(R.id.tv_import_param_configuration);
        //一键配置
        tvUseSavedFiles = (LinearLayout) findViewById(R.id.ll_import_param_configuration);
        tvUseSavedFiles.setOnClickListener(this);
        tvOneKeyStart.setOnClickListener(this);
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setOnClickListener(this);
        // 跳转到校验密码页面
        int defaultPswFlag = PreferencesUtils.getInstance().getInt("IS_DEFAULT_PSW");
        boolean changePwd = PreferencesUtils.getInstance().getBoolean("CHANGE_PWD");

        // promptPasswordChangeIfNeeded runs only when both hold: the stored flag is exactly 0 and CHANGE_PWD is
        // true.
        if (defaultPswFlag == 0 && changePwd) {
            SolarUtils.promptPasswordChangeIfNeeded(this);
        }

        java.util.List<ImportConfig> savedConfigs = AppDatabaseImpl.getInstance().queryAllImportInfo();
        // A null result and an empty list both count as having no saved configuration.
        ifExcitConfit = savedConfigs != null && !savedConfigs.isEmpty();

        // The dialog and the 4G query start only when isDemoUser() is false. Otherwise dialog
        // stays null, and the receiver passes that null to DialogUtil.dismissDialog as it is.
        if (!SolarUtils.isDemoUser()) {
            // The dialog is shown before the request so it covers the whole 130 → 139 → 138 chain.
            // Only the 138 or readSeriaErr handling dismisses it.
            dialog = DialogUtil.showLoadingDialog(this);
            requestData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_import_param_configuration: {
            Intent intent;
            Logger2.error(TAG, "4g singal :" + OperatingTableActivity.m4GSingnal);
            Logger2.logWithContext(TAG, "用户准备一键开局", this);
            // A signal value of 0 or below sends the user to the home Wi-Fi page with the current
            // g4status. A positive value skips that page and goes straight to grid settings
            // through ignoreIt.
            if (OperatingTableActivity.m4GSingnal <= 0) {
                intent = new Intent(this, HomeWifiConnectActivity.class);
                intent.putExtra("is_start_from_one_key_start", true);
                intent.putExtra("4G_status", g4status);
                startActivity(intent);
            } else {
                ignoreIt();
            }
            break;
        }
        case R.id.ll_import_param_configuration:
            // Relies on the flag computed once in onCreate; with no saved configs only a toast is
            // shown and no page opens.
            if (!ifExcitConfit) {
                Toast.makeText(this, R.string.not_save_file, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Intent intent = new Intent(this,
                        CheckConfigParamNewActivity.class);
                startActivity(intent);
            }
            break;
        case R.id.tv_head_left:
            QuitDialogHelper.showQuitDialog(this);
            break;
        default:
            break;
        }
    }

    /**
     * Resets WifiConfigCache and ImportCache before opening grid settings. The cache's two
     * strings become "" and its int becomes -1, so the next page does not reuse earlier values.
     */
    private void ignoreIt() {
        // 保存清除缓存
        WifiConfigCache.clear();
        ImportCache paramSettingCache = ImportCache.getInstance();
        paramSettingCache.setEntity(null);
        paramSettingCache.setEntity(new ImportConfig());
        paramSettingCache.getEntity().setRouterWifiSsid("");
        paramSettingCache.getEntity().setRouterWifiPsw("");
        paramSettingCache.getEntity().setRouterWifiSsl(-1);
        Intent intent = new Intent(this, GridParamSettingNewActivity.class);
        intent.putExtra("GridParamSettingNewActi", 1);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "进入一键开局起始页面");
        // Registering here and unregistering in onPause means replies broadcast while the page is
        // paused do not reach this receiver.
        initReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "离开一键开局起始页面");
        // Must stay paired with registerReceiver in initReceiver, because each onResume registers
        // the same receiver object again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(g4StatusReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through QuitDialogHelper.showQuitDialog instead of the default finish. Returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            QuitDialogHelper.showQuitDialog(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getActivityManager().popActivity(this);
    }

    private void initReceiver() {
        IntentFilter softIntent = new IntentFilter();
        softIntent.addAction("130"); // 查询4G信号情况
        softIntent.addAction("138"); // 查询4G信号强度
        softIntent.addAction("139"); // 查询4G的型号
        // readSeriaErr is the failure path; it ends the chain with an error dialog instead of the
        // next read.
        softIntent.addAction("readSeriaErr");
        // ConnectService replies arrive as local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(g4StatusReceiver, softIntent);
    }

    private void requestData() {
        Logger2.info(TAG, "读取4G信息");
        Intent intent;
        intent = new Intent(this, ConnectService.class);
        // ConnectService picks the operation from the TAG extra. 1055 is sent only here, right
        // after the log line for reading 4G information.
        intent.putExtra("TAG", 1055);

        this.startService(intent);
    }

    /**
     *
     *
     * @param startAddr
     *            寄存器地址
     * @param regNum
     *            请求寄存器数量
     * @param reqType
     *            结果广播的action
     */
    private void readSubnet(int startAddr, int regNum, String reqType) {
        Intent intent = new Intent(this, ConnectService.class);
        // Callers pass the next step's action as reqType. The 24 registers at 30300 come back as
        // 139, and the 32 registers at 30219 come back as 138.
        intent.putExtra("TAG", 1061);
        intent.putExtra("startAddr", startAddr);
        intent.putExtra("regNum", regNum);
        intent.putExtra("REQ_TYPE", reqType);
        this.startService(intent);
    }

    /**
     * Drives the read chain 130 → 139 → 138, where each handler issues the next read. Swapping the
     * reqType strings in the readSubnet calls would swap which SubnetHelper setter receives each
     * register block.
     */
    class G4StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            switch (intent.getAction()) {
            case "130":
                ReadSingleRegisterResponse mobusResponse = (ReadSingleRegisterResponse) intent
                        .getSerializableExtra("RESPONSE");
                // A missing or unparsed reply is only logged as a failed read, and g4status is
                // left untouched. The chain still moves on to the subnet reads below.
                if (mobusResponse == null || !mobusResponse.isResolveOk()) {
                    SolarUtils.logReadWrite(TAG, true,
                            getString(R.string.tip_4g_status), null, false);
                } else {
                    try {
                        byte[] result = mobusResponse.getValue();
                        g4status = ByteUtils.bytesToInt(result);

                        SolarUtils.logReadWrite(TAG, true,
                                getString(R.string.tip_4g_status),
                                String.valueOf(g4status), true);

                    } catch (Exception e) {
                        // Exceptions are logged at debug level and swallowed, so the next read
                        // still runs.
                        Logger2.debug(TAG, e.getMessage());
                    }
                }
                // Reached on both the success and the failure path of the status read, so the
                // subnet reads happen either way.
                readSubnet(30300, 24, "139");
                break;

            case "138":
                byte[] keyResults = intent
                        .getByteArrayExtra("keyResults");
                // Final step: this reply answers the 32-register read at 30219 and is stored as
                // the grid subnet, and then the loading dialog from onCreate is closed.
                SubnetHelper.getInstance().setGridSubnet(SolarUtils.bytesToShortList(keyResults));
                // 信号强度
                DialogUtil.dismissDialog(dialog);
                break;
            case "139":
                // keyResults is the variable declared under case "138". All switch cases share one
                // scope in Java, so wrapping case "138" in braces would break this line.
                keyResults = intent
                        .getByteArrayExtra("keyResults");
                // This reply answers the 24-register read at 30300. It is stored as the other
                // subnet before the final read is issued.
                SubnetHelper.getInstance().setOtherSubnet(SolarUtils.bytesToShortList(keyResults));
                // 型号

                readSubnet(30219, 32, "138");
                break;
            case "readSeriaErr":
                // Any read error ends the chain: the loading dialog closes, and an error dialog
                // appears whose OK button restarts ConnectService through
                // SolarUtils.restartService.
                DialogUtil.dismissDialog(dialog);
                // The string resource goes through Html.fromHtml and then toString, so its markup
                // is reduced to plain text before display.
                DialogUtil.createErrorMsgWithButton(OneKeyStartNewActivity.this,
                                Html.fromHtml(
                                        getResources().getString(
                                                R.string.subnet_err_tips))
                                        .toString(),
                                getString(R.string.btn_ok), true,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(
                                                OneKeyStartNewActivity.this,
                                                ConnectService.class);
                                        SolarUtils.restartService(
                                                OneKeyStartNewActivity.this,
                                                intent);
                                    }
                                }).show();
                break;
            default:
                break;
            }
        }
    }
}
