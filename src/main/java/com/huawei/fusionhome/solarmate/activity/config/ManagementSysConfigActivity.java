/*
 * Lets the user view and change a connected device's management system address, port and
 * encrypted-transfer switch, and shows its registration code and serial number. Each request is an
 * intent to ConnectService carrying a numeric "TAG" extra, and each reply comes back as a local
 * broadcast to the single receiver field, which updates the views. Unless the user is a demo user,
 * creation asks for register info, and the "read_register_info" reply then starts readSysInfo, so
 * the two reads run in that order. One progress dialog is shared by all requests. The SSL switch's
 * view tag holds its current state as SSL_NO or SSL_OK and is set only from replies.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagementSysConfigActivity extends MateBaseActivity implements
    View.OnClickListener {
    /**
     * 管理系统IP
     */
    public static final String MANAGEMENT_SYS_IP_KEY = "management_sys_ip";
    /**
     * 管理系统端口
     */
    public static final String MANAGEMENT_SYS_PORT_KEY = "management_sys_port";

    /**
     * 管理系统加密传输
     */
    public static final String MANAGEMENT_SYS_IP_SSL = "management_sys_ip_ssl";
    /**
     * 证书实体
     */
    public static final String CERTIFICATE_ENTITY_KEY = "certificate_entity";
    /**
     * 加密传输关闭状态
     */
    public static final int SSL_NO = 0;
    /**
     * 加密传输开启状态
     */
    public static final int SSL_OK = 1;
    private static final String TAG = "ManagementSysConfigActivity";

    /**
     * Handles every reply this screen listens for. Register info is recognised by its action; all
     * other replies are told apart by the REQ_TYPE extra, not by their action, and fall to the
     * default branch when that extra is missing (-1).
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }
            if ("read_register_info".equals(intent.getAction())) {
                // Index 0 holds the registration code and index 1 the serial number.
                List<String> strings = intent.getStringArrayListExtra("common_read_res");
                try {
                    Response response2 = (Response) intent.getSerializableExtra("common_read_res2");
                    if(response2 != null){
                        if(response2.isResolveOk()){
                            String msg = ByteUtils.bytesToHexString(response2.getReceiveMsg());
                            // A resolved reply whose hex text ends with four FF bytes, in either
                            // letter case, shows the error state; any other resolved reply shows
                            // success. An unresolved or absent reply leaves the label unchanged.
                            if ((msg != null && msg.endsWith("ff ff ff ff")) || (msg != null && msg.endsWith("FF FF FF FF"))) {
                                mManagerSysValue.setText(getString(R.string.management_system_state_err));
                            }else{
                                mManagerSysValue.setText(getString(R.string.management_system_state_suc));
                            }
                            Logger2.error(TAG,"response.getReceiveMsg() :" + response2.getReceiveMsg());
                        }
                    }
                }catch(Exception e){
                    // Any exception here, for example a ClassCastException when the extra is not a
                    // Response, also shows the error state.
                    mManagerSysValue.setText(getString(R.string.management_system_state_err));

                    e.printStackTrace();
                }
                String code = "NA";
                String sn = "NA";
                // Both values stay "NA" unless the list has at least two entries, and a null entry
                // also becomes "NA"; a list holding only a code therefore shows "NA" for both.
                if(strings != null && strings.size() > 0) {
                    if (strings != null && strings.size() >= 2) {
                        code = strings.get(0) == null ? "NA" : strings.get(0);
                        sn = strings.get(1) == null ? "NA" : strings.get(1);
                    }
                }
                tvSN.setText(sn);
                tvCode.setText(code);
                // Runs even when the list was empty, so the system info read always follows a
                // register info reply.
                readSysInfo();
                return;
            }

            int result = intent.getIntExtra("REQ_TYPE", -1);
            Response response = (Response) intent.getSerializableExtra("RESPONSE");
            // A missing response counts as a failure in every branch below.
            boolean isFlag = response == null ? false : response.isResolveOk();
            switch (result) {
                case 47:
                    //写入IP和端口
                    if (!isFlag) {
                        DialogUtil.dismissDialog(progressDialog);
                        Logger2.info(TAG, "管理系统配置IP失败");
                        Toast.makeText(ManagementSysConfigActivity.this, getString(R.string.ip_set_failed),
                            Toast.LENGTH_SHORT).show();
                        break;
                    }
                    DialogUtil.dismissDialog(progressDialog);
                    Logger2.info(TAG, "管理系统配置成功");
                    Toast.makeText(ManagementSysConfigActivity.this, getString(R.string.setting_success),
                        Toast.LENGTH_SHORT).show();
                    // Opens the connection screen without finishing this one, so the back button
                    // returns here.
                    final Intent intent2 = new Intent(ManagementSysConfigActivity.this, ManagementSysConnectActivity.class);
                    ManagementSysConfigActivity.this.startActivity(intent2);
                    break;
                case 46:
                    // Only a failed reply is acted on in this branch.
                    if (!isFlag) {
                        DialogUtil.dismissDialog(progressDialog);
                        Logger2.info(TAG, "管理系统配置端口失败");
                        Toast.makeText(ManagementSysConfigActivity.this, getString(R.string.port_set_failed),
                            Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 79:
                    if (!isFlag) {
                        DialogUtil.dismissDialog(progressDialog);
                        Toast.makeText(context, getResources().getString(R.string.ip_read_failed),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ReadSingleRegisterResponse ipInfo = (ReadSingleRegisterResponse) response;
                        // Decodes with the platform default charset. trim() removes every char at
                        // or below U+0020, so NUL padding after the address is dropped as well.
                        String readIP = new String(ipInfo.getValue(), Charset.defaultCharset()).trim();
                        etIP.setText(readIP);
                    }

                    break;
                case 78:
                    if (!isFlag) {
                        DialogUtil.dismissDialog(progressDialog);
                        Toast.makeText(context, getResources().getString(R.string.port_read_failed),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ReadSingleRegisterResponse portInfo = (ReadSingleRegisterResponse) response;
                        // The register bytes are turned into the port number shown in the field.
                        int readPort = ByteUtils.bytesToInt(portInfo.getValue());
                        etPort.setText(String.valueOf(readPort));
                    }
                    break;
                case 1062:
                    //是否加密传输设置结果
                    if (!isFlag) {
                        DialogUtil.dismissDialog(progressDialog);
                        Logger2.info(TAG, "是否加密传输设置失败");
                        Toast.makeText(ManagementSysConfigActivity.this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogUtil.dismissDialog(progressDialog);
                        Logger2.info(TAG, "是否加密传输设置成功");
                        // The request sent the opposite of the current state, so a success flips
                        // the tag and the image to match the device.
                        int button = (Integer) switchSSL.getTag();
                        if (button == SSL_NO) {
                            switchSSL.setTag(SSL_OK);
                            switchSSL.setImageResource(R.drawable.switch_on);
                        } else if (button == SSL_OK) {
                            switchSSL.setTag(SSL_NO);
                            switchSSL.setImageResource(R.drawable.switch_off);
                        }
                        Toast.makeText(ManagementSysConfigActivity.this, getString(R.string.setting_success),
                            Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 80:
                    // Dismissed before the result is checked, so both outcomes close the dialog.
                    DialogUtil.dismissDialog(progressDialog);
                    if (!isFlag) {
                        Toast.makeText(context, R.string.if_encrypt_read_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        ReadSingleRegisterResponse read = (ReadSingleRegisterResponse) response;
                        // Only 0 shows the switch as off; any nonzero value, for example 2, shows
                        // it on and stores SSL_OK.
                        int passCode = ByteUtils.bytesToShort(read.getValue());
                        if (passCode == SSL_NO) {
                            switchSSL.setImageResource(R.drawable.switch_off);
                            switchSSL.setTag(SSL_NO);
                        } else {
                            switchSSL.setImageResource(R.drawable.switch_on);
                            switchSSL.setTag(SSL_OK);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private TextView tvHeadLeft;
    private TextView tvHeadMid;
    private TextView tvHeadRight;
    private EditText etIP;
    private EditText etPort;
    private ImageView switchSSL;
    private ScrollView scrollView;
    private Dialog progressDialog;
    private TextView tvSN;
    private TextView tvCode;
    private Context context;
    private TextView mManagerSysValue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_management_sys_config);
        context = this;
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        switchSSL = (ImageView) findViewById(R.id.entry_img);
        tvHeadLeft.setOnClickListener(this);
        tvHeadRight.setOnClickListener(this);
        switchSSL.setOnClickListener(this);
        mManagerSysValue = (TextView) findViewById(R.id.tv_manage_sys_value);
        findViewById(R.id.file_manager).setOnClickListener(this);
        tvSN = (TextView) findViewById(R.id.tv_sn);
        tvCode = (TextView) findViewById(R.id.tv_code);
        etIP = (EditText) findViewById(R.id.et_ip);
        // When the address field loses focus with text in it, the text is checked against an IPv4
        // pattern whose first octet is 1 to 255 and, failing that, a looser host pattern. A
        // failure only shows a toast; the text is kept. find() searches for a substring, so any
        // text that contains such an address passes the first check.
        etIP.setOnFocusChangeListener((v, hasFocus)->{
            if(!hasFocus){
                if(!TextUtils.isEmpty(etIP.getText().toString())){
                    Pattern pattern = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
                    String editable = etIP.getText().toString();
                    Matcher matcher = pattern.matcher(editable);
                    Logger2.info(TAG,"editable" + editable);
                    if(!matcher.find()){
                        Pattern pattern1 = Pattern.compile("^(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\/])+$");
                        if(!pattern1.matcher(editable).find()){
                            Toast.makeText(context, getString(R.string.please_input_right_address),Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // Must run before etPort is wired up, because textWatcher is null until initWatcher
        // assigns it.
        initWatcher();
        etPort = (EditText) findViewById(R.id.et_management_sys_port);
        etPort.addTextChangedListener(textWatcher);
        tvHeadMid.setText(R.string.connect_manager_sys);
        tvHeadRight.setText(R.string.connect_noing);
        scrollView = (ScrollView) findViewById(R.id.sv_content);
        // Kept for onTouchEvent, which hides the keyboard with it.
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        ManagementSysConfigActivity.this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Registered before any read is started so no reply broadcast is missed.
        initReceiver();
        // Register info is read only when SolarUtils.isDemoUser() is false.
        if(!SolarUtils.isDemoUser()){
            readRegisterCode();
        }
    }
    /**
     * Shows the shared dialog, then asks the service for the system info with TAG 1037; the reply
     * branches dismiss the dialog.
     */
    private void readSysInfo(){
        showDialog();
        Intent serviceIntent = new Intent(context, ConnectService.class);
        serviceIntent.putExtra("TAG", 1037);
        Logger2.info(TAG, "读取管理系统配置");
        startService(serviceIntent);
    }
    /**
     * Asks the service for register info with TAG 1065; no dialog is shown for this read.
     */
    private void readRegisterCode() {
        Intent mIntent = new Intent(this, ConnectService.class);
        mIntent.putExtra("TAG", 1065);
        Logger2.info(TAG, "读取注册信息");
        this.startService(mIntent);
    }

    /**
     * Creates the dialog on first use and reuses it afterwards, and avoids calling show() on a
     * dialog that is already showing.
     */
    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = DialogUtil.showLoadingDialog(context);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void closeChildDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.entry_img:
                // A tap is ignored until a successful read in case 80 has set the tag. The value
                // sent is the opposite of the current state: 0 becomes 1 and 1 becomes 0.
                Object tag = switchSSL.getTag();
                if (tag == null) {
                    break;
                }
                int value = (int) tag;
                // For a tag that is neither SSL_NO nor SSL_OK, the generic prompt is shown and the
                // value is sent unchanged.
                String textTip = getString(R.string.sure_to_send);
                if (value == SSL_NO) {
                    textTip = getString(R.string.sure_encrypt);
                    value = 1;
                } else if (value == SSL_OK) {
                    textTip = getString(R.string.sure_not_encrypt);
                    value = 0;
                }
                final int value1 = value;
                // The listener shows the dialog and sends TAG 1062 with the new state. value1 is a
                // final copy so the anonymous class can capture it.
                DialogUtil.createTwoButtonDialog(this, "", textTip, "", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog();
                        Intent intent = new Intent(context, ConnectService.class);
                        intent.putExtra("TAG", 1062);
                        intent.putExtra("value", value1);
                        context.startService(intent);
                    }
                });

                break;
            case R.id.file_manager:
                Intent intent = new Intent(context, ManagerSSLFileActivity.class);
                context.startActivity(intent);
                break;
            case R.id.tv_head_right:
                /* 校验IP和端口 */
                String ip = etIP.getText().toString();
                String port = etPort.getText().toString();
                // Checks run in this order: both fields filled, then SolarUtils.isValidDomain on
                // the address, then the port range 0 to 65535 inclusive. A port of 65536, for
                // example, shows port_range_error and nothing is sent.
                if (ip.isEmpty() || port.isEmpty()) {
                    Toast.makeText(context, getString(R.string.mg_port_not_null), Toast.LENGTH_SHORT).show();
                } else {
                    boolean validIP = SolarUtils.isValidDomain(ip);
                    if (validIP) {
                        int v1 = Integer.parseInt(port);
                        if (v1 >= 0 && v1 <= 65535) {
                            sendSysParam(ip, v1);
                        } else {
                            Toast.makeText(context, getString(R.string.port_range_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.mg_not_com_zif), Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.tv_head_left:
                // Closes this screen; onDestroy then unregisters the receiver.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 发送管理系统IP和端口配置
     *
     * @param mIP
     * @param mPort
     */
    private void sendSysParam(String mIP, int mPort) {
        String localIP = mIP.trim();
        // The limit is twice getMaxValue(); a max value of 20 would allow 40 bytes of encoded
        // address.
        int ipMaxByte = RegisterAddress.getInstance().getRemoteServer().getMaxValue() * 2;
        //获取本地编码的ip字符数组，如果其长度超出最大值提示用户
        if (localIP.getBytes(Charset.defaultCharset()).length > ipMaxByte) {
            Toast.makeText(this, getString(R.string.input_manage_ip_than_x_pre) + ipMaxByte + getString(R.string.input_manage_ip_than_x_after),
                    Toast.LENGTH_SHORT).show();
        } else {
            // A "demo" login skips the device write, reports success and opens the connection
            // screen directly.
            String level = PreferencesUtils.getInstance().getString("shared_login");
            if ("demo".equals(level)) {
                Toast.makeText(this, getString(R.string.setting_success),
                        Toast.LENGTH_SHORT).show();
                this.startActivity(new Intent(this, ManagementSysConnectActivity.class));
            } else {
                // Sends TAG 1016 with the trimmed address and the port under the key constants
                // above.
                showDialog();
                Intent mIntent = new Intent(this, ConnectService.class);
                mIntent.putExtra("TAG", 1016);
                mIntent.putExtra(MANAGEMENT_SYS_IP_KEY, localIP);
                mIntent.putExtra(MANAGEMENT_SYS_PORT_KEY, mPort);
                Logger2.info(TAG, "写入管理系统配置：" + localIP + ":" + mPort);
                this.startService(mIntent);
            }
        }

    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Replies arrive as broadcasts whose action is the request type number as a string. These
        // must match the cases in the receiver's switch. They arrive as local broadcasts.
        intentFilter.addAction(String.valueOf(47));
        intentFilter.addAction(String.valueOf(46));
        intentFilter.addAction(String.valueOf(78));
        intentFilter.addAction(String.valueOf(79));
        intentFilter.addAction(String.valueOf(80));
        intentFilter.addAction(String.valueOf(1062));
        // This action string must equal the one the receiver compares against, or register info
        // replies are ignored.
        intentFilter.addAction("read_register_info");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    private InputMethodManager inputMethodManager;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onTouchEvent only receives touches that no child view consumed, so the keyboard hides
        // when the user lifts a finger on empty space. Other actions are just logged.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 收回软键盘
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } else {
            Logger2.debug(TAG,"code cc");
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "进入管理系统配置页面");
        // Returns the form to the top each time the screen comes back to the foreground.
        scrollView.smoothScrollTo(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "离开管理系统配置页面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initReceiver; after this no reply can reach the destroyed views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * 初始化文本监听器，为了监听端口
     */
    public void initWatcher() {
        // Builds the port watcher. afterTextChanged reads etPort rather than the Editable it is
        // given, and applies the same 0 to 65535 range as the submit check. An out-of-range value
        // only shows a toast; the text is not changed or blocked.
        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 验证端口
                String port = etPort.getText().toString();
                if (!TextUtils.isEmpty(port)) {
                    int v1 = Integer.parseInt(port);
                    if (v1 < 0 || v1 > 65535) {
                        Toast.makeText(context, getString(R.string.please_input_right_port), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    /**
     * 配置管理系统端口数值监听器
     */
    private TextWatcher textWatcher;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN outside the focused EditText, focus is cleared. For the address field,
        // that loss of focus triggers the validation set up in onCreate.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // 点击位置不在当前获得焦点的输入框内时，清除其焦点
            if (v != null && (v instanceof EditText)) {
                Rect rect = new Rect();
                // getGlobalVisibleRect gives screen coordinates, matching getRawX and getRawY. A
                // tap inside the field keeps its focus.
                v.getGlobalVisibleRect(rect);
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                }
            }
        }
        // The event is always passed on, so the tapped view still handles it after focus is
        // cleared.
        return super.dispatchTouchEvent(ev);
    }
}
