/*
 * Lets the user view and set the management system host and port during one-key startup. It talks
 * to ConnectService only through startService intents tagged with a number, and hears back through
 * local broadcasts whose action is a numeric string. On create, unless SolarUtils.isDemoUser() is
 * true, it requests a read (tag 1037); replies 78 and 79 then fill the port and host fields.
 * Confirming validates both fields, copies them into the shared ImportConfig from ImportCache and
 * sends a write (tag 1016); reply 47 then opens ManagementSysConnect2Activity. Skipping blanks the
 * cached host and jumps to OneKeyStartOKActivity.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.OneKeyStartOKActivity;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivity;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.utils.ImportCache;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.QuitDialogHelper;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.nio.charset.Charset;

/**
 * 管理系统配置
 *
 */
public class ManagementSysConfigNewActivity extends MateBaseActivity implements View.OnClickListener {
    private static final String TAG = "ManagementSysConfigNewActivity";
    public static final int CERTIFICATE_REQ_CODE = 1;
    /**
     * Intent extra keys under which sendSysParam passes the host and the port to ConnectService.
     */
    public static final String MANAGEMENT_SYS_IP_KEY = "management_sys_ip";
    public static final String MANAGEMENT_SYS_PORT_KEY = "management_sys_port";

    private Context context;

    private TextView tvBottomLeft;
    private TextView tvBottomMid;
    private TextView tvBottomRight;
    private TextView tvHeadLeft;
    private TextView tvHeadRight;
    private TextView tvHeadMid;


    private EditText etIP;
    private EditText etPort;


    /**
     * Loading dialog, created on first use by readSysInfo or sendSysParam and reused after that;
     * the receiver dismisses it on failures and on replies 47 and 79.
     */
    private Dialog progressDialog;
    private TextView tvStepNumberOneKeyStart;
    private TextView tvStepDescOneKeyStart;
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getActivityManager().pushActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_management_sys_config_new);
        context = this;
        tvBottomLeft = (TextView) findViewById(R.id.tv_bottm_left);
        tvBottomMid = (TextView) findViewById(R.id.tv_bottom_mid);
        tvBottomRight = (TextView) findViewById(R.id.tv_bottom_right);
        tvBottomLeft.setOnClickListener(this);
        tvBottomMid.setOnClickListener(this);
        tvBottomRight.setOnClickListener(this);

        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadLeft.setOnClickListener(this);
        tvHeadLeft.setText(R.string.back);
        tvHeadMid.setText(R.string.one_key_open);
        tvHeadRight.setVisibility(View.INVISIBLE);

        etIP = (EditText) findViewById(R.id.et_ip);
        etPort = (EditText) findViewById(R.id.et_management_sys_port);

        // The step label reads three when OperatingTableActivity.m4GSingnal is positive and four
        // otherwise; ManagementSysConnect2Activity makes the same test and shows the next number.
        tvStepNumberOneKeyStart = (TextView) findViewById(R.id.tv_step_number_one_key_start);
        //根据4G信号选择步骤编号
        if (OperatingTableActivity.m4GSingnal > 0) {
            tvStepNumberOneKeyStart.setText(R.string.next_step_num_three);
        } else {
            tvStepNumberOneKeyStart.setText(R.string.next_step_num_four);
        }
        tvStepDescOneKeyStart = (TextView) findViewById(R.id.tv_step_desc_one_key_start);
        tvStepDescOneKeyStart.setText(R.string.tv_step4_title);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        initReceiver();
        // Stores 2 under last_page in preferences each time this screen is created.
        PreferencesUtils.getInstance().putInt2("last_page", 2);

        // The current config is read from the device only when SolarUtils.isDemoUser() is false; the connect screen
        // uses the same check to show success at once.
        if(!SolarUtils.isDemoUser()) {
            readSysInfo();
        }
    }

    /**
     * Creates the loading dialog through DialogUtil.showLoadingDialog when there is none yet, then
     * asks ConnectService to read the current settings with tag 1037; the results come back as
     * broadcasts 78 (port) and 79 (host).
     */
    private void readSysInfo() {
        if (progressDialog == null) {
            progressDialog = DialogUtil.showLoadingDialog(context);
        }
        Intent mIntent = new Intent(this, ConnectService.class);
        mIntent.putExtra("TAG", 1037);
        Logger2.info(TAG, "读取管理系统配置");
        startService(mIntent);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_bottom_right:
                // acquireArgs runs before any check, so the cached ImportConfig receives the raw
                // field text even when a check below rejects the input and returns.
                acquireArgs();
                // Only the host is trimmed here; if either field is empty, a toast is shown and
                // nothing is sent.
                String ipStr = etIP.getText().toString().trim();
                String portStr = etPort.getText().toString();
                if ("".equals(ipStr) || "".equals(portStr)) {
                    Toast.makeText(context, this.getResources().getString(R.string.mg_port_not_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                // 这里做出限制
                if (!SolarUtils.isValidDomain(ipStr)) {
                    Toast.makeText(context, this.getResources().getString(R.string.mg_not_com_zif), Toast.LENGTH_SHORT).show();
                    return;
                }
                int port = Integer.parseInt(portStr);
                // The port must lie in 0..65535 (0xFFFF): 8080 passes, while 70000 shows the range
                // toast.
                if (port < 0 || port > 0xFFFF) {
                    Toast.makeText(context, this.getResources().getString(R.string.port_range_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                sendSysParam(ipStr, port);
                break;
            case R.id.tv_bottom_mid:
                // The middle button closes this screen without sending anything.
                finish();
                break;
            case R.id.tv_bottm_left:
                // Skipping blanks the cached host and keeps the port, then goes straight to
                // OneKeyStartOKActivity without finishing this screen.
                ignoreIt();
                intent = new Intent(this, OneKeyStartOKActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_head_left:
                // Header back opens the quit dialog rather than finishing.
                QuitDialogHelper.showQuitDialog(this);
                break;
        }
    }

    /**
     * Checks the host's encoded length first. The demo path then completes locally; otherwise it
     * shows the loading dialog and sends a write with tag 1016 carrying the host and port extras,
     * whose outcome arrives as broadcasts 46 and 47.
     */
    private void sendSysParam(final String ipStr, final int port) {
        String ip = ipStr.trim();
        int limitIP = RegisterAddress.getInstance().getRemoteServer().getMaxValue();
        // The byte limit is twice getMaxValue(). If that returns 20, a host of up to 40 bytes in
        // the default charset is accepted, and a 41-byte host is rejected with a toast naming 40.
        // Length is counted in bytes, so a character that encodes to several bytes counts several
        // times.
        limitIP *= 2;
        if (ip.getBytes(Charset.defaultCharset()).length > limitIP) {
            Toast.makeText(this, getString(R.string.input_manage_ip_than_x_pre) + limitIP + getString(R.string.input_manage_ip_than_x_after), Toast.LENGTH_SHORT).show();
        } else {
            Intent intentNext;
            // Demo is decided here by the shared_login preference being "demo", not by
            // SolarUtils.isDemoUser(). In that case the values are cached and success is shown
            // without contacting the device.
            String login = PreferencesUtils.getInstance().getString("shared_login");
            if ("demo".equals(login)) {
                acquireArgs();
                Toast.makeText(this, this.getResources().getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                intentNext = new Intent(this, OneKeyStartOKActivity.class);
                startActivity(intentNext);
            } else {
                if (progressDialog == null) {
                    progressDialog = DialogUtil.showLoadingDialog(context);
                }
                // An existing dialog is shown again if it is not currently showing.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                Intent mIntent = new Intent(this, ConnectService.class);
                mIntent.putExtra("TAG", 1016);
                mIntent.putExtra(MANAGEMENT_SYS_IP_KEY, ip);
                mIntent.putExtra(MANAGEMENT_SYS_PORT_KEY, port);
                Logger2.info(TAG, "写入管理系统配置信息");
                startService(mIntent);
            }
        }
    }


    /**
     * Handles ConnectService replies. REQ_TYPE selects the case, and a missing RESPONSE counts as
     * failure; 46 and 47 answer the write, while 78 and 79 answer the read.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int type = intent.getIntExtra("REQ_TYPE", -1);
                Response resp = (Response) intent.getSerializableExtra("RESPONSE");
                boolean isResp = resp == null ? false : resp.isResolveOk();
                switch (type) {
                    // A failed port write only dismisses the dialog and shows a toast; success
                    // needs nothing here, since the screen advances on 47.
                    case 46:
                        if (!isResp) {
                            DialogUtil.dismissDialog(progressDialog);
                            Toast.makeText(ManagementSysConfigNewActivity.this, ManagementSysConfigNewActivity.this.getResources().getString(R.string.port_set_failed), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Only 47 advances: on success it opens ManagementSysConnect2Activity with
                    // from_one_key true, without finishing this screen.
                    case 47:
                        if (!isResp) {
                            DialogUtil.dismissDialog(progressDialog);
                            Toast.makeText(ManagementSysConfigNewActivity.this, ManagementSysConfigNewActivity.this.getResources().getString(R.string.ip_set_failed), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        DialogUtil.dismissDialog(progressDialog);
                        Intent intentNext = new Intent(ManagementSysConfigNewActivity.this, ManagementSysConnect2Activity.class);
                        intentNext.putExtra("from_one_key", true);
                        startActivity(intentNext);
                        break;
                    // A successful port read leaves the loading dialog up; it is dismissed when 79
                    // arrives.
                    case 78:
                        if (!isResp) {
                            DialogUtil.dismissDialog(progressDialog);
                            Toast.makeText(ManagementSysConfigNewActivity.this, ManagementSysConfigNewActivity.this.getResources().getString(R.string.port_read_failed), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // ByteUtils.bytesToInt turns the register bytes into the port, which is
                        // shown with the cursor after the last digit; for example, 8080 places it
                        // at position 4.
                        int port = ByteUtils.bytesToInt(((ReadSingleRegisterResponse) resp).getValue());

                        etPort.setText(String.valueOf(port));
                        if (!TextUtils.isEmpty(port + "")) {
                            etPort.setSelection((port+"").length());
                        }
                        break;
                    case 79:
                        // Reply 79 dismisses the dialog whether or not the read worked.
                        DialogUtil.dismissDialog(progressDialog);
                        if (!isResp) {
                            Toast.makeText(ManagementSysConfigNewActivity.this, ManagementSysConfigNewActivity.this.getResources().getString(R.string.ip_read_failed), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The host bytes are decoded with the default charset, and trim() drops
                        // leading or trailing characters at or below U+0020, such as NUL padding,
                        // before the text is shown.
                        String manageIP = new String(((ReadSingleRegisterResponse) resp).getValue(), Charset.defaultCharset()).trim();
                        etIP.setText(manageIP);
                        if (!TextUtils.isEmpty(manageIP)) {
                            etIP.setSelection(manageIP.length());
                        }
                        break;
                    case 48:
                        break;
                }
            }
        }
    };

    /**
     * Registers the receiver for the five numeric action strings with LocalBroadcastManager; it is
     * unregistered in onDestroy.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(String.valueOf(47));
        intentFilter.addAction(String.valueOf(46));
        intentFilter.addAction(String.valueOf(78));
        intentFilter.addAction(String.valueOf(79));
        intentFilter.addAction(String.valueOf(48));
        // The service's replies arrive as local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }


    /**
     * 忽略此步骤，清空设置
     */
    private void ignoreIt() {
        // Clears the host in the shared ImportConfig and keeps the port; an empty port field is
        // stored as 0.
        ImportConfig setting = ImportCache.getInstance().getEntity();
        setting.setIp("");
        String portStr = etPort.getText().toString();
        portStr = TextUtils.isEmpty(portStr) ? "0" : portStr;
        setting.setPort(Integer.parseInt(portStr));
    }

    /**
     * 获取参数
     */
    private void acquireArgs() {
        // Copies the untrimmed host text and the port into the shared ImportConfig; an empty port
        // field becomes 8080.
        ImportConfig setting = ImportCache.getInstance().getEntity();
        setting.setIp(etIP.getText().toString());
        String portStr = etPort.getText().toString();
        portStr = TextUtils.isEmpty(portStr) ? "8080" : portStr;
        setting.setPort(Integer.parseInt(portStr));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hides the soft keyboard when a touch that no view consumed ends, such as a tap on empty
        // space.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and removes this screen from ActivityManager, matching the push
        // in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        ActivityManager.getActivityManager().popActivity(this);
    }
}
