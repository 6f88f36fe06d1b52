/*
 * Shows and edits the device's built-in Wi-Fi access point: the read-only SSID, a password with
 * confirmation, the gateway and subnet mask, and two antenna settings. Every device operation is
 * an Intent to ConnectService carrying an integer "TAG". Replies come back as local broadcasts to
 * receiver, which fills the fields, closes the loading dialog and reports failures by toast. A
 * mask reply triggers readTxInfo, and an antenna write reply triggers another antenna read, so the
 * labels follow the device's values. The Finish button validates the form and sends one of two
 * configuration requests. The receiver is registered at the end of onCreate and unregistered in
 * onDestroy.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.tcp.WifiLinkManager;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 自带wifi详情界面
 */
public class WifiDetailActivity extends MateBaseActivity implements View.OnClickListener {
    public static final String TAG = "WifiDetailActivity";

    private Context mContext;

    private EditText wifiPsw;
    private EditText wifiCfmPsw;
    private EditText apWangguan;
    private EditText apYanma;
    private ImageView ivDelete;
    private ImageView ivDeleteCfm;
    private ImageView ivDelete2;
    private ImageView ivDelete3;
    /**
     * Maps localized security-mode labels to the numeric codes 0 to 4, filled by initSSLS. Keys
     * are getString results, so lookups must use the same string resources. Only the WPA2 entry is
     * read, in the setting_ly branch of onClick.
     */
    private Map<String, Integer> ssls;
    private EditText ssid;
    private FrameLayout flTxMode;
    private TextView tvTxMode;
    private PopupWindow popTxMode;
    private FrameLayout flTxChoose;
    private TextView tvTxChoose;
    private PopupWindow popTxChoose;
    /**
     * The "type" extra from the launching intent, or -1 if absent. Finish compares it with
     * R.id.setting_ly to choose which configuration request to send.
     */
    private int type;
    /**
     * Created only outside demo mode. In demo mode it stays null, so showProgressDialog and
     * closeProDialog do nothing.
     */
    private Dialog progressDialog;
    private ImageView wifiShow;
    private InputMethodManager inputMethodManager;
    /**
     * Each broadcast goes through two switches: first by action string ("1066", "1067", "140"),
     * then by the integer REQ_TYPE extra. One intent can therefore be handled by both. A missing
     * REQ_TYPE gives -1 and falls to default.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (!TextUtils.isEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case "1066":
                        // The antenna mode write result. Failure only adds a toast; in both cases
                        // the antenna info is read again, so the label shows what the device
                        // actually holds.
                        WriteSingleRegisterResponse txModeResponse = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");

                        if (txModeResponse == null || !txModeResponse.isResolveOk()) {
                            Toast.makeText(context, R.string.tianxian_mode_write_err, Toast.LENGTH_SHORT).show();
                        }
                        readTxInfo();
                        break;
                    case "1067":
                        WriteSingleRegisterResponse txChooseResponse = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (txChooseResponse == null || !txChooseResponse.isResolveOk()) {
                            Toast.makeText(context, R.string.tianxian_choose_write_err, Toast.LENGTH_SHORT).show();
                        }
                        readTxInfo();
                        break;
                    case "140":

                        // Index 0 holds the mode and index 1 the choice, each as a decimal index
                        // into its string array; an empty entry marks a failed read. For example
                        // ["1","0"] shows the second tianxian_mode label and the first
                        // tianxian_choose label.
                        ArrayList<String> list = intent.getStringArrayListExtra("tianxianInfo");
                        // The dialog is closed before the list is checked, so a short or missing
                        // list still removes the spinner.
                        closeProDialog();
                        if (list == null || list.size() < 2) {
                            Logger2.info("WifiDetailActivity", "读取天线信息错误");
                            break;
                        }
                        if (TextUtils.isEmpty(list.get(0))) {
                            Toast.makeText(context, R.string.tianxian_mode_read_err, Toast.LENGTH_SHORT).show();
                        } else {
                            int index = Integer.parseInt(list.get(0));
                            tvTxMode.setText(getResources().getStringArray(R.array.tianxian_mode)[index] + "");
                        }

                        if (TextUtils.isEmpty(list.get(1))) {
                            Toast.makeText(context, R.string.tianxian_choose_read_err, Toast.LENGTH_SHORT).show();
                            // This return also skips the REQ_TYPE switch below for this intent.
                            // The failed-mode branch above does not return.
                            return;
                        } else {
                            int index = Integer.parseInt(list.get(1));
                            tvTxChoose.setText(getResources().getStringArray(R.array.tianxian_choose)[index] + "");
                        }
                        break;
                    default:
                        break;
                }
            }

            int tag = intent.getIntExtra("REQ_TYPE", -1);
            Response response = (Response) intent.getSerializableExtra("RESPONSE");
            // False when RESPONSE is missing or did not resolve. Cases 37, 38, 39 and 121 branch
            // on it.
            boolean b = response == null ? false : response.isResolveOk();

            switch (tag) {
                // SSID read. The register bytes are decoded as ASCII into the SSID field, which is
                // read-only for the user. A decoding exception is logged and only closes the
                // dialog.
                case 52:
                    ReadSingleRegisterResponse ssidResponse = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (ssidResponse == null ? true : !ssidResponse.isResolveOk()) {
                        Toast.makeText(WifiDetailActivity.this, R.string.new_wifidetail_getname_failed,
                                Toast.LENGTH_SHORT).show();
                        closeProDialog();
                        return;
                    }
                    try {
                        String ssidName;
                        byte[] bytes = ssidResponse.getValue();
                        ssidName = new String(bytes, "ascii");
                        ssid.setText(ssidName);
                        closeProDialog();
                    } catch (Exception e) {
                        closeProDialog();
                        Logger2.error("WifiDetailActivity", "SELF_WIFI_SSID_READ error", e);
                    }

                    break;
                // Only failure is handled here. On success the dialog stays open until a case that
                // closes it, such as 39 or 121.
                case 38:
                    if (!b) {
                        closeProDialog();
                        Logger2.info("WifiDetailActivity", "自带WIFI加密方式设置失败");
                        Toast.makeText(WifiDetailActivity.this, R.string.new_wifidetail_wifiaddpwd_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 37:
                    if (!b) {
                        closeProDialog();
                        Logger2.info("WifiDetailActivity", "自带WIFI名称设置失败");
                        Toast.makeText(WifiDetailActivity.this, R.string.new_wifidetail_wifiname_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The dialog is closed in both outcomes. On success with access_type 1, a
                // device-disconnect dialog whose button calls backToHome is shown, and the return
                // keeps the activity open. Any other access type gets a success toast and
                // finishes.
                case 39:
                    closeProDialog();
                    if (!b) {
                        Logger2.info("WifiDetailActivity", "自带WIFI密码设置失败");
                        Toast.makeText(WifiDetailActivity.this, R.string.new_wifidetail_wifipwd_failed,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Logger2.info("WifiDetailActivity", "WIFI设置成功");
                        if (PreferencesUtils.getInstance().getInt("access_type") == 1) {
                            DialogUtil.showErrorMsgWithButton(WifiDetailActivity.this, getString(R.string.device_disconnect),
                                    getString(R.string.make_sure), true, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            backToHome();
                                        }
                                    });
                            return;
                        }
                        Toast.makeText(WifiDetailActivity.this, R.string.new_wifidetail_wifi_success,
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    break;

                case 55:

                    // The cast and the value are used without a null check, unlike the other
                    // cases.
                    ReadSingleRegisterResponse response2 = (ReadSingleRegisterResponse) response;

                    // The register bytes become a short, which is widened to int and appended to
                    // the signal-strength label in a toast.
                    int signalStrength = (int) ByteUtils.bytesToShort(response2.getValue());

                    Toast.makeText(context, mContext.getString(R.string.new_wifidetial_signal_strength) + signalStrength, Toast.LENGTH_SHORT).show();

                    break;
                // Subnet mask reply. The antenna read is requested before the mask is checked, so
                // it happens whether or not the mask read succeeded.
                case 120:
                    ReadSingleRegisterResponse getWangguanRsp = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    readTxInfo();
                    if (getWangguanRsp != null && getWangguanRsp.isResolveOk()) {
                        try {
                            // The four value bytes become an int, which SolarUtils.intToIpReversed
                            // turns into dotted text for the mask field. A conversion exception
                            // leaves the field unchanged and is only logged.
                            int age1 = ByteUtils.bytesToInt(getWangguanRsp.getValue());
                            apYanma.setText(SolarUtils.intToIpReversed(age1));
                        } catch (Exception e) {
                            Logger2.debug("WifiDetailActivity", e.getMessage());
                        }
                    } else {
                        Toast.makeText(WifiDetailActivity.this, R.string.get_yanma_err, Toast.LENGTH_SHORT).show();
                    }

                    break;

                // Gateway reply. It follows the mask pattern but does not request the antenna
                // read.
                case 119:
                    ReadSingleRegisterResponse wangguanRsp = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (wangguanRsp != null && wangguanRsp.isResolveOk()) {
                        try {
                            int age = ByteUtils.bytesToInt(wangguanRsp.getValue());
                            apWangguan.setText(SolarUtils.intToIpReversed(age));
                        } catch (Exception e) {
                            Logger2.debug("WifiDetailActivity", e.getMessage());
                        }
                    } else {
                        Toast.makeText(WifiDetailActivity.this, R.string.get_wangguan_err, Toast.LENGTH_SHORT).show();
                    }

                    break;

                // Like case 39, except the disconnect-dialog path does not return. Because of
                // that, every successful reply goes on to forget the network named by the current
                // SSID field.
                case 121:
                    WriteSingleRegisterResponse writePowerRsp = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");

                    closeProDialog();

                    if (!b) {
                        Logger2.info("WifiDetailActivity", "自带WIFI设置失败");
                        Toast.makeText(WifiDetailActivity.this, R.string.new_wifidetail_wifipwd_failed,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Logger2.info("WifiDetailActivity", "WIFI设置成功");
                        if (PreferencesUtils.getInstance().getInt("access_type") == 1) {
                            DialogUtil.showErrorMsgWithButton(WifiDetailActivity.this, getString(R.string.device_disconnect),
                                    getString(R.string.make_sure), true, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            backToHome();
                                        }
                                    });
                        } else {
                            Toast.makeText(WifiDetailActivity.this, R.string.new_wifidetail_wifi_success,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        Logger2.error("WifiDetailActivity", "系统准备forget:" + ssid.getText().toString());
                        // The SSID is trimmed here, but it is sent untrimmed in the setting_ly
                        // request.
                        WifiLinkManager.getInstance().forgetNetwork(ssid.getText().toString().trim());
                    }

                    break;
                default:
                    break;
            }

        }
    };

    /**
     * 加载布局
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_detail);

        mContext = this;

        // Both antenna rows open a selection popup through onClick, and their TextViews show the
        // current labels.
        flTxMode = (FrameLayout) findViewById(R.id.fl_tx_mode);
        flTxMode.setOnClickListener(this);
        tvTxMode = (TextView) findViewById(R.id.tv_tx_mode);

        flTxChoose = (FrameLayout) findViewById(R.id.fl_tx_choose);
        flTxChoose.setOnClickListener(this);
        tvTxChoose = (TextView) findViewById(R.id.tv_tx_choose);

        ssid = (EditText) findViewById(R.id.wifi_name);
        ivDelete = (ImageView) findViewById(R.id.iv_delete);
        ivDelete.setOnClickListener(this);

        ivDeleteCfm = (ImageView) findViewById(R.id.iv_delete_cfm);
        ivDeleteCfm.setOnClickListener(this);

        ivDelete2 = (ImageView) findViewById(R.id.iv_delete2);
        ivDelete2.setOnClickListener(this);
        ivDelete3 = (ImageView) findViewById(R.id.iv_delete3);
        ivDelete3.setOnClickListener(this);

        apWangguan = (EditText) findViewById(R.id.et_ap_wangguan);
        // Each watcher shows its field's clear icon only while the field has text. INVISIBLE keeps
        // the icon's layout space, so the row does not shift.
        apWangguan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(apWangguan.getText().toString())) {
                    ivDelete2.setVisibility(View.INVISIBLE);
                } else {
                    ivDelete2.setVisibility(View.VISIBLE);
                }
            }
        });
        apYanma = (EditText) findViewById(R.id.et_ap_yanma);
        apYanma.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(apYanma.getText().toString())) {
                    ivDelete3.setVisibility(View.INVISIBLE);
                } else {
                    ivDelete3.setVisibility(View.VISIBLE);
                }
            }
        });

        wifiPsw = (EditText) findViewById(R.id.wifi_psw);
        wifiPsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    ivDelete.setVisibility(View.INVISIBLE);
                }
            }
        });

        wifiCfmPsw = (EditText) findViewById(R.id.wifi_cfm_psw);
        wifiCfmPsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    ivDeleteCfm.setVisibility(View.VISIBLE);
                } else {
                    ivDeleteCfm.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Read once here and never changed, so the Finish behaviour is fixed for the life of the
        // activity.
        type = getIntent().getIntExtra("type", -1);

        wifiShow = (ImageView) findViewById(R.id.iv_wifi_show);
        String connectWay = PreferencesUtils.getInstance().getString("shared_login");
        wifiShow.setImageResource(R.drawable.inverter_wifi);
        // Demo login fills fixed sample values and creates no loading dialog. No device read is
        // started.
        if ("demo".equals(connectWay)) {
            ssid.setText("SUN2000L-HW0");
            wifiPsw.setText("123456");
        } else {
            // The loading dialog is shown before the read request and is closed by receiver cases
            // such as 52, 140, 39 and 121.
            progressDialog = DialogUtil.showLoadingDialog(this);
            readWifiInfo();
        }
        // Removing the key listener stops user edits, but setText from the SSID reply still
        // updates the field.
        ssid.setKeyListener(null);//不可编辑
        inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        initTitle(getString(R.string.new_wifidetail_zidai_wifi));

        // ssls must be filled before the Finish button can be pressed, because the setting_ly
        // branch unboxes its WPA2 entry.
        initSSLS();
        // 动态注册广播消息接收器
        initReceiver();
    }

    /**
     * Asks ConnectService, with TAG 1024, to read the Wi-Fi info. The results arrive later as
     * broadcasts to receiver.
     */
    public void readWifiInfo() {
        Intent intent = new Intent(WifiDetailActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1024);
        Logger2.info("WifiDetailActivity", "读取wifi信息");
        startService(intent);
    }

    /**
     * Asks ConnectService, with TAG 1068, to read the antenna settings. It is called after antenna
     * writes and after the mask reply; the "140" action carries the result back.
     */
    public void readTxInfo() {
        Intent intent = new Intent(WifiDetailActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1068);
        Logger2.info("WifiDetailActivity", "读取天线信息");
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger2.info("WifiDetailActivity", "进入自带wifi配置页面");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info("WifiDetailActivity", "离开自带wifi配置页面");
    }

    private void initReceiver() {
        // Only broadcasts whose action is one of these strings reach receiver. A new case in
        // either switch has no effect unless its action string is added here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(String.valueOf(37));
        intentFilter.addAction(String.valueOf(38));
        intentFilter.addAction(String.valueOf(39));
        intentFilter.addAction(String.valueOf(52));
        intentFilter.addAction(String.valueOf(119));
        intentFilter.addAction(String.valueOf(120));
        intentFilter.addAction(String.valueOf(121));
        intentFilter.addAction(String.valueOf(122));
        intentFilter.addAction(String.valueOf(140));
        intentFilter.addAction(String.valueOf(1066));
        intentFilter.addAction(String.valueOf(1067));

        // The service's replies arrive as local broadcasts. The matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    /**
     * 初始化标题
     */
    public void initTitle(String string) {
        //设置顶部中间的提示内容
        TextView left_text = (TextView) findViewById(R.id.left_text);
        // The right title text becomes the Finish button. The left text and the arrow both close
        // the screen through onClick.
        TextView center_text = (TextView) findViewById(R.id.center_text);
        TextView right_text = (TextView) findViewById(R.id.right_text);
        right_text.setText(R.string.finish);
        center_text.setText(string);
        left_text.setOnClickListener(this);
        right_text.setOnClickListener(this);

        ImageView ivArrow = (ImageView) findViewById(R.id.iv_arrow);
        ivArrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All clear icons, both antenna rows, the title buttons and the arrow share this handler,
        // which dispatches by view id.
        switch (v.getId()) {
            case R.id.iv_delete2:
                apWangguan.setText("");
                break;
            case R.id.iv_delete3:
                apYanma.setText("");
                break;
            case R.id.iv_delete:
                wifiPsw.setText("");
                break;
            case R.id.iv_delete_cfm:
                wifiCfmPsw.setText("");
                break;
            case R.id.fl_tx_mode:
                // A fresh adapter is built on each tap from the string array. A list position
                // therefore equals the value later sent by sendComm.
                ArrayAdapter txModeAdapter = new ArrayAdapter(context,
                        R.layout.expert_list_item,
                        R.id.item_content,
                        getResources().getStringArray(R.array.tianxian_mode));
                showPopupWindow(popTxMode, tvTxMode, txModeAdapter, flTxMode);
                break;
            case R.id.fl_tx_choose:
                ArrayAdapter txChooseAdapter = new ArrayAdapter(context,
                        R.layout.expert_list_item,
                        R.id.item_content,
                        getResources().getStringArray(R.array.tianxian_choose));
                showPopupWindow(popTxChoose, tvTxChoose, txChooseAdapter, flTxChoose);
                break;
            case R.id.iv_arrow:
            case R.id.left_text:
                finish();
                break;
            case R.id.right_text:
                // Demo mode reports success without contacting the device.
                if ("demo".equals(PreferencesUtils.getInstance().getString("shared_login"))) {
                    Toast.makeText(WifiDetailActivity.this, R.string.new_gridparamsetting_setting_success, Toast.LENGTH_SHORT).show();
                    return;
                }
                // This branch sends TAG 1004 with the password, the WPA2 code from ssls, the SSID,
                // and the gateway and mask as bytes. It runs none of the checks that the other
                // branch applies.
                if (type == R.id.setting_ly) {     //设置自带wifi

                    showProgressDialog();
                    String pswroute = wifiPsw.getText().toString().trim();
                    String ssidroute = ssid.getText().toString();
                    // The label string is the key, so this gets the WPA2 code, 4, from initSSLS.
                    int ssl = ssls.get(getString(R.string.new_wifidetail_wpa2));
                    Intent routIntent = new Intent(WifiDetailActivity.this, ConnectService.class);
                    routIntent.putExtra("TAG", 1004);
                    routIntent.putExtra("route_wifi_psw", pswroute);
                    routIntent.putExtra("route_wifi_SSL", ssl);
                    routIntent.putExtra("route_wifi_SSID", ssidroute);
                    routIntent.putExtra("wifi_type", R.id.setting_ly);
                    routIntent.putExtra("wangguan", SolarUtils.ipToBytes(apWangguan.getText().toString().trim()));
                    routIntent.putExtra("yanma", SolarUtils.ipToBytes(apYanma.getText().toString().trim()));
                    Logger2.info("WifiDetailActivity", "配置wifi:[SSID]" + ssidroute);
                    startService(routIntent);
                } else {
                    // The checks run in this order: password of at least 8 characters,
                    // confirmation not empty, passwords equal, gateway is an IP, mask is an IP.
                    // The first failure shows a toast and returns before any dialog or request.
                    String psw = wifiPsw.getText().toString().trim();
                    String cfmPsw = wifiCfmPsw.getText().toString().trim();
                    if (TextUtils.isEmpty(psw) || psw.length() < 8) {
                        Toast.makeText(mContext, R.string.pwd_length_over_8, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // After the length check the password is non-empty, so this reduces to the
                    // confirmation being empty. For example, password "abcdefgh" with an empty
                    // confirmation shows cfm_pwd_nots_empty.
                    if (!TextUtils.isEmpty(psw) && (!TextUtils.isEmpty(psw) && (cfmPsw.isEmpty()))) {
                        Toast.makeText(mContext, R.string.cfm_pwd_nots_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!psw.equals(cfmPsw)) {
                        Toast.makeText(mContext, R.string.two_pwd_diff, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!SolarUtils.isIpAddress(apWangguan.getText().toString().trim())) {
                        Toast.makeText(mContext, R.string.wangguan_err, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!SolarUtils.isIpAddress(apYanma.getText().toString().trim())) {
                        Toast.makeText(mContext, R.string.yanma_err, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    showProgressDialog();
                    Intent intent = new Intent(WifiDetailActivity.this, ConnectService.class);
                    // TAG 1003 carries the new password and the gateway and mask bytes. The
                    // receiver reports the outcome through case 39 or 121.
                    intent.putExtra("TAG", 1003);
                    intent.putExtra("newWifiApPsw", psw);
                    intent.putExtra("wifi_type", R.id.setting_wifi);
                    intent.putExtra("wangguan", SolarUtils.ipToBytes(apWangguan.getText().toString().trim()));
                    intent.putExtra("yanma", SolarUtils.ipToBytes(apYanma.getText().toString().trim()));
                    startService(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The map is cleared before refilling, so calling this more than once does not leave stale
     * labels.
     */
    private void initSSLS() {
        if (ssls == null) {
            ssls = new HashMap<>();
        }

        ssls.clear();

        ssls.put(getString(R.string.new_wifidetail_not_password), 0);
        ssls.put(getString(R.string.new_wifidetail_WEP_OPEN), 1);
        ssls.put(getString(R.string.new_wifidetail_WEP_SHARED), 2);
        ssls.put(getString(R.string.new_wifidetail_WPA), 3);
        ssls.put(getString(R.string.new_wifidetail_wpa2), 4);
    }

    /**
     * 关闭进度条对话框
     */
    private void closeProDialog() {
        // Safe to call when no dialog exists or it is already hidden, as happens in demo mode and
        // on repeated replies.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showProgressDialog() {
        // Shows the dialog again only if it exists and is hidden.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity gets touches that no child view consumed, so lifting a finger on empty
        // space hides the soft keyboard.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } else {
            Logger2.info("WifiDetailActivity", "error");
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initReceiver, so no broadcasts reach this receiver after
        // destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void backToHome() {
        // Stops ConnectService and sets allow_reconnect to false before returning to GateActivity.
        // CLEAR_TOP with SINGLE_TOP removes the activities above GateActivity and reuses its
        // existing instance if there is one.
        Intent connectService = new Intent(this, ConnectService.class);
        stopService(connectService);
        Intent intent = new Intent(this, GateActivity.class);
        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", Boolean.FALSE);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void showPopupWindow(final PopupWindow popup, final TextView tv,
                                 ArrayAdapter adapter, final FrameLayout anchor) {
        // When the passed popup is null or already showing, a new popup is built and shown. Its
        // width is the anchor width minus 200 px, and it sits 200 dp right of the anchor's left
        // edge, just below the anchor. Otherwise the passed popup is shown as a drop-down.
        if (popup == null || popup.isShowing()) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
            final ListView listView = (ListView) contentView.findViewById(R.id.expert_list);
            final PopupWindow popup2 = new PopupWindow(contentView, (anchor.getWidth() - 200), WindowManager.LayoutParams.WRAP_CONTENT, true);
            popup2.setOutsideTouchable(true);

            popup2.setBackgroundDrawable(new ColorDrawable());
            popup2.setFocusable(true);

            //获取控件位置
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            popup2.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, location[0] + SolarUtils.dpToPixels(context, 200.0F), location[1] + anchor.getHeight());
            // The row's title goes into the confirmation message, and the anchor id also decides
            // which TAG is sent.
            final String title = anchor.getId() == R.id.fl_tx_mode ? getString(R.string.tianxian_mode) : getString(R.string.tianxian_choose);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Tapping an item asks for confirmation. Confirm sends TAG 1066 for mode or
                    // 1067 for choice, with the list position as the value; for example the third
                    // item sends 2. Both buttons dismiss the popup.
                    DialogUtil.createConfirmDialog(context,
                            "",
                            String.format(context.getString(R.string.confirm_modify),
                                    title,
                                    parent.getItemAtPosition(position)
                            ), "", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (anchor.getId() == R.id.fl_tx_mode) {
                                        sendComm(1066, position);
                                    } else {
                                        sendComm(1067, position);
                                    }
                                    popup2.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popup2.dismiss();
                                }
                            });

                }
            });
            listView.setAdapter(adapter);

        } else {
            popup.setFocusable(true);
            popup.showAsDropDown(anchor, 0, 0);
        }
    }

    /**
     * Shows the dialog, then starts the service with the given TAG and value. The write reply
     * requests a new antenna read, and the "140" reply to that read closes the dialog.
     */
    private void sendComm(int type, int value) {
        showProgressDialog();
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", type);
        intent.putExtra("value", value);
        startService(intent);
    }
}
