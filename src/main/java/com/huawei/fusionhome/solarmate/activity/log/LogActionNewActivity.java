/*
 * Runs the log download screen: it builds a checklist of inverter, battery, app and optimizer
 * logs, fetches the checked ones one at a time, zips them and offers the archive for sharing. When
 * logged in, onCreate reads device registers, and the reply decides which entries appear; when not
 * logged in, only the app log is listed. A download walks mAllList in order: loadLog picks the
 * next checked entry, LogDownLoad reports back through mHandler, and loadNextLog either moves on
 * or starts the zip once currentCount reaches allCheckedCount. The zip runs on a worker thread and
 * posts back to mHandler, which clears the temp folders, marks the state finished and shows the
 * share dialog. mState gates every click, the back key and the exit dialog.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ZipCompressor;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志下载
 */
public class LogActionNewActivity extends MateBaseActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener
{
    /**
     * Message codes that handleMessage dispatches on; mHandler is handed to LogDownLoad, and the
     * two ALLLOG codes are posted by the zip callback in upCompressAllLog.
     */
    private static final int LOG_PROGRESS = 0;
    
    private static final int LOG_FINISHIED = 2;
    
    private static final int LOG_FAILLED = 3;
    
    private static final int ALLLOG_FINISHIED = 4;
    
    private static final int ALLLOG_FAILLED = 5;
    
    // 逆变器日志
    private static final int INVERT_LOG = 0;
    
    // 电池日志
    private static final int BATTERY_LOG = 1;
    
    // APP日志
    private static final int APP_LOG = 2;
    
    // 功率优化器日志
    private static final int OPT_LOG = 3;
    
    /**
     * 日志压缩包保存地址
     **/
    public static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator
        + "FusionHome" + File.separator + "InverterLog";
    
    /**
     * Default value of mLogPath: the folder that upCompressAllLog zips into LOG_PATH, deleted
     * again after each zip result and in onDestroy.
     */
    public static final String LOG_PATH_TEMP =
        Environment.getExternalStorageDirectory().getPath() + File.separator + "FusionHome"
            + File.separator + "InverterLog_temp";
    
    /**
     * APP日志保存地址，固定
     **/
    public static final String LOG_PATH_APP_LOG = Environment.getExternalStorageDirectory().getPath() + File.separator
        + "FusionHome" + File.separator + "AppLog";
    
    public static final String LOG_PATH_APP_LOG_TEMP = Environment.getExternalStorageDirectory().getPath()
        + File.separator + "FusionHome" + File.separator + "AppLog_temp";
    
    /**
     * Download lifecycle: INIT until a download starts, DOWNLOADING while logs are fetched or
     * zipped, FINISHED once the zip result arrives; resetState turns FINISHED back into INIT on
     * the next list interaction.
     */
    private static final int STATE_INIT = 0;
    
    private static final int STATE_DOWNLOADING = 1;
    
    private static final int STATE_FINISHED = 2;
    
    /**
     * 是否全选
     */
    private boolean mAllIsChecked = false;
    
    /**
     * 日志下载列表
     */
    private List<LogActionItem> mAllList = new ArrayList<LogActionItem>();
    
    /**
     * Select-all header row, hidden in not-logged-in mode where only the app log is listed.
     */
    private LinearLayout sellAll;
    
    /**
     * Shown by startDownload and hidden again by loadAllFinished.
     */
    private TextView downloadingTip;
    
    private ListView listView;
    
    private LogActionAdapter adapter;
    
    /**
     * Entry being downloaded; always the element at currentForPosition while its progress and
     * result are shown.
     */
    private LogActionItem currentItem;
    
    private Intent mIntent = null;
    
    /**
     * Source folder for the zip, removed after each zip and on destroy.
     */
    private String mLogPath = LOG_PATH_TEMP;
    
    /**
     * Built lazily on first use and reused afterwards.
     */
    private AlertDialogBuilder mExitDialog;
    
    private AlertDialogBuilder mShareDialog;
    
    /**
     * Read by every click handler and the back key to refuse actions while a download runs.
     */
    private int mState = STATE_INIT;
    
    private LogDownLoad logDownLoad;
    
    /**
     * Index into mAllList of the entry being downloaded; advanced by loadNextLog and reset to 0 in
     * upCompressAllLog.
     */
    private int currentForPosition;
    
    /**
     * Number of entries in the current batch, set by getChecklist or forced to 1 in the search
     * case; loadNextLog compares currentCount against it.
     */
    private int allCheckedCount = 0;
    
    /**
     * Entries handled so far in the current batch, counting successes and failures alike.
     */
    private int currentCount = 0;
    
    private RelativeLayout logAllSel;
    
    private RelativeLayout rlDownload;
    
    private ImageView ivAllSel;
    
    /**
     * 未登录
     */
    private boolean mNotLogin;
    
    /**
     * 优化器状态
     **/
    public static int mOPtStatus;
    
    /**
     * plc 状态
     **/
    public static int mPlcStatus;
    
    /**
     * Set false in onCreate and true in onDestroy; being static, it reflects the most recent
     * instance.
     */
    public static boolean mActivityDestoried;
    
    /**
     * PLC是否在线
     **/
    public static boolean plcOnline;
    
    /**
     * Marks that the search check unchecked at least one entry, so the toast and list refresh
     * happen only then.
     */
    private boolean isToastOptSearch;
    
    /**
     * Created with the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread building the activity, the main thread; results posted from the zip
     * worker thread therefore update the UI on the main thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case LOG_PROGRESS:
                    // A progress message without a payload is dropped, since unboxing a null
                    // Integer would throw NullPointerException.
                    if (msg.obj == null)
                    {
                        return;
                    }
                    int momentProgress = (Integer)msg.obj;
                    loadLogProgress(momentProgress);
                    break;
                case LOG_FINISHIED:
                    loadLogSuccess();
                    break;
                case LOG_FAILLED:
                    loadLogFail();
                    break;
                // Cleanup and the state change run before the share dialog, so the dialog opens
                // with the temp folders gone and mState already FINISHED.
                case ALLLOG_FINISHIED:
                    
                    Logger2.info(TAG, "LOG_FINISHIED");
                    loadAllFinished();
                    showShareDialog();
                    
                    break;
                case ALLLOG_FAILLED:
                    // Failure also runs loadAllFinished, so mState leaves DOWNLOADING and the back
                    // key exits without the confirmation dialog.
                    loadAllFinished();
                    Toast.makeText(LogActionNewActivity.this, getString(R.string.compress_fail), Toast.LENGTH_SHORT)
                        .show();
                    break;
                
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_action_new);
        // Keeps the display on while this screen is open, so a long download is not cut short by
        // the screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger2.info(TAG, "onCreate");
        
        mIntent = getIntent();
        
        try
        {
            // A "type" extra equal to "LogManageActivity" selects not-logged-in mode; if reading
            // the extra fails, mNotLogin stays false, which is the logged-in mode.
            mNotLogin = "LogManageActivity".equals(mIntent.getStringExtra("type"));
        }
        catch (Exception e)
        {
            Logger2.logException(TAG, "getStringExtra error ", e);
        }
        
        // initData runs before initView: in not-logged-in mode it only fills mAllList, which
        // initView then gives to the adapter; in logged-in mode its register callback later uses
        // adapter, listView and ivAllSel, so that callback must arrive after initView has assigned
        // them.
        initData();
        initView();
        initTitle();
        
        // LogDownLoad receives mHandler so its reports reach handleMessage; it must exist before
        // any download can start.
        logDownLoad = new LogDownLoad(LogActionNewActivity.this, mHandler);
        mActivityDestoried = false;
        
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        closeProgressDialog();
        Logger2.info(TAG, "onPause");
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3)
    {
        if (mState == STATE_DOWNLOADING)
        {// 下载中个，禁用点击事件
            Toast.makeText(LogActionNewActivity.this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Clearing the previous run's progress bars and tips first means the first tap after a
        // finished download also wipes the old results.
        resetState();
        if (mAllList.get(pos).isCheck())
        {
            mAllList.get(pos).setCheck(false);
        }
        else
        {
            mAllList.get(pos).setCheck(true);
        }
        // Keeps the header checkbox in sync, e.g. with three entries all checked the header is
        // checked, and unchecking one (2 of 3) unchecks it.
        judgeAllChoice();
        adapter.notifyDataSetChanged();
    }
    
    /**
     * 重置状态
     */
    private void resetState()
    {
        // Only FINISHED needs resetting; every caller returns early while DOWNLOADING, and INIT
        // has nothing to clear.
        if (mState == STATE_FINISHED)
        {
            Logger2.info(TAG, "resetState");
            mState = STATE_INIT;
            for (int i = 0; i < mAllList.size(); i++)
            {
                mAllList.get(i).setProgressShow(false);
                mAllList.get(i).setShowTip(false);
            }
        }
    }
    
    private void judgeAllChoice()
    {
        int checkCount = 0;
        for (int i = 0; i < mAllList.size(); i++)
        {
            if (mAllList.get(i).isCheck())
            {
                checkCount++;
            }
        }
        // An empty list also counts as fully selected, since a count of 0 equals a size of 0.
        if (checkCount == mAllList.size())
        {
            updateAllSelect(true);
        }
        else
        {
            updateAllSelect(false);
        }
    }
    
    private void initView()
    {
        listView = (ListView)findViewById(R.id.log_lv);
        listView.setOnItemClickListener(this);
        logAllSel = (RelativeLayout)findViewById(R.id.logAllSel);
        logAllSel.setOnClickListener(this);
        
        downloadingTip = (TextView)findViewById(R.id.tv_downloading_tip);
        
        rlDownload = (RelativeLayout)findViewById(R.id.log_action_download);
        
        ivAllSel = (ImageView)findViewById(R.id.allSel_log_checkbox);
        
        sellAll = (LinearLayout)findViewById(R.id.sellAll);
        
        rlDownload.setOnClickListener(this);
        
        ivAllSel.setOnClickListener(this);
        
        adapter = new LogActionAdapter(context, mAllList);
        listView.setAdapter(adapter);
        if (mNotLogin)
        {
            sellAll.setVisibility(View.GONE);
        }
    }
    
    private LogActionItem creatLogActionItem(int type)
    {
        LogActionItem item = new LogActionItem();
        // Every entry starts checked except the optimizer log, which the switch unchecks; an
        // unknown type gets no name.
        item.setCheck(true);
        item.setType(type);
        switch (type)
        {
            case INVERT_LOG:
                item.setName(context.getString(R.string.fault_log));
                break;
            case BATTERY_LOG:
                item.setName(context.getString(R.string.chunenglog));
                break;
            case APP_LOG:
                item.setName(context.getString(R.string.app_log));
                break;
            case OPT_LOG:
                item.setName(context.getString(R.string.optimizer_log));
                item.setCheck(false);
                break;
            default:
                break;
        }
        return item;
    }
    
    /**
     * 初始化数据
     */
    private void initData()
    {
        // 清空数据
        SolarUtils.deleteRecursively(DeviceConfig.tempLogDir);
        
        // 未登录时
        if (mNotLogin)
        {
            // Returning here skips the register read and the progress dialog, so the list holds
            // just the app entry.
            mAllList.add(creatLogActionItem(APP_LOG));// 只有APP日志
            return;
        }
        
        // 已登录下则根据设备情况显示下载内容
        showProgressDialog();
        readData();
        
    }
    
    private void readData()
    {
        Logger2.info(TAG, "readOpmtizerNumber");
        // The five reads are batched in one call; the callback gets a map keyed by start address,
        // and single-register results are decoded as short while the two-register 30209 result is
        // decoded as int.
        ArrayList<RegisterRequest> requests = new ArrayList<RegisterRequest>();
        requests.add(new RegisterRequest(37200, 1));
        // 优化器状态
        requests.add(new RegisterRequest(47120, 1));
        // PLC 状态
        requests.add(new RegisterRequest(37254, 1));
        requests.add(new RegisterRequest(47000, 1));
        // PLC是否在线
        requests.add(new RegisterRequest(30209, 2));
        
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener()
        {
            
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map)
            {
                // mOPtStatus and mPlcStatus are public statics, so the values read here outlive
                // this instance and are visible outside the class.
                mOPtStatus = ByteUtils.bytesToShort(map.get(47120).getResponseBytes());
                mPlcStatus = ByteUtils.bytesToShort(map.get(37254).getResponseBytes());
                int invertErrorNum = ByteUtils.bytesToShort(map.get(47000).getResponseBytes());
                int opmtizerNumber = ByteUtils.bytesToShort(map.get(37200).getResponseBytes());
                int plcInfo = ByteUtils.bytesToInt(map.get(30209).getResponseBytes());
                // Bit 5 of the 30209 value is the PLC online flag, e.g. plcInfo 0x20 gives (0x20
                // >> 5) & 1 = 1, so plcOnline is true, while 0x1F gives 0, so it is false.
                plcOnline = ((plcInfo >> 5) & 0x0001) != 0 ? true : false;
                Logger2.info(TAG, "Optimize number:" + opmtizerNumber);
                // The 47000 value decides whether the battery entry is listed; the 37200 value,
                // together with the status flags, decides the optimizer entry.
                initDataForReadResult(invertErrorNum, opmtizerNumber);
            }
        });
    }
    
    /**
     * 初始化数据并更新界面
     * 
     * @param invertErrorNum
     * @param opmtizerNumber
     */
    private void initDataForReadResult(int invertErrorNum, int opmtizerNumber)
    {
        // The order is fixed (inverter, battery when the 47000 value is positive, app, optimizer),
        // and downloads later follow this list order.
        mAllList.add(creatLogActionItem(INVERT_LOG));
        if (invertErrorNum > 0)
        {
            mAllList.add(creatLogActionItem(BATTERY_LOG));
        }
        
        mAllList.add(creatLogActionItem(APP_LOG));// 必然存在APP日志，不作判断
        // && binds tighter than ||, so this reads (mOPtStatus > 0 && mPlcStatus > 0) || plcOnline;
        // e.g. statuses 0 and 3 with plcOnline true still pass, and the optimizer entry then only
        // needs opmtizerNumber > 0.
        if ((mOPtStatus > 0) && (mPlcStatus > 0) || plcOnline)
        {// 是否有优化器
            if (opmtizerNumber > 0)
            {
                mAllList.add(creatLogActionItem(OPT_LOG));
            }
        }
        else
        {
            Logger2.info(TAG, "OPT is not exist");
        }
        
        // 当前选个状态
        Logger2.info(TAG, "mOPtStatus :" + mOPtStatus + ";mPlcStatus:" + mPlcStatus + ";plcOnline:" + plcOnline);
        
        // Recomputed because the optimizer entry, when present, starts unchecked, so the header
        // must show unchecked in that case.
        judgeAllChoice();
        // 显示列表
        adapter.setData(mAllList);
        // Re-attaching the adapter after setData makes the list rebuild with the new entries.
        listView.setAdapter(adapter);
        
        // 关闭进度条
        closeProgressDialog();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        
            case R.id.log_action_download:
            {// 下载
                // The debounce check ignores rapid repeat taps, so one tap cannot start two
                // downloads.
                if (SolarUtils.isDebounceElapsed())
                {
                    downloadClick();
                }
                break;
            }
            case R.id.logAllSel:
            {// 选个
                if (mState == STATE_DOWNLOADING)
                {// 下载中个，禁用点击事件
                    Toast.makeText(LogActionNewActivity.this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // 重置状态
                resetState();
                
                // mAllIsChecked decides the direction: when all are checked, every entry is
                // unchecked; otherwise, including a partial selection, every entry is checked.
                if (mAllIsChecked)
                {// 已经全选，再点击则全部取消勾选
                    updateAllSelect(false);
                    for (int i = 0; i < mAllList.size(); i++)
                    {
                        mAllList.get(i).setCheck(false);
                    }
                }
                else
                {// 全选
                    updateAllSelect(true);
                    for (int i = 0; i < mAllList.size(); i++)
                    {
                        mAllList.get(i).setCheck(true);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
        
    }
    
    private void downloadClick()
    {
        Logger2.info(TAG, "downloadClick,isDownLoading:" + (mState == STATE_DOWNLOADING));
        // 是否有勾选项目
        if (!getChecklist())
        {
            Toast.makeText(LogActionNewActivity.this, getString(R.string.please_check_log), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 判断是否正在下载
        if (mState == STATE_DOWNLOADING)
        {
            Toast.makeText(LogActionNewActivity.this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // In logged-in mode, RegisterReader.isSearchable is asked first; mState becomes
        // DOWNLOADING before the asynchronous answer arrives, so further clicks are refused
        // meanwhile.
        if (!mNotLogin) {
            mState = STATE_DOWNLOADING;
            RegisterReader.isSearchable(new RegisterReader.BoolCallback()
            {
                
                @Override
                public void onBoolResult(boolean isSearch)
                {
                    
                    Logger2.info(TAG, "judgeSearchInit isSearch\uff1a" + isSearch);
                    // When isSearch is true, only the app log may be fetched: every other checked
                    // entry is unchecked and the header cleared, and a checked app entry is
                    // downloaded with allCheckedCount forced to 1, so loadNextLog zips right after
                    // it.
                    if (isSearch)
                    {
                        boolean appStarted = false;
                        updateAllSelect(false);
                        for (int i = 0; i < mAllList.size(); i++)
                        {
                            if (mAllList.get(i).getType() != APP_LOG)
                            {
                                if (mAllList.get(i).isCheck())
                                {
                                    isToastOptSearch = true;
                                    mAllList.get(i).setCheck(false);
                                }
                            }
                            
                            if (mAllList.get(i).getType() == APP_LOG && mAllList.get(i).isCheck())
                            {
                                allCheckedCount = 1;
                                appStarted = true;
                                startDownload();
                            }
                        }
                        // No checked app entry means nothing started, so mState drops back to INIT
                        // to re-enable clicks.
                        if (!appStarted)
                        {
                            mState = STATE_INIT;
                        }
                        if (isToastOptSearch)
                        {
                            isToastOptSearch = false;
                            adapter.notifyDataSetChanged();
                            Toast.makeText(LogActionNewActivity.this,
                                R.string.fh_opt_search_cannot_download_log,
                                Toast.LENGTH_LONG).show();
                        }
                        
                    }
                    else
                    {
                        // The normal path keeps the count that getChecklist computed for all
                        // checked entries.
                        startDownload();
                    }
                    
                }
            });
            
        }
        else
        {
            // Not-logged-in mode skips the search check and downloads directly.
            startDownload();
        }
    }
    
    private void updateAllSelect(boolean isChecked)
    {
        if (isChecked)
        {
            mAllIsChecked = true;
            ivAllSel.setBackgroundResource(R.drawable.check_box_select);
        }
        else
        {
            mAllIsChecked = false;
            ivAllSel.setBackgroundResource(R.drawable.check_box_normal);
        }
    }
    
    private boolean getChecklist()
    {
        // Returns whether any entry is checked and also stores the count, e.g. two of four checked
        // gives allCheckedCount 2 and returns true.
        allCheckedCount = 0;
        boolean isCheck = false;
        for (int i = 0; i < mAllList.size(); i++)
        {
            if (mAllList.get(i).isCheck())
            {
                allCheckedCount++;
                isCheck = true;
            }
        }
        return isCheck;
    }
    
    /**
     * 开始下载
     */
    private void startDownload()
    {
        // 更新状态
        downloadingTip.setVisibility(View.VISIBLE);
        
        loadLog();
    }
    
    private void loadLog()
    {
        // Clears bars left on earlier entries, so only the current entry shows progress.
        hideProgressAll();
        
        mState = STATE_DOWNLOADING;
        
        // Recreated before each entry, because initData and loadAllFinished delete this folder.
        mkLogPathDir();
        
        // Moves currentForPosition from its present value to the first checked entry, e.g. with
        // entries 0 and 2 checked and the position at 1 after loadNextLog, it stops at 2.
        getCheckPositon();
        
        updateCurrent(currentForPosition);
        
        Logger2.info(TAG, "loadLog checkpos:" + currentForPosition);
        
        doDownload(mAllList.get(currentForPosition).getType());
    }
    
    private void updateCurrent(int i)
    {
        // Progress restarts at 0% and any tip from an earlier run is hidden before the fetch
        // starts.
        currentItem = mAllList.get(i);
        currentItem.setProgressShow(true);
        currentItem.setProgress(0);
        currentItem.setTextProgress("0%");
        currentItem.setShowTip(false);
        refreshData();
    }
    
    private void refreshData()
    {
        // Puts currentItem back at currentForPosition before notifying; this relies on currentItem
        // still being the element at that index, which holds because the index only moves in
        // loadNextLog and upCompressAllLog, before the next updateCurrent call.
        mAllList.remove(currentForPosition);
        mAllList.add(currentForPosition, currentItem);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * 下载
     * 
     * @param type
     */
    private void doDownload(int type)
    {
        // Hands the entry's type code to LogDownLoad, which reports progress, success or failure
        // through mHandler.
        logDownLoad.downLoadLog(type);
    }
    
    public void initTitle()
    {
        ImageView back = (ImageView)findViewById(R.id.iv_arrow);
        TextView textTitle = (TextView)findViewById(R.id.center_text);
        TextView textRight = (TextView)findViewById(R.id.right_text);
        textRight.setText(R.string.now_logs);
        textRight.setTextColor(getResources().getColor(R.color.red));
        try
        {
            // Hidden when this screen was opened from LogManageActivity, so it does not offer a
            // link back to that screen.
            if (mIntent.getStringExtra("type") != null
                && "LogManageActivity".equals(mIntent.getStringExtra("type")))
            {
                textRight.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            Logger2.logException(TAG, "getStringExtra error ", e);
        }
        
        back.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // During a download the back arrow asks for confirmation instead of closing.
                if (mState == STATE_DOWNLOADING)
                {
                    showExitDialog();
                    return;
                }
                finish();
            }
        });
        
        textTitle.setText(LogActionNewActivity.this.getResources().getString(R.string.log_download));
        
        textRight.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                if (mState == STATE_DOWNLOADING)
                {// 下载中个，禁用点击事件
                    Toast.makeText(LogActionNewActivity.this, R.string.upload_log_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(LogActionNewActivity.this, LogManageActivity.class);
                LogActionNewActivity.this.startActivity(intent);
                
                // 重置状态
                resetState();
                // Refreshes the list so the results cleared by resetState disappear.
                adapter.notifyDataSetChanged();
            }
        });
        
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger2.info(TAG, "LogActionNewActivity onDestroy");
        mActivityDestoried = true;
        // Dropping queued messages stops progress or zip results from being handled after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Only the temp folders are removed; zips already written to LOG_PATH remain.
        SolarUtils.deleteRecursively(mLogPath);
        SolarUtils.deleteRecursively(DeviceConfig.tempLogDir);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mState == STATE_DOWNLOADING)
            {// 下载中个
                showExitDialog();
            }
            else
            {
                finish();
            }
        }
        // Returning true consumes every key-up, not only back, and the back key never reaches the
        // default handling.
        return true;
    }
    
    /**
     * 确保临时目录存在，不存在则创建
     */
    private void mkLogPathDir()
    {
        File tempDir = new File(DeviceConfig.tempLogDir);
        if (!tempDir.exists())
        {
            // The mkdirs result is only logged; a failed create does not stop the download.
            boolean mk = tempDir.mkdirs();
            Logger2.info(TAG, "zipLogFile mkdir:" + mk + "," + DeviceConfig.tempLogDir);
        }
    }
    
    void loadLogSuccess()
    {
        Logger2.info(TAG, "loadLogSuccess");
        // Success and failure both move on to the next entry, so the batch continues after a
        // failed log.
        currentItem.setProgressShow(false);
        currentItem.setTip(context.getString(R.string.download_success));
        currentItem.setShowTip(true);
        refreshData();
        loadNextLog();
    }
    
    private void loadLogProgress(int momentProgress)
    {
        
        resetTouchTimer();
        Logger2.info(TAG, "loadLogProgress:" + momentProgress);
        currentItem.setProgressShow(true);
        currentItem.setProgress(momentProgress);
        // The label follows the bar, e.g. a payload of 45 shows "45%".
        currentItem.setTextProgress(momentProgress + "%");
        refreshData();
        
    }
    
    private void loadLogFail()
    {
        Logger2.info(TAG, "loadLogFail");
        currentItem.setProgressShow(false);
        currentItem.setTip(context.getString(R.string.download_fail));
        currentItem.setShowTip(true);
        refreshData();
        loadNextLog();
    }
    
    private void loadAllFinished()
    {
        // FINISHED keeps the per-entry tips visible until resetState clears them on the next
        // interaction.
        mState = STATE_FINISHED;
        SolarUtils.deleteRecursively(mLogPath);
        SolarUtils.deleteRecursively(DeviceConfig.tempLogDir);
        downloadingTip.setVisibility(View.GONE);
    }
    
    private void hideProgressAll()
    {
        for (int i = 0; i < mAllList.size(); i++)
        {
            mAllList.get(i).setProgressShow(false);
        }
    }
    
    void loadNextLog()
    {
        Logger2.info(TAG, "loadNextLog," + currentForPosition + ";allCheckedCount" + allCheckedCount);
        // Each handled entry counts once; with allCheckedCount 3, the first two calls advance and
        // load the next checked entry and the third zips, while with a count of 1 or 0 the first
        // call zips.
        currentCount++;
        
        if (allCheckedCount > 1)
        {
            if (currentCount == allCheckedCount)
            {
                upCompressAllLog();
            }
            else
            {
                // Steps past the finished entry; getCheckPositon in loadLog then skips any
                // unchecked ones.
                currentForPosition++;
                loadLog();
            }
        }
        else
        {
            upCompressAllLog();
        }
    }
    
    private void getCheckPositon()
    {
        // Callers need a checked entry at or after currentForPosition; otherwise the loop stops at
        // mAllList.size() and the get in loadLog throws IndexOutOfBoundsException.
        while (currentForPosition < mAllList.size())
        {
            if (mAllList.get(currentForPosition).isCheck())
            {
                return;
            }
            currentForPosition++;
        }
        
    }
    
    private void showExitDialog()
    {
        if (mExitDialog == null)
        {
            mExitDialog =
                DialogUtil.createTwoButtonDialog(LogActionNewActivity.this, getString(R.string.tip_title),
                    getString(R.string.log_exit_tips), getString(R.string.make_sure), "", new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            // If the download ended while the dialog was open, confirming does
                            // nothing, so the screen stays open.
                            if (mState != STATE_DOWNLOADING)
                            {// 下载完成，正常流程
                                return;
                            }
                            // LogDownLoad clears its files before finish, and onDestroy then
                            // deletes both temp folders.
                            logDownLoad.clearFile();
                            finish();
                        }
                    });
        }
        // The isShowing check stops repeated back presses from reshowing a dialog that is already
        // visible.
        if (!mExitDialog.isShowing())
        {
            mExitDialog.show();
        }
    }
    
    private void showShareDialog()
    {
        if (mShareDialog == null)
        {
            String showLogPath = "";
            // Only for emulated storage paths containing "/0/" is the part after that segment
            // shown, e.g. a path ending in /0/FusionHome/InverterLog displays
            // FusionHome/InverterLog; otherwise no path is shown.
            if (LOG_PATH.indexOf("emulated") != -1 && LOG_PATH.indexOf("/0/") != -1)
            {
                showLogPath = LOG_PATH.split("/0/")[1];
            }
            
            // Built once, so the message and captured path stay the same for later downloads in
            // this instance.
            final String fileSrc = LOG_PATH;
            mShareDialog =
                DialogUtil.createTwoButtonDialog(context, getString(R.string.tip_title),
                    getString(R.string.export_and_save_to) + "  " + showLogPath, getString(R.string.fh_share),
                    getString(R.string.make_sure), new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            shouEnsureDialog(fileSrc);
                        }
                    });
        }
        if (!mShareDialog.isShowing())
        {
            mShareDialog.show();
        }
    }
    
    private void shouEnsureDialog(final String fileSrc)
    {
        // An access_type of 1 adds a confirmation dialog: its middle button sets the trusted flag
        // and opens Wi-Fi settings, and any other button shares.
        int accessType = PreferencesUtils.getInstance().getInt("access_type");
        if (accessType == 1)
        {
            DialogUtil.createNetworkSettingsDialog(this,
                getString(R.string.tip_title),
                getString(R.string.fh_send_mail_charge_confirm),
                "",
                "",
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        if (view.getId() == R.id.btn_pos_middle)
                        {
                            DeviceConfig.setTrustedFlag(true);
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            context.startActivity(intent);
                        }
                        else
                        {
                            // 确认
                            shareFiles(fileSrc);
                        }
                    }
                },
                true);
        }
        else
        {
            shareFiles(fileSrc);
        }
        
    }
    
    public void shareFiles(String files)
    {
        // The shared file is taken from DeviceConfig.getLogZipPath(); its canonical path is only
        // logged, and an IOException there is just logged too.
        File logPathlogPath = new File(DeviceConfig.getLogZipPath());
        try
        {
            Logger2.info(TAG, "logPathlogPath :" + logPathlogPath.getCanonicalPath());
        }
        catch (IOException e)
        {
            Logger2.debug(TAG, "logPathlogPath exception");
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        // FileProvider turns the file into a content URI under the app's authority;
        // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as a list, so the single URI is wrapped in
        // one.
        Uri fileUri = FileProvider.getUriForFile(context, DeviceConfig.getFileProviderAuthority(), logPathlogPath);
        intent.putExtra("output", fileUri);
        imageUris.add(fileUri);
        if (imageUris == null || imageUris.isEmpty())
        {
            Toast.makeText(this, getString(R.string.no_choose_any), Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        // A generic binary type lets any app that accepts files appear in the chooser.
        intent.setType("application/octet-stream");
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
    
    private void upCompressAllLog()
    {
        // Counters are reset before zipping, so the next download starts scanning from position 0
        // with a fresh count.
        currentForPosition = 0;
        allCheckedCount = 0;
        currentCount = 0;
        // Logged in, the name is the stored ESN plus the time, falling back to "App" when the ESN
        // is empty; not logged in, it is always "APP_" plus the time, with the ESN ignored.
        String name = PreferencesUtils.getInstance().getString("inverter_esn");
        if (TextUtils.isEmpty(name))
        {
            name = "App";
        }
        String time = "";
        if (!mNotLogin)
        {
            time = SolarUtils.formatCompactDateTime(System.currentTimeMillis());
            time = name + "_" + time;
        }
        if (mNotLogin)
        {// 未登录不需要SN信息
            time = "APP_" + SolarUtils.formatCompactDateTime(System.currentTimeMillis());
        }
        String fileName = time;
        
        // Compression of mLogPath into LOG_PATH runs on a new thread; both callbacks only post a
        // message, so all UI work happens in mHandler on the main thread.
        new Thread(new ZipCompressor(LOG_PATH, fileName, new File(mLogPath), new ZipCompressor.ZipCallback()
        {
            
            @Override
            public void onSuccess(String zipfileName)
            {
                mHandler.sendEmptyMessage(ALLLOG_FINISHIED);
            }
            
            @Override
            public void onFailure()
            {
                mHandler.sendEmptyMessage(ALLLOG_FAILLED);
            }
        })).start();
    }
    
    /**
     * Static setter for the destroyed flag that onCreate and onDestroy also write.
     */
    public static void setmActivityDestoried(boolean mActivityDestoried)
    {
        LogActionNewActivity.mActivityDestoried = mActivityDestoried;
    }
}
