/*
 * Lets the user pick a firmware package for an inverter, optimizer or battery and drives the
 * upgrade through to a result dialog. onCreate reads the launch extras into an UpgradeType
 * controller, shows the current version and starts a file scan; for inverters the device is read
 * first, and a delay state stops the flow. Scan results reach the UI through mHandler, which fills
 * allDatas, the list shared with FileItemAdapter. Picking a file leads to a confirm dialog, a
 * register check, unzipping by UnzipFileTask, an optional version compare dialog, and finally
 * startUpgrade. Upgrade callbacks then update the progress dialog or show success or failure.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.OptimizerVersionActivity;
import com.huawei.fusionhome.solarmate.activity.view.VersionCompareDialog;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.UpgradeDialog;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.FileInfo;
import com.huawei.fusionhome.solarmate.utils.ModbusHelper;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.ErrorToast;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.property.ParameterItem;
import com.huawei.upgrade.UpgradeCallback;
import com.huawei.upgrade.session.CoreUpgrader;
import com.huawei.upgrade.session.LegacyUpgrader;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * 升级界面
 *
 */
public class UpgradeDeviceActivity extends MateBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, VersionCompareDialog.UpgradeListener {

    /**
     * Intent extra: when true, the scan searches only the app's own storage folder and forceUpdate
     * may start an upgrade on its own when the scan ends.
     */
    public static final String IS_FROM_HOME = "is_from_home";

    /**
     * Intent extra: when true, closing the delay, exit or delayed-upgrade dialogs returns to the
     * home screen instead of staying on this page.
     */
    public static final String IS_FORCE_UPDATE = "force_update";
    public static final String UPGRADE_INV_VERSION_NUM = "upgrade_inv_versionnum";
    public static final String UPGRADE_TYPE = "upgrade_type";
    public static final String UPGRADE_BATTERY_DC = "battery_dc";
    public static final String UPGRADE_BATTERY_BMS = "battery_bms";
    /**
     * Handler codes: MSG_GET_ALL_DATA ends the scan, MSG_UPDATE_DATA carries one FileInfo to add
     * to the list.
     */
    public static final int MSG_GET_ALL_DATA = 0;
    public static final int MSG_UPDATE_DATA = 1;


    /**
     * Computed once when the class loads; startUpgrade hands both upgraders this folder, not the
     * chosen file path.
     */
    public static final String UPGRADE_FOLDER = CommonUtils.getExternalStoragePath() + File.separator + "FusionHome" + File.separator + "upgrade" + File.separator;
    private static final String TAG = "UpgradeDeviceActivity";
    private static final int MSG_DELETE_FILE = 2;
    private static final int MSG_READ_VERSION = 3;

    /**
     * Asset names; loadUpdateFile copies these bundled battery packages to external storage when
     * they are not there yet.
     */
    private final String BATTERY_UPGRADE_PACKAGE_7H = "RESU7H_DCDC_UPGRADE_PACK.ZIP";
    private final String BATTERY_UPGRADE_PACKAGE_10H = "RESU10H_DCDC_UPGRADE_PACK.ZIP";

    /**
     * Backing list of the ListView; the adapter holds this same object, so after changing it only
     * notifyDataSetChanged is needed.
     */
    ArrayList<FileInfo> allDatas = new ArrayList<FileInfo>();
    TextView mTypeTV;
    private UpgradeDialog mUpgradeDialog;
    private FileItemAdapter mFileItemAdapter;
    /**
     * True while an upgrade runs; the progress dialog's key listener uses it to decide whether to
     * offer the exit dialog.
     */
    private boolean mIsUpgrading = false;
    /**
     * Versions read from the inverter by readInvertVersion; showCompareDialog compares its first
     * entry against the package's versions.
     */
    private List<String> versionInfos = new ArrayList<String>();
    private int mUpgradeType;
    private String mUpgradePath;
    private UnzipFileTask mAsyncTask;
    /**
     * Versions parsed from the chosen inverter package by UnzipFileTask, refilled on each parse.
     */
    private List<String> mTargetVinfosMain = new ArrayList<String>();
    private TextView mVersionTV;

    private UpgradeType mUpgradeController;
    private String mCurrentVersion;
    private String mCurrentInvVersionNum = "";
    private ScannFilesThread mScannFilesThread;
    private boolean mIsFromUpgradeTip = false;
    /**
     * Raw 16-bit value read from register 0x892b; isDelayState treats 1 or 2 as a delay.
     */
    private int mDelayState;

    private VersionCompareDialog mCompareDialog;
    private AlertDialogBuilder mDelayDialog;
    private Context mContext;
    /**
     * Time of the last accepted list click, used to drop clicks that come less than 800 ms apart.
     */
    private long mItemClickTime;

    private boolean mIsForceUpdate;
    String mDcVersion;
    String mBmsVersion;

    /**
     * Retry limit for battery upgrades: with 3, two retries follow the first failure before the
     * final error.
     */
    private int BATTERY_RETRY_TIMES = 3;
    public int mBatteryRetryTime = 0;

    /**
     * Runs on the main thread; the isDestroyed check drops messages that arrive after the activity
     * is gone, so nothing touches released views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_DATA:
                    FileInfo d = (FileInfo) msg.obj;
                    updateFiles(d);
                    break;
                case MSG_GET_ALL_DATA:
                    closeScanDialog();
                    // When the scan finishes, the waiting dialog closes and forceUpdate may start
                    // an upgrade with no user click.
                    forceUpdate();
                    break;
                case MSG_DELETE_FILE:
                    File file = (File) msg.obj;
                    deleteFile(file);
                    break;
                case MSG_READ_VERSION:
                    // Delayed poll posted by readVersion; passing false means this second read
                    // always shows whatever version comes back.
                    readVersion(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Appends one scanned package and refreshes the list, so entries appear while the scan is
     * still running.
     */
    private void updateFiles(FileInfo d) {
        Logger2.info(TAG, "updateFiles:" + d.file.getName());
        allDatas.add(d);
        mFileItemAdapter.notifyDataSetChanged();
    }

    /**
     * Auto-upgrade only applies when launched from the home tip; onPause clears that flag, so a
     * scan that ends after the user left does nothing.
     */
    private void forceUpdate(){
        if (!mIsFromUpgradeTip) {
            return;
        }
        switch (mUpgradeType) {
            case UpgradeType.TPYE_UPGRADE_BATTERY:
                forceupdateBattery();
                break;
            case UpgradeType.TPYE_UPGRADE_INVERT:
                forceUpdateInvert();
                break;
            default:
                break;
        }
    }

    /**
     * Only runs if no package was chosen yet. The loop has no break, so if several file names
     * contain the requested version string, the last match wins; with no match nothing happens.
     */
    private void forceUpdateInvert() {
        if (mUpgradePath == null) {
            for (int k = 0; k < allDatas.size(); k++) {
                Logger2.info(TAG,"mCurrentVersion"+mCurrentVersion);
                Logger2.info(TAG,"allDatas +"+k+" +" +allDatas.get(k));
                Logger2.info(TAG,"UPGRADE_INV_VERSION_NUM" + mCurrentInvVersionNum+"allDatas.get(k).file.getName() +"+allDatas.get(k).file.getName());
                if (allDatas.get(k).file.getName().contains(mCurrentInvVersionNum)) {
                    mUpgradePath=allDatas.get(k).file.getAbsolutePath();
                    Logger2.info(TAG,"getAbsolutePath" + mUpgradePath);
                }
            }
            if (mUpgradePath != null) {
                // Goes straight to unzipping and comparing, skipping the confirm dialog and the
                // register check that a manual click goes through.
                getXmlVersionInfo(mUpgradePath);
            }
        }
    }

    /**
     * Offers the first listed file; for battery upgrades this is usually the first package the
     * scan reported.
     */
    private void forceupdateBattery() {
        if (allDatas.size() < 1) {
            return;
        }
        showUpgradeDialog(allDatas.get(0));
    }

    /**
     * The entry leaves the list even if the file could not be deleted; the toast is the only sign
     * of that.
     */
    private void deleteFile(File file) {
        if (!file.delete()) {
            Toast.makeText(mContext, R.string.del_file_f, Toast.LENGTH_SHORT).show();
        }
        ArrayList<FileInfo> temp = new ArrayList<FileInfo>();
        for (FileInfo data : allDatas) {
            try {
                // Compares canonical paths so two spellings of the same file still match; an entry
                // whose path throws IOException is not copied to temp and so also drops out of the
                // list.
                if (!data.file.getCanonicalPath().equals(file.getCanonicalPath())) {
                    temp.add(data);
                }
            } catch (IOException e) {
                Logger2.debug(TAG, "chooseFile exception");
            }
        }

        allDatas.clear();
        allDatas.addAll(temp);

        mFileItemAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upgrade_for_demo);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.mContext = this;

        // Demo mode gets one empty placeholder entry; the adapter shows fixed text for it, and
        // long click ignores it because its file is null.
        if (SolarUtils.isDemoUser()) {
            allDatas.add(new FileInfo());
        }

        // Must run first: it builds mUpgradeController, which initupgradeDialog, initTitle and the
        // scan all use.
        initIntent();

        initView();
        initupgradeDialog();//初始化升级窗口
        initTitle();
        // Needs mVersionTV, so it must come after initView.
        initCurrentVersion();

        loadBatteryUpdateFiles();

        // Inverters read the device before scanning; other types scan right away.
        startScanFiles();

    }

    private void initIntent() {
        try {
            // Any missing extra keeps its default: the type falls back to inverter, the booleans
            // to false, the strings to null.
            mCurrentInvVersionNum = getIntent().getStringExtra(UPGRADE_INV_VERSION_NUM);
            mIsFromUpgradeTip = getIntent().getBooleanExtra(IS_FROM_HOME, false);
            mUpgradeType = getIntent().getIntExtra(UPGRADE_TYPE, UpgradeType.TPYE_UPGRADE_INVERT);
            mCurrentVersion = getIntent().getStringExtra("VERSION");
            mIsForceUpdate = getIntent().getBooleanExtra(IS_FORCE_UPDATE, false);
            mDcVersion = getIntent().getStringExtra(UPGRADE_BATTERY_DC);
            mBmsVersion = getIntent().getStringExtra(UPGRADE_BATTERY_BMS);
        } catch (Exception e) {
            Logger2.info(TAG, "getStringExtra Exception", e);
        }
        Logger2.info(TAG, "UPGRADE_INV_VERSION_NUM :" + mCurrentInvVersionNum);
        Logger2.info(TAG, "IS_FROM_UPGRADE_TIPS :" + mIsFromUpgradeTip);
        // The controller is built from the type and DC version and supplies the titles, labels,
        // file checks and upgrade path used below.
        mUpgradeController = new UpgradeType(mUpgradeType, mDcVersion);
    }

    private void initView() {
        mTypeTV = (TextView) findViewById(R.id.tv_type);
        ListView ls = (ListView) findViewById(R.id.lv_package_list);
        ls.setOnItemClickListener(this);
        ls.setOnItemLongClickListener(this);
        mFileItemAdapter = new FileItemAdapter();
        mFileItemAdapter.setFiles(allDatas);
        ls.setAdapter(mFileItemAdapter);

        Button btn = (Button) findViewById(R.id.bt_hand_select);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens any system file picker; request code 1 is what onActivityResult checks
                // for.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(mContext, R.string.tip_file_manager, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mVersionTV = (TextView) findViewById(R.id.tv_inverter_version);

        HeadBarHelper.setHeadBar(this,
                null,
                true,
                getResources().getString(R.string.choose_upgrade_package),
                null, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null);

    }

    private void initupgradeDialog() {
        // Not cancelable, so Back cannot dismiss it during an upgrade; the key listener offers an
        // exit dialog instead.
        mUpgradeDialog = new UpgradeDialog(this);
        mUpgradeDialog.setCancelable(false);
        mUpgradeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Logger2.info(TAG, "onKey: " + keyCode + " event " + event.getAction());
                if (mIsUpgrading) {
                    // Reacting only to ACTION_DOWN keeps one key press from opening two exit
                    // dialogs. Returning false leaves the event unconsumed.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        showExitDialog();
                    }
                }
                return false;
            }
        });
        mUpgradeDialog.setLabel(mUpgradeController.getContent());
    }

    private void initTitle() {
        mTypeTV.setText(mUpgradeController.getTitle());
    }

    private void initCurrentVersion() {
        Logger2.info(TAG, "initCurrentVersion:" + mCurrentVersion);
        switch (mUpgradeType) {
            case UpgradeType.TPYE_UPGRADE_OPT:
                // The optimizer value may be a marker string for mixed versions; then the text
                // turns red and tapping it opens the optimizer version list.
                if (mCurrentVersion != null && mCurrentVersion.equals(getString(R.string.optimizer_versioncode_unlike))) {
                    mVersionTV.setTextColor(Color.RED);
                    mVersionTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(UpgradeDeviceActivity.this, OptimizerVersionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    });
                } else {
                    mVersionTV.setTextColor(Color.parseColor("#222222"));
                }
                break;
            case UpgradeType.TPYE_UPGRADE_INVERT:
                if (mCurrentVersion == null) {
                    // Falls back to a version kept in DeviceConfig when the caller passed none.
                    mCurrentVersion = DeviceConfig.getLastMessage();
                }
                break;
            // Battery pages show DC and BMS versions in their own fields and return early, so the
            // shared version text and the demo override below are skipped.
            case UpgradeType.TPYE_UPGRADE_BATTERY:
                findViewById(R.id.current_version).setVisibility(View.GONE);
                findViewById(R.id.dc_version).setVisibility(View.VISIBLE);
                findViewById(R.id.bms_version).setVisibility(View.VISIBLE);
                // The DC version becomes the reference that readVersion compares against after a
                // battery upgrade.
                mCurrentVersion = mDcVersion;
                ((TextView)findViewById(R.id.dc_version_detail)).setText(mDcVersion);
                ((TextView)findViewById(R.id.bms_version_detail)).setText(mBmsVersion);
                return;
            default:
                break;
        }
        if (mCurrentVersion != null) {
            mVersionTV.setText(mCurrentVersion);
        }
        if (SolarUtils.isDemoUser()) {
            // Demo mode always shows a fixed version instead of the real one.
            mVersionTV.setText("HWV0001U");
        }
    }

    private void loadBatteryUpdateFiles() {
        if (mUpgradeType != UpgradeType.TPYE_UPGRADE_BATTERY) {
            return;
        }

        loadUpdateFile();
    }

    /**
     * Copies each bundled battery package only when its file is missing, so existing copies are
     * never overwritten. The copy result is only logged; a failed copy just means that package
     * will not be found by the scan.
     */
    private void loadUpdateFile() {
        String updatePath = CommonUtils.getExternalStoragePath() + File.separator + "FusionHome"
            + File.separator + "UpgradeDevice" + File.separator;
        String path7h = updatePath + BATTERY_UPGRADE_PACKAGE_7H;
        String path10h = updatePath + BATTERY_UPGRADE_PACKAGE_10H;

        boolean is7hexists = SolarUtils.fileExists(path7h);
        boolean is10hexists = SolarUtils.fileExists(path10h);

        if (!is7hexists) {
            copyUpgradeZip(BATTERY_UPGRADE_PACKAGE_7H, path7h);
        }
        if (!is10hexists) {
            copyUpgradeZip(BATTERY_UPGRADE_PACKAGE_10H, path10h);
        }
    }

    private void copyUpgradeZip(String name, String path) {
        boolean c = SolarUtils.copyAsset(mContext, name, path);
        Logger2.info(TAG, "copyUpgradeZip c = " + c);
    }

    private AlertDialog scanDialog;

    /**
     * Built once and reused; Cancel stops the scan thread, and the dialog itself closes when the
     * scan thread reports the end.
     */
    private void showScanDialog() {
        if (scanDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(LayoutInflater.from(context).inflate(R.layout.dialog_search_upgrade, null))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mScannFilesThread != null) {
                            mScannFilesThread.stopThread();
                        }
                    }
                }).setCancelable(false);
            scanDialog = builder.create();
        }
        if (!scanDialog.isShowing()) {
            scanDialog.show();
        }
    }

    private void closeScanDialog() {
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger2.info(TAG, "onResume");
    }

    /**
     * Reads both registers in one request; each value is used only when present with result code
     * 0. A failed delay read leaves mDelayState at 0, which counts as no delay.
     */
    private void readInvertVersion() {
        showProgressDialog();
        List<Integer> registerMapIndexList = new ArrayList<Integer>();
        registerMapIndexList.add(0x892b);
        registerMapIndexList.add(0x7562);
        ModbusHelper.readRegisterMap(registerMapIndexList, new ModbusHelper.RegisterMapCallback() {
            @Override
            public void onRegisterMap(AbstractMap<Integer, ParameterItem> paramItemMap) {
                closeProgressDialog();
                ParameterItem paramItem1;
                ParameterItem paramItem2;
                paramItem1 = paramItemMap.get(0x892b);
                if (paramItem1 != null && paramItem1.getResultCode() == 0) {
                    mDelayState = paramItem1.readInt16();
                    Logger2.info(TAG, "readInvertVersion, mDelayState:" + mDelayState);
                }
                paramItem2 = paramItemMap.get(0x7562);
                if (paramItem2 != null && paramItem2.getResultCode() == 0) {
                    // Appends, not replaces, so the compare dialog always uses the first version
                    // read.
                    versionInfos.add(paramItem2.toString());
                    Logger2.info(TAG, "readInvertVersion, version:" + paramItem2.toString());
                }
                // In a delay state the scan never starts and the user sees only the delay dialog.
                if (isDelayState()) {
                    showDelayDialog();
                    return;
                }
                getFileList();
            }
        });
    }

    private void startScanFiles() {
        if (mUpgradeType == UpgradeType.TPYE_UPGRADE_INVERT) {
            readInvertVersion();
        } else {
            getFileList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag stops forceUpdate from starting an upgrade after the user has left and
        // come back.
        mIsFromUpgradeTip = false;
        Logger2.info(TAG, "onpause");
    }

    /**
     * Example: mDelayState 2 gives true, 0 or 3 give false.
     */
    private boolean isDelayState() {
        return 1 == mDelayState || 2 == mDelayState;
    }

    private void showDelayDialog() {
        // Created lazily and reset to null when dismissed, so the next call builds a fresh dialog.
        if (mDelayDialog == null) {
            mDelayDialog = DialogUtil.createErrorDialog(UpgradeDeviceActivity.this, getString(R.string.delay_update), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDelayDialog.dismiss();
                    mDelayDialog = null;
                    if (mIsForceUpdate) {
                        backToHome();
                    }
                }
            });
        }
        if (!mDelayDialog.isShowing()) {
            mDelayDialog.show();
        }
    }

    private void processItemClick(FileInfo data) {
        // Marks the compare dialog as not shown before a new package is offered.
        if (mCompareDialog != null) {
            mCompareDialog.setShow(false);
        }
        showUpgradeDialog(data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger2.info(TAG, "item click");
        // Drops a second click within 800 ms, e.g. clicks at 1000 and 1500 ms open only one
        // confirm dialog.
        if (System.currentTimeMillis() - mItemClickTime < 800) {
            Logger2.info(TAG, "click return");
            return;
        }
        mItemClickTime = System.currentTimeMillis();
        FileInfo data = (FileInfo) parent.getItemAtPosition(position);
        processItemClick(data);
    }

    private void getFileList() {
        showScanDialog();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // From the home tip only the app's own storage folder is searched; otherwise the whole
            // external storage root. Nothing is scanned if storage is not mounted, and the waiting
            // dialog stays up until the user cancels it.
            String path = mIsFromUpgradeTip ? CommonUtils.getExternalStoragePath() + File.separator + "FusionHome" + File.separator : CommonUtils.getExternalStoragePath();
            mScannFilesThread = new ScannFilesThread(path, mHandler, mUpgradeController);
            mScannFilesThread.start();
        }
    }

    private void startUpgrade() {
        Logger2.info(TAG, "startUpgrade:" + mUpgradePath);
        // Callbacks are delivered on the application's handler.
        UpgradeCallback upgradeCallback = new UpgradeCallback(SolarApplication.getInstance().getHandler()) {

            @Override
            public void onSuccess(int code) {
                showSuccess(code);
                mIsUpgrading = false;
            }

            @Override
            public void onError(int errorCode) {
                mIsUpgrading = false;
                showFail(errorCode);
            }

            @Override
            public void onProgress(Progress progress) {
                // Progress counts as user activity, so the touch timer does not run out during a
                // long upgrade.
                resetTouchTimer();
                mIsUpgrading = true;

                // Two phases share one bar: phase 0 fills 0 to 80, phase 1 fills 80 to 100.
                // Example: percent 50 gives 40 in phase 0 and 90 in phase 1.
                if (progress.max == 0) {
                    int processBar = (int) (progress.percent * 0.8);
                    mUpgradeDialog.setProgress(processBar);
                } else if (progress.max == 1) {
                    mUpgradeDialog.setProgress(80
                        + (int) (progress.percent * 0.2));
                }
            }
        };
        // The controller decides which upgrader runs; both read the package from UPGRADE_FOLDER.
        if (mUpgradeController.isBroadcastUpdate()) {
            CoreUpgrader.getInstance().loadAndUpgrade(UPGRADE_FOLDER, upgradeCallback);
        } else {
            LegacyUpgrader.getInstance().loadAndUpgrade(UPGRADE_FOLDER, upgradeCallback);
        }
    }

    private void showFail(int errorCode) {
        Logger2.info(TAG, "upgrade fail: " + errorCode);
        // A callback that arrives while the activity is finishing shows nothing.
        if (isFinishing()) {
            return;
        }
        mUpgradeDialog.dismiss();
        // flag is passed on to the error dialog and also decides if a battery retry is allowed;
        // three codes set it to false.
        boolean flag = true;
        String msg = "";
        // access_type 0 picks the connection-failure text for code 198161; any other value picks
        // the breakdown text.
        int accessType = PreferencesUtils.getInstance().getInt("access_type");
        switch (errorCode) {
            case 198149:
                msg = getString(R.string.no_upgrade);
                break;
            case 198151:
                msg = getString(R.string.fh_upgrading_wait);
                flag = false;
                break;
            case 198147:
            case 198148:
                msg = getString(R.string.jihuo_f);
                break;
            case 198152:
                msg = ErrorToast.getErrCodeMessage((byte) 0x83, (byte) 0x06);
                flag = false;
                break;
            case 198162:
                msg = ErrorToast.getErrCodeMessage((byte) 0x83, (byte) 0x04);
                flag = false;
                break;
            case 198161:
                msg = (accessType == 0 ? getString(R.string.upgrade_fail_4_connect) : getString(R.string.status_break_down));
                break;
            default:
                // Unlisted codes, including 198150 from a failed package parse, land here with
                // flag true.
                msg = getString(R.string.upgrade_f);
                break;
        }

        //电池升级时错误则重试操作
        if (flag && mUpgradeType == UpgradeType.TPYE_UPGRADE_BATTERY) {
            // Example with limit 3: first failure sets 1 and retries, second sets 2 and retries,
            // third sets 3 and shows the final error. confirmUpgrade resets the counter for each
            // new user-chosen package.
            mBatteryRetryTime += 1;
            if (mBatteryRetryTime < BATTERY_RETRY_TIMES) {
                mUpgradeDialog.setLabel(String.format(getResources().getString(R.string.battery_upgrade_retry), String.valueOf(mBatteryRetryTime)));
                // The retry reuses mUpgradePath and reopens the progress dialog with the retry
                // count as its label.
                upgradeIt();
            } else {
                msg = getString(R.string.battery_upgrade_retry_fail);
                DialogUtil.showErrorMsgWithFlag(context, msg, flag);
            }
        } else {
            DialogUtil.showErrorMsgWithFlag(context, msg, flag);
        }
    }

    private void showSuccess(int code) {
        Logger2.info(TAG, "showSuccess");
        if (mUpgradeDialog.isShowing()) {
            mUpgradeDialog.dismiss();
        }
        // Code 0 is a finished upgrade, 5 a postponed one, and any other code a postponed upgrade
        // that was accepted.
        if (code == 0) {
            Logger2.info(TAG, "upgrade Success");
            String msg = getString(R.string.upgrade_success);
            DialogUtil.createErrorMsgWithButton(this, mUpgradeType == UpgradeType.TPYE_UPGRADE_INVERT ? getString(R.string.fh_invert_restart) : msg, getString(R.string.make_sure), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger2.info(TAG, "upgrade Success click");
                    // Inverters restart after upgrading, so the page goes home; other types
                    // re-read their version to show the new value.
                    if (mUpgradeType == UpgradeType.TPYE_UPGRADE_INVERT) {
                        backToHome();
                    } else {
                        readVersion(true);
                    }
                }
            }).show();
        } else if (code == 5) {
            Logger2.info(TAG, "upgrade delay");
            DialogUtil.createErrorMsgWithButton(UpgradeDeviceActivity.this, getString(ImageUtils.getDelayUpgradeStringId()), getString(R.string.make_sure), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsForceUpdate) {
                        backToHome();
                    }
                }
            }).show();
        } else {
            Logger2.info(TAG, "upgrade delay success");
            DialogUtil.createErrorMsgWithButton(UpgradeDeviceActivity.this, getString(R.string.delay_upgrade_success), getString(R.string.make_sure), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();
        }
    }

    /**
     * With isUpgrading true, an unchanged version triggers one more read 3 s later through
     * MSG_READ_VERSION; that read passes false, so at most one retry happens before the result is
     * shown.
     */
    private void readVersion(final boolean isUpgrading) {
        mUpgradeController.readVersionAfterUpGrade(new UpgradeType.ReadVersion() {
            @Override
            public void onReadVersionResult(String result) {
                Logger2.info(TAG, "lastversion:" + mCurrentVersion + ",updateversion:" + result);
                if (isUpgrading && mCurrentVersion != null && mCurrentVersion.equals(result)) {
                    mHandler.sendEmptyMessageDelayed(MSG_READ_VERSION, 3000);
                } else {
                    updateCurrentVersion(result);
                }

            }
        });
    }


    private void updateCurrentVersion(String versionCode) {


        Logger2.info(TAG, "updateCurrentVersion:" + versionCode);
        // An empty or null result leaves the shown version and mCurrentVersion as they were.
        if (TextUtils.isEmpty(versionCode)) {
            return;
        }
        mCurrentVersion = versionCode;
        // Battery upgrades only change the DC version field; the BMS field keeps its old text.
        if(mUpgradeType == UpgradeType.TPYE_UPGRADE_BATTERY){
            ((TextView)findViewById(R.id.dc_version_detail)).setText(versionCode);
        } else {
            mVersionTV.setText(versionCode);
            mVersionTV.setTextColor(Color.parseColor("#222222"));
        }
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Logger2.info(TAG, "item long click");
        // Returns true in every case so the long press is consumed and no click follows it.
        final FileInfo data = (FileInfo) parent.getItemAtPosition(position);
        if (data == null || data.file == null) {
            return true;
        }
        DialogUtil.createTwoButtonDialog(mContext, getString(R.string.tip_text), getString(R.string.del_upgrade_file) + data.file.getName() + "?", "", "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.info(TAG, "confirm delete file : " + data.file.getName());
                // Deleting goes through the handler, so deleteFile always runs on the main thread
                // where the adapter is updated.
                Message msg = Message.obtain();
                msg.obj = data.file;
                msg.what = MSG_DELETE_FILE;
                mHandler.sendMessage(msg);
            }
        });
        return true;
    }

    @Override
    public void upgradeIt() {
        Logger2.info(TAG, "upgradeIt");
        if (mCompareDialog != null) {
            mCompareDialog.closeIt();
        }
        // Needs a package path set by confirmUpgrade or forceUpdateInvert; without one only a
        // toast appears.
        if (TextUtils.isEmpty(mUpgradePath)) {
            Toast.makeText(mContext, R.string.upgrade_file_e, Toast.LENGTH_SHORT).show();
            return;
        }
        mUpgradeDialog.setProgress(0);
        mUpgradeDialog.show();
        mIsUpgrading = true;
        startUpgrade();
    }

    private void showExitDialog() {
        DialogUtil.createTwoButtonDialog(this, getString(R.string.tip_title), mUpgradeController.getExitLabel(), getString(R.string.quit), getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both upgraders are cancelled because this dialog cannot tell which one is
                // running.
                CoreUpgrader.getInstance().cancel();
                LegacyUpgrader.getInstance().cancel();
                Logger2.info(TAG, "showExitDialog exit upgrade");
                if (mIsForceUpdate) {
                    backToHome();
                } else {
                    mUpgradeDialog.dismiss();
                    finish();
                }
            }
        });
    }

    private void showUpgradeDialog(final FileInfo data) {
        Logger2.info(TAG, "showUpgradeDialog");
        String content = getString(R.string.do_upgrade) ;
        if(mUpgradeType == UpgradeType.TPYE_UPGRADE_OPT){
            content = getString(R.string.fh_opt_upgrade);
        }
        DialogUtil.createTwoButtonDialog(this, "", content, getString(R.string.make_sure), getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.info(TAG, "confirm click");
                // The delay state is checked again at confirm time because it may have been read
                // after the dialog opened.
                if (isDelayState()) {
                    showDelayDialog();
                    return;
                }
                confirmUpgrade(data);
            }
        });
    }

    private void confirmUpgrade(final FileInfo data) {
        // Register 0x7d03 is read before each user-started upgrade; a set bit 0 blocks the upgrade
        // with an error dialog.
        List<Integer> registerMapIndexList = new ArrayList<Integer>();
        registerMapIndexList.add(0x7d03);
        ModbusHelper.readRegisterMap(registerMapIndexList, new ModbusHelper.RegisterMapCallback() {

            @Override
            public void onRegisterMap(AbstractMap<Integer, ParameterItem> paramItemMap) {
                ParameterItem paramItem = paramItemMap.get(0x7d03);
                boolean isDiming = false;
                if (paramItem != null && paramItem.getResultCode() == 0) {
                    // Only bit 0 of the 32-bit value is tested. If the register is missing or its
                    // result code is not 0, the flag counts as clear and the upgrade goes ahead.
                    isDiming = (paramItem.readInt32() & 0x1) != 0;
                }
                if (!isDiming) {
                    if (SolarUtils.isDemoUser()) {
                        // Demo mode plays the progress dialog without any file or device work.
                        mUpgradeDialog.start();
                    } else {
                        mUpgradePath = data.file.getAbsolutePath();
                        // A new user-chosen package starts a fresh battery retry count.
                        mBatteryRetryTime = 0;
                        getXmlVersionInfo(mUpgradePath);
                    }
                } else {
                    String errMsg = ErrorToast.getErrCodeMessage((byte) 0x83, (byte) 0x04);
                    DialogUtil.showErrorMsgWithFlag(context, errMsg, true);
                }
            }

        });
    }

    /**
     * Unzips and parses the package off the main thread; the task is kept so it can be cancelled
     * from showCompareDialog or onDestroy.
     */
    private void getXmlVersionInfo(String filePath) {
        Logger2.info(TAG, "getXmlVersionInfo");
        mAsyncTask = new UnzipFileTask(mContext, mUpgradeType, filePath, new UnzipFileTask.ParseResult() {
            @Override
            public void onResult(List<String> vs) {
                if (vs == null) {
                    // A failed parse reuses showFail with a code that has no case there, so the
                    // generic failure message shows and battery upgrades retry.
                    showFail(198150);
                } else {
                    // Only inverters compare versions first; other types start the upgrade as soon
                    // as parsing succeeds.
                    if (mUpgradeType == UpgradeType.TPYE_UPGRADE_INVERT) {
                        mTargetVinfosMain.clear();
                        mTargetVinfosMain.addAll(vs);
                        showCompareDialog();
                    } else {
                        upgradeIt();
                    }
                }
            }
        });
        mAsyncTask.execute();
    }

    private void showCompareDialog() {
        // Returns without any message when either version list is empty or its first entry is
        // blank, so no upgrade starts from this path.
        if (mTargetVinfosMain == null || mTargetVinfosMain.size() == 0) {
            return;
        }
        if (versionInfos == null || versionInfos.size() == 0) {
            return;
        }
        if (versionInfos.get(0).trim().equals("") || mTargetVinfosMain.get(0).trim().equals("")) {
            return;
        }

        // The dialog is created and its listener set once; later calls only refresh its content.
        if (mCompareDialog == null) {
            mCompareDialog = new VersionCompareDialog(this);
            mCompareDialog.showIt(versionInfos, mTargetVinfosMain, this.context);
            mCompareDialog.setListener(this);
        } else {
            mCompareDialog.showIt(versionInfos, mTargetVinfosMain, this.context);
        }
        // Once the dialog is showing the parse task has no more work, so it is cancelled.
        if (mCompareDialog.isShowing() && mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //  选择取得	文件路径
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri uri = data.getData();
            FileInfo fileInfo = new FileInfo();
            // A URI that cannot be turned into a file path gives a toast and leaves the list as it
            // was.
            String selectFile = SolarUtils.getFilePathFromUri(UpgradeDeviceActivity.this, uri);
            Logger2.info(TAG, "onActivityResult select file:" + selectFile);
            if (selectFile == null) {
                Toast.makeText(this, R.string.upgrade_file_f, Toast.LENGTH_SHORT).show();
                return;
            }
            if (checkPackage(new File(selectFile))) {
                fileInfo.file = new File(selectFile);
                // A valid manual pick replaces all scanned entries, leaving just this one file.
                allDatas.clear();
                allDatas.add(fileInfo);
                mFileItemAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure with its own toast: package type, target
     * device, empty file, then size above 2 * 1024 * 1024 = 2097152 bytes.
     */
    private boolean checkPackage(File file) {
        if (!mUpgradeController.isUpgradeFile(file)) {
            Toast.makeText(this, R.string.not_inv_upgrade_file, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!mUpgradeController.isTargetUpgradeFile(file)) {
            Toast.makeText(this, R.string.fh_upgrade_package_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (file.length() == 0) {
            Toast.makeText(this, R.string.empty_file, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (file.length() > 2 * 1024 * 1024) {
            Toast.makeText(this, R.string.file_size_not_range, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "Leave upgrade interface --onDestroy");
        // Stops background work and drops pending messages, including a queued version re-read, so
        // nothing calls back into a destroyed activity.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        if (mScannFilesThread != null) {
            mScannFilesThread.stopThread();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows file name and full path for each entry. It keeps a reference to the activity's list,
     * not a copy.
     */
    private class FileItemAdapter extends BaseAdapter {
        private ArrayList<FileInfo> files;

        public void setFiles(ArrayList<FileInfo> files) {
            this.files = files;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files == null ? 0 : files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            View tmp = null;
            // Recycles row views; the ViewHolder saved in the tag avoids repeated findViewById
            // calls.
            if (convertView == null) {
                vh = new ViewHolder();
                tmp = LayoutInflater.from(UpgradeDeviceActivity.this).inflate(R.layout.item_upgrade_package, null, false);
                vh.versionView = (TextView) tmp.findViewById(R.id.tv_package_version);
                vh.pathView = (TextView) tmp.findViewById(R.id.tv_package_path);
                tmp.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
                tmp = convertView;
            }
            FileInfo d = files.get(position);
            // Demo mode shows fixed text for every row, which also covers the placeholder entry
            // that has no file.
            if (SolarUtils.isDemoUser()) {
                vh.versionView.setText("VSUN2000L");
            } else if (d != null) {
                vh.versionView.setText(d.file.getName());
                vh.pathView.setText(d.file.getAbsolutePath());
            }
            return tmp;
        }

        class ViewHolder {
            public TextView versionView;
            public TextView pathView;
        }
    }

}
