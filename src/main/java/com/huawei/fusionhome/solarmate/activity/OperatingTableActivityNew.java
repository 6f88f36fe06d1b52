/*
 * Runs the six-tile home screen shown after login, asking the presenter for device reads whose
 * results come back through the OperatingTableInterface callbacks. On resume it walks a startup
 * chain until each step has answered: inverter force-upgrade check, battery DC/DC version check,
 * then first-power-on check. Each result method either starts the next read or stops at a blocking
 * dialog. After the chain, a handler polls device presence and optimizer-search state every ten
 * seconds to refresh the 4G, Wi-Fi, FE and network-management icons. The first search-state answer
 * also starts a batch of prompt checks that add type codes to typeList. Two counters track how
 * many checks started and finished, and when they match, the sorted types are shown one after
 * another in one tips dialog.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.CommunicationConfigActivity;
import com.huawei.fusionhome.solarmate.activity.device.ChangePwdActivity;
import com.huawei.fusionhome.solarmate.activity.device.DevMaintenanceActivity;
import com.huawei.fusionhome.solarmate.activity.device.DeviceInfoDongleActivity;
import com.huawei.fusionhome.solarmate.activity.device.RouterDialog;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.Status4GDialog;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.UpgradeDeviceActivity;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.UpgradeType;
import com.huawei.fusionhome.solarmate.activity.log.LogActionNewActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.OneKeyStartSettingActivity;
import com.huawei.fusionhome.solarmate.activity.parameterConfiguration.GridParamSettingActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.DeviceObj;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.task.UpgradeInfoJudge;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.ShowHomePageTipsDialog;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.TimeUtils;
import com.huawei.fusionhome.solarmate.utils.VersionUpgradeChecker;
import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.util.log.Logger2;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * OperatingTableActivity.
 * 六宫格新页面
 */
public class OperatingTableActivityNew extends MateBaseActivity implements View.OnClickListener, OperatingTableInterface {
    private static final String TAG = "OperatingTableActivityNew";
    private RelativeLayout mRDeviceMaintenance;
    private LinearLayout mLWarnIcon;
    private LinearLayout mLOneKeyStartSetting;
    private LinearLayout mLDeviceInformation;
    private LinearLayout mLCommunicationConfiguration;
    private LinearLayout mLLogManagement;
    private LinearLayout mLParameterConfiguration;
    private LinearLayout mL4GStatus;
    private TextView mTvDeviceMaintenance;
    private TextView mTvOneKeyStartSetting;

    private TextView mTvParameterConfiguration;
    private ImageView mIvDeviceMaintenance;
    private ImageView mIvOneKeyStartSetting;
    private ImageView mIvParameterConfiguration;
    private ImageView mIvDeviceInformation;
    private ImageView mIvHeadRightAbout;
    private ImageView mIv4GStatusIcon;
    private ImageView mIvNetWorkManagementStatus;
    private ImageView mIvWifiStatus;
    private ImageView mIvOptSearchStatus;
    private TextView mTvHeadLeft;
    private TextView mTv4GStatusName;
    private RelativeLayout mRshowIconContainer;
    /**
     * Read from the CHANGE_PWD intent extra with a default of true; showChangePwdDialog only
     * considers the default-password prompt while it is set.
     */
    private boolean isChangePwd;
    /**
     * Login name from the intent; under special access, the value "user" (any case) hides the
     * parameter and one-key tiles and makes the maintenance tile inert.
     */
    private String loginUser;
    /**
     * Prompt type codes stored in typeList. Because sortDialogList sorts ascending, the tips
     * dialog always presents them in numeric order, from DEFAULTPWD (0) first to PLCFRECONGESTION
     * (5) last.
     */
    private static final int SYSTEMTIMEZONE = 0x01;
    private static final int SYSTEMTIME = 0x02;
    private static final int INVERTERVERSION = 0x03;
    private static final int OPTVERION = 0x04;
    private static final int DEFAULTPWD = 0x00;
    private static final int PLCFRECONGESTION = 0x05;

    /**
     * What myHandler does: MSG_ICON_SHOW drives the ten-second icon poll, MSG_COUNT checks whether
     * every started prompt check has finished, and MSG_DIALOG_TONEXT advances the tips dialog.
     */
    private static final int MSG_COUNT = 2;
    private static final int MSG_ICON_SHOW = 1;
    private static final int MSG_DIALOG_TONEXT = 3;

    /**
     * Values of getFeDongleStatus tested in displayFEDongleIcon; any value other than these two is
     * drawn as a failed FE connection.
     */
    private static final int NO_CONNECTED_FE_DONGLE = 0;
    private static final int CONNECTION_SUCCEEDED_FE_DONGLE = 2;
    /**
     * Dongle type values stored through SolarUtils.saveDongleType.
     */
    private static final int VALUE_NA = 0;
    private static final int VALUE_GPRS = 1;
    private static final int VALUE_WIFI = 2;
    private static final int VALUE_4G = 3;
    private static final int VALUE_FE = 4;
    /**
     * Saved by displayWifiIcon when the Wi-Fi strength register returns one of the FE values
     * 0x7ffd or 0x7ffc instead of a signal level.
     */
    private static final int VALUE_FE_WIFI = 5;

    /**
     * The entity given to the presenter in onCreate. checkVersionNum, handleFirstPowerIdentify,
     * the inverter-upgrade intents and the PLC toggle read this field rather than a callback
     * argument, so their values are whatever the presenter has stored in it.
     */
    private OperatingTablePresenter operatingTablePresenter;
    private OperatingTableEntity operatingTableEntity;
    /**
     * Set when the inverter force-upgrade dialog is built so a second one is not created; only the
     * dialog's back button resets it.
     */
    private boolean isShowUpdate;
    private TextView mTvHheadMidItem;
    /**
     * Cleared whenever a tile opens another screen and set again in onResume. Repeated taps before
     * the new screen covers this one are dropped, and taps before the first onResume are ignored.
     */
    private boolean couldClickAgain;
    /**
     * Separate guard for the alarm icon, which does not clear couldClickAgain; reset in onResume.
     */
    private boolean isClickWarn = false;
    /**
     * Turned on when the device reports summer-time status 1, and never turned off in this class;
     * while set, the phone's DST savings are added to every time value sent or compared.
     */
    private boolean isSummerTime;
    private ShowHomePageTipsDialog showDialog; // 多提示框类
    private boolean needOptVersionUpgrade = false; //是否需要升级
    /**
     * While either force dialog exists and is showing, onResume skips the startup chain and the
     * polling.
     */
    private AlertDialogBuilder forceUpgradeDialog;
    private AlertDialogBuilder forceBatteryUpgradeDialog;
    /**
     * msgNum counts prompt checks started and msgCount counts those finished; MSG_COUNT compares
     * them, and both go back to zero once the tips dialog has been shown.
     */
    private int msgCount = 0;
    private int msgNum = 0;

    /**
     * Created without an explicit Looper, so it uses the thread that constructs the activity. Each
     * posted message runs only after the current callback returns, so a count comparison sees
     * every increment and typeList addition made in that same callback.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger2.info(TAG, "myHandler msg.what:" + msg.what);
            switch (msg.what) {
                // Icon Show
                case MSG_ICON_SHOW:
                    // Each tick refreshes dongle presence and optimizer-search state, then reposts
                    // itself ten seconds later. For example, resuming at t=0 gives ticks at 0 s,
                    // 10 s, 20 s and so on until onPause removes the pending message.
                    operatingTablePresenter.readIsDeviceExistInfo();
                    readOptProgress();
                    sendEmptyMessageDelayed(MSG_ICON_SHOW, 10 * 1000);
                    break;

                case MSG_COUNT:
                    Logger2.info(TAG, "msgCount :" + msgCount + "; msgNum :" + msgNum);
                    // The dialog waits until finished equals started. Example: password, time and
                    // PLC checks started while a search hides the inverter check gives msgNum 3;
                    // the message after the password check sees msgCount 1 and does nothing, and
                    // the one after the third result sees 3 and shows the dialog.
                    if (msgCount == msgNum) {
                        closeProgressDialog();
                        sortDialogList();
                        if (!typeList.isEmpty()) {
                            // A copy is handed to the dialog, so clearing typeList on the next
                            // line leaves the dialog's list intact.
                            showTipDialog(new ArrayList<Integer>(typeList));
                            typeList.clear();
                        }
                        msgCount = 0;
                        msgNum = 0;
                    }
                    break;
                case MSG_DIALOG_TONEXT:

                    // Posted one second after a tip opened another screen, so the dialog moves to
                    // its next type while that screen is in front.
                    if (showDialog != null) {
                        showDialog.showNext();
                    }
                    break;
            }
        }
    };
    private Context mContext;
    /**
     * Passed as CN_DISCHARGE_VALUE to whichever device-info screen the info tile opens.
     */
    private String disChargeValue = "";
    /**
     * The utc_value entry matching the phone's current UTC offset, filled in setTimeZone; when the
     * user accepts the time-zone tip, it is parsed as an int and sent. When empty, nothing is
     * sent.
     */
    private String time;


    /**
     * Handed to DeviceInfoDongleActivity under the DONGLEINVERTERINFO extra when the info tile is
     * tapped under special access.
     */
    private ArrayList<DeviceObj> mDevicelist = new ArrayList<DeviceObj>();
    /**
     * Startup chain flags, each cleared by its own result callback. onResume starts the read for
     * the first one still set, so once all three have answered, a resume goes straight to icon
     * polling.
     */
    private boolean isVersionForceUpgrade = true; //升级
    private boolean isBatteryForceUpgrade = true;//升级
    private boolean isJumpToOneKeyStart = true;

    /**
     * Decide which checks showTheRestofDialog starts; answering a tip with yes or no clears the
     * flag for that tip's type.
     */
    private boolean ifJudgeInverterVersionUpdate = true; //相应各个弹窗是否显示
    private boolean ifJudgeOptVersionUpdate = true;
    private boolean ifJudgeDefaultPwd = true;
    private boolean ifJudgeTime = true;
    private boolean ifPLCFrequencyCongestion = true;
    /**
     * Cleared on the first call of showTheRestofDialog, so the prompt batch runs once per activity
     * instance even though readOptProgress is repeated by every poll tick.
     */
    private boolean isShowTheRestofDialog = true;
    /**
     * Optimizer version given by needOptUpgrade and passed as the VERSION extra when the optimizer
     * tip is accepted.
     */
    private String optVersionStr = "";
    private MainMenuPopupWindow mPopupWindow;
    /**
     * Pending prompt types gathered by the check callbacks; sorted, copied into the tips dialog,
     * then cleared.
     */
    ArrayList<Integer> typeList = new ArrayList<Integer>(); //弹窗类型数组

    /**
     * Package names found in the upgrade folder on external storage, passed to every
     * UpgradeInfoJudge check; onResume appends to it on each call.
     */
    ArrayList<String> upgradePackageList = new ArrayList<>();
    /**
     * Set once the user confirms leaving; onClick then ignores every tap.
     */
    private boolean mIsExit = false;
    /**
     * True while the device reports an optimizer search in progress; it suppresses the inverter
     * and optimizer tips and the battery upgrade dialog.
     */
    private boolean mIsSearchOptBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operating_table_new);
        mContext = this;
        operatingTablePresenter = new OperatingTanlePresenterImp(this,mContext);
        operatingTableEntity = new OperatingTableEntity();
        operatingTablePresenter.setOperatingTableEntity(operatingTableEntity);
        Logger2.info(TAG, "Enter the six-square grid management interface --OnCreate");
        mIsExit = false;
        mPopupWindow = new MainMenuPopupWindow(this);
        Intent intent = getIntent();
        // If reading the extras throws, the exception is logged and isChangePwd keeps its field
        // default of false, so no password prompt is considered, and loginUser stays null.
        try {
            isChangePwd = intent.getBooleanExtra("CHANGE_PWD", true);//检查默认密码
            loginUser = intent.getStringExtra("loginUserNameFromFragment");
        } catch (Exception e) {
            Logger2.logException(TAG, "intent is null for onCreate", e);
        }
        Logger2.info(TAG, "loginUser :" + loginUser);
        // Runs after loginUser is read because the tile layout under special access depends on it.
        initView();

    }

    /**
     * Orders pending tips by type code so the dialog follows the fixed order of the type
     * constants.
     */
    private void sortDialogList() {
        Collections.sort(typeList, new IntegerAscendingComparator());
    }

    /**
     * Compares by subtraction, which cannot overflow for the type codes 0 to 5 stored in typeList;
     * elements are cast to Integer, so the list must hold only Integers.
     */
    private static class IntegerAscendingComparator implements Serializable, Comparator {
        @Override
        public int compare(Object first, Object second) {
            return this.compareIntegers((Integer) first, (Integer) second);
        }

        public int compareIntegers(Integer integer, Integer anotherInteger) {
            return integer - anotherInteger;
        }
    }

    /**
     * Binds every tile and header view to this click listener, then reshapes the tile set
     * according to access type and login name.
     */
    private void initView() {
        mIvNetWorkManagementStatus = findViewById(R.id.myconnect);
        mIvWifiStatus = findViewById(R.id.myconnectwifi);
        mIvWifiStatus.setOnClickListener(this);
        mL4GStatus = findViewById(R.id.ll_4g_status);
        mTv4GStatusName = findViewById(R.id.tv_4g_status);
        mIv4GStatusIcon = findViewById(R.id.iv_4g_status);
        mIv4GStatusIcon.setOnClickListener(this);

        mLParameterConfiguration = findViewById(R.id.ll_bwcs);
        mLParameterConfiguration.setOnClickListener(this);
        mLCommunicationConfiguration = findViewById(R.id.ll_wlpz);
        mLCommunicationConfiguration.setOnClickListener(this);
        mLOneKeyStartSetting = findViewById(R.id.ll_glxtpz);
        mLOneKeyStartSetting.setOnClickListener(this);
        mRDeviceMaintenance = findViewById(R.id.ll_sbwh);
        mRDeviceMaintenance.setOnClickListener(this);
        mLLogManagement = findViewById(R.id.ll_rzgl);
        mLLogManagement.setOnClickListener(this);
        mLDeviceInformation = findViewById(R.id.ll_sbxx);
        mIvDeviceInformation = findViewById(R.id.iv_sbxx);
        mLDeviceInformation.setOnClickListener(this);
        // Default device icon; the special-access branch below replaces it.
        mIvDeviceInformation.setImageResource(ImageUtils.getDeviceIcon());

        mIvHeadRightAbout = findViewById(R.id.tv_head_right_item);
        mIvHeadRightAbout.setVisibility(View.VISIBLE);
        mIvHeadRightAbout.setOnClickListener(this);
        mTvHeadLeft = (TextView) findViewById(R.id.tv_head_left_item);
        mTvHeadLeft.setTextColor(getResources().getColor(R.color.red));
        mTvHeadLeft.setOnClickListener(this);
        mLWarnIcon = findViewById(R.id.ll_warn);
        mLWarnIcon.setOnClickListener(this);
        mRshowIconContainer = findViewById(R.id.warn);
        mIvDeviceMaintenance = findViewById(R.id.iv_sbwh);
        mTvDeviceMaintenance = findViewById(R.id.tv_sbwh);
        mIvOneKeyStartSetting = findViewById(R.id.iv_glxtpz);
        mTvOneKeyStartSetting = findViewById(R.id.tv_glxtpz);
        mIvParameterConfiguration = findViewById(R.id.iv_bwcs);
        mTvParameterConfiguration = findViewById(R.id.tv_bwcs);
        mIvOptSearchStatus = findViewById(R.id.opt_search_iv);
        mTvHheadMidItem = (TextView) findViewById(R.id.tv_head_mid_item);

        // Special access hides the communication and log tiles and sets the dongle title. For
        // "user" it also hides the parameter and one-key tiles and greys the maintenance tile. For
        // anyone else it relabels the maintenance tile as info config and the one-key tile as log
        // manager, labels onClick later uses to route taps.
        if (SolarUtils.isAccessTypeSpecial()) {
            mIvDeviceInformation.setImageResource(R.drawable.newshebeixinxi);
            mLCommunicationConfiguration.setVisibility(View.GONE);
            mLLogManagement.setVisibility(View.GONE);
            mTvHheadMidItem.setText(getResources().getString(R.string.dongle_home_title));

            if ("user".equalsIgnoreCase(loginUser)) {
                mLParameterConfiguration.setVisibility(View.GONE);
                mLOneKeyStartSetting.setVisibility(View.GONE);
                mRDeviceMaintenance.setVisibility(View.VISIBLE);
                mRDeviceMaintenance.setBackgroundResource(R.color.color_gray_background);
            } else {
                mLParameterConfiguration.setVisibility(View.VISIBLE);
                mLParameterConfiguration.setBackgroundResource(R.color.color_gray_background);
                mIvDeviceMaintenance.setImageResource(R.drawable.wangluopeizhi);
                mTvDeviceMaintenance.setText(getResources().getString(R.string.tab_info_config));
                mIvOneKeyStartSetting.setImageResource(R.drawable.newrizhiguanli);
                mTvOneKeyStartSetting.setText(getResources().getString(R.string.tab_log_manager));
            }
        } else {
            // Normal access keeps the parameter tile white with its generating-parameter icon and
            // text, and titles the screen as the action platform.
            mLParameterConfiguration.setBackgroundResource(R.color.common_white);
            mIvParameterConfiguration.setImageResource(R.drawable.fadiancanshu);
            mTvParameterConfiguration.setText(getResources().getString(R.string.fh_args_setting));
            mTvHheadMidItem.setText(getResources().getString(R.string.action_platform));
            mIvDeviceMaintenance.setImageResource(R.drawable.shebeiweihu);
            mTvDeviceMaintenance.setText(getResources().getString(R.string.tab_dev_maintance));
        }
    }

    @Override
    public void readInverterVersionAndDcdcVersionNumResult(OperatingTableEntity operatingTableEntity) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "Leave the six-square grid management interface --onDestroy");
        // Leaving this screen for good marks the session as no longer logged in.
        DeviceConfig.setLoggedIn(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // After the exit dialog was confirmed, taps arriving before finish completes are dropped.
        if (mIsExit) {
            Logger2.info(TAG, "onClick mIsExit is true");
            return;
        }

        if (!couldClickAgain) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_head_left_item:
                showExitDialog();
                break;
            case R.id.tv_head_right_item:
                mUtils.reListener();
                mPopupWindow.show(mIvHeadRightAbout);
                break;
            case R.id.ll_warn:
                // Opens the device-info screen at fragment index 4; isClickWarn blocks repeat taps
                // until the next onResume.
                if (isClickWarn) {
                    Logger2.info(TAG, "Repeat click with no response.");
                    return;
                }
                isClickWarn = true;
                Intent intent = new Intent(this, DeviceInfoActivity.class);
                intent.putExtra("fragmentIndex", 4);
                startActivity(intent);
                break;
            case R.id.ll_bwcs:
                // Under special access this tile opens nothing and leaves couldClickAgain set.
                if (!SolarUtils.isAccessTypeSpecial()) {
                    couldClickAgain = false;
                    Logger2.info(TAG, "couldClickAgain ll_bwcs" + couldClickAgain);
                    startActivity(new Intent(this, GridParamSettingActivity.class));
                }
                break;
            case R.id.ll_wlpz:
                couldClickAgain = false;
                Logger2.info(TAG, "couldClickAgain ll_wlpz" + couldClickAgain);
                intent = new Intent(this, CommunicationConfigActivity.class);
                startActivity(new Intent(intent));
                break;
            case R.id.ll_glxtpz:
                couldClickAgain = false;
                Logger2.info(TAG, "couldClickAgain ll_glxtpz" + couldClickAgain);
                // Routes by the tile's current label: initView renames this tile to log manager
                // for non-"user" special access, so it opens the log screen instead of quick
                // settings.
                if (mTvOneKeyStartSetting != null && mTvOneKeyStartSetting.getText().toString()
                        .equals(getResources().getString(R.string.tab_log_manager))) {
                    startActivity(new Intent(this, LogActionNewActivity.class));
                } else {
                    startActivity(new Intent(this, OneKeyStartSettingActivity.class));
                }
                break;
            case R.id.ll_sbwh:
                // A "user" login under special access sees a greyed tile; the tap returns before
                // couldClickAgain is cleared, so other tiles stay usable.
                if (SolarUtils.isAccessTypeSpecial() && "user".equalsIgnoreCase(loginUser)) {
                    Logger2.info(TAG, "true == isWifiDongle() && GlobalConstants.USER ");
                    return;
                }
                couldClickAgain = false;
                Logger2.info(TAG, "couldClickAgain ll_sbwh" + couldClickAgain);
                // Routes by label as well: the info-config label set in initView sends the tap to
                // communication configuration instead of device maintenance.
                if (mTvDeviceMaintenance != null && mTvDeviceMaintenance.getText().toString()
                        .equals(getResources().getString(R.string.tab_info_config))) {
                    startActivity(new Intent(this, CommunicationConfigActivity.class));
                } else {
                    startActivity(new Intent(this, DevMaintenanceActivity.class));
                }

                break;
            case R.id.ll_rzgl:
                couldClickAgain = false;
                Logger2.info(TAG, "couldClickAgain ll_rzgl" + couldClickAgain);
                startActivity(new Intent(this, LogActionNewActivity.class));
                break;
            case R.id.ll_sbxx:
                couldClickAgain = false;
                Logger2.info(TAG, "couldClickAgain ll_sbxx" + couldClickAgain);
                // Special access opens the dongle device-info screen with mDevicelist; otherwise
                // the standard device-info screen opens.
                if(SolarUtils.isAccessTypeSpecial()){
                    intent = new Intent(this, DeviceInfoDongleActivity.class);
                    intent.putExtra("DONGLEINVERTERINFO", mDevicelist);
                }else{
                    intent = new Intent(this, DeviceInfoActivity.class);
                }
                startActivity(intent.putExtra("CN_DISCHARGE_VALUE", disChargeValue));
                break;
            case R.id.iv_4g_status:
                Status4GDialog.create(this);
                break;
            case R.id.myconnectwifi:
                Logger2.info(TAG, "dongleType = " + SolarUtils.getDongleType());
                // The dialog receives the dongle type last saved through setDongleTypeValue by the
                // icon callbacks.
                RouterDialog.create(this, SolarUtils.getDongleType());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "Enter the six-square grid management interface --onResume");
        // Re-enables tiles after returning from a screen they opened, and re-arms the alarm icon.
        couldClickAgain = true;
        Logger2.info(TAG, "couldClickAgain :" + couldClickAgain);
        isClickWarn = false;
        mUtils.reListener();
        Logger2.info(TAG, "ParseXMLAnddownloadPackUtils.getDownloadXmlList() :" + VersionUpgradeChecker.getUpgradeList().size());
        // 升级SD卡更新包检测
        HashSet<String> set = new HashSet<String>();
        // Collects upgrade package names from the FusionHome/UpgradeDevice folder on external
        // storage for the version checks below.
        HashSet<String> upgradeLists = MachineRecognitionUtils.findSun2000Packages(new File(CommonUtils.getExternalStoragePath() + "/FusionHome/UpgradeDevice"), set);
        Logger2.info(TAG, "get all upgradeLists :" + upgradeLists.toString());
        upgradePackageList.addAll(upgradeLists);
        // Upgrade rules are loaded before any read whose result calls UpgradeInfoJudge.
        UpgradeInfoJudge.loadUpgradeRule();
        // While a force-upgrade dialog is up, neither the chain nor polling restarts, so the
        // dialog stays the only way forward. The progress dialog shown here is closed by the
        // result callbacks.
        if (!isShowingDialog()) {
            showProgressDialog();
            // The first flag still set starts its read and returns, which skips the model-code log
            // and setStop(false); only when all three have answered does control post
            // MSG_ICON_SHOW and reach those lines.
            if (isVersionForceUpgrade) {
                operatingTablePresenter.readInverterVersion();
                return;
            } else if (isBatteryForceUpgrade) {
                operatingTablePresenter.readDcdcVersion();
                return;
            } else if (isJumpToOneKeyStart) {
                operatingTablePresenter.readFirstPowerIdengtify();
                return;
            }else{
                myHandler.sendEmptyMessage(MSG_ICON_SHOW);
            }
        }
        Logger2.info(TAG, "Get the MachineType ID :" + Integer.toString(DeviceConfig.getModelCode()));
        SolarApplication.getInstance().setStop(false);
    }

    /**
     * 获取是否正在弹窗
     * @return isShowingDialog
     */
    private boolean isShowingDialog() {
        // Null checks cover the case where a dialog was never created during this instance.
        return (forceUpgradeDialog != null && forceUpgradeDialog.isShowing()) ||
                (forceBatteryUpgradeDialog != null && forceBatteryUpgradeDialog.isShowing());
    }

    /**
     * Each check bumps msgNum before it starts. The password check finishes synchronously, while
     * the others finish in presenter callbacks. The inverter and optimizer checks are skipped
     * while a search runs, the optimizer check only runs for Europe, and it is counted later, in
     * readPLCAndOptInfoResult, only if it proceeds.
     */
    private void showTheRestofDialog() {
        isShowTheRestofDialog = false;
        Logger2.info(TAG, "Marker of the Dialog :" + ifJudgeInverterVersionUpdate +
                ifJudgeOptVersionUpdate + ifJudgeTime + ifJudgeDefaultPwd + ifPLCFrequencyCongestion);
        if (ifJudgeDefaultPwd) {
            msgNum++;
            showChangePwdDialog();
        }
        if (ifJudgeTime) {
            msgNum++;
            operatingTablePresenter.readSystemTimeAndTimeZone();
        }
        if (ifJudgeInverterVersionUpdate && !mIsSearchOptBackground) {
            msgNum++;
            checkVersionNum(operatingTableEntity.getSoftWareVersion());
        }
        if (ifJudgeOptVersionUpdate && !mIsSearchOptBackground && MachineRecognitionUtils.isEurope()) {
            operatingTablePresenter.readPLCAndOptInfo();
        }
        if (ifPLCFrequencyCongestion) {
            msgNum++;
            operatingTablePresenter.readPLCFrequencyChannel();
        }
    }

    // 多提示框
    private void showTipDialog(ArrayList<Integer> typeList) {
        // No dialog is shown once the activity is destroyed; an older tips dialog is dismissed
        // first, and the new one is not cancelable, so each tip must be answered.
        if (isDestroyed()){
            return;
        }
        if (showDialog != null) {
            showDialog.dismiss();
            showDialog = null;
        }
        showDialog = new ShowHomePageTipsDialog(mContext, typeList);
        showDialog.setCancelable(false);
        showDialog.setConfirmListener(new ShowHomePageTipsDialog.OnConfirmListener() {
            @Override
            public void onConfirm(int type) {
               Logger2.info(TAG, " onYesClick type :" + type);
                clickYesWithType(type);
            }

        });

        showDialog.setCancelListener(new ShowHomePageTipsDialog.OnConfirmListener() {
            @Override
            public void onConfirm(int type) {
                Logger2.info(TAG, "onCancelClick type :" + type);
                clickNoWithType(type);
            }
        });

        showDialog.show();
    }

    private void clickNoWithType(int type) {
        // No leaves the device untouched and clears the flag for that type. Both time tips clear
        // ifJudgeTime, and the final branch covers PLCFRECONGESTION and any other code.
        if (type == DEFAULTPWD) {
            ifJudgeDefaultPwd = false;
        } else if (type == SYSTEMTIMEZONE) {
            ifJudgeTime = false;
        } else if (type == SYSTEMTIME) {
            ifJudgeTime = false;
        } else if (type == INVERTERVERSION) {
            ifJudgeInverterVersionUpdate = false;
        } else if (type == OPTVERION) {
            ifJudgeOptVersionUpdate = false;
        } else {
            ifPLCFrequencyCongestion = false;
        }
    }

    private void clickYesWithType(int type) {
        // Yes on tips that open another screen posts MSG_DIALOG_TONEXT one second later; tips
        // handled in place call showNext at once and then write to the device behind a progress
        // dialog.
        if (type == DEFAULTPWD) {
            ifJudgeDefaultPwd = false;
            myHandler.sendEmptyMessageDelayed(MSG_DIALOG_TONEXT, 1000);
            startActivity(new Intent(this, ChangePwdActivity.class));
        } else if (type == SYSTEMTIMEZONE) {
            ifJudgeTime = false;
            showDialog.showNext();
            TimeZone timezone = TimeZone.getDefault();
            // time is empty when setTimeZone found no utc_detail entry for the phone's offset; the
            // dialog still advances, but nothing is sent. Otherwise time must hold an integer
            // string.
            if (TextUtils.isEmpty(time)) {
                return;
            }
            int timeValue = Integer.parseInt(time);
            Logger2.info(TAG, "timeValue :" + timeValue);
            Logger2.info(TAG, "TimeZone Tz:::" + timezone.getRawOffset() + "::::" + timezone.getDSTSavings());

            showProgressDialog();
            Logger2.info(TAG, "Current TimeZone is to be send :" + timeValue);
            //当前utc时间
            long time = SolarUtils.toLocalCalendarMillis(new Date(System.currentTimeMillis()).getTime()) / 1000;
            int nowtime = (int) (time);

            if (isSummerTime) {
                nowtime = nowtime + timezone.getDSTSavings() / 1000;
            }

            operatingTablePresenter.sendPhoneTimeZone(timeValue,nowtime);
        } else if (type == SYSTEMTIME) {
            ifJudgeTime = false;
            showDialog.showNext();
            //当前utc时间
            int nowtime = (int) (SolarUtils.toLocalCalendarMillis(new Date(System.currentTimeMillis()).getTime()) / 1000);
            TimeZone timezone = TimeZone.getDefault();
            if (isSummerTime) {
                nowtime = nowtime + timezone.getDSTSavings() / 1000;
            }
            Logger2.info(TAG, "Current Time is to be send :" + nowtime);
            showProgressDialog();
            operatingTablePresenter.sendPhoneTime(nowtime);
        } else if (type == INVERTERVERSION) {
            ifJudgeInverterVersionUpdate = false;
            myHandler.sendEmptyMessageDelayed(MSG_DIALOG_TONEXT, 1000);
            Intent intent = new Intent(mContext, UpgradeDeviceActivity.class);
            intent.putExtra("is_from_home", true);
            intent.putExtra("upgrade_inv_versionnum", UpgradeInfoJudge.getInverterPackage());
            intent.putExtra("upgrade_type", UpgradeType.TPYE_UPGRADE_INVERT);
            Logger2.info(TAG, "lastestInvVersionNumber :" + UpgradeInfoJudge.getInverterPackage() +
                    ": lastestOPtVersionNumber :" + UpgradeInfoJudge.getOptimizerPackageId());
            // Records the model-family prefix plus current inverter version before the upgrade
            // screen opens: MA for the small three-phase family, L otherwise.
            if (MachineRecognitionUtils.isSmallThree()) {
                DeviceConfig.setLastMessage("SUN2000MA" + operatingTableEntity.getSoftWareVersion());
            } else {
                DeviceConfig.setLastMessage("SUN2000L" + operatingTableEntity.getSoftWareVersion());
            }
            startActivity(intent);
        } else if (type == OPTVERION) {
            ifJudgeOptVersionUpdate = false;
            myHandler.sendEmptyMessageDelayed(MSG_DIALOG_TONEXT, 1000);
            Intent intent = new Intent(this, UpgradeDeviceActivity.class);
            Logger2.info(TAG, "Jump to Optimizer Page");
            intent.putExtra("VERSION", optVersionStr);
            intent.putExtra("upgrade_type", UpgradeType.TPYE_UPGRADE_OPT);
            intent.putExtra("is_from_home", true);
            startActivity(intent);
        } else {
            ifPLCFrequencyCongestion = false;
            showDialog.showNext();
            showProgressDialog();
            // Toggles the channel: a read value of 0 sends 1, and any other value, such as 1 or 2,
            // sends 0.
            if (operatingTableEntity.getReadPLCFrequencyChannel() == 0) {
                operatingTablePresenter.sendPlcFrequencyChannel(1);
            } else {
                operatingTablePresenter.sendPlcFrequencyChannel(0);
            }
        }
    }

    // 接口实现方法
    @Override
    public void readTimeAndTimeZoneResult(OperatingTableEntity operatingTableEntity) {
        // Counted as finished before timeZonePrompt runs, but MSG_COUNT is handled only after this
        // method returns, so any time tip added below is already in typeList when the counts are
        // compared.
        msgCount++;
        myHandler.sendEmptyMessage(MSG_COUNT);
        int summerTimeStatus = operatingTableEntity.getSummerTimeStatus();
        // Only status 1 switches summer time on; other values leave the previous state.
        if (summerTimeStatus == 1) {
            isSummerTime = true;
        }
        timeZonePrompt(operatingTableEntity);
        Logger2.info(TAG, "Read The SummerTime Status :" + summerTimeStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the six-square grid management interface --onPause");
        // Stops the ten-second poll; MSG_COUNT and MSG_DIALOG_TONEXT messages already queued still
        // run.
        myHandler.removeMessages(MSG_ICON_SHOW);
        SolarApplication.getInstance().setStop(true);
        // Writes false under the key supplied by DeviceConfig.getKilledMarker each time the screen
        // is paused.
        PreferencesUtils.getInstance().putBoolean2(DeviceConfig.getKilledMarker(), false);
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent event) {
        // Back shows the exit dialog; returning true consumes every key-up, so no key reaches the
        // default handling.
        if (KeyEvent.KEYCODE_BACK == keycode) {
            showExitDialog();
        }
        // 不交给Activity处理，直接返回
        return true;
    }

    private void showExitDialog() {
        DialogUtil.createTwoButtonDialog(this, getString(R.string.sure_quit),
                getString(R.string.break_connect), getString(R.string.goon_quit),
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Teardown runs only when connectService is set: reconnect is disabled,
                        // the link monitor and connection service stop, and the device name and
                        // login are cleared. finish runs either way.
                        if (connectService != null) {
                            Logger2.info(TAG, "showExitDialog mIsExit true");
                            mIsExit = true;
                            PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
                            LinkMonitor.getInstance().stop();
                            Intent intent1 = new Intent(context, ConnectService.class);
                            intent1.putExtra("TAG", 1131);
                            stopService(connectService);
                            DeviceConfig.setDeviceName("");
                            DeviceConfig.setLoggedIn(false);
                        }
                        finish();
                    }
                });
    }

    /**
     * Rewrites the first three characters through SolarUtils.getModelCode, then reads the number
     * between the first and second V. For a rewritten string ending in V4.6 the value 4.6 is below
     * 4.7, so the busy flag is set, the battery dialog is requested and true stops the startup
     * chain; V4.7 clears busy and returns false.
     */
    private boolean checkBatteryVersion(String batteryVersion) {
        String cnVersionBMS = "";
        try {
            // Null or strings of three or fewer characters leave cnVersionBMS empty, so the V test
            // fails and false is returned with busy untouched.
            if (null != batteryVersion && batteryVersion.length() > 3) {
                String modelCode = batteryVersion.substring(0, 3);
                String cnVersionDcDcStart = SolarUtils.getModelCode(modelCode);
                // An unmapped model code returns false at once, so the chain goes on to the
                // first-power check.
                if (TextUtils.isEmpty(cnVersionDcDcStart)) {
                    Logger2.info(TAG, "cnVersionDcDcStart is null");
                    return false;
                }
                // String.replace swaps every occurrence of the three-character code, not only the
                // leading one.
                cnVersionBMS = batteryVersion.replace(modelCode, cnVersionDcDcStart);
            }
            Logger2.info(TAG, "checkCnVersion  strExtra = " + cnVersionBMS);

            if (cnVersionBMS.indexOf("V") != -1) {
                String lastCommand = "";
                // Stores the leading 7, or the leading two characters when the string starts with
                // 1, and an empty string otherwise.
                if (cnVersionBMS.startsWith("7")) {
                    lastCommand = cnVersionBMS.substring(0, 1);
                } else if (cnVersionBMS.startsWith("1")) {
                    lastCommand = cnVersionBMS.substring(0, 2);
                }
                DeviceConfig.setLastCommand(lastCommand);
                float versionNum = Float.parseFloat(cnVersionBMS.split("V")[1]);
                if (versionNum < 4.7f) {
                    DeviceConfig.setBusy(true);
                    showUpdateCnDialog(cnVersionBMS);
                    return true;
                } else {
                    DeviceConfig.setBusy(false);
                }
            }

        } catch (NumberFormatException e) {
            // A version that does not parse as a float ends in false, so the chain continues
            // instead of stopping.
            Logger2.debug(TAG, "储能版本解析异常 NumberFormatException");
        }
        return false;
    }

    // 储能强制升级
    private void showUpdateCnDialog(final String batteryVersion) {
        Logger2.info(TAG, "showUpdateCnDialog mIsSearchOptBackground:" + mIsSearchOptBackground);
        //  为true说明在弹出进度，false说明进度已经搜索完，需要做弹窗操作
        if (mIsSearchOptBackground) {
            return;
        }
        forceBatteryUpgradeDialog = DialogUtil.createSingleButtonDialog(context,
                context.getString(R.string.tip_text), context.getString(R.string.cn_dcdc_version_tips),
                context.getString(R.string.go_to_update), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, UpgradeDeviceActivity.class);
                        intent.putExtra("battery_dc", batteryVersion);
                        intent.putExtra("battery_bms", "");
                        intent.putExtra("is_from_home", true);
                        intent.putExtra("upgrade_type", UpgradeType.TPYE_UPGRADE_BATTERY);
                        startActivity(intent);
                    }
                });
    }

    // 修改默认密码
    private void showChangePwdDialog() {
        // Counted as finished at once, since this check only reads preferences and adds to
        // typeList synchronously.
        msgCount++;
        Logger2.info(TAG, "myHandler showChangePwd");
        myHandler.sendEmptyMessage(MSG_COUNT);
        Logger2.info(TAG, "showChangePwdDialog isChangePwd :" + isChangePwd);
        // The tip is queued only when the intent flag is set, IS_DEFAULT_PSW reads 0 and the
        // CHANGE_PWD preference is true.
        if (isChangePwd) {
            int isDefaultPsw = PreferencesUtils.getInstance().getInt("IS_DEFAULT_PSW");
            Logger2.info(TAG, "isDefaultPsw :" + isDefaultPsw);
            if (isDefaultPsw == 0) {
                showIfChangePwdDialog();
            }
        }
    }

    public void showIfChangePwdDialog() {
        Boolean temp = PreferencesUtils.getInstance().getBoolean("CHANGE_PWD");
        Logger2.info(TAG, "KEY_CHANGE_PWD temp" + temp);
        if (temp) {
            typeList.add(DEFAULTPWD);
        }
    }

    /**
     * instCMD is only logged; the decision uses the entity's software version and the package
     * list, and a positive result queues INVERTERVERSION.
     */
    private void checkVersionNum(String instCMD) {
        msgCount++;
        myHandler.sendEmptyMessage(MSG_COUNT);
        boolean ifNeedInvUpgrade = new UpgradeInfoJudge().handleInverterUpgrade(operatingTableEntity.getSoftWareVersion(),upgradePackageList);
        Logger2.info(TAG, "checkVersionNum mVersionNumber :" + instCMD);
        Logger2.info(TAG, "ifNeedInvUpgrade :" + ifNeedInvUpgrade);
        if (ifNeedInvUpgrade) {
            typeList.add(INVERTERVERSION);
        }
    }

    /**
     * Update marks the device as loaded and opens the inverter upgrade with force_update. Back
     * tears down the connection much like showExitDialog, without stopping LinkMonitor, and
     * finishes the screen.
     */
    private void showUsUpdateDialog(String instCMD) {
        Logger2.info(TAG, instCMD + ":showUsUpdateDialog isShowUpdate:" + isShowUpdate + ",mIsSearchOptBackground:" + mIsSearchOptBackground);
        if (isShowUpdate) {
            return;
        }
        isShowUpdate = true;
        forceUpgradeDialog = DialogUtil.createTwoButtonDialogWithCancel(mContext, getString(R.string.tip_title),
                getString(R.string.inverter_version_past), getString(R.string.go_to_update), getString(R.string.fh_back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceConfig.setLoaded(true);
                        Intent intent = new Intent(mContext, UpgradeDeviceActivity.class);
                        intent.putExtra("is_from_home", true);
                        intent.putExtra("force_update", true);
                        intent.putExtra("upgrade_inv_versionnum", UpgradeInfoJudge.getInverterPackage());
                        intent.putExtra("upgrade_type", UpgradeType.TPYE_UPGRADE_INVERT);
                        Logger2.info(TAG, "Force lastestInvVersionNumber :" + UpgradeInfoJudge.getInverterPackage() +
                                ": Force lastestOPtVersionNumber :" + UpgradeInfoJudge.getOptimizerPackageId());
                        Logger2.info(TAG, "getSoftWareVersion :" + operatingTableEntity.getSoftWareVersion());
                        if (MachineRecognitionUtils.isSmallThree()) {
                            DeviceConfig.setLastMessage("SUN2000MA" + operatingTableEntity.getSoftWareVersion());
                        } else {
                            DeviceConfig.setLastMessage("SUN2000L" + operatingTableEntity.getSoftWareVersion());
                        }
                        startActivity(intent);//强制更新
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (connectService != null) {
                            mIsExit = true;
                            Logger2.info(TAG, "mIsExit3" + mIsExit);
                            isShowUpdate = false;
                            PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
                            Intent intent1 = new Intent(context, ConnectService.class);
                            intent1.putExtra("TAG", 1131);
                            stopService(connectService);
                            DeviceConfig.setDeviceName("");
                            DeviceConfig.setLoggedIn(false);
                        }
                        finish();
                    }
                });
    }

    // 时区设置
    private void setTimeZone(String sTz, long mi) {
        // Compares the inverter's zone code sTz with the phone's UTC offset string, and its clock
        // mi with the phone clock, queuing at most one time tip.
        Long tz = System.currentTimeMillis();  //本地毫秒
        Logger2.info(TAG, "current millis is:" + tz);
        TimeZone timezone = TimeZone.getDefault();
        Logger2.info(TAG, "timezone:" + timezone.getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH) + "|" +
                timezone.getID() + "|" + timezone.getDisplayName(timezone.inDaylightTime(new Date(tz)), TimeZone.SHORT, Locale.ENGLISH));
        String strTz = TimeUtils.getCurrentUtcOffset();
        String[] utcvalue = getResources().getStringArray(R.array.utc_value);
        String[] utcdetail = getResources().getStringArray(R.array.utc_detail);
        String szone = null;//逆变器
        // utc_value and utc_detail are parallel arrays read at the same index, and the loop is
        // bounded by utc_detail, so utc_value needs at least as many entries. Later matches
        // overwrite earlier ones.
        for (int i = 0; i < utcdetail.length; i++) {
            if (utcvalue[i].equals(sTz)) {
                szone = utcdetail[i];
            }
            if (utcdetail[i].equals(strTz)) {
                time = utcvalue[i];
            }
        }
        // A zone code missing from utc_value ends here, so neither a zone tip nor a time tip is
        // queued.
        if (null == szone) {
            return;
        }
        Logger2.info(TAG, "szonestring.toLowerCase()" + szone.toLowerCase() + "strTz.toLowerCase()" + strTz.toLowerCase());
        // Matching zones lead to the clock comparison; a zone mismatch queues only the zone tip,
        // since accepting it sends the phone time as well.
        if (szone.equalsIgnoreCase(strTz)) {
            getTimeOffset(mi, timezone);
        } else {
            typeList.add(SYSTEMTIMEZONE);
        }
    }

    private void getTimeOffset(long mi, TimeZone timezone) {
        int dstSavings = 0;
        if (isSummerTime) {
            dstSavings = timezone.getDSTSavings();
        }
        //当前utc时间
        int nowtime = (int) (SolarUtils.toLocalCalendarMillis(new Date(System.currentTimeMillis()).getTime()) / 1000);
        // Difference in seconds between phone time (plus DST when summer time is on) and the
        // device clock, turned into whole minutes. Example: nowtime 1,000,000 and mi 999,600
        // differ by 400 s, which gives 6 minutes.
        long mValue = nowtime + dstSavings / 1000 - mi;
        long mi1 = Math.abs(mValue) / 60;
        Logger2.info(TAG, "The Difference of System Time and Phone Time :" + (Math.abs(mValue) / 60));
        Logger2.info(TAG, "nowtime :" + nowtime + "; dstSavings :" + dstSavings / 1000 + "; mi :" + mi);
        // Integer division means 359 s rounds down to 5 minutes and queues nothing, while 360 s
        // gives 6 and queues SYSTEMTIME.
        if (mi1 > 5) {
            typeList.add(SYSTEMTIME);
        }
    }

    public void readOptProgress() {
        // Called on every poll tick and after a normal first-power answer; the callback updates
        // the search icon and flag, and the first answer anywhere triggers the prompt batch.
        RegisterReader.readSearchState(new RegisterReader.SearchStateCallback() {
            @Override
            public void onSearchStateChanged(RegisterReader.SearchState searchState, int searchNum, int optNum) {
                // Searching shows the icon and suppresses upgrade tips; success hands the icon
                // decision to onReadChangeFlow; any other state hides it.
                if (searchState == RegisterReader.SearchState.SEARCHING) {
                    mIsSearchOptBackground = true;
                    mIvOptSearchStatus.setVisibility(View.VISIBLE);
                } else if (searchState == RegisterReader.SearchState.SEARCH_SUCCESS) {
                    mIsSearchOptBackground = false;
                    operatingTablePresenter.readChangeFlow();
                } else {
                    mIsSearchOptBackground = false;
                    mIvOptSearchStatus.setVisibility(View.GONE);
                }
                if (isShowTheRestofDialog) {
                    showTheRestofDialog();
                }
            }

        });
    }

    @Override
    public void display4GIcon(OperatingTableEntity operatingTableEntity) {
        closeProgressDialog();
        int dongleModelStatus = operatingTableEntity.getDongleModelStatus();
        String dongleStandard = operatingTableEntity.getDongleStandard();
        int signalStrength4G = operatingTableEntity.getSignalStrength4G();
        // Status 0xFFFF hides the 4G row and falls back to reading Wi-Fi information, whose
        // callback then draws the Wi-Fi icon.
        if (dongleModelStatus == 0xFFFF) {
            mL4GStatus.setVisibility(View.GONE);
            operatingTablePresenter.readWifiInitInfo();
            return;
        }

        // Only these three statuses draw signal bars from strength and standard; every other
        // status gets a status-only icon.
        if (dongleModelStatus == 0x02 || dongleModelStatus == 0x06 || dongleModelStatus == 0x0100) {
            SolarUtils.show4GSignal(mTv4GStatusName, mIv4GStatusIcon, dongleModelStatus, signalStrength4G, dongleStandard);
        } else {
            SolarUtils.show4GStatus(mTv4GStatusName, mIv4GStatusIcon, dongleModelStatus);
        }
        mL4GStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void displayWifiIcon(OperatingTableEntity operatingTableEntity) {
        closeProgressDialog();
        int signalStrengthWifi = operatingTableEntity.getSignalStrengthWifi();
        mIvWifiStatus.setVisibility(View.VISIBLE);
        Logger2.info(TAG, "wifiStrength" + signalStrengthWifi);
        // The four special values are positive, so they are tested before the dBm ranges, where
        // they would otherwise fall into the at-least -67 branch. Examples: -85 shows wifi4, -75
        // and -70 both show wifi3 because the earlier range wins, -68 shows wifi22, and -50 shows
        // wifi1.
        if (signalStrengthWifi == 0x7ffe) {  // wifi 显示强度6格
            mIvWifiStatus.setImageResource(R.drawable.wifi6);
        } else if (signalStrengthWifi == 0x7fff) {// wifi 显示强度5格
            mIvWifiStatus.setImageResource(R.drawable.wifi5);
        } else if (signalStrengthWifi == 0x7ffd) {
            setDongleTypeValue(VALUE_FE_WIFI);
            mIvWifiStatus.setImageResource(R.drawable.fe_connect_fail);
        } else if (signalStrengthWifi == 0x7ffc) {
            setDongleTypeValue(VALUE_FE_WIFI);
            mIvWifiStatus.setImageResource(R.drawable.fe_connect_success);
        } else if (signalStrengthWifi < -80) { // wifi 显示强度4格
            mIvWifiStatus.setImageResource(R.drawable.wifi4);
        } else if (signalStrengthWifi >= -80 && signalStrengthWifi <= -70) {  //wifi 显示强度3格
            mIvWifiStatus.setImageResource(R.drawable.wifi3);
        } else if (signalStrengthWifi >= -70 && signalStrengthWifi <= -67) {  //wifi 显示强度2格
            mIvWifiStatus.setImageResource(R.drawable.wifi22);
        } else if (signalStrengthWifi >= -67) {   //wifi 显示强度1格+1格
            mIvWifiStatus.setImageResource(R.drawable.wifi1);
        } else {
            mIvWifiStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public void displayFEDongleIcon(OperatingTableEntity operatingTableEntity) {
        int status = operatingTableEntity.getFeDongleStatus();
        Logger2.info(TAG, "displayFEDongleIcon status = " + status);
        if (status == NO_CONNECTED_FE_DONGLE) {
            // With no FE link, the dongle is recorded as Wi-Fi and the Wi-Fi read sets the icon;
            // statuses other than 0 and 2 are drawn as a failed FE connection.
            setDongleTypeValue(VALUE_WIFI);
            operatingTablePresenter.readWifiInitInfo();
        } else if (status == CONNECTION_SUCCEEDED_FE_DONGLE) {
            setDongleTypeValue(VALUE_FE);
            mIvWifiStatus.setVisibility(View.VISIBLE);
            mIvWifiStatus.setImageResource(R.drawable.fe_connect_success);
        } else {
            setDongleTypeValue(VALUE_FE);
            mIvWifiStatus.setVisibility(View.VISIBLE);
            mIvWifiStatus.setImageResource(R.drawable.fe_connect_fail);
        }
    }

    @Override
    public void displayNetWorkManagementStatusIcon(OperatingTableEntity operatingTableEntity) {
        closeProgressDialog();
        String netWorkManagementStatus = operatingTableEntity.getNetWorkManagementStatus();
        Logger2.info(TAG, "netWorkManagementStatus :" + netWorkManagementStatus);
        // Only all-lowercase or all-uppercase ff ff ff ff endings count as failed; any other
        // ending shows the connected icon.
        if (netWorkManagementStatus.endsWith("ff ff ff ff") || netWorkManagementStatus.endsWith("FF FF FF FF")) {
            mIvNetWorkManagementStatus.setImageResource(R.drawable.connetfailed);
        } else {
            mIvNetWorkManagementStatus.setImageResource(R.drawable.connectsuceed);
        }
        mIvNetWorkManagementStatus.setVisibility(View.VISIBLE);
    }

    public void setDongleTypeValue(int dongleType) {
        // Stores the type through SolarUtils so RouterDialog can read it back with getDongleType.
        SolarUtils.saveDongleType(dongleType);
    }

    @Override
    public void readIsDeviceExistInfoResult(OperatingTableEntity operatingTableEntity) {
        // 先判断HUAWEI FE Dongle
        if (DeviceConfig.hasFlagsEBit12() && operatingTableEntity.isFeDongleExist()) {
            if (MachineRecognitionUtils.isL1L2N()) {
                mIvWifiStatus.setVisibility(View.GONE);
            } else {
                operatingTablePresenter.readFEDongleInitInfo();
                mL4GStatus.setVisibility(View.GONE);
                Logger2.info(TAG, "read FE dongle message");
            }
        } else if (DeviceConfig.hasFlagsEBit10() && operatingTableEntity.isFourGExist()) {
            if (MachineRecognitionUtils.isL1L2N()) {
                mL4GStatus.setVisibility(View.GONE);
            } else {
                // 4G and GPRS share the same 4G read and differ only in the dongle type saved.
                operatingTablePresenter.read4GInitInfo();
                mIvWifiStatus.setVisibility(View.GONE);
                setDongleTypeValue(VALUE_4G);
                Logger2.info(TAG, "Show GPRS and NetEco Info");
            }
        } else if (DeviceConfig.hasFlagsEBit11() && operatingTableEntity.isGprsExist()) {
            if (MachineRecognitionUtils.isL1L2N()) {
                mL4GStatus.setVisibility(View.GONE);
            } else {
                operatingTablePresenter.read4GInitInfo();
                mIvWifiStatus.setVisibility(View.GONE);
                setDongleTypeValue(VALUE_GPRS);
                Logger2.info(TAG, "Show GPRS and NetEco Info");
            }
        } else if ((DeviceConfig.hasFlagsEBit9() && operatingTableEntity.isWifiExist()) || DeviceConfig.isLoggedIn()) {
            if (MachineRecognitionUtils.isL1L2N()) {
                mIvWifiStatus.setVisibility(View.GONE);
            } else {
                operatingTablePresenter.readWifiInitInfo();
                mL4GStatus.setVisibility(View.GONE);
                setDongleTypeValue(VALUE_WIFI);
                Logger2.info(TAG, "Show Wifi and NetEco Info");
            }
        } else {
            // 无通信连接
            mIvWifiStatus.setVisibility(View.GONE);
            mL4GStatus.setVisibility(View.GONE);
            setDongleTypeValue(VALUE_NA);
            Logger2.info(TAG, "No connection");
        }
        // The network-management icon is read only for non-L1L2N models and hidden for the rest.
        if (MachineRecognitionUtils.isNonL1L2N()) {
            Logger2.info(TAG, "ifShowNetWorkManagementStatusIcon :" + MachineRecognitionUtils.isNonL1L2N());
            operatingTablePresenter.readNetWorkManagementStatus();
        } else {
            mIvNetWorkManagementStatus.setVisibility(View.GONE);
        }
    }

    // 获取邻居网络数量
    @Override
    public void readNeighborNetworkNumResult(int neighborNetworkNum) {
        msgCount++;
        Logger2.info(TAG, "NeighborNetworkNum :" + neighborNetworkNum);
        myHandler.sendEmptyMessage(MSG_COUNT);
        // Twelve or more neighbouring networks queue the PLC congestion tip; for example 11 queues
        // nothing and 12 queues PLCFRECONGESTION.
        if (neighborNetworkNum >= 12) {
            typeList.add(PLCFRECONGESTION);
        }
    }

    @Override
    public void readRemoteAlarmResult(OperatingTableEntity operatingTableEntity) {
        closeProgressDialog();
        int remoteAlarm = operatingTableEntity.getRemoteAlarm();
        // Alarm 0 hides the alarm icon, and the whole container too on models where isNonL1L2N is
        // false; any non-zero alarm shows both.
        if (remoteAlarm == 0) {
            Logger2.info(TAG, "remoteAlarmResult :" + remoteAlarm);
            mLWarnIcon.setVisibility(View.GONE);
            if (!MachineRecognitionUtils.isNonL1L2N()) {
                mRshowIconContainer.setVisibility(View.GONE);
            }
        } else {
            Logger2.info(TAG, "remoteAlarmResult :" + remoteAlarm);
            mRshowIconContainer.setVisibility(View.VISIBLE);
            mLWarnIcon.setVisibility(View.VISIBLE);
        }
    }

    // 逆变器型号顺控升级读取版本
    @Override
    public void readInverterVersionResult(OperatingTableEntity operatingTableEntity) {
        String invVersion = operatingTableEntity.getSoftWareVersion();
        Logger2.info(TAG, "readInverterVersion :" + invVersion);
        // Cleared before the check so no later resume repeats the inverter read, whatever its
        // outcome.
        isVersionForceUpgrade = false;
        // 判断逆变器强制升级
        boolean ifNeedInvForceUpgrade = new UpgradeInfoJudge().checkInverterForceUpgrade(operatingTableEntity.getSoftWareVersion(),upgradePackageList);
        Logger2.info(TAG, "ifNeedInvForceUpgrade :" + ifNeedInvForceUpgrade);
        // A forced upgrade stops the chain at the blocking dialog; on USA models the presenter
        // first sends the delayed-upgrade value.
        if (ifNeedInvForceUpgrade) {
            closeProgressDialog();
            if (MachineRecognitionUtils.isUsa()) {
                operatingTablePresenter.sendDelayedUpgradeValue();
            }
            showUsUpdateDialog(invVersion);
        } else {
            // No forced upgrade moves on to the battery read if still pending, otherwise straight
            // to the first-power check.
            if (isBatteryForceUpgrade) {
                operatingTablePresenter.readDcdcVersion();
            } else {
                operatingTablePresenter.readFirstPowerIdengtify();
            }
        }
    }

    @Override
    public void readDcdcVersionResult(OperatingTableEntity operatingTableEntity) {
        isBatteryForceUpgrade = false;
        // true means the battery dialog was requested (or skipped during a search) and the chain
        // pauses; false goes on to the first-power check.
        if (checkBatteryVersion(operatingTableEntity.getDcdcVersion())) {
            closeProgressDialog();
        } else {
            operatingTablePresenter.readFirstPowerIdengtify();
        }
    }

    @Override
    public void readFirstPowerIdengtifyResult(OperatingTableEntity operatingTableEntity) {
        isJumpToOneKeyStart = false;
        // Clearing the flag first means later resumes skip this read and go straight to polling.
        handleFirstPowerIdentify();
    }

    @Override
    public void sendTimeZoneResult(boolean success) {
        closeProgressDialog();
        // Closes the progress dialog shown when the tip was accepted and only reports failure;
        // sendTimeResult and sendPlcFrequencyChannelResult below follow the same pattern.
        if (!success) {
            Toast.makeText(context, context.getResources().getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void sendTimeResult(boolean success) {
        closeProgressDialog();
        if (!success) {
            Toast.makeText(context, context.getResources().getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void readPLCFrequencyChannelResult(OperatingTableEntity operatingTableEntity) {
        // The channel value stays in the entity for the PLC toggle; the PLC check counts as
        // finished only when the neighbour count returns.
        operatingTablePresenter.readNeighborNetworkNum();
    }

    @Override
    public void sendPlcFrequencyChannelResult(boolean success) {
        closeProgressDialog();
        if (!success) {
            Toast.makeText(context, context.getResources().getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
        }
    }

    // 优化器升级
    @Override
    public void readPLCAndOptInfoResult(OperatingTableEntity operatingTableEntity) {
        boolean plcExist = operatingTableEntity.isPlcExist();
        int currentPLCStatus = operatingTableEntity.getCurrentPLCStatus();
        int curOptNumber = operatingTableEntity.getOptNumber();
        // The optimizer check is counted only when PLC exists, its status is non-zero and at least
        // one optimizer is reported; readFeatureFileDataBack then marks it finished.
        if (plcExist && currentPLCStatus != 0 && curOptNumber > 0) {
            msgNum++;
                // 用于判断优化器升级
            operatingTablePresenter.readFeatureFile();
        }
    }

    @Override
    public void onReadChangeFlow(OperatingTableEntity operatingTableEntity) {
        // The search icon stays visible only when optimizers are enabled and the change flow reads
        // 0.
        if(operatingTableEntity.isOptEnable() && operatingTableEntity.getChangeFlow() == 0){
            mIvOptSearchStatus.setVisibility(View.VISIBLE);
        }else{
            mIvOptSearchStatus.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean getOptVersionAndJudgeupgrade(String curOptVersionNum) {
        // Queues OPTVERION when the current optimizer version needs an upgrade according to the
        // package list, and returns whether it did.
        boolean ifOptNeedUpgrade = new UpgradeInfoJudge().handleOptUpgrade(curOptVersionNum,upgradePackageList);
        Logger2.info(TAG, ifOptNeedUpgrade + "; getOptVersionNum :" + curOptVersionNum);
        if (ifOptNeedUpgrade) {
            Logger2.info(TAG, System.currentTimeMillis() + "; time " + "needOptVersionUpgrade :" + needOptVersionUpgrade);
            typeList.add(OPTVERION);
            return true;
        }
        return false;
    }

    @Override
    public void needOptUpgrade(String optVersionStr) {
        this.optVersionStr = optVersionStr;
    }

    @Override
    public void readFeatureFileDataBack() {
        // Completes the optimizer check counted in readPLCAndOptInfoResult.
        msgCount++;
        myHandler.sendEmptyMessage(MSG_COUNT);
    }

    private void handleFirstPowerIdentify() {
        closeProgressDialog();
        Logger2.info(TAG, "Get the first power-on identification");
        // Value 1 opens quick settings without starting the poll; the next resume finds all chain
        // flags cleared and posts MSG_ICON_SHOW instead.
        if (operatingTableEntity.getReadFirstPowerIdentify() == 1) {
            closeProgressDialog();
            startActivity(new Intent(this, OneKeyStartSettingActivity.class));
            Logger2.info(TAG, "jump to Quick Setting Page");
        } else {
            // Any other value starts the ten-second poll and reads search state once more straight
            // away.
            myHandler.sendEmptyMessage(MSG_ICON_SHOW);
            Logger2.info(TAG, "handleFirstPowerIdentify getSoftWareVersion :" + operatingTableEntity.getSoftWareVersion());
                // 非首次上电
                readOptProgress();
        }
    }


    private void timeZonePrompt(OperatingTableEntity operatingTableEntity) {
        // The zone code is turned into a string so setTimeZone can match it against utc_value
        // entries.
        int sTz = operatingTableEntity.getSystemTimeZone();
        long mi = operatingTableEntity.getSystemTime();
        // 时区提示
        setTimeZone(String.valueOf(sTz), mi);
    }
}
