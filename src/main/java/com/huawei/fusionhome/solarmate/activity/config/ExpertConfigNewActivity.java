/*
 * Runs an expert settings screen that reads and writes inverter registers by sending intents to
 * ConnectService, and takes the device replies as broadcasts in ExpertSettingReceiver. On the
 * first resume a subnet read (reply "242") starts initData. initData loads the parameter
 * definitions on a worker thread and posts INITVIEW, which builds the grid section and requests
 * the version; that reply ("141") triggers the first grid read. Tapping a menu tab re-reads the
 * masks and that tab's section, and the matching reply rebuilds the section's LinearLayout of
 * ExpertItemView rows. Edits arrive through commandInfo, the text and switch dialogs or the time
 * pickers, and are written with sendWriteCommand. A successful write result then schedules a
 * subnet read that refreshes the showItemMap cache and re-reads the current tab, using the shared
 * state in index, mTargetType and currentView.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.SearchOptDialog;
import com.huawei.fusionhome.solarmate.activity.view.ExpertItemView;
import com.huawei.fusionhome.solarmate.activity.view.timepicker.TimePickerView;
import com.huawei.fusionhome.solarmate.command.response.ReadResponse;
import com.huawei.fusionhome.solarmate.command.response.ResponseBytes;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.SubnetHelper;
import com.huawei.fusionhome.solarmate.constants.AppConfig;
import com.huawei.fusionhome.solarmate.data.WarnItemRepository;
import com.huawei.fusionhome.solarmate.entity.ExpertParam;
import com.huawei.fusionhome.solarmate.entity.PowerGridCode;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.AppUtils;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonDialog;
import com.huawei.fusionhome.solarmate.utils.DialogUtils;
import com.huawei.fusionhome.solarmate.utils.OptimizerSearchChecker;
import com.huawei.fusionhome.solarmate.utils.PreferenceUtils;
import com.huawei.fusionhome.solarmate.utils.ResponseErrorHelper;
import com.huawei.fusionhome.solarmate.utils.TimeCompareUtils;
import com.huawei.networkenergy.appplatform.common.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 专家模式设置界面
 */
public class ExpertConfigNewActivity extends MateBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        ExpertItemView.SendCommond {
    /**
     * Type codes for daylight-saving writes. sendSummerCommand sends one as value[0], and
     * onSummerOffsetResult reads it back from the "value" extra. Codes 1 and 3 carry a month and
     * day pair, codes 2 and 4 an hour, minute and second triple. 0 marks no valid type, so the
     * result handler accepts only 1 to 4.
     */
    public static final int SUMMER_OFFSET_NONE = 0;
    public static final int SUMMER_START_MONTH = 1;
    public static final int SUMMER_START_DAY = 2;
    public static final int SUMMER_END_MONTH = 3;
    public static final int SUMMER_END_DAY = 4;
    /**
     * Handler message codes. UPDATE_OTHER is 0, and the write-result handler posts the literal 0,
     * so both paths end in the same subnet read. UPDATE_NUM_OPT is 4, which is why the search
     * dialog's dismiss listener removes message 4.
     */
    private static final int READ_GRID = 1;
    private static final int READTIME = 2;
    private static final int INITVIEW = 3;
    private static final int UPDATE_NUM_OPT = 4;
    public static final String INPUT_TYPE = "input_type";
    private static final int UPDATE_OTHER = 0;
    private static final int UPDATE_SHOW_ITEM_LIST = 5;
    /**
     * Public and static. setDataForViewForPower stores the third power value in apparentPower and
     * the fourth, formatted with three decimals, in yPmax. Both therefore outlive this activity
     * and are visible to any other class.
     */
    public static String apparentPower;
    public static String yPmax;
    private LinearLayout gridLayout, protectLayout, featureLayout, powerLayout,
            timeLayout;
    private GridView menuView;
    private ScrollView scrollView;
    private TextView mStartMonth, mStartDay, mEndMonth, mEndDay,
            timeUTCImage, mTvTimeZone;
    private TimePickerView timePickerView;
    /**
     * Full height of the menu grid. animateClose captures it the first time it runs and
     * animateOpen reuses it as the open target; -1 means it has not been measured yet.
     */
    private int mHiddenViewMeasuredHeight = -1;
    private TextView tvHeadLeft, tvHeadMid, tvHeadRight;
    private ImageView mIv;
    private String[] groupData, gridData, protectData,
            featureData, powerData, timeData, showGridName, showProName,
            showFeaName, showPowerName, showTimeName;
    /**
     * Selected menu tab, 0 to 4. onItemClick sets it, GridItemAdapter draws that tab highlighted,
     * and reRead uses it to decide which section to refresh after a mask update.
     */
    private int index = 0;
    /**
     * Parameter definitions per section, loaded by initData from the matching resource arrays. The
     * view builders add rows in list order, so gridSys.get(i) and the i-th child of the grid
     * layout describe the same register; the other sections follow the same pattern.
     */
    private List<ExpertParam> gridSys, protectSys, featureSys, powerSys, timeSys;
    private Dialog progressDialog;
    private boolean isAmeracan = false;
    /**
     * True while the optimizer search progress dialog should keep polling. The UPDATE_NUM_OPT
     * handler drops ticks while it is false. commandInfo sets it only when it has just written
     * 0x5A5A, and the dialog's dismiss listener clears it.
     */
    private boolean showseacherDilaog = false;
    private String[] inputData, ACFIType, volData = new String[]{"110", "220",
            "230", "240", "380", "400", "420", "440", "480", "500", "600", "800"};
    private CommonDialog diago;
    private ExpertItemView mTimeZone;

    private AlertDialog serchDialog;
    private long delayTime = 8000;
    /**
     * Progress counter for the search dialog. Each UPDATE_NUM_OPT tick adds 3 and the dialog shows
     * counter / 6 percent, so one tick is half a percent and 100% is reached after 200 ticks.
     */
    private int searcherunlocktitme = 0;
    private boolean recieveison = false;
    private int outPutMode;
    private ExpertItemView mItemView;
    private ExpertItemView viewdry;
    private ExpertItemView viewcos;
    private View viewqn;
    private boolean getPlcNumFlag = false;
    private int plcOnlineNum = 0; // Plc在线 个数
    /**
     * nownumber is the count carried by the latest UPDATE_NUM_OPT message. number2 is the count
     * remembered at the previous tick; the delayed check that closes the search dialog compares
     * the two.
     */
    private int nownumber;
    private int number2;
    /**
     * Inverter clock in milliseconds, taken from the last time read in setTimeData.
     * initTimePickerView opens the picker at this instant; 0 makes it open at the current time.
     */
    private long mInvertTimeValue = 0;
    /**
     * Run UI相关消息
     */
    private Handler mHanler = new Handler() {
        // Runs on the main thread, because the handler is created together with the activity.
        // READ_GRID and READTIME re-read one section. UPDATE_OTHER asks for the 24-register subnet
        // block with reply "139", whose case posts UPDATE_SHOW_ITEM_LIST. That message clears the
        // visibility cache, refills it on a worker thread and re-reads the current tab.
        @Override
        public void handleMessage(Message msg) {
            AppLogger.info(TAG, "进入专家模式handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case READ_GRID:// 电网标准码
                    readIt("readGrid");
                    break;
                case UPDATE_NUM_OPT:
                    // Ticks that arrive while the flag is false are dropped. Because readPlcNum is
                    // then not called, no reply comes back to schedule the next tick, and the
                    // 3-second polling chain ends here.
                    if (showseacherDilaog == false) {
                        AppLogger.info(TAG, "UPDATE_NUM_OPT break");
                        break;
                    }
                    nownumber = msg.arg1;
                    searcherunlocktitme = searcherunlocktitme + 3;
                    final TextView routeValueView = (TextView) serchDialog.findViewById(R.id.iv_route_value);
                    // Worked example: after 120 ticks the counter is 360, and 360 / 6 shows 60%.
                    // While below 100%, number2 follows the current count.
                    int value = searcherunlocktitme / 6;
                    routeValueView.setText(value + "%");
                    if (value < 100) {
                        number2 = nownumber;
                    }
                    // From 100% on, the label is pinned at 99% and a one-minute check is queued on
                    // every tick. The check shows 100% and dismisses the dialog only if number2
                    // still equals nownumber and the counter is a multiple of 60. With steps of 3
                    // that holds on every twentieth tick. Dismissing runs the listener set up in
                    // the write-result case.
                    if (value >= 100) {
                        routeValueView.setText("99%");
                        routeValueView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (number2 == nownumber && searcherunlocktitme % 60 == 0) {
                                    routeValueView.setText("100%");
                                    serchDialog.dismiss();
                                }
                            }
                        }, 60000);
                        number2 = nownumber;
                    }
                    // Each tick asks for the current count. The reply, action "2", goes to
                    // updataPlcNum, which posts the next tick three seconds later, so the loop
                    // advances on replies rather than on a fixed timer.
                    readPlcNum();
                    break;
                case UPDATE_SHOW_ITEM_LIST:
                    AppLogger.info(TAG, "UPDATE_SHOW_ITEM_LIST");
                    // The cache has to be cleared first, because ifShowItem and ifShowPIDItem
                    // return any cached entry without looking at the newly stored masks.
                    showItemMap.clear();
                    initShowItemMapData();
                    reRead(false);
                    break;
                case UPDATE_OTHER:
                    readSubnet(30300, 24, "139");
                    break;
                case READTIME:// 系统时间
                    readIt("readTime");
                    break;
                // Posted by initData once the parameter lists and name arrays exist; building
                // views earlier would index empty fields. inverterStateRequest then starts the
                // version read, whose reply leads to the first grid read.
                case INITVIEW:
                    initViews();
                    inverterStateRequest();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * start 用于显示或者隐藏控件
     */
    private Map<String, Boolean> showItemMap = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /**
     * PID capability mask from register 30350, filled by the "222" reply. ifShowPIDItem hides
     * every PID item while this is 0. A name checked before the mask arrives is therefore cached
     * as hidden until the cache is cleared.
     */
    private int pidSubnet;
    /**
     * Makes onResume send the first subnet and PID reads only once per activity instance.
     */
    private boolean mIsFirst = true;
    /**
     * Holds the value from the "183" reply, read from offset 9 of the response bytes.
     */
    private int mVersion = -1;
    /**
     * Flag string. readFeature() sets it to "readFeature" so that the next "183" reply goes on to
     * the feature section read. That reply resets it to "null", so later "183" replies stop there.
     */
    private String readFeature = "null";

    /**
     * Sets up only the parts that need no device data: option arrays, menu grid, progress dialog,
     * time pickers and the time zone popup. The grid code passed as CONFIG_GRID_CODE is read
     * before needFilterJET is called, because that check uses it. When the extra is missing,
     * needFilterJET catches the failure and yields false. Section rows are built later, after the
     * subnet reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.info(TAG, "进入专家模式onCreat --" + System.currentTimeMillis());
        super.onCreate(savedInstanceState);
        AppLogger.info(TAG, "进入setContentView --" + System.currentTimeMillis());
        setContentView(R.layout.activity_expert_config_menu);
        AppLogger.info(TAG, "完成setContentView --" + System.currentTimeMillis());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SolarApplication.getInstance().setStop(false);
        inputData = new String[]{
                getString(R.string.single_phase),//单相
                getString(R.string.split_phase),//分相
                getString(R.string.double_line)};//两相
        ACFIType = new String[]{
                getString(R.string.high),//高
                getString(R.string.middle),//中
                getString(R.string.low)};//低
        // geliType holds three labels used with setListValues to show a value read from the
        // device. geliType4Set holds only the last two and is what the popup of grid row 1 offers.
        geliType = new String[]{
                context.getResources().getString(R.string.shurujiedi),//输入接地
                context.getResources().getString(R.string.shurubujiedi1),//输入不接地（n侧未接入）
                context.getResources().getString(R.string.shurubujiedi2)};//输入不接地（n侧接入）
        geliType4Set = new String[]{
                context.getResources().getString(R.string.shurubujiedi1),//输入不接地（n侧未接入）
                context.getResources().getString(R.string.shurubujiedi2)};//输入不接地（n侧接入）


        menuView = (GridView) findViewById(R.id.gv_expert_menu);
        menuView.setOnItemClickListener(this);
        mIv = (ImageView) findViewById(R.id.iv_pull_menu);
        mIv.setOnClickListener(this);
        mDensity = getResources().getDisplayMetrics().density;
        initTimePicker();
        AppLogger.info(TAG, "专家模式onCreat 结束initTimePicker --" + System.currentTimeMillis());
        groupData = getResources().getStringArray(R.array.expert_config_group);
        menuView.setAdapter(new GridItemAdapter());
        progressDialog = DialogUtils.createProgressDialog(context, true);

        if (getIntent() != null) {
            try {
                powerGridCode = (PowerGridCode) getIntent().getSerializableExtra(
                        "CONFIG_GRID_CODE");
            } catch (Exception e) {
                AppLogger.info(TAG, "getSerializableExtra Exception", e);
            }
        } else {
            AppLogger.info(TAG, "NullPointerException happened to getIntent");
        }
        AppConfig.filterJet = needFilterJET();
        initTimeZoneData();
        initTimeZonePopWindow();
        AppLogger.info(TAG, "专家模式onCreat 结束 --" + System.currentTimeMillis());
    }

    /**
     * Loads the five name arrays and their ExpertParam lists off the main thread. It then fills
     * the visibility cache for every section except time, and posts INITVIEW after 100 ms so the
     * views are built on the main thread. It runs on each "242" subnet reply, and onResume
     * requests that reply only on the first resume.
     */
    private void initData() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AppLogger.info(TAG, "开始专家模式initData --" + System.currentTimeMillis());
                gridData = getResources().getStringArray(
                        R.array.expert_config_grid);
                protectData = getResources().getStringArray(
                        R.array.expert_config_protect);
                featureData = getResources().getStringArray(
                        R.array.expert_config_feature);
                powerData = getResources().getStringArray(
                        R.array.expert_config_power);
                timeData = getResources().getStringArray(
                        R.array.expert_config_time);

                gridSys = WarnItemRepository.getInstance()
                        .getExpertParams(gridData);
                protectSys = WarnItemRepository
                        .getInstance().getExpertParams(protectData);
                featureSys = WarnItemRepository
                        .getInstance().getExpertParams(featureData);
                powerSys = WarnItemRepository
                        .getInstance().getExpertParams(powerData);
                timeSys = WarnItemRepository.getInstance()
                        .getExpertParams(timeData);
                initShowItemMap(gridData, protectData, featureData, powerData);
                mHanler.sendEmptyMessageDelayed(INITVIEW, 100);
                AppLogger.info(TAG, "完成专家模式initData --" + System.currentTimeMillis());
            }
        };
        new Thread(task).start();
    }

    /**
     * Refills the visibility cache on a worker thread from the arrays loaded by initData. It runs
     * alongside the re-read started by UPDATE_SHOW_ITEM_LIST, so both threads can insert into
     * showItemMap through ifShowItem; the map is wrapped with Collections.synchronizedMap.
     */
    private void initShowItemMapData() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                initShowItemMap(gridData, protectData, featureData, powerData);
            }
        };
        new Thread(task).start();
    }

    /**
     * Names that contain the bracketed PID literal are checked against the PID mask, all others
     * against the subnet mask. Each check stores its result in showItemMap, so this call only
     * warms the cache and returns nothing.
     */
    private void initShowItemMap(String[]... targetNames) {
        AppLogger.info(TAG, "开始专家模式initShowItemMap --" + System.currentTimeMillis());
        for (String[] names : targetNames) {
            for (String name : names) {
                if (name.indexOf("【内置PID】") != -1) {
                    ifShowPIDItem(name);
                } else {
                    ifShowItem(name);
                }

            }
        }
        AppLogger.info(TAG, "完成专家模式initShowItemMap --" + System.currentTimeMillis());
    }

    /**
     * The two arrays are parallel: position i of mStrArrayValue is what gets written and compared,
     * and position i of mStrArrayDetail is what is shown. Both resources must have the same length
     * and order.
     */
    private void initTimeZoneData() {
        mStrArrayValue = getResources().getStringArray(R.array.utc_value);
        mStrArrayDetail = getResources().getStringArray(R.array.utc_detail);
    }

    /**
     * Builds the zone list popup, 170 dp square. Choosing an entry asks for confirmation and then
     * writes the matching value through the second time parameter, timeSys.get(1). If the time
     * list holds one entry or fewer, the write is skipped but the popup still closes.
     */
    private void initTimeZonePopWindow() {
        View vw = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
        mPopWindowTimeZone = new PopupWindow(vw, AppUtils.dpToPx(context, 170.0F), AppUtils.dpToPx(context, 170.0F));
        mPopWindowTimeZone.setOutsideTouchable(true);
        mPopWindowTimeZone.setFocusable(false);
        mPopWindowTimeZone.setBackgroundDrawable(new ColorDrawable());
        ListView lv = (ListView) vw.findViewById(R.id.expert_list);
        lv.setAdapter(new ArrayAdapter<String>(context, R.layout.expert_list_item, R.id.item_content, mStrArrayDetail));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                DialogUtils.showConfirmCancelDialog(context, "", String.format(getResources().getString(R.string.confirm_modify), getResources().getString(R.string.time_zone), mStrArrayDetail[position]), "", "",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String value = mStrArrayValue[position];
                                if (timeSys != null && timeSys.size() > 1) {
                                    ExpertParam expertParam = timeSys.get(1);
                                    int address = expertParam.getAddress();
                                    int registerNum = expertParam.getRegNum();
                                    sendWriteCommand(Integer.parseInt(value), address, registerNum, getResources().getString(R.string.time_zone));
                                }
                                mPopWindowTimeZone.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPopWindowTimeZone.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * The receiver is registered before the first reads go out, so their replies are not missed.
     * The first resume reads the 24-register subnet block at 30300 tagged "242", whose reply
     * starts initData, and requests the PID mask. Later resumes send nothing.
     */
    @Override
    protected void onResume() {
        AppLogger.info(TAG, "" + mIsFirst + "进入专家模式onResume --" + System.currentTimeMillis());
        super.onResume();
        if (recieveison == false) {
            intReceiver();
        }
        // 第一次读取子网
        if (mIsFirst) {
            mIsFirst = false;
            readSubnet(30300, 24, "242");
            requestPID();
        }
    }

    /**
     * One receiver handles every reply used here, including the numeric actions that match the
     * value or REQ_TYPE extras sent by the read helpers. Registration requires senders to hold
     * AppConfig.permission. recieveison stops onResume from registering twice and lets onDestroy
     * unregister only what was registered.
     */
    private void intReceiver() {
        writeReceiver = new ExpertSettingReceiver();
        IntentFilter filter = new IntentFilter("write_expert_result");
        filter.addAction("141");//read
        filter.addAction("readGrid");// 读电网信息
        filter.addAction("SummerDayOffsetConfig");//夏令时设置结果
        filter.addAction("readProtect");// 读保护
        filter.addAction("readFeature");// 读特性
        filter.addAction("readPower");// 读系统
        filter.addAction("readTime");// 读系统时间
        filter.addAction("readOffsetSum");//夏令时回读
        filter.addAction("ExpertWriteGrid");// 写电网信息
        filter.addAction("1");
        filter.addAction("149");
        filter.addAction("139");//read subnet other
        filter.addAction("readSeriaErr");
        filter.addAction("2");// 读取PlC在线个数
        filter.addAction(String.valueOf(85));
        filter.addAction("183");
        filter.addAction("212");
        filter.addAction("222");// 读内置PID掩码
        filter.addAction("228");//调度干接点显示控制寄存器
        filter.addAction("242");
        registerReceiver(writeReceiver, filter, AppConfig.permission, null);
        recieveison = true;
    }

    /**
     * Reads 15 registers starting at 30050 through the TAG 2 read. Its value extra, 141, is the
     * action whose case sets isAmeracan from the reply text and posts READ_GRID.
     */
    public void inverterStateRequest() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 2);
        AppLogger.info(TAG, "读取逆变器版本号");
        intent.putExtra("REGISTER_NUM", 15);
        intent.putExtra("ADDR_OFFSET", 30050);
        intent.putExtra("value", 141);
        startService(intent);
    }

    /**
     * Reads one register at 37251. The value extra, 2, matches the receiver case that passes the
     * short it reads to updataPlcNum.
     */
    private void readPlcNum() {
        AppLogger.info(TAG, "readPlcNum");
        mTag = "readPlcNum";
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 2);
        intent.putExtra("ADDR_OFFSET", 37251);
        intent.putExtra("REGISTER_NUM", 1);
        context.startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 电网标准码相关
     */

    private PowerGridCode powerGridCode;

    private String[] geliType;
    private String[] geliType4Set;

    /**
     * Rebuilds the grid section from scratch, one ExpertItemView per name, in gridSys order. The
     * handler and the receiver call this on the main thread, so runOnUiThread runs each block at
     * once and every row exists before setGridData walks the children. Row 0 is kept in
     * gridCodeItem for setPowerGridCode.
     */
    private void initGridView(String[] gridName, ArrayList<String> data) {
        gridLayout.removeAllViews();
        for (int i = 0; i < gridName.length; i++) {
            final String gname = gridName[i];
            final String showName = showGridName[i];
            // The mask sets visibility for most rows. Rows 1, 2 and 5 apply their own rules below
            // and can override it.
            boolean ifShowItem = ifShowItem(gname);
            final int vble = ifShowItem ? View.VISIBLE : View.GONE;
            final int finalI = i;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalI == 0) {
                        ExpertItemView variableItem = new ExpertItemView(ExpertConfigNewActivity.this, 2,
                                gname, showName, gridSys.get(finalI));
                        variableItem.initPop(null);
                        variableItem.setSendCommond(ExpertConfigNewActivity.this);
                        variableItem.setVisibility(vble);
                        gridCodeItem = variableItem;
                        gridLayout.addView(variableItem);
                    } else if (finalI == 1) {
                        // 接地设置，欧洲机型不显示
                        String machineName = AppConfig.getMachineName();
                        ExpertItemView jiedi = new ExpertItemView(ExpertConfigNewActivity.this, 2,
                                gname, showName, gridSys.get(finalI));
                        jiedi.initPop(geliType4Set);
                        jiedi.setListValues(geliType);
                        jiedi.setSendCommond(ExpertConfigNewActivity.this);
                        // Row 1 is added in both branches, which keeps later child positions
                        // aligned with gridSys. It takes its mask visibility only when a machine
                        // name is known and AppConfig.isEuro is false; otherwise it is hidden.
                        if (!TextUtils.isEmpty(machineName) && !AppConfig.isEuro(machineName)) {
                            jiedi.setVisibility(vble);
                            gridLayout.addView(jiedi);
                        } else {
                            jiedi.setVisibility(View.GONE);
                            gridLayout.addView(jiedi);
                        }

                    } else if (finalI == 2) {
                        String machineName = AppConfig.getMachineName();
                        ExpertItemView fenjie = new ExpertItemView(ExpertConfigNewActivity.this, 2,
                                gname, showName, gridSys.get(finalI));
                        // Row 2's popup depends on the machine. An unknown or single machine gets
                        // a hidden row with no popup. Split-phase machines get the split-phase
                        // pair, sansi machines the sansi pair, and others the single-phase pair.
                        // Every visible case ignores the mask.
                        if (machineName == null || AppConfig.isSingleMachine(machineName)) {
                            fenjie.setVisibility(View.GONE);
                            fenjie.setSendCommond(ExpertConfigNewActivity.this);
                            gridLayout.addView(fenjie);
                        } else {
                            if (AppConfig.isSplitPhase(machineName)) {
                                fenjie.initPop(new String[]{
                                        getString(R.string.split_phase),
                                        getString(R.string.double_line)});
                            } else if (AppConfig.isSansi(machineName)) {
                                fenjie.initPop(new String[]{
                                        getString(R.string.sansi),
                                        getString(R.string.sansan)
                                });
                            } else {
                                fenjie.initPop(new String[]{
                                        getString(R.string.single_phase),
                                        getString(R.string.double_line)});
                            }
                            fenjie.setVisibility(View.VISIBLE);
                            fenjie.setSendCommond(ExpertConfigNewActivity.this);
                            gridLayout.addView(fenjie);
                        }

                    } else if (finalI == 4 || finalI == 3) {
                        ExpertItemView isOk = new ExpertItemView(ExpertConfigNewActivity.this, 1,
                                gname, showName, gridSys.get(finalI));
                        isOk.setSendCommond(ExpertConfigNewActivity.this);
                        isOk.setVisibility(vble);
                        gridLayout.addView(isOk);
                    } else if (finalI == 5) {
                        // When needFilterJET holds, row 5's range is set to [6,800] on the
                        // ExpertParam taken from gridSys, and the row is forced visible. The new
                        // range stays on that object for later rebuilds.
                        if (needFilterJET()) {
                            ExpertParam expertParam = gridSys.get(finalI);
                            expertParam.setRange("[6,800]");
                            ExpertItemView variableItem = new ExpertItemView(ExpertConfigNewActivity.this, 0,
                                    gname, showName, expertParam);
                            variableItem.setSendCommond(ExpertConfigNewActivity.this);
                            variableItem.setVisibility(View.VISIBLE);
                            gridLayout.addView(variableItem);
                        } else {
                            ExpertItemView variableItem = new ExpertItemView(ExpertConfigNewActivity.this, 0,
                                    gname, showName, gridSys.get(finalI));
                            variableItem.setSendCommond(ExpertConfigNewActivity.this);
                            variableItem.setVisibility(vble);
                            gridLayout.addView(variableItem);
                        }

                    } else {
                        ExpertItemView variableItem = new ExpertItemView(ExpertConfigNewActivity.this, 0,
                                gname, showName, gridSys.get(finalI));
                        variableItem.setSendCommond(ExpertConfigNewActivity.this);
                        variableItem.setVisibility(vble);
                        gridLayout.addView(variableItem);
                    }
                }
            });
        }
        if (data != null) {
            setGridData(data);
        }
    }

    /**
     * Rebuilds the protection section and refills the static protectList. Rows are created on the
     * calling thread and added through runOnUiThread. Rows hidden by their mask are still added,
     * marked with setIsVisible(false), so child i always matches protectSys.get(i) and
     * setDataForProtectView can index data by child.
     */
    private void initProtectView(String[] protectName, ArrayList<String> dataStr) {
        protectLayout.removeAllViews();
        protectList.clear();
        for (int i = 0; i < protectName.length; i++) {
            final String protectGridName = protectName[i];
            final String showName = showProName[i];
            AppLogger.info(TAG, "showName ==" + showName + "   gridName ==" + protectGridName);
            if (!ifShowItem(protectGridName)) {
                final ExpertItemView item = new ExpertItemView(ExpertConfigNewActivity.this, 0,
                        protectGridName, showName, protectSys.get(i));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setSendCommond(ExpertConfigNewActivity.this);
                        protectLayout.addView(item);
                        item.setVisibility(View.GONE);
                        item.setIsVisible(false);
                    }
                });

            } else {
                // Row 3 is the only row in this section built as kind 1; all other shown rows are
                // kind 0.
                if (i == 3) {
                    final ExpertItemView item = new ExpertItemView(ExpertConfigNewActivity.this, 1,
                            protectGridName, showName, protectSys.get(i));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            item.setSendCommond(ExpertConfigNewActivity.this);
                            protectLayout.addView(item);
                        }
                    });
                } else {
                    final ExpertItemView protectItem = new ExpertItemView(ExpertConfigNewActivity.this, 0,
                            protectGridName, showName, protectSys.get(i));
                    // Only shown rows at even positions from 6 to 52 are copied into protectList,
                    // in row order. With every row shown, data.get(6) becomes entry 0 and
                    // data.get(52) entry 23; masked rows never reach this branch.
                    if (dataStr != null && (i == 6 || i == 8 || i == 10 || i == 12 || i == 14 || i == 16 ||
                            i == 18 || i == 20 || i == 22 || i == 24 || i == 26 || i == 28
                            || i == 30 || i == 32 || i == 34 || i == 36 || i == 38 || i == 40
                            || i == 42 || i == 44 || i == 46 || i == 48 || i == 50 || i == 52)) {
                        protectList.add(dataStr.get(i));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            protectItem.setSendCommond(ExpertConfigNewActivity.this);
                            protectLayout.addView(protectItem);
                        }
                    });
                }
            }
        }
        if (dataStr != null) {
            setProtectData(dataStr);
        }
    }

    /**
     * Public and static, so one list is shared by every instance and any other class.
     * initProtectView clears and refills it on each protection read.
     */
    public static final List<String> protectList = new ArrayList<>();
    public static int itemposition = 0;

    public ExpertItemView getItemView() {
        return mItemView;
    }

    public void setItemView(ExpertItemView mItemView) {
        this.mItemView = mItemView;
    }


    /**
     * Forwards the message to the row set through setItemView; nothing is shown when none has been
     * set.
     */
    public void makeToast(String msg) {
        ExpertItemView itemView = getItemView();
        if (itemView != null) {
            itemView.makeToast(msg);
        }
    }

    /**
     * Rebuilds the feature section on the calling thread, which for the reply case is the
     * receiver's main thread. Positions 37 and 38 take their visibility from the PID mask and all
     * others from the subnet mask. The switch picks each row's kind, popup and any visibility
     * override; positions it does not list add no row.
     */
    private void initFeatureView(String[] featureName, ArrayList<String> featureData) {
        featureLayout.removeAllViews();
        for (int i = 0; i < featureName.length; i++) {
            final String gridName = featureName[i];
            final String showName = showFeaName[i];
            AppLogger.info(TAG, i + " = gridName:" + gridName + ":" + showName);
            int vble = View.GONE;
            if (i == 37 || i == 38) {
                boolean ifshow = ifShowPIDItem(gridName);
                vble = ifshow ? View.VISIBLE : View.GONE;
            } else {
                boolean ifshow = ifShowItem(gridName);
                vble = ifshow ? View.VISIBLE : View.GONE;
            }

            switch (i) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 8:
                case 10:
                case 11:
                case 12:
                case 15:
                case 19:
                case 20:
                case 22:
                case 24:
                case 26:
                case 27:
                case 28:
                case 31:
                case 35:
                case 38:
                    // Position 15 is marked reverse while visiable stays false, so it is added
                    // hidden. Positions 24 and 35 go through the same branch but take their mask
                    // value. The tag records the display name.
                    boolean isReverse = false;
                    boolean visiable = false;
                    if (i == 15) {
                        isReverse = true;
                    }
                    if (i == 24 || i == 35) {
                        visiable = vble == View.VISIBLE;
                        isReverse = true;
                    }
                    ExpertItemView isOk = new ExpertItemView(ExpertConfigNewActivity.this, 1,
                            gridName, showName, featureSys.get(i));
                    isOk.setSendCommond(ExpertConfigNewActivity.this);
                    if (isReverse) {
                        isOk.setVisibility(visiable ? View.VISIBLE : View.GONE);
                    } else {
                        isOk.setVisibility(vble);
                    }
                    isOk.setTag("showName :" + showName);
                    featureLayout.addView(isOk);
                    break;
                // 几个变量型选单列表
                case 1:
                case 6:
                case 7:
                case 16:
                case 17:
                case 18:
                case 21:
                case 23:
                case 25:
                case 29:
                case 30:
                case 32:
                case 33:
                case 34:
                    final ExpertItemView item;
                    // Under needFilterJET, rows 29 and 30 get range [0,300] and unit V written
                    // into their ExpertParam and are forced visible, regardless of the mask.
                    if ((i == 29 || i == 30) && needFilterJET()) {
                        ExpertParam expertParam = featureSys.get(i);
                        expertParam.setRange("[0,300]");
                        expertParam.setUnit("V");
                        item = new ExpertItemView(ExpertConfigNewActivity.this, 0,
                                gridName, showName, featureSys.get(i));
                        item.setVisibility(View.VISIBLE);
                    } else {
                        item = new ExpertItemView(ExpertConfigNewActivity.this, 0,
                                gridName, showName, featureSys.get(i));
                        item.setVisibility(vble);
                    }

                    item.setSendCommond(ExpertConfigNewActivity.this);
                    featureLayout.addView(item);
                    break;
                case 9:
                    ExpertItemView ACFIType = new ExpertItemView(ExpertConfigNewActivity.this, 2,
                            gridName, showName, featureSys.get(i));
                    ACFIType.setSendCommond(ExpertConfigNewActivity.this);
                    ACFIType.initPop(this.ACFIType);
                    ACFIType.setVisibility(vble);
                    featureLayout.addView(ACFIType);
                    break;
                case 13:
                    ExpertItemView modelItem = new ExpertItemView(ExpertConfigNewActivity.this, 1,
                            gridName, showName, featureSys.get(i));
                    modelItem.initPop(new String[]{
                            getString(R.string.firbidden),//禁用
                            getString(R.string.oftenclose),//常关
                            getString(R.string.oftenopen)});//常开
                    // 如果是单相机则隐藏
                    String machineName1 = AppConfig.getMachineName();
                    if (!TextUtils.isEmpty(machineName1) && !AppConfig.isSingleMachine(machineName1)) {
                        //非单相机
                        modelItem.setVisibility(View.VISIBLE);
                    } else {
                        modelItem.setVisibility(View.GONE);
                    }
                    modelItem.setSendCommond(ExpertConfigNewActivity.this);
                    featureLayout.addView(modelItem);
                    break;
                case 14:
                    ExpertItemView modelItem2 = new ExpertItemView(ExpertConfigNewActivity.this, 2,
                            gridName, showName, featureSys.get(i));
                    modelItem2.initPop(new String[]{
                            getString(R.string.firbidden),//禁用
                            getString(R.string.oftenclose),//常关
                            getString(R.string.oftenopen)});//常开
                    modelItem2.setVisibility(vble);
                    modelItem2.setSendCommond(ExpertConfigNewActivity.this);
                    featureLayout.addView(modelItem2);
                    break;
                case 36:
                    ExpertItemView itemi = new ExpertItemView(ExpertConfigNewActivity.this, 2,
                            gridName, showName, featureSys.get(i));
                    itemi.setSendCommond(ExpertConfigNewActivity.this);
                    itemi.setVisibility(vble);
                    String[] command = new String[]{getString(R.string.zdqh), getString(R.string.sdqh)};
                    itemi.initPop(command);
                    featureLayout.addView(itemi);
                    break;
                // 内置PID模式选单列表
                case 37:
                    ExpertItemView itemModePid = new ExpertItemView(ExpertConfigNewActivity.this, 2,
                            gridName, showName, featureSys.get(i));
                    // The popup always lists mode 0, then each further mode whose PID check
                    // passes. The list is kept in pidModeList because commandInfo maps the picked
                    // index back to a mode number by matching the text; when some modes are
                    // missing, the index alone does not give the mode.
                    if (pidModeList == null) {
                        pidModeList = new ArrayList<>();
                    }
                    pidModeList.clear();
                    pidModeList.add(context.getResources().getString(R.string.pid_running_mode0));

                    if (ifShowPIDItem(context.getResources().getString(R.string.pid_mode_2))) {
                        pidModeList.add(context.getResources().getString(R.string.pid_running_mode1));
                    }
                    if (ifShowPIDItem(context.getResources().getString(R.string.pid_mode_1))) {
                        pidModeList.add(context.getResources().getString(R.string.pid_running_mode2));
                    }
                    if (ifShowPIDItem(context.getResources().getString(R.string.pid_mode_3))) {
                        pidModeList.add(context.getResources().getString(R.string.pid_running_mode3));
                    }
                    String[] pidModeArray = new String[pidModeList.size()];

                    for (int k = 0; k < pidModeList.size(); k++) {
                        pidModeArray[k] = pidModeList.get(k);
                    }
                    itemModePid.initPop(pidModeArray);
                    itemModePid.setSendCommond(ExpertConfigNewActivity.this);
                    itemModePid.setVisibility(vble);
                    itemModePid.setUpLocation(true);
                    featureLayout.addView(itemModePid);
                    break;
                case 39://PU入口项
                    showPUEntrance(vble, showName);
                    break;
                case 40://QU入口项
                    showQUEntrance(vble, showName);
                    break;
                default:
                    break;
            }
        }
        if (featureData != null) {
            setFeatureData(featureData);
        }
    }

    /**
     * Adds a row that opens ExpertEditCurveActivity with EditCurveNum 21 and start address 42200.
     * It passes left gain 10, right gain 1000 and right range [-0.600~0.600]. showPUEntrance
     * passes the same count with address 42221, which is 42200 + 21, and right gain 10.
     */
    private void showQUEntrance(int vble, String showName) {
        ExpertItemView quItem = new ExpertItemView(ExpertConfigNewActivity.this, showName, 10000,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent quIntent = new Intent(ExpertConfigNewActivity.this, ExpertEditCurveActivity.class);
                        quIntent.putExtra("EditCurveNum", 21);
                        quIntent.putExtra("EditCurveAddress", 42200);//qu寄存器地址
                        quIntent.putExtra("EditCurvePoint", getString(R.string.cos_dot));//cos内容
                        quIntent.putExtra("EditCurveTitle", getString(R.string.qu_curve)); //曲线设置的标题内容
                        quIntent.putExtra("EditCurveLeftTab", "U(V)");//曲线设置的左侧参数
                        quIntent.putExtra("EditCurveRightTab", "Q/S"); //曲线设置右侧参数
                        quIntent.putExtra("EditCurveLeftGain", 10);
                        quIntent.putExtra("EditCurveRightGain", 1000);
                        quIntent.putExtra("EditCurveRightRange", "[-0.600~0.600]");
                        startActivity(quIntent);
                    }
                });
        quItem.setVisibility(vble);
        featureLayout.addView(quItem);
    }

    private void showPUEntrance(int vble, String showName) {
        ExpertItemView puItem = new ExpertItemView(ExpertConfigNewActivity.this, showName,
                10000, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent puIntent = new Intent(ExpertConfigNewActivity.this, ExpertEditCurveActivity.class);
                puIntent.putExtra("EditCurveNum", 21);
                puIntent.putExtra("EditCurveAddress", 42221);//PU寄存器地址
                puIntent.putExtra("EditCurvePoint", getString(R.string.cos_dot));//cos内容
                puIntent.putExtra("EditCurveTitle", getString(R.string.pu_curve)); //曲线设置的标题内容
                puIntent.putExtra("EditCurveLeftTab", "U(V)");//曲线设置的左侧参数
                puIntent.putExtra("EditCurveRightTab", "P/Pn(%)"); //曲线设置右侧参数
                puIntent.putExtra("EditCurveLeftGain", 10);
                puIntent.putExtra("EditCurveRightGain", 10);
                puIntent.putExtra("EditCurveRightRange", "[0.0~100.0]");
                startActivity(puIntent);
            }
        });
        puItem.setVisibility(vble);
        featureLayout.addView(puItem);
    }

    private ArrayList<String> pidModeList;//内置pid模式数据

    /**
     * Requests the grid configuration again (TAG 1035) before rebuilding the power section. Rows
     * 0, 4 and 13 are kind 1, and row 20 depends on the dry-contact flags. Row 21 adds no view;
     * setDataForViewForPower checks its name to add the cos curve entry. Names pass through
     * formatName first.
     */
    private void initPowerView(String[] powerName, ArrayList<String> dataStr) {
        readGrid2();
        powerLayout.removeAllViews();
        for (int i = 0; i < powerName.length; i++) {
            final String powerGridName = powerName[i];
            final String showName = showPowerName[i];
            boolean ifShowItem = ifShowItem(powerGridName);
            final int v = ifShowItem ? View.VISIBLE : View.GONE;
            final String gridName = formatName(powerGridName);
            final int finalI = i;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalI == 0 || finalI == 4 || finalI == 13) {
                        ExpertItemView switchItem = new ExpertItemView(ExpertConfigNewActivity.this, 1,
                                gridName, showName, powerSys.get(finalI));
                        switchItem.setSendCommond(ExpertConfigNewActivity.this);
                        switchItem.setVisibility(v);
                        powerLayout.addView(switchItem);
                    } else if (finalI == 20) {
                        AppLogger.info(TAG, "TAG_READ_DRY_CONTACT_SCHEDULING  finalI == 18 = " + ((dryShow >> 2) & 1));
                        ExpertItemView drytactScheduling = new ExpertItemView(ExpertConfigNewActivity.this, 1,
                                gridName, showName, powerSys.get(finalI));
                        drytactScheduling.setSendCommond(ExpertConfigNewActivity.this);
                        // Worked example: dryShow 0b0100 gives (4 >> 2) & 1 = 1 and the row is
                        // shown; 0b0011 gives 0 and it is hidden, whatever its mask says.
                        if (((dryShow >> 2) & 1) == 1) {
                            drytactScheduling.setVisibility(View.VISIBLE);
                        } else {
                            drytactScheduling.setVisibility(View.GONE);
                        }
                        powerLayout.addView(drytactScheduling);
                    } else if (finalI != 21) {// 其他
                        ExpertItemView variableItem = new ExpertItemView(ExpertConfigNewActivity.this, 0,
                                gridName, showName, powerSys.get(finalI));
                        variableItem.setSendCommond(ExpertConfigNewActivity.this);
                        variableItem.setVisibility(v);
                        powerLayout.addView(variableItem);
                    }
                }
            });
        }
        if (dataStr != null) {
            setPowerData(dataStr);
        }

    }

    /**
     * 初始化所有控件
     */
    private void initViews() {
        // Runs from INITVIEW after initData has loaded the lists. The display name arrays are
        // loaded first, because every init*View call indexes them by the same position as the
        // names. Only the grid rows, without values, and the time controls are built here; the
        // other sections are built when their read replies arrive.
        AppLogger.info(TAG, "进入专家模式initViews --" + System.currentTimeMillis());
        initHead();
        showGridName = getResources().getStringArray(
                R.array.expert_config_grid_name);
        showProName = getResources().getStringArray(
                R.array.expert_config_protect_name);
        showFeaName = getResources().getStringArray(
                R.array.expert_config_feature_name);
        showPowerName = getResources().getStringArray(
                R.array.expert_config_power_name);
        showTimeName = getResources().getStringArray(
                R.array.expert_config_time_name);

        gridLayout = (LinearLayout) findViewById(R.id.child_grid);
        protectLayout = (LinearLayout) findViewById(R.id.child_protect);
        featureLayout = (LinearLayout) findViewById(R.id.child_feature);
        powerLayout = (LinearLayout) findViewById(R.id.child_power);
        initGridView(gridData, null);
        gridLayout.setVisibility(View.VISIBLE);
        timeLayout = (LinearLayout) findViewById(R.id.child_time);
        initTimeView();
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        AppLogger.info(TAG, "完成专家模式initViews --" + System.currentTimeMillis());
    }

    private void initHead() {
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setTextColor(getResources().getColor(R.color.red));
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadMid.setText(R.string.expert_mode_settings);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setVisibility(View.GONE);
        tvHeadRight.setText("");
        tvHeadRight.setTextColor(getResources().getColor(R.color.red));
        tvHeadRight.setOnClickListener(this);
    }

    /**
     * Used by showView, which hides all five sections and then shows one, so only the chosen
     * section stays visible after a tab switch.
     */
    private void hideAll() {
        gridLayout.setVisibility(View.GONE);
        protectLayout.setVisibility(View.GONE);
        featureLayout.setVisibility(View.GONE);
        powerLayout.setVisibility(View.GONE);
        timeLayout.setVisibility(View.GONE);
    }

    private void showView(View v) {
        hideAll();
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation before leaving. On confirm, the activity returns RESULT_OK with an
     * empty intent and finishes. Both the header back label and the hardware back key lead here.
     */
    private void showExitDialog() {
        String tipMsg = getString(R.string.now_setting_expert);
        DialogUtils.showConfirmDialog(this, getString(R.string.tip_title), tipMsg,
                getString(R.string.quit), getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Removes every pending handler message, so no tick, re-read or view build runs after
     * destruction. The receiver is unregistered only if intReceiver registered it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recieveison) {
            unregisterReceiver(writeReceiver);
            recieveison = false;
        }
        mHanler.removeCallbacksAndMessages(null);
    }

    /**
     * Result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the grid code chosen in ChooseRuleActivity; requestCode is not checked. A null
        // extra sets the field to null and only shows a toast. If reading the extra throws, the
        // previous code stays in the field, and that code is what the confirm dialog would send.
        if (data != null && resultCode == RESULT_OK) {
            try {
                powerGridCode = (PowerGridCode) data
                        .getSerializableExtra("powerGridCode");
            } catch (Exception e) {
                AppLogger.error(TAG, "onActivityResulteException");
            }

            if (powerGridCode != null) {
                DialogUtils.showConfirmDialog(context, "", getString(R.string.if_change_power_grid),
                        "", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendGridCode(powerGridCode);
                            }
                        });
            } else {
                Toast.makeText(context,
                        R.string.not_valid_power_grid, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 通用部分
     */
    private int vLelve, fLevel;
    private float mDensity;
    /**
     * Grid-level maximums from the last readGrid reply, received in thousandths and formatted by
     * handleData with three decimals; 5000 becomes "5.000". They are passed to every kind-0 row
     * update, and setDataForViewForPower compares smax with yPmax.
     */
    private String smax, pmax;
    /**
     * Set after a successful grid code write, so that the next readGrid reply shows one success
     * toast and clears it.
     */
    private boolean showMsg;
    private PopupWindow mPopWindowTimeZone;

    /**
     * Called after a successful grid code write, and needs gridCodeItem from initGridView. It
     * shows the new code on row 0, then delays the follow-up subnet read until 8 s after
     * last_modify_grid_time. The caller stores the current time there just before, so the delay is
     * close to 8000 ms. A stamp 3000 ms old would give 5000 ms, and 0 once 8 s have passed.
     */
    private void setPowerGridCode() {
        if (powerGridCode == null) {
            Toast.makeText(context,
                    getString(R.string.not_valid_power_grid), Toast.LENGTH_SHORT)
                    .show();
        } else {
            gridCodeItem.setList(AppUtils.formatGridCode(powerGridCode) + "-" + powerGridCode.getSuffix());
            showDialog();
            long threshold = PreferenceUtils.getInstance().getLong("last_modify_grid_time");
            long time = 0;
            if (System.currentTimeMillis() - threshold < 8 * 1000) {
                time = 8 * 1000 - (System.currentTimeMillis() - PreferenceUtils
                        .getInstance().getLong("last_modify_grid_time"));
            }
            mHanler.sendEmptyMessageDelayed(UPDATE_OTHER, time);
        }
    }

    /**
     * Writes a complete grid code with TAG 1046. The progress dialog is opened before the null
     * check, and the receiver's "ExpertWriteGrid" case reads the outcome.
     */
    private void sendGridCode(PowerGridCode code) {
        showDialog();
        if (code == null) {
            Toast.makeText(context, R.string.choose_power_grid, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent intent = new Intent(this, ConnectService.class);
            intent.putExtra("TAG", 1046);
            intent.putExtra("send_expert_code", code);
            startService(intent);
        }
    }

    /**
     * DecimalFormat uses the default locale's decimal separator, so commas are turned into points.
     * The optional integer digit in the pattern drops a leading zero, which is added back.
     * Example: 0.5 with "#.000" gives ".500", returned as "0.500"; 12.3456 gives "12.346".
     */
    private String handleData(float data, String format) {
        String result = new DecimalFormat(format).format(data).replace(
                ",", ".");
        if (result.startsWith(".")) {
            return "0" + result;
        }
        return result;
    }

    /**
     * Implements the SendCommond callback that each row receives through setSendCommond. It
     * adjusts the value or address for some items, checks some against their neighbours, then
     * opens the progress dialog and writes. The time zone row writes straight away without
     * becoming currentView. A -1 from the grid code row starts a grid code choice instead of a
     * write.
     */
    @Override
    public void commandInfo(int value, int addr, int registerNum,
                            final ExpertItemView expertItemView) {
        AppLogger.info(TAG, "用户设置参数:" + expertItemView.getName() + " 值是:" + value);
        AppLogger.error(TAG, "expertItem :" + expertItemView.getName() + ":" + addr + ":"
                + registerNum);
        if (getString(R.string.time_zone).equals(expertItemView.getName())) {
            sendWriteCommand(value, addr, registerNum, expertItemView.getName());
            return;
        }

        //内置PID模式 显示问题
        if (42180 == addr && null != pidModeList) {
            if (pidModeList.get(value).
                    equals(context.getResources().getString(R.string.pid_running_mode1))) {
                value = 1;
            } else if (pidModeList.get(value).
                    equals(context.getResources().getString(R.string.pid_running_mode2))) {
                value = 2;
            } else if (pidModeList.get(value).
                    equals(context.getResources().getString(R.string.pid_running_mode3))) {
                value = 3;
            } else {
                value = 0;
            }
        }

        currentView = expertItemView;
        // A -1 from the row with this literal name opens ChooseRuleActivity, but only if
        // OptimizerSearchChecker reports that no search is running. The chosen code comes back
        // through onActivityResult.
        if (value == -1 && "电网标准码".equals(expertItemView.getName())) {
            // 切换电网标准码前需判断优化器是否正在搜索
            OptimizerSearchChecker.check(new OptimizerSearchChecker.OptimizerSearchListener() {
                @Override
                public void onSearchResult(boolean isSearch) {
                    AppLogger.info(TAG, "onIsSearchingResult isSearch：" + isSearch);
                    if (isSearch) {
                        Toast.makeText(ExpertConfigNewActivity.this, getString(R.string.fh_opt_search_cannot_tip), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent power = new Intent(ExpertConfigNewActivity.this, ChooseRuleActivity.class);
                        power.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(power, 0);
                    }
                }
            });
            return;
        }
        // Rows whose names contain either literal are checked against their protection neighbours
        // in real units, the raw value divided by scale; raw 2600 with scale 10 is checked as
        // 260.0. A failed check returns before the progress dialog opens, so nothing is written.
        if (expertItemView.getName().contains("级过") || expertItemView.getName().contains("级欠")) {
            if (!checkValue(expertItemView, value * 1.0f / expertItemView.getSys().getScale())) {
                return;
            }
        }
        // For the two named voltage rows, needFilterJET sends the write to 43408 or 43409 without
        // any order check. Otherwise checkValue2 requires the first row to stay below the row
        // after it and the second row above the row before it.
        if ("电压上升抑制无功调节点".equals(expertItemView.getName())
                || "电压上升抑制有功降额点".equals(expertItemView.getName())) {
            if (needFilterJET()) {
                if ("电压上升抑制无功调节点".equals(expertItemView.getName())) {
                    addr = 43408;
                }
                if ("电压上升抑制有功降额点".equals(expertItemView.getName())) {
                    addr = 43409;
                }
                AppLogger.info(TAG, "commandInfo() needFilterJET called with: value = ["
                        + value + "], addr = [" + addr + "], registerNum = ["
                        + registerNum + "], expertItemView.getName = ["
                        + expertItemView.getName() + "]");
            } else {
                if (!checkValue2(value * 1.0f / expertItemView.getSys().getScale(), expertItemView.getName())) {
                    return;
                }
            }
        }
        // The named row's write moves to 43407, but only when needFilterJET holds.
        if ("电网故障恢复并网时间".equals(expertItemView.getName()) && needFilterJET()) {
            addr = 43407;
            AppLogger.info(TAG, "commandInfo() needFilterJET called with: value = ["
                    + value + "], addr = [" + addr + "], registerNum = ["
                    + registerNum + "], expertItemView.getName = ["
                    + expertItemView.getName() + "]");
        }

        // Turns the popup index into the stored output mode. Single or unknown machines add 2 and
        // split-phase machines add 3. Other non-sansi machines map 1 to 4 and add 2 to anything
        // else, and sansi machines send the index unchanged. Example: a split-phase machine
        // picking index 0 writes 3, and setGridData subtracts 3 again when reading it back.
        if ("输出方式".equals(expertItemView.getName())) {
            String machineName = AppConfig.getMachineName();
            if (machineName == null || AppConfig.isSingleMachine(machineName)) {
                value += 2;
            } else {
                if (AppConfig.isSplitPhase(machineName)) {
                    value += 3;
                } else if (!AppConfig.isSansi(machineName)) {
                    if (value == 1) {
                        value += 3;
                    } else {
                        value += 2;
                    }
                }
            }
        }
        // 隔离设置 value下标从1开始
        if ("隔离设置".equals(expertItemView.getName())) {
            // This row's index is shifted up by one before writing, so index 0 is written as 1.
            value++;
        }

        showDialog();
        // Register 47156 takes one of two 16-bit words instead of 1 or 0. A 1 becomes 0x5A5A and
        // sets isComeFromSafe, so a successful write opens the search progress dialog; anything
        // else becomes 0xA5A5. The dismiss listener of that dialog writes 0xA5A5 back.
        if (47156 == addr) {
            if (value == 1) {
                isComeFromSafe = true;
                value = 0x5A5A;
            } else {
                value = 0xA5A5;
            }
        }
        sendWriteCommand(value, addr, registerNum, expertItemView.getName());
        // A write to 42061 sets ischangeGridSwith, so the write-result case calls setValue on
        // currentView before the re-read and then clears the flag.
        if (addr == 42061) {
            ischangeGridSwith = true;
        }
        // The flag follows the word just sent: it is true only when the final value is 0x5A5A.
        showseacherDilaog = false;
        if (value == 0x5A5A) {
            showseacherDilaog = true;
        }
    }

    private boolean isComeFromSafe;
    private boolean ischangeGridSwith;
    /**
     * Orders the two voltage rows in the feature layout, using currentView's child position. The
     * first row's new value must be below the value shown by the next child, the second row's
     * above the value shown by the previous child. Text that does not parse counts as 0. Example:
     * if the next row shows 250.0, then 248.5 passes and 251 is refused with a toast.
     */
    private boolean checkValue2(float value, String name) {
        boolean ret = true;
        if ("电压上升抑制无功调节点".equals(name)) {
            int index = featureLayout.indexOfChild(currentView);
            final ExpertItemView nextView = (ExpertItemView) featureLayout.getChildAt(index + 1);
            float targetNExt = 0;
            try {
                targetNExt = Float.parseFloat(nextView.getValutTv());
            } catch (NumberFormatException e) {
                AppLogger.info(TAG, "NumberFormatException e");
            }
            if (value < targetNExt) {
                ret = true;
            } else {
                showToast(getString(R.string.vol_invalide_than_valide));
                ret = false;
            }

        } else if ("电压上升抑制有功降额点".equals(name)) {
            int index = featureLayout.indexOfChild(currentView);
            final ExpertItemView preView = (ExpertItemView) featureLayout.getChildAt(index - 1);
            float targetPre = 0;
            try {
                targetPre = Float.parseFloat(preView.getValutTv());
            } catch (NumberFormatException e) {
                AppLogger.info(TAG, "NumberFormatException e");
            }
            if (!(targetPre < value)) {
                showToast(getString(R.string.val_valide_than_invalide));
                ret = false;
            }
        }
        return ret;

    }

    /**
     * 判断保护时间与相邻同类项的大小关系
     * @param itemView
     * @param value
     * @return
     */
    private boolean checkTime(ExpertItemView itemView, float value) {
        // Protection times use the opposite order to thresholds. The value must not exceed the row
        // two positions up and must not fall below the row two positions down. A neighbour counts
        // only if it is not GONE and its name contains this row's name from character 7 on; -1
        // stands for no neighbour value. Example: with 0.2 above and 0.1 below, 0.15 passes and
        // 0.3 fails. Returns false without a row or layout.
        boolean ret = true;
        if (itemView != null && protectLayout != null) {
            int index = protectLayout.indexOfChild(itemView);
            String name = itemView.getName();
            // Names must be at least seven characters long. The text after the first seven is the
            // title shared by related rows, which is how neighbours of the same kind are
            // recognised.
            String title = name.substring(7);
            String preName = "";
            String nextName = "";
            ExpertItemView preView = (ExpertItemView) protectLayout.getChildAt(index - 2);
            ExpertItemView nextView = (ExpertItemView) protectLayout.getChildAt(index + 2);
            if (preView != null && preView.getVisibility() != View.GONE) {
                preName = preView.getName();
            }
            if (nextView != null && nextView.getVisibility() != View.GONE) {
                nextName = nextView.getName();
            }

            float targetPre = -1;
            if (!TextUtils.isEmpty(preName)) {
                if (preName.contains(title)) {
                    if (preView != null) {
                        try {
                            targetPre = Float.parseFloat(preView.getValutTv());
                        } catch (NumberFormatException e) {
                            AppLogger.info(TAG, "", e);
                        }
                    }
                }
            }

            float targetNExt = -1;
            if (!TextUtils.isEmpty(nextName)) {
                if (nextName.contains(title)) {
                    if (nextView != null) {
                        try {
                            targetNExt = Float.parseFloat(nextView.getValutTv());
                        } catch (NumberFormatException e) {
                            AppLogger.info(TAG, "", e);
                        }
                    }
                }
            }

            AppLogger.error(TAG, "check time :" + value + ":" + targetPre + ":" + targetNExt);
            if (targetPre != -1 && value > targetPre) {
                ret = false;
                showToast(String.format(getString(R.string.must_below_equal), itemView.getShowName(), preView.getShowName()));
            } else if (targetNExt != -1 && value < targetNExt) {
                ret = false;
                showToast(String.format(getString(R.string.must_over_equal), itemView.getShowName(), nextView.getShowName()));
            }

        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Compares threshold rows with the rows two positions up and two down when those are visible
     * and share the title after the first seven characters. For names containing the guo string
     * the order is previous ≤ value ≤ next; for the qian string it is reversed. Example (guo):
     * with neighbours 253.0 and 264.5, 260 passes and 270 fails against the next row. Time rows go
     * to checkTime.
     */
    private boolean checkValue(ExpertItemView expertItemView, float value) {
        boolean ret = true;
        boolean result = false;
        if (expertItemView != null && protectLayout != null) {
            int index = protectLayout.indexOfChild(expertItemView);
            String name = expertItemView.getName();
            AppLogger.info(TAG, index + " : index ," + value
                    + " :checkValue, name :" + name);
            if (name.contains("保护时间")) {
                result = checkTime(expertItemView, value);
            } else {
                ExpertItemView preView = (ExpertItemView) protectLayout.getChildAt(index - 2);
                ExpertItemView nextView = (ExpertItemView) protectLayout.getChildAt(index + 2);
                String preName = "";
                String nextName = "";
                if (preView != null && preView.getVisibility() != View.GONE) {
                    preName = preView.getName();
                }
                if (nextView != null && nextView.getVisibility() != View.GONE) {
                    nextName = nextView.getName();
                }

                String title = name.substring(7);
                AppLogger.info(TAG, "preName :" + preName + ",nextName :"
                        + nextName + ",common :" + title);
                String strPreValue = "";
                String strNextValue = null;
                if (preView != null && !TextUtils.isEmpty(preName)) {
                    if (preName.contains(title)) {
                        strPreValue = preView.getValutTv();
                    }
                }

                if (nextView != null && !TextUtils.isEmpty(nextName)) {
                    if (nextName.contains(title)) {
                        strNextValue = nextView.getValutTv();
                    }
                }

                AppLogger.info(TAG, "preV :" + strPreValue + ",nextV :" + strNextValue);

                // preRet only matters for names that contain neither literal and have a next
                // value. In that case the result is false when both neighbours supply a value, and
                // true otherwise.
                boolean preRet;
                if (TextUtils.isEmpty(strPreValue)) {
                    preRet = true;
                } else {
                    float fv = 0;
                    try {
                        fv = Float.parseFloat(strPreValue);
                        AppLogger.info(TAG, "fv :" + fv);
                    } catch (NumberFormatException e) {
                        AppLogger.info(TAG, "NumberFormatException e");
                    }
                    if (name.contains(getString(R.string.guo))) {
                        if (fv > value) {
                            if (preView != null) {
                                showToast(String.format(getString(R.string.must_over_equal), expertItemView.getShowName(), preView.getShowName()));
                            }
                            return result;
                        }
                        preRet = true;
                    } else if (name.contains(getString(R.string.qian))) {
                        // 级欠
                        if (preView != null && fv < value) {
                            showToast(String.format(getString(R.string.must_below_equal), expertItemView.getShowName(), preView.getShowName()));
                            return result;
                        }
                        preRet = true;
                    } else {
                        preRet = false;
                    }
                }

                if (!TextUtils.isEmpty(strNextValue)) {
                    float fv = 0;
                    try {
                        fv = Float.parseFloat(strNextValue);
                        AppLogger.info(TAG, "nV :" + fv);
                    } catch (NumberFormatException e) {
                        AppLogger.info(TAG, "NumberFormatException e");
                    }

                    if (name.contains(getString(R.string.guo))) {
                        if (fv < value) {
                            // 过压
                            showToast(String.format(getString(R.string.must_below_equal), expertItemView.getShowName(), nextView.getShowName()));
                            return result;
                        }
                    } else if (name.contains(getString(R.string.qian))) {
                        // 欠压
                        if (fv > value) {
                            showToast(String.format(getString(R.string.must_over_equal), expertItemView.getShowName(), nextView.getShowName()));
                            return result;
                        }
                    } else {
                        ret = preRet;
                    }
                }

                AppLogger.info(TAG, "result :" + ret);
                result = ret;
            }
        }
        return result;
    }

    /**
     * Decodes the daylight-saving window from the reply bytes: ten two-byte values from offset 9,
     * start month, day, hour, minute and second, then the same for the end. They are shown as
     * MM-DD and hh:mm:ss; bytes holding 3 and 26 show "03-26". The time pickers compare these
     * texts later. A short array is caught before any label changes.
     */
    private void readOffsetSum(Intent intent) {
        ReadResponse response = null;
        try {
            response = (ReadResponse) intent.getSerializableExtra("RESPONSE");
        } catch (Exception e) {
            AppLogger.info(TAG, "getSerializableExtra error ", e);
            return;
        }
        byte[] res = response.getBytes();
        try {
            int sM = ByteUtils.bytesToInt(new byte[]{res[9], res[10]});
            int sD = ByteUtils.bytesToInt(new byte[]{res[11], res[12]});
            int sh = ByteUtils.bytesToInt(new byte[]{res[13], res[14]});
            int sm = ByteUtils.bytesToInt(new byte[]{res[15], res[16]});
            int ss = ByteUtils.bytesToInt(new byte[]{res[17], res[18]});
            int eM = ByteUtils.bytesToInt(new byte[]{res[19], res[20]});
            int eD = ByteUtils.bytesToInt(new byte[]{res[21], res[22]});
            int eh = ByteUtils.bytesToInt(new byte[]{res[23], res[24]});
            int em = ByteUtils.bytesToInt(new byte[]{res[25], res[26]});
            int es = ByteUtils.bytesToInt(new byte[]{res[27], res[28]});


            AppLogger.info(TAG, sM + ":" + sD + ":" + sh + ":" + sm + ":" + ss);
            AppLogger.info(TAG, eM + ":" + eD + ":" + eh + ":" + em + ":" + es);


            setText(mStartMonth, forDate(sM) + "-" + forDate(sD));
            setText(mStartDay, forDate(sh) + ":" + forDate(sm) + ":" + forDate(ss));
            setText(mEndMonth, forDate(eM) + "-" + forDate(eD));
            setText(mEndDay, forDate(eh) + ":" + forDate(em) + ":" + forDate(es));
        } catch (Exception e) {
            AppLogger.info(TAG, "readOffsetSumException");
        }
    }

    /**
     * Pads one-character numbers with a leading zero: 7 gives "07", 12 stays "12" and -1 stays
     * "-1".
     */
    private String forDate(int date) {
        String data = date + "";
        if (data.length() == 1) {
            data = 0 + data;
        }
        return data;
    }

    /**
     * Handles a daylight-saving write result. "1075" says whether the write went through and
     * "value" gives the type. The int under "RESPONSE" holds one bit per element, 0x10, 0x100 and
     * 0x1000; month types check the first two and time types all three. Example: a month write
     * with 0x110 succeeds, and 0x010 fails on the day. Any accepted result re-reads time after one
     * second.
     */
    private void onSummerOffsetResult(Intent intent) {
        AppLogger.error(TAG, "onSummerOffsetResult :" + intent);
        int type = 0;
        boolean readResult = false;
        try {
            readResult = intent.getBooleanExtra("1075", false);
            type = intent.getIntExtra("value", 0);
        } catch (Exception e) {
            AppLogger.error(TAG, "onSummerOffsetResultException");
        }

        if (readResult && (type > SUMMER_OFFSET_NONE && type <= SUMMER_END_DAY)) {
            int sentPorcess = 0;
            try {
                sentPorcess = intent.getIntExtra("RESPONSE", 0);
            } catch (Exception e) {
                AppLogger.info(TAG, "KEY_RESPONSE", e);
            }

            if (sentPorcess == 0) {
                AppLogger.info(TAG, "send summer offset suc ,but result is err :" + sentPorcess);
            }

            int count = -1;
            switch (type) {
                case SUMMER_START_MONTH:
                case SUMMER_END_MONTH:
                    count = 2;
                    break;
                case SUMMER_START_DAY:
                case SUMMER_END_DAY:
                    count = 3;
                    break;
                default:
                    AppLogger.info(TAG, "send summer offset suc ,but result type is err :" + type);
                    break;
            }
            boolean sucess;
            int[] flags = new int[]{0x00010, 0x00100, 0x01000};
            sucess = true;
            for (int i = 0; i < count; i++) {
                logSummerOffsetResult(type, i, (flags[i] & sentPorcess) > 0);
                if ((flags[i] & sentPorcess) <= 0) {
                    sucess = false;
                }
            }

            if (sucess) {
                showToast(getString(R.string.send_success));
            } else {
                showErrToast(intent);
            }
            mHanler.sendEmptyMessageDelayed(READTIME, 1000);
        } else {
            showErrToast(intent);
            closeDialog();
            if (intent != null) {
                AppLogger.info(TAG, "on summer offset set err :");
            } else {
                AppLogger.info(TAG, "NullPointerException happened to intent");
            }
        }
    }

    /**
     * Logs one element of the result. index picks month or day for types 1 and 3, and hour, min or
     * sed for types 2 and 4, matching the counts the caller loops over.
     */
    private void logSummerOffsetResult(int type, int index, boolean suc) {
        String[] elements;
        switch (type) {
            case SUMMER_START_MONTH:
            case SUMMER_END_MONTH:
                elements = new String[]{
                        "month",
                        "day",
                };
                if (suc) {
                    AppLogger.info(TAG, elements[index] + " offset of summer data write complete!");
                } else {
                    AppLogger.info(TAG, elements[index] + " offset of summer data write err!");
                }
                break;
            case SUMMER_START_DAY:
            case SUMMER_END_DAY:
                elements = new String[]{
                        "hour",
                        "min",
                        "sed",
                };
                if (suc) {
                    AppLogger.info(TAG, elements[index] + " offset of summer data write complete!");
                } else {
                    AppLogger.info(TAG, elements[index] + " offset of summer data write err!");
                }
                break;
            default:
                AppLogger.info(TAG, "send summer offset suc ,but result type is err :" + type);
                break;
        }
    }

    /**
     * Halves the voltage level with integer division when needFilterJET holds; 230 and 231 both
     * become 115. The readGrid case uses the raw level instead when no grid code is known.
     */
    private int filterVoltage(int vLevel) {
        // 特定电网标准码下电压门限除以2
        if (needFilterJET()) {
            return vLevel / 2;
        }
        return vLevel;
    }

    /**
     * True only for a single machine whose launching intent carries input type 3 and whose current
     * grid code is 146 or 147. Any failure, such as powerGridCode still being null before the
     * first grid read, gives false. The result drives the address swaps in commandInfo, the range
     * overrides in the view builders and the halving in filterVoltage. It is copied into
     * AppConfig.filterJet on create and before each feature read.
     */
    private boolean needFilterJET() {
        boolean ret = false;
        try {
            int code = powerGridCode.getCode();
            int mInPutType = getIntent().getIntExtra(INPUT_TYPE, 0);
            String machineName = AppConfig.getMachineName();
            AppLogger.info(TAG, "needFilterJET() called 电网标准码：" + code + " 输入类型：" + mInPutType + " 机型" + machineName);
            if (machineName != null && AppConfig.isSingleMachine(machineName)
                    && mInPutType == 3
                    && (code == 146 || code == 147)) {
                ret = true;
            }
        } catch (Exception e) {
            AppLogger.info(TAG, "", e);
        }
        return ret;
    }

    /**
     * Shows the count on the search dialog, then replaces any pending tick with a new
     * UPDATE_NUM_OPT that carries this count, three seconds out. It also removes a pending
     * INITVIEW, so no view build runs during the search. Does nothing before the dialog has been
     * created.
     */
    private void updataPlcNum(int num) {
        if (serchDialog != null) {
            TextView textView = (TextView) serchDialog.findViewById(R.id.tv_num);
            textView.setText(getString(R.string.now_number) + num);
            if (mHanler != null) {
                mHanler.removeMessages(INITVIEW);
                mHanler.removeMessages(UPDATE_NUM_OPT);
                Message mss = new Message();
                mss.what = UPDATE_NUM_OPT;
                mss.arg1 = num;
                mHanler.sendMessageDelayed(mss, 3000);
            }
        }

    }

    /**
     * Hands the reply to ResponseErrorHelper, or null when the extra cannot be read.
     */
    private void showErrToast(Intent intent) {
        ReadResponse response = null;
        try {
            response = (ReadResponse) intent.getSerializableExtra("RESPONSE");
        } catch (Exception e) {
            AppLogger.info(TAG, "getSerializableExtra error ", e);
        }
        ResponseErrorHelper.showError(response, this);
    }

    private void showToast(String titleTxt) {
        Toast.makeText(this, titleTxt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the grid rows from a readGrid reply, in child order. Row 0 turns the numeric code into
     * a PowerGridCode, shows it and stores it in powerGridCode, which later drives needFilterJET
     * and the level info; an unknown or unreadable code shows "NA". Rows 1 and 2 rewrite their
     * entries in data before update, so stored codes become popup indexes.
     */
    private void setGridData(List<String> data) {
        AppLogger.info(TAG, "setGridData() called with: " + "data = [" + data + "]");
        if (null == data || data.size() <= 0) {
            return;
        }

        String machineName = AppConfig.getMachineName();
        int num = gridLayout.getChildCount();
        for (int i = 0; i < num; i++) {
            ExpertItemView v = (ExpertItemView) gridLayout.getChildAt(i);
            if (i == 0) {
                try {
                    int code = Integer.parseInt(data.get(0));
                    PowerGridCode powerGridCode = WarnItemRepository.getInstance()
                            .getGridCode(code);
                    if (powerGridCode != null) {
                        v.setList(AppUtils.formatGridCode(powerGridCode) + "-" + powerGridCode.getSuffix());
                        this.powerGridCode = powerGridCode;
                    } else {
                        v.setList("NA");
                    }
                } catch (NumberFormatException e) {
                    AppLogger.info(TAG, "error", e);
                    v.setList("NA");
                }
            } else {
                if (1 == i) {
                    // 接地类型兼容D和E
                    try {
                        // Empty text becomes 0, and values above 2 drop by 2, so 3 becomes 1 and 4
                        // becomes 2. Text that is not a number becomes -1.
                        String geliTypeValue = data.get(i);

                        if (geliTypeValue.equals("")) {
                            geliTypeValue = geliTypeValue + "0";
                        }

                        int jiediType = Integer.parseInt(geliTypeValue);
                        if (jiediType <= 2) {
                            data.set(i, String.valueOf(jiediType));
                        } else {
                            jiediType -= 2;
                            data.set(i, String.valueOf(jiediType));
                        }
                    } catch (NumberFormatException e) {
                        AppLogger.info(TAG, "error", e);
                        data.set(i, "-1");
                    }

                }
                // outPutMode keeps the raw code for setDataForView. Codes of 2 and above are
                // shifted: single or unknown machines subtract 2 (3 to 1), split-phase machines
                // subtract 3 (4 to 1), and others map 4 to 1 and subtract 2 from the rest. Codes 0
                // and 1 pass unchanged.
                if (2 == i) {
                    // 输出方式兼容D和E
                    try {
                        int indx = Integer.parseInt(data.get(i));
                        outPutMode = indx;
                        if (indx >= 2) {
                            if (machineName == null || AppConfig.isSingleMachine(machineName)) {
                                indx -= 2;
                            } else {
                                if (AppConfig.isSplitPhase(machineName)) {
                                    indx -= 3;
                                } else {
                                    if (indx == 4) {
                                        indx -= 3;
                                    } else {
                                        indx -= 2;
                                    }
                                }
                            }
                        }
                        data.set(2, "" + indx);
                    } catch (NumberFormatException e) {
                        AppLogger.info(TAG, "error", e);
                        data.set(i, "-1");
                    }
                }
                try {
                    // Depending on whether getV() is 0, update receives the bare value or also
                    // vLelve, fLevel, the level info and smax/pmax. The readGrid case sets those
                    // fields before calling initGridView.
                    if (v.getV() != 0) {
                        v.update(data.get(i));
                    } else {
                        v.update(data.get(i), vLelve, fLevel, powerGridCode == null ? "" : powerGridCode.getLevelInfo(), smax, pmax);
                    }
                } catch (Exception e) {
                    AppLogger.info(TAG, "error", e);
                }
            }
        }
    }

    private void setProtectData(List<String> data) {
        setDataForProtectView(protectLayout, data);
    }

    private void setFeatureData(List<String> data) {
        setDataForView(featureLayout, data);
    }

    private void setPowerData(List<String> data) {
        setDataForViewForPower(powerLayout, data);
    }

    /**
     * Fills the power rows by child position and skips a RelativeLayout in the last two positions.
     * It also hides row 2 when the fourth value equals smax and backs up the frequency values. It
     * shows or hides rows 14 to 19 according to row 13, and re-adds the dry-contact and cos curve
     * entries. Children, powerData and dataStr must line up by index.
     */
    private void setDataForViewForPower(LinearLayout layout,
                                        List<String> dataStr) {
        AppLogger.info(TAG, "setDataForViewForPower() data = [" + dataStr + "]");
        if (dataStr.size() >= 3) {
            apparentPower = dataStr.get(2);
        }
        if (dataStr != null && dataStr.size() > 0) {
            int n = layout.getChildCount();
            List<Integer> visiableList = new ArrayList<Integer>();
            for (int i = 0; i < n; i++) {
                String gridName = powerData[i];
                AppLogger.info(TAG, "setDataForViewForPower:" + gridName);
                boolean ifShowItem = ifShowItem(gridName);
                int vble = ifShowItem ? View.VISIBLE : View.GONE;
                visiableList.add(vble);
            }

            for (int pos = 0; pos < n; pos++) {
                if (!(pos > n - 3 && (layout.getChildAt(pos) instanceof RelativeLayout))) {
                    ExpertItemView parent = (ExpertItemView) layout.getChildAt(pos);
                    if (parent.getV() != 0) {
                        parent.update(dataStr.get(pos));
                    } else {
                        // yPmax and smax are both three-decimal strings, so equal numbers compare
                        // equal as text: 5.0 is formatted as "5.000" and matches an smax built
                        // from 5000. The comparison happens at position 3, after row 2 has already
                        // been updated.
                        if (pos == 3) {
                            yPmax = String.format(Locale.ENGLISH, "%.3f", Double.parseDouble(dataStr.get(pos)));
                        }
                        parent.update(dataStr.get(pos), vLelve, fLevel, powerGridCode == null ? "" : powerGridCode.getLevelInfo(), smax, pmax);
                    }

                    AppLogger.info(TAG, "item.getName():" + parent.getName());

                    /**
                     * 第四个参数与额定视在功率相同时隐藏第三个参数
                     */
                    if (pos == 3) {
                        AppLogger.info(TAG, "yPmax : " + yPmax + ",smax :" + smax);
                        if (yPmax != null && yPmax.equals(smax)) {
                            ExpertItemView view = (ExpertItemView) layout.getChildAt(2);
                            view.setVisibility(View.GONE);
                        } else {
                            AppLogger.info(TAG, "show item :");
                            parent.setVisibility(View.VISIBLE);
                        }
                    }

                    backUpFrequencyInfo(pos, dataStr);
                    // A 0 in item 13 hides items 14 to 19. An item hidden by the subnet mask stays
                    // hidden even when item 13 is non-zero. Each item's mask is checked on its
                    // own.
                    if (pos == 13) {
                        ExpertItemView item = (ExpertItemView) layout.getChildAt(pos);
                        if (item.getVisibility() == View.VISIBLE) {
                            try {
                                int reativeEnab = Integer.parseInt(dataStr.get(pos));
                                /**
                                 * 如果该项为0，则隐藏其下的第14到19项参数
                                 */
                                int visiable = reativeEnab == 0 ? View.GONE : View.VISIBLE;
                                for (int k = 14; k < 20; k++) {
                                    String gridName14 = powerData[k];
                                    boolean ifShowItem14 = ifShowItem(gridName14);//判断是否显示
                                    layout.getChildAt(k).setVisibility(ifShowItem14 ? visiable : View.GONE);
                                }
                            } catch (Exception e) {
                                AppLogger.info(TAG, "Exception", e);
                            }
                        }
                    }
                    //调度干接点显示开启
                    if (((dryShow >> 2) & 1) == 1) {
                        // The dry-contact entry is visible while value 20 is nonzero. This block
                        // sits inside the per-row loop, so each pass removes the previous entry
                        // and appends a new one, leaving one entry at the end.
                        int dryScheduling = Integer.parseInt(dataStr.get(20));
                        AppLogger.info(TAG, " visiableList.get(18) value = " + dryScheduling);
                        int strange = dryScheduling == 0 ? View.GONE : View.VISIBLE;
                        if (viewdry != null) {
                            powerLayout.removeView(viewdry);
                            viewdry = null;
                        }
                        viewdry = new ExpertItemView(ExpertConfigNewActivity.this,
                                getString(R.string.dry_contact_scheduling_setting), 10000,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ExpertConfigNewActivity.this, DryContactSchedulingActivityNew.class);
                                        startActivity(intent);
                                    }
                                });
                        viewdry.setVisibility(strange);
                        powerLayout.addView(viewdry);
                    }

                    // Like the dry-contact entry, this runs on every loop pass. Each pass removes
                    // the previous cos curve entry and appends a new one, so after the loop a
                    // single entry remains at the end while row 21's mask allows it.
                    if (ifShowItem(powerData[21])) {
                        if (viewcos != null) {
                            powerLayout.removeView(viewcos);
                            viewcos = null;
                        }
                        viewcos = new ExpertItemView(ExpertConfigNewActivity.this, getString(R.string.coscurve), 10000,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ExpertConfigNewActivity.this, ExpertCosActivity.class);
                                        startActivity(intent);
                                    }
                                });
                        powerLayout.addView(viewcos);
                    }

                }
            }
        }
    }

    /**
     * 备份频率信息，值为0时清空
     */
    private void backUpFrequencyInfo(int i, List<String> dataStr) {
        // Copies values 14, 15 and 17 into AppConfig, clearing the stored value when it parses to
        // 0. "0.00" clears it, and "50.2" is stored as text. Text that is not a number throws
        // NumberFormatException to the caller.
        switch (i) {
            case 14:
                if (0 == Float.parseFloat(dataStr.get(i))) {
                    AppConfig.setFrequencyUpper(null);
                } else {
                    AppConfig.setFrequencyUpper(dataStr.get(i));
                }
                break;
            case 15:
                if (0 == Float.parseFloat(dataStr.get(i))) {
                    AppConfig.setFrequencyLower(null);
                } else {
                    AppConfig.setFrequencyLower(dataStr.get(i));
                }
                break;
            case 17:
                if (0 == Float.parseFloat(dataStr.get(i))) {
                    AppConfig.setFrequencyRecover(null);
                } else {
                    AppConfig.setFrequencyRecover(dataStr.get(i));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates every protection row whose name contains the second protection display name with the
     * value from the "212" reply; visibility is left unchanged.
     */
    private void setDataForProtectViewVNOTBEALANCE(LinearLayout layout, String dataStr) {
        int n = layout.getChildCount();
        for (int num = 0; num < n; num++) {
            ExpertItemView parent = (ExpertItemView) layout.getChildAt(num);
            if (parent.getName().contains(showProName[1])) {
                parent.update(dataStr);
            }
        }
    }

    /**
     * True only when a machine name is known and AppConfig.isEuro accepts it.
     */
    private boolean isEuroDev() {
        boolean ret = false;
        String machineId = AppConfig.getMachineName();
        if (!TextUtils.isEmpty(machineId) && AppConfig.isEuro(machineId)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Walks the data by index and updates child i, so the data must not be longer than the child
     * list. Visibility is set again on each read: the row named by the second display name is
     * hidden on Euro machines, and the others follow the getIsVisible flag set while building.
     */
    private void setDataForProtectView(LinearLayout layout, List<String> dataStr) {
        if (dataStr != null && dataStr.size() > 0) {
            AppLogger.info(TAG, "setDataForProtectView:" + dataStr);
            int n = dataStr.size();
            for (int i = 0; i < n; i++) {
                AppLogger.info(TAG, "setDataForProtectView:" + dataStr.get(i));
                ExpertItemView item = (ExpertItemView) layout.getChildAt(i);
                //不平衡度在欧洲机型不显示
                if (item.getName().equals(showProName[1]) && isEuroDev()) {
                    item.setVisibility(View.GONE);
                } else {
                    AppLogger.info(TAG, item.getIsVisible() + "--item.getIsVisible()--" + item.getName());
                    if (!item.getIsVisible()) {
                        item.setVisibility(View.GONE);
                    } else {
                        item.setVisibility(View.VISIBLE);
                    }
                }
                if (item.getV() != 0) {
                    item.update(dataStr.get(i));
                } else {
                    item.update(dataStr.get(i), vLelve, fLevel, powerGridCode == null ? "" : powerGridCode
                            .getLevelInfo(), smax, pmax);
                }
            }
        }
    }

    /**
     * Fills the feature rows and applies dependency rules in which a row's value shows or hides
     * the rows right after it. The visibility list is built per child from the masks, as
     * initFeatureView does. Each rule applies only when every row it involves is allowed by its
     * mask. Controlling rows are found by featureSys signal name and dependants by child offset,
     * so children must stay in featureSys order.
     */
    private void setDataForView(LinearLayout layout, List<String> dataStr) {
        AppLogger.info(TAG, "setDataFor View :" + dataStr);
        if (dataStr != null && dataStr.size() > 0) {
            List<Integer> visiableList = new ArrayList<Integer>();
            int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                String gridName = featureData[i];
                String showName = showFeaName[i];
                AppLogger.info(TAG, i + "= gridName:" + gridName + ":" + showName);
                int vble = View.GONE;
                if (i == 37 || i == 38) {
                    boolean ifshow = ifShowPIDItem(gridName);
                    vble = ifshow ? View.VISIBLE : View.GONE;
                } else {
                    boolean ifshow = ifShowItem(gridName);
                    vble = ifshow ? View.VISIBLE : View.GONE;
                }

                visiableList.add(vble);
            }
            int n = dataStr.size();

            for (int pos = 0; pos < n; pos++) {
                if (pos > n - 3 && (layout.getChildAt(pos) instanceof RelativeLayout)) {
                    AppLogger.info(TAG, "container.getChildAt :" + pos);
                } else {
                    ExpertItemView parent = (ExpertItemView) layout.getChildAt(pos);
                    AppLogger.info(TAG, "item.getName():" + parent.getName());
                    AppLogger.info(TAG, "data.get(i):" + dataStr.get(pos));
                    AppLogger.info(TAG, "featureSys.get(24).getSignalName():" + featureSys.get(24).getSignalName());
                    // For rows 24, 0, 8 and 4, a value of "0" hides the next child and any other
                    // value shows it. Rows 0, 8 and 4 must themselves be visible to act; row 24
                    // acts even when hidden.
                    if (visiableList.get(24) == View.VISIBLE &&
                            visiableList.get(25) == View.VISIBLE &&
                            parent.getName().equals(featureSys.get(24).getSignalName())) {
                        ExpertItemView gudaoStrategy = (ExpertItemView) layout.getChildAt(pos + 1);
                        if (dataStr.get(pos).equals("0")) {
                            gudaoStrategy.setVisibility(View.GONE);
                        } else {
                            gudaoStrategy.setVisibility(View.VISIBLE);
                        }
                    }
                    if (visiableList.get(0) == View.VISIBLE &&
                            visiableList.get(1) == View.VISIBLE &&
                            parent.getName().equals(featureSys.get(0).getSignalName()) &&
                            parent.getVisibility() == View.VISIBLE) {
                        ExpertItemView guoyafix = (ExpertItemView) layout.getChildAt(pos + 1);
                        if (dataStr.get(pos).equals("0")) {
                            guoyafix.setVisibility(View.GONE);
                        } else {
                            guoyafix.setVisibility(View.VISIBLE);
                        }
                    }
                    if (visiableList.get(8) == View.VISIBLE &&
                            visiableList.get(9) == View.VISIBLE &&
                            parent.getName().equals(featureSys.get(8).getSignalName()) &&
                            parent.getVisibility() == View.VISIBLE) {
                        ExpertItemView didinPass = (ExpertItemView) layout.getChildAt(pos + 1);
                        if (dataStr.get(pos).equals("0")) {
                            didinPass.setVisibility(View.GONE);
                        } else {
                            didinPass.setVisibility(View.VISIBLE);
                        }
                    }
                    if (visiableList.get(4) == View.VISIBLE && visiableList.get(5) == View.VISIBLE &&
                            parent.getName().equals(featureSys.get(4).getSignalName()) &&
                            parent.getVisibility() == View.VISIBLE) {
                        ExpertItemView sheng = (ExpertItemView) layout.getChildAt(pos + 1);
                        if (dataStr.get(pos).equals("0")) {
                            sheng.setVisibility(View.GONE);
                        } else {
                            sheng.setVisibility(View.VISIBLE);
                        }
                    }

                    // While visible, row 12 sets the expert flag when the raw output mode stored
                    // by setGridData was 4; it does not clear the flag here.
                    if (parent.getName().equals(featureSys.get(12).getSignalName()) &&
                            parent.getVisibility() == View.VISIBLE) {
                        if (outPutMode == 4) {
                            AppConfig.setExpertFlag(true);
                        }
                    }

                    // Row 20 controls the three rows after it in the same way.
                    if (visiableList.get(20) == View.VISIBLE &&
                            visiableList.get(21) == View.VISIBLE &&
                            visiableList.get(22) == View.VISIBLE &&
                            visiableList.get(23) == View.VISIBLE &&
                            parent.getName().equals(featureSys.get(20).getSignalName())
                            && parent.getVisibility() == View.VISIBLE) {
                        ExpertItemView qEnable = (ExpertItemView) layout.getChildAt(pos + 1);
                        ExpertItemView qPower = (ExpertItemView) layout.getChildAt(pos + 2);
                        ExpertItemView qParam = (ExpertItemView) layout.getChildAt(pos + 3);
                        if (dataStr.get(pos).equals("0")) {
                            qEnable.setVisibility(View.GONE);
                            qPower.setVisibility(View.GONE);
                            qParam.setVisibility(View.GONE);
                        } else {
                            qEnable.setVisibility(View.VISIBLE);
                            qPower.setVisibility(View.VISIBLE);
                            qParam.setVisibility(View.VISIBLE);
                        }
                    }

                    String machineName1 = AppConfig.getMachineName();
                    AppLogger.info(TAG, "machineNameById :" + machineName1);
                    // Row 28 controls the next two rows when rows 28 to 30 are all allowed, or
                    // when row 28 is allowed on a single machine.
                    if ((visiableList.get(28) == View.VISIBLE &&
                            visiableList.get(29) == View.VISIBLE &&
                            visiableList.get(30) == View.VISIBLE ||
                            visiableList.get(28) == View.VISIBLE &&
                                    AppConfig.isSingleMachine(machineName1))
                            && parent.getName().equals(featureSys.get(28).getSignalName())
                            && parent.getVisibility() == View.VISIBLE) {
                        ExpertItemView fPMStartTime = (ExpertItemView) layout.getChildAt(pos + 1);
                        ExpertItemView fPMSlope = (ExpertItemView) layout.getChildAt(pos + 2);
                        if (dataStr.get(pos).equals("0")) {
                            fPMStartTime.setVisibility(View.GONE);
                            fPMSlope.setVisibility(View.GONE);
                        } else {
                            fPMStartTime.setVisibility(View.VISIBLE);
                            fPMSlope.setVisibility(View.VISIBLE);
                        }
                    }

                    if (visiableList.get(31) == View.VISIBLE &&
                            visiableList.get(32) == View.VISIBLE && visiableList.get(33) == View.VISIBLE &&
                            parent.getName().equals(featureSys.get(31).getSignalName()) &&
                            parent.getVisibility() == View.VISIBLE) {
                        ExpertItemView gtOverTm = (ExpertItemView) layout.getChildAt(pos + 1);
                        ExpertItemView gtLudervoltDrop = (ExpertItemView) layout.getChildAt(pos + 2);
                        if (dataStr.get(pos).equals("0")) {
                            gtOverTm.setVisibility(View.GONE);
                            gtLudervoltDrop.setVisibility(View.GONE);
                        } else {
                            gtOverTm.setVisibility(View.VISIBLE);
                            gtLudervoltDrop.setVisibility(View.VISIBLE);
                        }
                    }

                    // Without any mask check, a "0" in row 28 hides children 39 and 40, and a "0"
                    // in row 35 hides child 36.
                    if (parent.getName().equals(featureSys.get(28).getSignalName())
                            && dataStr.get(pos).equals("0")) {
                        ExpertItemView fPMStartTime = (ExpertItemView) layout.getChildAt(39);
                        ExpertItemView fPMSlope = (ExpertItemView) layout.getChildAt(40);
                        fPMStartTime.setVisibility(View.GONE);
                        fPMSlope.setVisibility(View.GONE);
                    }

                    if (parent.getName().equals(featureSys.get(35).getSignalName()) &&
                            dataStr.get(pos).equals("0")) {
                        ExpertItemView sb40 = (ExpertItemView) layout.getChildAt(36);
                        sb40.setVisibility(View.GONE);
                    }

                    //PID
                    if (visiableList.get(37) == View.VISIBLE &&
                            visiableList.get(38) == View.VISIBLE && parent.getName().equals(featureSys.get(37).getSignalName())) {
                        // When both PID rows are allowed, the row after row 37 is shown only while
                        // row 37's value is "2".
                        ExpertItemView pidRong = (ExpertItemView) layout.getChildAt(pos + 1);
                        if (dataStr.get(pos).equals("2")) {
                            pidRong.setVisibility(View.VISIBLE);
                        } else {
                            pidRong.setVisibility(View.GONE);
                        }
                    }
                    AppLogger.info(TAG, "set Data for view :" + dataStr.get(pos));
                    if (parent.getV() != 0) {
                        parent.update(dataStr.get(pos));
                    } else {
                        parent.update(dataStr.get(pos), vLelve, fLevel, powerGridCode == null ? "" : powerGridCode.getLevelInfo(),
                                smax, pmax);
                    }

                }
            }
        }
    }

    /**
     * Applies a readTime reply by position: 0 clock in seconds, 1 time zone, 2 summer switch, 3
     * NTP switch, 4 summer offset, 5 NTP server, 6 port, 7 frame. Positions missing from the end
     * are skipped. The clock is kept in mInvertTimeValue for the picker. If the time view is not
     * built yet, it returns after parsing and the other fields are left unset.
     */
    private void setTimeData(List<String> datas) {
        if (datas.size() > 0) {
            String timeUTC = datas.get(0);
            if (timeUTC != null) {
                try {
                    int d = Integer.parseInt(timeUTC);
                    long s;
                    // A negative int is read as unsigned 32 bits: the shift rebuilds the high bits
                    // and the odd test restores bit 0. Example: -1 gives 2147483647 << 1 =
                    // 4294967294, and adding 1 gives 4294967295.
                    if (d < 0) {
                        s = (long) (d >>> 1) << 1;
                        if (d % 2 != 0) {
                            s += 1;
                        }
                    } else {
                        s = Long.parseLong(timeUTC);
                    }
                    mInvertTimeValue = s * 1000;
                    timeUTC = AppUtils.formatUtcTime(s * 1000);
                } catch (Exception e) {
                    AppLogger.info(TAG, "format time err", e);
                }
                if (timeUTCImage == null) {
                    return;
                }
                timeUTCImage.setText(timeUTC);
            }
        }

        for (String data : datas) {
            Log.i(TAG, "data :" + data);
        }
        if (datas.size() > 1) {
            setTimeZone(datas.get(1));
        }

        if (datas.size() > 2) {
            setSummerSeasonSwitch(datas.get(2));
        }

        if (datas.size() > 4) {
            setSummerSeasonOffset(datas.get(4));
        }

        if (datas.size() > 3) {
            setNtpSwitch(datas.get(3));
        }

        if (datas.size() > 5) {
            setNtpSrv(datas.get(5));
        }

        if (datas.size() > 6) {
            setNtpPort(datas.get(6));
        }

        if (datas.size() > 7) {
            setNtpFrame(datas.get(7));
        }
    }

    /*
     * 根据开关值设置图片和tag，解析失败时按0处理，返回开关值
     */
    private int setSwitchData(String data, ImageView image) {
        // The tag string holds the parsed state, and onSwitchSettingsClick reads it to decide
        // between on and off. Text that does not parse is shown and tagged as off, and 0 is
        // returned.
        int res = 0;
        try {
            res = Integer.parseInt(data);
            image.setImageResource(res == 0 ? R.drawable.switch_off_fushionhome
                    : R.drawable.switch_on_fushionhome);
            image.setTag("" + res);
        } catch (Throwable e) {
            res = 0;
            image.setImageResource(res == 0 ? R.drawable.switch_off_fushionhome
                    : R.drawable.switch_on_fushionhome);
            image.setTag("" + res);
            AppLogger.info(TAG, e.getMessage(), e);
        }
        return res;
    }

    /**
     * Shows the summer window list only while the switch is on; setNtpSwitch does the same for the
     * NTP list.
     */
    private void setSummerSeasonSwitch(String data) {
        if (setSwitchData(data, mSwitchSummerSeason) == 0) {
            findViewById(R.id.lly_summer_season_list).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lly_summer_season_list).setVisibility(View.VISIBLE);
        }
    }

    private void setNtpSwitch(String data) {
        if (setSwitchData(data, mSwitchNtp) == 0) {
            findViewById(R.id.lly_ntp_time_list).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lly_ntp_time_list).setVisibility(View.VISIBLE);
        }
    }

    private int dryShow;


    /**
     * Time controls are tried first through handleTimeEvent. Only clicks it does not claim reach
     * the menu toggle, the back label and the time zone list. The menu opens when it is INVISIBLE,
     * which is the state animateClose leaves it in.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        boolean result = handleTimeEvent(v);
        if (!result) {
            if (vid == R.id.iv_pull_menu) {// 展开或收起菜单
                if (menuView.getVisibility() == View.INVISIBLE) {
                    animateOpen(menuView);
                } else {
                    animateClose(menuView);
                }
            } else if (vid == R.id.tv_head_left) {// 返回键监听器
                showExitDialog();
            } else if (vid == R.id.list_time_zone) {
                if (!mPopWindowTimeZone.isShowing()) {
                    mPopWindowTimeZone.showAsDropDown(mTvTimeZone, 0, 0, Gravity.CENTER);
                }
            } else {
                AppLogger.info(TAG, "unExpected onClickEvent happened.");
            }
        }

    }

    /**
     * Writes free text of up to 30 characters with TAG 1069, sending the address and register
     * count as strings. Longer or null text shows a failure toast. The accepted text is shown in
     * mNtpSrv, whichever view was passed.
     */
    private void onTextTxtClick(final ExpertParam exPara, final String title, String value, final TextView text) {
        DialogUtils.showInputDialog(context, title, exPara.getRange(),
                value, exPara.getScale(), new DialogUtils.InputCallback() {
                    @Override
                    public void onInput(final Dialog dialog, final String value, String unit) {
                        dialog.dismiss();
                        if (value != null && value.length() <= 30) {
                            showDialog();
                            Intent intent = new Intent(context, ConnectService.class);
                            intent.putExtra("TAG", 1069);
                            intent.putExtra("value", value);
                            intent.putExtra("1070", "" + exPara.getAddress());
                            intent.putExtra("1071", "" + exPara.getRegNum());
                            AppLogger.info(TAG, "用户设置参数" + exPara.getSignalName() + ",值是" + value);
                            startService(intent);
                            mNtpSrv.setText(value);
                        } else
                            Toast.makeText(ExpertConfigNewActivity.this, getString(R.string.send_failed),
                                    Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * Checks numeric input against the parameter's range text after stripping the rang1 prefix. A
     * range like "[0,120]" is enforced on integers, and a bracketed range with a different number
     * of parts fails. Without brackets, the field's current text must be 20 characters or fewer.
     * The new text is then shown and value times scale is written; "60" with scale 10 writes 600.
     */
    private void onTextSettingsClick(final ExpertParam exPara, final String title, String value, final TextView text) {
        DialogUtils.showInputDialog(context, title, (getString(R.string.rang1) + exPara.getRange()), value,
                exPara.getScale(), new DialogUtils.InputCallback() {
                    @Override
                    public void onInput(final Dialog dialog, final String value, String unit) {
                        try {
                            String range = exPara.getRange();
                            if (range == null) {
                                range = "";
                            }
                            range = range.replace(getString(R.string.rang1), "");
                            if (range.startsWith("[") && range.endsWith("]")) {
                                range = range.replace("[", "").replace("]", "");
                                String[] val = range.split(",");
                                if (val.length == 0 || val.length == 2) {
                                    if (val.length == 2) {
                                        Integer min = Integer.parseInt(val[0]);
                                        Integer max = Integer.parseInt(val[1]);
                                        Integer cvalue = Integer.parseInt(value);
                                        AppLogger.info(TAG, "取值范围:" + min + ":" + max + ":" + cvalue);
                                        if (cvalue < min || cvalue > max) {
                                            Toast.makeText(ExpertConfigNewActivity.this, getString(R.string.value_not_in),
                                                    Toast.LENGTH_SHORT).show();
                                            AppLogger.info(TAG, "取值范围不对应");
                                            return;
                                        }
                                    }
                                } else {
                                    Toast.makeText(ExpertConfigNewActivity.this, getString(R.string.send_failed),
                                            Toast.LENGTH_SHORT).show();
                                    Log.i(TAG, "数据有问题");
                                    dialog.dismiss();
                                    return;
                                }

                            } else {
                                if (text.getText().toString().trim().length() > 20) {
                                    Toast.makeText(ExpertConfigNewActivity.this, getString(R.string.send_failed),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                        } catch (NumberFormatException e) {
                            AppLogger.info(TAG, "err onExpertValue", e);
                            Toast.makeText(ExpertConfigNewActivity.this, getString(R.string.tip_input_valid_value),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        dialog.dismiss();
                        text.setText(value);
                        float values = Float.parseFloat(value);
                        int v = Integer.parseInt(value);
                        int exValue = v * exPara.getScale();
                        AppLogger.info(TAG, "用户设置参数" + exPara.getSignalName() + ",值是" + values);
                        sendWriteCommand(exValue, exPara.getAddress(), exPara.getRegNum(), exPara.getSignalName());
                    }
                });
    }

    /**
     * Toggles a switch after confirmation. The current tag, nonzero meaning on, decides whether 0
     * or 1 is written. The tag and image flip at once, without waiting for the write result.
     */
    private void onSwitchSettingsClick(String signal,
                                       final ExpertParam exPara, View view) {
        boolean isOn = !(Integer.parseInt(view.getTag()
                .toString()) == 0);
        final boolean isOn1 = isOn;
        String tip = isOn ? String
                .format(getString(R.string.sure_close), signal) : String
                .format(getString(R.string.sure_start), signal);
        final View sbView = view;
        DialogUtils.showConfirmDialog(context, "", tip, "", "", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogger.info(TAG, "isChecked :" + exPara);
                showDialog();
                int enable = isOn1 ? 0 : 1;
                AppLogger.info(TAG, "用户设置参数" + exPara.getSignalName() + ",值是" + enable);
                sendWriteCommand(enable, exPara.getAddress(), exPara.getRegNum(), exPara.getSignalName());
                sbView.setTag("" + enable);
                ((ImageView) sbView).setImageResource(enable == 0 ? R.drawable.switch_off_fushionhome
                        : R.drawable.switch_on_fushionhome);
            }
        });
    }

    /**
     * 时间相关
     */
    private TextView mSummerSeasonDetail, mNtpSrv, mNtpPort, mNtpFrame;
    private String mTag;
    /**
     * Type of the last section read started by readIt. The write-result and "149" cases re-read
     * time when it is "readTime".
     */
    private String mTargetType = "";
    private String[] mStrArrayDetail;
    private String[] mStrArrayValue;
    private ImageView mSwitchNtp, mSwitchSummerSeason;

    /**
     * Returns true when the click came from a time control and was handled. The text and switch
     * rows use fixed timeSys positions 2 to 7 together with showTimeName, so both lists must be
     * loaded; initTimeView, which sets these listeners, runs only after initData has loaded them.
     */
    private boolean handleTimeEvent(View v1) {
        int vid = v1.getId();
        if (vid == R.id.et_time_utc) {
            timePickerView.show();
        } else if (vid == R.id.start_mouth_value) {
            mStartMonthTimePicker.show();
        } else if (vid == R.id.start_hour_value) {
            mStartHourTimePicker.show();
        } else if (vid == R.id.end_month_value) {
            mEndMonthTimePicker.show();
        } else if (vid == R.id.end_hour_value) {
            mEndDayTimePicker.show();
        } else if (vid == R.id.et_summer_season) {
            onTextSettingsClick(timeSys.get(4), showTimeName[4], "" + mSummerSeasonDetail.getText(), mSummerSeasonDetail);
        } else if (vid == R.id.et_ntp_address) {
            onTextTxtClick(timeSys.get(5), showTimeName[5], "" + mNtpSrv.getText(), mNtpSrv);
        } else if (vid == R.id.ed_ntp_portl) {
            onTextSettingsClick(timeSys.get(6), showTimeName[6], "" + mNtpPort.getText(), mNtpPort);
        } else if (vid == R.id.ed_ntp_frame) {
            onTextSettingsClick(timeSys.get(7), showTimeName[7], "" + mNtpFrame.getText(), mNtpFrame);
        } else if (vid == R.id.summer_season_sb) {
            onSwitchSettingsClick(showTimeName[2], timeSys.get(2), v1);
        } else if (vid == R.id.ntp_sb) {
            onSwitchSettingsClick(showTimeName[3], timeSys.get(3), v1);
        } else {
            return false;
        }

        return true;
    }

    /**
     * getTextView and getImageView throw when a view is missing or of another type, so a layout
     * mismatch shows up here. Every time control is routed to onClick.
     */
    private void initTimeView() {
        mStartMonth = (TextView) findViewById(R.id.start_mouth_value);
        mStartDay = (TextView) findViewById(R.id.start_hour_value);
        mEndMonth = (TextView) findViewById(R.id.end_month_value);
        mEndDay = (TextView) findViewById(R.id.end_hour_value);
        timeUTCImage = (TextView) findViewById(R.id.et_time_utc);
        mTvTimeZone = (TextView) findViewById(R.id.list_time_zone);
        mTvTimeZone.setOnClickListener(this);
        mSummerSeasonDetail = getTextView(R.id.et_summer_season);
        mNtpSrv = getTextView(R.id.et_ntp_address);
        mNtpPort = getTextView(R.id.ed_ntp_portl);
        mNtpFrame = getTextView(R.id.ed_ntp_frame);
        mSwitchSummerSeason = getImageView(R.id.summer_season_sb);
        mStartMonth.setOnClickListener(this);
        mStartDay.setOnClickListener(this);
        mEndMonth.setOnClickListener(this);
        mEndDay.setOnClickListener(this);
        mSwitchNtp = getImageView(R.id.ntp_sb);
        mSwitchNtp.setOnClickListener(this);
        mSwitchSummerSeason.setOnClickListener(this);
        timeUTCImage.setOnClickListener(this);
        mSummerSeasonDetail.setOnClickListener(this);
        mNtpSrv.setOnClickListener(this);
        mNtpPort.setOnClickListener(this);
        mNtpFrame.setOnClickListener(this);
    }

    private void setNtpFrame(String data) {
        mNtpFrame.setText(data);
    }

    private void setNtpPort(String data) {
        mNtpPort.setText(data);
    }

    private void setNtpSrv(String data) {
        mNtpSrv.setText(data);
    }

    /**
     * Shows the offset as an integer; text that does not parse leaves the field empty.
     */
    private void setSummerSeasonOffset(String data) {
        String summerSeasonDetail = "";
        try {
            int f = Integer.parseInt(data);
            summerSeasonDetail = "" + f;
        } catch (Throwable e) {
            AppLogger.info(TAG, e.getMessage(), e);
        }
        mSummerSeasonDetail.setText(summerSeasonDetail);
    }

    /**
     * Matches the value text exactly against mStrArrayValue; with no match the label keeps its
     * previous text.
     */
    private void setTimeZone(String data) {
        AppLogger.info(TAG, "timeZone:" + data);
        for (int i = 0; i < mStrArrayValue.length; i++) {
            if (data.equals(mStrArrayValue[i])) {
                mTvTimeZone.setText(mStrArrayDetail[i]);
                break;
            }
        }
    }

    /**
     * Register writes from commandInfo, the time zone popup, the settings dialogs, the pickers and
     * the write-result case all go out here with TAG 1044. The receiver's "write_expert_result"
     * case reads SEND_ADDRESS and SEND_VALUE from the result.
     */
    private void sendWriteCommand(int value, int addr, int registerNum, String name) {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1044);
        intent.putExtra("expert_addr", addr);
        intent.putExtra("expert_num", registerNum);
        intent.putExtra("expert_value", value);
        intent.putExtra("expert_name", name);
        startService(intent);
    }

    /**
     * Drops the first bracketed 【】 part, then all spaces. Example: "【X】 Max power" becomes
     * "Maxpower". replaceAll removes every occurrence of the bracketed text.
     */
    private String formatName(String signalName) {
        if (TextUtils.isEmpty(signalName)) {
            return "";
        }
        String tag = signalName;
        if (tag.contains("【")) {
            int bIdx = tag.indexOf('【');
            int eIdx = tag.indexOf('】');
            String prefix = tag.substring(bIdx, eIdx + 1);
            tag = tag.replaceAll(prefix, "");
        }
        return tag.trim().replaceAll(" ", "");
    }

    /**
     * Time of the last accepted menu tap; onItemClick ignores taps that come within 500 ms of it.
     */
    long clickTime = 0L;

    /**
     * Each accepted tap re-reads both masks, the subnet block "139" and the dry-contact block
     * "228", and then the chosen section. The "139" reply later posts UPDATE_SHOW_ITEM_LIST, which
     * re-reads the same section with the refreshed cache.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        AppLogger.info(TAG, "onItemClick");
        long time = System.currentTimeMillis();
        if (time - clickTime < 500) {
            AppLogger.info(TAG, "System.currentTimeMillis() - time < 500 return");
            return;
        }

        clickTime = time;
        index = position;
        ((GridItemAdapter) parent.getAdapter()).notifyDataSetChanged();
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
        readSubnet(30300, 24, "139");
        readSubnet(30215, 2, "228");
        switch (position) {
            case 0:// 电网标准码
                showView(gridLayout);
                readIt("readGrid");
                break;
            case 1:// 保护
                showView(protectLayout);
                readIt("readProtect");
                break;
            case 2:// 特性
                showView(featureLayout);
                readFeature();
                break;
            case 3:// 系统
                showView(powerLayout);
                readIt("readPower");
                break;
            case 4:// 系统时间
                showView(timeLayout);
                readIt("readTime");
                break;
            default:
                break;
        }
    }

    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Row 0 of the grid section, saved by initGridView; setPowerGridCode writes the new code text
     * into it.
     */
    private ExpertItemView gridCodeItem;

    /**
     * Reads register 30070 first. The "183" case stores mVersion, recomputes AppConfig.filterJet
     * and only then starts the feature section read, because it checks the flag set here.
     */
    public void readFeature() {
        readFeature = "readFeature";
        showDialog();
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", 1);
        intent.putExtra("ADDR_OFFSET", 30070);
        intent.putExtra("value", 183);
        startService(intent);
    }

    /**
     * Starts a section read with TAG 1045. The receiver handles each of the type strings used with
     * it as an action, and that case rebuilds the section.
     */
    private void readIt(String type, boolean showDialog) {
        if (showDialog) {
            showDialog();
        }
        mTargetType = type;
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1045);
        intent.putExtra("expert_read_type", mTargetType);
        startService(intent);
    }

    /**
     * 读取PID掩码
     */
    private void requestPID() {
        // Its value extra, 222, is the action whose case stores the read mask in pidSubnet.
        AppLogger.info(TAG, "读取pid掩码");
        Intent nightModel = new Intent(this, ConnectService.class);
        nightModel.putExtra("TAG", 2);
        nightModel.putExtra("value", 222);
        nightModel.putExtra("ADDR_OFFSET", 30350);
        nightModel.putExtra("REGISTER_NUM", 1);
        startService(nightModel);
    }

    private void readIt(String targetType) {
        readIt(targetType, true);
    }

    /**
     * Grows the menu from 0 to the height remembered by animateClose.
     */
    private void animateOpen(View view) {
        mIv.setImageResource(R.drawable.im_roll_back);
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = createDropAnimator(view, 0,
                mHiddenViewMeasuredHeight);
        animator.start();
    }

    private void animateClose(final View view) {
        mIv.setImageResource(R.drawable.im_expand_all);
        // The height is captured on the first close, while the menu still has its full size. The
        // view becomes INVISIBLE only when the animation ends, so during the animation onClick
        // still sees it as visible.
        if (mHiddenViewMeasuredHeight == -1) {
            mHiddenViewMeasuredHeight = view.getHeight();
        }
        ValueAnimator animator = createDropAnimator(view,
                mHiddenViewMeasuredHeight, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }

    /**
     * Animates the view's layout height from start to end, applying the new height on each frame.
     */
    private ValueAnimator createDropAnimator(final View view, int start,
                                             int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator arg0) {
                int value = (Integer) arg0.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * 专家设置广播接收器
     */
    private ExpertSettingReceiver writeReceiver;

    /**
     * 夏令时时间选择器
     */
    private TimePickerView mStartMonthTimePicker;
    private TimePickerView mEndMonthTimePicker;
    private TimePickerView mStartHourTimePicker;
    private TimePickerView mEndDayTimePicker;

    /**
     * Throws IllegalArgumentException when the id is absent or not an ImageView; the message text
     * is the same as in getTextView.
     */
    private ImageView getImageView(int id) {
        View view = findViewById(id);
        if (view == null || !(ImageView.class.isInstance(view))) {
            throw new IllegalArgumentException("can not get textview !");
        }
        return (ImageView) view;
    }


    private TextView getTextView(int id) {
        View view = findViewById(id);
        if (view == null || !(TextView.class.isInstance(view))) {
            throw new IllegalArgumentException("can not get textview !");
        }
        return (TextView) view;
    }

    /**
     * Builds a picker that shows only the flagged columns. A positive currentTime is converted
     * with AppUtils.toLocalMillis before being shown; 0 shows the present. Selection is limited to
     * the span between the start and end calendars, which use 0-based months in Calendar.set.
     */
    private TimePickerView getTimePicker(boolean showYear, boolean showMonth, boolean showDay,
                                         boolean showHour, boolean showMinute, boolean showSecond,
                                         String yearLabel, String monthLabel, String dayLabel,
                                         String hourLabel, String minuteLabel, String secondLabel,
                                         long currentTime,
                                         TimePickerView.OnTimeSelectListener listener, int type) {
        Calendar calendar = Calendar.getInstance();
        if (currentTime > 0) {
            calendar.setTimeInMillis(AppUtils.toLocalMillis(currentTime));
        }

        Calendar start = Calendar.getInstance();
        start.set(2000, 0, 1);
        Calendar end = Calendar.getInstance();
        end.set(2068, 11, 31);
        AppLogger.info(TAG, "type:" + type);

        return new TimePickerView.Builder(this, listener)
                .setType(new boolean[]{
                        showYear,
                        showMonth,
                        showDay,
                        showHour,
                        showMinute,
                        showSecond
                }).setLabel(yearLabel, monthLabel, dayLabel, hourLabel, minuteLabel, secondLabel)
                .isCenterLabel(false)
                .setDividerColor(Color.DKGRAY)
                .setContentSize(21).setDate(calendar)
                .setRangDate(start, end)
                .setBackgroundId(0xffffff)
                .setDecorView(null)
                .setShowTopLabel(true)
                .type(type)
                .build();
    }

    private void initTimePickerView() {

        // Rebuilt after every readTime reply so the picker opens at the inverter's clock. The
        // chosen local time is converted with AppUtils.toUtcMillis and written as whole seconds
        // through timeSys.get(0).
        timePickerView = getTimePicker(true, true, true,
                true, true, true,
                "", "", "",
                "", "", "",
                mInvertTimeValue, new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        int value = (int) (AppUtils.toUtcMillis(date.getTime()) / 1000);
                        timeUTCImage.setText(AppUtils.formatDateTime(date.getTime()));
                        ExpertParam exPara = timeSys.get(0);
                        showDialog();
                        AppLogger.info(TAG, "用户设置参数" + exPara.getSignalName() + ":值是" + value);
                        sendWriteCommand(value, exPara.getAddress(), exPara.getRegNum(), "系统时间");
                    }
                }, 0);

    }

    /**
     * Creates the clock picker and four daylight-saving pickers. Each checks the order against the
     * labels shown for the other end before sending through sendSummerCommand. Types 1 and 3 send
     * month and day, types 2 and 4 hour, minute and second. The checks read label text, which
     * readOffsetSum fills in MM-DD and hh:mm:ss form.
     */
    private void initTimePicker() {
        initTimePickerView();

        mStartMonthTimePicker = getTimePicker(false, true, true,
                false, false, false,
                "", "", "",
                "", "", "",
                0, new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        AppLogger.info(TAG, "choose start month select :" + calendar.get(Calendar.DAY_OF_MONTH)
                                + ":" + calendar.get(Calendar.MONTH) + ":" + date);

                        AppLogger.info(TAG, "用户设置参数夏令时起始日期值是 " + (calendar.get(Calendar.MONTH) + 1) + "月/" + calendar.get(Calendar.DAY_OF_MONTH) + "日");

                        // The new start date must not come after the shown end date. When a start
                        // date is already shown, the full start including the shown start time
                        // must also come before the shown end.
                        boolean isOrder = TimeCompareUtils
                                .isMonthDayOrder(forDate(calendar.get(Calendar.MONTH) + 1) + "-"
                                                + forDate(calendar.get(Calendar.DAY_OF_MONTH)),
                                        mEndMonth.getText().toString());

                        if (!isOrder) {
                            Toast.makeText(context, R.string.time_compare, Toast.LENGTH_SHORT).show();
                        } else if (!TextUtils.isEmpty(mStartMonth.getText().toString())) {
                            isOrder = TimeCompareUtils.isDateTimeOrder(
                                    forDate(calendar.get(Calendar.MONTH) + 1) + "-"
                                            + forDate(calendar.get(Calendar.DAY_OF_MONTH)) + " " + mStartDay.getText().toString(),
                                    mEndMonth.getText().toString() + " " + mEndDay.getText().toString());
                            if (!isOrder) {
                                Toast.makeText(context, R.string.time_compare, Toast.LENGTH_SHORT).show();
                            } else {
                                sendSummerCommand(
                                        1,
                                        calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.DAY_OF_MONTH)
                                );
                            }
                        } else {
                            sendSummerCommand(
                                    1,
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH)
                            );
                        }
                    }
                }, 0);


        mStartHourTimePicker = getTimePicker(false, false, false,
                true, true, true,
                "", "", "",
                "", "", "",
                0, new TimePickerView.OnTimeSelectListener() {

                    @Override
                    public void onTimeSelect(Date date, View v) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        AppLogger.info(TAG, "choose start hour selec :" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + ":" + date);
                        AppLogger.info(TAG, "choose start month select :" + calendar.get(Calendar.DAY_OF_MONTH)
                                + ":" + calendar.get(Calendar.MONTH) + ":" + date);

                        AppLogger.info(TAG, "用户设置参数夏令时起始时间值是 " + calendar.get(Calendar.HOUR_OF_DAY) + "时/" + calendar.get(Calendar.MINUTE) + "分/" + calendar.get(Calendar.SECOND) + "秒");
                        boolean isOrder = true;

                        if (!TextUtils.isEmpty(mStartMonth.getText().toString())) {
                            isOrder = TimeCompareUtils.isDateTimeOrder(mStartMonth.getText()
                                            .toString() + " "
                                            + forDate(
                                            calendar.get(Calendar.HOUR_OF_DAY)) + ":" + forDate(calendar.get(Calendar.MINUTE)) + ":" + forDate(calendar.get(Calendar.SECOND)),
                                    mEndMonth.getText().toString() + " " + mEndDay.getText().toString());
                            if (!isOrder) {
                                Toast.makeText(context, R.string.time_compare,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                sendSummerCommand(
                                        2,
                                        calendar.get(Calendar.HOUR_OF_DAY),
                                        calendar.get(Calendar.MINUTE),
                                        calendar.get(Calendar.SECOND)
                                );
                            }
                        } else {
                            sendSummerCommand(
                                    2,
                                    calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE),
                                    calendar.get(Calendar.SECOND)
                            );
                        }

                    }
                }, 0);

        mEndMonthTimePicker = getTimePicker(false, true, true,
                false, false, false,
                "", "", "",
                "", "", "",
                0, new TimePickerView.OnTimeSelectListener() {

                    @Override
                    public void onTimeSelect(Date date, View v) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        AppLogger.info(TAG, "choose end month select :" + calendar.get(Calendar.DAY_OF_MONTH) + ":" + calendar.get(Calendar.MONTH) + ":" + date);
                        AppLogger.info(TAG, "用户设置参数夏令时结束日期值是 " + calendar.get(Calendar.MONTH) + "月/" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
                        boolean isOrder = TimeCompareUtils.isMonthDayOrder(mStartMonth.getText().toString(),
                                forDate(calendar.get(Calendar.MONTH) + 1)
                                        + "-" + forDate(
                                        calendar.get(Calendar.DAY_OF_MONTH)));

                        if (!isOrder) {
                            Toast.makeText(context, R.string.time_compare,
                                    Toast.LENGTH_SHORT).show();
                        } else if (!TextUtils.isEmpty(mStartMonth.getText().toString())) {
                            isOrder = TimeCompareUtils.isDateTimeOrder(mStartMonth.getText()
                                            .toString() + " " + mStartDay.getText().toString(),
                                    forDate(calendar
                                            .get(Calendar.MONTH) + 1)
                                            + "-"
                                            + forDate(calendar.get(Calendar.DAY_OF_MONTH)) + " " + mEndDay.getText().toString());
                            if (!isOrder) {
                                Toast.makeText(context, R.string.time_compare,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                sendSummerCommand(
                                        3,
                                        calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.DAY_OF_MONTH)
                                );
                            }
                        } else {
                            sendSummerCommand(
                                    3,
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH)
                            );
                        }
                    }
                }, 0);

        mEndDayTimePicker = getTimePicker(false, false, false,
                true, true, true,
                "", "", "",
                "", "", "",
                0, new TimePickerView.OnTimeSelectListener() {

                    @Override
                    public void onTimeSelect(Date date, View v) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        AppLogger.info(TAG, "choose end hour select :" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + ":" + date);
                        AppLogger.info(TAG, "用户设置参数夏令时结束时间值是 " + calendar.get(Calendar.HOUR_OF_DAY) + "时/" + calendar.get(Calendar.MINUTE) + "分/" + calendar.get(Calendar.SECOND) + "秒");

                        boolean isOrder = true;
                        isOrder = TimeCompareUtils.isDateTimeOrder(
                                mStartMonth.getText().toString() + " " + mStartDay.getText().toString(),
                                mEndMonth.getText().toString() + " " + forDate(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + forDate(calendar.get(Calendar.MINUTE)) + ":" + forDate(calendar.get(Calendar.SECOND)));
                        if (!isOrder) {
                            Toast.makeText(context, R.string.time_compare, Toast.LENGTH_SHORT).show();
                        } else {
                            sendSummerCommand(
                                    4,
                                    calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE),
                                    calendar.get(Calendar.SECOND)
                            );
                        }
                    }
                }, 0);

    }

    /**
     * Sends one daylight-saving part with TAG 1074: value[0] is the type and the int array under
     * "1075" holds the fields. Month types add 1 to the 0-based Calendar month, so month 3, day 26
     * arrives as MONTH 2 and is sent as {3, 26}. Time types send the hour, minute and second as
     * picked. An unknown type sends a null array.
     */
    private void sendSummerCommand(int... value) {
        showDialog();
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1074);
        intent.putExtra("value", value[0]);
        int[] array = null;
        switch (value[0]) {
            case SUMMER_START_MONTH:
            case SUMMER_END_MONTH:
                array = new int[]{value[1] + 1, value[2]};
                break;
            case SUMMER_START_DAY:
            case SUMMER_END_DAY:
                array = new int[]{value[1], value[2], value[3]};
                break;
            default:
                break;
        }
        intent.putExtra("1075", array);
        startService(intent);
    }

    /**
     * 返回键处理
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key opens the exit dialog and is consumed; other keys go to the superclass.
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * 列表适配器
     */
    class GridItemAdapter extends BaseAdapter {
        /**
         * Adapter for the menu tabs. Labels come from resName and the count from groupData, and
         * both load the same array resource. The tab at index is drawn highlighted, which is why
         * onItemClick calls notifyDataSetChanged after changing index.
         */
        private String[] resName;

        public GridItemAdapter() {
            resName = getResources().getStringArray(
                    R.array.expert_config_group);
        }

        @Override
        public int getCount() {
            return groupData.length;
        }

        @Override
        public Object getItem(int arg0) {
            return groupData[arg0];
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            if (arg1 == null) {
                arg1 = LayoutInflater.from(context).inflate(
                        R.layout.item_expert_config_menu, null);
            }
            TextView tv = (TextView) arg1.findViewById(R.id.name);
            if (arg0 == index) {// 选中时设置列表属性
                tv.setTextColor(Color.parseColor("#c90002"));
                tv.setBackgroundResource(R.drawable.bg_expert_menu_pressed);
            } else {// 未选中时设置列表属性
                tv.setTextColor(Color.parseColor("#999999"));
                tv.setBackgroundResource(R.drawable.bg_expert_menu_normal);
            }
            tv.setText(resName[arg0]);
            return arg1;
        }
    }



    /**
     * Routes each reply by action on the main thread. Replies carry their data in "RESPONSE",
     * "keyResults" or "readExpertResult" depending on the path. Section reads rebuild their
     * section and close the progress dialog; write results decide which read comes next.
     */
    private class ExpertSettingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.info(TAG, " action :" + action);
            if (action != null) {
                switch (action) {
                    case "212": {
                        ReadResponse frame = (ReadResponse) intent.getSerializableExtra("RESPONSE");
                        if (frame != null && frame.isSuccess()) {
                            byte[] data = frame.getBytes();
                            // Reads a short from offset 9 and divides it by 10: raw 25 becomes
                            // 2.5.
                            float value = ByteUtils.bytesToShort(Arrays.copyOfRange(data, 9, data.length)) / 10f;
                            setDataForProtectViewVNOTBEALANCE(protectLayout, "" + value);
                        } else {
                            showErrToast(intent);
                        }
                        break;
                    }
                    //读取PID掩码
                    case "222": {
                        ReadResponse responsesPid = (ReadResponse) intent.getSerializableExtra("RESPONSE");
                        AppLogger.info(TAG, "responsesPid :" + responsesPid);
                        if (responsesPid != null && responsesPid.isSuccess()) {
                            byte[] data = responsesPid.getBytes();
                            pidSubnet = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 9, data.length));
                            AppLogger.info(TAG, "pidSubnet =" + pidSubnet);
                        } else {
                            AppLogger.info(TAG, "pid 掩码读取失败");
                        }
                        break;
                    }
                    case "SummerDayOffsetConfig":
                        onSummerOffsetResult(intent);
                        break;
                    case "228": {
                        byte[] data = intent.getByteArrayExtra("keyResults");
                        // Bit 2 of dryShow decides the dry-contact row and entry in the power
                        // section, so the flags must arrive before that section is built.
                        // onItemClick requests them on every tab tap.
                        dryShow = ByteUtils.bytesToFlags(data);
                        AppLogger.info(TAG, "TAG_READ_DRY_CONTACT_SCHEDULING  dryShow = " + dryShow);
                        break;
                    }
                    case "readOffsetSum":
                        readOffsetSum(intent);
                        break;
                    case "183": {
                        try {
                            byte[] data = ((ReadResponse) intent.getSerializableExtra("RESPONSE")).getBytes();
                            mVersion = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 9, data.length));
                            AppLogger.info(TAG, "version :" + mVersion);
                        } catch (Exception e) {
                            AppLogger.info(TAG, "getSerializableExtra Exception", e);
                        }
                        // Only a version read started by readFeature goes on to the feature
                        // section read.
                        if (readFeature.equals("readFeature")) {
                            AppConfig.filterJet = needFilterJET();
                            readIt("readFeature");
                            readFeature = "null";
                        }
                        break;
                    }
                    // On success, a write of 4 to register 42001 triggers a write of 0 to 42068
                    // and sets the expert flag without a toast; other values to 42001 clear the
                    // flag. Then a 0x5A5A write opens the search dialog, and a pending readTime
                    // re-reads time after one second. An item edit posts a subnet read after one
                    // second, which refreshes and re-reads the current tab. On failure the error
                    // is shown.
                    case "write_expert_result": {// 写入寄存器通用操作
                        boolean readResult = intent.getBooleanExtra(
                                "write_expert_result_key", false);
                        int sendAddress = intent.getIntExtra("SEND_ADDRESS", -1);
                        int sendValue = intent.getIntExtra("SEND_VALUE", -1);
                        if (readResult) {
                            if (sendAddress == 42001 && sendValue == 4) {
                                sendWriteCommand(0, 42068, 1, "");
                                AppConfig.setExpertFlag(true);
                            } else if (sendAddress == 42001) {
                                AppConfig.setExpertFlag(false);
                                showToast(getString(R.string.send_success));
                            } else {
                                showToast(getString(R.string.send_success));
                            }
                            if (isComeFromSafe) {
                                isComeFromSafe = false;
                                showseacherDilaog = true;
                                closeDialog();
                                AppLogger.info(TAG, "show serchDialog");
                                // The dialog is created once and reused. Its dismiss listener
                                // writes 0xA5A5 back to 47156, resets the counter, stops the ticks
                                // and clears the polling flag, so every way of closing it ends the
                                // search. The first tick comes after 10 s and a subnet refresh
                                // after 50 ms.
                                if (serchDialog == null) {
                                    serchDialog = SearchOptDialog.create(context);
                                    serchDialog.show();
                                    TextView ivRoutView = (TextView) serchDialog.findViewById(R.id.iv_route_value);
                                    ivRoutView.setText("0%");
                                    TextView numView = (TextView) serchDialog.findViewById(R.id.tv_num);
                                    numView.setText(getString(R.string.now_number) + "0");
                                    final TextView exitButton = (TextView) serchDialog.findViewById(R.id.tv_exit);
                                    serchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            AppLogger.info(TAG, "close serchDialog");
                                            sendWriteCommand(0xA5A5, 47156, 1, "");
                                            searcherunlocktitme = 0;
                                            mHanler.removeMessages(4);
                                            showseacherDilaog = false;
                                        }
                                    });
                                    final String exitText = context.getString(R.string.fh_exit_unlock);
                                    exitButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            DialogUtils.showConfirmDialog(ExpertConfigNewActivity.this, "",
                                                    exitText, "", "", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            serchDialog.dismiss();
                                                        }
                                                    });
                                        }
                                    });
                                } else if (!serchDialog.isShowing()) {
                                    serchDialog.show();
                                }
                                mHanler.sendEmptyMessageDelayed(UPDATE_NUM_OPT, 10000);
                                mHanler.sendEmptyMessageDelayed(0, 50);
                            } else if ("readTime".equals(mTargetType)) {
                                mHanler.sendEmptyMessageDelayed(READTIME, 1000);
                            } else if (currentView != null) {
                                if (ischangeGridSwith) {
                                    currentView.setValue();
                                }
                                ischangeGridSwith = false;
                                mHanler.sendEmptyMessageDelayed(0, 1000);
                            } else {
                                closeDialog();
                            }
                        } else {
                            isComeFromSafe = false;
                            showErrToast(intent);
                            closeDialog();
                        }
                        break;
                    }
                    case "readPower": {
                        ArrayList<String> systemMessage = intent
                                .getStringArrayListExtra("readExpertResult");
                        initPowerView(powerData, systemMessage);
                        closeDialog();
                        break;
                    }
                    case "readProtect": {// 读保护
                        ArrayList<String> protectMessage = intent
                                .getStringArrayListExtra("readExpertResult");
                        initProtectView(protectData, protectMessage);
                        closeDialog();
                        break;
                    }
                    case "readFeature": {// 读特性
                        ArrayList<String> featureMessage = intent
                                .getStringArrayListExtra("readExpertResult");
                        initFeatureView(featureData, featureMessage);
                        closeDialog();
                        break;
                    }
                    case "ExpertWriteGrid": {// 处理电网规范数据返回后
                        AppLogger.info(TAG, "ExpertWriteGrid ------");
                        boolean success[] = intent.getBooleanArrayExtra("import_command_success");
                        if (success != null && success.length != 0) {
                            if (success[0]) {
                                showMsg = true;
                                // The success time is stored before setPowerGridCode, so its
                                // 8-second wait starts now. The levels are then taken from the new
                                // code, or set to 1 when none is known, and pushed into every
                                // section by updateAllVAndF.
                                PreferenceUtils
                                        .getInstance()
                                        .putLong("last_modify_grid_time",
                                                System.currentTimeMillis());
                                setPowerGridCode();
                                if (powerGridCode == null) {
                                    vLelve = 1;
                                    fLevel = vLelve;
                                } else {
                                    fLevel = powerGridCode.getFrequencyLevel();
                                    vLelve = filterVoltage(powerGridCode.getVoltageLevel());
                                }
                                updateAllVAndF();
                            } else {
                                // 如果返回错误信息，则..
                                showErrToast(intent);
                                closeDialog();
                            }
                        }
                        break;
                    }
                    case "readGrid": {// 读电网信息返回后
                        ArrayList<String> gridMessage = intent
                                .getStringArrayListExtra("readExpertResult");
                        // pMax and sMax default to 1 and are given in thousandths, so 5000 becomes
                        // "5.000". The voltage level is halved by filterVoltage only when a grid
                        // code is known. These fields are set before initGridView so that
                        // setGridData uses them.
                        int pmax = intent.getIntExtra("pMax", 1);
                        int smax = intent.getIntExtra("sMax", 1);
                        int vLevel = intent.getIntExtra("vLevel", 1);
                        if (powerGridCode == null) {
                            vLelve = vLevel;
                        } else {
                            vLelve = filterVoltage(vLevel);
                        }
                        fLevel = intent.getIntExtra("fLevel", 1);
                        ExpertConfigNewActivity.this.pmax = handleData(pmax * 1.0f
                                / 1000, "#.000");
                        ExpertConfigNewActivity.this.smax = handleData(smax * 1.0f
                                / 1000, "#.000");
                        initGridView(gridData, gridMessage);
                        if (showMsg) {
                            Toast.makeText(context, R.string.send_success,
                                    Toast.LENGTH_SHORT).show();
                            showMsg = false;
                        }
                        closeDialog();
                        break;
                    }
                    case "readTime": {
                        ArrayList<String> timeDatas = intent
                                .getStringArrayListExtra("readExpertResult");
                        setTimeData(timeDatas);
                        // The progress dialog is closed here only while the time section is
                        // visible. The picker is rebuilt afterwards to start from the new clock
                        // value.
                        if (timeLayout.getVisibility() == View.VISIBLE) {
                            closeDialog();
                        }
                        initTimePickerView();
                        break;
                    }
                    case "149": {
                        ReadResponse response = (ReadResponse) intent.getSerializableExtra("RESPONSE");
                        if (response != null && response.isSuccess()) {
                            showToast(getString(R.string.send_success));
                            if ("readTime".equals(mTargetType)) {
                                mHanler.sendEmptyMessageDelayed(READTIME, 1000);
                            }
                        } else {
                            showErrToast(intent);
                            closeDialog();
                        }
                        break;
                    }
                    case "readSeriaErr":
                        DialogUtils.showSerialErrorDialog(ExpertConfigNewActivity.this,
                                Html.fromHtml(getResources().getString(R.string.subnet_err_tips)).toString(),
                                context.getString(R.string.btn_ok), true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppUtils.restartService(ExpertConfigNewActivity.this,
                                                new Intent(ExpertConfigNewActivity.this,
                                                        ConnectService.class));
                                    }
                                }).display();
                        break;

                    case "242": {
                        // 子网返回后初始化数据
                        byte[] keyResults = intent.getByteArrayExtra("keyResults");
                        // Each "242" reply stores the subnet and reloads every definition and
                        // section view through initData; onResume requests it only once.
                        SubnetHelper.getInstance().setOtherSubnet(AppUtils.parseSubnet(keyResults));
                        initData();
                        break;
                    }
                    case "139": {
                        // 子网返回后刷新显示项
                        byte[] keyResults = intent.getByteArrayExtra("keyResults");
                        SubnetHelper.getInstance().setOtherSubnet(AppUtils.parseSubnet(keyResults));
                        mHanler.sendEmptyMessage(UPDATE_SHOW_ITEM_LIST);
                        break;
                    }
                    case "85": {
                        // If the code bytes match the repository entry named "AS4777", a single
                        // q-n curve entry is added to the power section, replacing any earlier
                        // one.
                        ResponseBytes responses = (ResponseBytes) (ReadResponse) intent.getSerializableExtra("RESPONSE");
                        if (responses != null && responses.isSuccess()) {
                            if (isCEI021(responses.getCodeBytes())) {
                                if (viewqn != null) {
                                    powerLayout.removeView(viewqn);
                                    viewqn = null;
                                }
                                viewqn = LayoutInflater.from(ExpertConfigNewActivity.this).inflate(R.layout.my_single_right_arrow_layout, null, false);
                                ((TextView) viewqn.findViewById(R.id.textname)).setText(R.string.qncurve);
                                viewqn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(ExpertConfigNewActivity.this, ExpertConfigQUActivity.class));
                                    }
                                });
                                powerLayout.addView(viewqn);
                            } else {
                                AppLogger.info(TAG, "isCEI021 为 false");
                            }
                        } else {
                            AppLogger.info(TAG, "电网标准码读取失败");
                        }
                        break;
                    }
                    case "141": {
                        ReadResponse response = (ReadResponse) intent.getSerializableExtra("RESPONSE");
                        if (response != null && response.isSuccess()) {
                            byte[] keyResults1 = response.getBytes();
                            try {
                                // The reply text from offset 9 is read as ASCII, and isAmeracan
                                // records whether it contains the literal version tag. READ_GRID
                                // is then posted at once, which starts the first grid read after
                                // start-up. A failed reply posts nothing.
                                String result = new String(Arrays.copyOfRange(keyResults1, 9, keyResults1.length), "ASCII");
                                AppLogger.info(TAG, "int :" + result.trim());
                                if (result.trim().indexOf("V100R001C10") != -1) {
                                    isAmeracan = true;
                                } else {
                                    isAmeracan = false;
                                }
                            } catch (UnsupportedEncodingException e) {
                                AppLogger.info(TAG, "UnsupportedEncodingException", e);
                            }
                            mHanler.sendEmptyMessageDelayed(READ_GRID,
                                    0);
                        }
                        break;
                    }
                    case "2": {//获取已解除锁定的优化器个数返回数据
                        ReadResponse responsePLC = (ReadResponse) intent.getSerializableExtra("RESPONSE");
                        if (responsePLC != null && responsePLC.isSuccess()) {
                            byte[] data1 = responsePLC.getBytes();
                            // The count is read as a short from offset 9 and passed to
                            // updataPlcNum, which shows it and schedules the next progress tick.
                            short num = ByteUtils.bytesToShort(Arrays.copyOfRange(data1, 9, data1.length));
                            AppLogger.info(TAG, "已解除优化器锁定的个数 ====" + (int) num);
                            updataPlcNum(num);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cached visibility for a parameter name. On a miss, the repository gives the name's 1-based
     * position in the subnet mask. -1 means the item is not masked and is shown; otherwise bit
     * position-1 decides, so position 5 checks bit 4. The result stays cached until
     * UPDATE_SHOW_ITEM_LIST clears the map.
     */
    private boolean ifShowItem(String gridName) {
        boolean show;
        Boolean isShosw = showItemMap.get(gridName);
        if (isShosw != null) {
            AppLogger.info(TAG, "show item :" + gridName + " is " + isShosw);
            show = isShosw.booleanValue();
        } else {
            int index = WarnItemRepository.getInstance().getSubnetIndex(gridName);
            if (index == -1) {
                show = true;
                AppLogger.info(TAG, "show item name:" + gridName);
            } else {
                index -= 1;
                show = AppUtils.isFlagSet(index);
            }
            showItemMap.put(gridName, show);
            AppLogger.info(TAG, "show item :" + gridName + " is " + show);
        }

        return show;
    }

    /**
     * ifShowPIDItem
     */
    private boolean ifShowPIDItem(String gridName) {
        // Same caching, but checked against the PID mask: shown only when the repository gives a
        // bit and that bit of pidSubnet is set. Example: pidSubnet 0b0101 shows bit 2 and hides
        // bit 1. A missing bit or a zero mask hides the item. This shares showItemMap with
        // ifShowItem, so a name checked by both gets whichever result was cached first.
        boolean show;
        Boolean isShosw = showItemMap.get(gridName);
        if (isShosw != null) {
            AppLogger.info(TAG, "ifShowPIDItem show item :" + gridName + " is " + isShosw);
            show = isShosw.booleanValue();
        } else {
            AppLogger.info(TAG, "pidSubnet :" + pidSubnet);
            int bitPID = WarnItemRepository.getInstance().getPidBit(gridName);
            if (bitPID != -1 && 0 != pidSubnet) {
                int result = (pidSubnet >> bitPID) & 1;//跟掩码进行与操作
                if (result == 1) {
                    show = true;
                } else {
                    show = false;
                }
            } else {
                show = false;
                AppLogger.info(TAG, "ifShowPIDItem show item name:" + gridName);
            }
            showItemMap.put(gridName, show);
            AppLogger.info(TAG, bitPID +
                    ": bitPID ifShowPIDItem show item :" + gridName + " is " + show);
        }
        return show;
    }

    /**
     * Reads size registers from startAddress with TAG 1061. flag goes in REQ_TYPE and is the
     * action the receiver handles for the reply: "242" rebuilds everything, "139" refreshes
     * visibility and "228" stores the dry-contact flags.
     */
    private void readSubnet(int startAddress, int size, String flag) {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1061);
        intent.putExtra("startAddr", startAddress);
        intent.putExtra("regNum", size);
        intent.putExtra("REQ_TYPE", flag);
        startService(intent);
    }

    /**
     * Last row edited through commandInfo. checkValue2 uses its child position, and the
     * write-result case uses it to choose the item-edit path.
     */
    private ExpertItemView currentView;

    /**
     * Re-reads the section for the selected tab. Only the grid branch honours showDialog; the
     * other branches always open the progress dialog.
     */
    private void reRead(boolean showDialog) {
        switch (index) {
            case 0:// 电网标准码
                showView(gridLayout);
                readIt("readGrid", showDialog);
                break;
            case 1:// 保护
                showView(protectLayout);
                readIt("readProtect");
                break;
            case 2:// 特性
                showView(featureLayout);
                readFeature();
                break;
            case 3:// 系统
                showView(powerLayout);
                readIt("readPower");
                break;
            case 4:// 系统时间
                showView(timeLayout);
                readIt("readTime");
                break;
            default:
                break;
        }
    }

    /**
     * Pushes the current voltage and frequency levels into the rows of all four parameter
     * sections.
     */
    private void updateAllVAndF() {
        updateVF(gridLayout);
        updateVF(protectLayout);
        updateVF(powerLayout);
        updateVF(featureLayout);
    }

    /*
     * 按新的电压、频率等级刷新布局中的各项，末尾的非参数项跳过
     */
    private void updateVF(LinearLayout layout) {
        // Updates each row with the current levels, skipping a RelativeLayout in the last two
        // positions.
        int num = layout.getChildCount();
        for (int i = 0; i < num; i++) {
            if (i > num - 3 && (layout.getChildAt(i) instanceof RelativeLayout)) {
                continue;
            }
            ExpertItemView item = (ExpertItemView) layout.getChildAt(i);
            item.update(vLelve, fLevel);
        }
    }

    /**
     * 读取电网标准码
     */
    protected void readGrid2() {
        // Requests the grid configuration with TAG 1035; called at the start of every power
        // section rebuild.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1035);
        AppLogger.info(TAG, "读取电网配置信息");
        startService(intent);
    }

    public boolean isCEI021(byte bytes[]) {
        // Compares the code held in the bytes with the repository entry named "AS4777"; null bytes
        // or no such entry give false.
        boolean ret = false;
        if (bytes != null) {
            int code = ByteUtils.bytesToInt(bytes);
            PowerGridCode powerGridCode = WarnItemRepository.getInstance().getGridCodeByName("AS4777");
            if (powerGridCode != null) {
                AppLogger.info(TAG, "code.getCodeName() :" + powerGridCode.getCodeName() + ":" + powerGridCode.getCode() + ":" + code);
                ret = powerGridCode.getCode() == code;
            }
        }
        return ret;
    }

}
