/*
 * Runs the wizard step that points the connected device at a management server and brings it
 * online through a Wi-Fi router, a 4G/GPRS dongle or a wired FE dongle. On start it asks the
 * presenter for the device's communication state and picks one connection mode from capability
 * flags and the components found. Each read callback then fills the domain, router, dongle or FE
 * panel and clones the entity into oldConfigEntity as a baseline. When the wizard advances,
 * writeRegisterForNext copies the screen into managementConfigConnEntity, compares it with that
 * baseline, and either moves on at once or sends new settings through the presenter. The presenter
 * reports back through the ManagementConfigView callbacks, which push one shared progress dialog
 * forward and end in a success panel or a failure dialog. A delayed handler message closes out any
 * attempt whose progress dialog is still open after 120 seconds.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.PrivacyStatementActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.utils.DomainNameUtils;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptFileDialog;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ManagementConfigConnEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.presenter.ManagementConfigConnPresenter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.presenter.ManagementConfigConnPresenterImpl;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ManagementConfigView;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.OneKeyStartSettingActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.config.ServerConfig;
import com.huawei.fusionhome.solarmate.entity.RouterWifi;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.util.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Serves both as the tap handler for every control registered in initListener and as the view the
 * presenter reports into, so taps and presenter callbacks read and change the same fields and
 * widgets.
 */
public class ManagementConfigFragment extends OneKeyBaseFragment implements View.OnClickListener, ManagementConfigView {
    private static final String TAG = "ManagementConfigFragment";

    /**
     * Public codes for encryption off (0) and on (1); getDomainInfo writes the same two values to
     * the entity with setEnCrpt.
     */
    public static final int SSL_NO = 0;
    public static final int SSL_OK = 1;

    /**
     * 当前连接设备的连接状态，不能连接任何通信组件;连接4g和GPRS;WIFI Fe
     */
    private static int CANNOT_CONNECT_INTERNET = -1;
    /**
     * Connection-mode codes stored in currentConnectStatus. refreshConnectStatus picks one, and
     * refreshActivity, setStrength, setSignalStrengthType and the result callbacks branch on it;
     * the default of -1 means no usable communication component.
     */
    private static int CONNECT_BY_4G = 1;
    private static int CONNECT_BY_GPRS = 2;
    private static int CONNECT_BY_WIFI = 0;
    private static int CONNECT_BY_FE = 3;
    /**
     * FE_DONGLE_OFFLINE is compared with getFeStatus, so an FE dongle reporting 0 is never chosen
     * as the mode. ROUTER_CANNOT_ACCESS_INTERNET is matched against the errCode of
     * connectManagementFailed to choose the router-without-internet texts.
     */
    private static int FE_DONGLE_OFFLINE = 0;
    private static int ROUTER_CANNOT_ACCESS_INTERNET = 2;
    /**
     * 控制器返回的wifi连接状态结果
     */
    private static int CONNECT_WIFI_FAILED = 32767;
    /**
     * Special values of the router strength reading and of connectRouteFailed's errCode.
     * readInitRouterResult treats 32767, 32766 and 32765 as router not joined and 32764 as joined,
     * setStrength shows the wired icon for 32765 and 32764, and connectRouteFailed picks the
     * wrong-password texts only for 32766.
     */
    private static int CONNECT_WIFI_WRONG_PWD = 32766;
    private static int WIRED_PORT_INSERTION_DETECTED = 32765;
    private static int WIRED_PORT_SUCCESSFULLY_CONNECTED = 32764;


    /**
     * 当前连接状态，默认为无通信组件接入表示
     */
    private int currentConnectStatus = CANNOT_CONNECT_INTERNET;

    /**
     * 是否需要dongle入网，依靠当前设备接入的通信组件而定
     */
    private boolean isNeedDongleConn = false;

    /**
     * 所有登录服务器地址
     */

    private List<String> innerDomainName = new ArrayList<>();

    /**
     * 电网代码
     */
    private int gridCode = -1;

    /**
     * 是否连接成功的标志位
     */
    private boolean ifConnectSuccess = false;

    /**
     * 存储逆变器SSID
     */
    private String inverterSsid = "";

    /**
     * 是否更换了路由器
     */
    private boolean isRouterChange = false;

    /**
     * 是否点击了连接
     */
    private boolean isClickConnect = false;
    /**
     * 延时任务过程弹框
     */
    private DialogUtil.ProgressDialogHelper mAlertDialog;
    /**
     * What codes for progressHandler and statuses for refreshProgress. DEADLY_DISMISS is the
     * overall 120 s timeout message, CHECK_FE_DONGLE_SUCCESS and CHECK_FE_DONGLE_FAIL are the
     * values refreshProgress receives, and CHECK_MANAGEMENT is the delayed message that asks the
     * presenter to poll the server connection.
     */
    private static final int DEADLY_DISMISS = 1;
    private static final int CHECK_FE_DONGLE_SUCCESS = 1;
    private static final int CHECK_FE_DONGLE_FAIL = 2;
    private static final int CHECK_MANAGEMENT = 2;
    /**
     * Row that holds the monitoring switch; refreshDomainInfo hides it when the saved domain is a
     * hard domain, so the switch stays on.
     */
    private RelativeLayout mRlPowerstationListener;
    //网络信息布局
    private RelativeLayout mRlDomainInfo;
    //子域名地址
    private RelativeLayout mRlDomainName;
    //连接逆变器参数布局
    private RelativeLayout mRlDongleConnParam;
    private RelativeLayout mRlRouterConnParam;
    /**
     * Overlay frames; setPowerStationDisable shows them in front of the Wi-Fi, server, 4G and FE
     * panes while monitoring is off, and setPowerStationEnable hides them again.
     */
    private FrameLayout mFmanagementWifiConfig;
    private FrameLayout mFconnectManagementConfig;
    private FrameLayout mFmanagement4GConfig;
    private FrameLayout mFmanagementFeConfig;
    private RelativeLayout mRlFeDongleConnParam;
    //连接成功布局
    private RelativeLayout mRlDongleConnSucc;
    private RelativeLayout mRlRouterConnSucc;
    //拨码开关
    private ImageView mIvPowerStation;
    /**
     * Dongle-enable row, shown with tvSeprate only when isNeedDongleConn is set; mIvDongleState is
     * its switch and enableSwitch unlocks or reloads after the dongle state read.
     */
    private RelativeLayout mRlDongleConnect;
    private ImageView mIvDongleState;
    /**
     * After any setManageConnectStatus call exactly one of these three rows is visible: failed
     * (router not joined), right-failed (router joined, server not reached) and success.
     * checkConnection, writeFeConfig, checkApnChanged and isConnectSuccess read their visibility
     * as the stored connection state.
     */
    private RelativeLayout mRlConnectFailed;
    private RelativeLayout mRlConnectSucess;
    private RelativeLayout mRlConnectRightFailed;
    private RelativeLayout mRlDomainPort;
    private RelativeLayout mRlDomainEncryptTrans;
    //下拉框控件
    private RelativeLayout mRlNetMode;
    private RelativeLayout mRlApnMode;
    private RelativeLayout mRlApnPoint;
    private RelativeLayout mRlApnAccount;
    private RelativeLayout mRlApnNum;
    private RelativeLayout mRlApnPwd;
    private RelativeLayout mRlPinNum;
    //APN分隔线
    private View mVbottomLineApn;
    /**
     * Password row; its visibility decides isNonePwd and isEmptyPwd, and showEncryptTip and
     * showWifiPassWord set it from wifiCode.
     */
    private RelativeLayout tvKeyWord;
    private ImageView mIvDomainNameDrop;
    private ImageView mIvDomainEncryptTrans;
    private ImageView mIvWifiSsidDrop;
    private LinearLayout feParamLayout;
    private ImageView ivDHCP;
    /**
     * Clear buttons of the FE static fields; the text watchers in initView show them only while
     * dhcpType is 0.
     */
    private ImageView ivDelIp, ivDelSubNetMask, ivDelGateway, ivDelPrimaryDns, ivDelSecondaryDns;
    /**
     * FE static address fields; readInitFeDongleResult fills them, writeFeConfig validates them,
     * and the monitoring switch enables or disables them.
     */
    private EditText etIpAddress, etSubNetMask, etGateway, etPrimaryDns, etSecondaryDns;

    private TextView mTvDomainName;
    private TextView mTvJump;
    private TextView mTvDomainProtocol;
    /**
     * Port box; the watcher from initWatcher keeps it a decimal between 0 and 65535 without a
     * leading zero, and choosePort overwrites it for built-in domains.
     */
    private EditText mEtDomainPort;
    private TextView tvSeprate;
    private TextView tvEncryptTip;
    // 已连接4G的服务器IP
    private TextView mT4gIPaddress;
    //下拉框按键
    private ImageView tvDropDown3;
    private ImageView tvDropDown4;
    //SSID
    private ImageView isShowPwd;
    private TextView mTvWifiSsid;
    private TextView connectedIpaddress;
    private TextView maskAdress;
    private TextView gatewayAddress;
    private TextView macAdress;
    private TextView signalStrength;
    private TextView tvWifiSignalStrength;
    private TextView dongleConnectTips;
    private ImageView dropDownListIcon;
    private TextView dropDownListTip;
    private View view;
    //蜂窝网络
    private TextView mTvApnMode;
    private TextView mTvNetMode;
    private TextView mTvApnPoint;
    private TextView mTvApnAccount;
    private TextView mTvApnNum;
    private TextView mTvApnPwd;
    private TextView mTvPinNum;
    /**
     * Network-mode drop-down and its option strings from initNetMode; popWindowProtocolApn and
     * protocolStrsApn below are the APN-mode counterpart from initApnMode.
     */
    private PopupWindow popWindowProtocol;
    private ArrayList<String> protocolStrs;
    private TextView mRnoConnectUnitTip;
    //隐私声明
    private TextView tvPrivacyStatement;
    /**
     * Privacy statement text with the clickable span added by initPrivacy.
     */
    SpannableString spanText;
    private PopupWindow popWindowProtocolApn;
    private ArrayList<String> protocolStrsApn;
    /**
     * Domain chooser, created anew on each tap of the domain name or its drop-down icon.
     */
    private RecommendDomainIPDialog myIpChooseDialog;
    private EditText wifiPasswd;
    /**
     * Shared reference to the current PIN result dialog of setPINStatus; each dialog's OK button
     * dismisses it and sets the field back to null.
     */
    private AlertDialogBuilder myerro;
    private TextWatcher textWatcher;
    /**
     * Country code string that the presenter derives from gridCode; the domain chooser uses it for
     * its recommendations.
     */
    private String grid_Code;

    /**
     * Encryption code of the chosen router, set by refreshRouterInfo and by a pick from the scan
     * list; 0 hides the password row, and getRouterInfo copies the code into the entity.
     */
    private int wifiCode;
    /**
     * Scan-result popup, built once by showPopupWindow and then re-shown; adapter and wifiLists
     * hold the rows it displays.
     */
    private PopupWindow mPopupWindow;
    private AlertDialogBuilder dialog;
    private WifiListAdapter adapter;
    private List<RouterWifi> wifiLists = new ArrayList<>();
    private View mView;
    /**
     * Wizard hook for the next step; only writeRegisterForNext stores it. Every write path that
     * calls it starts from writeRegisterForNext, and the jump link checks it for null.
     */
    private OneKeyBaseFragment.NextResultInterface callback;
    /**
     * Set once any APN or PIN value is confirmed in settingValue; checkApnChanged then rewrites
     * the dongle settings even when the server settings are unchanged.
     */
    private boolean hasSendApnData;

    /**
     * Phone SSID and quoted chosen SSID compared in checkSameRouter.
     */
    String currentWifiName = "";
    String wifiName = "";
    /**
     * Working entity: read callbacks replace it, getDomainInfo and getRouterInfo fill it from the
     * screen, and the presenter writes it. oldConfigEntity is the clone taken at the end of the
     * last read, the baseline for sameDomain and the SSID checks.
     */
    ManagementConfigConnEntity managementConfigConnEntity;

    private ManagementConfigConnPresenter managementConfigConnPresenter;
    /**
     * isshowpintoast is set only when a PIN is submitted and no unlock has succeeded yet;
     * setPINStatus shows its result dialogs only while it is set and then clears it.
     * isUnLockSucess becomes true after an unlock code is reported.
     */
    private boolean isshowpintoast = false;
    private boolean isUnLockSucess = false;

    /**
     * Extra key passed as true to PrivacyStatementActivity from the privacy link.
     */
    private static final String NO_SHOW_TITLE_RIGHT = "undo";
    private ManagementConfigConnEntity oldConfigEntity = new ManagementConfigConnEntity();

    /**
     * Dialog texts filled by getBaseStationFailedReason and read right after by
     * onCheckBaseStationError.
     */
    String tips = "";
    String message = "";
    private int[] mSend = {0, 0, 0, 0, 0, 0};

    /**
     * Order matters: mContext must be set before the presenter and initData, which builds popups
     * from it, and initView must bind the widgets before initListener and initData touch them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.info(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.activity_management_main_config, container, false);
        mContext = (OneKeyStartSettingActivity) getActivity();
        managementConfigConnPresenter = new ManagementConfigConnPresenterImpl(this, mContext);
        managementConfigConnEntity = new ManagementConfigConnEntity();
        initView();
        initListener();
        initData();

        return mView;
    }

    /**
     * Each visit starts with the monitoring switch on and the read flag cleared, shows the wait
     * dialog and asks the presenter for the initial state; readInitInfoResult continues, and
     * refreshActivity closes the dialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger2.info(TAG, "Enter ManagementConfigFragment interface --OnActivityCreated");
        mIvPowerStation.setSelected(true);
        mIvPowerStation.setImageResource(R.drawable.switch_on_fushionhome);
        mReadConnectComplete = false;
        mContext.showProgressDialog();
        managementConfigConnPresenter.readInitInfo();
    }
    /**
     * Builds the privacy link and both drop-downs, then resets the connection flags and the
     * built-in domain list.
     */
    private void initData() {
        initPrivacy();
        initNetMode();
        initApnMode();
        initConnectData();

    }

    /**
     * Set false when reading starts in onActivityCreated and true in refreshActivity once a mode's
     * panel has been drawn.
     */
    private boolean mReadConnectComplete = false;


    private void initView() {
        //隐私声明
        tvPrivacyStatement = mView.findViewById(R.id.tv_privacy_statement);
        //拨码开关
        mRlPowerstationListener = mView.findViewById(R.id.power_station_listner);
        //网络信息布局
        mRlDomainInfo = mView.findViewById(R.id.rl_connect_management_config);
        //连接逆变器参数布局
        mRlDongleConnParam = mView.findViewById(R.id.rl_management_4g_config);
        mRlRouterConnParam = mView.findViewById(R.id.rl_management_wifi_config);
        mRlFeDongleConnParam = mView.findViewById(R.id.rl_management_fe_config);
        //连接成功布局
        mRlDongleConnSucc = mView.findViewById(R.id.rl_management_4g_connect_success);
        mRlRouterConnSucc = mView.findViewById(R.id.rl_management_wifi_connect_success);
        //拨码开关
        mIvPowerStation = mView.findViewById(R.id.switch_power_station_listner);
        mRlDongleConnect = mView.findViewById(R.id.dongle_connect);
        mIvDongleState = mView.findViewById(R.id.dongle_en);
        mRlConnectFailed = mView.findViewById(R.id.connect_failed);
        mRlConnectSucess = mView.findViewById(R.id.connectsucess);
        mRlConnectRightFailed = mView.findViewById(R.id.connect_right_failed);
        //域名地址
        mRlDomainName = mView.findViewById(R.id.fl_field_name);
        mTvDomainName = mView.findViewById(R.id.ipField_name);
        mIvDomainNameDrop = mView.findViewById(R.id.iv_dropdown);
        //域名端口号
        mRlDomainPort = mView.findViewById(R.id.tv_Port);
        mEtDomainPort = mView.findViewById(R.id.et_management_sys_port);
        //域名类型
        mTvDomainProtocol = mView.findViewById(R.id.tv_protocol_list);
        //加密传输
        mRlDomainEncryptTrans = mView.findViewById(R.id.rl_encrypt_trans);
        mIvDomainEncryptTrans = mView.findViewById(R.id.iv_encrypt_switcher);
        //wifi ssid
        mTvWifiSsid = mView.findViewById(R.id.wifi_ssid);
        mIvWifiSsidDrop = mView.findViewById(R.id.iv_wifi_dropdown);
        //显示遮罩布局
        mFmanagementWifiConfig = mView.findViewById(R.id.fl_management_wifi_config);
        mFconnectManagementConfig = mView.findViewById(R.id.fl_connect_management_config);
        mFmanagement4GConfig = mView.findViewById(R.id.fl_management_4g_config);
        mFmanagementFeConfig = mView.findViewById(R.id.fl_fe_config);
        //显示4G布局
        mTvApnPoint = mView.findViewById(R.id.apn_point);
        mRlApnPoint = mView.findViewById(R.id.iv_apnpoint);
        mRlApnAccount = mView.findViewById(R.id.iv_apnaccount);
        mTvApnAccount = mView.findViewById(R.id.apn_account);
        mRlApnNum = mView.findViewById(R.id.iv_apnnum);
        mTvApnNum = mView.findViewById(R.id.apn_num);
        mRlApnPwd = mView.findViewById(R.id.iv_apnpwd);
        mTvApnPwd = mView.findViewById(R.id.apn_pwd);
        //下拉菜单
        mRlApnMode = mView.findViewById(R.id.fl_apn);
        mTvApnMode = mView.findViewById(R.id.apn_mode);
        mRlNetMode = mView.findViewById(R.id.fl_netmode);
        mTvNetMode = mView.findViewById(R.id.net_mode);
        mRlPinNum = mView.findViewById(R.id.iv_pinNum);
        pinLabel = mView.findViewById(R.id.pinNum);
        mTvPinNum = mView.findViewById(R.id.pin_num);
        //APN分隔线
        mVbottomLineApn = mView.findViewById(R.id.bottom_line_apn);
        //温馨提示
        mRnoConnectUnitTip = mView.findViewById(R.id.iv_no_connect_unit_tip);
        mTvJump = mView.findViewById(R.id.jump_tip);
        initTvJump();

        tvSeprate = mView.findViewById(R.id.iv_seprate);
        tvEncryptTip = mView.findViewById(R.id.tv_encrypt_tip);
        tvKeyWord = mView.findViewById(R.id.fl_entrypt);
        wifiPasswd = mView.findViewById(R.id.wifi_psw);
        isShowPwd = mView.findViewById(R.id.iv_showpwd);
        // Each tap flips the password between shown and hidden; the listener keeps its own
        // toggleState, starting at 0 (hidden).
        isShowPwd.setOnClickListener(new View.OnClickListener() {
            int toggleState = 0;

            @Override
            public void onClick(View v) {
                if (toggleState == 0) {
                    wifiPasswd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    isShowPwd.setImageResource(R.drawable.eye_icon);
                    toggleState++;
                } else {
                    wifiPasswd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    isShowPwd.setImageResource(R.drawable.eye_close_icon);
                    toggleState = 0;
                }
                // Changing the input type moves the cursor, so it is put back at the end of the
                // text.
                wifiPasswd.setSelection(wifiPasswd.getText().length());
            }
        });
        mT4gIPaddress = mView.findViewById(R.id.ip_address);
        tvDropDown3 = mView.findViewById(R.id.iv_dropdown3);
        tvDropDown4 = mView.findViewById(R.id.iv_dropdown4);

        mIvPowerStation.setImageResource(R.drawable.switch_on_fushionhome);
        view = mView.findViewById(R.id.top_line_wifi);
        signalStrength = mView.findViewById(R.id.signal_strength);
        connectedIpaddress = mView.findViewById(R.id.connected_ipaddress);
        maskAdress = mView.findViewById(R.id.mask_adress);
        gatewayAddress = mView.findViewById(R.id.gateway_address);
        macAdress = mView.findViewById(R.id.mac_adress);
        tvWifiSignalStrength = mView.findViewById(R.id.tv_wifi_signal_strength);
        dongleConnectTips = mView.findViewById(R.id.dongle_connect_tips);
        dropDownListIcon = mView.findViewById(R.id.iv_pull);
        dropDownListTip = mView.findViewById(R.id.tv_pull);

        ivDHCP = mView.findViewById(R.id.iv_dhcp);
        feParamLayout = mView.findViewById(R.id.ll_fe_param);

        ivDelIp = mView.findViewById(R.id.iv_delete_ip);
        ivDelSubNetMask = mView.findViewById(R.id.iv_delete_yanma);
        ivDelGateway = mView.findViewById(R.id.iv_delete_wangguan);
        ivDelPrimaryDns = mView.findViewById(R.id.iv_delete_dns1);
        ivDelSecondaryDns = mView.findViewById(R.id.iv_delete_dns2);

        etIpAddress = mView.findViewById(R.id.et_ip);
        etSubNetMask = mView.findViewById(R.id.et_yanma);
        etGateway = mView.findViewById(R.id.et_wangguan);
        etPrimaryDns = mView.findViewById(R.id.et_dns1);
        etSecondaryDns = mView.findViewById(R.id.et_dns2);

        // 静态IP（DHCP关闭）时才显示删除按钮
        etIpAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // dhcpType 0 is the static mode where these fields are edited; in any other mode
                // the clear button is left as it is, and the field block is hidden anyway.
                if (dhcpType == 0) {
                    if (!TextUtils.isEmpty(etIpAddress.getText().toString())) {
                        ivDelIp.setVisibility(View.VISIBLE);
                    } else {
                        ivDelIp.setVisibility(View.GONE);
                    }
                }
            }
        });

        etSubNetMask.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as for the IP field, applied to the subnet mask and its clear button;
                // the gateway and DNS watchers below follow it too.
                if (dhcpType == 0) {
                    if (!TextUtils.isEmpty(etSubNetMask.getText().toString())) {
                        ivDelSubNetMask.setVisibility(View.VISIBLE);
                    } else {
                        ivDelSubNetMask.setVisibility(View.GONE);
                    }
                }
            }
        });

        etGateway.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dhcpType == 0) {
                    if (!TextUtils.isEmpty(etGateway.getText().toString())) {
                        ivDelGateway.setVisibility(View.VISIBLE);
                    } else {
                        ivDelGateway.setVisibility(View.GONE);
                    }
                }
            }
        });

        etPrimaryDns.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dhcpType == 0) {
                    if (!TextUtils.isEmpty(etPrimaryDns.getText().toString())) {
                        ivDelPrimaryDns.setVisibility(View.VISIBLE);
                    } else {
                        ivDelPrimaryDns.setVisibility(View.GONE);
                    }
                }
            }
        });

        etSecondaryDns.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (dhcpType == 0) {
                    if (!TextUtils.isEmpty(etSecondaryDns.getText().toString())) {
                        ivDelSecondaryDns.setVisibility(View.VISIBLE);
                    } else {
                        ivDelSecondaryDns.setVisibility(View.GONE);
                    }
                }
            }
        });

    }
    
    
    /**
     * Builds the jump hint: the fh_jump_to_next phrase inside fh_network_conditions becomes a red,
     * underlined link. Example: in a 20-character text where an 8-character phrase starts at 12,
     * pos1 = 12 and pos3 = 20 ≤ pos2 = 20, so the spans cover 12 to 20. If the phrase is absent,
     * indexOf gives -1 and the text is shown without a link.
     */
    private void initTvJump() {
        SpannableStringBuilder manageHintBuilder = new SpannableStringBuilder();
        String breakPoin = getString(R.string.fh_jump_to_next);
        manageHintBuilder.append(getString(R.string.fh_network_conditions));
        ClickableSpan linkSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The link asks for confirmation and then skips the connection step through the
                // wizard callback; the null check covers a tap before writeRegisterForNext has
                // stored it.
                DialogUtil.createConfirmDialog(mContext, null, getString(R.string.fh_jump_warn), getString(R.string.fh_jump_to_next), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onNextResult();
                        }
                    }
                }, null);
            }
        };
        int pos2 = manageHintBuilder.length();
        int pos1 = manageHintBuilder.toString().indexOf(breakPoin);
        int pos3 = pos1 + breakPoin.length();
        if (pos1 >= 0 && pos3 <= pos2) {
            manageHintBuilder.setSpan(linkSpan, pos1, pos3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            manageHintBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), pos1, pos3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            manageHintBuilder.setSpan(new UnderlineSpan(), pos1, pos3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what passes taps on to the ClickableSpan; without it the link
            // text would not react.
            mTvJump.setMovementMethod(LinkMovementMethod.getInstance());
        }
        mTvJump.setText(manageHintBuilder);
    }


    /**
     * Routes all taps to onClick. initWatcher must run before the port box gets textWatcher, since
     * that field is null until then.
     */
    private void initListener() {
        mIvPowerStation.setOnClickListener(this);
        mIvDongleState.setOnClickListener(this);

        //域名地址
        mTvDomainName.setOnClickListener(this);
        mIvDomainNameDrop.setOnClickListener(this);
        // 域名端口号
        initWatcher();
        mEtDomainPort.addTextChangedListener(textWatcher);
        //加密传输
        mIvDomainEncryptTrans.setOnClickListener(this);

        //wifi ssid
        mTvWifiSsid.setOnClickListener(this);
        mIvWifiSsidDrop.setOnClickListener(this);
        //移动连接
        tvDropDown3.setOnClickListener(this);
        tvDropDown4.setOnClickListener(this);

        //下拉菜单
        mTvApnMode.setOnClickListener(this);
        mTvNetMode.setOnClickListener(this);
        mTvPinNum.setOnClickListener(this);
        //显示4G布局
        mTvApnPoint.setOnClickListener(this);
        mTvApnNum.setOnClickListener((this));
        mTvApnAccount.setOnClickListener((this));
        mTvApnPwd.setOnClickListener(this);

        dropDownListTip.setOnClickListener(this);
        dropDownListIcon.setOnClickListener(this);

        // FE_Dongle
        ivDHCP.setOnClickListener(this);
        ivDelIp.setOnClickListener(this);
        ivDelSubNetMask.setOnClickListener(this);
        ivDelGateway.setOnClickListener(this);
        ivDelPrimaryDns.setOnClickListener(this);
        ivDelSecondaryDns.setOnClickListener(this);
    }

    /**
     * First presenter answer. It sets the mode, fills the domain block and then reads the details
     * for that mode; the matching callback (readInitDongleResult, readInitRouterResult or
     * readInitFeDongleResult) ends in refreshActivity. With no usable mode the empty state is
     * drawn right here.
     */
    @Override
    public void readInitInfoResult(ManagementConfigConnEntity managementConfigConnEntity) {
        gridCode = managementConfigConnEntity.getGridCode();
        // Cleared on every fresh read; only the mode-specific result sets it again once router and
        // server both report connected.
        ifConnectSuccess = false;
        refreshConnectStatus(managementConfigConnEntity);
        refreshDomainInfo(managementConfigConnEntity);
        if (CONNECT_BY_4G == currentConnectStatus || CONNECT_BY_GPRS == currentConnectStatus) {
            managementConfigConnPresenter.readDongleInfo();
        } else if (CONNECT_BY_WIFI == currentConnectStatus) {
            managementConfigConnPresenter.readRouterInfo();
        } else if (CONNECT_BY_FE == currentConnectStatus) {
            managementConfigConnPresenter.readFeDongleInfo();
        } else {
            // No component: the 4G-style icon for strength 0 and the router-not-joined row.
            setStrength(0, true);
            setManageConnectStatus(false, false);
            refreshActivity();
        }
        
    }


    /**
     * A domain saved under localToolsNetworkInfo in preferences overrides the one the device
     * reported. If it is a hard domain, the monitoring switch row and the domain block are hidden
     * so the user cannot change it; initDomainInfo still runs so port and encryption are set up.
     */
    private void refreshDomainInfo(ManagementConfigConnEntity item) {
        String localToolsNetworkInfo = PreferencesUtils.getInstance().getString("localToolsNetworkInfo");
        Logger2.info(TAG, "localToolsNetworkInfo:" + localToolsNetworkInfo);
        if (TextUtils.isEmpty(localToolsNetworkInfo)) {
            mRlDomainInfo.setVisibility(View.VISIBLE);
            mRlDomainName.setVisibility(View.VISIBLE);
            initDomainInfo(item);
        } else {
            item.setDomainIP(localToolsNetworkInfo);
            if (isHardDomain(localToolsNetworkInfo)) {
            	mRlPowerstationListener.setVisibility(View.GONE);
                mRlDomainInfo.setVisibility(View.GONE);
                mRlDomainName.setVisibility(View.GONE);
            } else {
                mRlDomainInfo.setVisibility(View.VISIBLE);
                mRlDomainName.setVisibility(View.VISIBLE);
            }
            initDomainInfo(item);
        }
    }

    /**
     * 初始化服务器地址，端口，加密传输
     *
     * @param item
     */
    public void initDomainInfo(ManagementConfigConnEntity item) {
        // An empty domain from the device means none is set: the recommended domain for the grid
        // code is shown, encryption is forced on, and the port and encryption rows are hidden.
        if (item.getDomainIP() == null || "".equals(item.getDomainIP())) {
            Logger2.info(TAG, "Get domain info is null,set default domain name.");
            String gridStr = managementConfigConnPresenter.setCountryEleCode(item.getGridCode());
            String recommendName = DeviceConfig.getDomainName(mContext, gridStr);
            Logger2.info(TAG, "gridCode: " + gridStr + ". recommendName: " + recommendName);
            mTvDomainName.setText(recommendName);
            mIvDomainEncryptTrans.setSelected(true);
            mIvDomainEncryptTrans.setImageResource(R.drawable.switch_on_fushionhome);
            mRlDomainPort.setVisibility(View.GONE);
            mRlDomainEncryptTrans.setVisibility(View.GONE);
            
        } else {
            Logger2.info(TAG, "Domain name:" + item.getDomainIP() + ",port:"
                    + item.getDomainPort() + ",envryptway:" + item.getEnvryptWay());
            mTvDomainName.setText(item.getDomainIP());
            // Integer.MIN_VALUE is shown as an empty port box rather than as a number.
            if (Integer.MIN_VALUE == item.getDomainPort()) {
                mEtDomainPort.setText("");
            } else {
                mEtDomainPort.setText("" + item.getDomainPort());
            }
            Logger2.info(TAG, "getEnvryptWay" + item.getEnvryptWay());
            // The switch follows the device value, 1 on and anything else off; a hard domain then
            // forces it on regardless.
            if (1 == item.getEnvryptWay()) {
                mIvDomainEncryptTrans.setSelected(true);
                mIvDomainEncryptTrans.setImageResource(R.drawable.switch_on_fushionhome);
            } else {
                mIvDomainEncryptTrans.setSelected(false);
                mIvDomainEncryptTrans.setImageResource(R.drawable.switch_off_fushionhome);
            }
            // 硬件域名强制开启加密传输
            if (isHardDomain(item.getDomainIP())) {
                mIvDomainEncryptTrans.setSelected(true);
                mIvDomainEncryptTrans.setImageResource(R.drawable.switch_on_fushionhome);
            }
            ifShowPortAndSSL(item.getDomainIP(), false);
        }
        // choosePort runs last, so a built-in domain replaces the device's port with its fixed
        // port; other domains keep the port set above.
        choosePort(mTvDomainName.getText().toString().trim());
        // Only when the domain block is visible and the domain equals the DomainNameUtils EU
        // constant, a notice dialog appears; the dialog field keeps the reference so its button
        // can close it.
        if ((mRlDomainInfo.getVisibility() == View.VISIBLE) && (DomainNameUtils.EU_FUSIONSOLAR_HUAWEI_COM.equals(mTvDomainName.getText().toString().trim()))) {
          
                dialog = DialogUtil.createChooseDialog(mContext, mContext.getResources().getString(R.string.hind_massage), mContext.getResources().getString(R.string.fh_neteco_move_tip), mContext.getResources().getString(R.string.make_sure), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
           
        }
    }

    /**
     * Router-mode read. Example: strength 32765 is neither failure code, so connectedRouter starts
     * true and is then forced false; 32764 forces true; an ordinary reading such as 3 stays true.
     * The sentinel server IP decides connectManagement, both true marks the link as working, and
     * the clone at the end becomes the baseline for later change checks.
     */
    @Override
    public void readInitRouterResult(ManagementConfigConnEntity managementConfigConnEntity) {
        this.managementConfigConnEntity = managementConfigConnEntity;
        int strengthwifi = managementConfigConnEntity.getStrengthwifi();
        String serverIP = managementConfigConnEntity.getServerIP();
        Logger2.info(TAG, "Router result:" + strengthwifi + ",serverIp:" + serverIP);
        setStrength(strengthwifi, false);
        boolean connectedRouter = strengthwifi != CONNECT_WIFI_FAILED && strengthwifi != CONNECT_WIFI_WRONG_PWD;
        // 服务器IP为"ff ff ff ff"表示未连接管理系统
        boolean connectManagement = !"ff ff ff ff".equals(serverIP);
        if (strengthwifi == WIRED_PORT_INSERTION_DETECTED) {
            connectedRouter = false;
        } else if (strengthwifi == WIRED_PORT_SUCCESSFULLY_CONNECTED) {
            connectedRouter = true;
        }
        setManageConnectStatus(connectedRouter, connectManagement);
        if (connectedRouter && connectManagement) {
            ifConnectSuccess = true;
        }
        refreshRouterInfo(managementConfigConnEntity);
        refreshActivity();
        oldConfigEntity = managementConfigConnEntity.cloneIt();
    }

    /**
     * FE read: the DHCP switch and the five address fields come from the entity through
     * SolarUtils.parseMonth. The router row is forced to joined, so only the server IP decides
     * between the success and right-failed rows. setStrength(-1) still gets the wired icon because
     * the mode is FE.
     */
    @Override
    public void readInitFeDongleResult(ManagementConfigConnEntity managementConfigConnEntity) {
        this.managementConfigConnEntity = managementConfigConnEntity;
        updateDhcpLayout(managementConfigConnEntity.getDhcpStatus());
        etIpAddress.setText(SolarUtils.parseMonth(managementConfigConnEntity.getIpAddress()));
        etSubNetMask.setText(SolarUtils.parseMonth(managementConfigConnEntity.getSubnetMask()));
        etGateway.setText(SolarUtils.parseMonth(managementConfigConnEntity.getGatewayAddress()));
        etPrimaryDns.setText(SolarUtils.parseMonth(managementConfigConnEntity.getPrimaryDns()));
        etSecondaryDns.setText(SolarUtils.parseMonth(managementConfigConnEntity.getSecondaryDns()));
        String serverIP = managementConfigConnEntity.getServerIP();
        boolean connectManagement = !"ff ff ff ff".equals(serverIP);
        Logger2.info(TAG, "readInitFeDongleResult: serverIp:" + serverIP);
        setManageConnectStatus(true, connectManagement);
        setStrength(-1, false);
        refreshActivity();
        oldConfigEntity = managementConfigConnEntity.cloneIt();
    }

    /**
     * 4G/GPRS read: a 4G strength of 0 counts as not connected. getDomainInfo runs before the
     * clone, so oldConfigEntity already carries the domain, port and encryption flag as shown on
     * screen, which sameDomain compares later.
     */
    @Override
    public void readInitDongleResult(ManagementConfigConnEntity managementConfigConnEntity) {
        this.managementConfigConnEntity = managementConfigConnEntity;
        Logger2.info(TAG, "Dongle result:" + managementConfigConnEntity.getStrength4G() + ",serverIp:" + managementConfigConnEntity.getServerIP());
        setStrength(managementConfigConnEntity.getStrength4G(), true);
        boolean connectedRouter = managementConfigConnEntity.getStrength4G() != 0;
        boolean connectManagement = !"ff ff ff ff".equals(managementConfigConnEntity.getServerIP());
        setManageConnectStatus(connectedRouter, connectManagement);
        if (connectedRouter && connectManagement) {
            ifConnectSuccess = true;
        }
        refreshDongleInfo(managementConfigConnEntity);
        apnSeperateShow();
        refreshActivity();
        getDomainInfo();
        oldConfigEntity = managementConfigConnEntity.cloneIt();
    }

    /**
     * APN分隔线显示规则
     */
    private void apnSeperateShow() {
        // The separator under the APN mode row shows only when that row and at least one of the
        // network-mode or PIN rows are visible. Example: APN shown, network mode hidden, PIN shown
        // gives visible; APN shown with both others hidden gives gone.
        boolean isShowApnMode = mRlApnMode.getVisibility() == View.VISIBLE;
        boolean isNetworkModeShow = mRlNetMode.getVisibility() == View.VISIBLE;
        boolean isShowPinNumShow = mRlPinNum.getVisibility() == View.VISIBLE;
        if (isShowApnMode && (isNetworkModeShow || isShowPinNumShow)) {
            mVbottomLineApn.setVisibility(View.VISIBLE);
        } else {
            mVbottomLineApn.setVisibility(View.GONE);
        }
    }
    /**
     * 刷新dongle布局
     *
     * @param managementConfigConnEntity
     */
    private void refreshDongleInfo(ManagementConfigConnEntity managementConfigConnEntity) {
        // APN mode 1 shows the four custom APN rows and any other mode hides them. The
        // network-mode and PIN rows appear only when the entity flags them; a visible PIN row
        // starts a PIN status read whose answer arrives in setPINStatus.
        mTvApnAccount.setText(managementConfigConnEntity.getSimAccount());
        mTvApnPoint.setText(managementConfigConnEntity.getSimPoint());
        mTvApnNum.setText(managementConfigConnEntity.getSimNum());
        mRlApnMode.setVisibility(View.VISIBLE);
        //设置手动，显示配置命名
        if (managementConfigConnEntity.getApnMode() == 1) {
            displayApnMode(managementConfigConnEntity.getApnMode());
            mRlApnAccount.setVisibility(View.VISIBLE);
            mRlApnNum.setVisibility(View.VISIBLE);
            mRlApnPoint.setVisibility(View.VISIBLE);
            mRlApnPwd.setVisibility(View.VISIBLE);
        } else {
            displayApnMode(managementConfigConnEntity.getApnMode());
            mRlApnAccount.setVisibility(View.GONE);
            mRlApnNum.setVisibility(View.GONE);
            mRlApnPoint.setVisibility(View.GONE);
            mRlApnPwd.setVisibility(View.GONE);
        }
        if (managementConfigConnEntity.isShowNetworkMode()) {
            displayNetMode(managementConfigConnEntity.getNetMode());
            mRlNetMode.setVisibility(View.VISIBLE);
        } else {
            mRlNetMode.setVisibility(View.GONE);
        }
        if (managementConfigConnEntity.isShowPinNum()) {
            mRlPinNum.setVisibility(View.VISIBLE);
            managementConfigConnPresenter.readPINCheckStatus();
        } else {
            mRlPinNum.setVisibility(View.GONE);
        }
    }


    /**
     * 根据获取的信息，检测出当前的连接类型
     */
    private void refreshConnectStatus(ManagementConfigConnEntity managementConfigConnEntity) {
        // With both bridging and dongles supported the priority is 4G, GPRS, Wi-Fi component, then
        // an online FE dongle; if none is found the mode falls back to Wi-Fi and isNeedDongleConn
        // offers the dongle switch. Bridging only gives Wi-Fi. Dongle only uses the same priority,
        // an offline FE dongle gives Wi-Fi, and no component gives -1. Neither capability gives
        // -1.
        Logger2.info(TAG, "GlobalConstants.ifSupportSTA():" + DeviceConfig.isSupportSta()
                + ";GlobalConstants.ifSupportDongle():" + DeviceConfig.hasFlagsEAnyBit9To12());
        Logger2.info(TAG, "isFourGExist:" + managementConfigConnEntity.isFourGExist()
                + ";isGprsExist:" + managementConfigConnEntity.isGPRSExist()
                + ";isWifiExist:" + managementConfigConnEntity.isWifiExist()
                + ";isFeExist:" + managementConfigConnEntity.isFeExist());
        if (DeviceConfig.isSupportSta() && DeviceConfig.hasFlagsEAnyBit9To12()) {//既可以桥接又可以dongle入网
            if (managementConfigConnEntity.isFourGExist()) {
                currentConnectStatus = CONNECT_BY_4G;
            } else if (managementConfigConnEntity.isGPRSExist()) {
                currentConnectStatus = CONNECT_BY_GPRS;
            } else if (managementConfigConnEntity.isWifiExist()) {
                currentConnectStatus = CONNECT_BY_WIFI;
            } else if (managementConfigConnEntity.isFeExist() && managementConfigConnEntity.getFeStatus() != FE_DONGLE_OFFLINE) {
                currentConnectStatus = CONNECT_BY_FE;
            } else {
                currentConnectStatus = CONNECT_BY_WIFI;
                isNeedDongleConn = true;
            }
        } else if (DeviceConfig.isSupportSta() && !DeviceConfig.hasFlagsEAnyBit9To12()) {//仅仅可以桥接入网
            currentConnectStatus = CONNECT_BY_WIFI;
        } else if (!DeviceConfig.isSupportSta() && DeviceConfig.hasFlagsEAnyBit9To12()) {//仅仅可以dongle入网
            if (managementConfigConnEntity.isFourGExist()) {
                currentConnectStatus = CONNECT_BY_4G;
            } else if (managementConfigConnEntity.isGPRSExist()) {
                currentConnectStatus = CONNECT_BY_GPRS;
            } else if (managementConfigConnEntity.isWifiExist()) {
                currentConnectStatus = CONNECT_BY_WIFI;
            } else if (managementConfigConnEntity.isFeExist()) {
                if (managementConfigConnEntity.getFeStatus() != FE_DONGLE_OFFLINE) {
                    currentConnectStatus = CONNECT_BY_FE;
                } else {
                    currentConnectStatus = CONNECT_BY_WIFI;
                }
            } else {
                currentConnectStatus = CANNOT_CONNECT_INTERNET;
            }
        } else {//不能连接任何外部组件
            currentConnectStatus = CANNOT_CONNECT_INTERNET;
        }
        Logger2.info(TAG, "currentConnectStatus:" + currentConnectStatus);
    }


    /**
     * Shows the router SSID with its encryption, clears any typed password, and keeps the inverter
     * SSID for the log line in checkSameRouter.
     */
    private void refreshRouterInfo(ManagementConfigConnEntity item) {
        mTvWifiSsid.setText(item.getCurrentSsid());
        Logger2.info(TAG, "getCurrentSsid" + item.getCurrentSsid());
        wifiCode = item.getWifiEncryption();
        showEncryptTip(item.getCurrentSsid());
        wifiPasswd.setText("");
        inverterSsid = item.getInverterSSID();
    }

    /**
     * No SSID hides both the password row and the tip; otherwise showWifiPassWord chooses between
     * them by wifiCode.
     */
    private void showEncryptTip(String currSsid) {
        if (TextUtils.isEmpty(currSsid)) {
            tvKeyWord.setVisibility(View.GONE);
            tvEncryptTip.setVisibility(View.GONE);
        } else {
            tvKeyWord.setVisibility(View.VISIBLE);
            tvEncryptTip.setVisibility(View.GONE);
            showWifiPassWord();
        }
    }

    private void showWifiPassWord() {
        // wifiCode 0 swaps the password row for tvEncryptTip; with the row gone, isNonePwd is true
        // and isEmptyPwd false, so no empty-password prompt appears.
        if (wifiCode == 0) {
            tvKeyWord.setVisibility(View.GONE);
            tvEncryptTip.setVisibility(View.VISIBLE);
        } else {
            tvEncryptTip.setVisibility(View.GONE);
            tvKeyWord.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Marks the read as done and shows only the parameter panel of the chosen mode; success panels
     * stay hidden until a connection completes in this visit. For 4G/GPRS the parameter panel is
     * hidden when the link already works, and with no mode the no-component tip appears. It closes
     * the wait dialog opened by onActivityCreated or enableSwitch.
     */
    private void refreshActivity() {
        mReadConnectComplete = true;
        if (CONNECT_BY_FE == currentConnectStatus) {
            Logger2.info(TAG, "refreshActivity FEdongle connect");
            mRlFeDongleConnParam.setVisibility(View.VISIBLE);
            mRlRouterConnParam.setVisibility(View.GONE);
            mRlDongleConnParam.setVisibility(View.GONE);
            mRlRouterConnSucc.setVisibility(View.GONE);
            mRlDongleConnSucc.setVisibility(View.GONE);
        } else if (CONNECT_BY_WIFI == currentConnectStatus) {
            Logger2.info(TAG, "Connected via WIFI!");
            mRlRouterConnParam.setVisibility(View.VISIBLE);
            mRlDongleConnParam.setVisibility(View.GONE);
            mRlRouterConnSucc.setVisibility(View.GONE);
            mRlDongleConnSucc.setVisibility(View.GONE);
            mRlFeDongleConnParam.setVisibility(View.GONE);
            if (isNeedDongleConn) {//如果不能连接任何一种通信组件需要控制器入网，那么需要显示本dongle视图
                mRlDongleConnect.setVisibility(View.VISIBLE);
                tvSeprate.setVisibility(View.VISIBLE);
            } else {
                mRlDongleConnect.setVisibility(View.GONE);
                tvSeprate.setVisibility(View.GONE);
            }
        } else if (CONNECT_BY_4G == currentConnectStatus || CONNECT_BY_GPRS == currentConnectStatus) {
            Logger2.info(TAG, "Connected via 4G and GPRS!");
            if (ifConnectSuccess) {
                mRlDongleConnParam.setVisibility(View.GONE);
            } else {
                Logger2.info(TAG, "4G and GPRS connection failed!");
                mRlDongleConnParam.setVisibility(View.VISIBLE);
            }
            mRlRouterConnParam.setVisibility(View.GONE);
            mRlRouterConnSucc.setVisibility(View.GONE);
            mRlDongleConnSucc.setVisibility(View.GONE);
            mRlFeDongleConnParam.setVisibility(View.GONE);
        } else {
            Logger2.info(TAG, "No communication component access!");
            mRlRouterConnParam.setVisibility(View.GONE);
            mRlDongleConnParam.setVisibility(View.GONE);
            mRlRouterConnSucc.setVisibility(View.GONE);
            mRlDongleConnSucc.setVisibility(View.GONE);
            mRlFeDongleConnParam.setVisibility(View.GONE);
            mRnoConnectUnitTip.setVisibility(View.VISIBLE);
        }
        mContext.closeProgressDialog();
    }


    /**
     * One dispatcher for all taps, keyed by view id; ids not listed fall through without effect.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_dropdown3 || id == R.id.apn_mode) {//apn模式
            // The pop-ups are non-focusable with outside touch enabled, so the isShowing check
            // just ignores a second tap while one is open.
            if (!popWindowProtocolApn.isShowing())
                popWindowProtocolApn.showAsDropDown(mTvApnMode, 0, 0, 5);
        } else if (id == R.id.iv_dropdown4 || id == R.id.net_mode) {//网络模式
            if (!popWindowProtocol.isShowing())
                popWindowProtocol.showAsDropDown(mTvNetMode, 0, 0, 5);
        } else if (id == R.id.iv_dropdown || id == R.id.ipField_name) {//域名地址
            // Domain chooser: the country code for the grid code drives its recommendations, and
            // OK validates the entry before anything on this page changes.
            grid_Code = managementConfigConnPresenter.setCountryEleCode(gridCode);
            Logger2.info(TAG, "gridCode" + gridCode);
            Logger2.info(TAG, "getPackageName :" + mContext.getPackageName());
            myIpChooseDialog = new RecommendDomainIPDialog(mContext, R.style.MyDialog);
            myIpChooseDialog.setDialogData(mTvDomainName.getText().toString().trim(), grid_Code);
            myIpChooseDialog.getTextok().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String stripQuery = myIpChooseDialog.getEditip().getText().toString();
                    Logger2.info(TAG, "strIp" + stripQuery);
                    // The EU constant closes the chooser and shows the notice dialog, then
                    // validation below still runs on the same text.
                    if (DomainNameUtils.EU_FUSIONSOLAR_HUAWEI_COM.equals(stripQuery)) {
                        myIpChooseDialog.dismiss();
                        dialog = DialogUtil.createChooseDialog(mContext, mContext.getResources().getString(R.string.hind_massage), mContext.getResources().getString(R.string.fh_neteco_move_tip), mContext.getResources().getString(R.string.make_sure), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                    // An invalid domain only shows a toast and returns, leaving the shown domain,
                    // port and rows unchanged.
                    if (!SolarUtils.isValidDomain(stripQuery)) {
                        Toast.makeText(mContext, getResources().getString(R.string.please_input_right_address), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Apply order: fixed port for built-in domains, the new text,
                    // portAndTransListener (which sets the port again for known domains), then row
                    // visibility, where the getBrNetecoDomainName domain also asks about turning
                    // encryption off; setSp is called on the chooser before it closes.
                    choosePort(stripQuery);
                    mTvDomainName.setText(stripQuery);
                    portAndTransListener(stripQuery);
                    ifShowPortAndSSL(stripQuery, true);

                    myIpChooseDialog.setSp();
                    myIpChooseDialog.dismiss();
                }
            });
            myIpChooseDialog.show();
        } else if (id == R.id.wifi_ssid || id == R.id.iv_wifi_dropdown) {//选择wifi
            // Wi-Fi scan: the wait dialog stays until onWifiListSuccess or onWifiListError closes
            // it.
            mContext.showProgressDialog();
            managementConfigConnPresenter.startScanWifi();
        } else if (id == R.id.apn_point) {//接入点
            // The APN rows open settingValue with type codes 1 to 4 and the current text; only the
            // password dialog (type 4) passes true for isEmptyValue.
            settingValue(1, getString(R.string.access_point_label), ((TextView) mView.findViewById(R.id.apn_point)).getText().toString(), null, false);
        } else if (id == R.id.apn_num) {//接入号
            settingValue(2, getString(R.string.access_point_number), ((TextView) mView.findViewById(R.id.apn_num)).getText().toString(), null, false);
        } else if (id == R.id.apn_account) {//接入用户
            settingValue(3, getString(R.string.access_point_user), ((TextView) mView.findViewById(R.id.apn_account)).getText().toString(), null, false);
        } else if (id == R.id.apn_pwd) {//接入密码
            settingValue(4, getString(R.string.access_point_pass), ((TextView) mView.findViewById(R.id.apn_pwd)).getText().toString(), null, true);
        } else if (id == R.id.iv_encrypt_switcher) {//加密传输开关
            // Turning encryption off needs confirmation through showCloseEntryptDialog; turning it
            // on takes effect at once.
            if (mIvDomainEncryptTrans.isSelected()) {
                showCloseEntryptDialog();
            } else {
                mIvDomainEncryptTrans.setSelected(true);
                mIvDomainEncryptTrans.setImageResource(R.drawable.switch_on_fushionhome);
            }
        } else if (id == R.id.switch_power_station_listner) {//电站是否自己监控
            if (mIvPowerStation.isSelected()) {
                setPowerStationDisable();
            } else {
                setPowerStationEnable();
            }
        } else if (id == R.id.dongle_en) {
            // The dongle switch is shown on and locked while the presenter reads the dongle state;
            // enableSwitch later unlocks it or reloads the page.
            mIvDongleState.setImageResource(R.drawable.switch_on_fushionhome);
            mIvDongleState.setClickable(false);
            mIvDongleState.setEnabled(false);
            managementConfigConnPresenter.readDongleStaus();
        } else if (id == R.id.iv_dhcp) {
            switchDHCP();
        } else if (id == R.id.iv_delete_ip) {
            etIpAddress.setText("");
        } else if (id == R.id.iv_delete_yanma) {
            etSubNetMask.setText("");
        } else if (id == R.id.iv_delete_wangguan) {
            etGateway.setText("");
        } else if (id == R.id.iv_delete_dns1) {
            etPrimaryDns.setText("");
        } else if (id == R.id.iv_delete_dns2) {
            etSecondaryDns.setText("");
        }
    }


    /**
     * Device DHCP status: 0 shows the static fields with the switch off, 1 hides them with the
     * switch on, and anything else hides them with a waiting icon. It also sets dhcpType, which
     * the watchers, switchDHCP and writeFeConfig read.
     */
    public void updateDhcpLayout(int dhcpStatus) {
        Logger2.info(TAG, "updateDhcpLayout  dhcpStatus = " + dhcpStatus);
        dhcpType = dhcpStatus;
        if (dhcpStatus == 0) {
            feParamLayout.setVisibility(View.VISIBLE);
            ivDHCP.setImageResource(R.drawable.switch_off_fushionhome);
        } else if (dhcpStatus == 1) {
            feParamLayout.setVisibility(View.GONE);
            ivDHCP.setImageResource(R.drawable.switch_on_fushionhome);
        } else {
            feParamLayout.setVisibility(View.GONE);
            ivDHCP.setImageResource(R.drawable.switch_wait_fushionhome);
        }
    }

    /**
     * -1 until the FE read arrives; writeFeConfig treats any value other than 1 as static and
     * checks the fields.
     */
    private int dhcpType = -1;

    /**
     * Local toggle only; nothing is sent until writeFeConfig. 0 becomes 1, 1 becomes 0, and an
     * unknown value such as -1 becomes 1.
     */
    private void switchDHCP() {
        Logger2.info(TAG, "switchDHCP dhcpType = " + dhcpType);
        if (dhcpType == 0) {
            dhcpType = 1;
            ivDHCP.setImageResource(R.drawable.switch_on_fushionhome);
            feParamLayout.setVisibility(View.GONE);
        } else if (dhcpType == 1) {
            dhcpType = 0;
            feParamLayout.setVisibility(View.VISIBLE);
            ivDHCP.setImageResource(R.drawable.switch_off_fushionhome);
        } else {
            dhcpType = 1;
            feParamLayout.setVisibility(View.GONE);
            ivDHCP.setImageResource(R.drawable.switch_on_fushionhome);
        }
    }

    /**
     * 关闭加密传输弹框
     */
    private void showCloseEntryptDialog() {
        // Confirm sets the switch off; the cancel listener sets it back on, which matters when
        // ifShowPortAndSSL opens this dialog after the getBrNetecoDomainName domain is chosen.
        DialogUtil.createConfirmDialog(mContext, getResources().getString(R.string.fh_turning_off_encrypt_tip), " ", null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIvDomainEncryptTrans.setSelected(false);
                mIvDomainEncryptTrans.setImageResource(R.drawable.switch_off_fushionhome);
                Logger2.info(TAG, "User confirms to turn off encrypted transmission!");
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIvDomainEncryptTrans.setSelected(true);
                mIvDomainEncryptTrans.setImageResource(R.drawable.switch_on_fushionhome);
            }
        });
    }


    /**
     * @param currentDomainIP 当前域名
     * @param needMsgTip      是否需要弹框提示
     */
    private void ifShowPortAndSSL(final String currentDomainIP, boolean needMsgTip) {
        // Hard domains hide the port and encryption rows and force encryption on. Other domains
        // show the encryption row; the getBrNetecoDomainName domain hides only the port row and,
        // when needMsgTip is true, asks about turning encryption off, while any other domain shows
        // the port row.
        if (!isHardDomain(currentDomainIP)) {
            if (ServerConfig.getBrNetecoDomainName().equals(currentDomainIP)) {
                mRlDomainPort.setVisibility(View.GONE);
                if (needMsgTip) {
                    showCloseEntryptDialog();
                }
            } else {
                mRlDomainPort.setVisibility(View.VISIBLE);
            }
            mRlDomainEncryptTrans.setVisibility(View.VISIBLE);
        } else {
            mRlDomainPort.setVisibility(View.GONE);
            mRlDomainEncryptTrans.setVisibility(View.GONE);
            mIvDomainEncryptTrans.setSelected(true);
            mIvDomainEncryptTrans.setImageResource(R.drawable.switch_on_fushionhome);
        }
    }

    /**
     * A domain DeviceConfig knows, except the getBrNetecoDomainName domain; that one returns false
     * even though it is known, so its encryption stays user-controlled.
     */
    private boolean isHardDomain(String currentDomainIP) {
        return DeviceConfig.isKnownDomain(currentDomainIP) && !ServerConfig.getBrNetecoDomainName().equals(currentDomainIP);
    }

    /**
     * Monitoring off: overlays cover every configuration pane and the FE fields and password
     * cursor are disabled; writeRegisterForNext then skips all writes and only calls sendFieldName
     * before moving on.
     */
    private void setPowerStationDisable() {
        mIvPowerStation.setSelected(false);
        mIvPowerStation.setImageResource(R.drawable.switch_off_fushionhome);
        mFconnectManagementConfig.setVisibility(View.VISIBLE);
        wifiPasswd.setCursorVisible(false);
        mFmanagementWifiConfig.setVisibility(View.VISIBLE);
        mFmanagement4GConfig.setVisibility(View.VISIBLE);
        mFconnectManagementConfig.bringToFront();
        mFmanagementWifiConfig.bringToFront();
        mFmanagement4GConfig.bringToFront();
        mFmanagementFeConfig.setVisibility(View.VISIBLE);
        mFmanagementFeConfig.bringToFront();

        etIpAddress.setEnabled(false);
        etSubNetMask.setEnabled(false);
        etGateway.setEnabled(false);
        etPrimaryDns.setEnabled(false);
        etSecondaryDns.setEnabled(false);

    }

    /**
     * Monitoring on: reverses setPowerStationDisable, hiding the overlays and enabling the FE
     * fields and password cursor again.
     */
    private void setPowerStationEnable() {
        mIvPowerStation.setSelected(true);
        mIvPowerStation.setImageResource(R.drawable.switch_on_fushionhome);
        mFmanagement4GConfig.setVisibility(View.GONE);
        wifiPasswd.setCursorVisible(true);
        mFmanagementWifiConfig.setVisibility(View.GONE);
        mFconnectManagementConfig.setVisibility(View.GONE);
        mFmanagementFeConfig.setVisibility(View.GONE);

        etIpAddress.setEnabled(true);
        etSubNetMask.setEnabled(true);
        etGateway.setEnabled(true);
        etPrimaryDns.setEnabled(true);
        etSecondaryDns.setEnabled(true);
    }

    /**
     * Answer to the dongle-enable read. true locks the switch, hides the tip and reruns the whole
     * initial read with a wait dialog; false shows the tip and lets the user try the switch again.
     */
    @Override
    public void enableSwitch(boolean enable) {
        if (enable) {
            mIvDongleState.setImageResource(R.drawable.switch_nocheck_fushionhome);
            mIvDongleState.setClickable(false);
            mIvDongleState.setEnabled(false);
            dongleConnectTips.setVisibility(View.GONE);
            mContext.showProgressDialog();
            managementConfigConnPresenter.readInitInfo();
        } else {
            dongleConnectTips.setVisibility(View.VISIBLE);
            mIvDongleState.setClickable(true);
            mIvDongleState.setEnabled(true);
            mIvDongleState.setImageResource(R.drawable.switch_off_fushionhome);
        }
    }

    /**
     * Progress is set to 30 and animates to 50 over 40 s while the reconnect runs.
     */
    @Override
    public void onStartReConnect() {
        Logger2.info(TAG, "onStartReConnect() called");
        dialog(30);
        setProgressDeadly(50, 40000);
    }

    /**
     * wifi（4G，GPRS）入网控制器端口更改
     *
     * @param currentDomain
     */
    public void choosePort(String currentDomain) {
        // Fixed ports for built-in domains: the Eu, Au and Br domains get 27250; the
        // IntlFusionSolar and Cn domains get 27250 on dongle-only devices and 16101 otherwise; the
        // getLocusDomainName domain gets 55555 and MODBUS in the protocol label. Any other domain
        // leaves the port box untouched.
        if (currentDomain.equals(ServerConfig.getEuNetecoDomainName())
                || currentDomain.equals(ServerConfig.getAuNetecoDomainName())
                || currentDomain.equals(ServerConfig.getBrNetecoDomainName())) {
            mEtDomainPort.setText("27250");
            
        } else if (currentDomain.equals(ServerConfig.getIntlFusionSolarDomainName())
                || currentDomain.equals(ServerConfig.getCnNetecoDomainName())) {
            if (DeviceConfig.hasFlagsEAnyBit9To12() && !DeviceConfig.isSupportSta()) {
                mEtDomainPort.setText("27250");
            } else {
                mEtDomainPort.setText("16101");
            }
        }else if (currentDomain.equals(ServerConfig.getLocusDomainName())) {
            mEtDomainPort.setText("55555");
            mTvDomainProtocol.setText("MODBUS");
        }
    }

    /**
     * 写入wifi配置
     */
    private void writeWifiConfig() {
        // Wi-Fi path entry: an SSID and a port are required. A direct connection skips the
        // same-router check and goes straight to checkConnection.
        Logger2.info(TAG, "writeWifiConfig() called");
        if (TextUtils.isEmpty(mTvWifiSsid.getText().toString().trim())) {
            Toast.makeText(mContext, getString(R.string.fh_select_available_wlan), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mEtDomainPort.getText().toString())) {
            Toast.makeText(mContext, getString(R.string.mg_port_not_null), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isDirectConnection()) {
            checkSameRouter();
        } else {
            checkConnection();
        }

    }

    /**
     * WifiManager returns the phone's SSID in quotes, so the chosen SSID is quoted before
     * comparing: choosing Home gives "Home". A match goes on to checkConnection. Otherwise the
     * user confirms, isRouterChange is set, and a successful send later ends in backToHome instead
     * of a reconnect.
     */
    private void checkSameRouter() {
        WifiManager wifiManager = (WifiManager)
                mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        currentWifiName = wifiManager.getConnectionInfo()
                .getSSID().trim();
        wifiName = "\"" + mTvWifiSsid.getText().toString().trim() + "\"";
        Logger2.info(TAG, ";config wifiName:" + wifiName + ";inverterSsid:" + inverterSsid);
        if (wifiName.equals(currentWifiName)) {
            checkConnection();
        } else {
            DialogUtil.showTwoButtonDialog(mContext, "", getString(R.string.access_wifi_change), "", "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isRouterChange = true;
                    dialog(3);
                    writeWifiConfigNew(true);
                }
            }, null);
        }
    }

    /**
     * Picks the write by the visible status row: router not joined goes to checkPwdToLink, router
     * joined but no server goes to checkSsidToLink, and success goes to checkDomainToLink. With
     * none of the rows visible nothing is sent.
     */
    private void checkConnection() {
        //连接失败
        Logger2.info(TAG, "checkConnection() called");
        if (mRlConnectFailed.getVisibility() == View.VISIBLE) {
            checkPwdToLink();
            //未连接成功
        } else if (mRlConnectRightFailed.getVisibility() == View.VISIBLE) {
            checkSsidToLink();
            //成功
        } else if (mRlConnectSucess.getVisibility() == View.VISIBLE) {
            checkDomainToLink();
        }
    }

    /**
     * ssid相同、未输入密码且域名相同时
     * 直接下一步
     */
    private void checkDomainToLink() {
        // Same SSID, no new password and same server settings move on without writing. Otherwise
        // writeToLink gets false only when SSID and password are unchanged but the server settings
        // differ, so only the server part is written; any router change writes both, e.g. a new
        // SSID gives true.
        Logger2.info(TAG, "checkDomainToLink() called");
        boolean sameSsid = oldConfigEntity.getCurrentSsid().equals(managementConfigConnEntity.getCurrentSsid());
        if (sameSsid && isNonePwd() && sameDomain()) {
            callback.onNextResult();
        } else {
            writeToLink(!(sameSsid && isNonePwd() && !sameDomain()));
        }
    }

    /**
     * Compares domain, port and encryption between the baseline and the working entity;
     * getDomainInfo must have refreshed the working entity first, which writeRegisterForNext does
     * before any path reaches here.
     */
    private boolean sameDomain() {
        Logger2.info(TAG, "sameDomain() called oldConfigEntity = " + oldConfigEntity + " managementConfigConnEntity = " + managementConfigConnEntity);
        return oldConfigEntity.getDomainIP().equals(managementConfigConnEntity.getDomainIP()) &&
                oldConfigEntity.getDomainPort() == managementConfigConnEntity.getDomainPort() &&
                oldConfigEntity.getEnvryptWay() == managementConfigConnEntity.getEnCrpt();
    }


    /**
     * Same SSID with no new password means only the server part is written (writeToLink(false)); a
     * changed SSID or a typed password goes through the empty-password check and a full write.
     */
    private void checkSsidToLink() {
        Logger2.info(TAG, "checkSsidToLink() called");
        if (oldConfigEntity != null) {
            boolean sameSsid = oldConfigEntity.getCurrentSsid()
                    .equals(managementConfigConnEntity.getCurrentSsid())
                    && isNonePwd();
            if (sameSsid) {
                writeToLink(!sameSsid);
            } else {
                checkPwdToLink();
            }
        }
    }

    /**
     * True when no password row is shown or the typed password is empty; used to decide that the
     * router settings are unchanged.
     */
    private boolean isNonePwd() {
        String pwd = wifiPasswd.getText().toString();
        return tvKeyWord.getVisibility() == View.GONE || TextUtils.isEmpty(pwd);
    }

    /**
     * With the password row shown but empty, a dialog asks first: its confirm button clears
     * isClickConnect and writes anyway, its cancel button writes nothing. With a password typed
     * the full write starts at once.
     */
    private void checkPwdToLink() {
        if (isEmptyPwd()) {
            final AlertDialog dialog = OptFileDialog.createTwoButtonDia(mContext);
            dialog.show();
            TextView btnCancel = dialog.findViewById(R.id.tv_contentTwo);
            TextView btnSure = dialog.findViewById(R.id.tv_contentThree);
            TextView tvContent = dialog.findViewById(R.id.tv_contentOne);
            tvContent.setText(getString(R.string.wifi_pwd_empty));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    isClickConnect = false;
                    writeToLink(true);
                }
            });
        } else {
            writeToLink(true);
        }
    }

    private boolean isEmptyPwd() {
        String pwd = wifiPasswd.getText().toString();
        return tvKeyWord.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwd);
    }

    /**
     * true rewrites router and server: progress from 3 to 5 in 0.5 s with the router message.
     * false rewrites only the server part: progress from 0 to 100 over 40 s with the manager
     * message. Either way writeWifiConfigNew sends the entity.
     */
    private void writeToLink(boolean isResetRouter) {
        Logger2.info(TAG, "writeToLink() called with: isRouter = [" + isResetRouter + "]");
        if (isResetRouter) {
            dialog(3);
            setProgressDeadly(5, 500);
            setDialogMessage(mContext.getString(R.string.fh_invert_connect_router));
        } else {
            dialog(0);
            setProgressDeadly(100, 40000);
            setDialogMessage(mContext.getResources().getString(R.string.fh_invert_connect_manager));
        }
        writeWifiConfigNew(isResetRouter);
    }

    /**
     * Bit 0 of the access type: e.g. 5 (binary 101) & 1 = 1 gives true, 4 (binary 100) gives
     * false.
     */
    private boolean isDirectConnection() {
        return (SolarUtils.getAccessType() & (1 << 0)) == (1 << 0);
    }

    /**
     * isClickConnect records that a write has started; the send results come back through the view
     * callbacks below.
     */
    private void writeWifiConfigNew(boolean isRouter) {
        Logger2.info(TAG, "writeWifiConfigNew() called with: isNeedRouterInfo = [" + isRouter + "]");
        isClickConnect = true;
        managementConfigConnPresenter.writeWifiConfig(managementConfigConnEntity, isRouter);
    }

    /**
     * Copies SSID, typed password and wifiCode into the working entity; writeRegisterForNext calls
     * it in every mode before the mode-specific checks.
     */
    private void getRouterInfo() {
        Logger2.info(TAG, "getRouterInfo() called");
        managementConfigConnEntity.setCurrentSsid(mTvWifiSsid.getText().toString().trim());
        String pwd = wifiPasswd.getText().toString();
        managementConfigConnEntity.setManagConfigWifiPassWord(pwd);
        managementConfigConnEntity.setEncrypt(wifiCode);
        Logger2.info(TAG, "wifiCode = [" + wifiCode + "]");
    }

    /**
     * Copies the server block into the entity. With the encryption row hidden, encryption is 1;
     * otherwise the switch decides. The getLocusDomainName domain also sets protocol type 1. A
     * blank or unparsable port becomes 0, e.g. "" gives 0 and "443" gives 443.
     */
    private void getDomainInfo() {
        Logger2.info(TAG, "getDomainInfo() called");
        if (mRlDomainEncryptTrans.getVisibility() == View.GONE) {
            managementConfigConnEntity.setEnCrpt(1);
        } else {
            Logger2.info(TAG, "mIvDomainEncryptTrans" + mIvDomainEncryptTrans.isSelected());
            if (mIvDomainEncryptTrans.isSelected()) {
                managementConfigConnEntity.setEnCrpt(1);
            } else {
                managementConfigConnEntity.setEnCrpt(0);
            }
        }
        String currentDomainIP = mTvDomainName.getText().toString().trim();
        if(currentDomainIP.equals(ServerConfig.getLocusDomainName())){
            managementConfigConnEntity.setProtocolType(1);//MODBUS
        }
        managementConfigConnEntity.setDomainIP(currentDomainIP);
        String port = mEtDomainPort.getText().toString();
        try {
            managementConfigConnEntity.setDomainPort(Integer.parseInt(port));
        } catch (Exception e) {
            Logger2.debug(TAG, "catch exception Integer.parseInt(port)");
            managementConfigConnEntity.setDomainPort(0);
        }
    }

    /**
     * 判断域名设置端口号，是否加密
     *
     * @param currentDomainIP
     */
    private void portAndTransListener(final String currentDomainIP) {
        // Only known domains get their fixed port again; custom domains keep what the user typed.
        Logger2.info(TAG, "current domainName:" + currentDomainIP);
        if (DeviceConfig.isKnownDomain(currentDomainIP)) {
            Logger2.info(TAG, "DefaultDomain true set port and trans unclicked.");
            choosePort(currentDomainIP);
        } else {
            Logger2.info(TAG, "DefaultDomain false set port and trans clicked.");
        }
    }

    /**
     * Keeps the port a decimal between 0 and 65535. onTextChanged rewrites the text, which
     * re-enters the watcher until the value is accepted: "08" fails the no-leading-zero pattern
     * and loses its first character to become "8"; "70000" is above 65535 and loses its last to
     * become "7000"; "99999999999" is too long for int, throws, and loses its last character.
     * afterTextChanged shows a toast when the value it sees is out of range.
     */
    public void initWatcher() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String port = s.toString();
                if (TextUtils.isEmpty(port)) {
                } else {
                    try {
                        int i = Integer.parseInt(port);
                        boolean isMatch = Pattern.matches("(0|[1-9][0-9]*)", port);
                        Logger2.info(TAG, "isMatch :" + isMatch);
                        if (!isMatch) {
                            mEtDomainPort.setText(mEtDomainPort.getText().toString().substring(1, mEtDomainPort.getText().toString().length()));
                            mEtDomainPort.setSelection(mEtDomainPort.getText().toString().length());
                        } else if (isMatch && (i < 0 || i > 65535)) {
                            mEtDomainPort.setText(mEtDomainPort.getText().toString().substring(0, mEtDomainPort.getText().toString().length() - 1));
                            mEtDomainPort.setSelection(mEtDomainPort.getText().toString().length());
                        }
                    } catch (Exception e) {
                        mEtDomainPort.setText(mEtDomainPort.getText().toString().substring(0, mEtDomainPort.getText().toString().length() - 1));
                        mEtDomainPort.setSelection(mEtDomainPort.getText().toString().length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String port = mEtDomainPort.getText().toString();
                if (TextUtils.isEmpty(port)) {
                } else {
                    int i = Integer.parseInt(port);
                    boolean isMatch = Pattern.matches("(0|[1-9][0-9]*)", port);
                    Logger2.info(TAG, "isMatch :" + isMatch);
                    if (isMatch && (i < 0 || 65535 < i)) {
                        Toast.makeText(mContext, getString(R.string.port_range_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "Enter the ManagementConfigFragment interface --OnResume");
        managementConfigConnPresenter.onResume();
        Logger2.info(TAG, "onResume currentConnectStatus :" + currentConnectStatus);
    }

    /**
     * 页面暂停 回调
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the ManagementConfigFragment interface --OnPause");
        managementConfigConnPresenter.onPause();
    }


    /**
     * Removes pending presenter and progressHandler messages so no timeout or server poll runs
     * after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        Logger2.info(TAG, "Leave the ManagementConfigFragment interface --onDestroy");
        super.onDestroy();
        if (managementConfigConnPresenter != null) {
            managementConfigConnPresenter.removeHandler();
        }
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }
    /**
     * 隐私声明设置
     */
    private void initPrivacy() {
        // Turns the slef_tip phrase inside the privacy text into a red, underlined link, with the
        // same index check as initTvJump; without the phrase the text stays plain.
        spanText = new SpannableString(getResources().getString(R.string.fh_privacy_statement));
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, PrivacyStatementActivity.class);
                // The extra is passed as true to the privacy screen under the key
                // NO_SHOW_TITLE_RIGHT.
                intent.putExtra(NO_SHOW_TITLE_RIGHT, true);
                startActivity(intent);
            }
        };
        String breakPoin = getResources().getString(R.string.slef_tip);
        int pos1 = spanText.toString().indexOf(breakPoin);
        int pos2 = spanText.length();
        int pos3 = pos1 + breakPoin.length();
        if (pos1 >= 0 && pos3 <= pos2) {
            spanText.setSpan(clickSpan, pos1, pos3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.red));
            spanText.setSpan(span, pos1, pos3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            UnderlineSpan spanul = new UnderlineSpan();
            spanText.setSpan(spanul, pos1, pos3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvPrivacyStatement.setMovementMethod(LinkMovementMethod.getInstance());
        }
        tvPrivacyStatement.setText(spanText);
    }
    /**
     * 网络模式下拉数据
     *
     */
    private void initNetMode() {
        // Dongle type 1 offers only net_mode_2; other types offer all three modes. Choosing an
        // entry writes it to the device at once through sendNetModeData.
        protocolStrs = new ArrayList<String>();
        if (1 == SolarUtils.getDongleType()) {
            protocolStrs.add(getString(R.string.net_mode_2));
        } else {
            protocolStrs.add(getString(R.string.net_mode_0));
            protocolStrs.add(getString(R.string.net_mode_1));
            protocolStrs.add(getString(R.string.net_mode_2));
        }
        View contentView = LayoutInflater.from(mContext).inflate(
                R.layout.expert_list_view, null, false);
        popWindowProtocol = new PopupWindow(contentView, SolarUtils.dpToPixels(mContext, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindowProtocol.setOutsideTouchable(true);
        popWindowProtocol.setFocusable(false);
        popWindowProtocol.setBackgroundDrawable(new ColorDrawable());
        ListView listView = (ListView) contentView
                .findViewById(R.id.expert_list);
        // 移除popwindow下的listView的背景
        listView.setBackground(null);
        ArrayAdapter<String> mSanCopySpinnerAdapter = new ArrayAdapter<String>(
                mContext, R.layout.expert_list_item, R.id.item_content,
                protocolStrs);
        listView.setAdapter(mSanCopySpinnerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mTvNetMode.setText(protocolStrs.get(
                        position));
                popWindowProtocol.dismiss();
                // 网络模式配置
                sendNetModeData();
            }
        });
    }

    /**
     * 发送网络模式数据
     */
    private void sendNetModeData() {
        // Maps the label back to 0, 1 or 2 by comparing with the three strings; an empty or
        // unmatched label sends 0. Example: dongle type 1, whose only entry is net_mode_2, sends
        // 2. setValueResult closes the wait dialog.
        mContext.showProgressDialog();
        String data = mTvNetMode.getText().toString();
        int NetModeValue = 0;
        if (!TextUtils.isEmpty(data)) {
            boolean finish = data.equals(getString(R.string.net_mode_0));
            boolean limit = data.equals(getString(R.string.net_mode_1));
            boolean duration = data.equals(getString(R.string.net_mode_2));
            if (finish) {
                NetModeValue = 0;
            } else if (limit) {
                NetModeValue = 1;
            } else if (duration) {
                NetModeValue = 2;
            }
        }
        managementConfigConnPresenter.sendNetModeValue(43430, NetModeValue);
        Logger2.info(TAG, "NetModeValue :" + NetModeValue);
    }

    /**
     * APN模式下拉数据
     *
     */
    private void initApnMode() {
        // Offers only the first two entries of the tianxian_mode array, so positions 0 and 1 match
        // the mode values used by displayApnMode.
        String[] apnArray = getResources().getStringArray(R.array.tianxian_mode);
        protocolStrsApn = new ArrayList<String>();
        protocolStrsApn.add(apnArray[0]);
        protocolStrsApn.add(apnArray[1]);
        View contentView = LayoutInflater.from(mContext).inflate(
                R.layout.expert_list_view, null, false);
        popWindowProtocolApn = new PopupWindow(contentView, SolarUtils.dpToPixels(mContext, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindowProtocolApn.setOutsideTouchable(true);
        popWindowProtocolApn.setFocusable(false);
        popWindowProtocolApn.setBackgroundDrawable(new ColorDrawable());
        ListView listView = (ListView) contentView
                .findViewById(R.id.expert_list);
        // 移除popwindow下的listView的背景
        listView.setBackground(null);
        ArrayAdapter<String> mSanCopySpinnerAdapter = new ArrayAdapter<String>(
                mContext, R.layout.expert_list_item, R.id.item_content,
                protocolStrsApn);
        listView.setAdapter(mSanCopySpinnerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mTvApnMode.setText(protocolStrsApn.get(position));
                popWindowProtocolApn.dismiss();
                // APN模式配置
                sendApnModeData();
            }
        });
    }

    /**
     * APN模式发送数据
     *
     */
    private void sendApnModeData() {
        // The label's index in tianxian_mode is the mode value, e.g. the second entry gives 1; no
        // match leaves the loop at the array length. ifShowApnConfig updates the rows before the
        // value is sent.
        mContext.showProgressDialog();
        String data = mTvApnMode.getText().toString();
        int APNModeValue = 0;
        if (!TextUtils.isEmpty(data)) {
            String[] apnArray = getResources().getStringArray(R.array.tianxian_mode);
            // 未匹配时取值为数组长度
            while (APNModeValue < apnArray.length && !apnArray[APNModeValue].equals(data)) {
                APNModeValue++;
            }
        }
        ifShowApnConfig(APNModeValue);
        managementConfigConnPresenter.sendAPNModeValue(43431, APNModeValue);
        Logger2.info(TAG, "APNModeValue :" + APNModeValue);
    }

    /**
     * 1 shows the four custom APN rows, 0 hides them, and other values change nothing and are only
     * logged.
     */
    private void ifShowApnConfig(int modevalue) {
        if (modevalue == 1) {

            mRlApnPoint.setVisibility(View.VISIBLE);
            mRlApnNum.setVisibility(View.VISIBLE);
            mRlApnAccount.setVisibility(View.VISIBLE);
            mRlApnPwd.setVisibility(View.VISIBLE);

        } else if (modevalue == 0) {

            mRlApnPoint.setVisibility(View.GONE);
            mRlApnNum.setVisibility(View.GONE);
            mRlApnAccount.setVisibility(View.GONE);
            mRlApnPwd.setVisibility(View.GONE);
        } else {
            Logger2.info(TAG, "APNvalue :" + modevalue);
        }
    }

    /**
     * Closes the wait dialog opened by a send and reports success or failure with a toast.
     */
    @Override
    public void setValueResult(boolean isSetSuccess, int itemNum) {
        mContext.closeProgressDialog();
        if (isSetSuccess) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.new_gridparamsetting_setting_success), Toast.LENGTH_SHORT).show();
        } else if (!isSetSuccess) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.setting_f), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only failure is reported here; the outcome of a PIN is shown by setPINStatus after the
     * delayed re-read started in settingValue.
     */
    @Override
    public void setPINValueResult(boolean isSetSuccess, int itemNum) {
        if (!isSetSuccess) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.setting_f), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 自连接数据初始化
     *
     */
    private void initConnectData(){
        // Resets the connection flags and builds the built-in domain list twice, as
        // innerDomainName and as the public mStrArrayDomain, in the same order.
        ifConnectSuccess = false;
        inverterSsid = "";
        isRouterChange = false;
        isClickConnect = false;
        isNeedDongleConn = false;
        innerDomainName.clear();
        innerDomainName.add(ServerConfig.getEuNetecoDomainName());
        innerDomainName.add(ServerConfig.getAuNetecoDomainName());
        innerDomainName.add(ServerConfig.getCnNetecoDomainName());
        innerDomainName.add(ServerConfig.getLocusDomainName());
        innerDomainName.add(ServerConfig.getIntlFusionSolarDomainName());
        innerDomainName.add(ServerConfig.getBrNetecoDomainName());

        mStrArrayDomain = new String[]{ServerConfig.getEuNetecoDomainName(), ServerConfig.getAuNetecoDomainName(),
                ServerConfig.getCnNetecoDomainName(), ServerConfig.getLocusDomainName(),ServerConfig.getIntlFusionSolarDomainName(),
                ServerConfig.getBrNetecoDomainName()};
    }
    /**
     * 设置信号强度
     *
     * @param strength 信号强度
     * @param is4G     是否为4G信号
     */
    private void setStrength(int strength, boolean is4G) {
        // FE mode and both wired-port codes get the connect-step icon; anything else goes through
        // ImageUtils with the 4G flag. Example: Wi-Fi mode with 32764 gives the wired icon; 4G
        // mode with 3 gives the 4G icon for strength 3.
        Logger2.info(TAG, "strength:" + strength + ";isShow4G:" + is4G +" currentConnectStatus = "+ currentConnectStatus);
        ImageView iv = mView.findViewById(R.id.iv_conn_default);
        if(currentConnectStatus == CONNECT_BY_FE || strength == WIRED_PORT_INSERTION_DETECTED ||
                strength == WIRED_PORT_SUCCESSFULLY_CONNECTED){
            iv.setImageResource(ImageUtils.getConnectStep3Icon());
        }else{
            iv.setImageResource(ImageUtils.getSignalStrengthIcon(strength, is4G));
        }
    }

    /**
     * 根据4G模式显示文本
     *
     * @param mode
     */
    private void displayApnMode(int mode) {
        // 0 and any unknown mode show the first tianxian_mode entry and hide the custom APN rows;
        // 1 shows the second entry and the rows.
        String[] apnArray = getResources().getStringArray(R.array.tianxian_mode);
        switch (mode) {
            case 0:
                TextView tvAutoMode = mView.findViewById(R.id.apn_mode);
                tvAutoMode.setText(apnArray[0]);
                procFloatSignal(View.GONE);
                break;
           
            case 1:
                TextView tvManualMode = mView.findViewById(R.id.apn_mode);
                tvManualMode.setText(apnArray[1]);
                procFloatSignal(View.VISIBLE);
                break;
            default:
                Logger2.info(TAG, "apn mode: " + mode);
                TextView tvDe = mView.findViewById(R.id.apn_mode);
                tvDe.setText(apnArray[0]);
                procFloatSignal(View.GONE);
                break;
        }
    }

    private void procFloatSignal(int visibility) {
        mRlApnPoint.setVisibility(visibility);
        mRlApnNum.setVisibility(visibility);
        mRlApnAccount.setVisibility(visibility);
        mRlApnPwd.setVisibility(visibility);
    }

    private void displayNetMode(int mode) {
        // Shows the label for mode 0, 1 or 2; any other mode is logged and shown as net_mode_0.
        switch (mode) {
            case 0:
                mTvNetMode.setText(getString(R.string.net_mode_0));
                break;
            case 1:
                mTvNetMode.setText(getString(R.string.net_mode_1));
                break;
            case 2:
                mTvNetMode.setText(getString(R.string.net_mode_2));
                break;
            default:
                Logger2.info(TAG, "net mode: " + mode);
                mTvNetMode.setText(getString(R.string.net_mode_0));
                break;
        }
    }

    /**
     * Wizard next-step hook. With monitoring on it restarts the 120 s timeout and copies domain
     * and router input into the entity; then FE and Wi-Fi move on if their success panel already
     * shows and write otherwise, 4G/GPRS needs a port and moves on if connected or goes to
     * checkApnChanged, and no mode moves on at once. With monitoring off it calls sendFieldName
     * and moves on.
     */
    @Override
    public void writeRegisterForNext(NextResultInterface callback) {
        Logger2.info(TAG, "WriteRegisterForNext() called with: callback = [" + callback + "]" +"  currentConnectStatus = "+currentConnectStatus);
        this.callback = callback;
        if (mIvPowerStation.isSelected()) {
            progressHandler.removeMessages(DEADLY_DISMISS);
            // Message 1 is picked up by progressHandler as DEADLY_DISMISS after 120 s; an attempt
            // whose dialog is still open then counts as a router failure.
            progressHandler.sendEmptyMessageDelayed(1, 120000L);
            getDomainInfo();
            getRouterInfo();
            if (CONNECT_BY_FE == currentConnectStatus){
                if (mRlRouterConnSucc.getVisibility() == View.VISIBLE) {
                    callback.onNextResult();
                }else{
                    writeFeConfig();
                }
            }else if (CONNECT_BY_WIFI== currentConnectStatus) {
                if (mRlRouterConnSucc.getVisibility() == View.VISIBLE) {
                    callback.onNextResult();
                }else{
                    writeWifiConfig();
                }
            } else if (CONNECT_BY_4G == currentConnectStatus || CONNECT_BY_GPRS == currentConnectStatus) {
                if (TextUtils.isEmpty(mEtDomainPort.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.mg_port_not_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mRlDongleConnSucc.getVisibility() == View.VISIBLE) {
                    callback.onNextResult();
                }else{
                    checkApnChanged();
                }
            }else{
                callback.onNextResult();
            }
        } else {
            managementConfigConnPresenter.sendFieldName();
            callback.onNextResult();
        }
    }

    /**
     * 写入FE dongle设置
     *
     */
    private void writeFeConfig() {
        // FE path. The port is required, and a working connection with unchanged server settings
        // moves on without writing.
        Logger2.info(TAG, "writeFeConfig() dhcpType = " + dhcpType);
        if (TextUtils.isEmpty(mEtDomainPort.getText().toString())) {
            Toast.makeText(mContext, getString(R.string.mg_port_not_null), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mRlConnectSucess.getVisibility() == View.VISIBLE){
            Logger2.info(TAG,"ConnectSucess VISIBLE");
            if(sameDomain()){
                Logger2.info(TAG,"sameDomain");
                callback.onNextResult();
                return;
            }
        }
        managementConfigConnEntity.setDhcpStatus(dhcpType);
        // Any dhcpType other than 1, including -1, validates the five static fields in order and
        // stops at the first invalid one with its own toast; each valid value is normalised
        // through ipToBytes and bytesToIpString before it is stored.
        if (dhcpType != 1){
            if (!SolarUtils.isIpAddress(etIpAddress.getText().toString().trim())) {
                Toast.makeText(mContext, R.string.ip_error, Toast.LENGTH_SHORT).show();
                return;
            }
            managementConfigConnEntity.setIpAddress(ByteUtils.bytesToIpString(SolarUtils.ipToBytes(etIpAddress.getText().toString().trim())));
            if (!SolarUtils.isIpAddress(etSubNetMask.getText().toString().trim())) {
                Toast.makeText(mContext, R.string.ip_zwym_error, Toast.LENGTH_SHORT).show();
                return;
            }
            managementConfigConnEntity.setSubnetMask(ByteUtils.bytesToIpString(SolarUtils.ipToBytes(etSubNetMask.getText().toString().trim())));
            if (!SolarUtils.isIpAddress(etGateway.getText().toString().trim())) {
                Toast.makeText(mContext, R.string.ip_wg_f, Toast.LENGTH_SHORT).show();
                return;
            }

            managementConfigConnEntity.setGatewayAddress(ByteUtils.bytesToIpString(SolarUtils.ipToBytes(etGateway.getText().toString().trim())));
            if (!SolarUtils.isIpAddress(etPrimaryDns.getText().toString().trim())) {
                Toast.makeText(mContext, R.string.dns_f, Toast.LENGTH_SHORT).show();
                return;
            }
            managementConfigConnEntity.setPrimaryDns(ByteUtils.bytesToIpString(SolarUtils.ipToBytes(etPrimaryDns.getText().toString().trim())));
            if (!SolarUtils.isIpAddress(etSecondaryDns.getText().toString().trim())) {
                Toast.makeText(mContext, R.string.dns_f2, Toast.LENGTH_SHORT).show();
                return;
            }
            managementConfigConnEntity.setSecondaryDns(ByteUtils.bytesToIpString(SolarUtils.ipToBytes(etSecondaryDns.getText().toString().trim())));
        }
        // Progress starts at 0 with an empty message; onFeDongeConfigSendResult and
        // refreshProgress move it along.
        managementConfigConnPresenter.writeFeDongleConfig(managementConfigConnEntity);
        dialog(0);
        setDialogMessage("");
    }

    /**
     * 返回当前连接的通信组件
     *
     * @return
     */
    public int getConnectionType() {
        // Returns the mode chosen by refreshConnectStatus, -1 when none is usable.
        return currentConnectStatus;
    }

    /**
     * 是否连接管理站点成功
     *
     * @return
     */
    public boolean isConnectSuccess() {
        // True only while monitoring is on and the success row is visible.
        return mIvPowerStation.isSelected() && mRlConnectSucess.getVisibility() == View.VISIBLE;
    }

    public String getWifiSsid() {
        return mTvWifiSsid.getText().toString().trim();
    }

    /**
     * 判断APN或域名是否改变
     * 
     */
    private void checkApnChanged() {
        // Unchanged server settings and no APN or PIN edits move on if the success row is visible
        // and rewrite otherwise; any change rewrites.
        Logger2.info(TAG, "checkApnChanged() called");
        if (sameDomain() && !hasSendApnData) {
            if (mRlConnectSucess.getVisibility() == View.VISIBLE) {
                callback.onNextResult();
            } else {
                writeDongleToLink();
            }
        } else {
            writeDongleToLink();
        }
    }

    private void writeDongleToLink() {
        // Progress from 3 animates to 50 over 30 s with the mobile message, then only the server
        // part is written; onManagementConfigSendResult continues with the base station check.
        Logger2.info(TAG, "writeDongleToLink() called");
        dialog(3);
        setProgressDeadly(50, 30000);
        setDialogMessage(mContext.getResources().getString(R.string.fh_inverter_mobile));
        writeWifiConfigNew(false);
    }

    /**
     * Wifi设置成功状态显示
     */
    private void setWifiConnectSucessStatus() {
        // Locks the monitoring switch, swaps the Wi-Fi parameter panel and domain block for the
        // success panel, and asks the presenter for the connection details shown through the
        // showWifiConnected callbacks.
        mIvPowerStation.setImageResource(R.drawable.switch_nocheck_fushionhome);
        mIvPowerStation.setClickable(false);
        mIvPowerStation.setEnabled(false);
        mRlDomainInfo.setVisibility(View.GONE);
        mRlRouterConnParam.setVisibility(View.GONE);
        mRlRouterConnSucc.setVisibility(View.VISIBLE);
        managementConfigConnPresenter.readWifiConnectedMsg();
    }

    /**
     * 4G设置成功状态显示
     */
    private void set4GConnectSuccess() {
        // 4G counterpart: locks the switch, shows the 4G success panel and asks for the address
        // shown through show4GConnectedIP.
        mIvPowerStation.setImageResource(R.drawable.switch_nocheck_fushionhome);
        mIvPowerStation.setClickable(false);
        mIvPowerStation.setEnabled(false);
        mRlDomainInfo.setVisibility(View.GONE);
        mRlDongleConnParam.setVisibility(View.GONE);
        mRlDongleConnSucc.setVisibility(View.VISIBLE);
        managementConfigConnPresenter.read4GConnectedMsg();
    }

    /**
     * 入网成功显示自动获取连接相关信息--WIFI
     */
    @Override
    public void showWifiConnectedIP(String ipaddress) {
        //连接管理站点成功相关信息显示
        connectedIpaddress.setText("" + ipaddress);

    }

    @Override
    public void showWifiConnectedMask(String mask) {
        // Concatenating with "" turns a null argument into the text null instead of clearing the
        // field.
        maskAdress.setText("" + mask);
    }

    @Override
    public void showWifiConnectedGateway(String gateway) {
        gatewayAddress.setText("" + gateway);

    }

    @Override
    public void showWifiConnectedMAC(String mac) {
        macAdress.setText("" + mac);
    }

    /**
     * 入网成功显示自动获取连接相关信息-4G&3G
     */
    @Override
    public void show4GConnectedIP(String ipaddress) {
        mT4gIPaddress.setText("" + ipaddress);
    }

    /**
     * Maps dBm to a label: -70 and above high, -80 to -71 middle, below -80 low; e.g. -75 gives
     * middle and -85 low. The reading is appended in brackets.
     */
    @Override
    public void judgeWifiStrength(int WifiStrength) {
        Logger2.info(TAG, "WIFIstrength :" + WifiStrength);
        if (WifiStrength >= -67) {
            tvWifiSignalStrength.setText(getString(R.string.fh_strength_high) + "(" + WifiStrength + "dBm)");
        } else if (WifiStrength >= -70 && WifiStrength < -67) {
            tvWifiSignalStrength.setText(getString(R.string.fh_strength_high) + "(" + WifiStrength + "dBm)");
        } else if (WifiStrength >= -80 && WifiStrength < -70) {
            tvWifiSignalStrength.setText(getString(R.string.fh_strength_middle) + "(" + WifiStrength + "dBm)");
        } else {
            tvWifiSignalStrength.setText(getString(R.string.fh_strength_low) + "(" + WifiStrength + "dBm)");
        }
    }

    /**
     * Bars 4 and 5 are high, 3 middle, 1 and 2 low; any other value such as 0 shows not connected.
     */
    @Override
    public void judge4GStrength(int strength) {
        if (strength == 4 || strength == 5) {
            signalStrength.setText(getString(R.string.fh_strength_high));

        } else if (strength == 3) {
            signalStrength.setText(getString(R.string.fh_strength_middle));
        } else if (strength == 1 || strength == 2) {
            signalStrength.setText(getString(R.string.fh_strength_low));
        } else {
            signalStrength.setText(getString(R.string.g4_not_connect));
        }
    }

    /**
     * 设置路由器和连接管理站点连接状态
     *
     * @param connectRouter
     * @param connectManagement
     */
    private void setManageConnectStatus(boolean connectRouter, boolean connectManagement) {
        // A router that is not joined shows the failed row whatever connectManagement says.
        Logger2.info(TAG, "setManageConnectStatus routeConnected:" + connectRouter
                + ",managementConnected:" + connectManagement);
        if (connectRouter && connectManagement) {
            mRlConnectFailed.setVisibility(View.GONE);
            mRlConnectRightFailed.setVisibility(View.GONE);
            mRlConnectSucess.setVisibility(View.VISIBLE);
        } else if (connectRouter && !connectManagement) {
            mRlConnectFailed.setVisibility(View.GONE);
            mRlConnectRightFailed.setVisibility(View.VISIBLE);
            mRlConnectSucess.setVisibility(View.GONE);
        } else if (!connectRouter) {
            mRlConnectFailed.setVisibility(View.VISIBLE);
            mRlConnectRightFailed.setVisibility(View.GONE);
            mRlConnectSucess.setVisibility(View.GONE);
        }
    }

    /**
     * Scan failure closes the wait dialog and shows the scan toast.
     */
    @Override
    public void onWifiListError() {
        mContext.closeProgressDialog();
        Toast.makeText(mContext, R.string.scan_wifi_list, Toast.LENGTH_SHORT).show();
    }

    /**
     * The result is copied into wifiLists, and the popup is created or re-shown before the adapter
     * is filled, because showPopupWindow creates the adapter on first use. If the first scan is
     * empty, showPopupWindow creates the adapter but no popup, so the next scan builds both again.
     */
    @Override
    public void onWifiListSuccess(List<RouterWifi> wifiList) {
        wifiLists.clear();
        wifiLists.addAll(wifiList);
        mContext.closeProgressDialog();
        if (mPopupWindow == null || !mPopupWindow.isShowing()) {
            showPopupWindow();
        }
        adapter.setWifiList(wifiLists);
        adapter.notifyDataSetChanged();

    }

    /**
     * Keeps its own copy of the rows, so changes to wifiLists appear only after setWifiList.
     */
    private class WifiListAdapter extends BaseAdapter {
        private List<RouterWifi> wifiList;

        public void setWifiList(List<RouterWifi> wifiList) {
            if (this.wifiList == null) {
                this.wifiList = new ArrayList<RouterWifi>();
            }
            this.wifiList.clear();
            this.wifiList.addAll(wifiList);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return wifiList == null ? 0 : wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.pop_win_wifi_item, null, false);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) convertView
                        .findViewById(R.id.tv_label);
                viewHolder.strengthIcon = (ImageView) convertView
                        .findViewById(R.id.iv_strength);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            RouterWifi routerWifi = wifiList.get(position);
            viewHolder.label.setText(routerWifi.getWifiName());
            // The absolute value of the reported intensity picks the icon: above 100 level 0, 81
            // to 100 level 1, 71 to 80 level 2, 61 to 70 level 3, 60 or less level 4. Example: -65
            // gives 65 and level 3.
            int strength = Math.abs(routerWifi.getSignalIntensity());
            int iconId = R.drawable.ic_small_wifi_rssi_0;
            if (strength > 100) {
                iconId = R.drawable.ic_small_wifi_rssi_0;
            } else if (strength > 80) {
                iconId = R.drawable.ic_small_wifi_rssi_1;
            } else if (strength > 70) {
                iconId = R.drawable.ic_small_wifi_rssi_2;
            } else if (strength > 60) {
                iconId = R.drawable.ic_small_wifi_rssi_3;
            } else {
                iconId = R.drawable.ic_small_wifi_rssi_4;
            }
            viewHolder.strengthIcon.setImageResource(iconId);
            return convertView;
        }

        class ViewHolder {
            public TextView label;
            public ImageView strengthIcon;
        }
    }

    /**
     * After a successful send, a router change returns to the home screen; otherwise progress
     * moves from 5 to 30 over 25 s and the presenter starts reconnecting. A failed send closes the
     * dialog, clears the trusted flag and cancels the timeout.
     */
    @Override
    public void onWifiConfigSendResult(boolean isSuccess) {
        Logger2.info(TAG, "onWifiConfigSendResult() called with: isSuccess = [" + isSuccess + "]");
        if (isSuccess) {
            if (isRouterChange) {
                backToHome();
            } else {
                dialog(5);
                setProgressDeadly(30, 25000);
                managementConfigConnPresenter.startReconnect();
            }
        } else {
            mAlertDialog.dismiss();
            DeviceConfig.setTrustedFlag(false);
            progressHandler.removeMessages(DEADLY_DISMISS);
            Toast.makeText(mContext, R.string.setting_f, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For 4G/GPRS success the presenter checks the base station next. Otherwise, when the router
     * was not sent, progress runs from 80 to 100 over 35 s and the server poll is scheduled 5 s
     * later. With hasSendRouter true this callback changes nothing on success.
     */
    @Override
    public void onManagementConfigSendResult(boolean isSuccess, boolean hasSendRouter) {
        Logger2.info(TAG, "onManagementConfigSendResult() called with: isSuccess = [" + isSuccess + "], hasSendRouter = [" + hasSendRouter + "]");
        if (isSuccess) {
            if (CONNECT_BY_4G == currentConnectStatus || CONNECT_BY_GPRS == currentConnectStatus) {
                managementConfigConnPresenter.startCheckBaseStation();
            } else {
                Logger2.info(TAG, "same router read management status.");
                if (!hasSendRouter) {
                    dialog(80);
                    setProgressDeadly(100, 35000);
                    setDialogMessage(mContext.getResources().getString(R.string.fh_invert_connect_manager));
                    progressHandler.sendEmptyMessageDelayed(CHECK_MANAGEMENT, 5000L);
                }
            }
        } else {
            mAlertDialog.dismiss();
            DeviceConfig.setTrustedFlag(false);
            Toast.makeText(mContext, R.string.setting_f, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFeDongeConfigSendResult(boolean isSuccess) {
        Logger2.info(TAG, "onFeDongeConfigSendResult  success = " + isSuccess);
        if(isSuccess){
            dialog(30);
            setProgressDeadly(80, 10000);
            setDialogMessage(mContext.getString(R.string.fh_invert_connect_router));
        }else{
            mAlertDialog.dismiss();
            Toast.makeText(mContext, getResources().getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
            mTvJump.setVisibility(View.VISIBLE);
            progressHandler.removeMessages(DEADLY_DISMISS);
            setManageConnectStatus(false, false);
        }
    }

    @Override
    public void refreshProgress(int checkStatus) {
        Logger2.info(TAG, "checkStatus = " + checkStatus);
        if(checkStatus == CHECK_FE_DONGLE_SUCCESS){
            dialog(80);
            setProgressDeadly(100, 35000);
            setDialogMessage(mContext.getResources().getString(R.string.fh_invert_connect_manager));
            progressHandler.sendEmptyMessageDelayed(CHECK_MANAGEMENT, 5000L);
        }else if(checkStatus == CHECK_FE_DONGLE_FAIL){
            dismissDialog();
            showConnectWifiFailTipDialog(mContext.getString(R.string.fh_router_connect_failed), mContext.getString(R.string.fh_broken_pipe_tip));
            mTvJump.setVisibility(View.VISIBLE);
            progressHandler.removeMessages(DEADLY_DISMISS);
            setManageConnectStatus(false, false);
        }
    }

    @Override
    public void connectFailed() {
        dismissDialog();
        DeviceConfig.setTrustedFlag(false);
        progressHandler.removeMessages(DEADLY_DISMISS);
        DialogUtil.showErrorMsgWithClickFlag(mContext, mContext.getString(R.string.reconnect_wifi_failed), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }

    @Override
    public void deviceHasBeenConnected() {
        DialogUtil.showErrorMsgWithClickFlag(mContext, getString(R.string.new_invertersActivity_toast), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }

    /**
     * Turns off reconnecting, stops ConnectService and LinkMonitor, brings GateActivity to the top
     * with CLEAR_TOP and SINGLE_TOP, and marks the user as logged out.
     */
    protected void backToHome() {
        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
        mContext.stopService(new Intent(mContext, ConnectService.class));
        LinkMonitor.getInstance().stop();
        Intent intent = new Intent(mContext, GateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        setIsLogin(false);
    }

    private static void setIsLogin(boolean isLogin) {
        DeviceConfig.setLoggedIn(isLogin);
    }

    @Override
    public void connectRouteFailed(int errCode) {
        dismissDialog();
        mTvJump.setVisibility(View.VISIBLE);
        DeviceConfig.setTrustedFlag(false);
        progressHandler.removeMessages(DEADLY_DISMISS);
        setSignalStrengthType();
        setManageConnectStatus(false, false);
        String errTip1, errTip2;
        if (CONNECT_WIFI_WRONG_PWD == errCode) {
            errTip1 = mContext.getString(R.string.fh_router_wrong_passwd);
            errTip2 = mContext.getString(R.string.fh_pwd_incorrect_tip);
        } else {
            errTip1 = mContext.getString(R.string.fh_router_connect_failed);
            errTip2 = mContext.getString(R.string.fh_broken_pipe_tip);
        }
        showConnectWifiFailTipDialog(errTip1, errTip2);
    }

    @Override
    public void connectRouteSuccess() {
        setDialogMessage(mContext.getString(R.string.fh_invert_connect_manager));
    }

    @Override
    public void connectManagementFailed(int errCode) {
        dismissDialog();
        ifConnectSuccess = false;
        mTvJump.setVisibility(View.VISIBLE);
        DeviceConfig.setTrustedFlag(false);
        progressHandler.removeMessages(DEADLY_DISMISS);
        setSignalStrengthType();
        setManageConnectStatus(true, false);
        if (CONNECT_BY_4G == currentConnectStatus || CONNECT_BY_GPRS == currentConnectStatus) {
            showConnectManagementByDongleTipDialog(mContext.getResources().getString(R.string.fh_router_manage_failed2), mContext.getResources().getString(R.string.fh_router_manage_failed_tip));
            managementConfigConnPresenter.readDongleInfo();
        } else {
            String errTip1, errTip2;
            if (ROUTER_CANNOT_ACCESS_INTERNET == errCode) {
                errTip1 = mContext.getResources().getString(R.string.fh_router_manage_failed1);
                errTip2 = mContext.getResources().getString(R.string.fh_router_connect_failed_tip);

            } else {
                errTip1 = mContext.getResources().getString(R.string.fh_router_manage_failed2);
                errTip2 = mContext.getResources().getString(R.string.fh_router_manage_failed2_tip);
            }
            showConnectManagementByWifiTipDialog(errTip1, errTip2);
            if (CONNECT_BY_WIFI == currentConnectStatus) {
                managementConfigConnPresenter.readRouterInfo();
            } else if (CONNECT_BY_FE == currentConnectStatus) {
                managementConfigConnPresenter.readFeDongleInfo();
            }
        }
    }

    public void setSignalStrengthType() {
        // Only 4G/GPRS and Wi-Fi read a strength; FE and no mode read nothing.
        if (CONNECT_BY_4G == currentConnectStatus || CONNECT_BY_GPRS == currentConnectStatus) {
            managementConfigConnPresenter.read4GSignalStrength();
        } else if (CONNECT_BY_WIFI == currentConnectStatus) {
            managementConfigConnPresenter.readWifiSignalStrength();
        }
    }

    @Override
    public void strengthValue(int strength) {
        setStrength(strength, CONNECT_BY_4G == currentConnectStatus || CONNECT_BY_GPRS == currentConnectStatus);
    }

    @Override
    public void connectManagementSuccess() {
        DeviceConfig.setTrustedFlag(false);
        dialog(100);
        mTvJump.setVisibility(View.GONE);
        mRlDongleConnect.setVisibility(View.GONE);
        tvSeprate.setVisibility(View.GONE);
        dongleConnectTips.setVisibility(View.GONE);
        if (CONNECT_BY_GPRS == currentConnectStatus || CONNECT_BY_4G == currentConnectStatus) {
            set4GConnectSuccess();
        } else if (CONNECT_BY_WIFI == currentConnectStatus) {
            setWifiConnectSucessStatus();
        }
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, mContext.getString(R.string.connect_success), Toast.LENGTH_SHORT).show();
                mAlertDialog.dismiss();
                DeviceConfig.setTrustedFlag(false);
                progressHandler.removeMessages(DEADLY_DISMISS);
                setSignalStrengthType();
                setManageConnectStatus(true, true);
            }
        }, 2000);
    }

    @Override
    public void loginSuccess() {
        dialog(80);
        setProgressDeadly(100, 45000);
        managementConfigConnPresenter.checkManagementStatus();
    }


    @Override
    public void loginFailed() {
        dismissDialog();
        DeviceConfig.setTrustedFlag(false);
        progressHandler.removeMessages(DEADLY_DISMISS);
        Toast.makeText(mContext, mContext.getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWifiConnectFail() {
        dismissDialog();
        DeviceConfig.setTrustedFlag(false);
        progressHandler.removeMessages(DEADLY_DISMISS);
        DialogUtil.showErrorMsgWithClickFlag(mContext, getString(R.string.reconnect_wifi_failed), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }

    @Override
    public void onWifiConnectSuccess() {
        Logger2.info(TAG, "Relink onWifiConnectSuccess() called");
        dialog(50);
        setProgressDeadly(80, 30000);
    }

    @Override
    public void onCheckBaseStationOk() {
        dialog(50);
        setProgressDeadly(100, 35000);
        setDialogMessage(mContext.getString(R.string.fh_invert_connect_manager));
    }

    @Override
    public void onCheckBaseStationError(int checkRes) {
        dismissDialog();
        mTvJump.setVisibility(View.VISIBLE);
        DeviceConfig.setTrustedFlag(false);
        getBaseStationFailedReason(checkRes);
        showConnectMobileFailTipDialog(message, tips);
        progressHandler.removeMessages(DEADLY_DISMISS);
    }

    private void getBaseStationFailedReason(int checkRes) {
        // Codes 0, 1, 2, 257 and 258 each pick their own pair of strings and any other code a
        // generic pair. message1 is stored in tips and tips1 in message, and
        // onCheckBaseStationError passes message as the body and tips as the title, so message1
        // ends up as the title and tips1 as the body line.
        String message1, tips1;
        switch (checkRes) {
            case 0:
                message1 = mContext.getResources().getString(R.string.fh_no_sim_card);
                tips1 = mContext.getResources().getString(R.string.fh_connect_dongle_no_sim_card);
                break;
            case 1:
                message1 = mContext.getResources().getString(R.string.g4_register_fail);
                tips1 = mContext.getResources().getString(R.string.fh_connect_dongle_other_reason);
                break;
            case 2:
                message1 = mContext.getResources().getString(R.string.g4_not_connect);
                tips1 = mContext.getResources().getString(R.string.fh_connect_dongle_other_reason);
                break;
            case 257:
                message1 = mContext.getResources().getString(R.string.fh_connect_dongle_no_pin_tip);
                tips1 = mContext.getResources().getString(R.string.fh_connect_dongle_need_pin);
                break;
            case 258:
                message1 = mContext.getResources().getString(R.string.fh_connect_dongle_no_puk_tip);
                tips1 = mContext.getResources().getString(R.string.fh_connect_dongle_need_puk);
                break;
            default:
                message1 = mContext.getResources().getString(R.string.management_system_state_fal);
                tips1 = mContext.getResources().getString(R.string.fh_connect_dongle_other_reason);
                break;
        }
        tips = message1;
        message = tips1;
    }

    /**
     * 判断Activity是否销毁
     *
     * @return
     */
    @Override
    public boolean isDestroyed() {
        // Without an activity the view counts as destroyed, so the presenter can stop calling
        // back.
        if (mContext == null) {
            return true;
        }
        return mContext.isDestroyed();
    }

    @Override
    public void connectSuccess() {

    }

    @Override
    public void readDataResult(ManagementConfigConnEntity managementConfigConnEntity) {

    }

  
    
    /**
     * Three cases: already showing, nothing happens; built before, it is shown again with the old
     * adapter; first time, the list, adapter and popup are built. The width is the SSID text plus
     * the domain drop-down icon, the height 300 dp.
     */
    private void showPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            Logger2.info(TAG, "mPopupWindow.isShowing()");
            return;
        }
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            mPopupWindow.setFocusable(true);
            mPopupWindow.showAsDropDown(mTvWifiSsid, 0, 0);
            return;
        }
        View contentView = LayoutInflater.from(mContext).inflate(
                R.layout.expert_list_view, null, false);
        ListView listView = contentView.findViewById(R.id.expert_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RouterWifi wifi = (RouterWifi) parent.getItemAtPosition(position);
                // Choosing another SSID clears the typed password; the new wifiCode then decides
                // through showEncryptTip whether the password row shows.
                if (!TextUtils.equals(mTvWifiSsid.getText().toString(), wifi.getWifiName())) {
                    wifiPasswd.setText("");
                }
                String currentSsid = wifi.getWifiName();
                mTvWifiSsid.setText(currentSsid);
                wifiCode = (int) wifi.getWifiEncryption().getCode();
                showEncryptTip(mTvWifiSsid.getText().toString());
                mPopupWindow.dismiss();
            }
        });
        adapter = new WifiListAdapter();
        listView.setAdapter(adapter);
        adapter.setWifiList(wifiLists);
        // An empty list shows the scan toast and leaves mPopupWindow null, so the next call goes
        // down the first-time path again.
        if (adapter.getCount() == 0) {
            Toast.makeText(mContext, getString(R.string.scan_wifi_list), Toast.LENGTH_SHORT).show();
            return;
        }
        mPopupWindow = new PopupWindow(contentView, mTvWifiSsid.getWidth() + mIvDomainNameDrop.getWidth(),
                SolarUtils.dpToPixels(mContext, 300), true);

        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAsDropDown(mTvWifiSsid, 0, 0);
    }
    

    /**
     * 设置页面PIN判断
     *
     * @param managementConfigConnEntity
     */
    @Override
    public void setPINStatus(ManagementConfigConnEntity managementConfigConnEntity) {
        // Shows the PIN status read from the SIM card. Result dialogs appear only while
        // isshowpintoast is set after a PIN submit; a plain status read only sets colours and
        // listeners. Codes 0, 1, 2 and 65535 show the wrong-PIN dialog, 258 needs PUK, and 3, 4,
        // 5, 6 and 256 count as unlocked.
        int pinTureOrFalse = managementConfigConnEntity.getReadSimCardStatus();
        Logger2.info(TAG, "isshowpintoast :" + isshowpintoast);
        Logger2.info(TAG, "itemnum :" + pinTureOrFalse);
        if ((pinTureOrFalse == 0 || pinTureOrFalse == 1 || pinTureOrFalse == 2) && isshowpintoast) {
            Logger2.info(TAG, "isshowpintoast :" + isshowpintoast);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_black));
            myerro = DialogUtil.createErrorDialog(mContext, getString(R.string.piniswrong), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myerro.dismiss();
                    myerro = null;
                }
            });
            myerro.setCancelable(false);
            myerro.show();
        } else if (pinTureOrFalse == 65535 && isshowpintoast) {
            Logger2.info(TAG, "isshowpintoast :" + isshowpintoast);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_black));
            myerro = DialogUtil.createErrorDialog(mContext, getString(R.string.piniswrong), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myerro.dismiss();
                    myerro = null;
                }
            });
            myerro.setCancelable(false);
            myerro.show();
        } else if (pinTureOrFalse == 257) {
            Logger2.info(TAG, "isshowpintoast :" + isshowpintoast);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_black));
            mTvPinNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    managementConfigConnPresenter.readPINInputTimes();
                }
            });
            if (isshowpintoast) {
                myerro = DialogUtil.createErrorDialog(mContext, getString(R.string.piniswrong), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myerro.dismiss();
                        myerro = null;
                    }
                });
                myerro.setCancelable(false);
                myerro.show();
            }
        } else if (pinTureOrFalse == 258) {
            // Code 258 after a submit stores the pukflag and PINCor preferences, shows the PUK
            // dialog and sets an empty tap handler on the PIN field.
            if (isshowpintoast) {
                Logger2.info(TAG, "isshowpintoast :" + isshowpintoast);
                PreferencesUtils.getInstance().putBoolean2("pukflag", true);
                PreferencesUtils.getInstance().putBoolean2("PINCor", true);
                mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray));
                myerro = DialogUtil.createErrorDialog(mContext, getString(R.string.needpuk), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myerro.dismiss();
                        myerro = null;
                    }
                });
                myerro.setCancelable(false);
                myerro.show();
                mTvPinNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        } else if ((pinTureOrFalse == 3 || pinTureOrFalse == 6 || pinTureOrFalse == 256 || pinTureOrFalse == 4 || pinTureOrFalse == 5) && isshowpintoast) {
            Logger2.info(TAG, "isshowpintoast :" + isshowpintoast);
            // An unlock code after a submit sets isUnLockSucess, so later PIN submits do not raise
            // dialogs, and stores PINCor and PinTure.
            isUnLockSucess = true;
            PreferencesUtils.getInstance().putBoolean2("PINCor", true);
            PreferencesUtils.getInstance().putBoolean2("PinTure", true);
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray));
            myerro = DialogUtil.createErrorDialog(mContext, getString(R.string.simistrue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myerro.dismiss();
                    myerro = null;
                }
            });
            myerro.setCancelable(false);
            myerro.show();
        }
        // The flag is cleared so a later status read without a new submit stays silent.
        isshowpintoast = false;
        // All codes except 257 and 258 grey out the PIN field; 258 also greys it and replaces the
        // tap handler with the PUK toast.
        if (pinTureOrFalse == 0 || pinTureOrFalse == 1 || pinTureOrFalse == 2 || pinTureOrFalse == 3
                || pinTureOrFalse == 4 || pinTureOrFalse == 5 || pinTureOrFalse == 6
                || pinTureOrFalse == 256 || pinTureOrFalse == 65535) {
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray_background));
            mTvPinNum.setBackgroundColor(getResources().getColor(R.color.color_gray_background));
        } else if (pinTureOrFalse == 258) {
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray_background));
            mTvPinNum.setBackgroundColor(getResources().getColor(R.color.color_gray_background));
            mTvPinNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeToast(getString(R.string.pukunlock));
                }
            });

        }
        // Closes the wait dialog opened by the PIN submit in settingValue.
        mContext.closeProgressDialog();
    }

    /**
     * 判断PIN码输入次数
     *
     * @param managementConfigConnEntity
     */
    @Override
    public void judgePINInputTimes(ManagementConfigConnEntity managementConfigConnEntity) {
        // No attempts left greys the PIN field and a tap only shows a toast; with attempts left a
        // tap opens the PIN dialog with the remaining count as hint.
        final int inputTimes = managementConfigConnEntity.getReadPINInputTimes();
        if (inputTimes == 0) {
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_gray_background));
            mTvPinNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, R.string.is0read, Toast.LENGTH_SHORT).show();

                }
            });

        }
        if (inputTimes > 0) {
            mTvPinNum.setTextColor(getResources().getColor(R.color.color_black));
            mTvPinNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//配置PIN码
                    String value = ((TextView) mView.findViewById(R.id.pin_num)).getText().toString();
                    String content = getString(R.string.access_point_pin);
                    settingValue(5, content, value, inputTimes + "", true);
                }
            });
        }
    }

    /**
     * 自定义接入点，设置数据框
     *
     * @param type    接入点类型
     * @param content 接入点内容
     */
    private void settingValue(final int type, String content, String value, String hint, boolean isEmptyValue) {
        // Input dialog for the custom APN fields and the PIN. Confirm sets hasSendApnData, writes
        // the value to the device, updates the label, shows the wait dialog and closes the input;
        // types 1 to 4 send with length 16, the PIN with length 4.
        Logger2.info(TAG, "settings values:" + content);
        DialogUtil.showConfig4gDialog(mContext, content, hint, value,isEmptyValue, new DialogUtil.ConfirmListener() {
            @Override
            public void onConfirmed(Dialog dialog, String input, String pin) {
                hasSendApnData = true;
                if (type == 1) {
                    managementConfigConnPresenter.sendData(43500, input, 16);
                    mTvApnPoint.setText(input);
                } else if (type == 2) {
                    managementConfigConnPresenter.sendData(43516, input, 16);
                    mTvApnNum.setText(input);
                } else if (type == 3) {
                    managementConfigConnPresenter.sendData(43532, input, 16);
                    mTvApnAccount.setText(input);
                } else if (type == 4) {
                    managementConfigConnPresenter.sendData(43548, input, 16);
                    mTvApnPwd.setText(input);
                } else if (type == 5) {
                    // A PIN must be 4 to 8 characters, e.g. "123" shows a toast and keeps the
                    // dialog open; hasSendApnData is already set by then.
                    if (input.length() < 4 || input.length() > 8) {
                        Toast.makeText(mContext, R.string.PinCode_length, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    managementConfigConnPresenter.sendPINData(43568, input, 4);
                    Logger2.info(TAG, "isUnLockSucess :" + isUnLockSucess);
                    // Once an unlock has succeeded, a new PIN gets no result dialog.
                    if (isUnLockSucess) {
                        isshowpintoast = false;
                    } else {
                        isshowpintoast = true;
                    }
                    Logger2.info(TAG, "isshowpintoast :" + isshowpintoast);
                    // The PIN status is read again 2 s later and setPINStatus shows the outcome.
                    mTvPinNum.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            managementConfigConnPresenter.readPINCheckStatus();
                        }
                    }, 2000);
                }
                mContext.showProgressDialog();
                dialog.dismiss();
            }
        });
    }
    /**
     * Toast with white centred text on the toast_back background instead of the default look.
     */
    public void makeToast(String str) {//toast样式
        Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
        View view = toast.getView();
        TextView message = (TextView) view.findViewById(android.R.id.message);
        message.setTextColor(getResources().getColor(R.color.color_white));
        message.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.toast_back);
        toast.setView(view);
        toast.show();
    }

    /**
     * Runs the delayed what codes. DEADLY_DISMISS fires 120 s after writeRegisterForNext: if the
     * progress dialog is still open the attempt counts as a router failure with 32767, and
     * mAlertDialog is dropped so the next dialog call builds a new one. CHECK_MANAGEMENT asks the
     * presenter to check the server connection; other codes are ignored.
     */
    private Handler progressHandler = new Handler() {
        public int defaultDelay = 10;

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case DEADLY_DISMISS:
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        connectRouteFailed(CONNECT_WIFI_FAILED);
                        mAlertDialog = null;
                    }
                    break;
                case CHECK_MANAGEMENT:
                    if (managementConfigConnPresenter != null) {
                        managementConfigConnPresenter.sendCheckManagement();
                    }
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Shows the shared progress dialog at the given percentage and creates it on first use; one
     * attempt moves the same dialog along, e.g. dialog(3) followed by setProgressDeadly(5, 500).
     */
    public void dialog(int type) {
        if (mAlertDialog == null) {
            mAlertDialog = DialogUtil.createProgressDialogHelper(mContext);
        }
        mAlertDialog.show();
        mAlertDialog.showSecondLine();
        mAlertDialog.setProgress(type);
    }

    /**
     * Closes the progress dialog if there still is one; the 120 s timeout drops it, and a late
     * failure callback may arrive after that.
     */
    private void dismissDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    public void setDialogMessage(String message) {
        // Ignored when the dialog is gone or hidden, for example after the timeout has dropped it.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.setContent(message);
        }
    }

    public void setProgressDeadly(int toProgress, int delay) {
        // Animates to toProgress over delay milliseconds, only while the dialog shows; calls after
        // a dismiss change nothing.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.animateProgress(toProgress, delay);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAlertDialog = null;
        DeviceConfig.setTrustedFlag(false);
        progressHandler.removeMessages(DEADLY_DISMISS);
    }

    /**
     * Built-in domains in the same order as innerDomainName, filled by initConnectData.
     */
    public String[] mStrArrayDomain;
    /**
     * The four failure helpers below share createConnectDialog: errTip1 goes to the resplve_tip1
     * line and errTip2 to the title.
     */
    private void showConnectWifiFailTipDialog(String errTip1, String errTip2) {
        Logger2.info(TAG, "showConnectWifiFailTipDialog");
        AlertDialog dialog = createConnectDialog();
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tip1 = dialog.findViewById(R.id.resplve_tip1);
        tip1.setText(errTip1);
        tvTitle.setText(errTip2);
    }

    private void showConnectMobileFailTipDialog(String errTip1, String errTip2) {
        Logger2.info(TAG, "showConnectMobileFailTipDialog");
        AlertDialog dialog = createConnectDialog();
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tip1 = dialog.findViewById(R.id.resplve_tip1);
        tip1.setText(errTip1);
        tvTitle.setText(errTip2);
    }
    
    private void showConnectManagementByWifiTipDialog(String errTip1, String errTip2) {
        Logger2.info(TAG, "showConnectManagementByWifiTipDialog");
        AlertDialog dialog = createConnectDialog();
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tip1 = dialog.findViewById(R.id.resplve_tip1);
        tip1.setText(errTip1);
        tvTitle.setText(errTip2);
    }

    private void showConnectManagementByDongleTipDialog(String errTip1, String errTip2) {
        Logger2.info(TAG, "showConnectManagementByDongleTipDialog");
        AlertDialog dialog = createConnectDialog();
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tip1 = dialog.findViewById(R.id.resplve_tip1);
        tip1.setText(errTip1);
        tvTitle.setText(errTip2);
    }

    /**
     * The dialog is shown before findViewById because its content views are only set up when it is
     * first shown; it cannot be cancelled, so only tv_know closes it.
     */
    private AlertDialog createConnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyDialog2).setView(LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_connect_wifi_fail, null)).setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.findViewById(R.id.tv_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
    private TextView pinLabel;


}
