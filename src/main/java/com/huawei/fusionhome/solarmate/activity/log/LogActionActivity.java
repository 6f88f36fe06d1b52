/*
 * Lets the user pick which log categories to pull from the connected device (fault, battery, app,
 * full, PLC and optimizer), runs the picked ones one at a time, and bundles the results into one
 * zip under LOG_PATH that can then be shared. Each download starts by sending ConnectService an
 * intent with a numeric "TAG" extra. Results come back as broadcasts to the receiver, which
 * updates shared counters and the current* view pointers and posts messages to mHandler to draw
 * progress. Each category writes its own zip into the staging folder logPath, and its completion
 * callback starts the next checked category in the order fault, battery, app, full, PLC,
 * optimizer. When nothing is left, the callback calls upCompressLog. The isDownXxx flags mark
 * which categories have already started in this session, and isDownLoading blocks new clicks until
 * the final archive callback clears it.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.entity.BatteryLogInfo;
import com.huawei.diagnose.log.LogEntry;
import com.huawei.fusionhome.solarmate.model.LogFileNames;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.ErrorToast;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.ZipCompressor;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;

/**
 * Acts as the click listener for every checkbox row and button registered in initView, so onClick
 * dispatches on the view id.
 */
public class LogActionActivity extends MateBaseActivity implements OnClickListener {

    private static final String TAG = "LogActionActivity";
    private static final int REQ_CODE = 12;

    /**
     * Destination folder of the combined archive that upCompressLog builds; the LOG_FINISHED
     * dialog shows the part of this path after "/0/", and sharing is offered from there.
     */
    public static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "FusionHome" + File.separator + "InverterLog";
    /**
     * Default staging folder (logPath) where each category's own zip is written before
     * upCompressLog bundles the folder; onDestroy deletes it.
     */
    public static final String LOG_PATH_TEMP = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "FusionHome" + File.separator + "InverterLog_temp";
    /**
     * Staging folder used instead of LOG_PATH_TEMP when SolarUtils.isAccessTypeSpecial() is true,
     * as chosen at the end of onCreate.
     */
    public static final String DONGLE_LOG_PATH_TEMP = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "FusionHome" + File.separator + "DongleLog_temp";
    /**
     * Source folder that upCompressAPPLog scans for ".txt" files to pick the recent app logs.
     */
    public static final String LOG_PATH_APP_LOG = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "FusionHome" + File.separator + "AppLog";
    /**
     * Scratch folder that receives the copied recent app logs; upAPPlog zips it into logPath and
     * deletes it on success.
     */
    public static final String LOG_PATH_APP_LOG_TEMP = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "FusionHome" + File.separator + "AppLog_temp";

    private ProgressBar fullPro;
    /**
     * initView assigns fullPro to this field, so allPro and fullPro are the same bar and code may
     * update it under either name.
     */
    private ProgressBar allPro;
    private ProgressBar faultPro;
    private ProgressBar batteryPro;

    private ProgressBar appPro;
    private ImageView ivBattery;
    private ImageView ivFault;
    private ImageView ivApp;
    private ImageView ivAll;
    private ImageView ivAllSel;
    private RelativeLayout rlDownload;
    private TextView appProValue;
    private LinearLayout plcContainer;
    private TextView plcTxtProgressTxt;
    private LinearLayout faultContainer;
    private LinearLayout appContainer;
    private LinearLayout batteryContainer;
    /**
     * Counts calls to sendstoptoServer; from the third call on (value 2 or more before the
     * increment), a return to the home screen is scheduled 2.5 s later.
     */
    private int failedstoptime = 0;
    /**
     * Category selections default to fault, battery and app; initView clears the ones the machine
     * type or entry mode does not offer.
     */
    private boolean batteryIsChecked = true;

    private boolean faultIsChecked = true;

    private boolean appIsChecked = true;

    /**
     * The full-log choice is not counted by judgeAllSellecttion and select-all does not set it, so
     * it is toggled only through its own row.
     */
    private boolean allIsChecked = false;

    private boolean opmIsChecked = false;
    private boolean plcIsChecked = false;

    /**
     * Set once the user confirms leaving during a download; the PLC and optimizer failure handlers
     * then close the page after 2 s, and log_content failures are no longer counted.
     */
    private boolean forceQuie;

    private boolean firstgetresponsed = false;
    /**
     * Read by the app-log copy thread, so the copy loop stops at the next file once onDestroy has
     * run.
     */
    private boolean mActivityDestoried;
    /**
     * True when the launching intent's "type" extra equals "LogManageActivity"; in that mode only
     * the app-log row remains, no device capability reads are made, and the archive name starts
     * with "APP_".
     */
    private boolean isLoginornot;

    /**
     * Handler message codes for the app-log zip outcome: 0xca for success and 0xcb for failure;
     * they must stay distinct from 0, 1, 2, the view ids and the other codes below.
     */
    private final int APPLOG_FINISHIED = 0xca;
    private final int APPLOG_FAILLED = APPLOG_FINISHIED + 1;
    /**
     * While true, onClick refuses every click with a toast; initDownLoadData resets it to false.
     */
    private boolean isUpgrade;
    private TextView optimizerProgressTxt;
    private TextView optimizerLogTip;
    private TextView optimizerLog;
    private TextView plcLogTip;
    private RelativeLayout rlBattery;
    private RelativeLayout rlFault;
    private RelativeLayout rlAll;
    private TextView plcLog;
    private TextView batteryTxtProgress;
    private ProgressBar plcPro;
    private ProgressBar optimizerPro;
    /**
     * Number of optimizers read from the "237" broadcast; the "1128" handler shows the optimizer
     * row only when it is above zero.
     */
    private int mOptimizeNumber;
    private ImageView ivOpmzital;
    private ImageView ivPlc;
    private boolean selAllIsChecked = false;
    private RelativeLayout applogReal;
    private RelativeLayout logAllSel;
    /**
     * Scratch counters for judgeAllSellecttion; each machine branch there counts into them and
     * resets both to zero before the next branch.
     */
    private int visibleRowCount;
    private int checkedRowCount;
    /**
     * Number of files expected in the current fault or full download, taken from the filtered file
     * list; it is the denominator of the percent shown and stays 0 until the list arrives, which
     * makes log_content broadcasts be ignored.
     */
    private int progress = 1;
    private int successCount = 0;
    private int failCount = 0;
    /**
     * Fraction of the file now being transferred, from the "child_progress" broadcast; the handler
     * adds it to the finished-file counts and clears it after each redraw.
     */
    private float childProgress = 0;
    /**
     * Highest finished-units value drawn so far, used so the bar never moves backwards;
     * initDownLoadData sets it to -1 so the first redraw always passes.
     */
    private float mInitProgress;
    private AlertDialogBuilder dialog;
    /**
     * Further handler codes: 302 ends the session with the share dialog, 303 reports a failed
     * final archive, and 403 triggers the next optimizer progress poll.
     */
    private final int LOG_FINISHIED = 0xca + 100;
    private final int LOG_FAILLED = 0xca + 101;
    private final int PLC_LOG_PROGRESS = 403;
    /**
     * Name passed to ZipCompressor for the fault or full download's own zip; logNameDiff holds
     * whichever of the two the current download uses.
     */
    private final String ALL_LOG = "_all_log_";
    private final String FAULT_LOG = "Inverter_log";
    private String logNameDiff = ALL_LOG;
    /**
     * Per-session "already started" guards for the full and app downloads; startDownload and the
     * final archive callbacks clear them.
     */
    private boolean isDownALLLog = false;
    private boolean isDownAppLog = false;
    private Intent intent = null;
    /**
     * Set when some category produced output; several failure paths call upCompressLog only when
     * it is true, so a session with no output builds no archive there.
     */
    private boolean isHaveSu = false;
    /**
     * Set by startDownload; until then the receiver returns early for every action except "1128",
     * "237" and the special-access case.
     */
    private boolean ispressDown = false;
    /**
     * Set when the final archive succeeds or fails; mHandler then drops all messages, and the
     * receiver ignores broadcasts unless a new download has set isDownLoading again.
     */
    private boolean isstop = false;
    /**
     * Filled from the "1128" broadcast, with -10 kept until that broadcast arrives;
     * removeUnusedLog treats -10 like 0.
     */
    private int plcSettingsStatus = -10;
    private int plcRunningsStatus = -10;
    private int cnStatus = -10;
    /**
     * Machine-category flags derived from AppConfig.getMachineName() in initView; they decide
     * which rows exist and which branch of judgeAllSellecttion and the "1128" handler applies.
     */
    private boolean mIschineseMachine = false;
    private boolean mIsajapenensMachine = false;
    private boolean mIsUSmerica = false;
    private boolean mIsEuropeMachine = false;
    private boolean mChinaMachineChange = false;
    private boolean mIsThreePhaseMachine = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Header row of the battery CSV; its 19 entries must stay in the same order as the row
        // number plus the 18 fields that writeToCsv writes per record.
        this.titles = new String[]{"No.", getString(R.string.time_text), getString(R.string.gzid),
                getString(R.string.gzjs), getString(R.string.dczt), getString(R.string.dcdy),
                getString(R.string.dcmxdy), getString(R.string.nbmxdy), getString(R.string.dcdl), "SOC", "SOH",
                getString(R.string.cdglxz), getString(R.string.dev_io_power), getString(R.string.fdglxz),
                getString(R.string.nbjnwd), getString(R.string.dczdwd), getString(R.string.dczgwd),
                getString(R.string.sqsx), getString(R.string.sqxx),};
        setContentView(R.layout.activity_log_action);
        // Keeps the display on while this page is shown, so the screen does not sleep during long
        // transfers.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resets the application-wide stop flags, which onDestroy and the exit dialog set to true,
        // before a new session starts.
        SolarApplication.getInstance().setLogStop(false);
        SolarApplication.getInstance().setStop(false);
        // The intent is stored before initView and initTitle because both read its "type" extra.
        intent = getIntent();
        mActivityDestoried = false;
        initView();
        // Passes null as the left listener, so initTitle installs its own back-arrow handler; the
        // right button opens LogManageActivity unless a download is running.
        initTitle(this, getResources().getString(R.string.log_download), new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isDownLoading) {
                    Toast.makeText(LogActionActivity.this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(LogActionActivity.this, LogManageActivity.class);
                    LogActionActivity.this.startActivity(intent);
                }

            }
        }, null);
        // Registered after initView because the receiver's handlers write to the views found
        // there.
        initReceiver();
        Logger2.info(TAG, "进入日志下载页面");
        judgeAllSellecttion();

        // Picks the staging folder after initView; every per-category zip and the final bundling
        // read logPath.
        logPath = (true == SolarUtils.isAccessTypeSpecial()) ? DONGLE_LOG_PATH_TEMP : LOG_PATH_TEMP;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "日志下载页面onPause");
    }

    /**
     * Draws progress and advances the session from messages posted by the receiver, the zip
     * callbacks and the app-log thread; the message code selects the work, as listed in the
     * branches below.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Once the final archive has finished or failed, late progress messages, including
            // queued polls, are dropped.
            if (isstop) {
                return;
            }
            final int message = msg.what;
            // Demo accounts get simulated progress from handleDemo instead of real counts.
            if (SolarUtils.isDemoUser()) {
                handleDemo(message);
            } else if (message == R.id.all_export) {
                // A redraw of the fault or full bar; a finished-units sum of exactly 100 resets
                // the backward-move guard.
                if (successCount + failCount + childProgress == 100) {
                    mInitProgress = 0;
                }
                // Skips the redraw when the new sum is below the value already drawn. Example:
                // after 2.8 units were drawn, a message computing 2.0 is only logged.
                if (mInitProgress - successCount - failCount - childProgress > 0) {
                    Logger2.info(TAG,
                            "mInitProgress - successCount - failCount - childProgress ="
                                    + (mInitProgress - successCount - failCount - childProgress));
                } else {
                    mInitProgress = successCount + failCount + childProgress;
                    // Percent is finished units over expected files. Example: progress 4, two
                    // successes, one failure and childProgress 0.5 give 3.5 * 100 / 4 = 87.5,
                    // shown as 88%.
                    currentPro.setProgress(Math.round((successCount + failCount + childProgress) * 100f / progress));
                    currentProValue
                            .setText(Math.round((successCount + failCount + childProgress) * 100f / progress) + "%");
                    allExportTip.setText("");
                    // At 100% the progress row is hidden; the success text goes to allExportTip
                    // only when the full log is selected.
                    if (currentPro.getProgress() == 100) {
                        currentContainer.setVisibility(View.GONE);
                        if (allIsChecked) {
                            allExportTip.setVisibility(View.VISIBLE);
                            allExportTip.setText(R.string.download_success);
                        }

                    }
                }
                childProgress = 0;

            } else if (message == R.id.fault_export) {
                // Same redraw rules as the branch above, but drawn into the fault bar, its text
                // and its tip.
                if (successCount + failCount + childProgress == 100) {
                    mInitProgress = 0;
                }
                if (mInitProgress - successCount - failCount - childProgress > 0) {
                    Logger2.info(TAG,
                            "mInitProgress - successCount - failCount - childProgress ="
                                    + (mInitProgress - successCount - failCount - childProgress));
                } else {
                    mInitProgress = successCount + failCount + childProgress;
                    faultPro.setProgress(Math.round((successCount + failCount + childProgress) * 100f / progress));
                    faultProValue
                            .setText(Math.round((successCount + failCount + childProgress) * 100f / progress) + "%");
                    if (faultPro.getProgress() == 100) {
                        faultContainer.setVisibility(View.GONE);

                        if (faultIsChecked) {
                            faultExportTip.setText(R.string.download_success);
                            faultExportTip.setVisibility(View.VISIBLE);
                        }
                    }
                }
                childProgress = 0;
            } else if (message == 0) {
                initDownLoadData();
            } else if (message == 1) {
                // With type set to the app download, msg.obj carries the copy percent.
                if (type == R.id.app_export) {
                    if (msg.obj != null) {
                        final int progressValue = (Integer) msg.obj;
                        if (!isDownALLLog && !isDownopmlog && !isDownplclog) {
                            // The raw percent is compared with the bar, and the bar shows 80% of
                            // it. Example: a copy value of 50 shows 40%, and the bar only goes
                            // from 80 to 100 after upAPPlog's zip succeeds.
                            if (appPro.getProgress() < progressValue) {
                                appPro.setProgress((int) (progressValue * 0.8));
                                appProValue.setText((int) (progressValue * 0.8) + "%");
                            }
                        } else {
                            // While a full, PLC or optimizer download is marked as running, the
                            // app row is hidden instead of drawn.
                            appContainer.setVisibility(View.GONE);
                        }

                        // A copy value of 100 means every listed file was handled, so the app zip
                        // starts.
                        if (progressValue == 100) {
                            Logger2.info("-----------AS", "----4");
                            upAPPlog();
                        }
                    }

                } else {
                    // batterypercent is kept in hundredths of a percent by the battery parser.
                    // Example: with 8 records, record 3 sets 10000 / 8 * 3 = 3750, shown as 37%.
                    batteryPro.setProgress(batterypercent / 100);
                    allProValue.setText(batterypercent / 100 + "%");
                }

            } else if (message == 2) {

                // Battery finished: the battery bar goes to 100% when the battery download ran;
                // otherwise the current bar does.
                if (isDownBatarrylog) {
                    batteryPro.setProgress(100);
                    batteryTxtProgress.setText("100%");
                } else {
                    currentPro.setProgress(100);
                    currentProValue.setText("100%");
                }

            } else if (message == APPLOG_FINISHIED) {
                // When the optimizer is selected, isDownLoading is only cleared once the optimizer
                // upload progress has reached 100.
                if (opmIsChecked) {
                    if (plcReadProgress == 100) {
                        isDownLoading = false;
                    }
                } else {
                    isDownLoading = false;
                }
                if (isDownAppLog) {
                    tvAPPLog.setText(R.string.download_success);

                    // The value text is cleared only while the app tip is the current one, so
                    // other categories' percent texts stay.
                    if (currentProTip.getId() == R.id.app_export_tip) {
                        appProValue.setText("");
                    }
                    currentProTip.setVisibility(View.VISIBLE);

                }
                batterypercent = 0;
                // Marks that the session has output, so later failure paths still build the final
                // archive.
                isHaveSu = true;
            } else if (message == APPLOG_FAILLED) {
                // The app zip failed: the failure is shown, then the next selected category runs
                // in the order full, PLC, optimizer; with none left, the final archive is built.
                tvAPPLog.setText(R.string.download_fail);
                if (appProValue.getId() != R.id.fault_export_tip) {
                    appProValue.setText("");
                }
                tvAPPLog.setVisibility(View.VISIBLE);
                tvAPPLog.setText(R.string.download_fail);
                batterypercent = 0;
                if (allIsChecked) {
                    allLoadLog();
                } else if (plcIsChecked) {
                    startLoadPLCLog();
                } else if (opmIsChecked) {
                    startLoadOptimizerLog();
                } else {
                    upCompressLog();
                }
            } else if (message == LOG_FINISHIED) {
                Logger2.info(TAG, "LOG_FINISHIED");
                // Stops further handler work and unlocks the page before the share dialog is
                // shown.
                isstop = true;
                isDownLoading = false;

                String logPathLocatin = "";
                // Only the part after "/0/" is shown when the path lies under emulated storage.
                // Example: "/storage/emulated/0/A/B" shows "A/B"; any other path shows an empty
                // location.
                if (LOG_PATH.indexOf("emulated") != -1 && LOG_PATH.indexOf("/0/") != -1) {
                    logPathLocatin = LOG_PATH.split("/0/")[1];
                }
                // Dismisses a dialog that is still open, so two share dialogs never stack.
                if (dialod != null && dialod.isShowing()) {
                    dialod.dismiss();
                    dialod = null;
                }
                downloadingTip.setVisibility(View.GONE);
                // The click listener given here opens shouEnsureDialog for LOG_PATH, where the
                // combined archive was written.
                dialod = DialogUtil.createTwoButtonDialog(context, getString(R.string.tip_title),
                        getString(R.string.export_and_save_to) + "  " + logPathLocatin, getString(R.string.fh_share),
                        getString(R.string.make_sure), new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                shouEnsureDialog(LOG_PATH);
                            }
                        });

            } else if (message == LOG_FAILLED) {
                Logger2.info(TAG, "LOG_FAILLED");
                isstop = true;
                isDownLoading = false;
                Toast.makeText(LogActionActivity.this, getString(R.string.compress_fail), Toast.LENGTH_SHORT).show();
            } else if (message == PLC_LOG_PROGRESS) {
                readPlcLogProgress();
            }
        }
    };
    private TextView allExportTip;
    private TextView faultExportTip;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back during a download asks for confirmation instead of closing; the method returns
        // true, so every key-up is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isDownLoading) {
                Logger2.info(TAG, "想要退出");
                showDialog();
            } else {
                finish();
            }
        }
        return true;
    }

    private TextView tvAPPLog;

    private boolean isToastOptSearch;

    public void shareFiles(String logZipPath) {

        // The shared URI is built from AppConfig.getLogFolderPath().
        File logFilePath = new File(AppConfig.getLogFolderPath());
        try {
            // The canonical path is only logged, so an IOException there just writes an error line
            // and sharing continues.
            Logger2.info(TAG, "logPathlogPath :" + logFilePath.getCanonicalPath());
        } catch (IOException e) {
            Logger2.error(TAG, "logPathlogPath exception");
        }

        Intent share_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Parcelable> imageUris = new ArrayList<Parcelable>();
        // FileProvider turns the file into a content URI under AppConfig.fileProviderAuthority, so
        // other apps can open it without file-path access; it is put both as EXTRA_OUTPUT and in
        // the EXTRA_STREAM list.
        Uri u = FileProvider.getUriForFile(context, AppConfig.fileProviderAuthority, logFilePath);
        share_intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
        imageUris.add(u);

        if (imageUris.size() == 0) {
            Toast.makeText(LogActionActivity.this, getString(R.string.no_choose_any), Toast.LENGTH_SHORT).show();
        } else {
            share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            // A generic binary MIME type lets the chooser list any app that accepts arbitrary
            // attachments.
            share_intent.setType("application/octet-stream");
            startActivity(Intent.createChooser(share_intent, getString(R.string.share)));
        }

    }

    /**
     * 初始化下载数据
     */
    private void initDownLoadData() {
        // Clears per-download counters before a fault or full download, or after a session ends or
        // a connection fails; mInitProgress -1 lets the next redraw through the backward-move
        // guard.
        isUpgrade = false;
        progress = 0;
        failCount = 0;
        successCount = 0;
        mInitProgress = -1;
        childProgress = 0;
    }

    /**
     * 初始化接收器
     */
    private void initReceiver() {
        // Subscribes to every result broadcast the receiver's switch handles; the numeric actions
        // are the strings the service broadcasts, matched as text in onReceive.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("log_fileNames");
        iFilter.addAction("log_content");
        iFilter.addAction("connect_fail_msg_action");
        iFilter.addAction("fileStartCommandFail");
        iFilter.addAction("log_battery_start");
        iFilter.addAction("1095");
        iFilter.addAction("1099");
        iFilter.addAction("1096");
        iFilter.addAction("1100");
        iFilter.addAction(String.valueOf(73));
        iFilter.addAction(String.valueOf(198));
        iFilter.addAction("237");
        iFilter.addAction(String.valueOf(2));
        iFilter.addAction(String.valueOf(1090));
        iFilter.addAction(String.valueOf(1110));
        iFilter.addAction(String.valueOf(1101));
        iFilter.addAction(String.valueOf(1128));
        iFilter.addAction(String.valueOf(1108));
        iFilter.addAction(String.valueOf("write_expert_result"));
        iFilter.addAction(String.valueOf("write_expert_result"));
        iFilter.addAction("upstopfiles");
        iFilter.addAction("child_progress");
        // Registered with AppConfig.receiverPermission, so only senders that hold that permission
        // are delivered here.
        registerReceiver(receiver, iFilter, AppConfig.receiverPermission, null);
    }

    /**
     * Finds views, decides which category rows exist for this entry mode and machine type, and
     * starts the capability reads that the "237" and "1128" handlers finish.
     */
    private void initView() {

        fullPro = (ProgressBar) findViewById(R.id.all_log_progress);
        fullPro.setMax(100);
        // From here on allPro and fullPro refer to one bar, and allContainer and fullContainer
        // refer to one layout.
        allPro = fullPro;

        faultPro = (ProgressBar) findViewById(R.id.fault_log_progress);
        faultPro.setMax(100);

        batteryPro = (ProgressBar) findViewById(R.id.battery_log_progress);
        batteryPro.setMax(100);
        appPro = (ProgressBar) findViewById(R.id.app_log_progress);
        appPro.setMax(100);
        allExportTip = (TextView) findViewById(R.id.all_export_tip);
        fullContainer = (LinearLayout) findViewById(R.id.all_pro_container);
        allContainer = (LinearLayout) findViewById(R.id.all_pro_container);

        downloadingTip = (TextView) findViewById(R.id.tv_downloading_tip);

        faultExportTip = (TextView) findViewById(R.id.fault_export_tip);
        // Gives the current* pointers non-null targets, so broadcasts handled before any download
        // can still touch a view.
        currentProTip = allExportTip;
        opRR = (RelativeLayout) findViewById(R.id.opRR);
        plcR = (RelativeLayout) findViewById(R.id.plcR);
        plcR.setOnClickListener(this);
        faultContainer = (LinearLayout) findViewById(R.id.fault_pro_container);
        currentContainer = faultContainer;

        appContainer = (LinearLayout) findViewById(R.id.app_pro_container);
        batteryContainer = (LinearLayout) findViewById(R.id.battery_pro_container);
        fullProValue = (TextView) findViewById(R.id.all_txt_progress);
        allProValue = (TextView) findViewById(R.id.all_txt_progress); // 公用
        faultProValue = (TextView) findViewById(R.id.fault_txt_progress);
        appProValue = (TextView) findViewById(R.id.app_txt_progress);
        batteryLogTip = (TextView) findViewById(R.id.battery_log_tip);
        batteryTxtProgress = (TextView) findViewById(R.id.battery_txt_progress);
        currentProValue = faultProValue;

        plcLog = (TextView) findViewById(R.id.plc_export);
        plcContainer = (LinearLayout) findViewById(R.id.plc_pro_container);
        plcPro = (ProgressBar) findViewById(R.id.plc_log_progress);
        ivPlc = (ImageView) findViewById(R.id.all_plc_checkbox);
        ivOpmzital = (ImageView) findViewById(R.id.all_optimizer_checkbox);
        plcTxtProgressTxt = (TextView) findViewById(R.id.plc_txt_progress);
        plcPro.setMax(100);
        plcLog.setOnClickListener(this);
        plcLogTip = (TextView) findViewById(R.id.plc_export_tip);

        optimizerProgressTxt = (TextView) findViewById(R.id.optimizer_txt_progress);
        optimizerLog = (TextView) findViewById(R.id.optimizer_export);
        optimizerContainer = (LinearLayout) findViewById(R.id.optimizer_pro_container);
        optimizerPro = (ProgressBar) findViewById(R.id.optimizer_log_progress);
        optimizerPro.setMax(100);
        optimizerLog.setOnClickListener(this);
        optimizerLogTip = (TextView) findViewById(R.id.optimizer_export_tip);

        rlBattery = (RelativeLayout) findViewById(R.id.log_action_battery_rl);
        rlBattery.setOnClickListener(this);

        rlFault = (RelativeLayout) findViewById(R.id.log_action_fault_rl);
        rlFault.setOnClickListener(this);

        rlAll = (RelativeLayout) findViewById(R.id.log_action_all_rl);
        rlAll.setOnClickListener(this);

        applogReal = (RelativeLayout) findViewById(R.id.applogReal);
        applogReal.setOnClickListener(this);

        logAllSel = (RelativeLayout) findViewById(R.id.logAllSel);
        logAllSel.setOnClickListener(this);

        try {
            // Any exception while reading the extra leaves the flag false, so the page falls back
            // to the device mode.
            isLoginornot = (intent.getStringExtra("type") != null
                    && "LogManageActivity".equals(intent.getStringExtra("type")));
        } catch (Exception e) {
            Logger2.info(TAG, "getStringExtra error ", e);
        }
        // In device mode a progress dialog covers the page until the capability broadcast ("1128")
        // or one of the branches below closes it.
        if (!isLoginornot) {
            showProgressDialog();
        }

        // Entered from the log manager, only the app-log row stays, and its checked flags are
        // cleared to match.
        if (isLoginornot) {
            logAllSel.setVisibility(View.GONE);
            rlBattery.setVisibility(View.GONE);
            rlFault.setVisibility(View.GONE);
            rlAll.setVisibility(View.GONE);
            plcR.setVisibility(View.GONE);
            opRR.setVisibility(View.GONE);
            faultIsChecked = false;
            batteryIsChecked = false;
            plcIsChecked = false;
            opmIsChecked = false;
        }
        String machineId = AppConfig.getMachineName();
        Logger2.info(TAG, "machineNameById" + machineId);
        // A null machine name leaves every category flag false, so none of the machine branches
        // below or in judgeAllSellecttion apply.
        if (null != machineId) {
            mIschineseMachine = AppConfig.isChineseMachine(machineId);
            mIsajapenensMachine = AppConfig.isJapaneseMachine(machineId);
            mIsUSmerica = AppConfig.isUsMachine(machineId);
            mIsEuropeMachine = AppConfig.isEuropeMachine(machineId);
            mChinaMachineChange = AppConfig.isChinaChangedMachine(machineId);
            mIsThreePhaseMachine = AppConfig.isThreePhaseMachine(machineId);
            Logger2.info(TAG, "mChinaMachineChange1 = " + mChinaMachineChange);
        }

        // For these machines the PLC and optimizer rows start hidden, and the optimizer count is
        // requested; the "237" and "1128" handlers may show the optimizer row again.
        if ((mIschineseMachine || mIsEuropeMachine || mIsUSmerica || mChinaMachineChange || mIsThreePhaseMachine)
                && !isLoginornot) {
            plcR.setVisibility(View.GONE);
            opmIsChecked = false;
            opRR.setVisibility(View.GONE);
            plcIsChecked = false;
            readOpmtizerNumber();
        }
        // These machines offer no battery, PLC or optimizer rows, so no further capability reads
        // are made and the dialog closes here.
        if (mIsajapenensMachine && !isLoginornot) {
            Logger2.info(TAG, "mChinaMachineChange = " + mChinaMachineChange);
            rlBattery.setVisibility(View.GONE);
            batteryIsChecked = false;
            opRR.setVisibility(View.GONE);
            plcIsChecked = false;
            plcR.setVisibility(View.GONE);
            opmIsChecked = false;
            closeProgressDialog();
        }

        // Whatever the branches above did, optimizer and PLC start unchecked, so the user must
        // tick them explicitly.
        opmIsChecked = false;
        plcIsChecked = false;

        // Special access renames the fault row and keeps only the fault and app rows, with fault
        // checked.
        if ((true == SolarUtils.isAccessTypeSpecial())) {
            TextView faultName = (TextView) findViewById(R.id.fault_log_name);
            faultName.setText(R.string.dongle_log);

            rlBattery.setVisibility(View.GONE);
            rlAll.setVisibility(View.GONE);
            plcR.setVisibility(View.GONE);
            opRR.setVisibility(View.GONE);

            faultIsChecked = true;
            batteryIsChecked = false;
            plcIsChecked = false;
            opmIsChecked = false;
            closeProgressDialog();
        }

        ivBattery = (ImageView) findViewById(R.id.battery_log_checkbox);
        ivFault = (ImageView) findViewById(R.id.fault_log_checkbox);
        ivApp = (ImageView) findViewById(R.id.app_log_checkbox);
        ivAll = (ImageView) findViewById(R.id.all_log_checkbox);
        rlDownload = (RelativeLayout) findViewById(R.id.log_action_download);
        ivAllSel = (ImageView) findViewById(R.id.allSel_log_checkbox);
        ivBattery.setOnClickListener(this);
        ivFault.setOnClickListener(this);
        ivApp.setOnClickListener(this);
        ivAll.setOnClickListener(this);
        rlDownload.setOnClickListener(this);
        ivAllSel.setOnClickListener(this);
        tvAPPLog = (TextView) findViewById(R.id.app_export_tip);
        // 公共进度框
        allProValue = (TextView) findViewById(R.id.all_txt_progress);

    }

    /**
     * Returns a new list and leaves the input unchanged; its size becomes the expected file count
     * for the progress bar.
     */
    private List<LogEntry> removeUnusedLog(List<LogEntry> logItems) {
        List<LogEntry> removedUnusedLogItems = new ArrayList<LogEntry>();
        // PLC状态不可用时，过滤掉ID为58和65的日志
        if ((plcRunningsStatus == 0 || plcRunningsStatus == -10 || plcSettingsStatus == 0 || plcSettingsStatus == -10)
                && (mIschineseMachine || mIsEuropeMachine || mChinaMachineChange)) {
            for (final LogEntry logFileItem : logItems) {
                int id = logFileItem.getId();
                if (id != 58 && id != 65) {
                    removedUnusedLogItems.add(logFileItem);
                }
            }
        } else {
            removedUnusedLogItems.addAll(logItems);
        }
        return removedUnusedLogItems;
    }

    /**
     * 控制全选按钮相关
     *
     * @Title: judgeAllSellecttion
     */
    private void judgeAllSellecttion() {
        // Each applicable machine branch counts visible rows from view visibility and checked rows
        // from the flags, then shows select-all as ticked only when the two counts match. Example:
        // fault and app visible and both checked give 2 == 2, so the box is ticked. If several
        // machine flags are true, the branch that runs last decides; the special-access branch
        // runs last, and PLC and full rows are never counted.
        if (mIsajapenensMachine) {
            if (rlFault.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (applogReal.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }

            if (faultIsChecked) {
                checkedRowCount++;
            }
            if (appIsChecked) {
                checkedRowCount++;
            }
            if (visibleRowCount == checkedRowCount) {
                selAllIsChecked = true;
                ivAllSel.setBackgroundResource(R.drawable.check_box_select);
            } else {
                selAllIsChecked = false;
                ivAllSel.setBackgroundResource(R.drawable.check_box_normal);
            }
            visibleRowCount = 0;
            checkedRowCount = 0;
        }
        if (mIschineseMachine || mChinaMachineChange) {
            if (rlFault.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (applogReal.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (opRR.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (faultIsChecked) {
                checkedRowCount++;
            }
            if (appIsChecked) {
                checkedRowCount++;
            }
            if (opmIsChecked) {
                checkedRowCount++;
            }

            if (visibleRowCount == checkedRowCount) {
                selAllIsChecked = true;
                ivAllSel.setBackgroundResource(R.drawable.check_box_select);
            } else {
                selAllIsChecked = false;
                ivAllSel.setBackgroundResource(R.drawable.check_box_normal);
            }
            visibleRowCount = 0;
            checkedRowCount = 0;
        }

        if (mIsUSmerica || mIsThreePhaseMachine) {
            if (rlFault.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (rlBattery.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (applogReal.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (opRR.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }

            if (faultIsChecked) {
                checkedRowCount++;
            }
            if (batteryIsChecked) {
                checkedRowCount++;
            }
            if (appIsChecked) {
                checkedRowCount++;
            }
            if (opmIsChecked) {
                checkedRowCount++;
            }

            if (visibleRowCount == checkedRowCount) {
                selAllIsChecked = true;
                ivAllSel.setBackgroundResource(R.drawable.check_box_select);
            } else {
                selAllIsChecked = false;
                ivAllSel.setBackgroundResource(R.drawable.check_box_normal);
            }
            visibleRowCount = 0;
            checkedRowCount = 0;
        }
        if (mIsEuropeMachine) {
            if (rlFault.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (rlBattery.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (applogReal.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }
            if (opRR.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }

            if (faultIsChecked) {
                checkedRowCount++;
            }
            if (batteryIsChecked) {
                checkedRowCount++;
            }
            if (appIsChecked) {
                checkedRowCount++;
            }
            if (opmIsChecked) {
                checkedRowCount++;
            }
            if (visibleRowCount == checkedRowCount) {
                selAllIsChecked = true;
                ivAllSel.setBackgroundResource(R.drawable.check_box_select);
            } else {
                selAllIsChecked = false;
                ivAllSel.setBackgroundResource(R.drawable.check_box_normal);
            }
            visibleRowCount = 0;
            checkedRowCount = 0;
        }

        if (true == SolarUtils.isAccessTypeSpecial()) {
            if (rlFault.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }

            if (applogReal.getVisibility() == View.VISIBLE) {
                visibleRowCount++;
            }

            if (faultIsChecked) {
                checkedRowCount++;
            }

            if (appIsChecked) {
                checkedRowCount++;
            }

            if (visibleRowCount == checkedRowCount) {
                selAllIsChecked = true;
                ivAllSel.setBackgroundResource(R.drawable.check_box_select);
            } else {
                selAllIsChecked = false;
                ivAllSel.setBackgroundResource(R.drawable.check_box_normal);
            }
            visibleRowCount = 0;
            checkedRowCount = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes select-all after returning, and clears the Wi-Fi-settings flag set when the
        // share dialog sent the user to Wi-Fi settings.
        judgeAllSellecttion();
        AppConfig.setOpenWifiSettings(false);

    }

    /**
     * True from the start of a session until the final archive callback or certain handler
     * branches clear it; while true, checkbox changes and new downloads are refused with a toast.
     */
    private boolean isDownLoading = false;
    // 上次的提示信息
    private String oldMsg = "";

    @Override
    public void onClick(View v) {
        if (isUpgrade) {
            Logger2.info(TAG, "onClick isUpgrade");
            Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        final int id = v.getId();
        // Both the full and fault buttons set type to R.id.all_export, so the handler's first
        // branch redraws whichever bar currentPro points to.
        if (id == R.id.all_export) {
            Logger2.info(TAG, "点击全量日志下载");
            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {
                logNameDiff = ALL_LOG;
                type = R.id.all_export;
                fullPro.setProgress(0);
                fullProValue.setText("0%");
                currentPro = fullPro;
                currentProTip = allExportTip;
                currentProValue = fullProValue;
                currentContainer = fullContainer;
                startLoadLog();
            }
        } else if (id == R.id.fault_export) {
            Logger2.info(TAG, "点击故障日志下载");
            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {
                logNameDiff = FAULT_LOG;
                type = R.id.all_export;
                faultPro.setProgress(0);
                faultProValue.setText("0%");
                currentPro = faultPro;
                currentProTip = faultExportTip;
                currentProValue = faultProValue;
                currentContainer = faultContainer;
                startLoadLog();
            }
        } else if (id == R.id.battery_log) {
            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {
                startLoadBatteryLog();
            }
        } else if (id == R.id.plc_export) {
            // This button has no isDownLoading check here; startLoadPLCLog's own isDownplclog flag
            // keeps it from starting twice.
            startLoadPLCLog();
        } else if (id == R.id.optimizer_export) {
            optimizerPro.setProgress(0);
            optimizerProgressTxt.setText("0%");
            currentPro = optimizerPro;
            currentProTip = optimizerLogTip;
            currentProValue = optimizerProgressTxt;
            currentContainer = optimizerContainer;
            startLoadOptimizerLog();
        } else if (id == R.id.log_action_battery_rl || id == R.id.battery_log_checkbox) {
            // 控制电池是否下载
            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {
                if (batteryIsChecked) {
                    batteryIsChecked = false;
                    ivBattery.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    batteryIsChecked = true;
                    ivBattery.setBackgroundResource(R.drawable.check_box_select);
                }
                judgeAllSellecttion();
            }
        } else if (id == R.id.log_action_fault_rl || id == R.id.fault_log_checkbox) {
            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {
                // 控制故障是否下载
                if (faultIsChecked) {
                    faultIsChecked = false;
                    ivFault.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    faultIsChecked = true;
                    ivFault.setBackgroundResource(R.drawable.check_box_select);
                }
                judgeAllSellecttion();
            }
        } else if (id == R.id.applogReal || id == R.id.app_log_checkbox) {
            // 控制app日志是否下载
            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {
                if (appIsChecked) {
                    appIsChecked = false;
                    ivApp.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    appIsChecked = true;
                    ivApp.setBackgroundResource(R.drawable.check_box_select);
                }
                judgeAllSellecttion();
            }
        } else if (id == R.id.log_action_all_rl || id == R.id.all_log_checkbox) {
            // 控制全量日志是否下载
            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {
                // The full-log choice is not part of select-all, so no recount follows.
                if (allIsChecked) {
                    allIsChecked = false;
                    ivAll.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    allIsChecked = true;
                    ivAll.setBackgroundResource(R.drawable.check_box_select);
                }
            }
        } else if (id == R.id.logAllSel || id == R.id.allSel_log_checkbox) {

            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {

                // Clearing select-all unticks fault, battery, app and optimizer; setting it ticks
                // only rows that are visible now, so hidden categories stay off. PLC and full are
                // left as they are.
                if (selAllIsChecked) {
                    selAllIsChecked = false;
                    ivAllSel.setBackgroundResource(R.drawable.check_box_normal);
                    if (faultIsChecked) {
                        faultIsChecked = false;
                        ivFault.setBackgroundResource(R.drawable.check_box_normal);
                    }
                    if (batteryIsChecked) {
                        batteryIsChecked = false;
                        ivBattery.setBackgroundResource(R.drawable.check_box_normal);
                    }

                    if (appIsChecked) {
                        appIsChecked = false;
                        ivApp.setBackgroundResource(R.drawable.check_box_normal);
                    }
                    if (opmIsChecked) {
                        opmIsChecked = false;
                        ivOpmzital.setBackgroundResource(R.drawable.check_box_normal);
                    }

                } else {
                    selAllIsChecked = true;
                    ivAllSel.setBackgroundResource(R.drawable.check_box_select);
                    if (rlFault.getVisibility() == View.VISIBLE) {
                        faultIsChecked = true;
                        ivFault.setBackgroundResource(R.drawable.check_box_select);
                    }

                    if (rlBattery.getVisibility() == View.VISIBLE) {
                        batteryIsChecked = true;
                        ivBattery.setBackgroundResource(R.drawable.check_box_select);
                    }

                    if (applogReal.getVisibility() == View.VISIBLE) {
                        appIsChecked = true;
                        ivApp.setBackgroundResource(R.drawable.check_box_select);
                    }

                    if (opRR.getVisibility() == View.VISIBLE) {
                        opmIsChecked = true;
                        ivOpmzital.setBackgroundResource(R.drawable.check_box_select);
                    }

                }
                judgeAllSellecttion();
            }
        } else if (id == R.id.log_action_download) {
            // 点击下载按钮
            downloadClick();
        } else if (id == R.id.plcR || id == R.id.all_plc_checkbox) {
            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {
                if (plcIsChecked) {
                    plcIsChecked = false;
                    ivPlc.setBackgroundResource(R.drawable.check_box_normal);
                } else {
                    plcIsChecked = true;
                    ivPlc.setBackgroundResource(R.drawable.check_box_select);
                    // Only ticking PLC triggers a recount; unticking does not, and PLC is not
                    // counted there in either case.
                    judgeAllSellecttion();
                }
            }
        } else if (id == R.id.opRR || id == R.id.all_optimizer_checkbox) {
            if (isDownLoading) {
                Toast.makeText(this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            } else {
                if (opmIsChecked) {
                    opmIsChecked = false;
                    ivOpmzital.setBackgroundResource(R.drawable.check_box_normal);
                    judgeAllSellecttion();
                } else {
                    opmIsChecked = true;
                    ivOpmzital.setBackgroundResource(R.drawable.check_box_select);
                    judgeAllSellecttion();
                }
            }

        }

    }

    /**
     * In device mode the start waits for RegisterReader.isSearchable to answer; in log-manager
     * mode it starts at once.
     */
    private void downloadClick() {
        Logger2.info(TAG, "downloadClick,isDownLoading:" + isDownLoading);
        if (isDownLoading) {
            Toast.makeText(LogActionActivity.this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
        } else {
            if (!isLoginornot) {
                RegisterReader.isSearchable(new RegisterReader.BoolCallback() {

                    @Override
                    public void onBoolResult(boolean isSearch) {
                        Logger2.info(TAG, "judgeSearchInit isSearch：" + isSearch);
                        if (isSearch) {
                            // While the device reports search as active, fault, battery, optimizer
                            // and select-all are cleared before starting, leaving only app, full
                            // and PLC. isToastOptSearch lets startDownload skip its own "nothing
                            // checked" toast if nothing remains.
                            if (selAllIsChecked || faultIsChecked || batteryIsChecked || opmIsChecked) {
                                faultIsChecked = false;
                                ivFault.setBackgroundResource(R.drawable.check_box_normal);
                                batteryIsChecked = false;
                                ivBattery.setBackgroundResource(R.drawable.check_box_normal);
                                opmIsChecked = false;
                                ivOpmzital.setBackgroundResource(R.drawable.check_box_normal);
                                selAllIsChecked = false;
                                ivAllSel.setBackgroundResource(R.drawable.check_box_normal);
                                isToastOptSearch = true;
                                Toast.makeText(LogActionActivity.this, R.string.fh_opt_search_cannot_download_log,
                                        Toast.LENGTH_LONG).show();
                                startDownload();
                            } else {
                                startDownload();
                            }
                        } else {
                            startDownload();
                        }
                    }
                });
            } else {
                startDownload();
            }
        }
    }

    private void startDownload() {
        // The test covers fault, battery, app, full and optimizer plus select-all; plcIsChecked
        // alone does not pass it.
        boolean isChecked = (faultIsChecked || batteryIsChecked || appIsChecked || allIsChecked || opmIsChecked
                || selAllIsChecked);
        if (!isChecked && !isDownLoading) {
            if (isToastOptSearch) {
                isToastOptSearch = false;
                return;
            }
            Toast.makeText(LogActionActivity.this, getString(R.string.please_check_log), Toast.LENGTH_SHORT).show();
        } else if (isDownLoading) {
            Toast.makeText(LogActionActivity.this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
        } else {
            // Re-registers the receiver if it was released, except in log-manager mode.
            if (receiver == null && !isLoginornot) {
                initReceiver();
            }
            // Expected file count is zero until a file list arrives, so stray log_content
            // broadcasts are ignored meanwhile.
            progress = 0;
            SolarApplication.getInstance().setLogStop(false);
            SolarApplication.getInstance().setStop(false);
            isDownLoading = true;
            downloadingTip.setVisibility(View.VISIBLE);
            ispressDown = true;
            // Clears every per-session guard, so each selected category can run once in this new
            // session.
            isHaveSu = false;
            isDownplclog = false;
            isDownopmlog = false;
            isDownALLLog = false;
            isDownAppLog = false;
            isDownBatarrylog = false;
            isDownFaultlog = false;
            isUpZip = false;
            isstop = false;
            batteryLogTip.setVisibility(View.GONE);
            batteryTxtProgress.setText("0%");
            faultExportTip.setVisibility(View.GONE);
            tvAPPLog.setVisibility(View.GONE);
            allExportTip.setVisibility(View.GONE);
            plcLogTip.setText("");
            optimizerLogTip.setText("");
            optimizerLog.setText("");
            // 点击开始下载后先检查故障日志是否被选中
            if (faultIsChecked) {
                // Only the first checked category starts here; the rest are chained from
                // completion callbacks in the same order, and the optimizer branch relies on
                // startLoadOptimizerLog to set isDownLoading.
                faltLoadLog();
                isDownLoading = true;
                // 然后检查电池日志
            } else if (batteryIsChecked) {
                startLoadBatteryLog();
                isDownLoading = true;
                // 然后检查app 日志
            } else if (appIsChecked) {
                upCompressAPPLog();
                isDownLoading = true;
                // 然后检查全量日志
            } else if (allIsChecked) {
                allLoadLog();
                isDownLoading = true;
                // 然后检查plc 日志
            } else if (plcIsChecked) {
                startLoadPLCLog();
                isDownLoading = true;

            } else if (opmIsChecked) {
                // 最后优化器日志
                startLoadOptimizerLog();
            } else {
                Toast.makeText(LogActionActivity.this, getString(R.string.please_check_log), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void startLoadOptimizerLog() {
        // Runs once per session. Three-phase machines send the upload request directly; other
        // machines first go through setPlcLogValue, and the "2" handler then starts progress
        // polling or reports failure. readCount starts at zero so the stall counter begins fresh.
        if (!isDownopmlog) {
            setProgressfirt();
            appContainer.setVisibility(View.GONE);
            optimizerContainer.setVisibility(View.VISIBLE);
            optimizerPro.setVisibility(View.VISIBLE);
            optimizerPro.setProgress(0);
            optimizerProgressTxt.setText("0%");
            optimizerLog.setVisibility(View.GONE);
            optimizerLogTip.setVisibility(View.GONE);
            readCount = 0;
            if (mIsThreePhaseMachine) {
                startDownloadPlcLog();
            } else {
                setPlcLogValue();
            }
            isDownopmlog = true;
            isDownLoading = true;
        }
    }

    private void startLoadPLCLog() {
        // Sends request 1095 once per session; its progress arrives as "1099" and its result as
        // "1095", handled by handlePLCProgress and handlePLCUpload.
        if (!isDownplclog) {
            setProgressfirt();
            currentContainer = plcContainer;
            currentPro = plcPro;
            currentProTip = plcLogTip;
            plcContainer.setVisibility(View.VISIBLE);
            plcLog.setVisibility(View.GONE);
            plcPro.setVisibility(View.VISIBLE);
            plcPro.setProgress(0);
            currentContainer = plcContainer;
            plcLogTip.setVisibility(View.GONE);
            downloadingTip.setVisibility(View.VISIBLE);

            Intent intent = new Intent(LogActionActivity.this, ConnectService.class);
            intent.putExtra("TAG", 1095);
            Logger2.info(TAG, "发送了PLC日志上传命令");
            LogActionActivity.this.startService(intent);
            isDownLoading = true;
            isDownplclog = true;
        }
    }

    /**
     * Sets up the shared title bar: the right text opens the log manager and is hidden in
     * log-manager mode, and a null left listener installs a back arrow that asks for confirmation
     * during a download.
     */
    public void initTitle(Activity activity, String title, OnClickListener onRightClickListener,
            OnClickListener onleftclcklistener) {
        ImageView rigthTitle = (ImageView) activity.findViewById(R.id.iv_arrow);
        TextView tvtitle = (TextView) activity.findViewById(R.id.center_text);
        TextView logPlay = (TextView) activity.findViewById(R.id.right_text);
        logPlay.setText(R.string.now_logs);
        logPlay.setTextColor(getResources().getColor(R.color.red));
        try {
            if (intent.getStringExtra("type") != null && "LogManageActivity".equals(intent.getStringExtra("type"))) {
                logPlay.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger2.info(TAG, "getStringExtra error ", e);
        }
        if (onleftclcklistener == null) {
            rigthTitle.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isDownLoading) {
                        showDialog();
                    } else {
                        finish();
                    }
                }
            });
        } else {
            rigthTitle.setOnClickListener(onleftclcklistener);
        }

        tvtitle.setText(title);
        logPlay.setOnClickListener(onRightClickListener);
    }

    private void handleDemo(int message) {

        // Each tick adds 5 and reposts itself after 1 s, so a demo run takes 20 ticks to reach 100
        // and then shows the success text.
        count = count + 5;
        if (message == R.id.all_export) {
            allPro.setProgress(count);
            if (count < 100) {
                allExportTip.setText("");
            }
            allProValue.setText(count + "%");
        } else if (message == R.id.fault_export) {
            faultPro.setProgress(count);
            faultProValue.setText(count + "%");
        }
        if (count < 100) {
            mHandler.sendEmptyMessageDelayed(type, 1000);
        } else {
            count = 0;
            if (type == R.id.all_export) {
                allContainer.setVisibility(View.GONE);
                if (currentProTip.getId() == R.id.all_export) {
                    allExportTip.setText("");
                    if (allPro.getProgress() == 100) {
                        allExportTip.setText(R.string.download_success);
                    }
                }
                currentProTip.setVisibility(View.VISIBLE);
                downloadingTip.setVisibility(View.GONE);
            }

            if (type == R.id.fault_export) {
                faultContainer.setVisibility(View.GONE);
                faultExportTip.setText(R.string.download_success);
                faultExportTip.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Releases the receiver and clears every queued handler message and runnable, including the 10
     * s optimizer polls, so nothing touches views after destruction. Deletes the staging folder
     * and sets the global stop flags.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "退出日志下载页面");
        mActivityDestoried = true;

        if (receiver != null) {
            unregisterReceiver(receiver);

        }
        receiver = null;
        // 移除所有未处理的消息和回调
        mHandler.removeCallbacksAndMessages(null);
        // 当关闭界面的时候，清空log文件
        SolarUtils.deleteRecursively(logPath);
        SolarApplication.getInstance().setLogStop(true);
        SolarApplication.getInstance().setStop(true);

    }

    private AlertDialogBuilder dialod;
    private TextView downloadingTip;

    /**
     * 日志上传回调
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Once the session has ended and no new download runs, every broadcast is ignored.
            if (isstop && !isDownLoading) {
                Logger2.info(TAG, "onReceive return ");
                return;

            }
            firstgetresponsed = true;
            mUtils.reListener();
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            // With special access, each broadcast only refreshes select-all and closes the dialog
            // before the action switch below runs.
            if (SolarUtils.isAccessTypeSpecial()) {
                judgeAllSellecttion();
                closeProgressDialog();
            } else if (action.equals("1128")) {
                plcSettingsStatus = intent.getIntExtra("11280", -10);
                plcRunningsStatus = intent.getIntExtra("11281", -10);
                cnStatus = intent.getIntExtra("11282", -10);
                Logger2.info(TAG, "TAG_READ_LOG_SETTINGS_RESULT plcSettingsStatus " + plcSettingsStatus);
                Logger2.info(TAG, "TAG_READ_LOG_SETTINGS_RESULT plcRunningsStatus " + plcRunningsStatus);
                Logger2.info(TAG, "TAG_READ_LOG_SETTINGS_RESULT cnStatus " + cnStatus);
                // plcSettingsStatus 1 支持,0不支持,-10未读取该值
                // plcRunningsStatus 1 支持，0不支持，-10未读取该值
                if ((mIschineseMachine || mChinaMachineChange)) {
                    // The optimizer row shows only when PLC settings are supported, the running
                    // status is known and non-zero, and at least one optimizer was counted;
                    // battery is never offered on these machines.
                    if (plcSettingsStatus == 1 && (plcRunningsStatus != 0) && (plcRunningsStatus != -10)) {
                        if (mOptimizeNumber > 0) {
                            opRR.setVisibility(View.VISIBLE);

                        } else {
                            opRR.setVisibility(View.GONE);
                        }
                        opmIsChecked = false;
                    } else {
                        plcR.setVisibility(View.GONE);
                        opRR.setVisibility(View.GONE);
                        plcIsChecked = false;
                        opmIsChecked = false;
                    }
                    rlBattery.setVisibility(View.GONE);
                    batteryIsChecked = false;
                }
                // Same optimizer rule as above, but the battery row follows cnStatus: shown and
                // checked at 1, otherwise hidden and unchecked.
                if (mIsEuropeMachine) {// 欧盟机器
                    if (plcSettingsStatus == 1 && plcRunningsStatus != 0 && plcRunningsStatus != -10) {
                        if (mOptimizeNumber > 0) {
                            opRR.setVisibility(View.VISIBLE);

                        } else {
                            opRR.setVisibility(View.GONE);
                        }
                        opmIsChecked = false;
                    } else {
                        plcR.setVisibility(View.GONE);
                        opRR.setVisibility(View.GONE);
                        plcIsChecked = false;
                        opmIsChecked = false;
                    }
                    if (cnStatus != 1) {
                        rlBattery.setVisibility(View.GONE);
                        batteryIsChecked = false;

                    } else {
                        rlBattery.setVisibility(View.VISIBLE);
                        batteryIsChecked = true;
                    }
                }
                // Here the optimizer row depends only on the optimizer count, PLC is never
                // offered, and battery follows cnStatus.
                if (mIsUSmerica) {
                    if (mOptimizeNumber > 0) {
                        opRR.setVisibility(View.VISIBLE);

                    } else {
                        opRR.setVisibility(View.GONE);
                    }
                    opmIsChecked = false;
                    plcR.setVisibility(View.GONE);
                    plcIsChecked = false;
                    if (cnStatus != 1) {
                        rlBattery.setVisibility(View.GONE);
                        batteryIsChecked = false;

                    } else {
                        rlBattery.setVisibility(View.VISIBLE);
                        batteryIsChecked = true;
                    }
                }
                // The optimizer row depends only on the count; PLC and battery rows are hidden.
                if (mIsThreePhaseMachine) {
                    if (mOptimizeNumber > 0) {
                        opRR.setVisibility(View.VISIBLE);

                    } else {
                        opRR.setVisibility(View.GONE);
                    }
                    opmIsChecked = false;
                    plcR.setVisibility(View.GONE);
                    plcIsChecked = false;

                    rlBattery.setVisibility(View.GONE);
                    batteryIsChecked = false;
                }

                // Click listeners are attached to the optimizer row only once it becomes visible.
                if (opRR.getVisibility() == View.VISIBLE) {
                    opRR.setOnClickListener(LogActionActivity.this);
                    ivOpmzital.setOnClickListener(LogActionActivity.this);
                }
                judgeAllSellecttion();
                closeProgressDialog();
            } else if (action.equals("237")) {
                // The optimizer count is read from byte 9 to the end of the reply and needs at
                // least 10 bytes; readData then sends the next capability request whether or not
                // parsing worked.
                ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                if (response != null && response.isResolveOk()) {
                    byte[] values = response.getReceiveMsg();
                    if (values.length >= 10) {
                        mOptimizeNumber = ByteUtils.toInt(Arrays.copyOfRange(values, 9, values.length));
                        Logger2.info(TAG, "Optimize number:" + mOptimizeNumber);
                    }
                }
                readData();

            } else if (!ispressDown) {
                return;
            }

            switch (action) {
            case "log_content":// 下载成功
                // A result arriving before the file list set the expected count is dropped.
                if (progress == 0)
                    return;
                boolean isSuccess = intent.getBooleanExtra("log_content_key", false);
                if (isSuccess) {
                    successCount++;
                    mHandler.sendEmptyMessage(type);
                } else {
                    // After a forced exit, failures are neither counted nor shown.
                    if (forceQuie) {
                        Logger2.info(TAG, "用户强制退出");
                        return;
                    }
                    String msg = intent.getStringExtra("log_error_msg");
                    Logger2.info(TAG, "SendCmdConstants.LOG_FILE_CONTENT msg:" + msg);

                    if (!TextUtils.isEmpty(msg) && !oldMsg.equals(msg)) {
                        Toast.makeText(LogActionActivity.this, msg, Toast.LENGTH_SHORT).show();
                        oldMsg = msg;
                    }
                    failCount++;
                    // This failure is counted but not redrawn, and the completion check below is
                    // skipped for it.
                    if (msg.equals(getString(R.string.log_name_fail))) {

                        Logger2.error(TAG, "日志名字加载错误");
                        return;
                    }
                    Logger2.info(TAG,
                            "下载失败：" + msg + "  " + failCount + "  " + successCount + "  " + progress);
                    mHandler.sendEmptyMessage(type);
                }
                // Completion is reached only when successes plus failures equal the expected
                // count. Example: progress 3 with 2 successes and 1 failure zips; 0 successes and
                // 3 failures take the failure branch.
                if (failCount + successCount == progress) {
                    if (successCount > 0) {
                        // 日志下载完成，开始压缩
                        Logger2.info(TAG, "日志下载成功");
                        // Zipping runs only when the temp download path has non-zero length; its
                        // result callbacks come back on the UI thread to continue the chain.
                        if (new File(AppConfig.tempLogPath).length() > 0) {
                            new Thread(new ZipCompressor(logPath, logNameDiff, new File(AppConfig.tempLogPath),
                                    new ZipCompressor.ZipCallback() {
                                        @Override
                                        public void onSuccess(final String filePath) {
                                            LogActionActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger2.info(TAG, "日志下载成功,压缩成功" + logPath);

                                                    SolarUtils.deleteRecursively(AppConfig.tempLogPath);
                                                    isHaveSu = true;
                                                    // Battery and app continue only while the full log
                                                    // has not started in this session; their start
                                                    // methods refuse a second run themselves.
                                                    if (batteryIsChecked && !isDownALLLog) {
                                                        startLoadBatteryLog();
                                                    } else if (appIsChecked && !isDownALLLog) {
                                                        upCompressAPPLog();

                                                    } else if (allIsChecked && !isDownALLLog) {
                                                        allLoadLog();
                                                        isDownALLLog = true;
                                                    } else if (plcIsChecked && !isDownplclog) {
                                                        startLoadPLCLog();

                                                    } else if (opmIsChecked) {
                                                        // If the optimizer has already run, the chain ends
                                                        // with the final archive instead.
                                                        if (!isDownopmlog) {
                                                            startLoadOptimizerLog();
                                                            isDownopmlog = true;
                                                        } else {
                                                            upCompressLog();
                                                        }
                                                    } else {
                                                        upCompressLog();
                                                        mHandler.sendEmptyMessageDelayed(0, 300);
                                                    }

                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure() {
                                            LogActionActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger2.info(TAG, "日志下载成功,压缩失败:" + logPath);
                                                    if (batteryIsChecked && !isDownALLLog) {
                                                        startLoadBatteryLog();
                                                    } else if (appIsChecked && !isDownALLLog) {
                                                        upCompressAPPLog();
                                                    } else if (allIsChecked && !isDownALLLog) {
                                                        allLoadLog();
                                                        isDownALLLog = true;
                                                    } else if (plcIsChecked && !isDownplclog) {
                                                        startLoadPLCLog();
                                                    } else if (opmIsChecked && !isDownopmlog) {
                                                        startLoadOptimizerLog();
                                                    } else {
                                                        if (isHaveSu) {
                                                            upCompressLog();
                                                        }

                                                        mHandler.sendEmptyMessageDelayed(0, 300);
                                                    }
                                                }
                                            });
                                        }
                                    })).start();
                        }
                        // The success text is shown as soon as all files have answered, before the
                        // zip result is known.
                        currentProTip.setText(R.string.download_success);
                        currentProTip.setVisibility(View.VISIBLE);
                    } else {
                        Logger2.info(TAG, "日志下载失败");
                        currentProTip.setText(R.string.download_fail);

                        // When every file failed, the next category is chosen by each category's
                        // own started flag, and the final archive is built only if an earlier
                        // category produced output.
                        if (batteryIsChecked && !isDownBatarrylog) {
                            startLoadBatteryLog();
                        } else if (appIsChecked && !isDownAppLog) {
                            upCompressAPPLog();
                        } else if (allIsChecked && !isDownALLLog) {
                            allLoadLog();
                            isDownALLLog = true;
                        } else if (plcIsChecked && !isDownplclog) {
                            startLoadPLCLog();
                        } else if (opmIsChecked && !isDownopmlog) {
                            startLoadOptimizerLog();
                        } else {

                            if (isHaveSu) {
                                upCompressLog();
                            }

                            mHandler.sendEmptyMessageDelayed(0, 300);
                        }
                    }
                } else {
                    return;
                }
                break;
            case "log_fileNames":

                final LogFileNames items = (LogFileNames) intent.getSerializableExtra("log_fileNames_data");
                // A missing or failed file list marks the current category as failed and moves on;
                // which chain follows depends on which tip is current (fault continues with
                // battery, app, full, PLC, optimizer; full continues with PLC, optimizer).
                if (items == null || !items.isSuccess()) {
                    currentContainer.setVisibility(View.GONE);
                    currentProTip.setVisibility(View.VISIBLE);
                    currentProTip.setText(R.string.download_fail);
                    if (currentProTip.getId() == R.id.fault_export_tip) {
                        if (batteryIsChecked) {
                            startLoadBatteryLog();
                        } else if (appIsChecked) {
                            upCompressAPPLog();
                        } else if (allIsChecked) {
                            allLoadLog();
                        } else if (plcIsChecked) {
                            startLoadPLCLog();
                        } else if (opmIsChecked) {
                            startLoadOptimizerLog();
                        } else {
                            upCompressLog();
                        }
                    } else if (currentProTip.getId() == R.id.all_export_tip) {
                        if (!allIsChecked) {
                            currentProTip.setText("");
                        }
                        if (plcIsChecked) {
                            startLoadPLCLog();
                        } else if (opmIsChecked) {
                            startLoadOptimizerLog();
                        } else {
                            upCompressLog();
                        }
                    }
                    Logger2.info(TAG, "日志名字加载出错");
                    // The toast text comes from the error bytes through ErrorToast when present,
                    // else a generic failure text.
                    byte[] values = intent.getByteArrayExtra("value");
                    if (values == null || values.length == 0) {
                        Toast.makeText(LogActionActivity.this, R.string.log_down_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = ErrorToast.getErrMessage(values);
                        Toast.makeText(LogActionActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                Logger2.info(TAG, "LogItems:" + items.toString());
                List<LogEntry> logItems = items.getLogItems();
                List<LogEntry> removedUnusedLog = removeUnusedLog(logItems);
                // The filtered list size becomes the expected file count; an empty list returns
                // without requesting any file.
                progress = removedUnusedLog.size();
                if (progress == 0)
                    return;
                Logger2.info(TAG, "progress:" + progress);
                Intent service = new Intent(LogActionActivity.this, ConnectService.class);
                service.putExtra("TAG", 26);
                Bundle bundle = new Bundle();
                // Request 26 carries the filtered entries, and the service answers with one
                // log_content broadcast per file.
                bundle.putSerializable("download_log_Items", (Serializable) removedUnusedLog);
                service.putExtras(bundle);
                LogActionActivity.this.startService(service);
                isDownLoading = true;
                break;
            case "log_battery_start":
                // The bar is set to 100 before the outcome is checked, so upCompressLog later
                // reports battery as a success unless a failure tip already shows.
                batteryPro.setProgress(100);
                final boolean isok = intent.getBooleanExtra("REQ_TYPE", false);
                // On failure the tip shows the error and showTip may add a firmware-support toast;
                // the chain continues with app, full, PLC, optimizer, or builds the archive only
                // if something succeeded.
                if (!isok) {
                    batteryContainer.setVisibility(View.GONE);
                    if (isDownBatarrylog) {
                        batteryLogTip.setText(R.string.download_fail);
                        showTip();
                        batteryLogTip.setVisibility(View.VISIBLE);
                    }
                    if (appIsChecked) {
                        upCompressAPPLog();
                    } else if (allIsChecked) {
                        allLoadLog();
                    } else if (plcIsChecked) {
                        startLoadPLCLog();
                    } else if (opmIsChecked) {
                        startLoadOptimizerLog();
                    } else {
                        if (isHaveSu) {
                            upCompressLog();
                        }

                    }
                    return;
                }
                byte[] dataValues = intent.getByteArrayExtra("log_fileNames_data");
                // Reply layout as read here: the serial number is taken from bytes 8 to 12, and
                // records start at byte 40, each 56 bytes long.
                Logger2.info(TAG, "serialNumber" + ByteUtils.bytesToLong(Arrays.copyOfRange(dataValues, 8, 12)));
                byte[] body = Arrays.copyOfRange(dataValues, 40, dataValues.length);
                Logger2.info(TAG, "Arrays.copyOfRange  body" + body.length + ":" + Arrays.toString(body));
                // A trailing partial record is dropped. Example: 600 bytes of reply give 560 body
                // bytes and 10 records; an empty body gives 0 records and a CSV with only the
                // header lines.
                listNum = body.length / 56;
                List<BatteryLogInfo> batteryLogRecords = new ArrayList<BatteryLogInfo>();
                Logger2.info("-----------AS", "----1");
                for (int i = 0; i < listNum; i++) {
                    // Progress in hundredths; each record also posts message 1 with a 100 ms
                    // delay, which redraws the battery bar from this field.
                    batterypercent = 10000 / listNum * i;
                    mHandler.sendEmptyMessageDelayed(1, 100);
                    BatteryLogInfo batteryLogRecord = new BatteryLogInfo();
                    byte[] item = Arrays.copyOfRange(body, i * 56, 56 * i + 56);
                    long time = ByteUtils.bytesToLong(Arrays.copyOfRange(item, 0, 4));
                    batteryLogRecord.setTimestamp(time);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Subtracting the zone's raw offset cancels the offset that formatting adds,
                    // so the stored seconds print unchanged as wall-clock time. Example: 3600
                    // prints as 01:00:00 on the epoch day in a zone without daylight saving.
                    Date date = new Date(time * 1000 - TimeZone.getDefault().getRawOffset());
                    Logger2.info(TAG, "time" + (time * 1000 - TimeZone.getDefault().getRawOffset()));
                    batteryLogRecord.setTimes(format.format(date) + "");
                    int id = ByteUtils.toShort(Arrays.copyOfRange(item, 4, 6), 0);
                    batteryLogRecord.setGuzhangId(id + "");
                    int versionType = ByteUtils.toShort(Arrays.copyOfRange(item, 6, 8), 0);

                    batteryLogRecord.setGuzhangNum(versionType + "");
                    int state = ByteUtils.toShort(Arrays.copyOfRange(item, 8, 10), 0);
                    String batteryStatus;
                    // Unknown state codes fall back to the offline text, like code 0.
                    switch (state) {
                    case 0:
                        batteryStatus = getString(R.string.offline);
                        break;
                    case 1:
                        batteryStatus = getString(R.string.daiji);
                        break;
                    case 2:
                        batteryStatus = getString(R.string.yunxing);
                        break;
                    case 3:
                        batteryStatus = getString(R.string.guzhang);
                        break;
                    case 4:
                        batteryStatus = getString(R.string.xiumian);
                        break;
                    default:
                        batteryStatus = getString(R.string.offline);
                        break;
                    }
                    batteryLogRecord.setBatteryStatus(batteryStatus);
                    // Scaled values are stored in tenths and shown with one decimal and a unit.
                    // Example: 523 becomes "52.3V".
                    int cublv = ByteUtils.toShort(Arrays.copyOfRange(item, 10, 12), 0);
                    batteryLogRecord.setBatteryRate(cublv / 10f + "V");
                    int cublz = ByteUtils.toShort(Arrays.copyOfRange(item, 12, 14), 0);
                    batteryLogRecord.setBatteryRate2(cublz / 10f + "V");
                    int cubtlv = ByteUtils.toShort(Arrays.copyOfRange(item, 14, 16), 0);
                    batteryLogRecord.setBatteryRate3(cubtlv / 10f + "V");
                    int cubtlz = ByteUtils.toShort(Arrays.copyOfRange(item, 16, 18), 0);
                    batteryLogRecord.setBatteryElec(cubtlz / 10f + "A");
                    int soc = ByteUtils.toShort(Arrays.copyOfRange(item, 18, 20), 0);
                    batteryLogRecord.setSoc(soc / 10f + "%");
                    int soh = ByteUtils.toShort(Arrays.copyOfRange(item, 20, 22), 0);
                    batteryLogRecord.setSoh(soh / 10f + "%");
                    int chag = ByteUtils.toShort(Arrays.copyOfRange(item, 22, 24), 0);
                    batteryLogRecord.setChongdian1(chag + "W");
                    // The charge/discharge power is the only 4-byte field in a record, at bytes 24
                    // to 28. Every field after it starts two bytes later than a 2-byte layout would
                    // put it.
                    long rtng = ByteUtils.bytesToLong(Arrays.copyOfRange(item, 24, 28));
                    batteryLogRecord.setChongdian3(rtng + "W");
                    int disch = ByteUtils.toShort(Arrays.copyOfRange(item, 28, 30), 0);
                    batteryLogRecord.setChongdian2(disch + "W");
                    int iowStDrg = ByteUtils.toShort(Arrays.copyOfRange(item, 30, 32), 0);
                    batteryLogRecord.setWendu1(iowStDrg / 10f + "°C");
                    int pile1 = ByteUtils.toShort(Arrays.copyOfRange(item, 32, 34), 0);
                    batteryLogRecord.setWendu2(pile1 / 10f + "℃");
                    int pileRtm = ByteUtils.toShort(Arrays.copyOfRange(item, 34, 36), 0);
                    batteryLogRecord.setWendu3(pileRtm / 10f + "℃");
                    int volMin = ByteUtils.toShort(Arrays.copyOfRange(item, 36, 38), 0);
                    batteryLogRecord.setDeadUp(volMin / 10f + "V");
                    int volMax = ByteUtils.toShort(Arrays.copyOfRange(item, 38, 40), 0);
                    batteryLogRecord.setDeadDown(volMax / 10f + "V");

                    Logger2.info(TAG, "BatteryLogInfo" + batteryLogRecord.toString());
                    batteryLogRecords.add(batteryLogRecord);
                }
                // The header line's power field is written as 0, then the CSV is zipped on a
                // background thread.
                writeToCsv(batteryLogRecords, 0);
                zipFile();
                break;
            case "connect_fail_msg_action":
                Logger2.info(TAG, "GlobalConstants.CONNECT_FAIL_MSG_ACTION");
                initDownLoadData();
                Toast.makeText(LogActionActivity.this, R.string.connect_inverter_fail, Toast.LENGTH_SHORT).show();
                Logger2.info(TAG, "日志下载失败 type:" + type);
                // A lost connection marks the current category as failed and continues; battery
                // follows only when the fault tip was current.
                currentContainer.setVisibility(View.GONE);
                Logger2.info(TAG, "日志下载失败");
                currentProTip.setVisibility(View.VISIBLE);
                currentProTip.setText(R.string.download_fail);
                Logger2.info(TAG, "start next load");
                if (batteryIsChecked && currentProTip.getId() == R.id.fault_export_tip) {
                    startLoadBatteryLog();
                } else if (appIsChecked && !isDownAppLog) {
                    upCompressAPPLog();
                } else if (allIsChecked && !isDownALLLog) {
                    allLoadLog();
                } else if (plcIsChecked) {
                    startLoadPLCLog();
                } else if (opmIsChecked) {
                    startLoadOptimizerLog();
                } else {
                    upCompressLog();
                }
                currentProTip.setVisibility(View.VISIBLE);
                break;
            case "1095":
                handlePLCUpload(intent);

                break;
            case "1099":
                handlePLCProgress(intent);

                break;
            case "1096":
                handleOptimizerUpload(intent);

                break;
            case "1100":

                handleOptimizerProgress(intent);

                break;
            case "fileStartCommandFail":
                break;
            case "child_progress":
                // Adds the current file's transferred fraction to the counts and redraws through
                // the current type's branch.
                childProgress = intent.getFloatExtra("child_progress_value", 0f);
                mHandler.sendEmptyMessage(type);
                break;
            case "73":
                ReadSingleRegisterResponse versionResponse = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                if (versionResponse != null && versionResponse.isResolveOk()) {
                    byte[] versionCodeByte = versionResponse.getValue();
                    if (versionCodeByte != null) {
                        try {
                            // The firmware version text, kept in vesionCode for showTip's check
                            // after a battery failure.
                            vesionCode = new String(versionCodeByte, "ascii");
                            Logger2.info(TAG, "vesionCode:" + vesionCode);
                        } catch (Exception e) {
                            Logger2.info(TAG, "BroadcastReceiver", e);
                        }
                    }
                }
                break;
            case "198": {
                // Poll result for the optimizer upload; a missing reply or missing bytes count as
                // a failed upload.
                ReadSingleRegisterResponse progressResponse = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                if (progressResponse == null) {
                    Logger2.info(TAG, "Response is null and start download log.");
                    optimizerUploadFailed();
                    return;
                }
                if (progressResponse.getReceiveMsg() == null) {
                    Logger2.info(TAG, "Response receive msg is null and start download log.");
                    optimizerUploadFailed();
                    return;
                }
                Logger2.info(TAG, "Read plc progress " + plcReadProgress + ",readCount:" + readCount);
                if (progressResponse.isResolveOk()) {
                    // The progress value comes from byte 9 onward; the bar shows 20% of it,
                    // leaving 20 to 100 for handleOptimizerProgress during the transfer.
                    int plcProgress = ByteUtils.toInt(Arrays.copyOfRange(progressResponse.getReceiveMsg(), 9,
                            progressResponse.getReceiveMsg().length));
                    Logger2.info(TAG, "Response plc progress:" + plcProgress);
                    optimizerPro.setProgress((int) (plcProgress * 0.2));
                    optimizerProgressTxt.setText((int) (plcProgress * 0.2) + "%");
                    // readCount counts consecutive polls without change. Example: six unchanged
                    // polls 10 s apart fail the upload after about a minute.
                    if (plcProgress == plcReadProgress) {
                        readCount++;
                    } else {
                        plcReadProgress = plcProgress;
                        readCount = 0;
                    }
                } else {
                    readCount++;
                    Logger2.info(TAG, "readCount :" + readCount);
                }
                if (100 == plcReadProgress) {
                    Logger2.info(TAG, "startDownloadPlcLog for plc progress " + plcReadProgress + ",readCount:"
                            + readCount);
                    startDownloadPlcLog();
                    return;
                }
                if (6 <= readCount) {
                    Logger2.info(TAG, "startDownloadPlcLog failed for readCount " + readCount + ",plcReadProgress:"
                            + plcReadProgress);
                    optimizerUploadFailed();
                    return;
                }
                // Any pending poll is removed first, so only one poll is queued at a time.
                mHandler.removeMessages(PLC_LOG_PROGRESS);
                mHandler.sendEmptyMessageDelayed(PLC_LOG_PROGRESS, 10000);
                break;
            }
            case "2":
                ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                // A good reply starts progress polling; a bad one goes through
                // handleOptimizerUpload's failure path with the reply attached, so its error text
                // can be shown.
                if (response != null && response.isResolveOk()) {
                    readPlcLogProgress();
                } else {
                    Intent uploadIntent = new Intent("1096");
                    uploadIntent.putExtra("log_content_key", false);
                    uploadIntent.putExtra("log_error_msg", "");
                    uploadIntent.putExtra("RESPONSE", response);
                    handleOptimizerUpload(uploadIntent);
                }
                break;

            case "write_expert_result":
                // A successful write triggers a new optimizer count read; the page then closes
                // whatever the result.
                boolean state = intent.getBooleanExtra("write_expert_result_key", false);
                if (state) {
                    readOpmtizerNumber();
                }
                // 继续执行下面的关闭页面逻辑
            case "upstopfiles":
                Logger2.info(TAG, "receive upstopfiles");
                closeProgressDialog();
                finish();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Handles the optimizer upload result, whether broadcast by the service or built locally by
     * the "2" handler and optimizerUploadFailed; failure and success both end in upCompressLog,
     * except for a forced exit or the name-load error text.
     */
    private void handleOptimizerUpload(Intent intent) {
        boolean isok;
        try {
            isok = intent.getBooleanExtra("log_content_key", false);
        } catch (Exception e) {
            Logger2.info(TAG, "handleOptimizerUpload", e);
            isok = false;
        }

        if (!isok) {
            // After the user confirmed leaving, a failure closes the dialog and the page 2 s later
            // instead of being reported.
            if (forceQuie) {
                batteryLogTip.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        LogActionActivity.this.finish();
                    }
                }, 2000);
                return;
            }
            String msg = null;
            ReadSingleRegisterResponse response = null;
            try {
                if (null != intent) {
                    msg = intent.getStringExtra("log_error_msg");
                    response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                } else {
                    Logger2.info(TAG, "NullPointerException happened to intent");
                }
            } catch (Exception e) {
                Logger2.info(TAG, "intent", e);
                response = null;
            }
            if (!TextUtils.isEmpty(msg) && !oldMsg.equals(msg)) {
                Toast.makeText(LogActionActivity.this, msg, Toast.LENGTH_SHORT).show();
                oldMsg = msg;
            }

            // The name-load error returns without marking failure or building the archive.
            if (msg != null && msg.equals(getString(R.string.log_name_fail))) {
                return;
            } else {
                if (msg != null) {
                    Logger2.info(TAG, "下载失败：" + msg);
                }
            }
            optimizerContainer.setVisibility(View.GONE);
            optimizerLogTip.setText(R.string.download_fail);
            optimizerLogTip.setVisibility(View.VISIBLE);

            // Without a reply, a hint about optimizer access is shown; otherwise the device's
            // error text is decoded from the reply bytes.
            if (response == null) {
                Toast.makeText(LogActionActivity.this, R.string.check_opt_access, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(LogActionActivity.this, ErrorToast.getErrMessage(response.getReceiveMsg()),
                        Toast.LENGTH_SHORT).show();
            }

            upCompressLog();
        } else {
            isHaveSu = true;
            // The staged upload is zipped as "OptimizerLog"; both outcomes delete the temp data
            // and then build the final archive.
            if (new File(AppConfig.tempLogPath).length() > 0) {
                new Thread(new ZipCompressor(logPath, "OptimizerLog", new File(AppConfig.tempLogPath),
                        new ZipCompressor.ZipCallback() {
                            @Override
                            public void onSuccess(final String filePath) {
                                LogActionActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        optimizerPro.setProgress(100);
                                        optimizerProgressTxt.setText("100%");
                                        // The success text replaces the bar 200 ms after it
                                        // reaches 100%, so 100% is visible briefly.
                                        mHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                optimizerContainer.setVisibility(View.GONE);
                                                optimizerLogTip.setText(R.string.download_success);
                                                optimizerLogTip.setVisibility(View.VISIBLE);
                                                optimizerLog.setVisibility(View.GONE);
                                            }
                                        }, 200);

                                        Logger2.info(TAG, "日志下载成功,压缩成功" + LOG_PATH);
                                        SolarUtils.deleteRecursively(AppConfig.tempLogPath);
                                        upCompressLog();
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                LogActionActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger2.info(TAG, "日志下载成功,压缩失败:" + LOG_PATH);
                                        Toast.makeText(SolarApplication.getContext(), R.string.compress_fail,
                                                Toast.LENGTH_SHORT).show();
                                        SolarUtils.deleteRecursively(AppConfig.tempLogPath);
                                        upCompressLog();
                                    }
                                });
                            }
                        })).start();
            }
        }
    }

    /**
     * Handles the PLC upload result; both branches clear isDownplclog, and success or failure
     * continues with the optimizer if selected, else the final archive.
     */
    private void handlePLCUpload(Intent intent) {
        boolean isok;
        try {
            isok = intent.getBooleanExtra("log_content_key", false);
        } catch (Exception e) {
            Logger2.error(TAG, "isok exception");
            isok = false;
        }
        if (!isok) {
            if (forceQuie) {
                batteryLogTip.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        LogActionActivity.this.finish();
                    }
                }, 2000);
                return;
            }
            String msg = null;
            try {
                msg = intent.getStringExtra("log_error_msg");
            } catch (Exception e) {
                Logger2.info(TAG, "getStringExtra error ", e);
            }
            if (!TextUtils.isEmpty(msg)) {
                if (!oldMsg.equals(msg)) {
                    Toast.makeText(LogActionActivity.this, msg, Toast.LENGTH_SHORT).show();
                    oldMsg = msg;
                }

            } else {
                Toast.makeText(LogActionActivity.this, R.string.log_down_fail, Toast.LENGTH_SHORT).show();
            }
            if (msg != null && msg.equals(getString(R.string.log_name_fail))) {
                return;
            } else {
                Logger2.info(TAG, "下载失败：" + msg);
                plcContainer.setVisibility(View.GONE);
                plcLogTip.setText(R.string.download_fail);
                plcLogTip.setVisibility(View.VISIBLE);
                isDownplclog = false;
                if (opmIsChecked) {
                    startLoadOptimizerLog();
                } else {
                    upCompressLog();

                }
            }
        } else {
            plcContainer.setVisibility(View.GONE);
            plcLogTip.setText(R.string.download_success);
            plcLogTip.setVisibility(View.VISIBLE);
            plcLog.setVisibility(View.GONE);
            isDownplclog = false;
            isHaveSu = true;
            // 日志下载完成，开始压缩
            String esn = PreferencesUtils.getInstance().getString("inverter_esn");
            // The PLC zip is named with the stored device serial followed by "Plc_Log"; the zip
            // outcome only affects the toast, since both paths continue the chain.
            if (new File(AppConfig.tempLogPath).length() > 0) {
                new Thread(new ZipCompressor(logPath, esn + "Plc_Log", new File(AppConfig.tempLogPath),
                        new ZipCompressor.ZipCallback() {
                            @Override
                            public void onSuccess(final String filePath) {
                                LogActionActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger2.info(TAG, "日志下载成功,压缩成功" + LOG_PATH);
                                        if (opmIsChecked) {
                                            startLoadOptimizerLog();
                                        } else {
                                            upCompressLog();

                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                LogActionActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger2.info(TAG, "日志下载成功,压缩失败:" + LOG_PATH);
                                        Toast.makeText(SolarApplication.getContext(), R.string.compress_fail,
                                                Toast.LENGTH_SHORT).show();
                                        if (opmIsChecked) {
                                            startLoadOptimizerLog();
                                        } else {
                                            upCompressLog();

                                        }
                                    }
                                });
                            }
                        })).start();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The progress dialog is closed whenever the page stops being visible.
        this.closeProgressDialog();

    }

    // 处理优化器下载进度
    private void handleOptimizerProgress(Intent intent) {
        // Transfer fraction from 0 to 1 mapped onto 20..100, after the 0..20 preparation phase.
        // Example: 0.5 shows 60%.
        float plcProgress = 0;
        try {
            plcProgress = intent.getFloatExtra("1100", 0f);
        } catch (Exception e) {
            Logger2.info(TAG, "getFloatExtra error", e);
        }
        Logger2.info(TAG, "handlePLC :" + plcProgress);
        optimizerPro.setProgress((int) (20 + plcProgress * 80));
        optimizerProgressTxt.setText((int) (20 + plcProgress * 80) + "%");
    }

    // 处理PLC下载进度
    private void handlePLCProgress(Intent intent) {
        // Fraction from 0 to 1 shown as a whole percent. Example: 0.375 shows 37%.
        float plcProgress = 0;
        try {
            plcProgress = intent.getFloatExtra("1099", 0f);
        } catch (Exception e) {
            Logger2.info(TAG, "getFloatExtra error ", e);
        }
        Logger2.info(TAG, "handlePLC :" + plcProgress);
        plcPro.setProgress((int) (plcProgress * 100));
        plcTxtProgressTxt.setText((int) (plcProgress * 100) + "%");
    }

    /**
     * Zips the battery CSV as "Battery_log"; both outcomes set the bar to 100 via message 2, mark
     * the session as having output and continue with app, full, PLC, optimizer, else the final
     * archive.
     */
    private void zipFile() {
        new Thread(new ZipCompressor(logPath, "Battery_log", new File(AppConfig.tempLogPath),
                new ZipCompressor.ZipCallback() {
            @Override
            public void onSuccess(final String filePath) {
                LogActionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.info(TAG, "日志下载成功,压缩成功" + logPath);

                        SolarUtils.deleteRecursively(AppConfig.tempLogPath);
                        mHandler.sendEmptyMessageDelayed(2, 100);
                        batteryContainer.setVisibility(View.GONE);
                        batteryLogTip.setVisibility(View.VISIBLE);
                        Logger2.info("-----------AS", "----2");
                        isHaveSu = true;
                        if (appIsChecked) {
                            upCompressAPPLog();
                        } else if (allIsChecked) {
                            allLoadLog();
                        } else if (plcIsChecked) {
                            startLoadPLCLog();
                        } else if (opmIsChecked) {
                            startLoadOptimizerLog();
                        } else {
                            upCompressLog();
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                LogActionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.info(TAG, "日志下载成功,压缩失败:" + logPath);
                        Toast.makeText(SolarApplication.getContext(), R.string.compress_fail, Toast.LENGTH_SHORT).show();

                        mHandler.sendEmptyMessageDelayed(2, 100);
                        batteryContainer.setVisibility(View.GONE);
                        batteryLogTip.setVisibility(View.VISIBLE);
                        Logger2.info("-----------AS", "----2");
                        isHaveSu = true;
                        if (appIsChecked) {
                            upCompressAPPLog();
                        } else if (allIsChecked) {
                            allLoadLog();
                        } else if (plcIsChecked) {
                            startLoadPLCLog();
                        } else if (opmIsChecked) {
                            startLoadOptimizerLog();
                        } else {
                            upCompressLog();

                        }
                    }
                });
            }
        })).start();
    }

    private String[] titles;

    /**
     * Sorts the records by timestamp in place first, so rows run from oldest to newest whatever
     * order the device sent.
     */
    public void writeToCsv(List<BatteryLogInfo> batteryLog, int power) {
        Collections.sort(batteryLog, new BatteryLogTimeComparator());
        OutputStreamWriter osw = null;
        try {
            // Writes into AppConfig.tempLogPath, which zipFile then compresses; the file is
            // overwritten on each run.
            osw = new OutputStreamWriter(new FileOutputStream(new File(AppConfig.tempLogPath + "/battery.csv")),
                    "utf-8");
            // A UTF-8 byte-order mark lets spreadsheet programs detect the encoding of the
            // non-ASCII headers.
            osw.write('\ufeff');
            osw.write(getString(R.string.dianchi));
            osw.write(",");
            osw.write(Integer.toString(power));
            osw.write("\r\n");
            // Each header is followed by a comma, so the header line ends with a trailing empty
            // column.
            for (String title : titles) {
                osw.write(title);
                osw.write(",");
            }
            osw.write("\r\n");
            for (int j = 0; j < batteryLog.size(); j++) {
                // Rows are numbered from 1 in sorted order; every field is written as stored, with
                // no quoting, and lines end in CRLF.
                osw.write(Integer.toString(j + 1));
                osw.write(",");
                osw.write(batteryLog.get(j).getTimes());
                osw.write(",");
                osw.write(batteryLog.get(j).getGuzhangId());
                osw.write(",");
                osw.write(batteryLog.get(j).getGuzhangNum());
                osw.write(",");
                osw.write(batteryLog.get(j).getBatteryStatus());
                osw.write(",");
                osw.write(batteryLog.get(j).getBatteryRate());
                osw.write(",");
                osw.write(batteryLog.get(j).getBatteryRate2());
                osw.write(",");
                osw.write(batteryLog.get(j).getBatteryRate3());
                osw.write(",");
                osw.write(batteryLog.get(j).getBatteryElec());
                osw.write(",");
                osw.write(batteryLog.get(j).getSoc());
                osw.write(",");
                osw.write(batteryLog.get(j).getSoh());
                osw.write(",");
                osw.write(batteryLog.get(j).getChongdian1());
                osw.write(",");
                osw.write(batteryLog.get(j).getChongdian3());
                osw.write(",");
                osw.write(batteryLog.get(j).getChongdian2());
                osw.write(",");
                osw.write(batteryLog.get(j).getWendu1());
                osw.write(",");
                osw.write(batteryLog.get(j).getWendu2());
                osw.write(",");
                osw.write(batteryLog.get(j).getWendu3());
                osw.write(",");
                osw.write(batteryLog.get(j).getDeadUp());
                osw.write(",");
                osw.write(batteryLog.get(j).getDeadDown());
                osw.write("\r\n");
            }
            osw.flush();
        } catch (UnsupportedEncodingException e) {
            Logger2.info(TAG, "UnsupportedEncodingException msg = " + e.getMessage(), e);
        } catch (FileNotFoundException e) {
            Logger2.info(TAG, "FileNotFoundException msg = " + e.getMessage(), e);
        } catch (IOException e) {
            // Write errors are only logged, so a partial CSV may still be zipped; closing in
            // finally releases the file either way.
            Logger2.info(TAG, "IOException msg = " + e.getMessage(), e);
        } finally {
            if (null != osw) {
                try {
                    osw.close();
                } catch (Exception e) {
                    Logger2.info(TAG, " msg = " + e.getMessage(), e);
                }
            }
        }
    }

    private boolean isUpZip;
    private String vesionCode;
    private int batterypercent;
    private int count;

    /**
     * Warns that battery logs are unsupported when the firmware version lacks "spc" or its number
     * after "spc" (cut at the first "b") is below 306. Example: "xspc310b2" gives 310 and no
     * toast. With no version read, it does nothing.
     */
    public void showTip() {
        if (vesionCode == null) {
            return;
        }
        // vesionCode itself is lowercased, so later calls see the lowercased text.
        vesionCode = vesionCode.toLowerCase(Locale.ENGLISH);
        if (vesionCode.indexOf("spc") != -1) {
            String v = vesionCode.split("spc")[1];
            if (v.indexOf("b") != -1) {
                v = v.split("b")[0];
            }
            int v2 = Integer.parseInt(v);

            if (v2 < 306) {
                Toast.makeText(LogActionActivity.this, R.string.inverter_not_support, Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(LogActionActivity.this, R.string.inverter_not_support, Toast.LENGTH_SHORT).show();
        }

    }

    public void upCompressAPPLog() {
        // Runs once per session; the app views become current so handlers and failures target the
        // app row.
        if (isDownAppLog) {

            return;
        } else {
            setProgressfirt();
            Logger2.info(TAG, "upCompressAPPLog");
            currentContainer = appContainer;
            currentProTip = tvAPPLog;
            currentProValue = appProValue;
            allExportTip.setText("");
            currentContainer.setVisibility(View.VISIBLE);
            appPro.setProgress(0);
            appProValue.setText("0%");
            appProValue.setVisibility(View.VISIBLE);
            batterypercent = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    type = R.id.app_export;
                    // The copy runs on a background thread and reports progress through message 1
                    // and the batterypercent field.
                    List<String> listPaht = SolarUtils.listFiles(LOG_PATH_APP_LOG, "txt", false);
                    Message msg = null;
                    try {
                        // Files are kept when the number before the first "_" in their name
                        // exceeds the yyyyMMdd value for one month ago, so only the last month of
                        // logs is copied.
                        int lastmouth = getLastMouth();
                        // With no app logs at all, 100 is posted at once and upAPPlog zips an
                        // empty folder.
                        if (listPaht == null || listPaht.size() == 0) {
                            batterypercent = 100;
                            msg = new Message();
                            msg.what = 1;
                            msg.obj = batterypercent;
                            mHandler.sendMessageDelayed(msg, 50);
                        }
                        if (listPaht != null) {
                            for (int i = 0; i < listPaht.size(); i++) {
                                // Stops copying once the page has been destroyed.
                                if (mActivityDestoried) {
                                    break;
                                }
                                String src = new File(listPaht.get(i)).getName();
                                if (src.contains("_")) {
                                    String mouth = src.split("_")[0];
                                    if (Integer.parseInt(mouth) > lastmouth) {
                                        Logger2.info("-----------AS", "----3");
                                        Logger2.copyFile(listPaht.get(i),
                                                LOG_PATH_APP_LOG_TEMP + File.separator + src, true);
                                        if (i < listPaht.size() - 1) {
                                            // Integer division sets the step. Example: 3 files
                                            // post 0 and 33, and the last one posts 100; with 150
                                            // files, 100 / 150 is 0, so the bar stays at 0 until
                                            // the last file.
                                            batterypercent = 100 / listPaht.size() * i;
                                            msg = new Message();
                                            msg.what = 1;
                                            msg.obj = batterypercent;
                                            mHandler.sendMessageDelayed(msg, 50);
                                        } else {
                                            batterypercent = 100;
                                            msg = new Message();
                                            msg.what = 1;
                                            msg.obj = batterypercent;
                                            mHandler.sendMessageDelayed(msg, 50);
                                        }
                                    } else {
                                        if (i < listPaht.size() - 1) {
                                            batterypercent = 100 / listPaht.size() * i;
                                            msg = new Message();
                                            msg.what = 1;
                                            msg.obj = batterypercent;
                                            mHandler.sendMessageDelayed(msg, 50);
                                        } else {
                                            batterypercent = 100;
                                            msg = new Message();
                                            msg.what = 1;
                                            msg.obj = batterypercent;
                                            mHandler.sendMessageDelayed(msg, 50);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error(TAG, "upCompressAPPLog exception");

                    }
                }
            }).start();
            // Both flags are set on the caller's thread right after the copy thread starts, so a
            // second call returns immediately.
            isDownAppLog = true;
            isDownLoading = true;
        }

    }

    /**
     * Zips the copied app logs as "APPLog"; success deletes the copies and continues with full,
     * PLC, optimizer or the final archive, while failure hands off to the APPLOG_FAILLED handler
     * branch.
     */
    private void upAPPlog() {
        appContainer.setVisibility(View.VISIBLE);
        new Thread(new ZipCompressor(logPath, "APPLog", new File(LOG_PATH_APP_LOG_TEMP),
                new ZipCompressor.ZipCallback() {
            @Override
            public void onSuccess(final String filePath) {
                LogActionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDownAppLog = true;
                        mHandler.sendEmptyMessage(APPLOG_FINISHIED);
                        appProValue.setText("100%");
                        appPro.setProgress(100);
                        Logger2.info(TAG, "APP日志下载成功,压缩成功" + logPath);
                        SolarUtils.deleteRecursively(LOG_PATH_APP_LOG_TEMP);
                        // The success text replaces the bar after 200 ms, so the 100% value is
                        // visible briefly.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                appContainer.setVisibility(View.GONE);
                                tvAPPLog.setVisibility(View.VISIBLE);
                                tvAPPLog.setText(R.string.download_success);
                            }
                        }, 200);
                        if (allIsChecked) {
                            allLoadLog();

                        } else if (plcIsChecked) {
                            startLoadPLCLog();
                        } else if (opmIsChecked) {
                            startLoadOptimizerLog();
                        } else {
                            upCompressLog();
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                LogActionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(APPLOG_FAILLED);
                        Logger2.info(TAG, "APP日志下载成功,压缩失败:" + logPath);
                        appContainer.setVisibility(View.GONE);
                        tvAPPLog.setText(R.string.download_fail);
                        // The app flag is cleared on failure, so the app download may be started
                        // again in this session.
                        isDownAppLog = false;
                    }
                });
            }
        })).start();
    }

    /**
     * Gives every checked category still without a result a final tip: a bar below 100 counts as
     * failed, at 100 as succeeded (the optimizer gets only the failure case). It then bundles
     * logPath once per session.
     */
    private void upCompressLog() {
        // 所有下载完成，开始压缩
        if (allIsChecked) {
            allExportTip.setVisibility(View.VISIBLE);
        }
        faultContainer.setVisibility(View.GONE);
        if (faultIsChecked) {
            // A tip already visible with text is left alone, so earlier results are not
            // overwritten.
            if (faultExportTip.getVisibility() != View.VISIBLE || faultExportTip.getText().toString().equals("")) {
                faultExportTip.setVisibility(View.VISIBLE);
                if (faultPro.getProgress() < 100) {
                    faultExportTip.setText(R.string.download_fail);
                }
                if (faultPro.getProgress() == 100) {
                    faultExportTip.setText(R.string.download_success);
                }
            }

        }
        batteryContainer.setVisibility(View.GONE);
        if (batteryIsChecked) {
            if (batteryLogTip.getVisibility() != View.VISIBLE || batteryLogTip.getText().toString().equals("")) {
                batteryLogTip.setVisibility(View.VISIBLE);
                if (batteryPro.getProgress() < 100) {
                    batteryLogTip.setText(R.string.download_fail);
                }
                if (batteryPro.getProgress() == 100) {
                    batteryLogTip.setText(R.string.download_success);
                }
            }

        }
        plcContainer.setVisibility(View.GONE);
        if (plcIsChecked) {
            if (plcLogTip.getVisibility() != View.VISIBLE || plcLogTip.getText().toString().equals("")) {
                plcLogTip.setVisibility(View.VISIBLE);

                if (plcPro.getProgress() < 100) {
                    plcLogTip.setText(R.string.download_fail);
                }

                if (plcPro.getProgress() == 100) {
                    plcLogTip.setText(R.string.download_success);
                }
            }

        }
        if (opmIsChecked) {
            if (optimizerLogTip.getVisibility() != View.VISIBLE || optimizerLogTip.getText().toString().equals("")) {
                optimizerLogTip.setVisibility(View.VISIBLE);

                if (optimizerPro.getProgress() < 100) {
                    optimizerLogTip.setText(R.string.download_fail);
                }
            }

        }
        // isUpZip lets only the first call per session build the archive, although several chains
        // may end here.
        if (!isUpZip) {
            String esn = PreferencesUtils.getInstance().getString("inverter_esn");
            // Without a stored serial the name starts with "App"; log-manager mode always uses
            // "APP_" plus the time.
            if (esn == null || "".equals(esn)) {
                esn = "App";
            }
            isUpZip = true;
            String newName = "";
            if (!isLoginornot) {
                String currentTime = SolarUtils.formatCompactDateTime(System.currentTimeMillis());
                newName = esn + "_" + currentTime;
            }
            if (isLoginornot) {
                String currentTime = SolarUtils.formatCompactDateTime(System.currentTimeMillis());
                newName = "APP_" + currentTime;
            }
            // The whole staging folder becomes one zip under LOG_PATH; success posts LOG_FINISHED
            // for the share dialog and deletes the staging folder, and both outcomes clear the
            // started flags and unlock the page.
            new Thread(new ZipCompressor(LOG_PATH, newName, new File(logPath), new ZipCompressor.ZipCallback() {
                @Override
                public void onSuccess(String filePath) {
                    LogActionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(LOG_FINISHIED);
                            }
                            Logger2.info(TAG, "日志下载成功,压缩成功" + LOG_PATH);
                            SolarUtils.deleteRecursively(logPath);
                            isDownALLLog = false;
                            isDownplclog = false;
                            isDownAppLog = false;
                            isDownopmlog = false;
                            isDownFaultlog = false;
                            isDownBatarrylog = false;
                            isDownLoading = false;
                            downloadingTip.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure() {
                    LogActionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(LOG_FAILLED);
                            Logger2.info(TAG, "日志下载成功,压缩失败:" + logPath);
                            isDownALLLog = false;
                            isDownplclog = false;
                            isDownAppLog = false;
                            isDownopmlog = false;
                            isDownFaultlog = false;
                            isDownBatarrylog = false;
                            isDownLoading = false;
                            downloadingTip.setVisibility(View.GONE);
                        }
                    });
                }
            })).start();
        }
    }

    /**
     * Returns the date one month before today as a yyyyMMdd number; Calendar clamps the day, so
     * day 31 becomes the last day of a shorter month. A parse failure returns 0, which lets every
     * numbered app log pass the filter.
     */
    private int getLastMouth() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, -1);
        Date date = calendar.getTime();
        String res = sdf.format(date);
        int mouth = 0;
        try {
            mouth = Integer.parseInt(res.replace("-", ""));
        } catch (Exception e) {
            Logger2.info("Tag", "getLastMouth", e);
        }
        return mouth;
    }

    private void readData() {
        // Sends capability request 1127; the receiver's "1128" handler uses the statuses that come
        // back.
        Intent intent = new Intent(LogActionActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1127);
        Logger2.info(TAG, "读取关断盒相关");
        startService(intent);
    }

    private void setPlcLogValue() {
        // Request 3 writes 0 at register offset 47141 before a non-three-phase optimizer upload.
        Intent intentPlc = new Intent(LogActionActivity.this, ConnectService.class);
        intentPlc.putExtra("TAG", 3);
        intentPlc.putExtra("REGISTER_VALUE", 0x00);
        intentPlc.putExtra("ADDR_OFFSET", 47141);
        Logger2.info(TAG, "重写了优化器寄存器47141的值");
        startService(intentPlc);
    }

    /**
     * Last upload percent seen and the number of consecutive polls without change; the "198"
     * handler and readPlcLogProgress share them.
     */
    private int plcReadProgress = 0;
    private int readCount = 0;

    /**
     * Reads register 37204 and applies the same rules as the "198" handler: 100 starts the
     * optimizer download, six unchanged readings fail, otherwise another poll is posted in 10 s.
     */
    private void readPlcLogProgress() {
        Logger2.info(TAG, "发送了读取优化器日志进度命令");
        ArrayList<RegisterRequest> reads = new ArrayList<>();
        reads.add(new RegisterRequest(37204, 1));
        ConnectServiceUtil.readRegister(reads, new CallbackDispatcher.MapListener() {

            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                mUtils.reListener();
                // A missing response is treated as a failed upload.
                byte[] msg = map.get(37204).getResponseBytes();
                if (msg == null) {
                    Logger2.info(TAG, "Response receive msg is null and start download log.");
                    optimizerUploadFailed();
                } else {
                    Logger2.info(TAG, "Read plc progress " + plcReadProgress + ",readCount:" + readCount);
                    int progress = ByteUtils.toInt(msg);
                    Logger2.info(TAG, "Response plc progress:" + progress);
                    // Shown as 20% of the reading. Example: a reading of 50 shows 10%.
                    optimizerPro.setProgress((int) (progress * 0.2));
                    optimizerProgressTxt.setText((int) (progress * 0.2) + "%");
                    if (progress == plcReadProgress) {
                        readCount++;
                    } else {
                        plcReadProgress = progress;
                        readCount = 0;
                    }
                    if (100 == plcReadProgress) {
                        Logger2.info(TAG, "startDownloadPlcLog for plc progress " + plcReadProgress + ",readCount:"
                                + readCount);
                        startDownloadPlcLog();
                    } else if (6 <= readCount) {
                        Logger2.info(TAG, "startDownloadPlcLog failed for readCount " + readCount + ",plcReadProgress:"
                                + plcReadProgress);
                        optimizerUploadFailed();
                    } else {
                        mHandler.removeMessages(PLC_LOG_PROGRESS);
                        mHandler.sendEmptyMessageDelayed(PLC_LOG_PROGRESS, 10000);
                    }
                }
            }
        });
    }

    /**
     * Builds the same failure intent the service would send, without a RESPONSE extra, and passes
     * it to handleOptimizerUpload on the current thread.
     */
    private void optimizerUploadFailed() {
        Intent uploadIntent = new Intent("1096");
        uploadIntent.putExtra("log_content_key", false);
        uploadIntent.putExtra("log_error_msg", "");
        handleOptimizerUpload(uploadIntent);
    }

    private void startDownloadPlcLog() {
        // Request 1096 starts the optimizer log transfer; progress arrives as "1100" and the
        // result as "1096".
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1096);
        Logger2.info(TAG, "发送了优化器日志上传命令");
        startService(intent);
    }

    private void readOpmtizerNumber() {
        Logger2.info(TAG, "readOpmtizerNumber");
        Intent intent = new Intent(LogActionActivity.this, ConnectService.class);
        // Request 2 reads one register at offset 37200, and the value extra 237 matches the "237"
        // action the receiver parses as the optimizer count.
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 237);
        intent.putExtra("ADDR_OFFSET", 37200);
        intent.putExtra("REGISTER_NUM", 1);
        startService(intent);
    }

    /**
     * Hides every progress row, so only the row of the category about to start is shown, and marks
     * the session as busy.
     */
    private void setProgressfirt() {
        faultContainer.setVisibility(View.GONE);
        batteryContainer.setVisibility(View.GONE);
        allContainer.setVisibility(View.GONE);
        appContainer.setVisibility(View.GONE);
        plcContainer.setVisibility(View.GONE);
        optimizerContainer.setVisibility(View.GONE);
        isDownLoading = true;
    }

    private void faltLoadLog() {
        // Runs once per session: resets the counters, makes the fault views current with a
        // fault-named zip, and sends the file-list request.
        if (!isDownFaultlog) {
            setProgressfirt();

            faultContainer.setVisibility(View.VISIBLE);
            initDownLoadData();
            logNameDiff = FAULT_LOG;
            type = R.id.fault_export;
            batterypercent = 0;
            faultPro.setProgress(0);
            faultProValue.setText("0%");
            currentPro = faultPro;
            currentProTip = faultExportTip;
            currentProValue = faultProValue;
            currentContainer = faultContainer;
            allExportTip.setText("");
            Logger2.info(TAG, "点击故障日志下载");
            startLoadLog();

            isDownFaultlog = true;
        }
    }

    private void allLoadLog() {
        // Runs once per session with the full-log views and zip name; after 3 minutes a timeout
        // toast appears if the bar is still 0, without cancelling the download.
        if (!isDownALLLog) {
            setProgressfirt();

            initDownLoadData();
            logNameDiff = ALL_LOG;
            batterypercent = 0;
            type = R.id.all_export;
            fullPro.setProgress(0);
            fullProValue.setText("0%");
            allExportTip.setText("");
            currentPro = allPro;
            currentProTip = allExportTip;
            currentProValue = fullProValue;
            currentContainer = allContainer;
            allContainer.setVisibility(View.VISIBLE);
            Logger2.info(TAG, "点击全量日志下载");
            startLoadLog();
            isDownALLLog = true;
            isDownLoading = true;

            allContainer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (allPro.getProgress() == 0) {
                        Toast.makeText(LogActionActivity.this, R.string.timeout, Toast.LENGTH_SHORT).show();
                    }

                }
            }, 180000);
        }

    }

    private void startLoadLog() {
        // Request 25 asks for the file list; it comes back as "log_fileNames", followed by one
        // "log_content" per requested file.
        currentPro.setVisibility(View.VISIBLE);
        currentProTip.setVisibility(View.GONE);
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 25);
        Logger2.info(TAG, "发送了日志上传命令");
        startService(intent);
    }

    private LinearLayout allContainer;
    private RelativeLayout opRR;
    private RelativeLayout plcR;
    private TextView fullProValue;
    private TextView allProValue;
    private TextView faultProValue;
    private TextView batteryLogTip;
    private TextView currentProTip;
    private TextView currentProValue;
    private ProgressBar currentPro;
    private LinearLayout currentContainer;
    private LinearLayout fullContainer;
    /**
     * Selects which handler branch redraws progress, and is posted as the message code for the
     * fault and full downloads; the battery value routes message 1 to the battery bar.
     */
    private int type;
    private boolean isDownBatarrylog;
    private boolean isDownFaultlog;

    private void startLoadBatteryLog() {
        // Runs once per session: request 27 asks for the battery records, which arrive as
        // "log_battery_start".
        if (!isDownBatarrylog) {
            setProgressfirt();
            isDownLoading = true;
            currentPro = batteryPro;
            currentContainer = batteryContainer;
            currentProTip = batteryLogTip;
            currentProValue = batteryTxtProgress;
            batteryContainer.setVisibility(View.VISIBLE);
            allExportTip.setText("");
            batteryPro.setProgress(0);
            batteryLogTip.setVisibility(View.GONE);
            Intent intent = new Intent(LogActionActivity.this, ConnectService.class);
            Logger2.info(TAG, "发送了储能日志上传命令");
            intent.putExtra("TAG", 27);
            startService(intent);
            isDownBatarrylog = true;
            type = R.id.battery_log_tip;
        }
    }

    /**
     * The exit dialog is built once and reused; confirming stops the log work globally, sends the
     * stop request and sets forceQuie, so the following failure broadcasts close the page.
     */
    private void showDialog() {
        if (dialog == null) {
            dialog = DialogUtil.createTwoButtonDialog(this, getString(R.string.tip_title), getString(R.string.log_exit_tips),
                    getString(R.string.make_sure), "", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SolarApplication.getInstance().setLogStop(true);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            sendstoptoServer();
                            forceQuie = true;
                            showProgressDialog();
                        }
                    });
            dialog.show();

        } else {

            dialog.show();
        }
    }

    private void sendstoptoServer() {

        Intent intent = new Intent(LogActionActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1117);
        Logger2.info(TAG, "发送文件下载完成命令");
        startService(intent);
        // Example: the first two calls only send the stop request; from the third call, the app
        // returns to the home screen 2.5 s later.
        if (failedstoptime > 1) {
            ivFault.postDelayed(new Runnable() {

                @Override
                public void run() {

                    backToHome();
                }
            }, 2500);
        }
        failedstoptime++;
    }

    /**
     * 分享日志菜单
     *
     * @param filePath
     */
    private void shouEnsureDialog(final String filePath) {
        // With access type 1, the user is first offered Wi-Fi settings before sharing; any other
        // access type shares directly.
        int accessType = PreferencesUtils.getInstance().getInt("access_type");
        if (accessType == 1) {
            DialogUtil.createNetworkSettingsDialog(this, getString(R.string.tip_title), getString(R.string.mail_tips),
                    "", "",
                    new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.btn_pos_middle) {
                                AppConfig.setOpenWifiSettings(true);
                                context.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                            } else {
                                shareFiles(filePath);
                            }

                        }
                    }, true);
        } else {
            shareFiles(filePath);
        }
    }

    /**
     * Number of 56-byte battery records in the last reply.
     */
    private int listNum;

    /**
     * Sorts records in ascending timestamp order. Ties return 0, and Collections.sort is stable,
     * so equal times keep the device order. Elements must be BatteryLogInfo.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static class BatteryLogTimeComparator implements Serializable, Comparator {

        // Uses comparisons instead of subtracting the long timestamps, so large values cannot
        // overflow an int result.
        public int compareTime(BatteryLogInfo s, BatteryLogInfo l) {
            return s.getTimestamp() > l.getTimestamp() ? 1 : (s.getTimestamp() < l.getTimestamp()) ? -1 : 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTime((BatteryLogInfo) lhs, (BatteryLogInfo) rhs);
        }
    }

    /**
     * Staging folder for the per-category zips; onCreate replaces the default for special access,
     * and onDestroy and the final archive delete it.
     */
    String logPath = LOG_PATH_TEMP;
    private LinearLayout optimizerContainer;
    /**
     * Per-session started guards for PLC and optimizer; handlePLCUpload clears the PLC one after
     * each result, and upCompressLog clears both.
     */
    private boolean isDownplclog;
    private boolean isDownopmlog;
}
