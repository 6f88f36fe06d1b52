/*
 * Main menu shown while a device is connected. A six-entry grid and six layout rows open the
 * parameter, network, management system, maintenance, log and device information screens, and the
 * header items offer exit and a popup menu. Each resume registers a local broadcast receiver and,
 * for non-demo users, asks ConnectService for a one-register read plus either the TAG 1048 request
 * or the alarm count. Replies chain further requests: action "104" triggers the alarm count, the
 * alarm reply triggers a subnet read answered as "139", that triggers one answered as "138", and
 * "138" or the model code reply "1" starts a 4G poll every 10 seconds. onPause stops the poll and
 * the receiver and sets the application stop flag.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.GridMenuAdapter;
import com.huawei.fusionhome.solarmate.activity.parameterConfiguration.GridParamSettingActivity;
import com.huawei.fusionhome.solarmate.activity.config.ManagementSysConfigActivity;
import com.huawei.fusionhome.solarmate.activity.device.DevMaintenanceActivity;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.activity.device.OneKeyStartNewActivity;
import com.huawei.fusionhome.solarmate.activity.log.LogActionActivity;
import com.huawei.fusionhome.solarmate.activity.wifi.WifiConfigActivityNew;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.SubnetHelper;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadStartResponse;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.GridMenuItem;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.ArrayList;
import java.util.Arrays;

public class OperatingTableActivity extends MateBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "OperatingTableActivity";
    private GridView gvOperatingTable;   //九宫格
    private GridMenuAdapter mGridAdapter;   //九宫格适配器
    /**
     * Filled by initGridItemData and handed to GridMenuAdapter, so the order of the entries is the
     * order of the grid cells.
     */
    private ArrayList<GridMenuItem> mList = new ArrayList<>();   //Grid Item对象
    private Context mContext;

    // 保存机型ID
    public static int mVersionCode = 0;
    private LinearLayout llBwcspz;//保网参数配置
    private LinearLayout llWlpz;  //网络配置
    private LinearLayout llGlxtpz;//关联系统配置
    private LinearLayout llSbwh;//设备维护
    private LinearLayout llRzgl;//日志管理
    private LinearLayout llSbxx;//设备信息

    private ImageView ivHeadRightItem;//右边的更多
    private TextView tvHeadLeft;//左上角的退出

    private MainMenuPopupWindow mPopupWindow;

    private WarningReceiver warningReceiver;

    // 额外数据展示区域
    private RelativeLayout extraContainer;

    //4G模块部分
    private LinearLayout ll4g;
    private LinearLayout llWarn;
    private TextView tv4g;
    private ImageView iv4g;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operating_table);
        ll4g = (LinearLayout) findViewById(R.id.ll_4g_status);
        tv4g = (TextView) findViewById(R.id.tv_4g_status);
        iv4g = (ImageView) findViewById(R.id.iv_4g_status);

        llBwcspz = (LinearLayout) findViewById(R.id.ll_bwcs);
        llBwcspz.setOnClickListener(this);
        llWlpz = (LinearLayout) findViewById(R.id.ll_wlpz);
        llWlpz.setOnClickListener(this);
        llGlxtpz = (LinearLayout) findViewById(R.id.ll_glxtpz);
        llGlxtpz.setOnClickListener(this);
        llSbwh = (LinearLayout) findViewById(R.id.ll_sbwh);
        llSbwh.setOnClickListener(this);
        llRzgl = (LinearLayout) findViewById(R.id.ll_rzgl);
        llRzgl.setOnClickListener(this);
        llSbxx = (LinearLayout) findViewById(R.id.ll_sbxx);
        llSbxx.setOnClickListener(this);
        ivHeadRightItem = (ImageView) findViewById(R.id.tv_head_right_item);
        ivHeadRightItem.setVisibility(View.VISIBLE);
        ivHeadRightItem.setOnClickListener(this);

        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left_item);
        tvHeadLeft.setTextColor(getResources().getColor(R.color.red));
        tvHeadLeft.setOnClickListener(this);

        // 4g告警等
        extraContainer = (RelativeLayout) findViewById(R.id.warn_container);
        llWarn = (LinearLayout) findViewById(R.id.ll_warn);
        llWarn.setOnClickListener(this);

        //初始化数据
        mContext = this;
        // Must run before the adapter is built, because the adapter receives mList.
        initGridItemData();
        //grid
        gvOperatingTable = (GridView) findViewById(R.id.gv_operating_table);
        mGridAdapter = new GridMenuAdapter(mContext, mList);
        gvOperatingTable.setAdapter(mGridAdapter);
        gvOperatingTable.setOnItemClickListener(this);
        //主菜单初始化
        mPopupWindow = new MainMenuPopupWindow(this);

        // 判断是否弹出密码修改页面
        if (getIntent().getBooleanExtra("CHANGE_PWD", true)) {
            int isDefault = PreferencesUtils.getInstance().getInt("IS_DEFAULT_PSW");
            boolean notFirstLogin = PreferencesUtils.getInstance().getBoolean("CHANGE_PWD");
            boolean needShow = (isDefault == 0) && notFirstLogin;
            if (needShow) {
                // 弹出修改对话框
                SolarUtils.promptPasswordChangeIfNeeded(this);
            }
        }

        warningReceiver = new WarningReceiver();

        // Created once here and dismissed through DialogUtil.dismissDialog(dialog) whenever a reply or an error
        // broadcast arrives.
        dialog = DialogUtil.showLoadingDialog(this);
    }

    /**
     * 初始化九宫格Item对象
     */
    private void initGridItemData() {
        // Clearing first keeps a repeated call from doubling the six entries.
        mList.clear();
        mList.add(new GridMenuItem(
                R.drawable.fadiancanshu,//背景
                getString(R.string.new_operating_table_activity_fadiancanshu),//显示文本
                GridParamSettingActivity.class));//跳转目标
        mList.add(new GridMenuItem(
                R.drawable.wangluopeizhi,//背景
                getString(R.string.new_operating_table_activity_netParam),//显示文本
                WifiConfigActivityNew.class));//跳转目标
        mList.add(new GridMenuItem(
                R.drawable.guanlixitongpeizhi,//背景
                getString(R.string.new_operating_table_activity_guanlixitonglianjie),//显示文本
                ManagementSysConfigActivity.class));//跳转目标
        mList.add(new GridMenuItem(
                R.drawable.shebeiweihu,//背景
                getString(R.string.new_operating_table_activity_shebeiweihu),//显示文本
                DevMaintenanceActivity.class));//跳转目标
        mList.add(new GridMenuItem(
                R.drawable.newrizhiguanli,//背景
                getString(R.string.new_operating_table_activity_rizhiguanli),//显示文本
                LogActionActivity.class));//跳转目标
        mList.add(new GridMenuItem(
                R.drawable.newshebeixinxi,//背景
                getString(R.string.new_operating_table_activity_shebeixinxi),//显示文本
                DeviceInfoActivity.class));//跳转目标
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent mIntent = new Intent();
        // The item comes from the grid's adapter at the tapped position, and its target class
        // decides the screen, so no switch on position is needed.
        GridMenuItem item = (GridMenuItem) gvOperatingTable.getItemAtPosition(position);
        Class<?> targetClass = item.getTarget();
        mIntent.setClass(mContext, targetClass);
        startActivity(mIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_warn:
                //跳转到设备信息的活动告警
                Intent intent = new Intent(this, DeviceInfoActivity.class);
                // Opens the same screen as the ll_sbxx row, but with the fragmentIndex extra set.
                intent.putExtra("fragmentIndex", 4);
                startActivity(intent);
                break;
            case R.id.ll_sbxx:
                //设备信息
                Intent deviceIntent = new Intent(this, DeviceInfoActivity.class);
                startActivity(deviceIntent);
                break;
            case R.id.ll_sbwh:
                //设备维护
                Intent devIntent = new Intent(this, DevMaintenanceActivity.class);
                startActivity(devIntent);
                break;
            case R.id.ll_glxtpz:
                //关联系统配置
                Intent aIntent = new Intent(this, OneKeyStartNewActivity.class);
                startActivity(aIntent);
                break;
            case R.id.ll_bwcs:
                //保网参数
                Intent aIntent11 = new Intent(this, GridParamSettingActivity.class);
                startActivity(aIntent11);
                break;
            case R.id.ll_wlpz:
                //网络配置
                Intent aIntent2 = new Intent(this, WifiConfigActivityNew.class);
                startActivity(aIntent2);
                break;
            case R.id.ll_rzgl:
                Intent logIntent = new Intent(this, LogActionActivity.class);
                startActivity(logIntent);
                break;
            case R.id.tv_head_left_item: // 退出
                showExitDialog();
                break;
            case R.id.tv_head_right_item: // 更多
                //主菜单显示
                mPopupWindow.show(ivHeadRightItem);
                break;
        }
    }

    // 是否读取4G模块信息
    public static boolean needReadA4g = false;
    // 记录模块读取到的4g信号强度
    public static int m4GSingnal = 0;

    private Dialog dialog;

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "进入九宫格管理界面");
        IntentFilter filter = new IntentFilter();
        // Each action added here has a case in WarningReceiver, and the "139" and "138" names must
        // match the REQ_TYPE values passed to readSubnet.
        filter.addAction("ACTION_file_start_action");
        filter.addAction("104");
        filter.addAction("138");
        filter.addAction("139");
        filter.addAction("readSeriaErr");
        filter.addAction("126");
        filter.addAction("1");
        // The service's replies arrive as local broadcasts. The receiver is unregistered in
        // onPause, so each resume registers it exactly once.
        LocalBroadcastManager.getInstance(this).registerReceiver(warningReceiver, filter);
        // Paired with setStop(true) in onPause, so the flag is false only while this screen is in
        // front.
        SolarApplication.getInstance().setStop(false);
        // When SolarUtils.isDemoUser() is true, no reads are sent and the progress dialog is only dismissed.
        if(!SolarUtils.isDemoUser()) {
            readIs4gEnable();
            // needReadAboutInfo is true until a "104" broadcast arrives. The first resume sends
            // TAG 1048. After "104", the receiver sends the alarm count itself and later resumes
            // send it directly.
            if(needReadAboutInfo) {
                readAboutInfo();
            } else {
                readWarningNum();
            }
        } else {
            DialogUtil.dismissDialog(dialog);
        }
    }

    // 读取机型ID
    private void readIs4gEnable() {
        Logger2.info(TAG, "读是否支持4g");
        Intent intent = new Intent(OperatingTableActivity.this, ConnectService.class);
        intent.putExtra("TAG", 2);
        // Asks the service to read one register at the given offset, using TAG 2.
        intent.putExtra("REGISTER_NUM", 1);
        intent.putExtra("ADDR_OFFSET", 0x7576);
        startService(intent);
    }

    // 查询活动告警
    private void readWarningNum() {
        Logger2.info(TAG, "查询活动告警");
        //读告警数量
        Intent intent = new Intent(OperatingTableActivity.this,ConnectService.class);
        intent.putExtra("TAG", 1040);
        startService(intent);
    }

    private void requestRead4G() {
        Logger2.info(TAG, "读取4G模块信息");
        Intent intent = new Intent(OperatingTableActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1053);
        startService(intent);
    }

    /**
     * The tag goes out as REQ_TYPE and comes back as the action the receiver handles next, which
     * is how the subnet chain moves from "139" to "138".
     */
    private void readSubnet(int regAdd, int regNum, String tag) {
        Intent intent = new Intent(OperatingTableActivity.this,ConnectService.class);
        //下发指令
        intent.putExtra("TAG",1061);
        intent.putExtra("startAddr",regAdd);
        intent.putExtra("regNum",regNum);
        intent.putExtra("REQ_TYPE", tag);
        startService(intent);
    }


    private static final int MSG_GET_4G = 0;
    /**
     * Each MSG_GET_4G message schedules the next one, so once started the poll repeats until
     * onPause removes the pending messages.
     */
    private Handler opeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_4G:
                    if (needReadA4g) {
                        requestRead4G();
                    } else {
                        // Only the text and icon are hidden here. The ll4g row and the container
                        // keep their visibility.
                        tv4g.setVisibility(View.GONE);
                        iv4g.setVisibility(View.GONE);
                    }
                    Logger2.debug(TAG, "needReadA4g" + needReadA4g);
                    // 10 * 1000 = 10000 ms between polls.
                    sendEmptyMessageDelayed(MSG_GET_4G, 10 * 1000);
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "离开九宫格管理界面");
        // Passing null removes every pending message, including the rescheduled poll. The poll
        // then stays stopped until a "1" or "138" broadcast sends MSG_GET_4G again.
        opeHandler.removeCallbacksAndMessages(null);
        SolarApplication.getInstance().setStop(true);
        // Paired with the registration in onResume, so no broadcasts reach this screen while it is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(warningReceiver);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key release is consumed and super is never called. Back opens the exit dialog, and
        // other keys do nothing here.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            showExitDialog();
        }
        return true;
    }

    private void showExitDialog() {
        DialogUtil.createTwoButtonDialog(this,
                getString(R.string.sure_quit),
                getString(R.string.break_connect),
                getString(R.string.goon_quit),
                getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 不允许重连
                        if(connectService != null) {
                            PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
                            stopService(connectService);
                        }
                        finish();
                    }
                });
    }

    private void readAboutInfo() {
        Intent intent = new Intent(OperatingTableActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1048);
        startService(intent);
    }

    /**
     * Cleared only by the "104" broadcast and never set back to true by this class.
     */
    private boolean needReadAboutInfo = true;

    private class WarningReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "readSeriaErr":
                    // On a read error the loading dialog is closed, and the dialog's OK button
                    // restarts ConnectService through SolarUtils.
                    DialogUtil.dismissDialog(dialog);
                    DialogUtil.createErrorMsgWithButton(
                            OperatingTableActivity.this,
                            Html.fromHtml(getResources().getString(R.string.subnet_err_tips)).toString(),
                            getString(R.string.btn_ok), true,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent serviceIntent = new Intent(OperatingTableActivity.this, ConnectService.class);
                                    SolarUtils.restartService(OperatingTableActivity.this, serviceIntent);
                                }
                            }
                    ).show();
                    break;
                case "1":
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    DialogUtil.dismissDialog(dialog);
                    if (null != response) {
                        if (response.isResolveOk()) {
                            byte[] result = response.getReceiveMsg();
                            try {
                                // copyOfRange drops the first 9 bytes. For example, a 13-byte
                                // reply leaves 4 bytes for bytesToInt. A reply shorter than 9
                                // bytes makes copyOfRange throw, and the catch below handles it.
                                int idType = ByteUtils.bytesToInt(Arrays.copyOfRange(result, 9, result.length));
                                mVersionCode = idType;
                                DeviceConfig.setModelCode(idType);
                                Logger2.debug(TAG, "机型ID获取" + Integer.toString(idType));
                                // The 4G read runs for codes outside 300 to 305. For example, 302
                                // gives false, while 299 and 306 give true.
                                if (idType < 300 || idType >= 306) {
                                    needReadA4g = true;
                                } else {
                                    needReadA4g = false;
                                }
                                // Starts the poll now. A false flag makes the first tick hide the
                                // 4G views.
                                opeHandler.sendEmptyMessage(MSG_GET_4G);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case "104":
                    readWarningNum();
                    needReadAboutInfo = false;
                    break;
                case "ACTION_file_start_action":
                    FileUpLoadStartResponse warningResult = (FileUpLoadStartResponse) intent.getSerializableExtra("ACTION_file_start_key");
                    if(warningResult != null) {
                        byte[] warningData = warningResult.getCustomData();
                        // Only data of exactly 4 bytes is used. A negative count matches neither
                        // branch and leaves the alarm row as it was.
                        if (warningData != null && warningData.length == 4) {
                            int warningNum = ByteUtils.bytesToInt(warningData);
                            if (warningNum == 0) {
                                llWarn.setVisibility(View.GONE);
                            } else if (warningNum > 0) {
                                extraContainer.setVisibility(View.VISIBLE);
                                llWarn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // The subnet chain starts even when the alarm reply was missing or unusable.
                    readSubnet(30300, 24, "139");
                    break;
                case "138":
                    byte[] subNetA4g = intent.getByteArrayExtra("keyResults");
                    // The last link of the subnet chain stores the grid subnet and then starts the
                    // 4G poll.
                    SubnetHelper.getInstance().setGridSubnet(SolarUtils.bytesToShortList(subNetA4g));
                    opeHandler.sendEmptyMessage(MSG_GET_4G);
                    break;
                case "139":
                    byte[] subNet = intent.getByteArrayExtra("keyResults");
                    // Stores the other subnet first, then requests the one answered as "138".
                    SubnetHelper.getInstance().setOtherSubnet(SolarUtils.bytesToShortList(subNet));

                    readSubnet(30219, 32, "138");
                    break;
                case "126":
                    ArrayList<String> result = intent.getStringArrayListExtra("result");
                    DialogUtil.dismissDialog(dialog);
                    // Needs at least two entries, the status first and the signal second. A value
                    // that fails to parse is logged by the catch.
                    if (result != null && result.size() > 1) {
                        try {
                            int status = Integer.parseInt(result.get(0));
                            if (status == 1) {
                                extraContainer.setVisibility(View.VISIBLE);
                                ll4g.setVisibility(View.VISIBLE);

                                int signal = Integer.parseInt(result.get(1));
                                SolarUtils.show4GStatus(tv4g, iv4g, signal);
                                m4GSingnal = signal;
                            } else {
                                m4GSingnal = 0;
                                // If the alarm row is already hidden, the whole extra container
                                // goes. Otherwise only the 4G row is hidden, so the alarm row
                                // stays visible.
                                if(View.GONE == llWarn.getVisibility()) {
                                    extraContainer.setVisibility(View.GONE);
                                } else {
                                    ll4g.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            Logger2.error(TAG, "转换4g数据时发生异常", e);
                        }
                    } else {
                        Logger2.debug(TAG, "4g状态获取失败");
                    }
                    break;
            }
        }
    }

}
