/*
 * Runs the user home screen after a device connection. It shows live power on a ring gauge, daily
 * and total energy, and status icons for the Wi-Fi, FE and 4G/GPRS dongles and for the management
 * link. Each of the activity's own reads starts ConnectService with a numeric TAG and extras, and
 * the answers come back as local broadcasts that HomePageReceiver dispatches by action string,
 * either to update views or to start the next read. Every readIsDeviceExistInfoResult callback
 * from the presenter schedules a Handler cycle: it re-checks the devices after ten seconds and
 * refreshes data ten seconds after that. The receiver is registered in onResume, and in onPause it
 * is unregistered and all pending Handler messages are dropped, so polling and view updates stop
 * while the screen is hidden.
 */
package com.huawei.fusionhome.solarmate.activity.user;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.AboutActivity;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.RouterDialog;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.Status4GDialog;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.SubnetHelper;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadStartResponse;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.util.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 用户首页
 */
public class HomePageActivity extends MateBaseActivity implements View.OnClickListener, HomePageInterface,
        HomePageScrollView.OnScrollListener {
    /**
     * FE dongle 类型
     */
    private static final int VALUE_FE = 4;
    /**
     * wifi dongle 类型
     */
    private static final int VALUE_WIFI = 3;
    /**
     * Dongle type set when the Wi-Fi signal read returns 32765 or 32764, the two values that
     * switch the Wi-Fi icon to the FE connect images. Like VALUE_FE and VALUE_WIFI, it is saved
     * through SolarUtils.saveDongleType and passed to RouterDialog when the icon is tapped.
     */
    private static final int VALUE_FE_WIFI = 5;

    /**
     * 百叶视图
     */
    private HomePageScrollView myScrollView;
    /**
     * 累计发电量
     */
    private TextView tvTotalPower;
    /**
     * 日发电量
     */
    private TextView tvDayPower;
    /**
     * 实时功率
     */
    private float valPower;
    /**
     * 日期显示
     */
    private TextView tvTitle1, tvTitle2;
    /**
     * 环形控件
     */
    private ArcProgressView arcProgressView;
    /**
     * A new instance is created on every onResume and unregistered in onPause, so only one is
     * registered while the screen is visible.
     */
    private HomePageReceiver receiver;
    /**
     * 菜单按钮、返回按钮
     */
    private ImageView buttonMenu, ivBack;
    /**
     * 计算功率百分比所用的总功率
     */
    private float allValPower;
    /**
     * 设备状态，预警布局
     */
    private LinearLayout llDeviceStatus, llWarnCheck, llDayPower, llTotalPower, llSetting, llAbout;
    /**
     * ivState and tvState are shown or hidden by the upload-start reply, and they count toward the
     * check at the end of onReceive that hides the whole status strip.
     */
    private ImageView ivState;
    private TextView tvState;
    private DrawerLayout drawerLayout;
    private TextView tv4g;
    private ImageView iv4g;
    /**
     * myconnect shows the management-link status; myconnectwifi serves as either the Wi-Fi signal
     * icon or the FE dongle icon, depending on which dongle was found.
     */
    private ImageView myconnect, myconnectwifi;
    private Dialog processDialog;
    private LinearLayout ll4g;
    private LinearLayout llTip;
    private LinearLayout llWarn;
    private LeftMenuFragment mLeftMenuFragment;
    /**
     * Last detected dongle kind: VALUE_WIFI, VALUE_FE or VALUE_FE_WIFI once a dongle read has run,
     * and 0 before that. It is handed to RouterDialog when the Wi-Fi icon is tapped.
     */
    private int dongleType;
    /**
     * Stays true until the "104" broadcast arrives. freshData checks it to read about info, and
     * then subnet info, once before the first home-page data request.
     */
    boolean needUpdateAboutInfo = true;
    private HomePagePresenter homePagePresenter;
    /**
     * One entity is created in onCreate and handed to the presenter; the callbacks below read
     * dongle and link state from the entity they receive.
     */
    private HomePageEntity homePageEntity;
    /**
     * Management server address, decoded as ASCII text from the "167" reply, or empty if decoding
     * fails.
     */
    private String ip;
    /**
     * 是否需要读取4G信息
     */
    private boolean needReadA4g = false;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        mContext = this;
        // The presenter is built with this activity, so it can report back through the
        // HomePageInterface methods overridden below.
        homePagePresenter = new HomePagePresenterlmp(this);
        homePageEntity = new HomePageEntity();
        homePagePresenter.setHomePageEntity(homePageEntity);
        // findView must run before initTitle, menuClick and leftMenuClick, because those use the
        // views and the menu fragment it looks up.
        findView();
        initTitle();
        menuClick();
        leftMenuClick();

        // The password-change prompt is offered only when the stored IS_DEFAULT_PSW value is 0.
        if (PreferencesUtils.getInstance().getInt("IS_DEFAULT_PSW") == 0) {
            SolarUtils.promptPasswordChangeIfNeeded(this);
        }
    }

    /**
     * Uses the generic register read, TAG 2, for one register at offset 30070. Unlike read35104
     * and the 4G readers, it sets no "value" extra. It runs on every onResume, after the receiver
     * is registered.
     */
    private void readIs4gEnable() {
        Logger2.info(TAG, "Read whether to support 4g");
        Intent intent = new Intent(HomePageActivity.this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", 1);
        intent.putExtra("ADDR_OFFSET", 30070);
        HomePageActivity.this.startService(intent);
    }

    /**
     * Starts the home-page data read, TAG 1038. It is reached from freshData once about info is
     * known, or from the "139" subnet reply, which ends the first-time chain of about info, then
     * subnet, then data.
     */
    private void requestHomePageData() {
        Intent intent = new Intent(HomePageActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1038);
        Log.i(TAG, "request home page data");
        Logger2.info(TAG, "requestHomePageData");
        HomePageActivity.this.startService(intent);
    }

    /**
     * Requests 4G module info with TAG 1053. Both the 4G branch and the GPRS branch of
     * readIsDeviceExistInfoResult use this same request.
     */
    private void requestRead4G() {
        Logger2.info(TAG, "Read 4G module information");
        Intent intentObject = new Intent(HomePageActivity.this, ConnectService.class);
        intentObject.putExtra("TAG", 1053);
        startService(intentObject);
    }

    /**
     * 读取子网设备信息
     */
    private void readSubnet(int startAddr, int regNum, String reqType) {
        // startAddr and regNum select the register block, and REQ_TYPE travels with the request.
        // Case "104" calls this with 30300, 24 and "139"; "139" is also the action whose handler
        // stores the subnet list and moves on to requestHomePageData.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1061);
        intent.putExtra("startAddr", startAddr);
        intent.putExtra("regNum", regNum);
        intent.putExtra("REQ_TYPE", reqType);
        Logger2.info(TAG, "read subnet");
        startService(intent);
    }

    /**
     * 网管服务器ip
     */
    public void inverterIp() {
        // Requests the management server address with TAG 1111. It starts each time the
        // "read_register_info" reply is handled, whether or not that reply resolved.
        Intent intent = new Intent(HomePageActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1111);
        Logger2.info(TAG, "Network management server ip");
        startService(intent);
    }

    /**
     * 数据更新
     */
    private void freshData() {
        // Demo users get a fixed arc of 82 percent labelled 2.46kw, and no service request is
        // made. Real devices read about info on the first pass, while needUpdateAboutInfo is still
        // true, and home-page data on later passes. The about-info path reaches the data read on
        // its own through "104" and "139".
        if (!SolarUtils.isDemoUser()) {
            if (needUpdateAboutInfo) {
                readAboutInfo();
            } else {
                requestHomePageData();
            }
        } else {
            DialogUtil.dismissDialog(processDialog);
            drawArc(1, 82, getString(R.string.current_gonglv), "2.46kw");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the device-exist and 4G-enable reads start, so their
        // broadcast replies already have a listener.
        initBroadcastReceiver();
        Logger2.info("HomePageActivity", "Enter the USER homepage");
        homePagePresenter.readIsDeviceExistInfo();
        readIs4gEnable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing every pending message stops the ten-second MSG_GET_4G / MSG_GET_DATA cycle;
        // otherwise the Handler would keep starting reads while the screen is hidden. The receiver
        // is unregistered here because onResume registers a fresh one each time.
        opeHandler.removeCallbacksAndMessages(null);
        opeHandler.removeMessages(MSG_GET_4G);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        Logger2.info("HomePageActivity", "Leave the USER homepage");
    }

    private void menuClick() {
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button opens the drawer docked on the right edge.
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
    }

    private void leftMenuClick() {
        mLeftMenuFragment.setOnClickBeforeListener(new LeftMenuFragment.OnClickBeforeListener() {
            @Override
            public void onClickBefore() {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
    }

    private void findView() {
        buttonMenu = (ImageView) findViewById(R.id.home_page_menu_btn);
        drawerLayout = (DrawerLayout) findViewById(R.id.homepage_drawerLayout);
        myScrollView = (HomePageScrollView) findViewById(R.id.myScrollView);
        myScrollView.setOnScrollListener(this);
        arcProgressView = (ArcProgressView) findViewById(R.id.arc_pro);
        tvTitle1 = (TextView) findViewById(R.id.tv_title1);
        tvTitle2 = (TextView) findViewById(R.id.tv_title2);
        ivState = (ImageView) findViewById(R.id.iv_state);
        tvState = (TextView) findViewById(R.id.tv_state);
        View view = findViewById(R.id.v_alph);
        // Drawable alpha ranges from 0 to 255, so 35 leaves this background at roughly 14 percent
        // opacity.
        view.getBackground().setAlpha(35);
        mLeftMenuFragment = (LeftMenuFragment) getSupportFragmentManager()
                .findFragmentById(R.id.menu_left_fragment);

        // The tiles, the back arrow and both status icons all use this activity as their click
        // listener, so onClick below dispatches on the view id.
        llDeviceStatus = (LinearLayout) findViewById(R.id.ll_device_status);
        llDeviceStatus.setOnClickListener(this);
        llWarnCheck = (LinearLayout) findViewById(R.id.ll_warn_check);
        llWarnCheck.setOnClickListener(this);
        llDayPower = (LinearLayout) findViewById(R.id.ll_day_power);
        llDayPower.setOnClickListener(this);
        llTotalPower = (LinearLayout) findViewById(R.id.ll_total_power);
        llTotalPower.setOnClickListener(this);
        llSetting = (LinearLayout) findViewById(R.id.ll_setting);
        llSetting.setOnClickListener(this);
        llAbout = (LinearLayout) findViewById(R.id.ll_about);
        llAbout.setOnClickListener(this);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        tvDayPower = (TextView) findViewById(R.id.tv_day_power);
        tvTotalPower = (TextView) findViewById(R.id.tv_total_power);
        ll4g = (LinearLayout) findViewById(R.id.ll_4g_status);
        tv4g = (TextView) findViewById(R.id.tv_4g_status);
        iv4g = (ImageView) findViewById(R.id.iv_4g_status);
        iv4g.setOnClickListener(this);
        llTip = (LinearLayout) findViewById(R.id.tip);
        llWarn = (LinearLayout) findViewById(R.id.ll_warn);
        llWarn.setOnClickListener(this);
        myconnect = (ImageView) findViewById(R.id.myconnect);
        myconnectwifi = (ImageView) findViewById(R.id.iv_wifi_status);
        myconnectwifi.setOnClickListener(this);
    }

    /**
     * 画环形
     *
     * @param step 步长
     * @param max  进度百分比
     * @param v    文字
     * @param s    数值
     */
    private void drawArc(int step, double max, String v, String s) {
        // The arc style is reapplied on every call, so each reading redraws with the same white
        // and amber colours before the step and data are set.
        arcProgressView.setOtherProperty(300, 6, 16, Color.parseColor("#ffffff"), Color.parseColor("#fdc558"));
        arcProgressView.setStepProgress(step);
        arcProgressView.setData(max, v, s);// 设置进度所用的数据
    }

    @Override
    public void onScroll(int scrollY) {
        // 首页百叶视图
        int mh = myScrollView.getHeight();
        // A new Handler bound to the calling thread's looper posts the full scroll, so it runs
        // after the current scroll callback returns rather than inside it.
        Handler handler = new Handler();
        // One tenth of the view height decides the snap. With a 1000 px view, scrollY 150 snaps to
        // the bottom and 50 snaps back to the top. Scrolling the other way, -150 snaps to the top
        // and -50 snaps back to the bottom.
        if (scrollY > 0) { // 向上滑动
            if (scrollY > mh / 10) {
                moveToBottom(handler);
            } else {
                moveToTop(handler);
            }
        } else if (scrollY < 0) {
            if (scrollY < -(mh / 10)) {
                moveToTop(handler);
            } else {
                moveToBottom(handler);
            }
        } else {
            // A zero offset leaves the position where it is.
            myScrollView.scrollBy(0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes every touch event that reaches the activity. Only ACTION_SCROLL,
        // the generic scroll action such as a mouse wheel, closes the screen.
        if (ev.getAction() == MotionEvent.ACTION_SCROLL) {
            finish();
        }
        return true;
    }

    private void moveToTop(Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                myScrollView.fullScroll(View.FOCUS_UP);// 滚动到顶部
            }
        });
    }

    private void moveToBottom(Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                myScrollView.fullScroll(View.FOCUS_DOWN);// 滚动到底部
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // fragmentIndex selects the tab that DeviceInfoActivity opens: 1 for device status, 2 for
        // daily energy, 3 for total energy and 4 for alarms. The warning tile and the warning
        // strip both open index 4.
        int i = v.getId();
        if (i == R.id.ll_device_status) {// 设备状态
            intent.setClass(HomePageActivity.this, DeviceInfoActivity.class);
            intent.putExtra("fragmentIndex", 1);
            startActivity(intent);
        } else if (i == R.id.ll_warn_check) {// 设备预警
            intent.setClass(HomePageActivity.this, DeviceInfoActivity.class);
            intent.putExtra("fragmentIndex", 4);
            startActivity(intent);
        } else if (i == R.id.ll_day_power) {// 日发电量
            intent.setClass(HomePageActivity.this, DeviceInfoActivity.class);
            intent.putExtra("fragmentIndex", 2);
            startActivity(intent);
        } else if (i == R.id.ll_total_power) {// 累计发电量
            intent.setClass(HomePageActivity.this, DeviceInfoActivity.class);
            intent.putExtra("fragmentIndex", 3);
            startActivity(intent);
        } else if (i == R.id.ll_setting) {// 设置中心
            intent.setClass(HomePageActivity.this, SettingIndexActivity.class);
            startActivity(intent);
        } else if (i == R.id.ll_about) {// 关于我们
            showAboutDialog();
        } else if (i == R.id.ll_warn) { // 预警
            intent.setClass(HomePageActivity.this, DeviceInfoActivity.class);
            intent.putExtra("fragmentIndex", 4);
            startActivity(intent);
        } else if (i == R.id.iv_back) {// 返回
            showExitDialog();
        } else if (i == R.id.iv_4g_status) {// 4g 状态
            Status4GDialog.create(this);
        } else if (i == R.id.iv_wifi_status) {// wifi状态
            // RouterDialog receives the last detected dongleType, which is still 0 if no dongle
            // read has run yet.
            Logger2.info(TAG, "dongleType = " + dongleType);
            RouterDialog.create(this, dongleType);
        }
    }

    private void showAboutDialog() {
        // Starts AboutActivity as a separate screen; no dialog is shown.
        Intent intent = new Intent(HomePageActivity.this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * 视图顶部日期
     */
    private void initTitle() {
        // The clock is read once here, and initTitle runs only from onCreate.
        long date = System.currentTimeMillis();
        Date dateObject = new Date(date);
        tvTitle1.setText(SolarUtils.formatDate(date));
        // The pattern EEEE formats the full weekday name in the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
        tvTitle2.setText(simpleDateFormat.format(dateObject));
    }

    /**
     * 初始化广播接受
     */
    private void initBroadcastReceiver() {
        // Actions are plain strings, and the numeric ones are request codes written as text, so
        // each must equal the action the service broadcasts for that reply. "214", "1138" and
        // "1137" equal the "value" extras sent by read35104, read4GSignalStrength and
        // readSingleType.
        receiver = new HomePageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(81));// 实时功率
        filter.addAction(String.valueOf(82));// 日发电量
        filter.addAction(String.valueOf(83));// 累计发电
        filter.addAction(String.valueOf(103));
        filter.addAction("ACTION_file_start_action");// 实时数据
        filter.addAction(String.valueOf(104));// 关于信息读取完成
        filter.addAction("138");
        filter.addAction("139");// 子网信息
        filter.addAction("readSeriaErr");
        filter.addAction("126");
        filter.addAction("214");   // wifi 信号强度
        filter.addAction("1");   // 读取设备型号
        filter.addAction("invert_time");   // 变频器时间
        filter.addAction("read_register_info");
        filter.addAction("1138");       // 4G 信号强度
        filter.addAction("1137");       // 4G 工作制式
        filter.addAction("167");// 网管服务器ip

        // Because registration goes through LocalBroadcastManager, only broadcasts sent inside
        // this app process reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed and sent to the exit dialog, so the activity closes only after the user
        // confirms; other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    /**
     * 读取关于信息
     */
    private void readAboutInfo() {
        // TAG 1048 starts the about-info read. Completion arrives as the "104" action, which
        // clears needUpdateAboutInfo and starts the subnet read.
        Logger2.info(TAG, "read about info!");
        Intent intent = new Intent(HomePageActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1048);
        startService(intent);
    }

    @Override
    public void displayFEDongleIcon(HomePageEntity homePageEntity) {
        final int status = homePageEntity.getFeDongleStatus();
        Logger2.info(TAG, "displayFEDongleIcon status = " + status);
        // Status 0 falls back to the Wi-Fi signal read, which also sets dongleType to VALUE_WIFI.
        // Status 2 shows the FE success icon, and any other value shows the FE failure icon; both
        // of these set dongleType to VALUE_FE.
        if (status == HomePageActivity.NO_CONNECTED_FE_DONGLE) {
            read35104();
        } else if (status == HomePageActivity.CONNECTION_SUCCEEDED_FE_DONGLE) {
            myconnectwifi.setVisibility(View.VISIBLE);
            dongleType = VALUE_FE;
            SolarUtils.saveDongleType(dongleType);
            myconnectwifi.setImageResource(R.drawable.fe_connect_success);
        } else {
            dongleType = VALUE_FE;
            SolarUtils.saveDongleType(dongleType);
            myconnectwifi.setVisibility(View.VISIBLE);
            myconnectwifi.setImageResource(R.drawable.fe_connect_fail);
        }
    }

    @Override
    public void readIsDeviceExistInfoResult(HomePageEntity homePageEntity) {
        // Branches are tried in a fixed order: FE, then 4G, then GPRS, then Wi-Fi or a logged-in
        // session. Only the first dongle whose DeviceConfig flag bit is set and which exists in
        // the entity is handled. When isL1L2N holds, that dongle's icon is hidden and nothing is
        // read; otherwise its read starts and the other kind's icon is hidden.
        if (DeviceConfig.hasFlagsEBit12() && homePageEntity.isFeDongleExist()) {
            if (MachineRecognitionUtils.isL1L2N()) {
                myconnectwifi.setVisibility(View.GONE);
            } else {
                homePagePresenter.readFEDongleInitInfo();
                iv4g.setVisibility(View.GONE);
                Logger2.info(TAG, "Read FE dongle information");
            }
        } else if (DeviceConfig.hasFlagsEBit10() && homePageEntity.isFourGExist()) {
            if (MachineRecognitionUtils.isL1L2N()) {
                iv4g.setVisibility(View.GONE);
            } else {
                requestRead4G();
                myconnectwifi.setVisibility(View.GONE);
                Logger2.info(TAG, "Read 4G information");
            }
        } else if (DeviceConfig.hasFlagsEBit11() && homePageEntity.isGprsExist()) {
            if (MachineRecognitionUtils.isL1L2N()) {
                iv4g.setVisibility(View.GONE);
            } else {
                // GPRS is read with the same request as 4G.
                requestRead4G();
                myconnectwifi.setVisibility(View.GONE);
                Logger2.info(TAG, "Read GPRS information");
            }
        } else if ((DeviceConfig.hasFlagsEBit9() && homePageEntity.isWifiExist()) || DeviceConfig.isLoggedIn()) {
            if (MachineRecognitionUtils.isL1L2N()) {
                myconnectwifi.setVisibility(View.GONE);
            } else {
                read35104();
                iv4g.setVisibility(View.GONE);
                Logger2.info(TAG, "Read WIFI information");
            }
        } else {
            // With no dongle found, both dongle icons are hidden, which can let the final check in
            // onReceive hide the status strip.
            myconnectwifi.setVisibility(View.GONE);
            iv4g.setVisibility(View.GONE);
            Logger2.info(TAG, "no connection");
        }

        /**
         * 是否显示网管状态
         */
        if (MachineRecognitionUtils.isNonL1L2N()) {
            // The management-link read runs only where isNonL1L2N holds; on other models the icon
            // is hidden.
            Logger2.info(TAG, "ifShowNetWorkManagementStatusIcon :" + MachineRecognitionUtils.isNonL1L2N());
            homePagePresenter.readNetWorkManagementStatus();
        } else {
            myconnect.setVisibility(View.GONE);
        }
        // Each result schedules MSG_GET_4G ten seconds later. The handler then re-runs
        // readIsDeviceExistInfo, and when this callback returns it schedules the next round, so
        // results keep a polling loop going until onPause clears the queue.
        opeHandler.sendEmptyMessageDelayed(MSG_GET_4G, 10000);

    }

    @Override
    public void displayNetWorkManagementStatusIcon(HomePageEntity homePageEntity) {
        String netWorkManagementStatus = homePageEntity.getNetWorkManagementStatus();
        myconnect.setVisibility(View.VISIBLE);
        // A status ending in four ff bytes, in lower- or upper-case hex, shows the failed icon;
        // anything else shows the connected icon.
        if (netWorkManagementStatus.endsWith("ff ff ff ff") || netWorkManagementStatus.endsWith("FF FF FF FF")) {
            myconnect.setImageResource(R.drawable.connetfailed);
        } else {
            myconnect.setImageResource(R.drawable.connectsuceed);
        }
    }

    /**
     * 读取变频器时间
     */
    private void readTime() {
        Logger2.info(TAG, "readTime --- ");
        // The application stop flag is cleared before the read starts. expert_read_type equals the
        // "invert_time" action handled by the receiver, which parses the device clock and then
        // calls freshData.
        SolarApplication.getInstance().setStop(false);
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1045);
        intent.putExtra("expert_read_type", "invert_time");
        context.startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showExitDialog() {
        // Only the confirm action gets a listener here; the steps it runs are described inside it.
        DialogUtil.createTwoButtonDialog(HomePageActivity.this,
                getString(R.string.sure_quit),
                getString(R.string.break_connect),
                getString(R.string.goon_quit),
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HomePageActivity.this, ConnectService.class);
                        // Reconnect is turned off before the service is stopped. The stored device
                        // name and log zip path are then cleared and the connection is marked down.
                        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
                        HomePageActivity.this.stopService(intent);
                        DeviceConfig.setDeviceName("");
                        DeviceConfig.sLogZipPath = "";
                        DeviceConfig.setConnected(false);
                        // finish closes only this screen. The exit dialog is reached from both the
                        // back arrow and the Back key.
                        HomePageActivity.this.finish();
                    }
                });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     * MSG_GET_4G re-checks which dongle exists and, if refreshing is allowed, queues MSG_GET_DATA
     * ten seconds later. When canRefresh is false, only the progress dialog is dismissed, and the
     * cycle waits for onResume or another device-exist result.
     */
    private Handler opeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_4G:
                    if (!DeviceConfig.canRefresh()) {
                        DialogUtil.dismissDialog(processDialog);
                    } else {
                        homePagePresenter.readIsDeviceExistInfo();
                        sendEmptyMessageDelayed(MSG_GET_DATA, 10 * 1000);

                    }

                    break;
                case MSG_GET_DATA:
                    // freshData runs, and control then falls into the default branch, which only
                    // breaks.
                    freshData();
                default:
                    break;
            }
        }
    };
    /**
     * 读取无线路由信号
     */
    private void read35104() {
        Logger2.info(TAG, "Read wifi router signal");
        // The dongle is marked as Wi-Fi before the reply arrives, so an FE check that finds no
        // dongle ends up typed as Wi-Fi. The "214" handler may later change the type to
        // VALUE_FE_WIFI.
        dongleType = VALUE_WIFI;
        SolarUtils.saveDongleType(dongleType);
        Intent intent = new Intent(HomePageActivity.this, ConnectService.class);
        intent.putExtra("TAG", 2);
        //0xD6
        intent.putExtra("value", 214);
        intent.putExtra("ADDR_OFFSET", 35104);
        intent.putExtra("REGISTER_NUM", 1);
        startService(intent);
    }

    /**
     * 读取注册信息
     */
    private void readRegisterCode() {
        // Started from the "126" handler whenever a current model name is known, before that
        // reply's list is examined.
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1065);
        Logger2.info(TAG, "Read registration information");
        startService(intent);
    }
    /**
     * 4G status from the last "126" reply. The "1137" handler uses it to decide whether to draw
     * the detailed signal. It stays 0 until a reply sets it.
     */
    private int m4GSingnal = 0;
    /**
     * 读取4G信号强度
     */
    private void read4GSignalStrength() {
        // Reached only for statuses 2, 6 and 256. The reply arrives as "1138", matching the value
        // extra, and leads on to readSingleType.
        Logger2.info(TAG, "Read 4G signal strength");
        Intent intent = new Intent(HomePageActivity.this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 1138);
        intent.putExtra("REGISTER_NUM", 1);
        intent.putExtra("ADDR_OFFSET", 0x89c0);
        startService(intent);
    }

    /**
     *  读取4G 工作制式：0x000A 个寄存器
     */
    private void readSingleType(){
        // Reads ten registers. The reply is handled as "1137", where the bytes after the first
        // nine are decoded as ASCII text.
        Logger2.info(TAG, "read 2G/3G/4G");
        Intent intent = new Intent(HomePageActivity.this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 1137);
        intent.putExtra("REGISTER_NUM", 10);
        intent.putExtra("ADDR_OFFSET", 0x9236);
        startService(intent);
    }
    /**
     * Message codes for opeHandler: MSG_GET_4G re-checks devices, and MSG_GET_DATA refreshes data.
     */
    private final int MSG_GET_4G = 0;
    private final int MSG_GET_DATA = 1;
    /**
     * FE status values compared in displayFEDongleIcon.
     */
    private static final int NO_CONNECTED_FE_DONGLE = 0;
    private static final int CONNECTION_SUCCEEDED_FE_DONGLE = 2;
    private static final String TAG = "HomePageActivity";
    /**
     * Last decoded 4G signal value from "1138". It is -1 until one arrives, and it is passed to
     * show4GSignal together with singleType.
     */
    public int g4SS = -1;
    /**
     * Network type text from "1137", empty until that reply is read.
     */
    public String singleType = "";
    /**
     * Handles each local broadcast on the main thread. Every handled action either updates views
     * or starts the next read. After the switch, a shared check hides the whole view_home strip
     * when all five status views are gone; actions that return early skip that check.
     */
    class HomePageReceiver extends BroadcastReceiver {
        /**
         * Shared by the power and energy cases. Each case reassigns it from its own reply before
         * using it, so a failed reply shows a toast and skips the update.
         */
        boolean responseOk = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            switch (intent.getAction()) {
                case "ACTION_file_start_action":
                    // 首页更新数据
                    FileUpLoadStartResponse uploadResponse
                            = (FileUpLoadStartResponse) intent.getSerializableExtra("ACTION_file_start_key");
                    if (uploadResponse != null) {
                        // 读取发电功率
                        byte[] data = uploadResponse.getCustomData();
                        // The custom data must be exactly four bytes. Read as an int, 0 hides the
                        // state icon and text, a positive value shows them, and a negative value
                        // leaves them as they are.
                        if (data != null && data.length == 4) {
                            int len = ByteUtils.bytesToInt(data);
                            if (len == 0) {
                                tvState.setVisibility(View.GONE);
                                ivState.setVisibility(View.GONE);
                            } else if (len > 0) {
                                tvState.setVisibility(View.VISIBLE);
                                ivState.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case "81":
                    // 读取功率
                    ReadSingleRegisterResponse response1 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (response1 == null) {
                        responseOk = false;
                    } else {
                        responseOk = response1.isResolveOk();
                    }
                    if (!responseOk) {
                        Toast.makeText(HomePageActivity.this, getString(R.string.power_yes_f), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    byte[] valPower = response1.getValue();
                    int powertimes1 = RegisterAddress.getInstance().getValPower().getType();
                    float powerValue = 0;
                    // If the formatted text cannot be parsed, powerValue stays 0, so the ring's
                    // fill percentage becomes 0.
                    try {
                        String powerText = SolarUtils.formatWithGain(ByteUtils.bytesToInt(valPower), powertimes1);
                        powerValue = Float.parseFloat(powerText);
                    } catch (Exception e) {
                        Logger2.logException(TAG, " msg = " + e.getMessage(), e);
                    }
                    Logger2.info(TAG, "varl POW:" + HomePageActivity.this.valPower + ":" + allValPower + ":" + ByteUtils.bytesToInt(valPower));
                    // The sign of the raw value chooses the label: a negative value is shown as
                    // consumption with its magnitude, and zero or positive as generation.
                    float pvolt = ByteUtils.bytesToInt(valPower);
                    // Until the "103" reply sets allValPower, the ring stays at 0 percent. After
                    // that, the fill is powerValue over allValPower times 100: 2.5 kW of a 5 kW
                    // total gives 50. The two factors of 1000 cancel out.
                    if (allValPower == 0) {
                        if (0 > pvolt) {
                            drawArc(1, 0, getString(R.string.consumption_power), SolarUtils.formatWithGain(-pvolt, powertimes1) + "kW");
                        } else {
                            drawArc(1, 0, getString(R.string.power_generation), SolarUtils.formatWithGain(pvolt, powertimes1) + "kW");
                        }
                    } else {
                        if (0 > pvolt) {
                            drawArc(1, (powerValue * 1000) / (allValPower * 1000) * 100, getString(R.string.consumption_power), SolarUtils.formatWithGain(-pvolt, powertimes1) + "kW");
                        } else {
                            drawArc(1, (powerValue * 1000) / (allValPower * 1000) * 100, getString(R.string.power_generation), SolarUtils.formatWithGain(pvolt, powertimes1) + "kW");
                        }
                    }
                    break;
                case "82":
                    // 读取日发电量
                    ReadSingleRegisterResponse response2 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (response2 == null) {
                        responseOk = false;
                    } else {
                        responseOk = response2.isResolveOk();
                    }
                    if (!responseOk) {
                        Toast.makeText(HomePageActivity.this, getString(R.string.day_power_f), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    byte[] dayPower = response2.getValue();
                    int dayPowerTimes = RegisterAddress.getInstance().getDayPower().getType();
                    // Daily energy is the raw integer formatted with the day-power type from
                    // RegisterAddress, followed by kWh.
                    tvDayPower.setText((SolarUtils.formatWithGain(ByteUtils.bytesToInt(dayPower), dayPowerTimes) + "kWh"));
                    break;
                case "83":
                    // 读取累计发电量
                    ReadSingleRegisterResponse response3 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (response3 == null) {
                        responseOk = false;
                    } else {
                        responseOk = response3.isResolveOk();
                    }
                    if (!responseOk) {
                        Toast.makeText(HomePageActivity.this, getString(R.string.all_ele_f), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    byte[] allPower = response3.getValue();
                    int allPowerTimes = RegisterAddress.getInstance().getAllPowerGen().getType();
                    // Total energy is decoded as a long, unlike the int decode used for power and
                    // daily energy.
                    tvTotalPower.setText((SolarUtils.formatWithGain(ByteUtils.bytesToLong(allPower), allPowerTimes) + "kWh"));
                    break;
                case "103":
                    // 读取计算功率百分比所用的总功率
                    ReadSingleRegisterResponse response4 = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (response4 == null) {
                        responseOk = false;
                    } else {
                        responseOk = response4.isResolveOk();
                    }
                    if (!responseOk) {
                        Toast.makeText(HomePageActivity.this, getString(R.string.power_ed_f), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    byte[] allPower2 = response4.getValue();
                    int powertimes = RegisterAddress.getInstance().getSignal(0x36).getType();
                    // The total used by the ring is the raw int divided by the type of signal
                    // 0x36: raw 5000 with type 1000 gives 5.0. The cast keeps the division in
                    // float rather than integer arithmetic.
                    allValPower = (float) ByteUtils.bytesToInt(allPower2) / powertimes;
                    Log.i(TAG, "all :::" + allValPower + ":" + ByteUtils.bytesToInt(allPower2) + "::" + powertimes);
                    break;
                case "104":
                    // 关于信息读取完成，开始读取子网信息
                    Log.i(TAG, "read about info over");
                    readSubnet(30300, 24, "139");
                    // Clearing the flag makes later freshData calls go straight to the home-page
                    // data request.
                    needUpdateAboutInfo = false;
                    break;
                case "139":// 其他子网数据读取
                    Log.i(TAG, "read subnet other over: and start ");
                    byte[] readSubnetResps = intent.getByteArrayExtra("keyResults");
                    // The subnet reply bytes are stored in SubnetHelper as a list of shorts before
                    // the home-page data read starts.
                    SubnetHelper.getInstance().setOtherSubnet(SolarUtils.bytesToShortList(readSubnetResps));
                    requestHomePageData();
                    break;
                case "readSeriaErr":
                    // 读取串口数据异常
                    DialogUtil.dismissDialog(processDialog);
                    Toast.makeText(HomePageActivity.this, getString(R.string.read_yanma_f), Toast.LENGTH_SHORT).show();
                    break;
                case "214": //wifi 信号强度
                    Response response5 = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response5 != null && response5.isResolveOk()) {
                        byte[] data_5 = response5.getReceiveMsg();
                        // The signal is the short that follows the first nine bytes of the
                        // received frame.
                        byte[] temp_5 = Arrays.copyOfRange(data_5, 9, data_5.length);
                        int signal = ByteUtils.bytesToShort(temp_5);
                        Logger2.info(TAG, "wifi Signal strength ：" + signal);
                        myconnectwifi.setVisibility(View.VISIBLE);
                        // Values 32764 to 32767 select fixed icons, and 32764 and 32765 also mark
                        // the dongle as VALUE_FE_WIFI. Other values pick a bar icon by range, and
                        // the first match wins: -90 gives wifi4, -75 and -70 give wifi3, -68 gives
                        // wifi22, and -60 gives wifi1.
                        if (signal == 32766) {
                            myconnectwifi.setImageResource(R.drawable.wifi6);
                        } else if (signal == 32767) {
                            myconnectwifi.setImageResource(R.drawable.wifi5);
                        } else if (signal == 32765) {
                            dongleType = VALUE_FE_WIFI;
                            SolarUtils.saveDongleType(dongleType);
                            myconnectwifi.setImageResource(R.drawable.fe_connect_fail);
                        } else if (signal == 32764) {
                            dongleType = VALUE_FE_WIFI;
                            SolarUtils.saveDongleType(dongleType);
                            myconnectwifi.setImageResource(R.drawable.fe_connect_success);
                        } else if (signal < -80) {
                            myconnectwifi.setImageResource(R.drawable.wifi4);
                        } else if (signal >= -80 && signal <= -70) {
                            myconnectwifi.setImageResource(R.drawable.wifi3);
                        } else if (signal >= -70 && signal <= -67) {
                            myconnectwifi.setImageResource(R.drawable.wifi22);
                        } else if (signal >= -67) {
                            myconnectwifi.setImageResource(R.drawable.wifi1);
                        }
                    } else {
                        Logger2.info(TAG, "responses3 :" + response5);
                        // A missing or unresolved reply returns before the visibility check, so
                        // the strip keeps its current state.
                        return;
                    }
                    break;
                case "1": //机器型号
                    // 读取机器型号
                    Response responses1 = (Response) intent.getSerializableExtra("RESPONSE");
                    byte[] data_4 = responses1.getReceiveMsg();
                    // The model code is the short after the first nine bytes. It is stored in
                    // DeviceConfig, and the progress dialog is closed. readTime runs even if
                    // decoding throws, so the chain into the time read and freshData continues.
                    try {
                        byte[] temp_4 = Arrays.copyOfRange(data_4, 9, data_4.length);
                        int id = ByteUtils.bytesToShort(temp_4);
                        Logger2.debug(TAG, "Model ID acquisition" + Integer.toString(id));

                        DeviceConfig.setModelCode(id);
                        needReadA4g = true;

                        DialogUtil.dismissDialog(processDialog);
                    } catch (Exception e) {
                        Logger2.logException(TAG, " msg = " + e.getMessage(), e);
                    }
                    readTime();
                    break;
                case "invert_time":
                    // 变频器时间
                    ArrayList<String> resList = intent.getStringArrayListExtra("readExpertResult");
                    // Any result other than exactly six strings skips the clock update and
                    // refreshes data straight away. With six entries, year, month, day, hour,
                    // minute and second are taken in that order, and single digits get a leading
                    // zero ("5" becomes "05") to fit the yyyy/MM/dd HH:mm:ss pattern parsed below.
                    if (resList == null || resList.size() != 6) {
                        // 设备当前时间
                        freshData();
                    } else {
                        String mon = resList.get(1);
                        if (mon.length() == 1) {
                            mon = "0" + mon;
                        }
                        String day = resList.get(2);
                        if (day.length() == 1) {
                            day = "0" + day;
                        }
                        String hour = resList.get(3);
                        if (hour.length() == 1) {
                            hour = "0" + hour;
                        }
                        DeviceConfig.getInstance().setDeviceId(hour);
                        String min = resList.get(4);
                        if (min.length() == 1) {
                            min = "0" + min;
                        }
                        String sec = resList.get(5);
                        if (sec.length() == 1) {
                            sec = "0" + sec;
                        }
                        String currentTimeStr = resList.get(0) + "/" + mon + "/" + day + " " + hour + ":" + min + ":" + sec;

                        // 日期格式转换
                        SimpleDateFormat simpleDateFormat
                                = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                        try {
                            // The parsed time in milliseconds is saved through both
                            // setUptimeMillis and setLastSeenTime. A parse failure is only logged,
                            // and freshData still runs.
                            Date date1Date = simpleDateFormat.parse(currentTimeStr);

                            long timeStamp = date1Date.getTime();
                            Logger2.info(TAG, "tvTime.setText;" + timeStamp);
                            DeviceConfig.setUptimeMillis(timeStamp);
                            DeviceConfig.getInstance().setLastSeenTime(timeStamp);
                        } catch (ParseException e) {
                            // 解析错误
                            Logger2.info(TAG, "tvTime.setText;" + e.toString());
                        }
                        // 设备当前时间
                        freshData();
                    }
                    break;
                case "read_register_info":
                    // 读取网管连接状态
                    Logger2.info(TAG, "ACTION_READ_REGISTERS ");
                    // This reply closes the progress dialog and always starts the server address
                    // read, even when the reply is missing or unresolved. The icon changes only
                    // for a resolved reply, using the same four-ff-bytes rule as
                    // displayNetWorkManagementStatusIcon, applied to the hex string.
                    DialogUtil.dismissDialog(processDialog);
                    inverterIp();
                    try {
                        Response response6 = (Response) intent.getSerializableExtra("common_read_res2");
                        if (null != response6 && response6.isResolveOk()) {
                            String s = ByteUtils.bytesToHexString(response6.getReceiveMsg());
                            if (s.endsWith("ff ff ff ff") || s.endsWith("FF FF FF FF")) {
                                myconnect.setImageResource(R.drawable.connetfailed);
                            } else {
                                myconnect.setImageResource(R.drawable.connectsuceed);
                            }
                            Logger2.info(TAG, "response.getReceiveMsg() :" + Arrays.toString(response6.getReceiveMsg()));
                        }
                    } catch (Exception e) {
                        Logger2.logException(TAG, " msg = " + e.getMessage(), e);
                    }

                    break;
                case "167":// 网管服务器ip
                    // 读取网管服务器 ip
                    Logger2.info(TAG, "NETWORK_IP");
                    Response responses8 = (Response) intent.getSerializableExtra("RESPONSE");
                    // The address is the ASCII text after the first nine bytes, trimmed of
                    // surrounding whitespace. A missing or unresolved reply leaves ip unchanged.
                    if (responses8 != null && responses8.isResolveOk()) {
                        byte[] data_8 = responses8.getReceiveMsg();
                        byte[] temp_8 = Arrays.copyOfRange(data_8, 9, data_8.length);
                        try {
                            ip = new String(temp_8, "ASCII").trim();
                        } catch (UnsupportedEncodingException e) {
                            ip = "";
                            Logger2.info(TAG, "NETWORK_IP");
                        }
                    }
                    Logger2.info(TAG, "NETWORK_IP");
                    break;
                case "126":
                    // 读取4G 信息
                    if (DeviceConfig.getCurrentModelName() != null) {
                        readRegisterCode();
                    }
                    ArrayList<String> list = intent.getStringArrayListExtra("result");
                    if (list != null) {
                        try {
                            if (list.size() > 1) {
                                int g4En = Integer.parseInt(list.get(0));
                                String type5 = DeviceConfig.getCurrentModelName();
                                int id2 = DeviceConfig.getModelCode();
                                int g4Strength = Integer.parseInt(list.get(1));
                                g4Strength1 = g4Strength;
                                int miterPoda;
                                // miterPoda is 256 >> 5, which is 8, for supported models and 0
                                // otherwise. When it is 8, only isSpecialModel or
                                // isInL0SeriesCodes can show the 4G icon; when it is 0, any
                                // g4Strength1 other than -1 is enough. Example: an unsupported
                                // model with status 3 shows the icon and calls show4GStatus
                                // directly.
                                if (DeviceConfig.isSupportedModel(id2)) {
                                    miterPoda = 256 >> 5;
                                } else {
                                    miterPoda = 0;
                                }
                                Logger2.info(TAG, "g4En :" + g4En + ",id :" + id2);
                                if (g4En == 1) {
                                    if ((!TextUtils.isEmpty(type5)
                                            && g4Strength1 == 0
                                            && miterPoda == 0)
                                            || (g4Strength1 != -1 && miterPoda == 0)
                                            || DeviceConfig.isSpecialModel(id2)
                                            || DeviceConfig.isInL0SeriesCodes(id2)) {
                                        Logger2.info(TAG, "GlobalConstants.isSupport4G(id)||GlobalConstants.isChinaChange(id)");
                                        iv4g.setVisibility(View.VISIBLE);
                                        myconnectwifi.setVisibility(View.GONE);
                                        // Statuses 2, 6 and 256 start the strength read, and
                                        // drawing waits for the "1137" reply; any other status is
                                        // drawn straight away. A non-integer entry ends in the
                                        // NumberFormatException catch before any view changes.
                                        if (g4Strength != 2 && g4Strength != 6 && g4Strength != 256) {
                                            SolarUtils.show4GStatus(tv4g, iv4g, g4Strength);
                                        } else {
                                            read4GSignalStrength();
                                        }
                                        m4GSingnal = g4Strength;

                                    }

                                } else {
                                    // Any g4En value other than 1 hides the 4G icon.
                                    iv4g.setVisibility(View.GONE);
                                }

                            }
                        } catch (NumberFormatException e) {
                            Logger2.logException(TAG, "case RequestType.READ_4G_INFO", e);
                        }
                    }
                    break;
                case "1138":   //4G 信号强度
                    Response response_138 = (Response) intent.getSerializableExtra("RESPONSE");
                    // A missing reply returns without the visibility check. An unresolved reply
                    // draws the stored status with signal -1 and the current type text.
                    if(response_138 == null){
                        return;
                    }else if(!response_138.isResolveOk()){
                        SolarUtils.show4GSignal(tv4g, iv4g, m4GSingnal, -1, singleType);
                        break;
                    }


                    byte[] data_4G = response_138.getReceiveMsg();
                        try {
                            // On success, the short after the first nine bytes becomes g4SS and
                            // readSingleType starts; the drawing itself happens in "1137".
                            byte[] temp_4G = Arrays.copyOfRange(data_4G, 9, data_4G.length);
                            g4SS = ByteUtils.bytesToShort(temp_4G);
                            Logger2.info(TAG, "READ_4G_SIGNAL_STRENGTH = " + g4SS);
                            readSingleType();
                        } catch (Exception e) {
                            Logger2.logException(TAG, " msg = " + e.getMessage(), e);
                        }
                        break;
                case "1137": // 读制式
                    // 4G 制式
                    Response response_1137 = (Response) intent.getSerializableExtra("RESPONSE");
                    if(response_1137 == null ||!response_1137.isResolveOk()){
                       return;
                    }
                    byte[] data_1137 = response_1137.getReceiveMsg();
                    try {
                        byte[] temp_1137 = Arrays.copyOfRange(data_1137, 9, data_1137.length);
                        singleType = new String(temp_1137, "ASCII").trim();
                        // Detailed drawing happens only for statuses 2, 6 and 256, the ones that
                        // started this chain, using the g4SS value stored by "1138".
                        if(m4GSingnal == 2 || m4GSingnal == 6 || m4GSingnal == 256){
                            SolarUtils.show4GSignal(tv4g, iv4g, m4GSingnal, g4SS, singleType);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Logger2.logException(TAG, " msg = " + e.getMessage(), e);
                    }
                    break;
                default:
                    break;
            }
            // view_home is hidden only when all five of tvState, ivState, myconnect, myconnectwifi
            // and iv4g are gone; if any of them is visible, the strip is shown again.
            if (tvState.getVisibility() == View.GONE
                    && ivState.getVisibility() == View.GONE
                    && myconnect.getVisibility() == View.GONE
                    && myconnectwifi.getVisibility() == View.GONE
                    && iv4g.getVisibility() == View.GONE) {
                findViewById(R.id.view_home).setVisibility(View.GONE);
            } else {
                findViewById(R.id.view_home).setVisibility(View.VISIBLE);
            }

        }
    }
    /**
     * Last 4G status from "126", compared against -1 in the icon test; -1 means none has been read
     * yet.
     */
    private int g4Strength1 = -1;
}
