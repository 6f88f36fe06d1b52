/*
 * Lets the user view and change how a device joins a router: Wi-Fi on or off, SSID, encryption
 * mode, password, and DHCP or static IPv4 settings, or only the IP settings when the entity
 * reports an FE dongle. onCreate shows a loading dialog and calls readDongleType, and the update
 * callback fills routerConfigEntity and the form from the entity it receives. Scanning runs
 * through scanHandler, which polls every 3 seconds and gives up after 20 seconds, and the parsed
 * list feeds a drop-down PopupWindow. Connect validates the fields, writes them into the same
 * entity and passes it to the presenter, and later interface callbacks move one progress dialog
 * through fixed percentage stages. The fields dhcpType and wifiEnable hold the switch states that
 * the writers and the enable/disable rules read.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.RouterConfigEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.ConnectRouterConfigPresenter;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter.ConnectRouterConfigPresenterImp;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptFileDialog;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.RouterWifi;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil.ProgressDialogHelper;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ViewHeightAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * 无线网络配置界面
 */
public class ConnectRouterConfigActivity extends MateBaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, ConnectRouterConfigInterface {


    /**
     * Hex text colours parsed by changeStatusDHCPEn: GRAY for the address fields while DHCP is on
     * or unknown, DARK while they are editable.
     */
    private static final String GRAY = "#999999";
    private static final String DARK = "#303030";
    public static final String TAG = "ConnectRouterConfigActivity";

    /**
     * Scan results filled by handleWifiDatas; the list adapter keeps its own copy, so changes here
     * reach the popup only through setWifiList.
     */
    List<RouterWifi> wifiList = new ArrayList<>();
    /**
     * scanHandler message codes: CHECK_TIME runs another scan-progress check, OVER_TIME is posted
     * 20 seconds after a scan starts and ends it.
     */
    private static final int CHECK_TIME = 1;
    private static final int OVER_TIME = 2;
    private static final int VALUE_FE = 4;

    /**
     * Status values refreshProgress compares against: 1 shows the success dialog, 2 the failure
     * tip, and any other status only closes the progress dialog.
     */
    private static final int CHECK_FE_DONGLE_FAIL = 2;
    private static final int CHECK_FE_DONGLE_SUCCESS = 1;

    /**
     * Set to this in initView, so it is null until then; showDialog, the dialogs and both adapters
     * read it.
     */
    private Context mContext;
    private ConnectRouterConfigPresenter mConnectRouterConfigPresenter;
    /**
     * Created with the activity and shared between handleWifiDatas and the SSID popup, which is
     * built once and then reused.
     */
    private WifiListAdapter mWifiListAdapter = new WifiListAdapter();

    /**
     * Spinner shown during reads, scans and writes; showDialog creates it once and reshows it
     * afterwards, and cancelling it ends the current scan through onCancel.
     */
    private Dialog loadingDialog;
    private ImageView mIvConnectRouterSwitch;//wifi开关
    private ImageView mIvDHCPSwitch;//DHCP开关
    private PopupWindow mPopupWindow;// 下拉wifi列表
    private TextView mTvTitleRight;//连接

    //输入模块
    private ImageView mIvSsidDropdown;//展开wifi列表
    private ImageView mIvEncryptionModeTvDropdown;//展开wifi加密方式
    private TextView mTvEncryptionMode;//wifi加密方式
    private FrameLayout mLayoutSsid;//wifi名称
    private FrameLayout mLayoutEntryMode;
    private EditText mEtSsid, mEtPwd, mEtIP, mEtSubnetMask, mEtGateWay, mEtPrimaryDns, mEtSecondaryDns;//wifi名称，密码，ip,掩码，网关，主备DNS

    private RelativeLayout mRlPwd; //输入部分的密码部分

    //文字提示区域
    private TextView mTvPull, mTvEncryptTip;//文字提示部分
    private ImageView mIvPwdEye;// 密码显示
    private ImageView mIvGatewayDelete;//网关 删除按钮
    private ImageView mIvIpDelete;//IP地址 删除按钮
    private ImageView mIvSubnetMaskDelete; //子网掩码 删除按钮
    private ImageView mIvPrimaryDNSDelete;//主DNS删除按钮
    private ImageView mIvSecondaryDNSDelete;//备用DNS删除按钮
    private ImageView mIvPull;// 提示下拉按钮
    private PopupWindow mPopupWindowForEncrypt;//wifi加密方式列表
    /**
     * Created on the first showEncrypt call; the encryption labels never change afterwards, so it
     * is never refreshed.
     */
    private WifiCodeAdapter encryptAdapter;//wifi加密方式列表适配器
    private InputMethodManager inputMethodManager;//键盘
    private LinearLayout llRoot;
    private LinearLayout mLlRouterInfoContainer;
    /**
     * Progress dialog for the connect stages, created lazily by setProgressDeadly; it stays null
     * until the first progress call, which is why closeProgress and setDialogMessage check for
     * null.
     */
    private ProgressDialogHelper mAlertDialog;
    private View viewTip;

    //遮罩层
    private View mVGray;
    /**
     * Kept in a field so the confirmation dialog's own button listeners can dismiss it.
     */
    private AlertDialog wifiEmptyDia;

    /**
     * Built in initData; the index is the encryption mode code, so entry 0 is the open mode and
     * indexes 3 to 5 are the WPA family. The order has to match the codes read from the entity and
     * from scan results, because updateEntryptModeLayout and the scan item click index straight
     * into this array.
     */
    private String[] wifiCodes;//wifi加密方式
    /**
     * Written to the entity only when Wi-Fi is enabled; set by the encryption popup, the scan item
     * click and updateEntryptModeLayout.
     */
    private int wifiEntryptMode = 0;//wifi加密方式的index
    private RouterConfigEntity routerConfigEntity;//Wifi配置数据
    /**
     * Set once the user confirms a change of access network in checkSameRouterConnect; after that
     * onWifiConfigSendResult goes home whatever the result, and nothing resets it.
     */
    private boolean isChangeRouter;//是否切换Wifi配置立场
    /**
     * Raised by cancelling the loading dialog or by the 20-second timeout; the next CHECK_TIME
     * message or stopScan call then ends the scan. Cleared when a new scan starts from the SSID
     * drop-down.
     */
    private boolean ifStopScan = false;//是否点击扫描wifi
    /**
     * changeStatusDHCPEn treats -1 like on (fields grayed), while both writers treat it like off
     * and validate static fields whenever the value is not 1.
     */
    private int dhcpType = -1;//dhcp状态 -1是未知 0是关，1是开
    /**
     * Same -1/0/1 scheme as dhcpType; only 1 enables the inputs and the connect button, and only 1
     * lets the scan popup open.
     */
    private int wifiEnable = -1;//wifi开关
    /**
     * Full height of the advanced settings container, captured after the first layout; -1 means
     * not measured yet, in which case animateClose uses the current height.
     */
    private int mHiddenViewMeasuredHeight = -1;
    /**
     * Set from the entity in update and only logged by clickConnect.
     */
    private String inverterSSId = "";


    public void setInverterSSId(String inverterSSId) {
        this.inverterSSId = inverterSSId;
    }

    /**
     * connectRouteFailed picks the wrong-password title and tip when its code equals this value,
     * and the general failure text for any other code.
     */
    private static int CONNECT_WIFI_WRONG_PWD = 0x7FFE;

    /**
     * Created on the main thread, so messages run there. OVER_TIME marks the scan stopped and
     * reports failure; CHECK_TIME reports failure if the scan was stopped, otherwise calls
     * scanWifiCompelete. Example: a scan that keeps answering state 1 is checked at about 3, 6, 9
     * seconds and so on until the OVER_TIME message at 20 seconds stops it.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger2.info(TAG, "scanHandler msg what :" + msg.what);
            if (msg.what == OVER_TIME) {
                ifStopScan = true;
                onWifiListErro();
            } else if (msg.what == CHECK_TIME) {
                if (ifStopScan) {
                    Logger2.info(TAG, "stopScan is true loadingDialog.isShowing()");
                    // Also drops the pending 20-second timeout, so the failure path runs only once
                    // for this scan.
                    scanHandler.removeCallbacksAndMessages(null);
                    onWifiListErro();
                } else {
                    // The next check is scheduled only by handScanWifiStatus, not here, so polling
                    // continues only while scan status replies keep arriving.
                    mConnectRouterConfigPresenter.scanWifiCompelete();
                }
            }
        }
    };

    //停止加载动画
    @Override
    public void closeDialog() {
        DialogUtil.dismissDialog(loadingDialog);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here and set back to true in onDestroy, so the application-wide stop flag
        // brackets this screen's lifetime.
        SolarApplication.getInstance().setStop(false);
        setContentView(R.layout.router_config_activity);
        Logger2.info(TAG, "ConnectRouterConfigActivity  onCreate()");
        mConnectRouterConfigPresenter = new ConnectRouterConfigPresenterImp(this, this);
        // initView must run before showDialog because it assigns mContext, which the loading
        // dialog is built with; initData must run before any update callback because wifiCodes is
        // created there.
        initView();
        initHeadView();
        initListener();
        initData();
        showDialog();
        // The loading dialog stays up until update or another callback calls closeDialog.
        mConnectRouterConfigPresenter.readDongleType();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Publishes this screen's TAG as the DeviceConfig status text each time the screen comes
        // back to the foreground.
        DeviceConfig.setStatusText(TAG);
        mConnectRouterConfigPresenter.onResume();
        Logger2.info(TAG, "ConnectRouterConfigActivity  onResume()");
    }

    //显示加载动画
    private void showDialog() {

        // The first call creates the dialog through DialogUtil and registers this activity as its
        // cancel listener; later calls only reshow it, skipping when it is already visible or the
        // activity is finishing.
        if (loadingDialog == null) {
            loadingDialog = DialogUtil.showLoadingDialog(mContext);
            loadingDialog.setOnCancelListener(this);

        } else {
            if (!loadingDialog.isShowing() && !isFinishing())
                loadingDialog.show();
        }

    }

    /**
     * 初始化view
     */
    private void initView() {
        // Assigned first because the helpers and adapters used later read mContext.
        mContext = this;

        ImageView ivConnect = (ImageView) findViewById(R.id.iv_connect);
        ivConnect.setImageResource(ImageUtils.getRouteIcon());
        mVGray = findViewById(R.id.view);
        mVGray.setOnClickListener(this);

        //温馨提示加密方式
        mTvEncryptTip = (TextView) findViewById(R.id.tv_encrypt_tip);
        viewTip = findViewById(R.id.view_tip);

        //DHCP输入框右侧的删除按钮
        mIvIpDelete = (ImageView) findViewById(R.id.iv_delete3);
        mIvIpDelete.setOnClickListener(this);
        mIvSubnetMaskDelete = (ImageView) findViewById(R.id.iv_delete4);
        mIvSubnetMaskDelete.setOnClickListener(this);
        mIvGatewayDelete = (ImageView) findViewById(R.id.iv_delete5);
        mIvGatewayDelete.setOnClickListener(this);
        mIvPrimaryDNSDelete = (ImageView) findViewById(R.id.iv_delete6);
        mIvPrimaryDNSDelete.setOnClickListener(this);
        mIvSecondaryDNSDelete = (ImageView) findViewById(R.id.iv_delete7);
        mIvSecondaryDNSDelete.setOnClickListener(this);

        //连接路由器开关
        mIvConnectRouterSwitch = (ImageView) findViewById(R.id.iv_connect_wifi);
        mIvConnectRouterSwitch.setOnClickListener(this);
        // Both switches start invisible: updateWifiEnableLayout and goneTitleRight reveal the
        // Wi-Fi switch, and visibileDhcpSwitch reveals the DHCP switch.
        mIvConnectRouterSwitch.setVisibility(View.INVISIBLE);

        //DHCP开关
        mIvDHCPSwitch = (ImageView) findViewById(R.id.iv_dhcp);
        mIvDHCPSwitch.setOnClickListener(this);
        mIvDHCPSwitch.setVisibility(View.INVISIBLE);

        //EditText
        mEtIP = (EditText) findViewById(R.id.et_ip);
        mEtSubnetMask = (EditText) findViewById(R.id.et_yanma);
        mEtGateWay = (EditText) findViewById(R.id.et_wangguan);
        mEtPrimaryDns = (EditText) findViewById(R.id.et_dns1);
        mEtSecondaryDns = (EditText) findViewById(R.id.et_dns2);

        mLlRouterInfoContainer = (LinearLayout) findViewById(R.id.ll_wifi_detail);//连接路由器信息
        llRoot = (LinearLayout) findViewById(R.id.ll_root);

        mIvPull = (ImageView) findViewById(R.id.iv_pull_Extra);
        mTvPull = (TextView) findViewById(R.id.tv_pull_Extra);
        mIvPull.setOnClickListener(this);
        mEtSsid = (EditText) findViewById(R.id.wifi_name);
        mRlPwd = (RelativeLayout) findViewById(R.id.fl_entrypt);
        // The password row starts hidden; update, the encryption popup and the encryption label
        // watcher decide later whether it shows.
        mRlPwd.setVisibility(View.GONE);

        mEtPwd = (EditText) findViewById(R.id.wifi_psw);
        mTvEncryptionMode = (TextView) findViewById(R.id.wifi_encrypt);

        mIvPwdEye = (ImageView) findViewById(R.id.iv_delete2);

        mIvSsidDropdown = (ImageView) findViewById(R.id.iv_dropdown);
        mIvSsidDropdown.setOnClickListener(this);
        mIvEncryptionModeTvDropdown = (ImageView) findViewById(R.id.iv_dropdown2);
        mIvEncryptionModeTvDropdown.setOnClickListener(this);

        mLayoutSsid = (FrameLayout) findViewById(R.id.fl_ssid);
        mLayoutEntryMode = (FrameLayout) findViewById(R.id.entry_mode_layout);


    }

    /**
     * @Description wifi配置头部布局
     */
    private void initHeadView() {
        View leftText = findViewById(R.id.left_text);
        leftText.setOnClickListener(this);
        mTvTitleRight = (TextView) findViewById(R.id.right_text);
        // The right title text is the connect button; the Wi-Fi state handlers hide it while Wi-Fi
        // is off.
        mTvTitleRight.setText(R.string.connect);
        mTvTitleRight.setOnClickListener(this);
        // The back arrow and the left text share one onClick case and both finish the screen.
        findViewById(R.id.iv_arrow).setOnClickListener(this);
        TextView centerText = (TextView) findViewById(R.id.center_text);
        centerText.setText(R.string.router_wifi_setting);

    }

    /**
     * Wires five watchers that keep each address field's delete icon in step with its text during
     * static addressing, one watcher that derives password-row and tip visibility from the
     * encryption label, and the password eye toggle.
     */
    private void initListener() {

        mEtIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Delete icons only react to typing in static mode (dhcpType 0); with DHCP on or
                // unknown changeStatusDHCPEn has hidden them and they stay hidden.
                if (dhcpType == 0) {
                    String text = mEtIP.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        mIvIpDelete.setVisibility(View.GONE);
                    } else {
                        mIvIpDelete.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mEtSubnetMask.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dhcpType == 0) {
                    String text = mEtSubnetMask.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        mIvSubnetMaskDelete.setVisibility(View.GONE);
                    } else {
                        mIvSubnetMaskDelete.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
        mEtGateWay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dhcpType == 0) {
                    String text = mEtGateWay.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        mIvGatewayDelete.setVisibility(View.GONE);
                    } else {
                        mIvGatewayDelete.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mEtPrimaryDns.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dhcpType == 0) {
                    String text = mEtPrimaryDns.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        mIvPrimaryDNSDelete.setVisibility(View.GONE);
                    } else {
                        mIvPrimaryDNSDelete.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mEtSecondaryDns.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dhcpType == 0) {
                    String text = mEtSecondaryDns.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        mIvSecondaryDNSDelete.setVisibility(View.GONE);
                    } else {
                        mIvSecondaryDNSDelete.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mTvEncryptionMode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


                // Runs for every label change, including those from updateEntryptModeLayout and
                // list clicks, so the visibility rules live in one place. Example with an SSID
                // set: WPA2 shows the password row and hides both tips; WEP_OPEN shows the tip and
                // viewTip; entry 0 hides the password row and shows only the tip. With an empty
                // SSID the password row shows and the tip hides, while viewTip keeps its last
                // state.
                String auth = mTvEncryptionMode.getText().toString().trim();
                if (mEtSsid.getText() != null && !mEtSsid.getText().toString().equals("")) {
                    if (wifiCodes[0].equals(auth)) {
                        mRlPwd.setVisibility(View.GONE);
                    } else {
                        mRlPwd.setVisibility(View.VISIBLE);
                    }
                } else {
                    mRlPwd.setVisibility(View.VISIBLE);
                }


                if (mEtSsid.getText() != null && !mEtSsid.getText().toString().equals("")) {
                    if (wifiCodes[3].equals(auth) || wifiCodes[4].equals(auth) || wifiCodes[5].equals(auth)) {
                        mTvEncryptTip.setVisibility(View.GONE);
                        viewTip.setVisibility(View.GONE);
                    } else {
                        mTvEncryptTip.setVisibility(View.VISIBLE);
                        if (wifiCodes[1].equals(auth) || wifiCodes[2].equals(auth)) {
                            viewTip.setVisibility(View.VISIBLE);
                        } else {
                            viewTip.setVisibility(View.GONE);
                        }
                    }
                } else {
                    mTvEncryptTip.setVisibility(View.GONE);

                }

            }
        });
        // visibilityState belongs to this listener instance, so every new activity starts masked;
        // 0 means masked and 1 means shown.
        mIvPwdEye.setOnClickListener(new View.OnClickListener() {int visibilityState = 0;
            @Override
            public void onClick(View v) {
                if (visibilityState == 0) {
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mIvPwdEye.setImageResource(R.drawable.eye_icon);
                    visibilityState++;
                } else {
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mIvPwdEye.setImageResource(R.drawable.eye_close_icon);
                    visibilityState = 0;
                }
                // 设置密码时候使光标始终在最后
                mEtPwd.setSelection(mEtPwd.getText().length());
            }
        });
    }

    /**
     * @Description 初始化数据
     */

    private void initData() {
        // Only the first label comes from resources and is localized; the five protocol names are
        // fixed text.
        wifiCodes = new String[]{getString(R.string.no_psw), "WEP_OPEN", "WEP_SHARED", "WPA", "WPA2", "WPA/WPA2"};
        // On a non-direct connection the Wi-Fi switch row is hidden here, but update shows it
        // again for any non-FE dongle.
        if (!isDirectConnection()) {
            findViewById(R.id.fl_wifi_en).setVisibility(View.GONE);

        }
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * @Description 封装wifi配置数据
     */

    private void writeWifiConfigNew() {
        // Fills routerConfigEntity in place and hands it to the presenter. With Wi-Fi on and DHCP
        // not 1, the five addresses are validated in order; the first bad one shows its toast,
        // closes the loading dialog and returns without writing, although fields set before it
        // stay in the entity.
        routerConfigEntity.setDhcpStatus(dhcpType);
        routerConfigEntity.setWifiEnable(wifiEnable);
        // The password is copied even when Wi-Fi is off.
        routerConfigEntity.setWifiPassword(mEtPwd.getText().toString());
        if (wifiEnable == 1) {
            routerConfigEntity.setRouterSSID(String.valueOf(mEtSsid.getText()));
            routerConfigEntity.setEntryptMode(wifiEntryptMode);
        } else {
            // With Wi-Fi off the entity's DHCP status is forced to 0, replacing the switch value
            // set at the top, and no address is validated.
            routerConfigEntity.setDhcpStatus(0);
        }

        if (dhcpType != 1 && wifiEnable == 1) {
            if (!SolarUtils.isIpAddress(mEtIP.getText().toString().trim())) {//地址
                Toast.makeText(this, R.string.ip_error, Toast.LENGTH_SHORT).show();
                DialogUtil.dismissDialog(loadingDialog);
                return;
            }
            // The dotted text becomes bytes and then one int; update shows the same fields through
            // intToIpReversed, so the two conversions have to stay mirror images for a value to
            // round-trip.
            routerConfigEntity.setIpAddress(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtIP.getText().toString().trim())));

            if (!SolarUtils.isIpAddress(mEtSubnetMask.getText().toString().trim())) {//掩码
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.ip_zwym_error, Toast.LENGTH_SHORT).show();
                return;
            }
            routerConfigEntity.setSubnetMask(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtSubnetMask.getText().toString().trim())));

            if (!SolarUtils.isIpAddress(mEtGateWay.getText().toString().trim())) {//网关
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.ip_wg_f, Toast.LENGTH_SHORT).show();
                return;
            }
            routerConfigEntity.setGate(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtGateWay.getText().toString().trim())));

            if (!SolarUtils.isIpAddress(mEtPrimaryDns.getText().toString().trim())) {//主dns
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.dns_f, Toast.LENGTH_SHORT).show();
                return;
            }
            routerConfigEntity.setDns(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtPrimaryDns.getText().toString().trim())));

            if (!SolarUtils.isIpAddress(mEtSecondaryDns.getText().toString().trim())) {//备选dns
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.dns_f2, Toast.LENGTH_SHORT).show();
                return;
            }
            routerConfigEntity.setSecondaryDns(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtSecondaryDns.getText().toString().trim())));
        }
        mConnectRouterConfigPresenter.writeWifiConfig(routerConfigEntity);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base class has started finishing, resetting the shared DeviceConfig data
        // holder on the way out.
        DeviceConfig.resetDataHolder();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_dropdown:    //展开wifi列表
                Logger2.info(TAG, "onClick mIvSsidDropdown ");
                // Opening the list sets Wi-Fi on locally without any write, and clears an earlier
                // stop flag before the 20-second timeout is armed.
                wifiEnable = 1;
                ifStopScan = false;
                showDialog();
                scanHandler.sendEmptyMessageDelayed(OVER_TIME, 20000);
                // The scan request goes out after the timeout is posted, so even a scan that never
                // answers is ended at 20 seconds.
                mConnectRouterConfigPresenter.startScanWifi();

                break;
            case R.id.right_text:    //连接按钮
                 // An FE dongle has no Wi-Fi rows, so only its IP settings are written; any other
                 // type first goes through the SSID and password checks.
                 if (routerConfigEntity.isFeDongle()) {
                    writeFeConfig();
                } else {
                    clickConnect();
                }
                break;

            case R.id.left_text:    //返回按钮
            case R.id.iv_arrow:
                finish();
                break;
            case R.id.iv_dropdown2:
                showEncrypt();//展开加密方式
                break;
            case R.id.iv_connect_wifi:// 连接wifi开关
                clickConnectWifiSwitch();
                break;
            case R.id.iv_dhcp:// DHCP开关
                // Flips the local DHCP state first, then reapplies field colours, enable states
                // and delete icons from it; nothing reaches the device until connect.
                switchDHCP();
                changeStatusDHCPEn();
                break;
            case R.id.iv_delete3:// 删除 ip 文本
                mEtIP.setText("");
                break;
            case R.id.iv_delete4:
                mEtSubnetMask.setText("");
                break;
            case R.id.iv_delete5:
                mEtGateWay.setText("");
                break;
            case R.id.iv_delete6:
                mEtPrimaryDns.setText("");
                break;
            case R.id.iv_delete7:
                mEtSecondaryDns.setText("");
                break;
            case R.id.iv_pull_Extra:
                // Toggles the advanced panel by its current visibility, using
                // mHiddenViewMeasuredHeight as the open height.
                if (mLlRouterInfoContainer.getVisibility() == View.GONE) {
                    animateOpen(mLlRouterInfoContainer);
                } else {
                    animateClose(mLlRouterInfoContainer);
                }
                break;

            default:
                break;
        }

    }

    /**
     * @Description 配置fe dongle
     */

    private void writeFeConfig() {
        // Same address checks as writeWifiConfigNew but without the Wi-Fi condition, since update
        // hides the Wi-Fi rows for FE dongles; dhcpType -1 also takes the static path here.
        routerConfigEntity.setDhcpStatus(dhcpType);           //dhcp

        if (dhcpType != 1) {
            if (!SolarUtils.isIpAddress(mEtIP.getText().toString().trim())) {//地址
                Toast.makeText(this, R.string.ip_error, Toast.LENGTH_SHORT).show();
                DialogUtil.dismissDialog(loadingDialog);
                return;
            }
            routerConfigEntity.setIpAddress(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtIP.getText().toString().trim())));

            if (!SolarUtils.isIpAddress(mEtSubnetMask.getText().toString().trim())) {//掩码
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.ip_zwym_error, Toast.LENGTH_SHORT).show();
                return;
            }
            routerConfigEntity.setSubnetMask(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtSubnetMask.getText().toString().trim())));

            if (!SolarUtils.isIpAddress(mEtGateWay.getText().toString().trim())) {//网关
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.ip_wg_f, Toast.LENGTH_SHORT).show();
                return;
            }
            routerConfigEntity.setGate(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtGateWay.getText().toString().trim())));

            if (!SolarUtils.isIpAddress(mEtPrimaryDns.getText().toString().trim())) {//主dns
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.dns_f, Toast.LENGTH_SHORT).show();
                return;
            }
            routerConfigEntity.setDns(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtPrimaryDns.getText().toString().trim())));

            if (!SolarUtils.isIpAddress(mEtSecondaryDns.getText().toString().trim())) {//备选dns
                DialogUtil.dismissDialog(loadingDialog);
                Toast.makeText(this, R.string.dns_f2, Toast.LENGTH_SHORT).show();
                return;
            }
            routerConfigEntity.setSecondaryDns(ByteUtils.bytesToInt(SolarUtils.ipToBytes(mEtSecondaryDns.getText().toString().trim())));
        }
        // Always true when reached from onClick, so the progress dialog opens at 0 before the
        // write; onFeDongeConfigSendResult moves it on.
        if (routerConfigEntity.isFeDongle()) {
            setProgressNow(0);
        }
        mConnectRouterConfigPresenter.writeWifiConfig(routerConfigEntity);
    }

    /**
     * Both names are set by clickConnect and read afterwards by connectSameWifi and
     * checkSameRouterConnect, including from the confirmation dialog callbacks.
     */
    String currentWifiName = "";
    String wifiName = "";

    //点击连接按钮
    private void clickConnect() {
        // WifiManager reports the SSID in double quotes for UTF-8 names, so the typed SSID is
        // wrapped the same way before comparing. Example: typing Home gives "Home", which equals
        // the reported "Home" when the phone is on that network.
        currentWifiName = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getSSID().trim();
        wifiName = "\"" + mEtSsid.getText().toString().trim() + "\"";
        Logger2.info(TAG, "inverterSSId:\"" + this.inverterSSId + "\"" + ",currentWifiName:" + currentWifiName + ",wifiName:" + wifiName);

        // Checks run in order: empty SSID, same network as the phone, then the empty-password
        // prompt; each failing check stops the later ones.
        if (pwdCheck()) {
            Logger2.info(TAG, "ssid is empty");
            return;
        }
        if (connectSameWifi()) {
            Logger2.info(TAG, "connectSameWifi");
            return;
        }

        String pwd = mEtPwd.getText().toString();
        String auth = mTvEncryptionMode.getText().toString().trim();

            // The empty-password prompt applies only when Wi-Fi is on and the password EditText's
            // own visibility flag is VISIBLE; otherwise the flow goes straight on.
            if (wifiEnable != 1 || mEtPwd.getVisibility() != View.VISIBLE) {
                checkSameRouterConnect();
            } else {

                // An empty password passes without asking only for the open mode in wifiCodes[0];
                // any other mode needs the user's confirmation.
                if (TextUtils.isEmpty(pwd) && !wifiCodes[0].equals(auth)) {
                    // tv_contentTwo acts as cancel and tv_contentThree as continue; only continue
                    // goes on to checkSameRouterConnect.
                    wifiEmptyDia = OptFileDialog.createTwoButtonDia(mContext);
                    wifiEmptyDia.show();
                    TextView tvCancel = (TextView) wifiEmptyDia.findViewById(R.id.tv_contentTwo);
                    TextView tvUpload = (TextView) wifiEmptyDia.findViewById(R.id.tv_contentThree);
                    TextView tvContent = (TextView) wifiEmptyDia.findViewById(R.id.tv_contentOne);
                    tvContent.setText(getString(R.string.wifi_pwd_empty));
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wifiEmptyDia.dismiss();
                        }
                    });
                    tvUpload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wifiEmptyDia.dismiss();
                            checkSameRouterConnect();
                        }
                    });
                } else {
                    checkSameRouterConnect();
                }
        }
    }

    /**
     * connectSameWifi has already returned for equal names, so here the names differ and the
     * branch depends on isDirectConnection. Without a direct connection the user must confirm the
     * access_wifi_change message, and isChangeRouter then makes onWifiConfigSendResult go home;
     * with a direct connection the write starts at once.
     */
    private void checkSameRouterConnect() {
        if (!currentWifiName.equals(wifiName) && !isDirectConnection()) {
            isChangeRouter = true;
            String diaContent = getString(R.string.access_wifi_change);
            DialogUtil.createTwoButtonDialogIfContext(mContext, "", diaContent, "", "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog();
                    writeWifiConfigNew();
                }
            });
        } else {
            showDialog();
            writeWifiConfigNew();
        }
    }


    private boolean isDirectConnection() {
        Logger2.info(TAG, "isDirectConnection() called " + SolarUtils.getAccessType());
        // Bit 0 of the access type marks a direct connection. Example: access type 3 gives 3 & 1 =
        // 1, true; access type 2 gives 0, false.
        return (SolarUtils.getAccessType() & 1) == 1;
    }

    private boolean connectSameWifi() {
        // The comparison is exact and case-sensitive on the quoted names; on a match an error
        // dialog shows and true makes clickConnect stop.
        if (currentWifiName.equals(wifiName)) {
            DialogUtil.showErrorMsgWithClickFlag(mContext, getString(R.string.access_same_wifi),
                    false, null);
            return true;
        }
        return false;
    }

    private void clickConnectWifiSwitch() {
        String content;
        // On a non-direct connection offline mode is switched on here, before the user answers the
        // dialog, so it stays on even if they cancel.
        if (!isDirectConnection()) {
            // 关闭非直连路由器,可能会导致无法连接网络,请自行确认路由器状态是否正常
            content = getString(R.string.tip_ensure_close_router);
            DeviceConfig.setOfflineMode(true);
        } else {
            // 关闭路由器前,请确保可以直接连接逆变器热点
            content = getString(R.string.tip_close_router);
        }
        // Turning off needs confirmation; turning on from 0 or from the unknown -1 writes 1 at
        // once.
        if (wifiEnable == 1) {
            DialogUtil.createTwoButtonDialog(this,
                    getString(R.string.tip_text), content, "", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // wifiEnable changes only when onWifiEnableSetResult reports the
                            // new state, so a failed write keeps the current state.
                            showDialog();
                            mConnectRouterConfigPresenter.writeWifiEnable(0);
                        }
                    });
        } else {
            showDialog();
            mConnectRouterConfigPresenter.writeWifiEnable(1);
        }
    }

    @Override
    public void onWifiEnableSetResult(int result) {

        // Result 0 or 1 is the new switch state and updates both the field and the icon; any other
        // value is a failure that leaves wifiEnable as it was. changeStatusWifiEn then re-derives
        // every field state from wifiEnable.
        closeDialog();
        if (result == 0) {
            wifiEnable = 0;
            showMessageById(R.string.setting_success);
            mIvConnectRouterSwitch.setImageResource(R.drawable.switch_off_fushionhome);
            // The overlay and connect button follow the new state at once; changeStatusWifiEn
            // below repeats this and also toggles the fields.
            mVGray.setVisibility(View.VISIBLE);
            mTvTitleRight.setVisibility(View.GONE);
        } else if (result == 1) {
            wifiEnable = 1;
            showMessageById(R.string.setting_success);
            mIvConnectRouterSwitch.setImageResource(R.drawable.switch_on_fushionhome);
            mVGray.setVisibility(View.GONE);
            mTvTitleRight.setVisibility(View.VISIBLE);

        } else {
            showMessageById(R.string.setting_f);
        }
        changeStatusWifiEn();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling does not remove pending messages; the next CHECK_TIME or a stopScan call sees
        // the flag and ends the scan.
        ifStopScan = true;
    }

    //显示提示信息
    @Override
    public void showMessageById(int id) {
        Toast.makeText(context, getResources().getString(id), Toast.LENGTH_SHORT).show();
    }

    //显示wifi名称
    public void updateWifiNameLayout(String value) {
        mEtSsid.setText(value);
    }

    //显示wifi加密方式
    public void updateEntryptModeLayout(int value) {
        // Negative codes fall back to 0, and codes at or above the six labels are ignored, keeping
        // the previous label and wifiEntryptMode. Example: -1 becomes 0 and hides the password row
        // when an SSID is present; 6 changes nothing.
        if (value < 0) {
            value = 0;
        }
        if (value < wifiCodes.length) {
            mTvEncryptionMode.setText(wifiCodes[value]);
            wifiEntryptMode = value;
            if (mEtSsid.getText() != null && !mEtSsid.getText().toString().equals("")) {
                if (wifiEntryptMode == 0) {
                    mRlPwd.setVisibility(View.GONE);
                } else {
                    mRlPwd.setVisibility(View.VISIBLE);
                }
            } else {
                mRlPwd.setVisibility(View.VISIBLE);
            }
        }
    }

    //wifi 开关
    public void updateWifiEnableLayout(int value) {
        // Any reported value makes the switch visible; values other than 0 or 1 show the waiting
        // icon and leave wifiEnable unchanged.
        mIvConnectRouterSwitch.setVisibility(View.VISIBLE);
        if (value == 0) {
            mTvTitleRight.setVisibility(View.GONE);
            mIvConnectRouterSwitch.setImageResource(R.drawable.switch_off_fushionhome);
            wifiEnable = value;
        } else if (value == 1) {
            mTvTitleRight.setVisibility(View.VISIBLE);
            mIvConnectRouterSwitch.setImageResource(R.drawable.switch_on_fushionhome);
            wifiEnable = value;
        } else {
            mIvConnectRouterSwitch.setImageResource(R.drawable.switch_wait_fushionhome);

        }
        changeStatusWifiEn();
    }

    @Override
    public void goneTitleRight() {
        // Shows the Wi-Fi switch but hides the connect button, leaving wifiEnable untouched.
        mIvConnectRouterSwitch.setVisibility(View.VISIBLE);
        mTvTitleRight.setVisibility(View.GONE);
    }

    @Override
    public void visibileDhcpSwitch() {
        mIvDHCPSwitch.setVisibility(View.VISIBLE);
    }

    //显示DHCP
    public void updateDhcpLayout(int value) {
        // Values other than 0 or 1 show the waiting icon and keep the current dhcpType; the field
        // states then follow whichever value remains.
        if (value == 0) {
            mIvDHCPSwitch.setImageResource(R.drawable.switch_off_fushionhome);
            dhcpType = value;
        } else if (value == 1) {
            mIvDHCPSwitch.setImageResource(R.drawable.switch_on_fushionhome);
            dhcpType = value;
        } else {
            mIvDHCPSwitch.setImageResource(R.drawable.switch_wait_fushionhome);
        }
        changeStatusDHCPEn();
    }

    public void updateIpAddressLayout(int ip) {
        // The entity stores each address as one int; intToIpReversed turns it back into dotted
        // text for editing.
        String ipAddress = SolarUtils.intToIpReversed(ip);
        mEtIP.setText(ipAddress);
    }

    public void updateSubnetMaskLayout(int mask) {
        String subNetMask = SolarUtils.intToIpReversed(mask);
        mEtSubnetMask.setText(subNetMask);
    }

    public void updateGatewayLayout(int gate) {
        String gateWay = SolarUtils.intToIpReversed(gate);
        mEtGateWay.setText(gateWay);
    }

    public void updatePrimaryDnsLayout(int dns) {
        String primaryDns = SolarUtils.intToIpReversed(dns);
        mEtPrimaryDns.setText(primaryDns);
    }

    public void updateSecondaryDnsLayout(int dns) {
        String primaryDns = SolarUtils.intToIpReversed(dns);
        mEtSecondaryDns.setText(primaryDns);
    }

    @Override
    public void update(RouterConfigEntity data) {
        // The only place routerConfigEntity is assigned; every later write modifies and sends this
        // same object. Address fields are filled for every dongle type, while the Wi-Fi rows are
        // shown and filled only for non-FE dongles.
        routerConfigEntity = data;
        closeDialog();
        // DHCP is applied before the addresses are set, so the text watchers already see the right
        // dhcpType when deciding on delete icons.
        updateDhcpLayout(data.getDhcpStatus());
        updateIpAddressLayout(data.getIpAddress());
        updateSubnetMaskLayout(data.getSubnetMask());
        updateGatewayLayout(data.getGate());
        updatePrimaryDnsLayout(data.getDns());
        updateSecondaryDnsLayout(data.getSecondaryDns());

        if (!data.isFeDongle()) {
            findViewById(R.id.fl_wifi_en).setVisibility(View.VISIBLE);
            mLayoutSsid.setVisibility(View.VISIBLE);
            mRlPwd.setVisibility(View.VISIBLE);
            mLayoutEntryMode.setVisibility(View.VISIBLE);
            findViewById(R.id.pull_ly).setVisibility(View.VISIBLE);
            // The SSID is set before the encryption mode because the password row and tip rules
            // check whether the SSID is empty.
            updateWifiNameLayout(data.getRouterSSID());
            updateEntryptModeLayout(data.getEntryptMode());
            updateWifiEnableLayout(data.getWifiEnable());
            setInverterSSId(data.getInverterSSID());
        } else {
            findViewById(R.id.fl_wifi_en).setVisibility(View.GONE);
            mLayoutSsid.setVisibility(View.GONE);
            mRlPwd.setVisibility(View.GONE);
            mLayoutEntryMode.setVisibility(View.GONE);
            findViewById(R.id.pull_ly).setVisibility(View.GONE);
        }
        llRoot.setVisibility(View.VISIBLE);

        // For any dongle type other than 4 the advanced container is measured once at full height
        // after the next layout and then hidden; the listener removes itself so later layouts
        // leave it alone.
        if (SolarUtils.getDongleType()!=4) {
            mLlRouterInfoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mHiddenViewMeasuredHeight = mLlRouterInfoContainer.getHeight();
                    mLlRouterInfoContainer.setVisibility(View.GONE);
                    mLlRouterInfoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * @param isSuccess 表示下发是否成功，如果成功会更新UI，失败在这里显示Toast信息提示用户<br>
     * @Description 连接路由或wifi信号增强器后的回调
     */


    @Override
    public void onWifiConfigSendResult(boolean isSuccess) {
        // After a confirmed router change the screen goes home whether or not the send succeeded.
        // Otherwise success opens the progress dialog at 0 and animates toward 30 over 25 seconds;
        // later stage callbacks jump it to 50 and 80.
        closeDialog();
        if (isChangeRouter) {
            backToHome();
            return;
        }
        if (isSuccess) {
            //初始化
            setProgressNow(0);
            setProgressDeadly(30, 25000);
            setDialogMessage(mContext.getString(R.string.fh_invert_connect_router));
        } else {
            showMessageById(R.string.setting_failed);
        }
    }

    /**
     * @param isSuccess 表示下发是否成功，如果成功会更新UI，失败在这里显示Toast信息提示用户<br>
     * @Description 配置fe dongle后的回调
     */


    @Override
    public void onFeDongeConfigSendResult(boolean isSuccess) {
        // FE flow: success moves from 30 toward 100 over 10 seconds and refreshProgress finishes
        // it; failure closes the progress dialog that writeFeConfig opened.
        if (isSuccess) {
            setProgressNow(30);
            setProgressDeadly(100, 10000);
            setDialogMessage(mContext.getString(R.string.fh_invert_connect_router));
        } else {
            showMessageById(R.string.setting_failed);
            mAlertDialog.dismiss();
        }

    }

    @Override
    public void refreshProgress(final int status) {

        Logger2.info(TAG, "checkStatus + " + status);
        // Completes the bar within a second, then after one more second closes it and shows the
        // outcome. Example: status 1 shows connect_success, 2 shows the router-connect failure
        // tip, and any other value just closes the dialog.
        setProgressDeadly(100, 1000);
        mVGray.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAlertDialog.dismiss();
                if (status == CHECK_FE_DONGLE_SUCCESS) {
                    DialogUtil.showErrorMsgWithClickFlag(context,
                            getString(R.string.connect_success), false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                } else if (status == CHECK_FE_DONGLE_FAIL) {
                    showConnectWifiFailTipDialog(mContext.getString(R.string.fh_router_connect_failed), mContext.getString(R.string.fh_broken_pipe_tip));
                }
            }
        }, 1000);

    }

    @Override
    public void handScanWifiStatus(int state) {

        // State 0 clears every pending message, including the 20-second timeout, and reads the
        // list; state 1 checks again in 3 seconds; any other state toasts and also checks again,
        // so only the timeout or a cancel ends a scan that keeps reporting abnormal states.
        if (state == 0) {
            scanHandler.removeCallbacksAndMessages(null);
            mConnectRouterConfigPresenter.readWifiList();
        } else if (state == 1) {
            scanHandler.sendEmptyMessageDelayed(CHECK_TIME, 3000);
        } else {
            Toast.makeText(this, getString(R.string.scan_abnormal_state), Toast.LENGTH_SHORT).show();
            scanHandler.sendEmptyMessageDelayed(CHECK_TIME, 3000);
        }
    }

    /**
     * Acts only once the stop flag is set; it then clears pending checks and the timeout and
     * reports the failed scan.
     */
    @Override
    public void stopScan() {
        //隐藏动画
        if (ifStopScan) {
            Logger2.info(TAG, "stopScan is true ");
            scanHandler.removeCallbacksAndMessages(null);
            onWifiListErro();
        }
    }

    @Override
    public void handWifiList(byte[] bytes) {
        // The popup is tried before the loading dialog closes because onWifiListErro toasts only
        // while that dialog is showing; an empty result with Wi-Fi on therefore still produces the
        // scan failure toast.
        handleWifiDatas(bytes);
        showPopupWindow();
        closeDialog();
    }

    @Override
    public void deviceHasBeenConnected() {
        // This and the other terminal failures below close the progress dialog through
        // closeProgress, which also resets the trusted flag, and go home once the user taps the
        // dialog.
        closeProgress();
        DialogUtil.showErrorMsgWithClickFlag(mContext,
                getString(R.string.new_invertersActivity_toast), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }

    @Override
    public void onWifiConnectSuccess() {

        Logger2.info(TAG, "Relink onWifiConnectSuccess() called");
        // Router joined: jump to 50 and creep toward 80 over 30 seconds until loginSuccess.
        setProgressNow(50);
        setProgressDeadly(80, 30000);
    }

    @Override
    public void connectFailed() {
        closeProgress();
        DialogUtil.showErrorMsgWithClickFlag(mContext,
                mContext.getString(R.string.reconnect_wifi_failed), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }

    @Override
    public void loginSuccess() {
        // Login done: jump to 80 and creep toward 100 over 15 seconds.
        setProgressNow(80);
        setProgressDeadly(100, 15000);
    }

    @Override
    public void loginFailed() {
        closeProgress();
        DialogUtil.showErrorMsgWithClickFlag(mContext,
                mContext.getString(R.string.reconnect_wifi_failed), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }

    @Override
    public void connectRouteFailed(int code) {
        closeProgress();
        String title;
        String tips;
        if (CONNECT_WIFI_WRONG_PWD == code) {
            title = mContext.getString(R.string.fh_router_wrong_passwd);
            tips = mContext.getString(R.string.fh_pwd_incorrect_tip);
        } else {
            title = mContext.getString(R.string.fh_router_connect_failed);
            tips = mContext.getString(R.string.fh_broken_pipe_tip);
        }
        showConnectWifiFailTipDialog(title, tips);
    }

    @Override
    public void connectRouteSuccess() {
        // Fills the bar within a second, reads the dongle type again, and shows the success dialog
        // after 1.5 seconds, once the one-second fill has finished.
        setProgressDeadly(100, 1000);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                closeProgress();
                DialogUtil.showErrorMsgWithClickFlag(context,
                        getString(R.string.connect_success), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        };
        mConnectRouterConfigPresenter.readDongleType();
        mVGray.postDelayed(runnable, 1500);
    }

    /**
     * @Description 连接路由器失败时的回调
     */


    @Override
    public void onWifiConnectFail() {
        closeProgress();
        DialogUtil.showErrorMsgWithClickFlag(mContext,
                getString(R.string.reconnect_wifi_failed), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }

    @Override
    public void connectSuccess() {

    }

    /**
     * 关闭进度条
     */
    private void closeProgress() {

        // Clears the trusted flag even when no progress dialog exists, and skips dismissing once
        // the activity is destroyed.
        DeviceConfig.setTrustedFlag(false);
        if (!isDestroyed()) {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
        }
    }


    /**
     * @Description 配置wifi失败时的提示窗
     */

    private void showConnectWifiFailTipDialog(String errorTitle, String tips) {
        Logger2.info(TAG, "showConnectWifiFailTipDialog");
       // errorTitle goes into resplve_tip1 and tips into tv_title; the dialog from
       // createConnectDialog is already showing, so its views can be looked up.
       AlertDialog dialog = createConnectDialog();
        final TextView title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tv = (TextView) dialog.findViewById(R.id.resplve_tip1);
        tv.setText(errorTitle);
        title.setText(tips);
    }


    private AlertDialog createConnectDialog() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View content = inflater.inflate(R.layout.dialog_connect_wifi_fail, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyDialog2);
        builder.setView(content).setCancelable(false);
        final AlertDialog dialog = builder.create();

        // show() comes before findViewById because an AlertDialog installs its content view only
        // when first shown, so tv_know would not be found earlier. The dialog is not cancelable,
        // leaving tv_know as the only way to close it.
        dialog.show();
        View tvKnow = dialog.findViewById(R.id.tv_know);
        tvKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }


    /**
     * @Description 以下为显示扫描到的wifi列表
     */

    private void handleWifiDatas(byte[] wifiDatas) {
        // Null or empty data leaves the previous list in place; otherwise the list is cleared
        // first, so an exception from resolveRouter leaves it empty. Either way the adapter is
        // refreshed from wifiList.
        if (wifiDatas != null && wifiDatas.length > 0) {
            wifiList.clear();
            try {
                List<RouterWifi> listOut = mConnectRouterConfigPresenter.resolveRouter(wifiDatas);
                wifiList.addAll(listOut);
            } catch (Exception e) {
                Logger2.logException(TAG, "handleWifiDatas", e);
            }
        }
        mWifiListAdapter.setWifiList(wifiList);
        mWifiListAdapter.notifyDataSetChanged();
    }

    //wifi列表方式和显示头部wifi名称
    private class WifiListAdapter extends BaseAdapter {


        /**
         * Private copy filled by setWifiList, so the activity's wifiList can be cleared and
         * refilled without changing the popup until setWifiList runs again.
         */
        private List<RouterWifi> wifiList;

        public void setWifiList(List<RouterWifi> wifiList) {
            if (this.wifiList == null) {
                this.wifiList = new ArrayList<>();
            }
            this.wifiList.clear();
            this.wifiList.addAll(wifiList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return wifiList == null ? 0 : wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            // getCount reports 0 until setWifiList has run, so the ListView asks for items only
            // after the list exists.
            return wifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WifiListViewHolder holder;
            // View holder pattern: a recycled row reuses the children it looked up when first
            // inflated, stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ConnectRouterConfigActivity.this).inflate(R.layout.pop_win_wifi_item, null, false);
                holder = new WifiListViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.tv_label);
                holder.strengthIcon = (ImageView) convertView.findViewById(R.id.iv_strength);
                holder.line = convertView.findViewById(R.id.view);
                convertView.setTag(holder);
            } else {
                holder = (WifiListViewHolder) convertView.getTag();
            }
            holder.line.setVisibility(View.VISIBLE);
            holder.label.setTextColor(mContext.getResources().getColor(R.color.color_white));

            RouterWifi rw = wifiList.get(position);
            String itemLabel = rw.getWifiName();
            holder.label.setText(itemLabel);

            // 按信号强度(dBm绝对值)选择图标
            int signal = rw.getSignalIntensity();
            // Signal strength is taken as an absolute dBm value, where higher means weaker.
            // Example: -75 gives 75, above 70 but not 80, so rssi_2; -60 gives 60, not above 60,
            // so rssi_4; -105 gives rssi_0. The same variable then holds the chosen drawable id.
            int level = Math.abs(signal);
            if (level > 100) {
                level = R.drawable.ic_small_wifi_rssi_0;
            } else if (level > 80) {
                level = R.drawable.ic_small_wifi_rssi_1;
            } else if (level > 70) {
                level = R.drawable.ic_small_wifi_rssi_2;
            } else if (level > 60) {
                level = R.drawable.ic_small_wifi_rssi_3;
            } else {
                level = R.drawable.ic_small_wifi_rssi_4;
            }

            holder.strengthIcon.setImageResource(level);
            return convertView;
        }

        class WifiListViewHolder {
            public TextView label;
            public ImageView strengthIcon;
            public View line;
        }
    }

    /**
     * @Description 以下为加密方式列表和显示头部加密方式所需
     */

    private class WifiCodeAdapter extends BaseAdapter {
        /**
         * Captures the array present when the adapter is built; getCount and getItem read the
         * field wifiCodes directly, which is the same array because initData runs only once.
         */
        private String[] codes = wifiCodes;

        @Override
        public int getCount() {
            return wifiCodes.length;
        }

        @Override
        public Object getItem(int position) {
            return wifiCodes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WifiCodeViewHolder holder;
            if (convertView == null) {
                holder = new WifiCodeViewHolder();
                convertView = LayoutInflater.from(ConnectRouterConfigActivity.this).inflate(R.layout.pop_win_wifi_item, null, false);
                holder.strengthIcon = (ImageView) convertView.findViewById(R.id.iv_strength);
                holder.label = (TextView) convertView.findViewById(R.id.tv_label);
                holder.line = convertView.findViewById(R.id.view);
                convertView.setTag(holder);
            } else {
                holder = (WifiCodeViewHolder) convertView.getTag();
            }
            holder.line.setVisibility(View.VISIBLE);
            holder.label.setTextColor(mContext.getResources().getColor(R.color.color_white));

            // Reuses the Wi-Fi item layout, so the signal icon is hidden for encryption labels.
            holder.strengthIcon.setVisibility(View.GONE);
            holder.label.setText(codes[position]);
            return convertView;
        }

        class WifiCodeViewHolder {
            ImageView strengthIcon;
            TextView label;
            public View line;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending scan checks and the timeout are removed so none runs against a destroyed screen;
        // the presenter is notified and the activity is popped from ActivityManager.
        SolarApplication.getInstance().setStop(true);
        scanHandler.removeCallbacksAndMessages(null);
        mConnectRouterConfigPresenter.onDestory();
        ActivityManager.getActivityManager().popActivity(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Only the back key writes false to the killed-marker preference; every key still goes
            // on to the default handling.
            PreferencesUtils.getInstance().putBoolean2(DeviceConfig.getKilledMarker(), false);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**********下拉列表显示方式*******************/

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showArrowDireaciton(PopupWindow popupWindow, View anchor, final ImageView mImage) {
        // Shows the up arrow while open; each popup's dismiss listener restores the down arrow.
        // The four-argument showAsDropDown needs API 19, which the TargetApi annotation marks.
        mImage.setImageResource(R.drawable.ic_arrow_top);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(anchor, -5, 0, 5);
    }

    /**
     * Four cases in order: Wi-Fi not on, nothing; popup open, nothing; popup built but hidden,
     * reuse it or report failure if the adapter is empty; otherwise build it once. The reuse path
     * relies on handleWifiDatas having refreshed the adapter already.
     */
    private void showPopupWindow() {
        // 如果wifi开关为关，不显示下拉列表
        if (wifiEnable != 1) {
            Logger2.info(TAG, "wifiEnable != 1 no showPopupWindow");
            return;
        }
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            Logger2.info(TAG, "mPopupWindow.isShowing()");
            return;
        }
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            if (mWifiListAdapter.getCount() == 0) {
                onWifiListErro();
                return;
            }
            showArrowDireaciton(mPopupWindow, mLayoutSsid, mIvSsidDropdown);
            return;
        }

        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_dialog_list_view, null, false);
        ListView expertList = (ListView) contentView.findViewById(R.id.expert_list);
        expertList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RouterWifi item = (RouterWifi) parent.getItemAtPosition(position);
                // Choosing a different network clears the password field, so a password typed for
                // another network is not kept.
                if (!TextUtils.equals(mEtSsid.getText().toString(), item.getWifiName()))
                    mEtPwd.setText("");

                mEtSsid.setText(item.getWifiName());
                // Demo users keep the current encryption mode; for others the scanned encryption
                // code selects the label by index.
                if (!SolarUtils.isDemoUser()) {
                    wifiEntryptMode = (int) item.getWifiEncryption().getCode();

                    if (wifiEntryptMode >= 0 && wifiEntryptMode < wifiCodes.length) {
                        String code = wifiCodes[wifiEntryptMode];
                        mTvEncryptionMode.setText(code);
                    }
                }
                mPopupWindow.dismiss();
            }
        });
        expertList.setAdapter(mWifiListAdapter);
        // The adapter is attached and filled before the empty check, so the check reflects this
        // scan's results.
        mWifiListAdapter.setWifiList(wifiList);
        if (mWifiListAdapter.getCount() == 0) {
            onWifiListErro();
            return;
        }
        // Width matches the SSID field plus its drop-down icon; height is fixed at 300 dp, with
        // the ListView scrolling inside.
        mPopupWindow = new PopupWindow(contentView, mEtSsid.getWidth() + mIvSsidDropdown.getWidth(), SolarUtils.dpToPixels(mContext, 300));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(false);//为false则edittext无法输入
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mIvSsidDropdown.setImageResource(R.drawable.ic_arrow_down);
            }
        });
        showArrowDireaciton(mPopupWindow, mLayoutSsid, mIvSsidDropdown);
    }

    //扫描wifi列表失败时关闭加载动画并提示
    private void onWifiListErro() {
        // Toasts only while the loading dialog is showing, so several failure paths hitting this
        // in a row toast at most once.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            Logger2.info(TAG, "loadingDialog.isShowing()");
            closeDialog();
            Toast.makeText(mContext, R.string.scan_wifi_list, Toast.LENGTH_SHORT).show();
        }
    }


    private void showEncrypt() {
        // A built but hidden popup is reused; the adapter's labels never change after initData, so
        // no refresh is needed.
        if (mPopupWindowForEncrypt != null && !mPopupWindowForEncrypt.isShowing()) {
            mPopupWindowForEncrypt.setFocusable(true);
            showArrowDireaciton(mPopupWindowForEncrypt, mLayoutEntryMode, mIvEncryptionModeTvDropdown);
            return;
        }

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_dialog_list_view, null, false);
        ListView expertList = (ListView) contentView.findViewById(R.id.expert_list);
        expertList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position equals the mode code; 0 is the open entry, so the password row hides.
                if (position == 0) {
                    mRlPwd.setVisibility(View.GONE);
                } else {
                    mRlPwd.setVisibility(View.VISIBLE);
                }
                wifiEntryptMode = position;
                mTvEncryptionMode.setText(wifiCodes[position]);
                mPopupWindowForEncrypt.dismiss();
            }
        });
        encryptAdapter = new WifiCodeAdapter();
        expertList.setAdapter(encryptAdapter);

        // Fixed 200 dp width, with height wrapping the six labels.
        mPopupWindowForEncrypt = new PopupWindow(contentView, SolarUtils.dpToPixels(context, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindowForEncrypt.setOutsideTouchable(true);
        mPopupWindowForEncrypt.setFocusable(false);//为false则edittext无法输入
        mPopupWindowForEncrypt.setBackgroundDrawable(new ColorDrawable());
        mPopupWindowForEncrypt.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mIvEncryptionModeTvDropdown.setImageResource(R.drawable.ic_arrow_down);
            }
        });

        showArrowDireaciton(mPopupWindowForEncrypt, mLayoutEntryMode, mIvEncryptionModeTvDropdown);
    }

    /*
          手指抬起时隐藏软键盘
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Activity.onTouchEvent receives only touches that no view consumed, so lifting a
                // finger on empty space hides the keyboard.
                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                break;
            default:
                Logger2.debug("error", "code cc");
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * @return true: ssid为空  false:ssid不为空
     * @Description wifi名称不能为空
     */

    private boolean pwdCheck() {
        // ssid 不能为空
        if (TextUtils.isEmpty(mEtSsid.getText())) {
            // clickConnect returns on true, before any network comparison or password prompt.
            Toast.makeText(mContext, R.string.fh_select_available_wlan, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "ConnectRouterConfigActivity onPause()");
    }


    /**
     * @Description 以下为开关状态切换 wifi dhcp
     */
    //DHCP开关
    private void switchDHCP() {
        // The unknown -1 is treated like off, so the first tap turns DHCP on.
        if (dhcpType == 0) {
            dhcpType = 1;
            mIvDHCPSwitch.setImageResource(R.drawable.switch_on_fushionhome);
        } else if (dhcpType == 1) {
            dhcpType = 0;
            mIvDHCPSwitch.setImageResource(R.drawable.switch_off_fushionhome);
        } else {
            dhcpType = 1;
            mIvDHCPSwitch.setImageResource(R.drawable.switch_on_fushionhome);
        }
    }

    //wifi开关状态联动
    private void changeStatusWifiEn() {

        // Wi-Fi on enables all seven text fields and then reapplies the DHCP rules, which disable
        // the five address fields again while DHCP is on or unknown; calling changeStatusDHCPEn
        // after the loop keeps that order. Wi-Fi off or unknown disables every field and shows the
        // gray overlay.
        EditText[] views = new EditText[]{mEtSsid, mEtSubnetMask, mEtPwd, mEtSecondaryDns, mEtPrimaryDns, mEtGateWay, mEtIP};
        boolean status = wifiEnable == 1;
        if (wifiEnable == 1) {
            mTvTitleRight.setVisibility(View.VISIBLE);
            mVGray.setVisibility(View.GONE);
            for (EditText view : views) {
                view.setEnabled(true);
            }
            changeStatusDHCPEn();
        } else {
            mTvTitleRight.setVisibility(View.GONE);
            mVGray.setVisibility(View.VISIBLE);

            for (EditText view : views) {
                view.setEnabled(false);
            }
        }

        Logger2.info(TAG, "status :" + status);

        // The encryption label and the SSID drop-down follow the same flag; the encryption
        // drop-down icon is not changed here.
        mTvEncryptionMode.setEnabled(status);
        mIvSsidDropdown.setEnabled(status);
        mIvSsidDropdown.setClickable(status);
    }

    //DHCP状态联动
    private void changeStatusDHCPEn() {

        // views and ivs are index-aligned, so ivs[i] is the delete icon for views[i]; reordering
        // one array means reordering the other.
        EditText[] views = new EditText[]{mEtSubnetMask, mEtSecondaryDns, mEtPrimaryDns, mEtGateWay, mEtIP};
        boolean enable;
        ImageView[] ivs = new ImageView[]{mIvSubnetMaskDelete, mIvSecondaryDNSDelete, mIvPrimaryDNSDelete, mIvGatewayDelete, mIvIpDelete};
        // Only dhcpType 0 makes the address fields editable; 1 and the unknown -1 gray them out
        // and hide all delete icons.
        if (dhcpType == 0) {

            enable = true;

            int textColor = Color.parseColor(DARK);
            mEtIP.setTextColor(textColor);
            mEtSubnetMask.setTextColor(textColor);
            mEtGateWay.setTextColor(textColor);
            mEtPrimaryDns.setTextColor(textColor);
            mEtSecondaryDns.setTextColor(textColor);
            for (int i = 0; i < views.length; i++) {
                String s = views[i].getText().toString();
                if (TextUtils.isEmpty(s)) {
                    ivs[i].setVisibility(View.GONE);
                } else {
                    ivs[i].setVisibility(View.VISIBLE);
                }
            }
        } else {

            enable = false;

            int textColor = Color.parseColor(GRAY);
            mEtIP.setTextColor(textColor);
            mEtSubnetMask.setTextColor(textColor);
            mEtGateWay.setTextColor(textColor);
            mEtPrimaryDns.setTextColor(textColor);
            mEtSecondaryDns.setTextColor(textColor);
            showDelete();
        }
        // setEnabled is called only when the state differs; from changeStatusWifiEn this runs
        // after the enabling loop and can turn the address fields back off.
        for (EditText view : views) {
            if (view.isEnabled() != enable) {
                view.setEnabled(enable);
            }
        }
    }


    /*
            以下部分是控制通讯管理区域
     */
    private void animateClose(final View view) {
        mIvPull.setImageResource(R.drawable.extra_expand_all);
        mTvPull.setText(R.string.expand);
        // Falls back to the current height when the panel was never measured, for example with
        // dongle type 4 where update skips measuring.
        if (mHiddenViewMeasuredHeight == -1) {
            mHiddenViewMeasuredHeight = view.getHeight();
        }
        // The height animates from the stored full height down to 0, and the view is set GONE only
        // when the animation ends, so it shrinks visibly first.
        ValueAnimator va = ViewHeightAnimator.animateHeight(view, mHiddenViewMeasuredHeight, 0);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        va.start();
    }

    private void animateOpen(final View view) {
        mIvPull.setImageResource(R.drawable.extra_roll_back);
        mTvPull.setText(R.string.pack_up);
        // Made visible before animating from 0 up to the stored height, so the growth is drawn.
        view.setVisibility(View.VISIBLE);
        ViewHeightAnimator.animateHeight(view, 0, mHiddenViewMeasuredHeight).start();
    }

    public void setProgressDeadly(int aim, int maxTime) {
        // Creates the helper on first use and shows it with its second line if hidden, then
        // animates the bar to aim over maxTime milliseconds. Example: setProgressDeadly(30, 25000)
        // moves toward 30 over 25 seconds; setProgressNow passes 0 as the time.
        if (null == mAlertDialog) {
            mAlertDialog = DialogUtil.createProgressDialogHelper(mContext);
        }
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
            mAlertDialog.showSecondLine();
        }
        mAlertDialog.animateProgress(aim, maxTime);
    }

    public void setDialogMessage(String message) {
        // Does nothing unless the progress dialog is already showing, so callers set progress
        // before the message.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            return;
        }
        mAlertDialog.setContent(message);
    }


    public void setProgressNow(int aim) {
        setProgressDeadly(aim, 0);
    }

    /**
     * Hides all five delete icons, whatever their text; used when the address fields are not
     * editable.
     */
    private void showDelete() {

        mIvIpDelete.setVisibility(View.GONE);
        mIvSubnetMaskDelete.setVisibility(View.GONE);
        mIvGatewayDelete.setVisibility(View.GONE);
        mIvPrimaryDNSDelete.setVisibility(View.GONE);
        mIvSecondaryDNSDelete.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the password whenever the screen leaves the foreground, so it has to be typed
        // again on return.
        if(mEtPwd!=null){
            mEtPwd.setText("");
        }
    }

}
