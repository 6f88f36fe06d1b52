/*
 * Lets the user pick an inverter upgrade package, either from a storage scan or from a file
 * picker, compares the package's versions with the versions read from the device, and starts the
 * upgrade through ConnectService. Broadcasts drive the flow. onCreate asks the service for the
 * device versions, and the "read_upgrade_version" reply either shows a delayed-activation prompt
 * or starts a background storage scan. The scan posts each candidate zip to mHandler, which
 * filters it into allDatas for FileItemAdapter. Tapping an item first reads a delay-state
 * register, and the "229" reply leads to a confirm dialog, package unzipping in an AsyncTask, and
 * VersionCompareDialog, whose upgradeIt callback sends the package path to the service.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.SearchUpgradeDialog;
import com.huawei.fusionhome.solarmate.activity.view.VersionCompareDialog;
import com.huawei.fusionhome.solarmate.business.UpgradeInfoJudge;
import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.UpgradeDialog;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.data.response.ReadResponse;
import com.huawei.fusionhome.solarmate.data.xml.entity.SoftwareVersionEntry;
import com.huawei.fusionhome.solarmate.data.xml.entity.VersionEntry;
import com.huawei.fusionhome.solarmate.data.xml.entity.VersionKeyValue;
import com.huawei.fusionhome.solarmate.model.UpgradeFileItem;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.AppUtils;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonDialog;
import com.huawei.fusionhome.solarmate.utils.DataFormatter;
import com.huawei.fusionhome.solarmate.utils.DialogHelper;
import com.huawei.fusionhome.solarmate.utils.DialogUtils;
import com.huawei.fusionhome.solarmate.utils.PreferenceUtils;
import com.huawei.fusionhome.solarmate.utils.ResourceSelector;
import com.huawei.fusionhome.solarmate.utils.StorageUtils;
import com.huawei.fusionhome.solarmate.utils.UpgradeFileValidator;
import com.huawei.fusionhome.solarmate.utils.XmlParser;
import com.huawei.fusionhome.solarmate.utils.ZipUtils;
import com.huawei.networkenergy.appplatform.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own list click listener and the compare dialog's listener, so upgradeIt runs
 * only after the user confirms inside VersionCompareDialog.
 */
public class UpgradeForDemo extends MateBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, VersionCompareDialog.UpgradeListener {
    /**
     * Intent extra flag. When true, the scan is limited to the app folder under the storage root
     * instead of the whole external storage root. onPause clears it.
     */
    public static final String IS_FROM_HOME = "isFromHome";
    private static final String TAG = "UpgradeForDemo";
    public static final String UPGRADE_OPT_VERSION_NUM = "upgradeOptVersionNum";
    public static final String UPGRADE_INV_VERSION_NUM = "upgradeInvVersionNum";
    /**
     * mHandler codes. The scan thread posts MSG_UPDATE_DATA for each found package and
     * MSG_GET_ALL_DATA when it ends. MSG_DELETE_FILE comes from the long-press dialog.
     */
    private static final int MSG_GET_ALL_DATA = 0;
    private static final int UPGRADE_SUCCESS_NOTI = 3;
    private static final int MSG_UPDATE_DATA = 1;
    private static final int MSG_DELETE_FILE = 4;
    private ListView lvPackage;
    private FileItemAdapter fileItemAdapter;
    /**
     * FileItemAdapter holds this same list object, so it is only changed on the UI thread
     * (mHandler, onActivityResult) and each change is followed by notifyDataSetChanged.
     */
    ArrayList<UpgradeFileItem> allDatas = new ArrayList<>();
    private boolean isResume;
    private UpgradeDialog upgradeDialog;
    /**
     * Set by the first progress broadcast or by upgradeIt, and cleared by any result or XML-parse
     * broadcast. While it is true, a key press on the progress dialog asks whether to quit.
     */
    private boolean isUpgrade = false;
    private int upgradeProgress = 0;
    /**
     * Package chosen for upgrading, set by the automatic match in mHandler or by confirming an
     * item, and read by upgradeIt. While it is null and there is no VERSION extra, every scan
     * result triggers the automatic match.
     */
    private String path;
    private VersionCompareDialog compareDialog;
    /**
     * Device versions from the "read_upgrade_version" reply. Index i is named by toastVersions[i]
     * in handleVersionInfos, and index 0 must be non-blank before the compare dialog opens.
     */
    private List<String> versionInfos = new ArrayList<>();
    /**
     * Filled on the AsyncTask worker thread. targetVinfosMain is the UI-thread copy that is handed
     * to the compare dialog.
     */
    private List<String> targetVInfos = new ArrayList<>();
    private List<String> targetVinfosMain = new ArrayList<>();
    private Button btHandSel;
    ArrayList<String> invUpgradePackList = UpgradeInfoJudge.getInvUpgradePackList();
    /**
     * Tracks registration so that onResume does not register a second time right after onCreate,
     * and so that each onPause unregister matches one register.
     */
    private boolean mIsRegReceiver;
    private String mCurrentInvVersionNum = "";
    private String mCurrentOptVersionNum = "";
    private boolean isFromUpgradeTip = false;
    private CommonDialog promptBox;
    /**
     * Written by the version reply's "delayValue" (-1 when absent) and by the "229" register read.
     * The values 1 and 2 block upgrading in processDelayState.
     */
    private int mDelayState;
    private CommonDialog alertConnDialog;
    private long mItemClickTime;
    /**
     * Saved by onItemClick so that processItemClick can find the tapped item after the
     * asynchronous register read returns.
     */
    private int mPosition;
    private AdapterView<?> mParent;
    private CommonDialog upgradeOkDialog;
    private Context mContext;
    /**
     * When present, this "VERSION" extra is shown as the device version, and it also turns off the
     * automatic package match in mHandler.
     */
    private String mStringExtra;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so this call stays ahead of
        // it.
        requestWindowFeature(1);
        setContentView(R.layout.activity_upgrade_for_demo);
        AppConfig.setCurrentPage("UpgradeForDemo");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        // Built before any version reply can arrive. The order of the names has to match the order
        // of the device version list.
        toastVersions = new String[]{getString(R.string.dabao_version),getString(R.string.mian_dsp_version),
                getString(R.string.cpld_version),getString(R.string.child_dsp_vesion)};
        tvType = findViewById(R.id.tv_type);
        Logger.info(TAG, "UPGRADE_INV_VERSION_NUM :" + mCurrentInvVersionNum);
        // A missing extra makes getStringExtra return null, which replaces the empty-string
        // defaults; the boolean falls back to false.
        if (getIntent() != null) {
            try {
                mCurrentInvVersionNum = getIntent().getStringExtra(UPGRADE_INV_VERSION_NUM);
                mCurrentOptVersionNum = getIntent().getStringExtra(UPGRADE_OPT_VERSION_NUM);
                isFromUpgradeTip = getIntent().getBooleanExtra(IS_FROM_HOME, false);
            } catch (Exception e) {
                Logger.logException(TAG, "getStringExtra Exception", e);
            }
        } else {
            Logger.info(TAG, "Exception happened to getIntent");
        }
        Logger.info(TAG, "UPGRADE_OPT_VERSION_NUM :" + mCurrentOptVersionNum);
        Logger.info(TAG, "IS_FROM_UPGRADE_TIPS :" + isFromUpgradeTip);
        DialogHelper.initTitleBar(this, null, true, getResources().getString(R.string.choose_upgrade_package), null, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        // Defaults to true when the extra is missing. It only chooses the heading text.
        boolean isUpgradeForInventer = true;
        try {
            isUpgradeForInventer = getIntent().getBooleanExtra("is_for_inventer", true);
        } catch (Exception e) {
            Logger.logException(TAG, "isUpgradeForInventer exception", e);
        }
        if (isUpgradeForInventer) {
            tvType.setText(R.string.slice_update);
        } else {
            tvType.setText(R.string.optimize_upgrade);
        }
        // Demo mode adds one placeholder item with no file. getView shows fixed text for it, and
        // long press ignores it because its file is null.
        if (AppUtils.isDemoMode()) {
            allDatas.add(new UpgradeFileItem());
        }
        lvPackage = findViewById(R.id.lv_package_list);
        lvPackage.setOnItemClickListener(this);
        lvPackage.setOnItemLongClickListener(this);
        fileItemAdapter = new FileItemAdapter();
        fileItemAdapter.setItems(allDatas);
        lvPackage.setAdapter(fileItemAdapter);
        // Registered before reqVersionInfo so the version reply cannot arrive unheard.
        initReceiver();
        // The scan dialog stays up until the scan ends (MSG_GET_ALL_DATA), until a delay prompt
        // closes it, or until the compare dialog opens.
        if (scanDialog==null){
            scanDialog = SearchUpgradeDialog.create(UpgradeForDemo.this);
            scanDialog.show();
        }
        reqVersionInfo();
        upgradeDialog=new UpgradeDialog(this);
        upgradeDialog.setCancelable(false);
        // The dialog is not cancelable. The listener returns false so the key still gets default
        // handling, and it only reacts to ACTION_DOWN, so each press opens one quit prompt.
        upgradeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.i(TAG, "onKey: " + keyCode + " event " + event.getAction());
                if (isUpgrade && event.getAction()==KeyEvent.ACTION_DOWN) {
                    showExitDialog();
                }
                return false;
            }
        });
        btHandSel = (Button) findViewById(R.id.bt_hand_select);
        btHandSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked file comes back to onActivityResult under request code 1. Without any
                // app that handles the picker intent, a toast is shown instead.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.tip_file_manager, Toast.LENGTH_SHORT).show();
                }
            }
        });
        inverterVersion = (TextView) findViewById(R.id.tv_inverter_version);
        try {
            if (getIntent() != null) {
                mStringExtra = getIntent().getStringExtra("VERSION");
            }
        } catch (Exception e) {
            Logger.logException(TAG, "mStringExtra",e);
        }
        Logger.info(TAG, "GlobalConstants.KEY_VERSION" + mStringExtra);
        // Version label priority: the VERSION extra, otherwise the stored inverter version if it
        // is non-empty. Demo mode overrides both.
        if (mStringExtra == null) {
            String mobileVersion = AppConfig.getInverterVersion();
            if (!mobileVersion.equals("")) {
                inverterVersion.setText(mobileVersion);
            }
        } else {
            inverterVersion.setText(mStringExtra);
        }
        if (AppUtils.isDemoMode()){
            inverterVersion.setText("HWV0001U");
        }
        // Created once here and shown by showAlertConnDialog. Confirming it leaves through
        // backToHome.
        alertConnDialog = DialogUtils.createTipDialog(this, getString(R.string.disconnect_inv_tips), getString(R.string.make_sure), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
    }
    /**
     * Both loading helpers check the current showing state, so repeated calls do nothing extra.
     */
    private void showLoading(){
        if (scanDialog!=null&&!scanDialog.isShowing()){
            scanDialog.show();
        }
    }
    private void closeLoading(){
        if (scanDialog!=null&&scanDialog.isShowing()){
            scanDialog.dismiss();
        }
    }
    private TextView inverterVersion;

    public String[] toastVersions;
    TextView tvType;

    @Override
    protected void onResume() {
        super.onResume();
        // isResume gates the disconnect alert so that it only appears while the activity is in the
        // foreground.
        isResume = true;
        if (!mIsRegReceiver) {
            initReceiver();
        }
        Logger.info(TAG, "进入升级包选择界面");
    }

    /**
     * Service request for the device versions. The reply arrives as the "read_upgrade_version"
     * broadcast.
     */
    private void reqVersionInfo() {
        Intent service = new Intent(this, ConnectService.class);
        service.putExtra("TAG", 1060);
        startService(service);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        // The receiver is unregistered on every pause. Clearing isFromUpgradeTip means any later
        // scan walks the whole external storage root.
        unregisterReceiver(receiver);
        mIsRegReceiver = false;
        isFromUpgradeTip = false;
        Logger.info(TAG, "离开升级包选择界面");
    }

    /**
     * Several of these actions have no case in the receiver; they fall to default and are ignored.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("upgrade_action");
        filter.addAction("active_progress");
        filter.addAction("UPGRADE_PROGRESS");
        filter.addAction("connect_fail_msg_action");
        filter.addAction("73");
        filter.addAction("PARSE_XML");
        filter.addAction("COMMON_DISCONNECTED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("read_upgrade_version");
        filter.addAction("229");
        filter.addAction("1152");
        // Only senders holding AppConfig.BROADCAST_PERMISSION can reach this receiver.
        registerReceiver(receiver, filter, AppConfig.BROADCAST_PERMISSION, null);
        mIsRegReceiver = true;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "upgrade_action":
                    boolean upgradeState = intent.getBooleanExtra("upgrade_status", false);
                    // Any result ends the upgrading state, so the key listener stops offering the
                    // quit prompt.
                    isUpgrade = false;
                    if (upgradeState) {
                        showSuccess(intent);
                    } else {
                        // The code is -1 when the extra is missing, and -1 falls to the default
                        // generic failure message.
                        int failReason = intent.getIntExtra("fileupgraderequest", -1);
                        upgradeDialog.dismiss();
                        CrashHandler.writeData("升级失败:" + failReason);
                        Log.i(TAG, "升级失败:" + failReason);
                        Logger.info(TAG, "用户升级逆变器失败,错误码: " + failReason);
                        int commType = PreferenceUtils.getInstance().getInt("access_type");
                        ReadResponse response = (ReadResponse) intent.getSerializableExtra("RESPONSE");
                        String msg;
                        switch (failReason) {
                            case 2:
                                // Code 2 chooses its text from the stored access type: 0 gives one
                                // connection message, and any other value gives another.
                                msg = commType == 0 ? getString(R.string.upgrade_fail_4_connect) : getString(R.string.status_break_down);
                                break;
                            case 3:
                            case 5:
                                // Codes 3 and 5 show the device's own error text from the attached
                                // reply, or a fixed text when no reply is attached.
                                msg = response==null?getString(R.string.no_upgrade):DataFormatter.getResponseErrorMessage(response.getData());
                                break;
                            case 4:
                                String nextTime = DataFormatter.getErrorCodeMessage((byte) -125, (byte) 4);
                                msg = nextTime;
                                break;
                            case 14:
                                msg = getString(R.string.fh_upgrading_wait);
                                break;
                            case 12:
                                msg = getString(R.string.jihuo_f);
                                break;
                            default:
                                msg = getString(R.string.upgrade_f);
                                break;
                        }
                        DialogUtils.showTip(context, msg);
                    }
                    break;
                //接收升级或激活进度信息，更新进度条
                case "UPGRADE_PROGRESS":
                    isUpgrade = true;
                    float progress = intent.getFloatExtra("upgrade_progress", 0);
                    // The transfer fills 0–80 of the bar. A fraction of 0.5 gives
                    // (int)(0.5*100*0.8) = 40, and 1.0 gives 80.
                    upgradeProgress = (int) (progress * 100 * 0.8);
                    upgradeDialog.setProgress(upgradeProgress);
                    break;
                case "active_progress":
                    int activeProgress = intent.getIntExtra("progress", -1);
                    if (activeProgress != -1) {
                        // Activation fills the last 20. A value of 50 gives (int)(50*0.2)+80 = 90,
                        // and 100 gives 100. A missing extra (-1) leaves the bar as it was.
                        upgradeDialog.setProgress((int) (activeProgress * 0.2) + 80);
                    }
                    break;
                case "connect_fail_msg_action":
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeDialog.dismiss();
                    }
                    Toast.makeText(UpgradeForDemo.this, R.string.new_toast_dis_inverter, Toast.LENGTH_SHORT).show();
                    break;
                case "PARSE_XML":
                    Logger.info(TAG, "PARSE_XML error");
                    isUpgrade = false;
                    DialogUtils.showTip(context, getString(R.string.upgrade_f));
                    break;
                case "COMMON_DISCONNECTED":
                    Logger.info(TAG, "ACTION_COMMON_DISCONNECTED");
                    String result = intent.getStringExtra("value");
                    // The "time" value shows a timing error and closes the progress dialog. Any
                    // other value, including null, is treated as a lost connection.
                    if (result != null && result.equals("time")) {
                        String nextTime = DataFormatter.getErrorCodeMessage((byte) -125, (byte) 4);
                        DialogUtils.createTipDialog(UpgradeForDemo.this, nextTime, getString(R.string.make_sure), true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
                        if (upgradeDialog != null) {
                            if (upgradeDialog.isShowing()) {
                                upgradeDialog.dismiss();
                            }
                        }
                    } else {
                        showAlertConnDialog();
                    }
                    break;
                case "read_upgrade_version":
                    versionInfos = intent.getStringArrayListExtra("common_read_res");
                    mDelayState = intent.getIntExtra("delayValue", -1);
                    Logger.info(TAG, "versionInfos is " + String.valueOf(versionInfos));
                    Logger.info(TAG, "delayValue is " + mDelayState);
                    // If a delay prompt is shown or already showing, the scan is skipped and the
                    // loading dialog is closed. Otherwise storage is scanned on a worker thread.
                    if (processDelayState()) {
                        closeLoading();
                    } else {
                        getFileList();
                    }
                    break;
                case "229":
                    ReadResponse response = (ReadResponse) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isSuccess()) {
                        // The first nine bytes of the reply data are skipped, and the remaining
                        // bytes are read as one integer delay state.
                        byte[] delay = Arrays.copyOfRange(response.getData(), 9, response.getData().length);
                        Logger.info(TAG, "read delay state " + ByteUtils.toHexString(delay));
                        mDelayState = ByteUtils.toInt(delay);
                        // Continues the tap that started this read, using the saved mParent and
                        // mPosition. On a failed read, the tap ends with only a log line.
                        processItemClick();
                    } else {
                        Logger.info(TAG, "failed to read delay state!");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns true when the caller must stop: either a prompt is already showing, or the state is
     * 1 or 2 and a new prompt is shown. It returns false only when no prompt is up and the state
     * is anything else, including -1. Confirming the prompt clears promptBox, so the next call can
     * build a new one.
     */
    private boolean processDelayState() {
        boolean needClose = true;
        if (promptBox == null || !promptBox.isShowing()) {
            if (1 == mDelayState || 2 == mDelayState) {
                promptBox = DialogUtils.createPromptDialog(this, getString(R.string.delay_update), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promptBox.dismiss();
                        promptBox = null;
                        if (AppConfig.isBackHome) {
                            backHome();
                        }
                    }
                });
                promptBox.show();
            } else {
                needClose = false;
            }
        }
        return needClose;
    }

    /**
     * Depends on the parent and position saved by the last accepted tap. Resetting the compare
     * dialog's shown flag starts a fresh selection round before the confirm dialog.
     */
    private void processItemClick() {
        UpgradeFileItem upgradeItem = (UpgradeFileItem) mParent.getItemAtPosition(mPosition);
        if (compareDialog != null) {
            compareDialog.setShow(false);//重新选流程
        }
        showUpgradeDialog(upgradeItem);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Debounce. Taps at 1000 ms and then 1500 ms: the second is ignored (500 < 800). An
        // ignored tap does not move the timestamp, so a tap at 1850 ms is accepted.
        if (System.currentTimeMillis() - mItemClickTime < 800) {
            Logger.info(TAG, "click return");
        } else {
            mItemClickTime = System.currentTimeMillis();
            mParent = parent;
            mPosition = position;
            // Reads one register. Id 229 is the value that the receiver's "229" case handles,
            // which continues this tap.
            readRegister(35115, 1, 229);
        }
    }

    /**
     * Service command 2. The register count, start address and request id travel as extras.
     */
    private void readRegister(int addr, int regNum, int id) {
        Intent service = new Intent(this, ConnectService.class);
        service.putExtra("TAG", 2);
        service.putExtra("REGISTER_NUM", regNum);
        service.putExtra("ADDR_OFFSET", addr);
        service.putExtra("value", id);
        Logger.info(TAG, "查询延迟激活状态");
        startService(service);
    }

    /**
     * Status 0 shows success and then returns to GateActivity, clearing the activities above it.
     * Status 5 shows the delayed-upgrade tip. Any other status, including -1 for a missing extra,
     * shows the delayed-upgrade success text.
     */
    private void showSuccess(Intent data){
        if (upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
        }
        int finalStatus = -1;
        try {
            finalStatus = data.getIntExtra("status", -1);
        } catch (Exception e) {
            Logger.logException(TAG, "getIntExtra of status failed.", e);
        }
        if (finalStatus == 0) {
            Logger.info(TAG, "用户升级逆变器成功!");
            upgradeOkDialog = DialogUtils.createTipDialog(UpgradeForDemo.this, getString(R.string.upgrade_success), getString(R.string.make_sure), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(TAG, "升级成功");
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeDialog.dismiss();
                    }
                    // CLEAR_TOP with SINGLE_TOP reuses an existing GateActivity instead of
                    // stacking a new one. The upgrade_flag extra is 0.
                    Intent intent1 = new Intent(mContext, GateActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent1.putExtra("upgrade_flag", 0);
                    startActivity(intent1);
                }
            });
            upgradeOkDialog.show();
        } else if (finalStatus == 5) {
            Logger.info(TAG, "延时升级逆变器!");
            upgradeOkDialog = DialogUtils.createTipDialog(UpgradeForDemo.this, getString(ResourceSelector.getDelayUpgradeTipId()), getString(R.string.make_sure), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(TAG, "加载成功，延时升级逆变器");
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeOkDialog.dismiss();
                        upgradeDialog.dismiss();
                    }
                    // After the delayed-upgrade tip, the app goes back home only when the global
                    // back-home setting is on; otherwise it stays on this screen.
                    if (AppConfig.isBackHome) {
                        backToHome();
                    }
                }
            });
            upgradeOkDialog.show();
        } else {
            Logger.info(TAG, "用户延时升级逆变器成功!");
            upgradeOkDialog = DialogUtils.createTipDialog(UpgradeForDemo.this, getString(R.string.delay_upgrade_success), getString(R.string.make_sure), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(TAG, "升级成功");
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeOkDialog.dismiss();
                        upgradeDialog.dismiss();
                    }
                }
            });
            upgradeOkDialog.show();
        }
    }

    /**
     * Closes the progress dialog if it is showing, then shows the delayed-activation tip.
     */
    private void onActiveWait() {
        if (upgradeDialog != null) {
            if (upgradeDialog.isShowing()) {
                upgradeDialog.dismiss();
            }
        }
        DialogUtils.showTip(context, getString(R.string.fh_delay_update));
    }

    private AlertDialog scanDialog;

    /**
     * Finds the first "-1" entry and names it with toastVersions at the same index. On a match it
     * closes loading and shows "<name> + failed"; otherwise it scans storage on a worker thread. A
     * null list does nothing.
     */
    private void handleVersionInfos() {
        if (versionInfos != null) {
            String errorStr = "";
            for (int i = 0; i < versionInfos.size(); i++) {
                if ("-1".equals(versionInfos.get(i))) {
                    errorStr = toastVersions[i];
                    break;
                }
            }
            if (!TextUtils.isEmpty(errorStr)) {
                closeLoading();
                Toast.makeText(this, errorStr + getString(R.string.acquire_f), Toast.LENGTH_SHORT).show();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getList();
                    }
                }).start();
            }
        }
    }

    /**
     * getList touches the file system, so it runs off the UI thread, and its results come back
     * through mHandler messages.
     */
    private void getFileList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getList();
            }
        }).start();
    }

    /**
     * Shown only when it is not already showing and the activity is resumed. Before showing, it
     * hides the success dialog and resets the progress bar to 0.
     */
    private void showAlertConnDialog() {
        if (alertConnDialog != null) {
            if (!alertConnDialog.isShowing() && isResume) {
                if (upgradeOkDialog != null && upgradeOkDialog.isShowing()) {
                    upgradeOkDialog.dismiss();
                }
                upgradeDialog.setProgress(0);
                alertConnDialog.show();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void sendCommand(String upgradePackPath) {
        if (upgradePackPath != null && !upgradePackPath.isEmpty()) {
            // Clears the global stop flag that the quit prompt sets, so a previous cancel does not
            // halt this new upgrade. A null or empty path shows an error toast instead.
            SolarApplication.getInstance().setStop(false);
            Intent intent = new Intent();
            intent.putExtra("TAG", 1017);
            intent.putExtra("UPGRADE_PACKAGE_PATH", upgradePackPath);
            intent.setClass(this, ConnectService.class);
            Logger.info(TAG, "开始升级 :" + upgradePackPath);
            startService(intent);
        } else {
            Toast.makeText(mContext, R.string.upgrade_file_e, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final UpgradeFileItem item = (UpgradeFileItem) parent.getItemAtPosition(position);
        if (item.file == null) {
            return true;
        }
        DialogUtils.showChooseDialog(mContext, getString(R.string.tip_text),
                getString(R.string.del_upgrade_file) + item.file.getName() + "?", "", "",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message message = Message.obtain();
                        message.obj = item.file;
                        message.what = MSG_DELETE_FILE;
                        mHandler.sendMessage(message);
                    }
                });
        return true;
    }

    /**
     * File names already posted by the scan. A later file with the same name in any folder is
     * skipped, so only the first copy found is listed.
     */
    ArrayList<String> name = new ArrayList<>();

    @Override
    public void upgradeIt() {
        Logger.info(TAG, "用户开始升级逆变器!");
        if (compareDialog != null) {
            compareDialog.closeIt();
        }
        upgradeDialog.setProgress(0);
        upgradeDialog.show();
        isUpgrade = true;
        sendCommand(path);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isDestroyed()) {
                switch (msg.what) {
                    case MSG_UPDATE_DATA:
                        // Names containing any of these three markers are logged and left out. The
                        // list is still filtered again below.
                        if (((UpgradeFileItem) msg.obj).file.getName().contains("C00SPC317") || ((UpgradeFileItem) msg.obj).file.getName().contains("C00SPC318") || ((UpgradeFileItem) msg.obj).file.getName().contains("C00SPC321")){
                            Logger.info(TAG,"msg.obj:"+((UpgradeFileItem) msg.obj).file.getName());
                        }else{
                            allDatas.add((UpgradeFileItem) msg.obj);
                        }
                        // The whole list is filtered again on each result. The filter builds a new
                        // list, which is copied back because the adapter holds the allDatas object
                        // itself.
                        ArrayList<UpgradeFileItem> mCheckDatas = checkMachineVersion(allDatas);
                        allDatas.clear();
                        allDatas.addAll(mCheckDatas);
                        // Automatic selection. With no VERSION extra and no package chosen yet,
                        // the last file whose name contains the device's inverter version becomes
                        // path, and its versions are loaded. Once path is set, later results skip
                        // this step.
                        if (mStringExtra==null&&path==null){
                            for (int k = 0; k < allDatas.size(); k++) {
                                Logger.info(TAG, "mStringExtra"+mStringExtra);
                                Logger.info(TAG, "allDatas +"+k+" +"+allDatas.get(k));
                                Logger.info(TAG, "UPGRADE_INV_VERSION_NUM" + mCurrentInvVersionNum+"allDatas.get(k).file.getName() +"+allDatas.get(k).file.getName());
                                if (allDatas.get(k).file.getName().contains(mCurrentInvVersionNum)){
                                    path= allDatas.get(k).file.getAbsolutePath();
                                    String mPath = allDatas.get(k).file.getAbsolutePath();
                                    Logger.info(TAG, "getAbsolutePath"+mPath);
                                }
                            }
                            if (path!=null){
                                getXmlVersionInfo(path);
                            }
                        }
                        fileItemAdapter.notifyDataSetChanged();
                        break;
                    case MSG_GET_ALL_DATA:
                        closeLoading();
                        break;
                    case UPGRADE_SUCCESS_NOTI:
                        Logger.info(TAG, "升级成功");
                        if (upgradeDialog != null && upgradeDialog.isShowing()) {
                            upgradeDialog.dismiss();
                        }
                        // Returns to GateActivity only when the stored flag is 0.
                        if (PreferenceUtils.getInstance().getInt("upgrade_falg") == 0) {
                            Intent intent = new Intent(mContext, GateActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("upgrade_flag", 0);
                            startActivity(intent);
                        }
                        break;
                    case MSG_DELETE_FILE:
                        File file = (File) msg.obj;
                        // The entry leaves the list even when deletion fails, after the toast.
                        // Matching uses canonical paths, so two spellings of one file compare
                        // equal. An item whose path cannot be resolved is dropped as well.
                        boolean deleteResult = file.delete();
                        if (!deleteResult) {
                            Toast.makeText(mContext, R.string.del_file_f, Toast.LENGTH_SHORT).show();
                        }
                        ArrayList<UpgradeFileItem> list = new ArrayList<>();
                        for (UpgradeFileItem data : allDatas) {
                            try {
                                if (!data.file.getCanonicalPath().equals(file.getCanonicalPath())) {
                                    list.add(data);
                                }
                            } catch (IOException e) {
                                Logger.error(TAG, "chooseFile exception");
                            }
                        }
                        allDatas.clear();
                        allDatas.addAll(list);
                        ArrayList<UpgradeFileItem> mCheckData = checkMachineVersion(allDatas);
                        allDatas.clear();
                        allDatas.addAll(mCheckData);
                        checkMachineVersion(list);
                        fileItemAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The scan root is the external storage root, or the app folder when the screen was opened
     * from the upgrade tip. When storage is not mounted nothing is scanned, but MSG_GET_ALL_DATA
     * is still sent so the loading dialog closes.
     */
    public List<Map<String, Object>> getList() {
        List<Map<String, Object>> listPath = new ArrayList<>();
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) { // 判断SD卡是否准备好
            String filterDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (isFromUpgradeTip) {
                filterDir = StorageUtils.getRootPath() + File.separator + "FusionHome" + File.separator;
            }
            listPath = this.getFile(new File(filterDir));
        }
        mHandler.sendEmptyMessage(MSG_GET_ALL_DATA);
        return listPath;
    }

    /**
     * These counters and firstCome are never reset here, so their values carry across every call
     * for the life of the activity.
     */
    int fileVisitCount = 0;
    int dirVisitCount = 0;
    int scanCount = 0;
    boolean firstCome = true;

    /**
     * Two passes. While firstCome is true, subdirectories are skipped, so the first pass only sees
     * files directly in the root. When the running fileVisitCount reaches the root's entry count,
     * firstCome turns false and the root is scanned again, this time descending into each
     * subdirectory whose name lacks "picture". Example: for a root holding a.zip, dir and b.txt,
     * the counts are 1, 2 (dir skipped) and 3, and 3 matches, so the rescan walks dir.
     */
    public List<Map<String, Object>> getFile(File f) {
        List<Map<String, Object>> listPath = new ArrayList<Map<String, Object>>();
        // A null directory gives null. An unreadable or empty directory gives an empty list.
        if (null == f) {
            listPath = null;
            return listPath;
        }
        File[] files = f.listFiles();
        dirVisitCount++;
        if (f.canRead() && files != null && files.length > 0) { // 判断目录是否可读且不为空
            for (File file : f.listFiles()) {
                fileVisitCount++;
                if (file.isHidden()) {
                    if (fileVisitCount == files.length && firstCome) {
                        Logger.info(TAG, "aboveFile.isHidden():" + file.getName());
                        firstCome = false;
                        getFile(f);
                    }
                    continue;
                }
                if (file.isDirectory()) {
                    if (fileVisitCount == files.length && firstCome) {
                        firstCome = false;
                        getFile(f);
                    }
                    if (firstCome || file.getName().indexOf("picture") != -1) {
                        continue;
                    }
                    listPath.addAll(getFile(file)); // 则把每个文件夹的文件都列出来
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("text_content", file.getParent() + "/" + file.getName());
                    listPath.add(map); // 每个MAP就是一个文件
                    final String upgradeFileName = file.getName();
                    // Only zips with one of the two accepted name prefixes and the package suffix
                    // are posted to mHandler. Every other file only goes into the returned map
                    // list.
                    if ((upgradeFileName.startsWith("SUN2000L") || upgradeFileName.startsWith("SUN2000MA")) && upgradeFileName.endsWith("_package.zip")) {
                        boolean isexsits = false;
                        try {
                            //去掉重复的升级包
                            if (name != null && name.size() > 0) {
                                for (String sdcardName : name) {
                                    if (sdcardName.equals(upgradeFileName)) {
                                        isexsits = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.logException(TAG, "Iterator name Exception", e);
                        }

                        if (isexsits) {
                            continue;
                        }
                        // The name is recorded before posting, so the root rescan does not post
                        // the same file a second time.
                        if (name != null) {
                            name.add(upgradeFileName);
                        }
                        UpgradeFileItem fileItem = new UpgradeFileItem();
                        fileItem.file = file;
                        Message msg = Message.obtain();
                        msg.obj = fileItem;
                        msg.what = MSG_UPDATE_DATA;
                        mHandler.sendMessage(msg);
                    }
                    if (fileVisitCount == files.length && firstCome) {
                        firstCome = false;
                        getFile(f);
                    }
                }
            }
        }
        return listPath;
    }

    /**
     * Quitting sets the global stop flag. Then it either performs the full backHome, or closes the
     * progress dialog and finishes this screen.
     */
    private void showExitDialog() {
        DialogUtils.showChooseDialog(this, getString(R.string.tip_title), getString(R.string.fh_inverter_upgrading_is_quit),
                getString(R.string.quit), getString(R.string.cancel),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SolarApplication.getInstance().setStop(true);
                        Logger.info(TAG, "用户取消升级");
                        if (AppConfig.isBackHome) {
                            backHome();
                        } else {
                            upgradeDialog.dismiss();
                            finish();
                        }
                    }
                });
    }

    /**
     * setItems stores the caller's list, not a copy. Callers change allDatas and then call
     * notifyDataSetChanged.
     */
    private class FileItemAdapter extends BaseAdapter {

        private ArrayList<UpgradeFileItem> items;

        public void setItems(ArrayList<UpgradeFileItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return null == items ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder itemHolder = null;
            // A recycled row already carries its ItemHolder in its tag, so the lookups by id
            // happen only when a row is first inflated.
            if (convertView == null) {
                itemHolder = new ItemHolder();
                convertView = LayoutInflater.from(UpgradeForDemo.this).inflate(
                        R.layout.item_upgrade_package, null, false);
                itemHolder.versionText = (TextView) convertView.findViewById(R.id.tv_package_version);
                itemHolder.pathText = (TextView) convertView.findViewById(R.id.tv_package_path);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            final UpgradeFileItem item = items.get(position);
            // Demo mode shows fixed text and does not read the item's file, which is null for the
            // placeholder.
            if (AppUtils.isDemoMode()) {
                itemHolder.versionText.setText("VSUN2000L");
            } else if (item != null) {
                itemHolder.versionText.setText(item.file.getName());
                itemHolder.pathText.setText(item.file.getAbsolutePath());
            }
            return convertView;
        }

        class ItemHolder {
            public TextView versionText;
            public TextView pathText;
        }

    }

    /**
     * Confirming checks the delay state again. In demo mode it calls upgradeDialog.start();
     * otherwise it stores the path and loads the package versions, which then lead to the compare
     * dialog.
     */
    private void showUpgradeDialog(final UpgradeFileItem item) {
        DialogUtils.showChooseDialog(this, "", getString(R.string.do_upgrade),
                getString(R.string.make_sure), getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!processDelayState()) {
                            upgradeProgress = 0;
                            if (AppUtils.isDemoMode()) {
                                upgradeDialog.start();
                            } else {
                                path = item.file.getAbsolutePath();
                                getXmlVersionInfo(path);
                            }
                        }
                    }
                });
    }

    private AsyncTask mAsyncTask;

    /**
     * Clears the extraction folder, unzips the package and parses vercfg.xml. The first entry is
     * read as the software version, and the key/value entries are collected by key. The resulting
     * order is softV, DSP, CPLD, Slave DSP, Monitor, and a missing key leaves a null slot. A null
     * entry list gives an empty list, so no compare dialog appears.
     */
    private void getXmlVersionInfo(final String path) {

        mAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                if (isCancelled()) {
                    return null;
                }
                Logger.info(TAG, "getXmlVersionInfo path:" + path);
                String unZipFolder = StorageUtils.getRootPath()
                        + File.separator + "FusionHome"
                        + File.separator + "upgrade"
                        + File.separator;
                // Clearing the folder first keeps files from an earlier package from mixing with
                // this one. A failed delete is only logged.
                if (!AppUtils.deleteFolder(unZipFolder)){
                    Logger.info(TAG, "delete upgrade folder failed");
                }
                ZipUtils.unZipFolder(path, unZipFolder);
                Logger.info(TAG, "unZipFolder path :" + unZipFolder);
                XmlParser parser = XmlParser.parse(unZipFolder + "vercfg.xml");
                List<VersionEntry> versionInfos = parser.getVersionEntries();
                if (versionInfos != null) {
                    Map<String, String> versionMap = new HashMap<>();
                    versionMap.put("softV", ((SoftwareVersionEntry) versionInfos.get(0)).getSoftVersion());
                    for (VersionEntry entry : versionInfos) {

                        if (entry instanceof VersionKeyValue) {
                            VersionKeyValue keyValue = (VersionKeyValue) entry;
                            versionMap.put(keyValue.getKey(), keyValue.getValue());
                        }
                    }

                    // 保持顺序是DSP,CPLD,Slave DSP
                    targetVInfos = new ArrayList<>(versionMap.size());
                    String versionStr = versionMap.get("softV");
                    Logger.info(TAG, "versionStr softV : " + versionStr);

                    targetVInfos.add(versionStr);
                    targetVInfos.add(versionMap.get("DSP"));
                    targetVInfos.add(versionMap.get("CPLD"));
                    targetVInfos.add(versionMap.get("Slave DSP"));
                    targetVInfos.add(versionMap.get("Monitor"));
                    versionMap.clear();
                } else {
                    targetVInfos = new ArrayList<>();
                    Logger.info(TAG, "getXmlVersionInfo failed");
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (isCancelled()) {

                }
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                // If the task was cancelled, nothing is copied or shown. Otherwise the worker
                // result is copied into the UI-thread list before the dialog reads it.
                if (isCancelled()) {

                    return;
                }
                /*
                 * 运行于ui线程，更新ui状态
                 */
                targetVinfosMain.clear();
                targetVinfosMain.addAll(targetVInfos);
                showCompareDialog();
            }

        };
        mAsyncTask.execute();
    }

    /**
     * Opens only when both lists are non-empty and both first entries are non-blank; in every
     * other case it just closes loading. The dialog is created once and reused, with the listener
     * set after the first showIt. Once it is showing, the scan dialog is dismissed and the task is
     * cancelled.
     */
    private void showCompareDialog() {
        if (targetVinfosMain == null || targetVinfosMain.size() == 0) {
            closeLoading();
        } else if (versionInfos == null || versionInfos.size() == 0) {
            closeLoading();
        } else if (versionInfos.get(0).trim().equals("") || targetVinfosMain.get(0).trim().equals("")) {
            closeLoading();
        } else {
            if (compareDialog == null) {
                compareDialog = new VersionCompareDialog(this);
                compareDialog.showIt(versionInfos, targetVinfosMain, context);
                compareDialog.setListener(this);
            } else {
                compareDialog.showIt(versionInfos, targetVinfosMain, context);
            }
            if (compareDialog.isShowing()) {
                if (mAsyncTask != null) {
                    scanDialog.dismiss();
                    mAsyncTask.cancel(true);
                }
            }
        }
    }

    /**
     * Turns off automatic reconnect, stops the connection service, clears the current device,
     * connection and login flags, and returns to GateActivity, clearing the activities above it.
     */
    public void backHome() {
        PreferenceUtils.getInstance().putBoolean("allow_reconnect", Boolean.FALSE);
        stopService(connectService);
        AppConfig.setCurrentDevice("");
        AppConfig.setConnected(false);
        AppConfig.setLoggedIn(false);
        Intent intent = new Intent(context, GateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only picker request 1 with RESULT_OK. An unresolved path shows a toast. A valid
        // file that matches the rule replaces the whole list with that single item; a non-matching
        // file shows an error and leaves the list unchanged.
        if (Activity.RESULT_OK == resultCode && 1 == requestCode) {
            Uri uri = data.getData();
            UpgradeFileItem item = new UpgradeFileItem();
            String path = AppUtils.getPathFromUri(this, uri);
            if (path==null) {
                Toast.makeText(this, R.string.upgrade_file_f, Toast.LENGTH_SHORT).show();
            } else if (checkPackage(new File(path))) {
                item.file = new File(path);
                ArrayList<UpgradeFileItem> checkDatas = new ArrayList<>();
                checkDatas.add(item);
                ArrayList<UpgradeFileItem> mCheckData = checkMachineVersion(checkDatas);
                if (mCheckData.size()==0){
                    Toast.makeText(this, getString(R.string.fh_upgrade_package_error), Toast.LENGTH_SHORT).show();
                }else{
                    allDatas.clear();
                    allDatas.addAll(mCheckData);
                    fileItemAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks run in order: the validator, then zero length, then size over 2*1024*1024 = 2,097,152
     * bytes. A 3 MB file fails with the out-of-range toast, and a file of exactly 2,097,152 bytes
     * passes. Each failure shows its own toast and returns false.
     */
    private boolean checkPackage(File file) {
        boolean isValidatePackage = true;

        if (UpgradeFileValidator.isInvalid(file)) {   //升级文件类型不正确
            isValidatePackage = false;
            Toast.makeText(this, R.string.not_inv_upgrade_file, Toast.LENGTH_SHORT).show();
            //传入的文件长度为空
        } else if (0 == file.length()) {
            Toast.makeText(this, R.string.empty_file, Toast.LENGTH_SHORT).show();
            isValidatePackage = false;
        } else if (file.length() > (2 * 1024 * 1024)) {
            Toast.makeText(this, R.string.file_size_not_range, Toast.LENGTH_SHORT).show();
            isValidatePackage = false;
        }
        return isValidatePackage;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppConfig.setCurrentPage("");
        // Cancelling the pending task means its onPostExecute does not open the compare dialog
        // after the screen is gone.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
    }

    /**
     * Keeps items whose whole file name matches UpgradeInfoJudge.getCurrentRule(); matches() needs
     * a full match, not a substring. Order is preserved, and the result is a new list while the
     * input stays unchanged. Empty input gives an empty list.
     */
    private ArrayList<UpgradeFileItem> checkMachineVersion(ArrayList<UpgradeFileItem> allData) {
        ArrayList<UpgradeFileItem> dataResult = new ArrayList<>();
        for (UpgradeFileItem fileName : allData) {
            final String name = fileName.file.getName();
            Logger.info(TAG, "invUpgradePackList filename :" + name);
            Logger.info(TAG, "invUpgradePackList size:" + invUpgradePackList.size());
            Logger.info(TAG, "UpgradeInfoJudge.getCurrentRule() :" + UpgradeInfoJudge.getCurrentRule());
            // The rule is fetched and compiled again for each item, so a rule change between items
            // takes effect at once.
            final Pattern pattern = Pattern.compile(UpgradeInfoJudge.getCurrentRule());
            final Matcher matcher = pattern.matcher(name);
            if (matcher.matches()) {
                dataResult.add(fileName);
                Logger.info("tag", "fileName :" + fileName);
            }
        }
        return dataResult;
    }
}
