/*
 * Hosts one device-upgrade flow: an int extra picks which upgrade fragment to show, and that
 * fragment supplies the dialog labels and calls back into upgradeIt with a package path. upgradeIt
 * shows the progress dialog and starts ConnectService with the upgrade command. The result comes
 * back only through broadcasts handled by the registered receiver. Success is passed through
 * mHandler (delayed 30 s for optimizers) to showSuccess and a battery version read. Failures show
 * a coded message, and battery upgrades with a retryable code are resent until the retry limit.
 * Disconnects send the user back to GateActivity.
 */
package com.huawei.fusionhome.solarmate.activity.device.upgrade;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.SearchUpgradeDialog;
import com.huawei.fusionhome.solarmate.activity.view.VersionCompareDialog;
import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.UpgradeDialog;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.protocol.response.ReadResponse;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.CommonDialog;
import com.huawei.fusionhome.solarmate.utils.DataFormatter;
import com.huawei.fusionhome.solarmate.utils.DialogHelper;
import com.huawei.fusionhome.solarmate.utils.DialogUtils;
import com.huawei.fusionhome.solarmate.utils.PreferenceUtils;
import com.huawei.networkenergy.appplatform.base.timer.MyJdkTimerScheduler;
import com.huawei.networkenergy.appplatform.common.log.Logger;
import com.huawei.networkenergy.appplatform.link.wifi.WifiLinkUtils;

/**
 * 设备升级页面，按升级类型加载对应的升级片段
 */
public class UpgradeDeviceActivity extends FragmentActivity implements VersionCompareDialog.UpgradeInterface {
    /**
     * Selects BackupUpgradeFragment; together with TPYE_UPGRADE_PLC it makes sendCommand put value
     * -1 instead of 1 into the upgrade command.
     */
    public static final int TYPE_UPGRADE_BACKUP = 6;
    /**
     * Static, so its value is seen outside this instance; onCreate sets it from the
     * "isFromUpgradeTipsBase" extra and onPause resets it to false.
     */
    public static boolean mIsFromUpgradeTipBase = false;
    /**
     * Means no upgrade type was given; getUpgradeType returns it when the extra is absent, and
     * initUpgradeDetail then backs out of the page.
     */
    public static final int BASE = 0x01;
    /**
     * Optimizer type: it selects OptimizerUpgradeFragment, and its success handling is delayed by
     * 30 seconds in the receiver.
     */
    public static final int TPYE_UPGRADE_YHQ = 0x02;
    /**
     * This type has no case in showUpgradeFragment, so no fragment is added for it.
     */
    public static final int TPYE_UPGRADE_NBQ = 0x03;
    /**
     * Battery type: only this type gets the automatic retry on retryable failure codes and the
     * retry-count label in upgradeIt.
     */
    public static final int TPYE_UPGRADE_CN = 0x04;
    public static final int TPYE_UPGRADE_PLC = 0x05;
    public static final String IS_FROM_OPT = "isFromOpt";

    private final static int UPGRADE_SUCCESS_NOTI = 0x03;
    /**
     * The message code the receiver sends to mHandler on a successful upgrade; it carries the
     * result Intent in obj.
     */
    private final static int UPGRADE_SUCCESS_DELAYED = 0x04;
    public static final String TAG = "UpgradeDeviceActivity";
    /**
     * Created once in initDialog and shown at once. The show and close helpers check for null and
     * the current showing state, so calling either one twice does nothing extra.
     */
    protected AlertDialog progressDialog;
    /**
     * True while an upgrade runs. It is set by upgradeIt and by every progress broadcast, and
     * cleared when an "upgrade_action" result arrives. The key listener uses it to decide whether
     * to ask before leaving.
     */
    private boolean isUpgrade = false;
    /*当前升级类型对应的升级片段*/
    private BaseUpgradeFragment mTargetFragment;
    /**
     * The progress dialog, created in initDialog. The receiver and upgradeIt call it without a
     * null check, so they depend on init having run first.
     */
    private UpgradeDialog dialog;
    private CommonDialog upgradeOkDialog;
    private CommonDialog alertConnDialog;
    /**
     * Counts retryable battery failures. It is incremented before the comparison with
     * cnUpgradeRetryTimes (3): the first failure gives 1, which is below 3, so it retries; the
     * second gives 2 and retries; the third gives 3 and shows the retry-failed message. That makes
     * three attempts in all.
     */
    public int cnUpgradeRetryTime = 0;
    private int cnUpgradeRetryTimes = 3;
    /**
     * Set by the fragment, and kept so a failed battery upgrade can be resent with the same
     * package.
     */
    private String upgradePath = "";
    /*BASE表示未指定升级类型*/
    private int mType = BASE;

    public void closeProgressDialog() {
        Logger.log(TAG, "close progress dialog!");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Before initDialog has created progressDialog, this call does nothing.
     */
    public void showProgressDialog() {
        Logger.log(TAG, "show progress dialog :" + progressDialog);
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public static void setmIsFromUpgradeTipBase(boolean isfrompromptBase) {
        mIsFromUpgradeTipBase = isfrompromptBase;
    }

    public void setUpgradePath(String upgradePath) {
        this.upgradePath = upgradePath;
    }

    /**
     * Starts the page with no extras, so getUpgradeType yields BASE. Callers that need a fragment
     * must put the type under the TAG key.
     */
    public static void startUpgradeDeviceActivity(Context mContext) {
        Intent mIntent = new Intent(mContext, UpgradeDeviceActivity.class);
        mContext.startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_device_layout);
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // If reading the extra throws, the error is logged and the static flag keeps its
            // previous value.
            setmIsFromUpgradeTipBase(getIntent().getBooleanExtra("isFromUpgradeTipsBase", false));
        } catch (Exception e) {
            Logger.log(TAG, "onCreate", e);
        }
        Logger.log(TAG, "UpgradeDeviceActivity onCreate :" + mIsFromUpgradeTipBase);
        init();
    }

    /**
     * Asks before breaking off an upgrade. The message comes from the fragment when there is one,
     * otherwise from a default string. Confirming raises the application stop flag, closes the
     * progress dialog and finishes the page.
     */
    private void showExitDialog() {
        String defLabel = getString(R.string.tip_break_inv_upgrade);
        String upgradeExit = mTargetFragment != null ? mTargetFragment.getExitLabel() : defLabel;
        DialogUtils.showConfirm(this, getString(R.string.upgrading), upgradeExit,
                getString(R.string.make_sure),
                getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // sendCommand clears this flag before each start, so this setting only
                        // affects the upgrade already running.
                        SolarApplication.getInstance().setStop(true);
                        Logger.log(TAG, "用户取消升级");
                        dialog.dismiss();
                        finish();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is only logged here; the default handling still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Logger.log(TAG, "onKeyDown");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * initUpgradeDetail must run before initDialog, because the dialog label and whether the
     * dialog can be cancelled come from mTargetFragment. When the type is BASE, onBackPressed is
     * called and the later steps still create the dialogs and register the receiver.
     */
    private void init() {
        initHeader();
        initUpgradeDetail();
        initDialog();
        initReceiver();
    }

    private void initDialog() {
        if (progressDialog == null) {
            // Shown immediately, so it stays up until the fragment or another caller closes it
            // through closeProgressDialog.
            progressDialog = SearchUpgradeDialog.create(this);
            progressDialog.show();
        }
        dialog = new UpgradeDialog(this);
        if (mTargetFragment != null) {
            dialog.setLabel(mTargetFragment.getUpgradeLabel(this));
        }
        dialog.setCanceledOnTouchOutside(false);
        if (mTargetFragment != null) {
            // Without a fragment the dialog keeps its default cancelable setting.
            dialog.setCancelable(mTargetFragment.showExitDialog());
        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Asks for confirmation on any key-down while an upgrade runs, if the fragment
                // allows exit. Returning false leaves the key to the dialog's normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && isUpgrade && mTargetFragment != null && mTargetFragment.showExitDialog()) {
                    //向上提示 升级过程中，不要关闭
                    showExitDialog();
                }
                return false;
            }
        });

        //弹出连接提示框
        alertConnDialog = DialogUtils.createDialog(this, getString(R.string.disconnect_inv_tips), getString(R.string.make_sure), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }

    /**
     * Turns off automatic reconnect before stopping the timer scheduler and ConnectService, so the
     * stopped link is not restarted. The CLEAR_TOP|SINGLE_TOP flags reuse an existing GateActivity
     * and remove the activities above it, including this one.
     */
    protected void backToHome() {
        //断开连接
        PreferenceUtils.getInstance().putBoolean("allow_reconnect", Boolean.FALSE);
        Intent mIntent2 = new Intent(this, ConnectService.class);
        MyJdkTimerScheduler.getInstance().stop();
        stopService(mIntent2);
        Intent mIntent = new Intent(UpgradeDeviceActivity.this, GateActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mIntent);
    }

    private void initUpgradeDetail() {
        /**
         * 从传入intent中获取
         */
        mType = getUpgradeType();
        if (mType == BASE) {
            onUpgradeInitErr();
            return;
        }
        showUpgradeFragment();
    }

    private void showUpgradeFragment() {
        // Each fragment gets the full launch Intent for its own extras. Types without a case leave
        // mTargetFragment null, and no transaction is made.
        switch (mType) {
            case TPYE_UPGRADE_YHQ:
                mTargetFragment = OptimizerUpgradeFragment.newInstance(getIntent());
                break;
            case TPYE_UPGRADE_CN:
                mTargetFragment = BatteryUpgradeFragment.newInstance(getIntent());
                break;
            case TPYE_UPGRADE_PLC:
                mTargetFragment = PLCUpgradeFragment.newInstance(getIntent());
                break;
            case TYPE_UPGRADE_BACKUP:
                mTargetFragment = BackupUpgradeFragment.newInstance(getIntent());
                break;
        }

        FragmentManager manager = getSupportFragmentManager();
        Logger.log(TAG, "show fragment in upgrade :" + mTargetFragment);
        if (mTargetFragment != null) {
            manager.beginTransaction().add(R.id.upgrade_detail_holder, mTargetFragment).commit();
        }
    }

    /**
     * 升级初始化错误
     */
    private void onUpgradeInitErr() {
        Logger.log(TAG, "onUpgrade init error !");
        // Leaving through onBackPressed is how an unknown type ends the page.
        onBackPressed();
    }

    /**
     * 获取升级类型，从调用者intent中获取
     *
     * @return 升级类型
     */
    private int getUpgradeType() {
        // The type is read under the key TAG ("UpgradeDeviceActivity"). A failed read falls back
        // to BASE, and a null Intent returns the current mType.
        int defVal = BASE;
        if (getIntent() != null) {
            try {
                defVal = getIntent().getIntExtra(TAG, BASE);
            } catch (Exception e) {
                Logger.log(TAG, "getIntExtra failed.", e);
            }
        } else {
            defVal = mType;
        }
        return defVal;
    }

    private void initHeader() {
        // The header's back control finishes the page without the exit confirmation.
        DialogHelper.setupHeader(this, null, true, getResources().getString(R.string.choose_upgrade_package), null, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();    //返回上一界面
                    }
                }, null);

    }

    /**
     * Chooses the result dialog from the "status" extra. 0 means plain success: it clears the
     * upgrade flag and finishes the page on OK. 5 shows the loaded message. Any other value shows
     * the delayed-upgrade message.
     */
    private void showSuccess(Intent intent) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Stays -1 when the Intent is null or the read fails, which selects the last branch.
        int status = -1;
        if (intent != null) {
            try {
                status = intent.getIntExtra("status", -1);
            } catch (Exception e) {
                Logger.log(TAG, "getIntExtra Exception", e);
            }
        }
        if (status == 0) {
            Logger.log(TAG, "用户升级成功");
            // Clears the flag that checkCnVersion may set after a version read.
            AppConfig.setUpgradeFlag(false);
            upgradeOkDialog = DialogUtils.createDialog(this, getString(R.string.upgrade_success), getString(R.string.make_sure), true,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log(TAG, "升级成功");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    upgradeOkDialog.dismiss();
                    finish();
                }
            });
            upgradeOkDialog.show();
        } else if (5 == status) {
            Logger.log(TAG, "延时升级逆变器!");
            upgradeOkDialog = DialogUtils.createDialog(this, getString(R.string.jiazaichengong), getString(R.string.make_sure),
                    true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log(TAG, "加载成功");
                    if (dialog != null && dialog.isShowing()) {
                        upgradeOkDialog.dismiss();
                        dialog.dismiss();
                    }
                }
            });
            upgradeOkDialog.show();
        } else {
            Logger.log(TAG, "升级成功:" + status);
            String upgradeOKTip = getString(R.string.delay_upgrade_success);
            if (5 == status) {
                upgradeOKTip = getString(R.string.no_upgrade);
            }

            Logger.log(TAG, "用户延时升级成功");
            upgradeOkDialog = DialogUtils.createDialog(this, upgradeOKTip, getString(R.string.make_sure), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log(TAG, "升级成功");
                    if (dialog != null && dialog.isShowing()) {
                        upgradeOkDialog.dismiss();
                        dialog.dismiss();
                    }
                }
            });
            upgradeOkDialog.show();
        }
    }

    /**
     * The receiver is registered with AppConfig.BROADCAST_PERMISSION, so only senders holding that
     * permission reach it. It is unregistered in onDestroy.
     */
    private void initReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("upgrade_action");
        intent.addAction("UPGRADE_PROGRESS");
        intent.addAction("connect_fail_msg_action");
        intent.addAction("73");
        intent.addAction("PARSE_XML");
        intent.addAction("COMMON_DISCONNECTED");
        intent.addAction("android.net.wifi.STATE_CHANGE");
        intent.addAction("read_upgrade_version");
        intent.addAction("177");
        registerReceiver(receiver, intent, AppConfig.BROADCAST_PERMISSION, null);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            boolean upgrade_success;
            String showDes = "";
            int fileupgraderequest = -1;
            switch (action) {
                case "upgrade_action":
                    // 升级失败或成功
                    upgrade_success = intent.getBooleanExtra("upgrade_status", false);
                    // A result of either kind ends the running state, so later key presses no
                    // longer ask for confirmation.
                    isUpgrade = false;
                    boolean isEnabled = false;
                    if (upgrade_success) {
                        Message message = new Message();
                        message.obj = intent;
                        message.what = UPGRADE_SUCCESS_DELAYED;
                        // The message keeps the result Intent so showSuccess can read its status.
                        // Optimizer upgrades wait 30 * 1000 ms; the others are handled at once.
                        if (mType == TPYE_UPGRADE_YHQ) {
                            //延时执行操作
                            mHandler.sendMessageDelayed(message, 30 * 1000);
                        } else {
                            mHandler.sendMessage(message);
                        }

                    } else {
                        //升级失败
                        fileupgraderequest = intent.getIntExtra("fileupgraderequest", -1);
                        dialog.dismiss();
                        /*写入文件*/
                        CrashHandler.writeData("升级失败:" + fileupgraderequest);
                        Logger.log(TAG, "用户升级失败,错误码：" + fileupgraderequest);
                        // For code 2, an access type of 0 selects the connection-specific failure
                        // text.
                        int accessType = PreferenceUtils.getInstance().getInt("access_type");
                        ReadResponse response = (ReadResponse) intent.getSerializableExtra("RESPONSE");
                        Logger.log(TAG, "升级失败：" + fileupgraderequest);
                        // isEnabled is passed to showMessage as its flag, and for battery upgrades
                        // it also marks the code as retryable (2, 5, 7–12).
                        switch (fileupgraderequest) {
                            case 2:
                                isEnabled = true;
                                if (accessType == 0) {
                                    showDes = getString(R.string.upgrade_fail_4_connect);
                                } else {
                                    showDes = getString(R.string.status_break_down);
                                }
                                break;
                            case 5:
                                isEnabled = true;
                                showDes = getString(R.string.no_upgrade);
                                break;
                            case 4:
                                // The text is built by DataFormatter from two fixed byte values.
                                showDes = DataFormatter.formatBytes((byte) -125, (byte) 4);
                                break;
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                isEnabled = true;
                                showDes = getString(R.string.upgrade_f);
                                break;
                            case 12:
                                Logger.log(TAG, "升级失败11：" + fileupgraderequest);
                                isEnabled = true;
                                showDes = getString(R.string.jihuo_f);
                                break;
                            case 14:
                                showDes = getString(R.string.fh_upgrading_wait);
                                break;
                            default:
                                // If there is no response object, showDes stays empty.
                                if (response != null) {
                                    showDes = DataFormatter.formatStatus(response.getStatus());
                                }
                        }
                        /*如果升级错误 错误码可以重新升级，可以尝试再次升级*/
                        if (isEnabled && mType == TPYE_UPGRADE_CN) {
                            cnUpgradeRetryTime++;
                            if (cnUpgradeRetryTime < cnUpgradeRetryTimes) {
                                upgradeIt(upgradePath);
                                return;
                            } else {
                                showDes = getString(R.string.battery_upgrade_retry_fail);
                            }
                        }
                        DialogUtils.showMessage(context, showDes, isEnabled);
                    }
                    break;
                case "UPGRADE_PROGRESS":
                    isUpgrade = true;
                    // The value is scaled by 100 and then by 0.99 and truncated, so 0.5 gives 49
                    // and 1.0 gives 99. The bar does not reach 100 from progress broadcasts alone.
                    float percent = intent.getFloatExtra("upgrade_progress", 0);
                    upgradeProgress = (int) (percent * 100 * 0.99);
                    dialog.setProgress(upgradeProgress);
                    break;
                case "connect_fail_msg_action": {
                    // A lost connection closes the progress dialog and shows a toast, but does not
                    // leave the page.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(UpgradeDeviceActivity.this, R.string.new_toast_dis_inverter, Toast.LENGTH_SHORT).show();
                    break;
                }
                case "PARSE_XML":
                    //解析XML失败，写升级文件错误
                    dialog.showFail();
                    break;
                case "COMMON_DISCONNECTED":
                    String value = intent.getStringExtra("value");
                    // The "time" value shows the fixed formatted text in a dialog whose OK does
                    // nothing, and closes the progress dialog. Any other value shows the reconnect
                    // dialog, which leads home.
                    if (value != null && value.equals("time")) {
                        showDes = DataFormatter.formatBytes((byte) -125, (byte) 4);
                        DialogUtils.createDialog(UpgradeDeviceActivity.this, showDes, getString(R.string.make_sure), true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {
                        showAlertConnDialog();
                    }
                    break;
                case "android.net.wifi.STATE_CHANGE":
                    // Wi-Fi state changes matter only when Wi-Fi has been turned off.
                    if (!WifiLinkUtils.getInstance().isWifiEnabled()) {
                        showAlertConnDialog();
                    }
                    break;
                case "177":
                    //升级后，读取
                    String cnVersion = intent.getStringExtra("ReadCnDcDcInfo");
                    Logger.log(TAG, "cnVersion =" + cnVersion);
                    checkCnVersion(cnVersion);
                    break;
            }
        }
    };

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the activity, so
     * handleMessage runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPGRADE_SUCCESS_NOTI:
                    Logger.log(TAG, "升级成功");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The preference key "upgrade_falg" is read as it stands. A value of 0 returns
                    // to GateActivity with upgrade_flag 0.
                    int flag = PreferenceUtils.getInstance().getInt("upgrade_falg");
                    if (flag == 0) {
                        Intent intent = new Intent(UpgradeDeviceActivity.this, GateActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("upgrade_flag", 0);
                        startActivity(intent);
                    }
                    break;
                case UPGRADE_SUCCESS_DELAYED:
                    Logger.log(TAG, "UPGRADE_SUCCESS_DELAYED");
                    Intent intent = (Intent) msg.obj;
                    // The result dialog is shown first. After that, a version read is requested
                    // after every successful upgrade, whatever the type.
                    showSuccess(intent);
                    readCnVersion();
                    break;
            }
        }
    };
    /*当前升级进度*/
    private int upgradeProgress = 0;

    /**
     * The version must contain "V". A leading "7" takes one character as the model and a leading
     * "1" takes two; any other start gives an empty model. The text between the first and second
     * "V" is parsed as a float. For example, "12V4.6" gives model "12" and 4.6, which is below
     * 4.7, so the upgrade flag is set. Only NumberFormatException is caught.
     */
    private void checkCnVersion(String cnVersion) {
        try {
            if ((cnVersion == null) || (cnVersion.indexOf("V") == -1)) {
                Logger.log(TAG, "升级后储能版本异常");
                return;
            }
            String cnmodelString = "";
            if (cnVersion.startsWith("7")) {
                cnmodelString = cnVersion.substring(0, 1);
            } else if (cnVersion.startsWith("1")) {
                cnmodelString = cnVersion.substring(0, 2);
            }
            AppConfig.setCnModel(cnmodelString);
            String items[] = cnVersion.split("V");
            float cnutogridversion = Float.parseFloat(items[1]);
            if (cnutogridversion < 4.7f) {
                AppConfig.setUpgradeFlag(true);
            } else {
                AppConfig.setUpgradeFlag(false);
            }
        } catch (NumberFormatException e) {
            Logger.log(TAG, "储能版本解析异常 msg = " + e.getMessage(), e);
        }
    }

    /**
     * Does nothing if the dialog is already showing. Otherwise it resets and closes the progress
     * dialog before asking the user to go home.
     */
    private void showAlertConnDialog() {
        Logger.log(TAG, "show alert dialog in upgrade :" + (alertConnDialog == null));
        if (alertConnDialog != null && !alertConnDialog.isShowing()) {
            dialog.setProgress(0);
            dialog.dismiss();
            alertConnDialog.show();
        }
    }

    @Override
    public void upgradeIt(String path) {
        dialog.setLabel(mTargetFragment.getUpgradeLabel(this));
        if (mType == TPYE_UPGRADE_CN) {
            if (cnUpgradeRetryTime == 0) {
                dialog.setLabel(mTargetFragment.getUpgradeLabel(this));
            } else {
                dialog.setLabel(String.format(getResources().getString(R.string.battery_upgrade_retry),
                        String.valueOf(cnUpgradeRetryTime)));
            }

        }

        dialog.setProgress(0);
        dialog.show();
        isUpgrade = true;
        sendCommand(path);
    }

    private void sendCommand(String path) {
        // A null or empty path only shows a toast, and no command is sent.
        if ((path == null) || path.isEmpty()) {
            Toast.makeText(this, R.string.upgrade_file_e, Toast.LENGTH_SHORT).show();
        } else {
            // Clears any stop request left by an earlier cancel, so the new upgrade is not stopped
            // at once.
            SolarApplication.getInstance().setStop(false);
            //通知ConnectService开始升级
            Intent upgradeCommand = new Intent();
            // ConnectService receives the command id 1017 under "TAG", the package path, and a
            // value of 1, or -1 for backup and PLC upgrades.
            upgradeCommand.putExtra("TAG", 1017);
            upgradeCommand.putExtra("UPGRADE_PACKAGE_PATH", path);
            int value = 1;
            if (mType == TYPE_UPGRADE_BACKUP || mType == TPYE_UPGRADE_PLC) {
                value = -1;
            }
            upgradeCommand.putExtra("value", value);
            upgradeCommand.setClass(this, ConnectService.class);
            Logger.log(TAG, "开始升级");
            startService(upgradeCommand);
        }
    }

    /**
     * Asks ConnectService, with command 1118, to read the battery version. The reply handled under
     * action "177" goes to checkCnVersion.
     */
    private void readCnVersion() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1118);
        Logger.log(TAG, "发送读取储能dcdc版本信息");
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the static flag whenever the page is left, so a later page does not inherit it.
        setmIsFromUpgradeTipBase(false);
        Logger.log(TAG, "离开UpgradeDeviceActivity页面 :" + mIsFromUpgradeTipBase);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed success message and the receiver registered in init() end with the page.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
    }

}
