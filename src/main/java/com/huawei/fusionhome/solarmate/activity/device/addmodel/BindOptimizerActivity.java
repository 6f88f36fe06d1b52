/*
 * Lists the optimizers read from the device's file, grouped and sorted by group number, and
 * filters them by a serial number that is typed in or scanned. Loading is a chain of asynchronous
 * steps. onCreate asks ConnectService for a status with request 1101. The "1102" broadcast then
 * triggers readPLC, which reads the optimizer file unless a search is running. It stores the
 * parsed items in mItems and requests the device time, and the "invert_time" broadcast finally
 * builds the group views in showXuanPeiView. The progress dialog opened in onCreate is closed
 * there or where a step fails. Typing in the input box hides rows whose serial number does not
 * contain the text.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData.PLCItem;
import com.huawei.fusionhome.solarmate.activity.view.BindOptimizerManualItemLayout;
import com.huawei.fusionhome.solarmate.activity.wifi.ZxingActivity;
import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.PlcItemsParser;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.TreeMap;

public class BindOptimizerActivity extends MateBaseActivity implements TextWatcher, View.OnClickListener {

    public static final String TAG = "BindOptimizerActivity";
    /**
     * Intent extra key for the list of serial numbers to leave out of the display.
     */
    public static final String FILLTER_LIST = "FILLTER_LIST";
    /**
     * PLC状态
     */
    private int plcSettingsStatus;

    /**
     * Items parsed from the last optimizer file read. The time broadcast handler uses them, so
     * they must be set before readTime is called.
     */
    private ArrayList<PLCItem> mItems;
    private LinearLayout mLlOptimizer;
    private EditText etInput;
    private List<String> mFilters = new ArrayList<>(); // 需要过滤掉的优化器SN
    /**
     * Created on the first readOptFile and reused after that; onDestroy marks it destroyed.
     */
    private ReadSerialOptimizerFile file;


    /**
     * 手动绑定区域
     */
    private LinearLayout mScrollManual;


    /**
     * service回调广播
     */
    private BroadcastReceiver mInnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "invert_time":

                    ArrayList<String> readExpert = intent.getStringArrayListExtra("readExpertResult");
                    // Only a six-part time reply is handled; any other size builds no list here
                    // and leaves the dialog open.
                    if (readExpert != null && readExpert.size() == 6) {
                        String time = TimeUtils.formatDateTime(readExpert);
                        Logger2.debug(TAG, "time:" + time);
                        long timet;
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        // Parsed as GMT+0 so the seconds value does not shift with the phone's
                        // time zone.
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                        try {
                            // Dividing milliseconds by 1000 gives seconds; the window starting 600
                            // seconds earlier is only logged.
                            timet = (int) (simpleDateFormat.parse(time).getTime() / 1000);
                            Logger2.debug(TAG, "starttimeandendtime:" + (timet - 600) + ":" + timet);
                            // No real-time data is collected; an empty list goes to the merge
                            // together with mItems.
                            ArrayList<PvRealTimeData> realTimeDatas = new ArrayList<>();
                            showXuanPeiView(PlcItemsParser.mergeAndSortPlcItems(realTimeDatas, mItems, true));
                        } catch (ParseException e) {
                            Logger2.warn( TAG, "ParseException msg = " + e.getMessage(), e);
                            //关闭等待弹窗
                            closeProgressDialog();
                        }
                    }
                    break;
                case "1102":
                    // The status comes from extra "11020" and defaults to -10 when that extra is
                    // missing.
                    plcSettingsStatus = intent.getIntExtra("11020", -10);
                    Logger2.debug(TAG, ":" + plcSettingsStatus);
                    if (plcSettingsStatus != 1) {
                        Logger2.debug(TAG, "plcSettingsStatus Disable");
                        closeProgressDialog();
                    } else {
                        mScrollManual.setVisibility(View.VISIBLE);
                    }
                    // The file is read whatever the status, so the list is still built when the
                    // manual area stays hidden.
                    readPLC();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindoptimizer);
        //注册service回调
        registerBroadcast();
        // Keeps the screen on while this page is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
        showProgressDialog();
        // Only sends a service request; the result arrives later through mInnerReceiver, which is
        // registered above so the reply is not missed.
        setOptimizerMode();

        Intent jump = getIntent();
        if (jump != null) {
            try {
                // Replaces the empty default list with the caller's list of serial numbers to
                // hide.
                mFilters = jump.getStringArrayListExtra(FILLTER_LIST);
            } catch (Exception e) {
                Logger2.error(TAG, "mFilters exception-onCreat");
            }
        }
    }

    private void initView() {
        mScrollManual = (LinearLayout) findViewById(R.id.scroll_manual);
        mLlOptimizer = (LinearLayout) findViewById(R.id.ll_optimizer);

        etInput = (EditText) findViewById(R.id.et_inputsn);
        etInput.addTextChangedListener(this);

        findViewById(R.id.scan_sn).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    /***
     *注册回调
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        //读取时间
        intentFilter.addAction("invert_time");
        intentFilter.addAction(String.valueOf(1102));
        // Local broadcasts reach only receivers in this app process; the same manager unregisters
        // the receiver in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(mInnerReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_sn:
                jumpScan();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //根据输入内容过滤优化器
        for (int i = 0; i < mLlOptimizer.getChildCount(); i++) {
            View view = mLlOptimizer.getChildAt(i);
            if (view instanceof BindOptimizerManualItemLayout) {
                BindOptimizerManualItemLayout manualItemLayout = (BindOptimizerManualItemLayout) view;
                LinearLayout llPlc = manualItemLayout.getMLlPlc();
                int goneSn = 0;
                for (int j = 0; j < llPlc.getChildCount(); j++) {
                    View optimizerView = llPlc.getChildAt(j);
                    View childView = optimizerView.findViewById(R.id.sn);
                    // Rows without a serial TextView are neither shown, hidden nor counted, so a
                    // group with such rows keeps its heading.
                    if (childView != null && childView instanceof TextView) {
                        String content = ((TextView) childView).getText().toString();
                        if (content.contains(s)) {
                            optimizerView.setVisibility(View.VISIBLE);
                        } else {
                            goneSn++;
                            optimizerView.setVisibility(View.GONE);
                        }
                    }
                }
                if (llPlc.getChildCount() == goneSn) {
                    manualItemLayout.getGroupNum().setVisibility(View.GONE);
                } else {
                    manualItemLayout.getGroupNum().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void jumpScan() {
        Intent intent = new Intent(this, ZxingActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        // 49374 is the request code ZXing's IntentIntegrator uses; parseActivityResult returns
        // null for any other code, so the two must match.
        startActivityForResult(intent, 49374);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (TextUtils.isEmpty(scanResult.getContents())) {
                Logger2.info(TAG, "Scan code is empty");
            } else {
                String result = scanResult.getContents();
                result = result.trim();
                Log.i(TAG, " scanResult :" + result);
                CrashHandler.writeData("--------:" + result);
                // The trimmed result is cut to at most 20 characters. Setting the text runs
                // onTextChanged, which filters the list by the scanned number.
                if (20 < result.length()) {
                    result = result.substring(0, 20);
                }
                etInput.setText(result);
            }
        }
    }

    /**
     * 展示界面
     * @param items 优化器列表
     */
    private void showXuanPeiView(ArrayList<PLCItem> items) {
        if (items == null) {
            closeProgressDialog();
            return;
        }

        // Clears views from any earlier build so groups are not duplicated.
        mLlOptimizer.removeAllViews();
        // Removes filtered serial numbers from the list passed in, working through the iterator so
        // the loop stays valid while removing.
        for (Iterator<PLCItem> iterator = items.iterator(); iterator.hasNext(); ) {
            PLCItem plcItem = iterator.next();
            if (mFilters.contains(plcItem.mSN)) {
                iterator.remove();
            }
        }
        // Groups items by mID; order inside a group follows the incoming list.
        Map<Integer, ArrayList<PLCItem>> unSortedMap = new HashMap<>();

        for (PLCItem item : items) {
            Logger2.debug(TAG, "OptimizerFileData.PLCItem1:" + item.toString());
            ArrayList<PLCItem> groupItems = unSortedMap.get(item.mID);
            if (groupItems == null) {
                groupItems = new ArrayList<>();
                groupItems.add(item);
                unSortedMap.put(item.mID, groupItems);
            } else {
                groupItems.add(item);
            }
        }

        // Null when nothing is left after filtering; then no groups are added, but the dialog is
        // still closed below.
        Map<Integer, ArrayList<PLCItem>> resultMap = sortMapByKey(unSortedMap);

        if (resultMap != null) {
            for (Entry<Integer, ArrayList<PLCItem>> entry : resultMap.entrySet()) {
                Integer key = entry.getKey();
                ArrayList<PLCItem> value2 = entry.getValue();
                // One layout per group, titled with the group text followed by the key, so key 2
                // shows the group label and 2.
                BindOptimizerManualItemLayout layout = new BindOptimizerManualItemLayout(this, key);
                layout.refreshData(getString(R.string.group) + key, value2);
                mLlOptimizer.addView(layout);
                if (value2.size() > 0) {
                    layout.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.GONE);
                }
            }
        }

        closeProgressDialog();
    }

    /**
     * Copies the groups into a TreeMap so iteration runs by ascending group number; null or empty
     * input gives null rather than an empty map.
     */
    public Map<Integer, ArrayList<PLCItem>> sortMapByKey(Map<Integer, ArrayList<PLCItem>> unsortMap) {
        if (unsortMap == null || unsortMap.isEmpty()) {
            return null;
        }

        Map<Integer, ArrayList<PLCItem>> sortMap = new TreeMap<>(new OptimizerKeyComparator());
        sortMap.putAll(unsortMap);
        return sortMap;
    }

    private class OptimizerKeyComparator implements Comparator<Integer> {

        @Override
        public int compare(Integer lhs, Integer rhs) {
            return compareKeys(lhs, rhs);
        }

        public int compareKeys(Integer key1, Integer key2) {
            // Natural Integer order, ascending: groups 3, 1 and 2 are shown as 1, 2, 3.
            return key1.compareTo(key2);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the page is not left by it; tv_cancel is the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (file != null){
            // Marks the file reader so work still running can see the page is gone.
            file.setmIsDestroy(true);
        }
        SolarApplication.getInstance().setStop(true);
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInnerReceiver);
    }


    /**
     * 初始化数据.
     */
    private void initData() {
        Intent intent6 = new Intent(this, ConnectService.class);
        // 读取电表相关信息
        intent6.putExtra("TAG", 1088);
        Logger2.info(TAG, "Send reading meter related information");
        startService(intent6);

    }

    //开启服务
    private void setOptimizerMode() {
        readPLCEnableStatus();
    }

    /**
     * 读取plc状态
     */
    private void readPLCEnableStatus() {
        Intent intent = new Intent(this, ConnectService.class);
        // Only starts the service with request 1101; nothing is read back here, and the status
        // this page waits for comes through the "1102" broadcast.
        intent.putExtra("TAG", 1101);
        startService(intent);
    }

    /**
     * 代码段目标：
     * 获取其它组的优化器
     * @return 其它组的优化器
     */
    public List<PLCItem> getOtherGroupOptimizerTemp(int groupFlag) {
        // A flag of 0 returns null.
        if (groupFlag == 0) {
            return null;
        }
        // The child index is 2 - groupFlag, so flag 1 gives child 1 and flag 2 gives child 0.
        BindOptimizerManualItemLayout item = (BindOptimizerManualItemLayout) mLlOptimizer.getChildAt(2 - groupFlag);
        return item.getOpData();
    }

    /**
     * 读取设备时间.
     */
    private void readTime() {
        Intent intent6 = new Intent(context, ConnectService.class);
        intent6.putExtra("TAG", 1045);
        // Asks the service to report the result under the "invert_time" action, which
        // mInnerReceiver listens for.
        intent6.putExtra("expert_read_type", "invert_time");
        // 只发送指令，指令执行的结果在本页面的广播接收中
        context.startService(intent6);
    }

    /**
     * 代码段目标：
     * 读plc信息
     */
    private void readPLC() {
        Logger2.debug(TAG, "readPLC");

        // 正在搜索优化器时不读取文件
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean isSearch) {
                Logger2.debug(TAG, "readPLC isSearch:" + isSearch);
                // While a search is running, nothing is read and the progress dialog is left as it
                // is.
                if (isSearch) {
                    return;
                }
                readOptFile();
            }
        });
    }

    private void readOptFile() {
        Logger2.info(TAG, "readOptFile");
        if (file == null){
            file = new ReadSerialOptimizerFile(context, false);
        }
        file.start(new ReadSerialOptResult() {

            @Override
            public void onResult(byte[] byteArray, int readPLCStatus) {
                Logger2.debug(TAG, "READ_PLC_FILE data:" + Arrays.toString(byteArray));

                if (byteArray != null) {
                    // Parsed items replace mItems before readTime is called, because the time
                    // broadcast handler reads mItems.
                    OptimizerFileData data = OptimizerFileParser.wrapData(byteArray);
                    mItems = data.mItems;
                    // 读取设备时间
                    readTime();
                } else {
                    // A null result ends the chain here, so the dialog is closed.
                    closeProgressDialog();
                }
            }
        }, false);
    }

}
