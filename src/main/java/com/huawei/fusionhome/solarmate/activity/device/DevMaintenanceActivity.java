/*
 * Drives the device maintenance screen: it turns the inverter on and off, resets it to factory
 * settings, clears alarm data, restarts it, triggers an AFCI self-check, sends a power-check
 * value, and opens the related setup screens. Sensitive rows first store the clicked view id in
 * mId and show a confirm dialog, then a ReLoginDialog; on a successful login dierciyanz dispatches
 * on mId to the matching request method. Most requests are Intents to ConnectService carrying a
 * numeric "TAG" extra. Their results come back as local broadcasts to ResponseReceiver, which is
 * registered in onResume and unregistered by infoUnregister and onDestroy. statusHandler polls the
 * inverter state every 3 seconds while the screen is resumed. After a power command, actionCode
 * and startTime open a five-minute window in which handleInverterState keeps re-reading the state
 * until it sees the expected result.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.register.client.RegisterClient;
import com.huawei.property.ParameterItem;
import com.huawei.property.ParameterListener;
import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivityNew;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.AddModelActivityNew;
import com.huawei.fusionhome.solarmate.activity.device.ips_check.IPSCheckActivity;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.UpgradeActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.OneKeyStartSettingActivity;
import com.huawei.fusionhome.solarmate.activity.view.ReLoginDialog;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ErrorToast;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备维护界面
 */
public class DevMaintenanceActivity extends MateBaseActivity implements OnClickListener {
    private static final String TAG = "DevMaintenanceActivity";
    private Toast toast;
    /**
     * Delay in milliseconds between periodic status refreshes (MSG_UPDATE_STATUS); every branch of
     * handleInverterState that reaches a result reschedules with this delay.
     */
    private static final int TIME_TO_UPDATE = 3000;
    /**
     * 5 * 60 * 1000 = 300000 ms, the window after startTime in which getInverterState() keeps
     * scheduling re-reads instead of giving up on a power on/off result.
     */
    private static final long READ_TIME = 5 * 60 * 1000;
    /**
     * statusHandler message that triggers one inverter state read; posted 2 s ahead by
     * getInverterState() while the window is still open.
     */
    private static final int MSG_GET_STATUS = 11;
    /**
     * statusHandler message for the self-repeating periodic status refresh; removed by
     * infoUnregister and by dierciyanz while a power command is in flight.
     */
    private static final int MSG_UPDATE_STATUS = 12;
    /**
     * statusHandler message that starts shutdown verification; the receiver's "21" branch posts it
     * 2 s after a successful write response.
     */
    public static final int REQINVERTSTATUS = 20;
    private ImageView ivPowerOff;
    private ImageView ivPowerOn;
    private ImageView ivPowerWait;
    private RelativeLayout frPowerSwitch;
    private LinearLayout llRestoreFactorySetting;

    private LinearLayout llChangePwd;
    private RelativeLayout llOneKeyStart;
    private RelativeLayout llPerformance;
    private RelativeLayout addDevices;
    private RelativeLayout deviceUpgrade;
    private RelativeLayout componentLocation;
    private RelativeLayout mIpsCheck;
    private LinearLayout openAFCI;
    private RelativeLayout llPowerControl;
    private LinearLayout llClearData;
    private LinearLayout llAlarmStart;

    private LinearLayout reOpen;

    private TextView tvHeadLeft;
    private TextView tvHeadMid;
    private TextView tvHeadRight;
    private TextView tvStatusDetail;
    private ProgressBar pbLoading;
    /**
     * Value read through the "156" broadcast, passed to AddModelActivityNew as SPECIAL_MASK; stays
     * 0 until that broadcast arrives with a valid response.
     */
    private int specialMask2 = 0;
    private boolean isChangeSuccess = false;

    /**
     * True only while receiver is registered, so infoUnregister and onDestroy unregister it at
     * most once per registration.
     */
    private boolean broadcastFlag = false;

    /**
     * mHandler message posted 20 s after a successful factory reset; its handler closes the
     * progress dialog and returns to GateActivity.
     */
    private final int MSG_RESET = 0;
    /**
     * Static, so the value is shared across every instance of this activity; written from the
     * "148" response or copied back from DeviceConfig's retry limit.
     */
    private static int powerMast;

    private View mPowerCheckBtn;
    /**
     * Text the user entered in the power-check dialog after it passed range checks; sendPowerCheck
     * parses it again after the re-login succeeds.
     */
    private String mPowerCheckValues;
    /**
     * Filled from the "1102" broadcast's int extra "11020", with -10 when the extra is absent;
     * only the value 1 leads to a PLC status read.
     */
    private int plcSettingsStatus;
    /**
     * Reset to 0 on every resume, set to 1 by the "20" branch and to 2 by REQINVERTSTATUS, and
     * used by handleInverterState to choose how a state read is judged.
     */
    private int actionCode; // 0初始化 1开机 2关机

    private Context context;

    private String gridcode;
    private StationInfo powerGridCode;

    /**
     * Set in dorequestcanCom from the current model; while true the "1102" branch leaves the
     * component location row as it is.
     */
    private boolean isAmericanDev = false;
    /**
     * 断开链接的 toast 是否显示
     */
    private boolean isReadInverterFailToast = true;
    /**
     * 设备状态是否可以读取
     */
    private boolean isReadInverter = true;

    /**
     * Handler bound to the thread that constructs the activity; it is also handed to
     * RegisterClient and its ListCallback in restoreFactoryRequest. onDestroy removes all its
     * pending messages, so a delayed MSG_RESET cannot run after the screen is destroyed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESET:
                    // Runs 20 s after a reset succeeded: clears the imported records in the app
                    // database, then sends the user to GateActivity. CLEAR_TOP with SINGLE_TOP
                    // removes the activities stacked above an existing GateActivity and reuses it.
                    AppDatabaseImpl.getInstance().deleteAllImportInfo();
                    closeProgressDialog();
                    makeToast(R.string.goto_older_s);
                    Intent intent_wifiList = new Intent(DevMaintenanceActivity.this, GateActivity.class);
                    intent_wifiList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent_wifiList.putExtra("android.intent.action.ANSWER1", 1);
                    startActivity(intent_wifiList);
                    break;
                // Code 1 has no named constant; when it is posted to this handler, the first
                // challenge request (TAG 18) is sent to ConnectService.
                case 1:
                    Logger2.debug(TAG, "need del sendFirstChallengeRequest");
                    sendFirstChallengeRequest();
                    break;
                // Code 2 dismisses the re-login dialog if one was ever created.
                case 2:
                    Logger2.debug(TAG, "need del dia.dismiss");
                    if (null != dia) {
                        dia.dismiss();
                        isChangeSuccess = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private ResponseReceiver receiver;
    /**
     * Start of the current five-minute wait window; set on resume, when a power-on write succeeds
     * and when REQINVERTSTATUS runs.
     */
    private long startTime;
    /**
     * True between onPause and onResume; the periodic refresh skips sending while it is set but
     * still reschedules itself.
     */
    private boolean ifOnpause;
    /**
     * Stays true until the first "147" broadcast; until then dorequestcanCom does not read the PLC
     * enable status for models outside the US and M series.
     */
    private boolean fisrtime = true;
    private boolean isKilled;
    private ImageView optSearchIv;
    private ImageView ivPhysicalLayoutRedIcon;

    /**
     * Set when the add-device screen is opened; while true, leaving this screen does not redirect
     * to OperatingTableActivityNew. Nothing here resets it.
     */
    private boolean mIsCLickAddModelActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds every row and header view and attaches this activity as their click listener; row
        // visibility then depends on device type flags from DeviceConfig and
        // MachineRecognitionUtils.
        super.onCreate(savedInstanceState);
        Logger2.info(TAG, "Enter the DevMaintenanceActivity Interface --onCreate");
        // Must run before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dev_maintenance);
        context = DevMaintenanceActivity.this;
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadMid.setText(R.string.device_maintain);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setVisibility(View.INVISIBLE);
        frPowerSwitch = (RelativeLayout) findViewById(R.id.fl_power_switch);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        frPowerSwitch.setOnClickListener(this);
        ivPowerOff = (ImageView) findViewById(R.id.iv_power_off);
        ivPowerOn = (ImageView) findViewById(R.id.iv_power_on);
        ivPowerWait = (ImageView) findViewById(R.id.iv_power_wait);
        llOneKeyStart = (android.widget.RelativeLayout) findViewById(R.id.ll_one_key_start);
        llOneKeyStart.setOnClickListener(this);
        llPerformance = (android.widget.RelativeLayout) findViewById(R.id.ll_performance);
        llPerformance.setOnClickListener(this);
        mIpsCheck = (android.widget.RelativeLayout) findViewById(R.id.ips_check);
        // Hidden until the "147" or "85" broadcast shows that the grid code matches the CEI0-21
        // entry in the database.
        mIpsCheck.setVisibility(View.GONE);
        mIpsCheck.setOnClickListener(this);
        openAFCI = (android.widget.LinearLayout) findViewById(R.id.ll_open_afci);
        openAFCI.setOnClickListener(this);
        reOpen = (android.widget.LinearLayout) findViewById(R.id.ll_reopen);
        reOpen.setOnClickListener(this);
        addDevices = (android.widget.RelativeLayout) findViewById(R.id.ll_add_dev);
        deviceUpgrade = (android.widget.RelativeLayout) findViewById(R.id.ll_dev_upgrade);
        addDevices.setOnClickListener(this);
        deviceUpgrade.setOnClickListener(this);
        componentLocation = (android.widget.RelativeLayout) findViewById(R.id.ll_location);
        componentLocation.setOnClickListener(this);
        llPowerControl = (android.widget.RelativeLayout) findViewById(R.id.ll_power_control);
        llPowerControl.setOnClickListener(this);
        llRestoreFactorySetting = (android.widget.LinearLayout) findViewById(R.id.ll_restore_factory_setting);
        llRestoreFactorySetting.setOnClickListener(this);
        llClearData = (android.widget.LinearLayout) findViewById(R.id.ll_clear_data);
        llClearData.setOnClickListener(this);
        llAlarmStart = (LinearLayout) findViewById(R.id.ll_alarm);
        llAlarmStart.setOnClickListener(this);
        llChangePwd = (android.widget.LinearLayout) findViewById(R.id.ll_change_pwd);
        llChangePwd.setOnClickListener(this);
        tvStatusDetail = (TextView) findViewById(R.id.tv_status_detail);
        optSearchIv = (ImageView) findViewById(R.id.opt_search_iv);
        ivPhysicalLayoutRedIcon = (ImageView) findViewById(R.id.location_iv);
        mPowerCheckBtn = findViewById(R.id.powercheck);
        mPowerCheckBtn.setOnClickListener(this);
        // show special device's switch
        if (!MachineRecognitionUtils.isNonL1L2NDevice()) {
            // The add-device row is shown only for devices that isNonL1L2NDevice reports; all
            // others lose it.
            addDevices.setVisibility(View.GONE);
        }
        // The alarm row depends only on DeviceConfig.hasFlagsCBit3(); its click opens
        // ConfigAdAlarmActivity.
        if (DeviceConfig.hasFlagsCBit3()) {
            llAlarmStart.setVisibility(View.VISIBLE);
        } else {
            llAlarmStart.setVisibility(View.GONE);
        }
        String modelName = DeviceConfig.getCurrentModelName();
        // With no model name, the performance and power-control rows keep whatever visibility the
        // layout gives them.
        if (modelName != null) {
            if (DeviceConfig.isInJpSeries(modelName)) {
                llPerformance.setVisibility(View.GONE);
                llPowerControl.setVisibility(View.GONE);
            } else {
                llPerformance.setVisibility(View.VISIBLE);
                llPowerControl.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onResume() {
        // The receiver is registered before any request is sent, so broadcasts answering this
        // resume's reads are not lost.
        super.onResume();
        showAFCI();
        Logger2.info(TAG, "Enter the device DevMaintenanceActivity interface --OnResume");
        ifOnpause = false;
        initBroadcastReceiver();

        // For the demo login no device is read and the switch simply shows the on icon.
        if ("demo".equals(PreferencesUtils.getInstance().getString("shared_login"))) {
            changeSwitch(2);
        } else {
            // actionCode 0 sends the first state answer through the initial branch of
            // handleInverterState, which closes the progress dialog and starts the 3 s refresh
            // loop.
            actionCode = 0;
            startTime = System.currentTimeMillis();
            showProgressDialog();
            isReadInverterFailToast = true;
            // Both flags are reset so a read left unanswered before the pause cannot block this
            // read and a failure is reported again once.
            isReadInverter = true;
            inverterStateRequest();
        }
        // fisrtime is still true on the first resume, so for ordinary models the PLC enable read
        // waits for the "147" broadcast.
        dorequestcanCom(fisrtime);
        readRegistcode2();
        // Re-enables the add-device row after returning from the add-device screen, since its
        // click sets the flag that blocks double clicks.
        mIsClickAddModel = false;
        readOptProgressInit();
    }

    /**
     * Reads one register at 42073 through ConnectServiceUtil and shows the AFCI row only when the
     * value is 1. A missing result or null bytes leaves the row unchanged, and this method never
     * hides the row.
     */
    public void showAFCI() {
        ArrayList<RegisterRequest> requestList = new ArrayList<>();
        requestList.add(new RegisterRequest(42073, 1));
        ConnectServiceUtil.readRegister(requestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                int status;
                RegisterResult result = map.get(42073);
                if (result != null && (result.getResponseBytes() != null)) {
                    status = ByteUtils.bytesToInt(result.getResponseBytes());
                } else {
                    return;
                }
                Logger2.info(TAG, "status:" + status);
                if (status == 1) {
                    openAFCI.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Decides how the component location row is shown: a null model name or a US-series model
     * shows it at once, an M-series model asks for the child equipment state (answered on "175"),
     * and any other model reads the PLC enable status, but only when the argument is false.
     */
    private void dorequestcanCom(boolean fisrtime) {
        String modelName = DeviceConfig.getCurrentModelName();
        if (modelName == null) {
            componentLocation.setVisibility(View.VISIBLE);
            return;
        }

        isAmericanDev = DeviceConfig.isInUsSeries(modelName);
        if (isAmericanDev) {
            componentLocation.setVisibility(View.VISIBLE);
        } else if (DeviceConfig.isInMSeries(modelName)) {
            readChildEquipmentState();
        } else {
            Logger2.info(TAG, "firsttime :" + fisrtime);
            if (!fisrtime) {
                readPLCEnableStatus();
            }
        }
    }

    private void showPowerCheckDialog(final View v) {
        // mId is stored before the dialog opens so that dierciyanz later routes the successful
        // re-login to sendPowerCheck.
        mId = v.getId();
        DialogUtil.showExpertEditDialog(context, getString(R.string.power_check), getString(R.string.rang1)
                + "[0.00,42949600.00]", "", 100, new DialogUtil.ConfirmListener() {
            @Override
            public void onConfirmed(Dialog dialog, String content, String extraArg) {
                // 参数格式正确
                if (null != content && content.length() <= 20) {
                    try {
                        // 校验通过
                        double exportPower = Double.parseDouble(content);
                        if (exportPower < 0) {
                            makeToast(getString(R.string.value_not_in));
                            return;
                        }

                        if ((exportPower - 42949600) > 0) {
                            makeToast(getString(R.string.value_not_in));
                            return;
                        }
                    } catch (Exception e) {
                        Logger2.logException(TAG, "parseDouble Exception", e);
                        makeToast(getString(R.string.setting_failed));
                        return;
                    }

                    // The input dialog is closed only after validation, so invalid input leaves it
                    // open for another try.
                    dialog.dismiss();
                    mPowerCheckValues = content;
                    DialogUtil.createTwoButtonDialog(
                            DevMaintenanceActivity.this,
                            DevMaintenanceActivity.this.getResources().getString(R.string.power_check),
                            DevMaintenanceActivity.this.getResources().getString(R.string.power_check_re), "", "",
                            new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // The confirm button leads to the re-login dialog; the value
                                    // is sent only if that login succeeds.
                                    showReLogin();
                                }
                            });

                } else {
                    makeToast(getString(R.string.value_not_in));
                }

            }
        });

    }

    /**
     * 发送PowerCheck
     */
    private void sendPowerCheck() {
        // Sends the stored power-check value as TAG 1072 in hundredths: "1.5" parses to 1.5 and
        // becomes (long) 150, and the cast drops any fraction beyond two decimals. The "1070" and
        // "1071" extras are passed as strings.
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1072);
        double exportPower = 0;
        try {
            exportPower = Double.parseDouble(mPowerCheckValues);
        } catch (Exception e) {
            Logger2.logException(TAG, "parseDouble Exception", e);
            makeToast(getString(R.string.setting_failed));
            return;
        }
        intent.putExtra("value", (long) (exportPower * 100));
        intent.putExtra("1070", "45008");
        intent.putExtra("1071", "2");
        startService(intent);
    }

    private int mId = -1;

    /**
     * Clicked rows fall into three groups: plain navigation to another screen,
     * confirm-then-re-login flows that first record mId, and four rows (power switch, restore,
     * restart, location) that are debounced and then checked against a running optimizer search.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.powercheck) {
            showPowerCheckDialog(v);

        } else if (v.getId() == R.id.ll_one_key_start) {
            Intent intent = new Intent(this, OneKeyStartSettingActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.ll_performance) {
            // 维护界面跳转时，取消后台对绩效数据的读取。
            infoUnregister();

            // The performance data are the power pages of the device information screen.
            Intent intent = new Intent(this, DeviceInfoActivity.class);
            intent.putExtra("fragmentIndex", 2);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_head_left) {
            // Same exit rule as onBackPressed: unless the add-device screen was opened, a set
            // broken or debug flag sends the user to OperatingTableActivityNew. The broken flag is
            // cleared only in that case, while the debug flag is cleared and the activity finished
            // every time.
            Logger2.info(TAG, "tv_head_left GlobalConstants.isBroken :" + DeviceConfig.isBroken()
                    + ",getKillAPPFromAutoSearchOpt():" + DeviceConfig.isDebugFlag());
            if (!mIsCLickAddModelActivity && (DeviceConfig.isBroken() || DeviceConfig.isDebugFlag())) {
                Intent intent = new Intent(this, OperatingTableActivityNew.class);
                startActivity(intent);
                DeviceConfig.setBroken(false);
            }
            DeviceConfig.setDebugFlag(false);
            finish();

        } else if (v.getId() == R.id.ll_add_dev) {
            // rapid double click protection
            if (mIsClickAddModel) {
                return;
            }
            mIsClickAddModel = true;

            // 维护界面跳转时，取消后台对绩效数据的读取。
            infoUnregister();
            // Set before leaving so that coming back and pressing back does not redirect to
            // OperatingTableActivityNew.
            mIsCLickAddModelActivity = true;

            Intent intent = new Intent(this, AddModelActivityNew.class);
            // specialMask2 is 0 if no "156" response has been handled yet.
            intent.putExtra("SPECIAL_MASK", specialMask2);
            intent.putExtra("FROMDEVMAINTENANCEACTIVITY", true);
            startActivity(intent);

        } else if (v.getId() == R.id.ll_dev_upgrade) {
            // 维护界面跳转时，取消后台对绩效数据的读取。
            infoUnregister();

            Intent intent = new Intent(this, UpgradeActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.ll_clear_data) {
            // Recorded so that dierciyanz runs clearDataRequest after the re-login succeeds.
            mId = v.getId();
            DialogUtil.createTwoButtonDialog(this, getResources().getString(R.string.clear_data),
                    getResources().getString(R.string.verify_clear_data), "", "", new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Logger2.info(TAG, "Clear Data");
                            showReLogin();
                        }
                    });

        } else if (v.getId() == R.id.ll_open_afci) {
            // 开启AFCI
            mId = v.getId();
            // Confirming leads to re-login, after which dierciyanz calls reqAfci.
            DialogUtil.createTwoButtonDialog(this, getResources().getString(R.string.afci_open),
                    getResources().getString(R.string.dialog_open_acfi), "", "", new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            showReLogin();
                            Logger2.info(TAG, "set AFCI");
                        }
                    });
        } else if (v.getId() == R.id.ll_change_pwd) {
            Intent intent = new Intent(DevMaintenanceActivity.this, ChangePwdActivity.class);
            startActivity(intent);

        } else if (v.getId() == R.id.ips_check) {
            // 维护界面跳转时，取消绩效数据的读取。
            infoUnregister();

            Intent intent = new Intent(this, IPSCheckActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.ll_power_control) {
            // 维护界面跳转时，取消绩效数据的读取。
            infoUnregister();

            // PowerControlActivity opens directly; dierciyanz has no branch for this id, so the
            // stored mId has no effect here.
            mId = v.getId();
            Intent intent = new Intent(this, PowerControlActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.ll_alarm) {
            mId = v.getId();
            Intent intent = new Intent(DevMaintenanceActivity.this, ConfigAdAlarmActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.fl_power_switch || v.getId() == R.id.ll_restore_factory_setting
                || v.getId() == R.id.ll_reopen || v.getId() == R.id.ll_location) {
            // 防抖动
            if (SolarUtils.isDebounceElapsed()) {
                clickLayoutReadOptProgress(v.getId());
            }
        }
    }

    /**
     * OPT参数获取通道是否被占用
     */
    private void readPLCEnableStatus() {
        // TAG 1101 asks whether the OPT parameter channel can be used; the result arrives as
        // broadcast "1102" with int extra "11020".
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1101);
        startService(intent);
    }

    /**
     * 清除数据请求
     */
    public void clearDataRequest() {

        // The demo login only shows the success toast; otherwise TAG 1012 is sent and the
        // "clear_data_response" branch closes the progress dialog and reports the result.
        if ("demo".equals(PreferencesUtils.getInstance().getString("shared_login"))) {
            makeToast(getString(R.string.clear_data_success));
        } else {
            showProgressDialog();
            Intent intent = new Intent(this, ConnectService.class);
            intent.putExtra("TAG", 1012);
            Logger2.info(TAG, "try to clear the data");
            startService(intent);
        }

    }

    /**
     * 恢复出厂配置
     */
    public void restoreFactoryRequest() {

        // Unlike the other commands, this one writes directly through RegisterClient on the
        // application's Modbus transport with a 10 s timeout rather than through ConnectService.
        if ("demo".equals(PreferencesUtils.getInstance().getString("shared_login"))) {
            makeToast(R.string.go_fatory_setting_success);
        } else {
            makeToast(R.string.go_fatory_setting_ing);
            showProgressDialog();
            Logger2.info(TAG, "Try to initialize settings");
            RegisterClient registerClient = new RegisterClient(mHandler);
            registerClient.setTransport(SolarApplication.getInstance().getModbusProtocol());

            registerClient.setTimeoutMs(10000);

            ArrayList<ParameterItem> requestParamList = new ArrayList<>();
            // A single parameter item at 45000 with data type 4 and value 0 is the whole reset
            // request.
            ParameterItem requestParam = new ParameterItem(45000, 2, 1);
            requestParam.setDataType(4);
            requestParam.setIntValue(0);
            requestParamList.add(requestParam);

            registerClient.writeRegisters(0, requestParamList,
                    new ParameterListener.ListCallback(mHandler) {
                        @Override
                        public void onResult(List<ParameterItem> requestParamList) {
                            // A null or empty list is treated as a timeout. Otherwise the first
                            // item's result code decides, and 0 means success.
                            if (requestParamList != null && !requestParamList.isEmpty()) {
                                Logger2.info(TAG, "procResult() called with: list = [" + requestParamList + "]");
                                int code = requestParamList.get(0).getResultCode();
                                if (code == 0) {
                                    Logger2.info(TAG, "Initialize Success");
                                    // The progress dialog stays open during the 20 s delay;
                                    // MSG_RESET closes it and leaves the screen.
                                    mHandler.sendEmptyMessageDelayed(MSG_RESET, 20000);
                                } else {
                                    Logger2.info(TAG, "Initialize Failed code:" + code);
                                    closeProgressDialog();
                                    // The int code is narrowed to a byte for the error lookup, so
                                    // values above 127 wrap: 257 becomes 1 and 200 becomes -56.
                                    String tipMessage = ErrorToast.getErrMessageByCode(
                                            DevMaintenanceActivity.this, (byte) code);
                                    makeToast(tipMessage);
                                }
                            } else {
                                // 请求超时处理
                                closeProgressDialog();
                                makeToast(R.string.goto_old_f);
                            }
                        }
                    });
        }
    }

    /**
     * 开启事件报警请求
     */
    public void startAlarmRequest() {
        // TAG 1104 is sent without a demo check; the progress dialog stays up until a broadcast
        // branch such as "164" closes it.
        showProgressDialog();
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1104);
        startService(intent);
    }

    /**
     * 逆变器开机请求
     */
    public void inverterPowerOnRequest() {
        // The demo login shows success and the on icon without contacting the device; otherwise
        // TAG 1009 is sent and the "20" branch handles the write response.
        if ("demo".equals(PreferencesUtils.getInstance().getString("shared_login"))) {
            // 判断，是否为demo用户
            makeToast(R.string.inverter_open_success);
            changeSwitch(2);
        } else {
            showProgressDialog();
            Intent intent = new Intent(this, ConnectService.class);
            intent.putExtra("TAG", 1009);
            Logger2.info(TAG, "Try to boot");
            startService(intent);
        }
    }

    /**
     * 触发AFCI自检
     */
    public void reqAfci() {
        // The demo check here uses SolarUtils.isDemoUser() rather than reading the "shared_login"
        // preference directly.
        if (SolarUtils.isDemoUser()) {
            // 判断，是否为demo用户
            makeToast(R.string.afci_open_s);
        } else {
            Logger2.info(TAG, "Start to ACFI selfChecking");
            // The "1050" branch of the receiver, marked as this command's response, closes the
            // progress dialog and reports the result.
            sendComm(1050);
        }
    }

    /**
     * 发送重启命令
     */
    public void reqReopen() {
        if (SolarUtils.isDemoUser()) {
            // 判断，是否为demo用户
            makeToast(R.string.reopen_s);
        } else {
            Logger2.info(TAG, "Start to reboot");
            // On a successful "1056" response, backToWifi stops the connection and returns to
            // GateActivity.
            sendComm(1056);
        }
    }

    /**
     * Shared helper for commands whose only payload is the TAG; it opens the progress dialog,
     * which a receiver branch has to close.
     */
    private void sendComm(int tag) {
        showProgressDialog();
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", tag);
        startService(intent);

    }

    /**
     * 逆变器关机请求
     */
    public void inverterPowerOffRequest() {
        // The demo login shows a toast and the off icon; otherwise TAG 1010 is sent and the "21"
        // branch schedules the shutdown check.
        if (SolarUtils.isDemoUser()) {
            // 判断，是否为demo用户
            makeToast(R.string.inverter_open_close);
            changeSwitch(0);
        } else {
            showProgressDialog();
            Intent intent = new Intent(this, ConnectService.class);
            intent.putExtra("TAG", 1010);
            Logger2.info(TAG, "Try to shutdown");
            startService(intent);
        }

    }

    /**
     * 读取逆变器状态请求
     */
    public void inverterStateRequest() {
        // Allows only one state read at a time: the flag is cleared when a request goes out and
        // set again by the "19" branch. If no answer arrives, later calls are ignored until
        // onResume resets the flag.
        if (!isReadInverter) {
            Logger2.info(TAG, "inverterStateRequest return isReadInverter is false");
            return;
        }
        isReadInverter = false;

        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1008);
        Logger2.info(TAG, "Read the Inverter state");
        startService(intent);
    }

    /**
     * 读取PowerCheck 当前状态
     */
    private void readPowercheckState() {
        // TAG 1073; called from the "144" branch after the power-check value was written
        // successfully.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1073);
        Logger2.info(TAG, "Read the PowerCheckState");
        startService(intent);
    }

    /**
     * 更新状态请求
     */
    private void updateStateRequest() {
        // TAG 1059, sent every TIME_TO_UPDATE ms by the MSG_UPDATE_STATUS loop while the screen is
        // not paused.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1059);
        Logger2.info(TAG, "Updating Inverter State");
        startService(intent);
    }

    /**
     * Toast显示
     *
     * @param msg
     */
    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * IPS校验
     *
     * @param val
     * @return
     */
    public boolean isCEI021(byte[] val) {
        // Converts the register bytes to an int and compares it with the type of the "CEI0-21"
        // entry in the app database. Null bytes or a missing entry give false; for example, a
        // stored type of 5 matches only a value of 5.
        if (val == null)
            return false;
        int numerical = ByteUtils.bytesToInt(val);
        StationInfo info = AppDatabaseImpl.getInstance().queryWorldByName("CEI0-21");
        if (info != null) {
            Logger2.info(TAG, "code.getCodeName() :" + info.getAddress() + ":" + info.getType() + ":" + numerical);
            if (info.getType() == numerical) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public static int getPowerMast() {
        return powerMast;
    }

    /**
     * Only the setter is synchronized; getPowerMast reads the static field without a lock.
     */
    public synchronized static void setPowerMast(int powerMast) {
        DevMaintenanceActivity.powerMast = powerMast;
    }

    /**
     * 解析PowerCheck掩码
     *
     * @param intent
     */
    private void readPowerMask(Intent intent) {
        // The RESPONSE extra is read defensively; if it is missing, cannot be read or is
        // unresolved, powerMast falls back to DeviceConfig's retry limit, so the two values stay
        // equal in both paths.
        Response response = null;
        if (intent != null) {
            try {
                response = (Response) intent.getSerializableExtra("RESPONSE");// 获取原始的数据包
            } catch (Exception e) {
                Logger2.logException(TAG, "getSerializableExtra Exception", e);
            }
        } else {
            Logger2.info(TAG, "NullPointerException happened to intent");
        }

        if (null != response && response.isResolveOk()) {
            // The first 9 bytes of the received frame are skipped and the rest is read as a 32-bit
            // value; a 13-byte frame leaves 4 value bytes.
            byte[] value = Arrays.copyOfRange(response.getReceiveMsg(), 9, response.getReceiveMsg().length);
            setPowerMast(ByteUtils.bytesToInt32(value));
            DeviceConfig.setRetryLimit(getPowerMast());

            Logger2.info(TAG, "response powermask :" + Arrays.toString(value) + ":" + getPowerMast());

        } else {
            Logger2.info(TAG, "response powermask !response.isResolveOk() ");
            setPowerMast(DeviceConfig.getRetryLimit());
        }

    }

    /**
     * 读取PLC状态
     */
    private void readPlcStatus() {
        // Generic register read (TAG 2) of one register at 37254; the "value" 186 matches the
        // "186" action whose branch shows or hides the location row.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 186);
        intent.putExtra("ADDR_OFFSET", 37254);
        intent.putExtra("REGISTER_NUM", 1);
        startService(intent);
    }

    /**
     * 读取特殊功能掩码2
     */
    private void readRegistcode2() {
        // Reads two registers at 30213; the "value" 156 matches the "156" action whose branch
        // stores the result in specialMask2.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", 2);
        intent.putExtra("ADDR_OFFSET", 30213);
        intent.putExtra("value", 156);
        startService(intent);
    }

    /**
     * 读取电网标准
     */
    protected void readGrid() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1035);
        Logger2.info(TAG, "读取电网配置信息");
        startService(intent);
    }

    private void backToWifi() {
        // The reconnect preference is turned off before the service and link monitor are stopped;
        // then GateActivity is brought to the top with upgrade_flag 0 and the activities above it
        // are cleared.
        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", Boolean.FALSE);
        stopService(connectService);
        LinkMonitor.getInstance().stop();
        Intent intent_wifiList = new Intent(this, GateActivity.class);
        intent_wifiList.putExtra("upgrade_flag", 0);
        intent_wifiList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent_wifiList);
    }

    /**
     * 获取逆变器状态值
     *
     * @param power
     * @return
     */
    private int getInverterStateValue(byte[] power) {
        return ByteUtils.bytesToInt(power);
    }

    /**
     * 解析逆变器的开关状态
     *
     * @param state
     * @return
     */
    private boolean getInverterState(int state) {
        // Treats 0x200 to 0x202 and 0x401 to 0x403 as the running state, which selects the on
        // icon; every other value, for example 0x300 (768), counts as not running.
        Logger2.info(TAG, "InverterState============: " + state);
        switch (state) {
            case 0x200:// 512
            case 0x201:// 513
            case 0x202:// 514
                return true;

            default:
                break;
        }

        switch (state) {
            case 0x401:
            case 0x402:
            case 0x403:
                return true;
        }
        return false;
    }

    /**
     * 取消绩效数据的读取
     */
    private void infoUnregister() {
        // Stops only the periodic refresh; pending MSG_GET_STATUS and REQINVERTSTATUS messages
        // stay queued. The receiver is unregistered once, so broadcasts are missed until onResume
        // registers a new one.
        statusHandler.removeMessages(MSG_UPDATE_STATUS);
        if (true == broadcastFlag) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver); // 取消后台数据读取
            broadcastFlag = false;
        }
        SolarUtils.resetInverterStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before infoUnregister so that a refresh message already being handled does not send
        // another request.
        ifOnpause = true;
        infoUnregister();

        Logger2.info(TAG, "Leave the DevMaintenanceActivity Interface --onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "Leave the DevMaintenanceActivity interface --OnDestroy");
        // Only makeToast(int) stores its toast in the field, so only the last resource-id toast is
        // cancelled here.
        if (null != toast) {
            Logger2.info(TAG, "toast.cancel();");
            toast.cancel();
        }
        if (true == broadcastFlag) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver); // 取消后台数据读取
            broadcastFlag = false;
        }
        // Removes every queued statusHandler and mHandler message, including a pending MSG_RESET
        // or the REQINVERTSTATUS shutdown check.
        statusHandler.removeCallbacksAndMessages(null);
        SolarUtils.resetInverterStatus();
        mHandler.removeCallbacksAndMessages(null);

    }

    /**
     * 初始化广播
     */
    private void initBroadcastReceiver() {
        // A new receiver is created on each resume; the previous one was unregistered in onPause,
        // so broadcastFlag is false here.
        receiver = new ResponseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("141");
        filter.addAction("148");
        filter.addAction("144"); // 获取powercheck值广播
        filter.addAction("145"); // 获取powercheck值广播
        filter.addAction("147");
        filter.addAction("164");
        // String.valueOf produces the same action strings as the quoted literals, so "19" to "22",
        // "136", "85" and "1102" match the receiver's case labels.
        filter.addAction(String.valueOf(19));
        filter.addAction(String.valueOf(20));
        filter.addAction(String.valueOf(21));
        filter.addAction(String.valueOf(22));
        filter.addAction("1050");
        filter.addAction("clear_data_response");
        filter.addAction(String.valueOf(136));
        filter.addAction("1056");
        filter.addAction(String.valueOf(85));
        filter.addAction("156");
        filter.addAction(String.valueOf(1102));
        filter.addAction("186");
        filter.addAction("read_upgrade_version");
        filter.addAction("175");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        broadcastFlag = true;
    }

    /**
     * 0 shows the off icon, 1 the wait icon and 2 the on icon; all three are hidden first, so any
     * other value leaves none visible.
     */
    private void changeSwitch(int i) {

        ivPowerOff.setVisibility(View.GONE);
        ivPowerWait.setVisibility(View.GONE);
        ivPowerOn.setVisibility(View.GONE);
        switch (i) {
            case 0:
                ivPowerOff.setVisibility(View.VISIBLE);
                break;
            case 1:
                ivPowerWait.setVisibility(View.VISIBLE);
                break;
            case 2:
                ivPowerOn.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returns true and schedules a state read in 2 s while fewer than READ_TIME ms have passed
     * since startTime, otherwise false. With startTime 0, a call at 120000 ms schedules a read,
     * and one at 300001 ms gives up. Any condition that calls it therefore also schedules a read.
     */
    private boolean getInverterState() {
        Logger2.info(TAG, "getInverterState :" + (System.currentTimeMillis() - startTime) + ":" + READ_TIME);
        if ((System.currentTimeMillis() - startTime) < READ_TIME) {
            statusHandler.sendEmptyMessageDelayed(MSG_GET_STATUS, 2000);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据逆变器状态修改逆变器开关的显示
     *
     * @param active   是否工作让
     * @param dettails
     */
    private void handleInverterState(boolean active, int dettails) {

        // The status line shows " NA" when SolarUtils finds no text for the value.
        String statusText = SolarUtils.getInverterStatusText(this, dettails);
        if (TextUtils.isEmpty(statusText)) {
            tvStatusDetail.setText(getString(R.string.current_status) + " NA");
        } else {
            tvStatusDetail.setText(getString(R.string.current_status) + " " + statusText);
        }
        Logger2.info(TAG, "handleInverterState :" + statusText + ":" + actionCode + ":" + active);
        switch (actionCode) {
            // After the initial read on resume, the switch matches the state and the 3 s refresh
            // loop starts.
            case 0:
                pbLoading.setVisibility(View.GONE);
                closeProgressDialog();

                if (active)
                    changeSwitch(2);
                else {
                    changeSwitch(0);
                }
                statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                break;

            case 1:
                // Once the device reports running after a power-on, the switch shows on and
                // refreshing resumes.
                if (active) {
                    closeProgressDialog();
                    pbLoading.setVisibility(View.GONE);
                    Logger2.info(TAG, "boot success");
                    makeToast(R.string.open_inverter_s);
                    changeSwitch(2);
                    // 成功后,继续检测
                    statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                } else {

                    // && binds tighter than ||, so failure is reported at once when the state is
                    // 0x0300 within the window. In that case getInverterState() is skipped and no
                    // further read is scheduled. Otherwise the call either schedules another read
                    // and returns true, so nothing is shown yet, or returns false after five
                    // minutes and the failure is reported.
                    if (System.currentTimeMillis() - startTime < READ_TIME && dettails == 0x0300 || !getInverterState()) {
                        pbLoading.setVisibility(View.GONE);
                        closeProgressDialog();
                        Logger2.info(TAG, "boot failed");
                        makeToast(R.string.open_inverter_f);
                        changeSwitch(0);
                        statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                    }
                }
                break;

            case 2:
                if (active) {
                    // A device still running after a shutdown keeps being read every 2 s; only
                    // after the five-minute window is the failure shown and the switch set back to
                    // on.
                    if (!getInverterState()) {
                        pbLoading.setVisibility(View.GONE);
                        closeProgressDialog();
                        Logger2.info(TAG, "shutdown failed");
                        makeToast(R.string.close_inv_f);
                        changeSwitch(2);
                        statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                    }
                } else {
                    // A device that no longer reports running confirms the shutdown.
                    closeProgressDialog();
                    Logger2.info(TAG, "shutdown succeed");
                    pbLoading.setVisibility(View.GONE);
                    makeToast(R.string.close_inv_s);
                    changeSwitch(0);
                    statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                }
                break;

            default:
                if (active) {
                    closeProgressDialog();
                    changeSwitch(2);
                } else {
                    if (!getInverterState()) {
                        closeProgressDialog();
                        changeSwitch(0);
                    }
                }
                break;
        }
    }

    /**
     * TAG 18, sent when mHandler receives message code 1.
     */
    private void sendFirstChallengeRequest() {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 18);
        startService(intent);
        Logger2.info(TAG, "The first challenge request.");
    }

    private void sendSecondChallengeRequest(String authCode) {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 19);
        intent.putExtra("AUTH_CODE", authCode);
        startService(intent);
    }

    /**
     * Blocks a second tap on the add-device row until onResume clears it.
     */
    private boolean mIsClickAddModel = false;

    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_STATUS:
                    inverterStateRequest();
                    break;

                case MSG_UPDATE_STATUS:
                    // The refresh keeps rescheduling itself even when no request is sent;
                    // infoUnregister and onDestroy are what stop the loop.
                    if (!ifOnpause) {
                        updateStateRequest();
                    }
                    // 循环下发
                    sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                    break;

                case REQINVERTSTATUS:
                    actionCode = 2; // 关机
                    // The five-minute shutdown window starts from this message, 2 s after the
                    // power-off write succeeded.
                    startTime = System.currentTimeMillis();
                    inverterStateRequest();
                    break;
            }

        }
    };

    private final int NO_CEI_21 = 13;

    /**
     * Dispatches on the broadcast action. Most branches read a serialized "RESPONSE" extra and
     * treat null or isResolveOk() false as failure, and branches that follow a progress-dialog
     * request close that dialog.
     */
    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Response response = null;
            switch (intent.getAction()) {
                // Closes the progress dialog and reports success or failure with fixed message
                // strings.
                case "164":
                    closeProgressDialog();
                    response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        makeToast(R.string.shengguanggaojingchenggong);
                    } else {
                        makeToast(R.string.shengguanggaojingshibai);
                    }
                    break;

                case "144":

                    // After a successful write, the stored power-check state is read back with TAG
                    // 1073.
                    response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        makeToast(getString(R.string.setting_success));
                        readPowercheckState();
                    } else {
                        makeToast(getString(R.string.setting_failed));
                    }
                    break;

                case "145":
                    ReadSingleRegisterResponse getRes = null;

                    // Only a resolved response is logged; a null or unresolved one goes to
                    // setPowerCheckvalue with -9999.
                    getRes = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (getRes != null && getRes.isResolveOk()) {
                        Log.i(TAG, "ModbusUtil.toSumaryHex(read.getValue()) :" + ByteUtils.bytesToHexString(getRes.getValue()));
                    } else {
                        setPowerCheckvalue(-9999);
                    }

                    break;
                case "147":
                    // The first arrival clears fisrtime, so the dorequestcanCom call here can now
                    // start the PLC enable read for models outside the US and M series.
                    if (fisrtime) {
                        fisrtime = false;
                    }
                    dorequestcanCom(fisrtime);
                    ReadSingleRegisterResponse codeRes = (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // The IPS row is shown and made clickable only when the value matches the
                    // CEI0-21 entry; any failure hides it.
                    if (codeRes != null && codeRes.isResolveOk()) {
                        if (isCEI021(codeRes.getValue())) {
                            mIpsCheck.setClickable(true);
                            mIpsCheck.setVisibility(View.VISIBLE);
                        } else {
                            mIpsCheck.setVisibility(View.GONE);
                        }
                    } else {
                        mIpsCheck.setVisibility(View.GONE);
                    }
                    break;
                // plc 状态
                case "1102":
                    plcSettingsStatus = intent.getIntExtra("11020", -10);
                    Logger2.info(TAG, ":" + plcSettingsStatus);
                    if (isAmericanDev) {
                        break;
                    }
                    // Any value other than 1, including -10 for a missing extra, hides the
                    // location row; 1 triggers readPlcStatus, answered on "186".
                    if (plcSettingsStatus != 1) {
                        // 不可读取
                        componentLocation.setVisibility(View.GONE);
                    } else {
                        readPlcStatus();
                    }
                    break;
                case "175":
                    response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        byte[] value = Arrays.copyOfRange(response.getReceiveMsg(), 9, response.getReceiveMsg().length);
                        Logger2.info(TAG, "READ_CHILD_EQUIPMENT_STATE " + ByteUtils.bytesToHexString(value));
                        // >> binds tighter than &, so this tests bit 5 of the 32-bit value: 0x20
                        // shows the location row, while 0x1F hides it.
                        if ((ByteUtils.bytesToInt32(value) >> 5 & 1) == 1) {
                            componentLocation.setVisibility(View.VISIBLE);
                        } else {
                            componentLocation.setVisibility(View.GONE);
                        }
                    } else {
                        Logger2.info(TAG, "READ_CHILD_EQUIPMENT_STATE is err!");
                    }
                    break;
                // 读取plc状态
                case "186":
                    response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        byte[] value = response.getReceiveMsg();
                        // The bytes after the first 9 are read as a 16-bit value; zero hides the
                        // location row and any other value shows it.
                        int plcState = ByteUtils
                                .bytesToShort(Arrays.copyOfRange(value, 9, response.getReceiveMsg().length));

                        if (plcState == 0) {
                            // plc 关闭
                            componentLocation.setVisibility(View.GONE);

                        } else {
                            // plc 开启
                            componentLocation.setVisibility(View.VISIBLE);
                        }

                    } else {
                        Logger2.info(TAG, " devMaintane RequestType.READ_PLC_STATUS err");
                        return;
                    }
                    break;
                case "19":
                    boolean inverterState = true;
                    ReadSingleRegisterResponse read = (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    Logger2.info(TAG, "INVERTER_STATE isReadInverter is true");
                    // The read gate is reopened before the result is checked, so both failed and
                    // successful answers allow the next state read.
                    isReadInverter = true;
                    if (read == null || !read.isResolveOk()) {
                        closeProgressDialog();

                        Logger2.info(TAG, "isReadInverterFailToast :" + isReadInverterFailToast);
                        // The failure toast appears once; the flag is set back to true on resume
                        // and when the power switch is clicked.
                        if (isReadInverterFailToast) {
                            makeToast(R.string.read_inverter_fail);
                        }
                        isReadInverterFailToast = false;
                        // During power-on or power-off verification a failed read still moves the
                        // window along: getInverterState() schedules another read, or after five
                        // minutes the spinner is hidden and refreshing resumes.
                        if ((actionCode == 1 || actionCode == 2) && !getInverterState()) {
                            pbLoading.setVisibility(View.GONE);
                            statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                        }

                        return;
                    }
                    byte[] s = read.getValue();
                    int j = getInverterStateValue(s);
                    // A value whose decimal form begins with "83", such as 83 or 8312, is ignored
                    // entirely: no UI change and no follow-up mask read.
                    if (("" + j).startsWith("83")) {
                        return;
                    } else {
                        inverterState = getInverterState(j);
                    }
                    handleInverterState(inverterState, j);

                    // Each handled state answer also refreshes the special mask via the "156"
                    // read.
                    readRegistcode2();
                    break;
                case "20":
                    WriteSingleRegisterResponse powerOnRes = (WriteSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // A null response and a device error get different messages: a fixed "send
                    // failed" text, or the text ErrorToast derives from the received frame.
                    if (powerOnRes == null ? true : !powerOnRes.isResolveOk()) {
                        closeProgressDialog();

                        if (powerOnRes == null) {
                            makeToast(R.string.send_open_fail);
                        } else {
                            String msg = ErrorToast.getErrMessage(powerOnRes.getReceiveMsg());
                            makeToast(msg);
                        }
                        return;
                    }

                    // Entering actionCode 1 with a fresh startTime makes handleInverterState judge
                    // the following reads as power-on verification.
                    actionCode = 1;
                    startTime = System.currentTimeMillis();
                    inverterStateRequest();
                    break;

                case "21":
                    WriteSingleRegisterResponse powerOffRes = (WriteSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    if (powerOffRes == null ? true : !powerOffRes.isResolveOk()) {

                        closeProgressDialog();

                        if (powerOffRes == null) {
                            makeToast(R.string.send_close_fail);
                        } else {
                            String msg = ErrorToast.getErrMessage(powerOffRes.getReceiveMsg());
                            makeToast(msg);
                        }
                        return;
                    }
                    // Unlike the power-on path, the state read is deferred 2 s through
                    // REQINVERTSTATUS, which then sets actionCode 2.
                    statusHandler.sendEmptyMessageDelayed(REQINVERTSTATUS, 2000);
                    break;

                case "22":
                    WriteSingleRegisterResponse initRes = (WriteSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // Same success handling as the RegisterClient reset: the 20 s wait, then
                    // MSG_RESET.
                    if (initRes == null ? true : !initRes.isResolveOk()) {
                        closeProgressDialog();
                        Logger2.info(TAG, "Initialize Failed");
                        if (initRes == null) {
                            makeToast(R.string.goto_old_f);
                        } else {
                            String msg = ErrorToast.getErrMessage(initRes.getReceiveMsg());
                            makeToast(msg);
                        }
                        break;
                    }
                    Logger2.info(TAG, "Initialize Success");
                    mHandler.sendEmptyMessageDelayed(MSG_RESET, 20000);
                    break;

                // 触发AFCI自检的响应
                case "1050":
                    closeProgressDialog();
                    WriteSingleRegisterResponse resopenafci = (WriteSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    if (resopenafci != null && resopenafci.isResolveOk()) {
                        makeToast(R.string.afci_open_s);
                    } else {
                        if (resopenafci == null) {
                            makeToast(R.string.afci_open_f);
                        } else {
                            String msg = ErrorToast.getErrMessage(resopenafci.getReceiveMsg());
                            makeToast(msg);
                        }
                    }
                    break;

                case "clear_data_response":
                    closeProgressDialog();
                    boolean[] result = intent.getBooleanArrayExtra("clear_data_result");
                    // Only a three-element result array is reported; any other shape closes the
                    // dialog without a message. Each false element is logged separately before the
                    // single error toast.
                    if (null != result && 3 == result.length) {

                        if (result[0] && result[1] && result[2]) {
                            makeToast(R.string.send_clear_warn_success);
                        } else {
                            if (!result[0]) {
                                Logger2.info(TAG, "Clear activity alarm failed");
                            }

                            if (!result[1]) {
                                Logger2.info(TAG, "Clear history alarm failed");
                            }

                            if (!result[2]) {
                                Logger2.info(TAG, "Clear alarm record failed");
                            }
                            makeToast(R.string.send_clear_warn_error);
                        }
                    }
                    break;

                // 重启的广播
                case "1056":
                    closeProgressDialog();
                    WriteSingleRegisterResponse resreopen = (WriteSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // A successful restart response leaves this screen through backToWifi.
                    if (resreopen != null && resreopen.isResolveOk()) {
                        backToWifi();
                    } else {
                        if (resreopen == null) {
                            makeToast(R.string.reopen_f);
                        } else {
                            String msg = ErrorToast.getErrMessage(resreopen.getReceiveMsg());
                            makeToast(msg);
                        }
                    }
                    break;
                case "136":
                    ReadSingleRegisterResponse statusRes = (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // Refreshes the status text and switch icon without touching actionCode, the
                    // progress dialog or the read gate; a failed response changes nothing.
                    if (statusRes != null && statusRes.isResolveOk()) {
                        int stateValue = getInverterStateValue(statusRes.getValue());
                        String statusText = SolarUtils.getInverterStatusText(DevMaintenanceActivity.this, stateValue);
                        if (TextUtils.isEmpty(statusText)) {
                            tvStatusDetail.setText(getString(R.string.current_status) + " NA");
                        } else {
                            tvStatusDetail.setText(getString(R.string.current_status) + " " + statusText);
                        }
                        if (getInverterState(stateValue)) {
                            changeSwitch(2);
                        } else {
                            changeSwitch(0);
                        }
                    }
                    break;
                case "141":
                    // The progress dialog is closed before the frame is checked; the decoded text
                    // is not kept.
                    closeProgressDialog();
                    byte[] receiveMsg = ((Response) intent.getSerializableExtra("RESPONSE")).getReceiveMsg();
                    if (receiveMsg == null) {
                        break;
                    }
                    try {
                        new String(Arrays.copyOfRange(receiveMsg, 9, receiveMsg.length), "ASCII").trim();
                    } catch (UnsupportedEncodingException e) {
                        Logger2.logException(TAG, "copyOfRange UnsupportedEncodingException", e);
                    }
                    break;
                case "156":
                    response = (Response) intent.getSerializableExtra("RESPONSE");
                    // specialMask2 takes the 32-bit value after the first 9 frame bytes; on
                    // failure it keeps its previous value.
                    if (response != null && response.isResolveOk()) {
                        byte[] valueOt = Arrays.copyOfRange(response.getReceiveMsg(),
                                9, response.getReceiveMsg().length);

                        Logger2.info(TAG, "read special mask 2 " + ByteUtils.bytesToHexString(valueOt));
                        specialMask2 = ByteUtils.bytesToInt32(valueOt);
                    } else {
                        Logger2.info(TAG, "read special mask 2 is err!");
                    }
                    break;
                // 获取Ips校验是否显示
                case "85":
                    ReadSingleRegisterResponse res = (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    if (res != null && res.isResolveOk()) {
                        // The IPS row is shown only for the standard model and a CEI0-21 match;
                        // otherwise it is hidden and made unclickable.
                        if (DeviceConfig.isStandardModel("")) {
                            if (isCEI021(res.getValue())) {
                                mIpsCheck.setClickable(true);
                                mIpsCheck.setVisibility(View.VISIBLE);
                            } else {
                                mIpsCheck.setClickable(false);
                                mIpsCheck.setVisibility(View.GONE);
                            }
                        } else {
                            mIpsCheck.setClickable(false);
                            mIpsCheck.setVisibility(View.GONE);
                        }
                    } else {
                        mIpsCheck.setVisibility(View.GONE);
                    }
                    break;

                // 读取powercheck的掩码
                case "148":
                    readPowerMask(intent);
                    break;
                case "read_upgrade_version":
                    ArrayList<String> strList = intent.getStringArrayListExtra("common_read_res");
                    // The first entry is stored both with a fixed prefix as DeviceConfig's last
                    // message and unchanged as the application's inverter number; an empty or
                    // missing list changes nothing.
                    if (strList != null && strList.size() > 0) {
                        DeviceConfig.setLastMessage("SUN2000L" + strList.get(0));
                        SolarApplication.setInverterNum(strList.get(0));
                        Logger2.info(TAG, "SolarApplication.inverterNum  = " + SolarApplication.getInverterNum());
                    }

                    break;
                default:
                    break;
            }
        }
    }


    public void showReLogin() {
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays while
        // the password dialog is open; it is cleared on close and on success, but not on failure,
        // when the dialog is still open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        dia = new ReLoginDialog(DevMaintenanceActivity.this, new ReLoginDialog.OnLoginLister() {
            @Override
            public void startLogin() {
                // The loading dialog is stored in progressDialog so that closeProgressDialog in
                // onFailure and onSuccess can close it.
                progressDialog = DialogUtil.showLoadingDialog(context);
            }

            @Override
            public void closeLogin() {
                if (dia != null) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    dia.dismiss();
                    isChangeSuccess = false;

                }
            }

            @Override
            public void onFailure() {
                closeProgressDialog();
            }

            @Override
            public void onSuccess() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                closeProgressDialog();
                // A successful login runs the action stored in mId by the earlier click.
                dierciyanz();
            }
        });
        dia.showIt();
    }

    /**
     * Runs the action recorded in mId after a successful re-login; ids without a branch here, such
     * as the power-control row, do nothing.
     */
    public void dierciyanz() {

        if (mId == R.id.fl_power_switch) {
            pbLoading.setVisibility(View.VISIBLE);
            // The direction comes from the visible icon: the off icon means power on, and anything
            // else means power off. The wait icon is shown in both cases until the result arrives.
            if (ivPowerOff.getVisibility() == View.VISIBLE) {
                changeSwitch(1);
                inverterPowerOnRequest();
                makeToast(getString(R.string.pleasewait));
            } else {
                changeSwitch(1);
                inverterPowerOffRequest();
            }
            // Periodic refreshes stop while the command is in flight; handleInverterState restarts
            // them once it reaches a result.
            statusHandler.removeMessages(MSG_UPDATE_STATUS);
        } else if (mId == R.id.ll_restore_factory_setting) {
            restoreFactoryRequest();
        } else if (mId == R.id.ll_clear_data) {
            clearDataRequest();
        } else if (mId == R.id.ll_open_afci) {
            reqAfci();
        } else if (mId == R.id.ll_reopen) {
            reqReopen();
        } else if (mId == R.id.powercheck) {
            sendPowerCheck();
        } else if (mId == R.id.ll_alarm) {
            startAlarmRequest();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity first; the redirect rule then matches the
        // header back button.
        super.onBackPressed();

        Logger2.info(TAG, "onBackPressed GlobalConstants.isBroken :" + DeviceConfig.isBroken()
                + ",getKillAPPFromAutoSearchOpt():" + DeviceConfig.isDebugFlag());
        if (!mIsCLickAddModelActivity && (DeviceConfig.isBroken() || DeviceConfig.isDebugFlag())) {
            Intent intent = new Intent(this, OperatingTableActivityNew.class);
            startActivity(intent);
            finish();
            DeviceConfig.setBroken(false);
        }
        DeviceConfig.setDebugFlag(false);
    }

    public void makeToast(String error) {
        // While the re-login dialog is showing, the message is shown through that dialog's own
        // toast instead.
        if (dia != null) {
            if (dia.isShowing()) {
                dia.showToast(error);
                return;
            }
        }

        // This toast is a local variable, so onDestroy does not cancel it, unlike the one made by
        // makeToast(int).
        Toast toast = Toast.makeText(this, error, Toast.LENGTH_SHORT);
        View view = toast.getView();
        TextView message = (TextView) view.findViewById(android.R.id.message);
        message.setTextColor(getResources().getColor(R.color.color_white));
        message.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.toast_back);
        toast.setView(view);
        toast.show();
    }

    public void makeToast(int strId) {

        if (dia != null) {
            if (dia.isShowing()) {
                dia.showToast(getString(strId));
                return;
            }
        }
        // Stored in the field so that onDestroy can cancel it; each call replaces the previous
        // reference.
        toast = Toast.makeText(this, strId, Toast.LENGTH_SHORT);

        View view = toast.getView();
        TextView message = (TextView) view.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(getResources().getColor(R.color.color_white));
        view.setBackgroundResource(R.drawable.toast_back);
        message.setGravity(Gravity.CENTER);
        toast.setView(view);
        toast.show();

    }

    /**
     * Reads two registers at 30209; the "value" 175 matches the "175" action, whose branch uses
     * bit 5 to show or hide the location row.
     */
    private void readChildEquipmentState() {
        Logger2.info(TAG, "readChildEquipmentState");
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", 2);
        intent.putExtra("ADDR_OFFSET", 30209);
        intent.putExtra("value", 175);
        startService(intent);
    }

    private void setPowerCheckvalue(int vaule) {
    }

    private ReLoginDialog dia;
    private String saveActivity;

    /**
     * 读取OPT进度
     */
    public void readOptProgressInit() {
        // SEARCHING shows the search icon and hides the layout red dot; SEARCH_SUCCESS hides the
        // search icon and lets readChangeFlow decide the red dot; any other state hides both. step
        // and percent are not used.
        Logger2.info(TAG, "readOptProgressInit");
        RegisterReader.readSearchState(new RegisterReader.SearchStateCallback() {
            @Override
            public void onSearchStateChanged(RegisterReader.SearchState state, int step, int percent) {
                if (state == RegisterReader.SearchState.SEARCHING) {
                    optSearchIv.setVisibility(View.VISIBLE);
                    ivPhysicalLayoutRedIcon.setVisibility(View.GONE);
                } else if (state == RegisterReader.SearchState.SEARCH_SUCCESS) {
                    readChangeFlow();
                    optSearchIv.setVisibility(View.GONE);
                } else {
                    optSearchIv.setVisibility(View.GONE);
                    ivPhysicalLayoutRedIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 读取物理布局的红点变化标志位
     */
    public void readChangeFlow() {
        // Reads register 37210: the value 0 shows the layout red dot, any other value hides it,
        // and a missing result leaves it unchanged.
        ArrayList<RegisterRequest> requestList = new ArrayList<>();
        requestList.add(new RegisterRequest(37210, 1));
        ConnectServiceUtil.readRegister(requestList, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult result = map.get(37210);
                if (result != null) {
                    int status = ByteUtils.bytesToInt(result.getResponseBytes());
                    Logger2.info(TAG, "Optimizer Layout file change flow :" + status);
                    if (status == 0) {
                        ivPhysicalLayoutRedIcon.setVisibility(View.VISIBLE);
                    } else {
                        ivPhysicalLayoutRedIcon.setVisibility(View.GONE);
                    }
                }

            }
        });
    }

    /**
     * 点击布局读取OPT进度
     *
     * @param viewId viewId
     */
    public void clickLayoutReadOptProgress(int viewId) {

        // The progress dialog covers the query; if an optimizer search is running, the toast is
        // shown and none of the four guarded actions proceeds.
        Logger2.info(TAG, "readOptProgress");
        showProgressDialog();
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearch) {

                Logger2.info(TAG, "isSearch:" + isSearch);
                closeProgressDialog();
                if (isSearch) {
                    Toast.makeText(context, context.getString(R.string.fh_opt_search_cannot_tip), Toast.LENGTH_SHORT).show();
                    return;
                }

                // viewId is one of the four ids routed here from onClick; any other id does
                // nothing after the dialog closes.
                if (viewId == R.id.ll_location) {
                    clickLocationLayout();
                } else if (viewId == R.id.fl_power_switch) {
                    clickProwerSwitchLayout(viewId);
                } else if (viewId == R.id.ll_restore_factory_setting) {
                    clickRestoreLayout(viewId);
                } else if (viewId == R.id.ll_reopen) {
                    clickRestartLayout(viewId);
                }

            }
        });

    }

    /**
     * 点击重启布局
     */
    private void clickRestartLayout(int viewId) {
        Logger2.info(TAG, "clickRestartLayout");
        // Recorded so that dierciyanz calls reqReopen after the re-login succeeds.
        mId = viewId;

        DialogUtil.createTwoButtonDialog(DevMaintenanceActivity.this, getResources().getString(R.string.reopen),
                getResources().getString(R.string.dialog_reopen), "", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Logger2.info(TAG, "重启");
                        showReLogin();
                    }
                });
    }

    /**
     * 点击物理布局
     */
    private void clickLocationLayout() {
        Logger2.info(TAG, "clickLocationLayout");

        // 维护界面跳转时，取消绩效数据的读取。
        infoUnregister();
        Intent intent = new Intent(this, ComponentsEditActivity.class);
        SolarApplication.setShowComponentHelpDialog(true);
        startActivity(intent);
    }

    /**
     * 点击开关机布局
     */
    private void clickProwerSwitchLayout(int viewId) {
        Logger2.info(TAG, "clickProwerSwitchLayout");
        // Only a power-on still being verified (actionCode 1 with the spinner showing) blocks a
        // new click; a shutdown in progress is not blocked here.
        if (actionCode == 1 && pbLoading.getVisibility() == View.VISIBLE) {
            makeToast(getString(R.string.pleasewait));
            return;
        }

        boolean haveConnectPlc = TextUtils.equals(tvStatusDetail.getText().toString(),
                getResources().getString(R.string.current_status) + " " +
                        getResources().getString(R.string.inverter_status_27));

        mId = viewId;
        // Lets a failed state read during the coming operation show its toast again.
        isReadInverterFailToast = true;
        AlertDialogBuilder builder = DialogUtil.createTwoButtonDialog(this,
                getResources().getString(R.string.open_close_inv),
                getResources().getString(R.string.dialog_open_inverter), "", "",
                new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Logger2.info(TAG, "Inverter boot/shutdown");
                        showReLogin();
                    }
                });
        // The PLC message takes priority. It is chosen only when the status text equals
        // current_status followed by a space and inverter_status_27.
        if (haveConnectPlc) {
            builder.setMessage(getResources().getString(R.string.dialog_open_plc));
        } else if (ivPowerOff.getVisibility() == View.VISIBLE) {
            builder.setMessage(getResources().getString(R.string.dialog_open_inverter));
        } else if (ivPowerOn.getVisibility() == View.VISIBLE) {
            builder.setMessage(getResources().getString(R.string.verify_close_inverter));
        } else {
            // While the wait icon is showing, neither branch matches, so the dialog is built but
            // not shown.
            Logger2.info(TAG, "Inverter power switch state error!");
            return;
        }
        builder.show();
    }


    /**
     * 点击恢复出厂设置布局
     */
    private void clickRestoreLayout(final int viewId) {

        Logger2.info(TAG, "clickRestorLayout");
        // Recorded so that dierciyanz calls restoreFactoryRequest after the re-login succeeds.
        mId = viewId;

        DialogUtil.createTwoButtonDialog(DevMaintenanceActivity.this, getResources().getString(R.string.factory_setting),
                getResources().getString(R.string.verify_factory_setting), "", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Logger2.info(TAG, "Inverter Initialization");
                        showReLogin();
                    }
                });
    }
}
