package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IPSCheckReportActivity extends MateBaseActivity implements View.OnClickListener {

    public static final String TAG = "IPSCheckReportActivity";
    private static final String FILE_PATH = "filePath";

    /**
     * Fixed at class load from the external storage root, for example
     * "<root>/FusionHome/InverterLog". onCreate appends a reportName extra to this path.
     */
    public static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "FusionHome"+ File.separator+"InverterLog";
    /**
     * Set only in onCreate. It stays null when neither the extra nor the preference yields a path,
     * and the share button then does nothing.
     */
    private String filePath;
    private Button btnClose;
    private Button btnShare;
    private WebView webView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipscheck_report);
        initView();
        // Any exception while reading the extra or the preference is only logged, so filePath may
        // stay null and the empty check below ends onCreate.
        try {
            // 有报告名时使用日志目录下的报告，否则读取保存的filePath
            String reportName = getIntent().getStringExtra("reportName");
            if (!TextUtils.isEmpty(reportName)) {
                filePath = LOG_PATH + File.separator + reportName;
            } else {
                filePath = PreferencesUtils.getInstance().getString(FILE_PATH);
            }
        } catch (Exception e) {
            Logger2.debug(TAG, "onCreate", e);
        }
        // On an empty path or a missing file, onCreate returns without loading anything, so the
        // WebView stays blank while both buttons stay active.
        if (TextUtils.isEmpty(filePath)) {
            Logger2.info(TAG, " filePath is empty");
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            Logger2.info(TAG, " filePath is not exist");
            return;
        }
        Logger2.info(TAG, "IPSCheckReportActivity filePath = " + filePath);
        url = "file://" + filePath;
        // These settings are applied before loadUrl so the first load of the report already runs
        // with them.
        webView.getSettings().setGeolocationEnabled(false);//js 定位
        webView.getSettings().setJavaScriptEnabled(false);//js 解析
        webView.getSettings().setAllowContentAccess(false);//内容地址
        webView.loadUrl(url);
    }

    private void initView() {
        webView = (WebView) findViewById(R.id.webview);
        btnClose = (Button) findViewById(R.id.btn_close);
        btnShare = (Button) findViewById(R.id.btn_share);
        btnClose.setOnClickListener(this);
        btnShare.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_share:
                // Checked again here because onCreate may have returned before filePath was set.
                if (TextUtils.isEmpty(filePath)) {
                    Logger2.info(TAG, " filePath is empty");
                    return;
                }
                shouEnsureDialog(filePath);
                break;
            default:
                break;
        }
    }

    /**
     * When the stored access_type is 1, a dialog is shown first. A click on the view with id
     * btn_pos_middle opens the system Wi-Fi settings, and any other click reported by the dialog
     * shares the file. For any other access type the file is shared at once.
     */
    private void shouEnsureDialog(final String path) {
        if (PreferencesUtils.getInstance().getInt("access_type") == 1) {
            DialogUtil.createNetworkSettingsDialog(this, getString(R.string.tip_title),
                    getString(R.string.fh_send_mail_charge_confirm), "", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.btn_pos_middle) {
                                IPSCheckReportActivity.this.context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            } else {
                                shareFiles(path);
                                Logger2.info(TAG, "User confirms sending mail!");
                            }
                        }
                    }, true);
        } else {
            shareFiles(path);
        }
    }

    /**
     * 分享文件
     */
    public void shareFiles(String path) {
        // The canonical path is used only for logging, so an IOException here is logged and
        // sharing still goes on.
        final File file = new File(path);
        try {
            Logger2.debug(TAG, "report path :" + file.getCanonicalPath());
        } catch (IOException e) {
            Logger2.error(TAG, "shareFiles exception");
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> imageUris = new ArrayList<>();
        // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside the
        // paths configured for this authority, and nothing here catches it.
        Uri uri = FileProvider.getUriForFile(context, DeviceConfig.getFileProviderAuthority(), file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        imageUris.add(uri);

        if (imageUris.size() == 0) {
            Toast.makeText(this, getString(R.string.no_choose_any), Toast.LENGTH_SHORT).show();
            return;
        }
        // The one URI is sent as an EXTRA_STREAM list under ACTION_SEND_MULTIPLE with a generic
        // binary type. createChooser lets the user pick the receiving app each time.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setType("application/octet-stream");
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

}
