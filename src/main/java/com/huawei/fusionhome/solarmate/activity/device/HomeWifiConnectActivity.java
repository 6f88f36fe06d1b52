/*
 * Reads a device's home-router Wi-Fi settings and writes edited ones back through ConnectService,
 * in one of two modes: a standalone settings screen and a one-key-start wizard step. Every device
 * exchange is a startService request with a code under the "TAG" extra. Results come back as local
 * broadcasts that WifiReceiver turns into form values, switch states and toasts. A scan round trip
 * (scan, poll for completion every 2 seconds under a 100-second timeout, fetch the list) feeds
 * resolveRouter, which parses the network list for the SSID popup. Shared fields (wifiEnCode,
 * dhcpCode, wifiCode, successCount, justShutDown, comeFromRightText) carry state between the tap
 * that starts a write and the "111" reply that completes it. In wizard mode the entered values go
 * into ImportCache before GridParamSettingNewActivity opens.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.config.GridParamSettingNewActivity;
import com.huawei.fusionhome.solarmate.utils.WifiConfigCache;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.entity.EncryptionType;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RouterWifi;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ImportCache;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.QuitDialogHelper;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;

/**
 * The activity is its own dialog-cancel listener and click listener: cancelling the loading dialog
 * stops scan polling, and every tappable view it registers is routed through the single onClick
 * switch.
 */
public class HomeWifiConnectActivity extends MateBaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {
    private static final String TAG = HomeWifiConnectActivity.class.getSimpleName();
    /**
     * Index into wifiCodes for the chosen encryption, where 0 is the no-password entry. It is set
     * by the "56" read, the encryption popup or a picked network, and is written to the device as
     * the encryption value and to ImportCache in acquireArgs.
     */
    private int wifiCode = 0;
    private EditText etPWD;
    private EditText etSSID;
    private EditText etIp, etYanma, etWangguan, etDns1, etDns2;
    private TextView wifiEncrypt;
    private InputMethodManager inputMethodManager;
    private WifiReceiver broadcastreceiver;
    private Dialog loadingDialog;
    private Context mContext;
    /**
     * Networks from the last parsed scan, or the three demo entries; the popup adapter takes a
     * copy of this list through setWifis rather than holding it.
     */
    List<RouterWifi> wifiLists = new ArrayList<>();
    List<RegisterRequest> requestParams = new ArrayList<>();
    private WifiListAdapter adapter = new WifiListAdapter();
    /**
     * Once true, "66" poll replies are ignored, which ends polling. It is set by the timeout
     * message, by cancelling the dialog and in onPause, and cleared again in onResume.
     */
    private boolean ifStopScan = false;
    private TextView tvEncryptTip;
    private TextView titleRight;
    private RegisterAddress registerAddress = RegisterAddress.getInstance();
    private LinearLayout llWifiDetailContainer;
    private ImageView ivDhcp;
    private ImageView ivDown;
    private ImageView ivDown2;
    private PopupWindow mPopupWindow;
    /**
     * -1 until the "113" reply gives 0 or 1. Any value other than 1, the unread -1 included, makes
     * writeWifiConfigNew require and validate the five static address fields when Wi-Fi is on.
     */
    private int dhcpCode = -1;
    /**
     * -1 until the "112" reply sets 0 or 1, or until one-key-start mode forces 1. A value of 1
     * enables the form fields and adds SSID, password and encryption to the write.
     */
    private int wifiEnCode = -1;
    /**
     * oldEncrypt and oldSsid hold the last values read from the device. writeWifiConfigNew
     * compares the form with them to decide whether the 8-character password rule applies.
     */
    private int oldEncrypt;
    private int oldWifiEn;
    private String oldSsid;
    /**
     * Counts successful "43", "39" and "38" write replies since the last writeWifiConfigNew call.
     * The "111" handler waits for a count of 2 whenever a password has been typed and Wi-Fi is on.
     */
    private int successCount;
    private ImageView ivDelete1, ivDelete2, ivDelete3, ivDelete4, ivDelete5, ivDelete6, ivDelete7;
    /**
     * Sent with the read request under "needReadDetail". It is true only on the standalone screen,
     * which is the one that shows the IP detail block.
     */
    private boolean needReadWifiDetail = false;
    private PopupWindow mPopupWindowForEncrypt;
    String[] wifiCodes;
    private EncryptAdapter encryptAdapter;
    private FrameLayout flEntrypt;
    /**
     * Counts every resume, the first included; onResume uses a count above 1 to detect the return
     * from the grid settings screen in the skipped-step cases.
     */
    private int resumeCount;
    private View view, view2;
    /**
     * Set by the join button so that the completing "111" success opens HomeWifiStatusActivity
     * once and then clears the flag.
     */
    private boolean comeFromRightText = false;
    /**
     * Set after a confirmed switch-off so that the next successful "111" only shows the switch as
     * off and stops there; a failed "111" clears it.
     */
    boolean justShutDown = false;
    private ImageView ivConnectWifi;
    private TextView tvBottomLeft, tvBottomMid, tvBottomRight;
    private TextView tvTitleBack;
    private TextView tvCenter;
    /**
     * Message 1 is the 100-second timeout posted in onResume. Message 2 is the 2-second re-poll
     * posted after a "66" reply whose state is not 0.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The timeout acts only while the loading dialog is showing: it sets the stop flag so
            // later poll replies are dropped, closes the dialog and shows the scan_wifi_list
            // toast.
            if (msg.what == 1) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    ifStopScan = true;
                    DialogUtil.dismissDialog(loadingDialog);
                    Toast.makeText(context, R.string.scan_wifi_list, Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2) {
                checkScanWifiComp();
            }
        }
    };
    /**
     * g4status is -1 when the intent has no "4G_status" extra. Together with accessType it decides
     * whether the wizard step is skipped in onCreate and when onResume starts reading.
     */
    int g4status;
    int accessType;
    boolean isStartFromOneKeyStart;
    private TextView tvStepDescOneKeyStart;
    private TextView tvStepNumberOneKeyStart;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the setStop(true) call in onDestroy.
        SolarApplication.getInstance().setStop(false);
        setContentView(R.layout.activity_router_config_one_key_start);
        // Array positions match encryption codes: index 0 is the localized no-password label, and
        // 1 to 4 are the WEP and WPA names. The "56" read, the encryption popup, EncryptAdapter
        // and the encryption label watcher all index or compare against this array, so its order
        // must not change.
        wifiCodes = new String[]{getString(R.string.no_psw), "WEP_OPEN", "WEP_SHARED", "WPA", "WPA2",};

        isStartFromOneKeyStart = getIntent().getBooleanExtra("is_start_from_one_key_start", false);
        // A pushed activity is popped again in onDestroy.
        if (isStartFromOneKeyStart) {
            ActivityManager.getActivityManager().pushActivity(this);
        }
        g4status = getIntent().getIntExtra("4G_status", -1);
        accessType = PreferencesUtils.getInstance().getInt("access_type");
        // In one-key-start mode with g4status above 2 or accessType 0, this step is skipped at
        // once. ImportCache gets an empty router entry with encryption 0, ignore_home_wifi is
        // stored as true and the grid settings screen starts on top. This activity stays alive, so
        // when the user comes back resumeCount is 2 and onResume then starts reading.
        if (isStartFromOneKeyStart && (g4status > 2 || accessType == 0)) {
            ImportCache settings = ImportCache.getInstance();
            settings.setEntity(null);
            settings.setEntity(new ImportConfig());
            settings.getEntity().setRouterWifiSsid("");
            settings.getEntity().setRouterWifiPsw("");
            settings.getEntity().setRouterWifiSsl(0);
            Toast.makeText(this, R.string.tips_router_set, Toast.LENGTH_SHORT).show();
            PreferencesUtils.getInstance().putBoolean2("ignore_home_wifi", true);
            startActivity(new Intent(this, GridParamSettingNewActivity.class));
        }
        // With accessType 0 the Wi-Fi enable row is shown on the standalone screen too; wizard
        // mode shows it in initView in every case.
        if (accessType == 0) {
            findViewById(R.id.fl_wifi_en).setVisibility(View.VISIBLE);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The receiver is registered here, before onResume sends the first read, so that no reply
        // broadcast can arrive while nothing is listening.
        initBroadcastReceiver();
        initView();
        // When SolarUtils.isDemoUser() returns true, sample values fill the list, and onResume skips all device
        // reads.
        if (SolarUtils.isDemoUser()) {
            // Demo values are set after initView, so the SSID watcher and the list used by the
            // popup already exist.
            etSSID.setText("TP-LINK");
            etPWD.setText("");
            wifiLists.add(new RouterWifi("DEMO-WIFI1", null, null, 0, 0));
            wifiLists.add(new RouterWifi("DEMO-WIFI2", null, null, 0, 0));
            wifiLists.add(new RouterWifi("DEMO-WIFI3", null, null, 0, 0));
        }
        // Keeps the keyboard closed on entry even though the SSID field may take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (isStartFromOneKeyStart) {
            // Wizard mode always treats Wi-Fi as enabled; writeWifiConfigNew forces the same value
            // again before each write.
            wifiEnCode = 1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counter rises on every resume, including the first one after onCreate, so the first
        // visit sees 1.
        resumeCount++;
        Logger2.info(TAG, "进入家庭路由设置页面");
        if (SolarUtils.isDemoUser())
            return;

        // Clearing the stop flag and any pending timeout before a new read means a timeout left
        // over from an earlier visit cannot close this visit's dialog.
        ifStopScan = false;
        scanHandler.removeMessages(1);

        if (!isStartFromOneKeyStart) {
            showDialog();
            // 100000 ms is 100 seconds; the timeout covers the whole chain of reads and the scan
            // that follows them.
            scanHandler.sendEmptyMessageDelayed(1, 100000);
            readRouteWifiInfo();
        } else {
            // Worked cases: g4status 1 with accessType 1 reads on every resume. g4status 3, or
            // accessType 0 (the cases onCreate skipped), read only from the second resume, for
            // example after returning from GridParamSettingNewActivity. Any other combination in
            // wizard mode never reads.
            if ((g4status <= 2 && accessType == 1) || g4status > 2 && resumeCount > 1 || (accessType == 0 && resumeCount > 1)) {
                showDialog();
                scanHandler.sendEmptyMessageDelayed(1, 100000);
                readRouteWifiInfo();
            }
        }
    }

    private void showDialog() {
        // The first call only creates the dialog through DialogUtil.showLoadingDialog and sets the cancel listener; later
        // calls re-show it if it is hidden.
        if (loadingDialog == null) {
            // mContext is assigned at the top of initView, which onCreate runs before onResume can
            // reach this call.
            loadingDialog = DialogUtil.showLoadingDialog(mContext);
            loadingDialog.setOnCancelListener(this);
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void initView() {
        // This must come first in initView: showDialog, the receiver's toasts and the popup
        // selection handlers all use mContext.
        mContext = this;
        // view and view2 are shown by changeStatusWifiEn and changeStatusDHCPEn. Their ids have no
        // case in onClick, so a tap on them reaches the default branch and does nothing.
        view = findViewById(R.id.view);
        view2 = findViewById(R.id.view2);
        view.setOnClickListener(this);
        view2.setOnClickListener(this);
        tvEncryptTip = (TextView) findViewById(R.id.tv_encrypt_tip);
        ivDelete3 = (ImageView) findViewById(R.id.iv_delete3);
        ivDelete3.setOnClickListener(this);
        ivDelete4 = (ImageView) findViewById(R.id.iv_delete4);
        ivDelete4.setOnClickListener(this);
        ivDelete5 = (ImageView) findViewById(R.id.iv_delete5);
        ivDelete5.setOnClickListener(this);
        ivDelete6 = (ImageView) findViewById(R.id.iv_delete6);
        ivDelete6.setOnClickListener(this);
        ivDelete7 = (ImageView) findViewById(R.id.iv_delete7);
        ivDelete7.setOnClickListener(this);
        ivConnectWifi = (ImageView) findViewById(R.id.iv_connect_wifi);
        ivConnectWifi.setOnClickListener(this);
        // The Wi-Fi switch stays invisible until the "112" reply arrives, so it cannot be tapped
        // before wifiEnCode is known.
        ivConnectWifi.setVisibility(View.INVISIBLE);
        ivDhcp = (ImageView) findViewById(R.id.iv_dhcp);
        ivDhcp.setOnClickListener(this);
        // The DHCP switch likewise stays hidden until the "113" reply, which leaves dhcpCode at -1
        // until then.
        ivDhcp.setVisibility(View.INVISIBLE);
        etIp = (EditText) findViewById(R.id.et_ip);
        // Each of the five address-field watchers shows its clear button only while its field has
        // text; the other two callbacks are left empty.
        etIp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String trim = etIp.getText().toString();
                if (TextUtils.isEmpty(trim))
                    ivDelete3.setVisibility(View.GONE);
                else
                    ivDelete3.setVisibility(View.VISIBLE);

            }
        });
        etYanma = (EditText) findViewById(R.id.et_yanma);
        etYanma.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String trim = etYanma.getText().toString();
                if (TextUtils.isEmpty(trim))
                    ivDelete4.setVisibility(View.GONE);
                else
                    ivDelete4.setVisibility(View.VISIBLE);
            }
        });
        etWangguan = (EditText) findViewById(R.id.et_wangguan);
        etWangguan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String trim = etWangguan.getText().toString();
                if (TextUtils.isEmpty(trim))
                    ivDelete5.setVisibility(View.GONE);
                else
                    ivDelete5.setVisibility(View.VISIBLE);
            }
        });
        llWifiDetailContainer = (LinearLayout) findViewById(R.id.ll_wifi_detail);
        etDns1 = (EditText) findViewById(R.id.et_dns1);
        etDns1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String trim = etDns1.getText().toString();
                if (TextUtils.isEmpty(trim))
                    ivDelete6.setVisibility(View.GONE);
                else
                    ivDelete6.setVisibility(View.VISIBLE);
            }
        });
        etDns2 = (EditText) findViewById(R.id.et_dns2);
        etDns2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String trim = etDns2.getText().toString();
                if (TextUtils.isEmpty(trim))
                    ivDelete7.setVisibility(View.GONE);
                else
                    ivDelete7.setVisibility(View.VISIBLE);
            }
        });
        etSSID = (EditText) findViewById(R.id.wifi_name);
        ivDelete1 = (ImageView) findViewById(R.id.iv_delete1);
        flEntrypt = (FrameLayout) findViewById(R.id.fl_entrypt);
        // The password row starts hidden and is shown once an encryption other than the
        // no-password entry is read or chosen.
        flEntrypt.setVisibility(View.GONE);
        etSSID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The SSID clear button stays hidden in wizard mode, where initView also disables
                // the SSID field, so it never appears there.
                if (s.length() > 0) {
                    if (!getIntent().getBooleanExtra("is_start_from_one_key_start", false))
                        ivDelete1.setVisibility(View.VISIBLE);
                    else {
                        ivDelete1.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ivDelete1.setVisibility(View.INVISIBLE);
                }
            }
        });
        ivDelete1.setOnClickListener(this);

        wifiEncrypt = (TextView) findViewById(R.id.wifi_encrypt);
        // This fires on every setText of the encryption label, whether from the popup, the "56"
        // read or a picked network. The password row hides only for the no-password label, and the
        // tip hides only for WPA and WPA2 (indices 3 and 4).
        wifiEncrypt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String psw = wifiEncrypt.getText().toString().trim();
                if (wifiCodes[0].equals(psw)) {
                    flEntrypt.setVisibility(View.GONE);
                } else {
                    flEntrypt.setVisibility(View.VISIBLE);
                }
                if (wifiCodes[3].equals(psw) || wifiCodes[4].equals(psw)) {
                    tvEncryptTip.setVisibility(View.GONE);
                } else {
                    tvEncryptTip.setVisibility(View.VISIBLE);
                }
            }
        });

        etPWD = (EditText) findViewById(R.id.wifi_psw);
        ivDelete2 = (ImageView) findViewById(R.id.iv_delete2);
        // The password clear button follows the same rule as the others: visible only while the
        // field has text.
        etPWD.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    ivDelete2.setVisibility(View.VISIBLE);
                } else {
                    ivDelete2.setVisibility(View.GONE);
                }
            }
        });
        ivDelete2.setOnClickListener(this);

        ivDown = (ImageView) findViewById(R.id.iv_dropdown);
        ivDown.setOnClickListener(this);


        ivDown2 = (ImageView) findViewById(R.id.iv_dropdown2);
        ivDown2.setOnClickListener(this);

        // Both wizard header texts are set unconditionally; the header is hidden later in the
        // standalone branch.
        tvStepDescOneKeyStart = (TextView) findViewById(R.id.tv_step_desc_one_key_start);
        tvStepDescOneKeyStart.setText(R.string.tv_step1_title);
        tvStepNumberOneKeyStart = (TextView) findViewById(R.id.tv_step_number_one_key_start);
        tvStepNumberOneKeyStart.setText(R.string.next_step_num_once);

        tvBottomLeft = (TextView) findViewById(R.id.tv_bottm_left);
        tvBottomMid = (TextView) findViewById(R.id.tv_bottom_mid);
        tvBottomRight = (TextView) findViewById(R.id.tv_bottom_right);


        tvBottomLeft.setOnClickListener(this);
        tvBottomMid.setOnClickListener(this);
        // The middle bottom button starts invisible and is set to GONE in wizard mode; the
        // standalone mode hides the whole bottom bar.
        tvBottomMid.setVisibility(View.INVISIBLE);
        tvBottomRight.setOnClickListener(this);

        tvTitleBack = (TextView) findViewById(R.id.tv_head_left);
        tvTitleBack.setText(R.string.back);
        tvTitleBack.setOnClickListener(this);

        titleRight = (TextView) this.findViewById(R.id.right_text);
        // Wizard mode hides the standard header and the IP detail block, keeps the SSID read-only
        // and hides the encryption dropdown, leaving the bottom buttons for skip and continue. The
        // standalone mode hides the wizard header and bottom bar and uses the right header text as
        // the join button.
        if (getIntent().getBooleanExtra("is_start_from_one_key_start", false)) {
            findViewById(R.id.rl_common_head2).setVisibility(View.GONE);
            tvBottomMid.setVisibility(View.GONE);
            llWifiDetailContainer.setVisibility(View.GONE);
            // Without the detail block there is nothing to fill, so the read request asks for no
            // detail in this mode.
            needReadWifiDetail = false;
            findViewById(R.id.fl_wifi_en).setVisibility(View.VISIBLE);
            ivDown2.setVisibility(View.GONE);

            etSSID.setEnabled(false);
            ivDelete1.setVisibility(View.INVISIBLE);
        } else {
            needReadWifiDetail = true;
            findViewById(R.id.ll_one_key_start_head).setVisibility(View.GONE);
            findViewById(R.id.left_text).setOnClickListener(this);
            ((TextView) findViewById(R.id.right_text)).setText(R.string.join);
            findViewById(R.id.right_text).setOnClickListener(this);
            findViewById(R.id.iv_arrow).setOnClickListener(this);
            ((TextView) findViewById(R.id.center_text)).setText(R.string.router_wifi_setting);

            findViewById(R.id.rl_one_key_start_common_head).setVisibility(View.GONE);
            findViewById(R.id.rl_bottom_title_one_key_start).setVisibility(View.GONE);
        }
    }

    /**
     * Each action added here reaches WifiReceiver, which switches on the same strings; an action
     * with no matching case falls to its default branch and is dropped.
     */
    private void initBroadcastReceiver() {
        broadcastreceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter();
        // Actions are request-code numbers turned into strings, so the filter matches plain
        // strings such as "65".
        filter.addAction(String.valueOf(65));

        filter.addAction(String.valueOf(66));
        filter.addAction("ACTION_WIFI_SCAN");
        filter.addAction(String.valueOf(71));
        filter.addAction(String.valueOf(55));
        filter.addAction(String.valueOf(56));

        filter.addAction(String.valueOf(57));
        filter.addAction(String.valueOf(105));
        filter.addAction(String.valueOf(106));
        filter.addAction(String.valueOf(107));
        filter.addAction(String.valueOf(108));
        filter.addAction(String.valueOf(109));
        filter.addAction(String.valueOf(110));
        filter.addAction(String.valueOf(111));

        filter.addAction(String.valueOf(43));
        filter.addAction(String.valueOf(38));
        filter.addAction(String.valueOf(39));
        filter.addAction(String.valueOf(112));

        filter.addAction(String.valueOf(113));
        filter.addAction(String.valueOf(114));
        filter.addAction(String.valueOf(115));
        filter.addAction(String.valueOf(116));
        filter.addAction(String.valueOf(117));
        filter.addAction(String.valueOf(118));
        filter.addAction(String.valueOf(56));
        filter.addAction(String.valueOf(57));
        // ConnectService replies arrive as local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastreceiver, filter);
    }

    /**
     * scanWifi, checkScanWifiComp, getWifis and readRouteWifiInfo all follow one pattern: an
     * explicit startService call to ConnectService with a request code under "TAG". Results arrive
     * later as local broadcasts handled by WifiReceiver. A scan is started from the "118" reply
     * or, in wizard mode, from the "56" reply.
     */
    private void scanWifi() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1029);
        Logger2.info(TAG, "发送扫描命令");
        startService(intent);
    }

    /**
     * Called after a successful "65" reply and again by handler message 2 for each re-poll until a
     * "66" reply reports state 0.
     */
    private void checkScanWifiComp() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1030);
        Logger2.info(TAG, "check是否完成wifi扫描");
        startService(intent);
    }

    /**
     * Sent only after a "66" reply reports state 0. The resulting bytes come back under the
     * ACTION_WIFI_SCAN action.
     */
    private void getWifis() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1027);
        Logger2.info(TAG, "查询wifi列表");
        startService(intent);
    }

    /**
     * Public entry point for the reads; onResume calls it each time the dialog and timeout are
     * armed.
     */
    public void readRouteWifiInfo() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1025);
        intent.putExtra("needReadDetail", needReadWifiDetail);
        Logger2.info(TAG, "读取wifi配置");
        startService(intent);
    }

    /**
     * Builds one WifiConfigCache.Values from the form and sends it as a single request. Any
     * validation failure shows a toast, closes the loading dialog and returns without sending.
     * Fields that this method leaves null are not filled in for that write.
     */
    private void writeWifiConfigNew() {
        // Resetting the count ties the "111" completion check to the replies of this write only.
        successCount = 0;
        // This local copy shadows the field of the same name and reads the intent extra again.
        boolean isStartFromOneKeyStart = getIntent().getBooleanExtra("is_start_from_one_key_start", false);
        WifiConfigCache.Values values = new WifiConfigCache.Values();
        values.dhcp = ByteUtils.intToBytes(dhcpCode);
        // Wizard mode always enables Wi-Fi and never sends the DHCP value.
        if (isStartFromOneKeyStart) {
            wifiEnCode = 1;
            values.dhcp = null;
        }
        values.wifiEnable = ByteUtils.intToBytes(wifiEnCode);
        // With Wi-Fi on, SSID, password and encryption are sent. With it off, only the enable
        // value goes, since DHCP is cleared and the address block below also needs Wi-Fi on.
        if (wifiEnCode == 1) {
            // When the SSID and encryption match the values last read, the password is sent as
            // typed with no length check. Otherwise a password under 8 characters is refused
            // unless encryption is none. Example: SSID changed, wifiCode 4 and a 6-character
            // password stops here.
            if (oldSsid != null && oldSsid.equals(etSSID.getText().toString()) && oldEncrypt == wifiCode) {
                values.password = etPWD.getText().toString();
            } else {
                values.password = etPWD.getText() + "";
                if (etPWD.getText().length() < 8 && wifiCode != 0) {
                    Toast.makeText(mContext, R.string.psw_length2, Toast.LENGTH_SHORT).show();
                    DialogUtil.dismissDialog(loadingDialog);
                    return;
                }
            }
            values.ssid = etSSID.getText() + "";
            values.encryption = ByteUtils.intToBytes(wifiCode);
        } else {
            values.dhcp = null;
        }
        // Static addressing applies only on the standalone screen, with Wi-Fi on and dhcpCode
        // other than 1, the unread -1 included. The five fields are checked in order with
        // SolarUtils.isIpAddress, and the first invalid one stops the write with its own toast.
        if (!isStartFromOneKeyStart && (dhcpCode != 1 && wifiEnCode == 1)) {
            if (!SolarUtils.isIpAddress(etIp.getText().toString().trim())) {
                Toast.makeText(this, R.string.ip_error, Toast.LENGTH_SHORT).show();
                DialogUtil.dismissDialog(loadingDialog);
                return;
            }
            values.ip = SolarUtils.ipToBytes(etIp.getText().toString()
                    .trim());

            if (!SolarUtils.isIpAddress(etYanma.getText().toString().trim())) {
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.ip_zwym_error, Toast.LENGTH_SHORT).show();
                return;
            }
            values.mask = SolarUtils.ipToBytes(etYanma.getText()
                    .toString().trim());

            if (!SolarUtils.isIpAddress(etWangguan.getText().toString()
                    .trim())) {
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.ip_wg_f, Toast.LENGTH_SHORT).show();
                return;
            }
            values.gateway = SolarUtils.ipToBytes(etWangguan.getText()
                    .toString().trim());

            if (!SolarUtils.isIpAddress(etDns1.getText().toString()
                    .trim())) {
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.dns_f, Toast.LENGTH_SHORT).show();
                return;
            }
            values.dns1 = SolarUtils.ipToBytes(etDns1.getText().toString()
                    .trim());

            if (!SolarUtils.isIpAddress(etDns2.getText().toString()
                    .trim())) {
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.dns_f2, Toast.LENGTH_SHORT).show();
                return;
            }
            values.dns2 = SolarUtils.ipToBytes(etDns2.getText().toString()
                    .trim());
        }
        // The switch path reaches this point without a dialog, so the dialog is shown here; the
        // "111" reply dismisses it.
        showDialog();
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1049);
        intent.putExtra("wifiValues", values);
        // The values are cached before the request goes out. onBackPressed, the title back button
        // and ignoreIt clear the cache again.
        WifiConfigCache.save(values);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clearing after super still runs, since finishing the activity does not stop the rest of
        // this method.
        WifiConfigCache.clear();
    }

    @Override
    public void onClick(View v) {

        // Read once per tap for the "demo" checks on the join and continue buttons.
        String sharedLogin = PreferencesUtils.getInstance().getString("shared_login");
        switch (v.getId()
        ) {
            case R.id.iv_connect_wifi:
                String tipMsg;
                // With accessType 0, a confirmed switch-off sets the flag that makes the next
                // "111" return to GateActivity.
                if (accessType == 0) {
                    tipMsg = getString(R.string.tip_ensure_close_router);
                } else {
                    tipMsg = getString(R.string.tip_close_router);
                }
                // Switching off needs confirmation through a two-button dialog, and the write
                // happens only in its positive callback. Switching on writes at once and shows the
                // on image straight away.
                if (wifiEnCode == 1) {
                    DialogUtil.createTwoButtonDialog(this, getString(R.string.tip_text), tipMsg, "", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (accessType == 0) {
                                // The closing flag makes the next "111" reply go back to
                                // GateActivity instead of updating this screen.
                                WifiConfigCache.setRouterClosing(true);
                            }
                            wifiEnCode = 0;
                            writeWifiConfigNew();
                            // The flag is set after the write call, but the reply only arrives
                            // later as a broadcast, so it is already set when "111" is handled.
                            justShutDown = true;
                        }
                    });
                } else {
                    wifiEnCode = 1;
                    writeWifiConfigNew();
                    ivConnectWifi.setImageResource(R.drawable.switch_on);
                }

                // Applies the enabled state for the current wifiEnCode. In the switch-on path this
                // enables every field immediately, before the write reply.
                changeStatusWifiEn();
                break;
            case R.id.iv_delete1:
                etSSID.setText("");
                break;
            case R.id.iv_dropdown:
                showPopupWindow();
                break;
            case R.id.iv_dropdown2:
                showEncrypt();
                break;
            case R.id.iv_delete2:
                etPWD.setText("");
                break;
            case R.id.iv_dhcp:
                // Only the local state and the fields change here; the DHCP value reaches the
                // device with the next join or continue write.
                switchDHCP();
                changeStatusDHCPEn();
                break;
            case R.id.iv_delete3:
                etIp.setText("");
                break;
            case R.id.iv_delete4:
                etYanma.setText("");
                break;
            case R.id.iv_delete5:
                etWangguan.setText("");
                break;
            case R.id.iv_delete6:
                etDns1.setText("");
                break;
            case R.id.iv_delete7:
                etDns2.setText("");
                break;
            case R.id.left_text:
            // These header controls close the screen without clearing WifiConfigCache, unlike the
            // title back button and the system back key.
            case R.id.iv_arrow:
                finish();
                break;
            case R.id.tv_head_left:
                // The cache is cleared as soon as the quit dialog is requested, whatever the user
                // then picks in it.
                QuitDialogHelper.showQuitDialog(this);
                WifiConfigCache.clear();
                break;
            case R.id.right_text:
                // Set before writing so that a successful "111" opens HomeWifiStatusActivity; a
                // validation failure leaves the flag set for the next write.
                comeFromRightText = true;
                showDialog();
                // A "demo" shared login never contacts the device: it reports success and closes
                // the screen.
                if ("demo".equals(sharedLogin)) {
                    DialogUtil.dismissDialog(loadingDialog);
                    Toast.makeText(mContext, getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                writeWifiConfigNew();
                break;
            case R.id.tv_bottm_left:
                // ignore_home_wifi is stored as true before ignoreIt resets ImportCache and moves
                // on.
                PreferencesUtils.getInstance().putBoolean2("ignore_home_wifi", true);
                ignoreIt();
                break;
            case R.id.tv_bottom_mid:
                finish();
                break;
            case R.id.tv_bottom_right:
                // pwdCheck returns 0 after showing its own toast, so with Wi-Fi on an empty name
                // or a short password stops here. With Wi-Fi off the check is skipped.
                if ((wifiEnCode == 1) && !(pwdCheck() != 0)) {
                    return;
                }

                // A "demo" shared login caches only the SSID and password and moves on without any
                // device write.
                if ("demo".equals(sharedLogin)) {
                    DialogUtil.dismissDialog(loadingDialog);
                    Toast.makeText(mContext, getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                    WifiConfigCache.Values wifiValues = new WifiConfigCache.Values();
                    wifiValues.ssid = etSSID.getText().toString();
                    wifiValues.password = etPWD.getText().toString();
                    WifiConfigCache.save(wifiValues);
                    next();
                    return;
                }

                // When SolarUtils.isDemoUser() returns true, this moves on without writing.
                if (SolarUtils.isDemoUser()) {
                    next();
                    return;
                }
                // ignore_home_wifi is stored as false before the write. In wizard mode, the
                // successful "111" reply then calls next().
                PreferencesUtils.getInstance().putBoolean2("ignore_home_wifi", false);
                writeWifiConfigNew();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling the loading dialog stops the scan polling; replies to requests already sent
        // are still handled.
        ifStopScan = true;
    }

    private void handleWifiDatas(byte[] datas) {
        // Null or empty data leaves the previous list in place. A parse error leaves the list
        // cleared, because addAll runs only after resolveRouter returns, so networks parsed before
        // the error are lost.
        if (datas != null && datas.length > 0) {
            wifiLists.clear();
            try {
                List<RouterWifi> list = resolveRouter(datas);
                wifiLists.addAll(list);
            } catch (Exception e) {
                Logger2.error(TAG, "handleWifiDatas", e);
            }
        }
        // The adapter is refreshed in every case, so an open popup always shows the current list.
        adapter.setWifis(wifiLists);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each onCreate step is undone in turn: the receiver is unregistered and pending timeout
        // and poll messages are dropped, so neither fires after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastreceiver);
        scanHandler.removeCallbacksAndMessages(null);
        // Matches the setStop(false) made in onCreate.
        SolarApplication.getInstance().setStop(true);
        ActivityManager.getActivityManager().popActivity(this);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the handlers update views directly.
     * Read replies carry a ReadSingleRegisterResponse under "RESPONSE" and write replies a
     * WriteSingleRegisterResponse. A null or unresolved response only shows a toast, except in
     * cases "56", "65" and "66".
     */
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "118":
                        // This reply also starts the Wi-Fi scan, before its own result is checked,
                        // so the scan begins even if the value could not be read.
                        scanWifi();
                        ReadSingleRegisterResponse response8 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response8 == null || !response8.isResolveOk()) {
                            Toast.makeText(mContext, R.string.dns_f2, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            byte[] datas8 = response8.getValue();
                            try {
                                int value8 = ByteUtils.bytesToInt(datas8);
                                // The value is read with bytesToInt and formatted with
                                // intToIpReversed. A conversion error is logged and leaves the
                                // field unchanged; cases "117" to "115" follow the same pattern.
                                etDns2.setText(SolarUtils.intToIpReversed(value8));
                            } catch (Exception e) {
                                Logger2.debug(TAG, e.getMessage());
                            }
                        }
                        break;
                    case "117":
                        ReadSingleRegisterResponse response7 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response7 == null || !response7.isResolveOk()) {
                            Toast.makeText(mContext, R.string.dns_f, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            byte[] datas7 = response7.getValue();
                            try {
                                int value7 = ByteUtils.bytesToInt(datas7);
                                etDns1.setText(SolarUtils.intToIpReversed(value7));
                            } catch (Exception e) {
                                Logger2.debug(TAG, e.getMessage());
                            }
                        }
                        break;
                    case "116":

                        ReadSingleRegisterResponse response6 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response6 == null || !response6.isResolveOk()) {
                            Toast.makeText(mContext, R.string.tip_wg_f, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            byte[] datas6 = response6.getValue();
                            try {
                                int value6 = ByteUtils.bytesToInt(datas6);
                                etWangguan.setText(SolarUtils.intToIpReversed(value6));
                            } catch (Exception e) {
                                Logger2.debug(TAG, e.getMessage());
                            }
                        }
                        break;
                    case "115":
                        ReadSingleRegisterResponse response5 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response5 == null || !response5.isResolveOk()) {
                            Toast.makeText(mContext, R.string.tip_zwym_f, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            byte[] datas5 = response5.getValue();
                            try {
                                int value5 = ByteUtils.bytesToInt(datas5);
                                etYanma.setText(SolarUtils.intToIpReversed(value5));
                            } catch (Exception e) {
                                Logger2.debug(TAG, e.getMessage());
                            }
                        }
                        break;
                    case "114":
                        ReadSingleRegisterResponse response4 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response4 == null || !response4.isResolveOk()) {
                            Toast.makeText(mContext, R.string.ip_acquire_f, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            byte[] datas = response4.getValue();
                            // Unlike the neighbouring address cases, this conversion runs without
                            // a try block.
                            int value = ByteUtils.bytesToInt(datas);
                            etIp.setText(SolarUtils.intToIpReversed(value));
                        }
                        break;
                    case "113":
                        // The DHCP switch becomes visible on any reply. Value 0 means off and 1
                        // on; any other value shows the wait image and leaves dhcpCode unchanged,
                        // for example still -1.
                        ivDhcp.setVisibility(View.VISIBLE);

                        ReadSingleRegisterResponse response3 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response3 == null || !response3.isResolveOk()) {
                            Toast.makeText(mContext, R.string.dncp_f, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            byte[] datas3 = response3.getValue();
                            try {
                                int value3 = ByteUtils.bytesToShort(datas3);
                                if (value3 == 0) {
                                    ivDhcp.setImageResource(R.drawable.switch_off);
                                    dhcpCode = 0;
                                } else if (value3 == 1) {
                                    ivDhcp.setImageResource(R.drawable.switch_on);
                                    dhcpCode = 1;
                                } else {
                                    ivDhcp.setImageResource(R.drawable.switch_wait);
                                }
                                changeStatusDHCPEn();
                            } catch (Exception e) {
                                Logger2.error(TAG, "READ_DHCP", e);
                            }
                        }
                        break;
                    case "112":
                        // The Wi-Fi switch becomes visible on any reply. A failed read hides the
                        // join text. Values 0 and 1 set wifiEnCode, and any other value shows the
                        // wait image and keeps the old code; field states are refreshed only after
                        // a parsed value.
                        ivConnectWifi.setVisibility(View.VISIBLE);
                        ReadSingleRegisterResponse response2 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response2 == null || !response2.isResolveOk()) {
                            Toast.makeText(mContext, R.string.routerf, Toast.LENGTH_SHORT).show();
                            titleRight.setVisibility(View.GONE);
                        } else {
                            byte[] datas2 = response2.getValue();
                            try {
                                int value2 = ByteUtils.bytesToShort(datas2);
                                // The raw read value is kept even when it is neither 0 nor 1.
                                oldWifiEn = value2;
                                if (value2 == 0) {
                                    titleRight.setVisibility(View.GONE);
                                    ivConnectWifi.setImageResource(R.drawable.switch_off);
                                    wifiEnCode = 0;
                                } else if (value2 == 1) {
                                    titleRight.setVisibility(View.VISIBLE);
                                    ivConnectWifi.setImageResource(R.drawable.switch_on);
                                    wifiEnCode = 1;
                                } else {
                                    ivConnectWifi.setImageResource(R.drawable.switch_wait);
                                }
                                changeStatusWifiEn();
                            } catch (Exception e) {
                                Logger2.debug(TAG, e.getMessage());
                            }
                        }
                        break;
                    case "111":
                        // The dialog is closed first, so every branch below, early returns
                        // included, leaves it closed.
                        DialogUtil.dismissDialog(loadingDialog);
                        WriteSingleRegisterResponse response15 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");

                        // This uses a non-short-circuit &, so
                        // WifiConfigCache.isRouterClosing() is always called. The flag is
                        // set in onClick when the switch is tapped with accessType 0, and it is
                        // cleared here after jumping back to GateActivity.
                        if (accessType == 0 & WifiConfigCache.isRouterClosing()) {
                            Intent onKeyIntent = new Intent(context, GateActivity.class);
                            onKeyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(onKeyIntent);
                            WifiConfigCache.setRouterClosing(false);
                            return;
                        }

                        // A failed write clears justShutDown so that a later success is not taken
                        // for a switch-off.
                        if (response15 == null || !response15.isResolveOk()) {
                            Toast.makeText(mContext, R.string.setting_f, Toast.LENGTH_SHORT)
                                    .show();
                            justShutDown = false;

                        } else {
                            // After a confirmed switch-off the screen only shows the off state,
                            // disables the fields and records 0 as the device value; no further
                            // step runs.
                            if (justShutDown) {
                                ivConnectWifi.setImageResource(R.drawable.switch_off);
                                changeStatusWifiEn();
                                Toast.makeText(mContext, R.string.setting_success, Toast.LENGTH_SHORT).show();
                                justShutDown = false;
                                oldWifiEn = 0;
                                return;
                            }

                            // With a password set, wait until both SSID and password writes have succeeded
                            if (TextUtils.isEmpty(etPWD.getText().toString()) || successCount >= 2 || wifiEnCode == 0) {
                                // Wizard mode hands off to the grid settings screen here, with the
                                // form values copied into ImportCache by next().
                                if (getIntent().getBooleanExtra("is_start_from_one_key_start", false)) {
                                    next();
                                    return;
                                }

                                byte[] datas15 = response15.getValue();
                                // The value in the write reply becomes the new wifiEnCode, so the
                                // switch image and field states follow what the reply carries.
                                wifiEnCode = ByteUtils.bytesToShort(datas15);
                                if (wifiEnCode == 1) {
                                    ivConnectWifi.setImageResource(R.drawable.switch_on);
                                } else {
                                    ivConnectWifi.setImageResource(R.drawable.switch_off);
                                }
                                changeStatusWifiEn();
                                // Only a write started by the join button opens the status screen,
                                // and the flag is cleared so this happens once.
                                if (comeFromRightText) {
                                    Intent intent2 = new Intent(HomeWifiConnectActivity.this, HomeWifiStatusActivity.class);
                                    startActivity(intent2);
                                    comeFromRightText = false;
                                }
                            }
                        }
                        break;
                    case "105":
                        // The "105", "110", "109" and "106" write replies only report failure; a
                        // success leaves the screen unchanged.
                        WriteSingleRegisterResponse response14 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response14 == null || !response14.isResolveOk()) {
                            Toast.makeText(mContext, R.string.dncp_f, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case "110":
                        WriteSingleRegisterResponse response13 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response13 == null || !response13.isResolveOk()) {
                            Toast.makeText(mContext, R.string.dns_f2, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "109":
                        WriteSingleRegisterResponse response12 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response12 == null || !response12.isResolveOk()) {
                            Toast.makeText(mContext, R.string.dns_f, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case "106":
                        WriteSingleRegisterResponse response9 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response9 == null || !response9.isResolveOk()) {
                            Toast.makeText(mContext, R.string.ip_config_f, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case "43":

                        WriteSingleRegisterResponse response1 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response1 == null || !response1.isResolveOk()) {
                            Toast.makeText(mContext, R.string.net_name_f, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // The "43", "39" and "38" successes feed successCount, which the "111"
                            // handler compares with 2.
                            successCount++;
                        }
                        break;
                    case "39":
                        WriteSingleRegisterResponse response16 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response16 == null || !response16.isResolveOk()) {
                            Toast.makeText(mContext, R.string.psw_set_f, Toast.LENGTH_SHORT).show();
                        } else {
                            successCount++;
                        }
                        break;

                    case "57":
                        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response == null || !response.isResolveOk()) {
                            Toast.makeText(mContext, R.string.ssid_f, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            byte[] datas = response.getValue();
                            // The bytes are decoded with the platform default charset, and trim
                            // removes leading and trailing characters at or below a space, zero
                            // padding bytes included. The trimmed name also becomes oldSsid for
                            // the password rule in writeWifiConfigNew.
                            String msg = new String(datas);
                            etSSID.setText(msg.trim());
                            oldSsid = msg.trim();
                        }
                        break;
                    case "56":

                        ReadSingleRegisterResponse response17 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response17 != null && response17.isResolveOk()) {
                            // A code at or above wifiCodes.length (5) leaves the label and
                            // wifiCode unchanged. Example: 4 selects WPA2, shows the password row
                            // and hides the tip through the label watcher.
                            int psw = ByteUtils.bytesToShort(response17.getValue());
                            if (psw < wifiCodes.length) {
                                wifiEncrypt.setText(wifiCodes[psw]);
                                wifiCode = psw;
                                oldEncrypt = psw;
                                if (wifiCode == 0) {
                                    flEntrypt.setVisibility(View.GONE);
                                } else {
                                    flEntrypt.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            Toast.makeText(mContext, R.string.psw_type_f, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // In wizard mode this reply starts the scan whatever its result; the
                        // standalone mode starts it from "118" instead.
                        if (getIntent().getBooleanExtra("is_start_from_one_key_start", false)) {
                            scanWifi();
                        }
                        break;
                    case "38":

                        WriteSingleRegisterResponse response18 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response18 == null || !response18.isResolveOk()) {
                            Toast.makeText(mContext, R.string.psw_f, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            successCount++;
                        }
                        break;
                    case "65":
                        WriteSingleRegisterResponse response19 = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        // A failed reply ends the scan attempt with a toast. A successful one
                        // begins polling for completion.
                        if (response19 == null || !response19.isResolveOk()) {
                            DialogUtil.dismissDialog(loadingDialog);
                            Toast.makeText(HomeWifiConnectActivity.this, R.string.scan_wifi_list, Toast.LENGTH_SHORT).show();
                        } else {
                            checkScanWifiComp();
                        }
                        break;
                    case "66":
                        // Once stopped, poll replies are dropped with no reschedule. A null
                        // response also returns without rescheduling, which ends polling as well.
                        if (ifStopScan) {
                            return;
                        }
                        ReadSingleRegisterResponse response20 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                        if (response20 == null) {
                            return;
                        } else {
                            // 0: scan finished, 1: still scanning, otherwise abnormal
                            int state = ByteUtils.bytesToShort(response20.getValue());
                            if (state == 0) {
                                // This removes both the queued re-poll and the 100-second timeout
                                // before the list is requested, so the list fetch itself runs with
                                // no timeout.
                                scanHandler.removeCallbacksAndMessages(null);
                                getWifis();
                            } else if (state == 1) {
                                // State 1 and any abnormal state both re-poll after 2 seconds. A
                                // stuck scan ends only by the timeout, a null reply, a cancelled
                                // dialog or onPause.
                                scanHandler.sendEmptyMessageDelayed(2, 2 * 1000);
                            } else {
                                Toast.makeText(HomeWifiConnectActivity.this, getString(R.string.scan_abnormal_state), Toast.LENGTH_SHORT).show();
                                scanHandler.sendEmptyMessageDelayed(2, 2 * 1000);
                            }
                        }
                        break;
                    case "ACTION_WIFI_SCAN":
                        // The dialog closes before parsing, and the raw bytes travel under the
                        // same key as the action name.
                        DialogUtil.dismissDialog(loadingDialog);
                        byte[] wifiNames = (byte[]) intent.getSerializableExtra("ACTION_WIFI_SCAN");
                        handleWifiDatas(wifiNames);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Layout: 4-byte version, 2-byte count, then per network length-prefixed SSID, password
    // and encryption fields followed by the RSSI and channel bytes.
    public List<RouterWifi> resolveRouter(byte[] datas) {
        // Only networks with a non-empty SSID are returned. Entries whose SSID length is 0 are
        // still read through, so the offsets of later entries stay aligned.
        List<RouterWifi> routerInfos = new ArrayList<>();
        int start = 0;
        int length = 4;
        String fw = "";
        // The four version bytes are decoded with the platform default charset and used only in
        // the log line.
        byte[] versionBytes = Arrays.copyOfRange(datas, start, start + length);
        String version = new String(versionBytes, Charset.defaultCharset());
        fw = version;
        start += length;
        length = 2;
        int wifiNum = 0;
        byte[] wifiNumBytes = Arrays.copyOfRange(datas, start, start + length);
        // The count bytes are passed through CommonUtils.reverseBytes before bytesToShort, as are
        // every length field and the encryption value below.
        wifiNum = ByteUtils.bytesToShort(CommonUtils.reverseBytes(wifiNumBytes));
        Logger2.info(TAG, "router version : " + fw + ", wifiNum : " + wifiNum);
        start += length;
        // Each of the three fields is read as two skipped bytes, two length bytes and then that
        // many data bytes, after which start moves past all of them. Trace: start 6, the SSID
        // length bytes sit at 8 and 9, a length of 5 puts the name at 10 to 14, and start becomes
        // 15.
        for (int i = 0; i < wifiNum; i++) {
            String SSID = "";
            int ssidLength = 2;
            // Arrays.copyOfRange pads with zero bytes when the end runs past the array, but it
            // throws when the start itself lies beyond the array length.
            byte[] ssidLengthBytes = Arrays.copyOfRange(datas, start + ssidLength, start + ssidLength + ssidLength);
            int ssid_length = ByteUtils.bytesToShort(CommonUtils.reverseBytes(ssidLengthBytes));
            if (ssid_length > 0) {
                byte[] ssidBytes = Arrays.copyOfRange(datas, start + ssidLength + ssidLength,
                        start + ssidLength + ssidLength + ssid_length);
                SSID = new String(ssidBytes);
            }
            start = start + ssidLength + ssidLength
                    + ssid_length;
            String PASSWORD = "";
            int length1 = 2;
            byte[] passwordLengthBytes = Arrays.copyOfRange(datas, start + length1, start + length1 + length1);
            int password_length = ByteUtils.bytesToShort(CommonUtils.reverseBytes(passwordLengthBytes));
            if (password_length > 0) {
                byte[] passwordBytes = Arrays.copyOfRange(datas, start + length1 + length1,
                        start + length1 + length1 + password_length);
                PASSWORD = new String(passwordBytes);
            }
            start = password_length + start + length1 + length1;
            EncryptionType ENCRYPT = EncryptionType.NO_ENCRYPTION;
            int length2 = 2;
            byte[] encryptLengthBytes = Arrays.copyOfRange(datas, start + length2, start + length2 + length2);
            int encrypt_length = ByteUtils.bytesToShort(CommonUtils.reverseBytes(encryptLengthBytes));
            if (encrypt_length > 0) {
                byte[] encryptBytes = Arrays.copyOfRange(datas, start + length2 + length2,
                        start + length2 + length2 + encrypt_length);
                // When present, the encryption bytes are reversed, turned into an int and mapped
                // by EncryptionType.fromCode. A zero-length field keeps NO_ENCRYPTION.
                ENCRYPT = EncryptionType.fromCode(ByteUtils.bytesToInt(CommonUtils.reverseBytes(encryptBytes)));
            }
            start = encrypt_length + start + length2 + length2;
            // RSSI and channel are each the fifth byte of a five-byte block, so each one advances
            // start by 5. An index past the end throws, and handleWifiDatas catches that.
            byte rssi = datas[start + 4];
            start = start + 5;
            byte channel = datas[start + 4];
            start = start + 5;
            if (!"".equals(SSID)) {
                RouterWifi wifiInfo = new RouterWifi(SSID, PASSWORD, ENCRYPT, rssi, channel);
                routerInfos.add(wifiInfo);
            }
        }
        return routerInfos;
    }


    private void showPopupWindow() {
        // A hidden existing window is reused and shown again. A new window is built when none
        // exists yet, and also when one is showing at the time of the call.
        if ((mPopupWindow != null) && !mPopupWindow.isShowing()) {
            mPopupWindow.setFocusable(true);
            mPopupWindow.showAsDropDown(etSSID, 0, 0);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
            ListView listView = (ListView) view.findViewById(R.id.expert_list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    RouterWifi info = (RouterWifi) adapterView
                            .getItemAtPosition(i);
                    etSSID.setText(info.getWifiName());
                    // When SolarUtils.isDemoUser() returns true, the sample entries give no encryption, so only the
                    // name is copied.
                    if (!SolarUtils.isDemoUser()) {
                        wifiEncrypt.setText(info.getWifiEncryption().getDescription());
                        wifiCode = (int) info.getWifiEncryption().getCode();
                    }
                    // The window is closed after a pick, so a reopen takes the reuse branch above.
                    mPopupWindow.dismiss();
                }
            });
            // The shared adapter stays attached, so later scans handled by handleWifiDatas refresh
            // this list without rebuilding the window.
            listView.setAdapter(adapter);
            adapter.setWifis(wifiLists);
            // The width spans the SSID field plus its clear and dropdown icons, and the height is
            // fixed at 300 dp; the final true makes the window focusable.
            mPopupWindow = new PopupWindow(view, etSSID.getWidth() + ivDelete1.getWidth() + ivDown.getWidth(),
                    SolarUtils.dpToPixels(context, 300), true);
            mPopupWindow.setOutsideTouchable(true);
            // A background drawable is set so that outside touches can dismiss the window on
            // platform versions that need one for this.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setFocusable(true);
            mPopupWindow.showAsDropDown(etSSID, 0, 0);
        }
    }

    /**
     * Keeps its own list, so setWifis clearing it never touches wifiLists or the list passed in.
     */
    private class WifiListAdapter extends BaseAdapter {
        private List<RouterWifi> wifis;

        public void setWifis(List<RouterWifi> wifis) {
            if (this.wifis == null) {
                this.wifis = new ArrayList<RouterWifi>();
            }
            this.wifis.clear();
            this.wifis.addAll(wifis);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports 0 until the first setWifis call creates the list.
            return wifis == null ? 0 : wifis.size();
        }

        @Override
        public Object getItem(int i) {
            return wifis.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            WifiViewHolder wifiViewHolder = null;
            if (view == null) {
                view = LayoutInflater.from(HomeWifiConnectActivity.this).inflate(R.layout.pop_win_wifi_item, null, false);
                wifiViewHolder = new WifiViewHolder();
                wifiViewHolder.tvLabel = (TextView) view.findViewById(R.id.tv_label);
                wifiViewHolder.ivStrength = (ImageView) view.findViewById(R.id.iv_strength);
                view.setTag(wifiViewHolder);
            } else {
                wifiViewHolder = (WifiViewHolder) view.getTag();
            }
            RouterWifi wifiInfo = wifis.get(i);
            wifiViewHolder.tvLabel.setText(wifiInfo.getWifiName());
            // The absolute value is used, so -65 and 65 both give 65 and pick level 3. Values
            // above 100 pick level 0, and 60 or below the full-strength icon.
            int rssi = Math.abs(wifiInfo.getSignalIntensity());
            int drawableId = 0;
            if (rssi > 100) {
                drawableId = R.drawable.ic_small_wifi_rssi_0;
            } else if (rssi > 80) {
                drawableId = R.drawable.ic_small_wifi_rssi_1;
            } else if (rssi > 70) {
                drawableId = R.drawable.ic_small_wifi_rssi_2;
            } else if (rssi > 60) {
                drawableId = R.drawable.ic_small_wifi_rssi_3;
            } else {
                drawableId = R.drawable.ic_small_wifi_rssi_4;
            }
            wifiViewHolder.ivStrength.setImageResource(drawableId);
            return view;
        }

        class WifiViewHolder {
            public TextView tvLabel;
            public ImageView ivStrength;
        }
    }

    private void showEncrypt() {
        // Uses the same reuse rule as the SSID popup: a hidden window is shown again, and
        // otherwise a new one is built.
        if (mPopupWindowForEncrypt != null && !mPopupWindowForEncrypt.isShowing()) {
            mPopupWindowForEncrypt.setFocusable(true);
            mPopupWindowForEncrypt.showAsDropDown(wifiEncrypt);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
            ListView listView = (ListView) view.findViewById(R.id.expert_list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i == 0) {
                        flEntrypt.setVisibility(View.GONE);
                    } else {
                        flEntrypt.setVisibility(View.VISIBLE);
                    }
                    // The list position becomes the encryption code directly, which works because
                    // EncryptAdapter lists wifiCodes in code order.
                    wifiCode = i;
                    wifiEncrypt.setText(wifiCodes[i]);
                    mPopupWindowForEncrypt.dismiss();
                }
            });

            encryptAdapter = new EncryptAdapter();
            listView.setAdapter(encryptAdapter);

            // The width spans the SSID field plus the encryption dropdown and SSID clear icons,
            // and the height wraps the five entries.
            mPopupWindowForEncrypt = new PopupWindow(view, etSSID.getWidth() + ivDown2.getWidth() + ivDelete1.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindowForEncrypt.setOutsideTouchable(true);
            mPopupWindowForEncrypt.setBackgroundDrawable(new ColorDrawable());
            mPopupWindowForEncrypt.setFocusable(true);
            mPopupWindowForEncrypt.showAsDropDown(wifiEncrypt);
        }
    }

    private class EncryptAdapter extends BaseAdapter {
        /**
         * codes is captured when the adapter is built. That happens in showEncrypt, after onCreate
         * has filled wifiCodes, so codes and wifiCodes refer to the same array.
         */
        private String[] codes = wifiCodes;

        @Override
        public int getCount() {
            return wifiCodes.length;
        }

        @Override
        public Object getItem(int i) {
            return wifiCodes[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            EncryptViewHolder holder = null;
            if (view == null) {
                holder = new EncryptViewHolder();
                view = LayoutInflater.from(HomeWifiConnectActivity.this).inflate(R.layout.pop_win_wifi_item, null, false);
                holder.ivStrength = (ImageView) view.findViewById(R.id.iv_strength);
                holder.tvLabel = (TextView) view.findViewById(R.id.tv_label);
                view.setTag(holder);
            } else {
                holder = (EncryptViewHolder) view.getTag();
            }
            // The network row layout is reused with its strength icon hidden, leaving only the
            // label.
            holder.ivStrength.setVisibility(View.GONE);
            holder.tvLabel.setText(codes[i]);
            return view;
        }

        class EncryptViewHolder {
            ImageView ivStrength;
            TextView tvLabel;
        }
    }

    /**
     * Skipping resets WifiConfigCache and leaves an empty router entry in ImportCache with
     * encryption -1, where the skip in onCreate uses 0. It then opens the grid settings screen on
     * top without finishing this one.
     */
    private void ignoreIt() {
        WifiConfigCache.clear();
        ImportCache settings = ImportCache.getInstance();
        settings.setEntity(null);
        settings.setEntity(new ImportConfig());
        settings.getEntity().setRouterWifiSsid("");
        settings.getEntity().setRouterWifiPsw("");
        settings.getEntity().setRouterWifiSsl(-1);
        hideSoftInput();
        Intent intent = new Intent(mContext, GridParamSettingNewActivity.class);
        startActivity(intent);
    }

    /**
     * next() copies the form into a fresh ImportConfig through acquireArgs, closes the keyboard
     * and opens the grid settings screen. This activity is not finished.
     */
    private void next() {
        acquireArgs();
        hideSoftInput();
        Intent intent = new Intent(mContext, GridParamSettingNewActivity.class);
        startActivity(intent);
    }

    private void acquireArgs() {
        ImportCache settings = ImportCache.getInstance();
        settings.setEntity(null);
        settings.setEntity(new ImportConfig());
        settings.getEntity().setRouterWifiSsid(etSSID.getText()
                .toString());
        settings.getEntity().setRouterWifiPsw(etPWD.getText()
                .toString());
        // wifiCode is stored as the encryption value, so a demo or unread state passes its current
        // index, 0 at the least.
        settings.getEntity().setRouterWifiSsl(wifiCode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Only touches that no child view consumed reach this handler, and lifting the finger
        // there closes the keyboard.
        if (action == MotionEvent.ACTION_UP) {
            inputMethodManager.hideSoftInputFromWindow(
                    HomeWifiConnectActivity.this.getWindow().getDecorView().getWindowToken(),
                    0);
        } else {
            Logger2.debug("error", "code cc");
        }
        return super.onTouchEvent(event);
    }


    private void hideSoftInput() {
        // The window token of the SSID field is used, and the null check covers calls made before
        // initView has run.
        if (etSSID != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(etSSID.getWindowToken(), 0);
            }
            etSSID.clearFocus();
        }
    }

    /**
     * Returns 1 when valid, and 0 after showing a toast. With no encryption only a name is needed;
     * any other encryption needs a name and a password of at least 8 characters. For example
     * "abc12345" passes and "abc1234" fails.
     */
    private int pwdCheck() {
        if (wifiCode == 0) {
            if (TextUtils.isEmpty(etSSID.getText())) {
                Toast.makeText(mContext, R.string.net_name_empty, Toast.LENGTH_SHORT)
                        .show();
                return 0;
            }
        } else {
            if (TextUtils.isEmpty(etPWD.getText()) || TextUtils.isEmpty(etSSID.getText())) {
                Toast.makeText(mContext, getString(R.string.name_or_password_null), Toast.LENGTH_SHORT)
                        .show();
                return 0;
            }
            if (etPWD.getText().length() < 8) {
                Toast.makeText(mContext, R.string.psw_length2, Toast.LENGTH_SHORT).show();
                return 0;
            }
        }

        return 1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "离开家庭路由设置页面");
        // A queued re-poll may still send one more check, but its "66" reply is ignored while this
        // flag stays set.
        ifStopScan = true;
        DialogUtil.dismissDialog(loadingDialog);
    }

    private void switchConnectWifi() {
        if (wifiEnCode == 0) {
            wifiEnCode = 1;
            ivConnectWifi.setImageResource(R.drawable.switch_on);
        } else if (wifiEnCode == 1) {
            wifiEnCode = 0;
            ivConnectWifi.setImageResource(R.drawable.switch_off);
        } else {
            wifiEnCode = 1;
            ivConnectWifi.setImageResource(R.drawable.switch_on);
        }
    }

    /**
     * Cycles 0 to 1 and 1 to 0, while the unread -1 or any other value becomes 1. For example, a
     * tap before the "113" reply turns DHCP on.
     */
    private void switchDHCP() {
        if (dhcpCode == 0) {
            dhcpCode = 1;
            ivDhcp.setImageResource(R.drawable.switch_on);
        } else if (dhcpCode == 1) {
            dhcpCode = 0;
            ivDhcp.setImageResource(R.drawable.switch_off);
        } else {
            dhcpCode = 1;
            ivDhcp.setImageResource(R.drawable.switch_on);
        }
    }

    /**
     * Wi-Fi on enables all seven fields and then hands over to changeStatusDHCPEn, which may
     * disable the five address fields again. Any other wifiEnCode, the unread -1 included, counts
     * as off: all seven fields are disabled and the overlay view is shown. The join text follows
     * the same state.
     */
    private void changeStatusWifiEn() {
        boolean enable = true;
        EditText[] list1 = new EditText[]{etSSID, etYanma, etPWD, etDns2, etDns1, etWangguan, etIp};
        if (wifiEnCode == 1) {
            enable = true;
            titleRight.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
            for (EditText et : list1
            ) {
                et.setEnabled(true);
            }
            changeStatusDHCPEn();
        } else {
            enable = false;
            titleRight.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            for (EditText et : list1
            ) {
                et.setEnabled(false);
            }
        }
        wifiEncrypt.setEnabled(enable);
    }

    /**
     * Only dhcpCode 0 enables the five address fields and hides view2. Both 1 and the unread -1
     * disable the fields and show view2.
     */
    private void changeStatusDHCPEn() {
        boolean enable = true;
        EditText[] list = new EditText[]{etYanma, etDns2, etDns1, etWangguan, etIp};
        if (dhcpCode == 0) {
            enable = true;
            view2.setVisibility(View.GONE);
        } else {
            enable = false;
            view2.setVisibility(View.VISIBLE);
        }
        for (EditText et : list
        ) {
            et.setEnabled(enable);
        }
    }
}
