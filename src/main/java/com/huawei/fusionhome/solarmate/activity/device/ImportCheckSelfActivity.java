/*
 * Runs the self-check after a configuration import. It reads the inverter's starting state, pushes
 * the imported router, grid and management settings through ConnectService, writes a
 * first-power-on flag, waits for the inverter to start and then for the management-system link,
 * moving each ImportStatusItem row to checking, ok or fail. Each command is an Intent with a
 * numeric "TAG" started on ConnectService, and each result comes back as a local broadcast that
 * StatusReceiver handles by action string. Delays, retries and countdowns are posted to
 * demoHandler. Fields carry the shared state: isSingleGetStatus, startTime with READ_TIME,
 * actionCode and isGoing.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.OneKeyStartOKActivity;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivity;
import com.huawei.fusionhome.solarmate.activity.view.ImportStatusItem;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.CommandResponse;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.List;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;

/**
 * 导入开局自检
 */
public class ImportCheckSelfActivity extends MateBaseActivity implements View.OnClickListener {

    /**
     * Handler message codes. INVERTER_STATUS sends the state-update command, RECONNECT re-reads
     * the router link, START_UP_FAIL marks power-on failed and READ_POWER_ON re-reads the inverter
     * state.
     */
    private static final int INVERTER_STATUS = 9;
    private static final int RECONNECT = 6;
    private static final int START_UP_FAIL = 5;
    private static final int READ_POWER_ON = 7;
    /**
     * MSG查询连接管理系统
     */
    private static final int READ_MANAGER_STATUS = 15;
    private static final String TAG = "ImportCheckSelfActivity";
    /**
     * Polling window of 300 * 1000 = 300000 ms (five minutes), measured from startTime. Once it is
     * exceeded, an unresolved or not-started state reply ends polling with a timeout instead of
     * scheduling another read.
     */
    private static final long READ_TIME = 300 * 1000L;
    TextView tvInverterTip;
    private LinearLayout llDevStatus;
    private Button btGoSetting;
    private StatusReceiver receiver;
    private TextView snDesp;
    private TextView complete;
    private ImportStatusItem routerWifi;
    private TextView saveConfig;
    private ImportStatusItem gridArgs;
    /**
     * 允许上电
     */
    private ImportStatusItem inverterOpen;
    private TextView backHome;
    private ImportStatusItem managerArgs;
    /**
     * 连接管理系统
     */
    private ImportStatusItem managerStatus;
    /**
     * True while the check runs. While it is set, the title arrow and every key press only show
     * checking_tips. It is cleared by the action-75 reply, by an action-136 reply with no manual
     * command pending, and by later action-19 replies when autoOpen is false. onCreate and
     * onResume set it again.
     */
    private boolean isGoing = false;
    /**
     * Result of the grid import. It starts true, so if the manager-args reply arrives before any
     * grid reply, the first-power-on write still goes ahead.
     */
    private boolean isGridOk = true;
    /**
     * Failed router-signal reads (action 55), counted across all failure branches and reset to 0
     * only in onCreate. Once it passes 7, the router row is failed instead of retried.
     */
    private int failCount;
    private ImportConfig entity;
    /**
     * True until the first action-19 reply. That reply's value is stored as inverterStatus and
     * starts the import chain instead of being judged as a start-up result.
     */
    private boolean isSingleGetStatus = true;
    private LinearLayout llInverterStatus;
    private FrameLayout frPowerSwitch;
    private ImageView ivPowerOff;
    private ImageView ivPowerOn;
    private ImageView ivPowerWait;
    private TextView tvStatusDetail;
    /**
     * Pending manual power command from the switch: 0 is none, 1 is power on, 2 is power off.
     * handleInverterState picks its branch from this value and sets it back to 0 when the command
     * is settled. onResume also clears it.
     */
    private int actionCode;
    private Dialog processDialog;
    /**
     * When true, the automatic power-on row is shown and start-up is polled without user action.
     * When false, the manual switch panel is shown and later state replies go through
     * handleInverterState. Nothing in this class reassigns it.
     */
    private boolean autoOpen = true;
    /**
     * Start of the current polling window. It is set by the first-power-on reply (action 2) and by
     * a successful power-on reply (action 20), and compared against READ_TIME.
     */
    private long startTime;
    /**
     * State value from the first state read. The action-2 handler compares it with 769 to choose
     * between sending a power-on command and starting to poll.
     */
    private int inverterStatus;
    /**
     * Seconds left in the retry countdown after a failed management-system read. COUNT_TIME
     * messages count it down from 10 to 0, and it is then reset to 10.
     */
    private int count = 10;
    /**
     * These codes share the message space with the plain numbers 0, 1 and 4 and the static codes
     * above, so a new code must avoid 0, 1, 4, 5, 6, 7, 9, 10, 11, 12 and 15.
     */
    private final int COUNT_TIME = 10;
    private final int MSG_FORCE_DISCONNECT = 11;
    private final int MSG_RESTART_CONNECT = 12;
    private boolean isResume;
    /**
     * Runs every delayed and retried step of the check. It is created while the activity is
     * constructed on the UI thread, so its messages run there and may touch views directly.
     * onDestroy removes all pending messages.
     */
    private Handler demoHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // Router result. A null obj means success, and a String obj is the error text
                    // shown on the router row.
                    if (msg.obj == null) {
                        ImportCheckSelfActivity.this.routerWifi.setStatusOk();
                    } else {
                        ImportCheckSelfActivity.this.routerWifi.setStatusFail();
                        String error = (String) msg.obj;
                        ImportCheckSelfActivity.this.routerWifi.setContent(error);
                    }
                    // The config import is sent whether the router step passed or failed, so a
                    // failed router row does not stop the rest of the chain.
                    ImportCheckSelfActivity.this.importConfig();

                    break;
                case 1:
                    ImportCheckSelfActivity.this.gridArgs.setStatusOk();
                    // This path moves on to the power-on result only when SolarUtils.isDemoUser() holds.
                    if (SolarUtils.isDemoUser()) {
                        demoHandler.sendEmptyMessageDelayed(4, 1000);
                    }
                    break;
                // Used for polling by getInverterState(), by the action-136 failure path and by
                // the action-2 handler when autoOpen is false.
                case INVERTER_STATUS:
                    ImportCheckSelfActivity.this.updateStateRequest();
                    break;
                // Start-up succeeded: the power-on row is marked ok with its success text, the
                // device status area is revealed and the flow moves on to the connection handling.
                case 4:
                    ImportCheckSelfActivity.this.inverterOpen.setStatusOk();
                    ImportCheckSelfActivity.this.inverterOpen.setItemContent(getString(R.string
                            .open_inv_s));
                    llDevStatus.setVisibility(View.VISIBLE);
                    demoHandler.sendEmptyMessage(MSG_FORCE_DISCONNECT);
                    break;
                // A failed start-up still reveals the status area and continues to the
                // management-system step, so power-on failure does not block that step.
                case START_UP_FAIL:
                    ImportCheckSelfActivity.this.inverterOpen.setStatusFail();
                    llDevStatus.setVisibility(View.VISIBLE);
                    demoHandler.sendEmptyMessage(MSG_FORCE_DISCONNECT);

                    break;
                case RECONNECT:
                    ImportCheckSelfActivity.this.readConnectCmd();
                    break;
                case READ_POWER_ON:
                    inverterStateRequest();
                    break;
                case READ_MANAGER_STATUS:
                    // Reads are only sent while the page is in the foreground. When paused, this
                    // check runs again a second later.
                    if (isResume)
                        sendReadCmd();
                    else
                        demoHandler.sendEmptyMessageDelayed(READ_MANAGER_STATUS, 1000);
                    break;
                // Ticks once a second. Starting from count 10, the first tick shows 9 and the
                // tenth shows 0, each marking the row failed and showing the retry text. The
                // eleventh tick sees 0, resets count to 10, returns the row to checking and
                // schedules READ_MANAGER_STATUS a second later. The read is retried about 12 s
                // after the failed reply.
                case COUNT_TIME:
                    if (count == 0) {
                        count = 10;
                        ImportCheckSelfActivity.this.managerStatus.setStatusCheck();
                        demoHandler.sendEmptyMessageDelayed(READ_MANAGER_STATUS, 1000);
                    } else {
                        count--;
                        ImportCheckSelfActivity.this.managerStatus.setStatusFail();
                        showFailToManageSys();
                        demoHandler.sendEmptyMessageDelayed(COUNT_TIME, 1000);
                    }
                    break;
                // With access_type 1 and last_page other than 1, the service is stopped with
                // reconnects and toasts disabled, and MSG_RESTART_CONNECT runs five seconds later.
                // Otherwise the management-system read is posted at once.
                case MSG_FORCE_DISCONNECT:
                    if (PreferencesUtils.getInstance().getInt("access_type") == 1 && PreferencesUtils
                            .getInstance().getInt("last_page") != 1) {
                        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
                        ImportCheckSelfActivity.this.setShowToast(false);
                        stopService(new Intent(ImportCheckSelfActivity.this, ConnectService.class));
                        demoHandler.sendEmptyMessageDelayed(MSG_RESTART_CONNECT, 5000);
                    } else {
                        demoHandler.sendEmptyMessage(READ_MANAGER_STATUS);
                    }

                    break;
                // Reconnects are allowed again before the service restarts. The
                // COMMON_DISCONNECTED broadcast is ordered and limited to receivers holding the
                // named permission. A later connect_success broadcast triggers the
                // management-system read.
                case MSG_RESTART_CONNECT:
                    PreferencesUtils.getInstance().putBoolean2("allow_reconnect", true);
                    startService(new Intent(ImportCheckSelfActivity.this, ConnectService.class));
                    ImportCheckSelfActivity.this.context.sendOrderedBroadcast(new Intent("COMMON_DISCONNECTED"), "com.pinnet.solar.permission.BROADCAST");

                    break;
            }
        }
    };

    /**
     * The receiver is registered before any command is sent, so no reply is missed. entity must be
     * loaded before the first state read, because that read's reply leads to writeRouterWifi and
     * importConfig, which both send entity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getActivityManager().pushActivity(this);
        setContentView(R.layout.activity_import_check_self);
        initView();
        // Only one start-up control is visible: the automatic power-on row or the manual switch
        // panel.
        if (autoOpen) {
            llInverterStatus.setVisibility(View.GONE);
            inverterOpen.setVisibility(View.VISIBLE);
        } else {
            llInverterStatus.setVisibility(View.VISIBLE);
            inverterOpen.setVisibility(View.GONE);
        }
        initTitle(this, getResources().getString(R.string.use_save_file), this, null);
        initStatus();
        initBroadcastReceiver();
        PreferencesUtils.getInstance().putInt2("last_page", 0);

        Intent intent = getIntent();
        // The imported configuration from the previous screen. It is sent with the router and
        // config-import commands and passed on to the save dialog and to OneKeyStartOKActivity.
        entity = (ImportConfig) intent.getSerializableExtra("import_config_data");
        // When access_type is 0, or the router SSID is empty, it is set to "" and the router row
        // and tip are hidden. The entity is then passed on with that change.
        if (PreferencesUtils.getInstance().getInt("access_type") == 0 || TextUtils.isEmpty(entity.getRouterWifiSsid())) {
            entity.setRouterWifiSsid("");
            routerWifi.setVisibility(View.GONE);
            tvInverterTip.setVisibility(View.GONE);
        }
        initStatus();
        llDevStatus.setVisibility(View.GONE);
        failCount = 0;
        isSingleGetStatus = true;

        // The first state read. With isSingleGetStatus true, its action-19 reply only records
        // inverterStatus and calls writeRouterWifi, which starts the import chain.
        inverterStateRequest();
        isGoing = true;

    }

    /**
     * Sends the router Wi-Fi settings in entity to ConnectService under TAG 0x422. It is the first
     * import step, called once from the first action-19 reply, whether or not that read resolved.
     */
    private void writeRouterWifi() {
        //发送意图启动服务去写入配置信息
        Intent intent = new Intent(ImportCheckSelfActivity.this, ConnectService.class);
        intent.putExtra("TAG", 0x422);
        intent.putExtra("import_config_data", entity);
        Logger2.info(TAG, "导入wifi路由配置");
        startService(intent);
    }

    private void initView() {
        routerWifi = (ImportStatusItem) findViewById(R.id.router_wifi_status);
        gridArgs = (ImportStatusItem) findViewById(R.id.router_grid_args);
        inverterOpen = (ImportStatusItem) findViewById(R.id.router_inverter_open);
        managerArgs = (ImportStatusItem) findViewById(R.id.router_manager_args);
        managerStatus = (ImportStatusItem) findViewById(R.id.conn_manager_status);
        snDesp = (TextView) findViewById(R.id.sn_desp);

        saveConfig = (TextView) findViewById(R.id.save_config);
        backHome = (TextView) findViewById(R.id.back_home);
        saveConfig.setOnClickListener(this);
        backHome.setOnClickListener(this);
        llDevStatus = (LinearLayout) findViewById(R.id.ll_container);
        llDevStatus.setVisibility(View.GONE);
        btGoSetting = (Button) findViewById(R.id.bt_dev_status);
        btGoSetting.setOnClickListener(this);
        complete = (TextView) findViewById(R.id.self_finish);
        // Finishing is refused with a toast while the power-on row is still checking. Otherwise
        // the configuration is handed to the completion page.
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inverterOpen.isChecking()) {
                    Toast.makeText(ImportCheckSelfActivity.this, R.string.checking_tips, Toast.LENGTH_SHORT).show();
                } else {

                    Intent intent = new Intent(ImportCheckSelfActivity.this, OneKeyStartOKActivity.class);
                    intent.putExtra("import_config_data", entity);
                    startActivity(intent);
                }
            }
        });

        llInverterStatus = (LinearLayout) findViewById(R.id.ll_inverter_status);
        frPowerSwitch = (FrameLayout) findViewById(R.id.fl_power_switch);
        frPowerSwitch.setOnClickListener(this);
        ivPowerOff = (ImageView) findViewById(R.id.iv_power_off);
        ivPowerOn = (ImageView) findViewById(R.id.iv_power_on);
        ivPowerWait = (ImageView) findViewById(R.id.iv_power_wait);
        tvStatusDetail = (TextView) findViewById(R.id.tv_status_detail);
        tvInverterTip = (TextView) findViewById(R.id.tv_inverter_conn_tips);
        tvInverterTip.setText("(" + getString(R.string.toast_for_not_connect_now) + ")");

        // The tip stays visible only when access_type is not 1. onCreate also hides it for
        // access_type 0 or an empty router SSID.
        if (PreferencesUtils.getInstance().getInt("access_type") == 1) {
            tvInverterTip.setVisibility(View.GONE);
        }
    }

    /**
     * When last_page is 1, the state is read again behind the loading dialog. Demo users get a
     * simulated router result a second later. actionCode is cleared, so later replies are handled
     * as plain reads rather than as part of a manual command.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (PreferencesUtils.getInstance().getInt("last_page") == 1) {
            statrDialog();
            inverterStateRequest();
        }
        if (SolarUtils.isDemoUser()) {
            getDemoData();
        }
        isGoing = true;
        actionCode = 0;
        isResume = true;
    }

    /**
     * Reads the management-system connection state under TAG 1036. It is reached from
     * READ_MANAGER_STATUS while resumed, and from connect_success.
     */
    private void sendReadCmd() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1036);
        Logger2.info(TAG, "读取连接管理系统状态");
        startService(intent);
    }

    /**
     * With no right listener, the left arrow finishes the page only when isGoing is false,
     * matching onKeyDown. Otherwise the given listener handles the arrow. onCreate passes null, so
     * the guarded form is used.
     */
    public void initTitle(Activity context, String title, View.OnClickListener leftListener, View.OnClickListener rightListener) {
        ImageView leftWidget = (ImageView) context.findViewById(R.id.iv_arrow);
        TextView titleWidget = (TextView) context.findViewById(R.id.center_text);
        if (rightListener == null) {
            leftWidget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isGoing) {
                        Toast.makeText(ImportCheckSelfActivity.this, R.string.checking_tips, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        finish();
                    }
                }
            });
        } else {
            leftWidget.setOnClickListener(rightListener);
        }
        titleWidget.setText(title);
    }

    /**
     * Returns all five rows to the checking state, including rows that are hidden.
     */
    private void initStatus() {
        routerWifi.setStatusCheck();
        gridArgs.setStatusCheck();
        managerArgs.setStatusCheck();
        inverterOpen.setStatusCheck();
        managerStatus.setStatusCheck();
    }

    /**
     * Demo path: posts message 0 with no obj a second later, which marks the router row ok and
     * sends the config import.
     */
    private void getDemoData() {
        demoHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * The power switch opens a confirmation whose message follows the current switch image.
     * Confirming shows the wait image and sends power-on (actionCode 1) or power-off (actionCode
     * 2). The command's later state replies are judged in handleInverterState.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_power_switch:
                AlertDialogBuilder dialog = DialogUtil.createTwoButtonDialog(this, getResources().getString(R
                                .string.inverter_switch),
                        getResources().getString(R.string.dialog_open_inverter),
                        "", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //开机为操作1，关机操作为2
                                if (ivPowerOff.getVisibility() == View.VISIBLE) {
                                    changeSwitch(1);
                                    powerOnRequest();
                                    actionCode = 1;
                                } else {
                                    changeSwitch(1);
                                    powerOffRequest();
                                    actionCode = 2;
                                }
                            }
                        });
                //当前为关机状态，点开之后弹出提示框询问是否开机
                if (ivPowerOff.getVisibility() == View.VISIBLE) {
                    dialog.setMessage(getResources().getString(R.string.dialog_open_inverter));
                    //当前为开机状态，点开之后弹出提示框确认是否关机
                } else if (ivPowerOn.getVisibility() == View.VISIBLE) {
                    dialog.setMessage(getResources().getString(R.string.verify_close_inverter));
                } else {
                    //不应该执行到此步
                    Logger2.error(TAG, "Inverter power switch state error!");
                    return;
                }
                dialog.show();
                break;
            // Returns to the parameter check page, clearing the activities above it.
            case R.id.right_text:
                Intent intent = new Intent(ImportCheckSelfActivity.this, CheckConfigParamNewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.save_config:
                // Asks for a name, then stores entity under that name in the app database. Nothing
                // happens when no configuration was passed in.
                if (entity != null) {
                    DialogUtil.showSaveNameDialog(ImportCheckSelfActivity.this, new DialogUtil.SaveNameCallback() {
                        @Override
                        public void onSaveName(String saveName) {
                            entity.setName(saveName);
                            AppDatabaseImpl.getInstance().saveImportInfo(entity);
                        }
                    });
                }
                break;
            case R.id.back_home:
                // Returns to the operating table, clearing the stack above it and reusing an
                // existing instance, then finishes this page.
                intent = new Intent(this, OperatingTableActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.bt_dev_status:
                startActivity(new Intent(this, DeviceInfoActivity.class).putExtra("fragmentIndex", 1));
                break;
            default:
                break;
        }
    }

    private void initBroadcastReceiver() {
        // Replies are matched on numeric action strings and on the named import, register and
        // connection actions, then handled in StatusReceiver.onReceive.
        receiver = new StatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(19));
        filter.addAction(String.valueOf(20));
        filter.addAction(String.valueOf(21));
        filter.addAction(String.valueOf(2));
        filter.addAction("import_grid_action");
        filter.addAction("import_ROUTERWIFI_action");
        filter.addAction("import_MANAGERARGS_action");
        filter.addAction(String.valueOf(55));
        filter.addAction(String.valueOf(136));
        filter.addAction(String.valueOf(75));
        filter.addAction("read_register_info");
        filter.addAction("connect_success");
        // The replies of ConnectService arrive as local broadcasts. The receiver stays
        // registered from onCreate until onDestroy, so replies that arrive while paused are still
        // handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * 读取当前逆变器状态.
     *
     * @param data 逆变器状态字节数据
     * @return 转化为int类型的逆变器状态值
     */
    private int getInverterStateValue(byte[] data) {

        // Turns the raw register bytes into the state value that is compared with 512 to 514 and
        // with 769 elsewhere.
        return ByteUtils.bytesToInt(data);
    }

    /**
     * 根据逆变器状态值获取是否开机成功，
     *
     * @param intValue 要转换的逆变器状态值
     * @return true 开机成功， false 开机失败
     */
    private boolean getInverterState(int intValue) {
        boolean result;
        Logger2.info(TAG, "逆变器状态============：" + intValue);
        // Only 512, 513 and 514 count as started. For example, 513 gives true and 769 gives false.
        // In both cases the power-on row text is updated with the state's description, so every
        // call also changes the screen.
        switch (intValue) {
            case 512:
            case 513:
            case 514:
                result = true;
                break;
            default:
                result = false;
                break;

        }
        String openInvStatusDesp = SolarUtils.getInverterStatusText(ImportCheckSelfActivity.this, intValue);
        inverterOpen.setItemContent(getString(R.string.tips_opening_inv) + openInvStatusDesp);

        return result;
    }

    /**
     * 逆变器状态请求.
     */
    public void inverterStateRequest() {
        // Used for the first read in onCreate, for the re-read in onResume and for each
        // READ_POWER_ON poll.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1008);
        Logger2.info(TAG, "读取逆变器状态");
        startService(intent);
    }

    /**
     * 逆变器开机请求.
     */
    public void inverterPowerOnRequest() {

        // When SolarUtils.isDemoUser() holds, nothing is sent, and the auto power-on wait then gets no
        // reply to poll on.
        if (SolarUtils.isDemoUser()) {
            Logger2.info(TAG, "...");
        } else {
            Intent intent = new Intent(this, ConnectService.class);
            intent.putExtra("TAG", 1009);
            Logger2.info(TAG, "发送逆变器开机请求");
            startService(intent);
        }
    }

    /**
     * 设置首次上电标识
     */
    private void setFirstPowerOn() {
        // Sends TAG 3 with REGISTER_VALUE 0 and ADDR_OFFSET set to the minimum value of signal 72
        // from RegisterAddress. The manager-args reply calls it only when isGridOk holds.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 3);

        intent.putExtra("REGISTER_VALUE", 0);

        intent.putExtra("ADDR_OFFSET", RegisterAddress.getInstance().getSignal(72).getMinValue());
        Logger2.info(TAG, "设置首次上电标识");
        startService(intent);
    }

    /**
     * Re-reads the router connection state under TAG 1023. RECONNECT retries from the signal reply
     * call it.
     */
    private void readConnectCmd() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1023);
        Logger2.info(TAG, "读取连接路由状态");
        startService(intent);
    }

    /**
     * Sends the imported configuration under TAG 1028. It follows the router step whether that
     * step passed or failed.
     */
    private void importConfig() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1028);
        intent.putExtra("import_config_data", entity);
        Logger2.info(TAG, "导入开局配置");
        startService(intent);
    }

    /**
     * 更新逆变器状态
     */
    private void updateStateRequest() {
        // Sends TAG 1059 each time an INVERTER_STATUS message runs.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1059);
        Logger2.info(TAG, "更新逆变器状态");
        startService(intent);
    }

    private void showFailToManageSys() {

        // Fills inv_conn_again with the remaining seconds and shows it in red on the SN line. For
        // example, count 7 formats the text with "7".
        String conn = getString(R.string.inv_conn_again);
        String strCount = "" + count;
        conn = String.format(conn, strCount);
        snDesp.setTextColor(getResources().getColor(R.color.red));
        snDesp.setText(conn);

    }

    /**
     * Reads the registration info under TAG 1065. It runs once the management-system reply shows a
     * connection.
     */
    private void readRegisterCode() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1065);
        Logger2.info(TAG, "读取注册信息");
        startService(intent);
    }

    private void statrDialog() {
        // Creates the loading dialog on first use and shows the same instance again afterwards, so
        // repeated calls reuse one dialog.
        if (processDialog == null) {
            processDialog = DialogUtil.showLoadingDialog(this);
        } else {
            if (!processDialog.isShowing()) {
                processDialog.show();
            }
        }
    }

    /**
     * Does nothing when no dialog exists or when it is already hidden.
     */
    private void closeDialog() {
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.dismiss();
        }
    }

    /**
     * Polling gate for manual commands. Within READ_TIME of startTime it posts INVERTER_STATUS and
     * returns true, so the caller keeps waiting. After that it returns false, and the caller
     * reports failure. For example, 200 s after startTime it polls, and 301 s after it gives up.
     */
    private boolean getInverterState() {
        if ((System.currentTimeMillis() - startTime) < READ_TIME) {
            demoHandler.sendEmptyMessage(INVERTER_STATUS);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hides all three images, then shows one: 0 is off, 1 is waiting and 2 is on. Any other value
     * leaves all three hidden.
     */
    private void changeSwitch(int whichSwitch) {
        ivPowerOff.setVisibility(View.GONE);
        ivPowerWait.setVisibility(View.GONE);
        ivPowerOn.setVisibility(View.GONE);
        switch (whichSwitch) {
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
     * 逆变器关机请求.
     */
    public void powerOffRequest() {
        // When SolarUtils.isDemoUser() holds, no command is sent and the switch returns to off.
        if (SolarUtils.isDemoUser()) {
            Toast.makeText(context,
                    R.string.inverter_open_close, Toast.LENGTH_SHORT)
                    .show();
            changeSwitch(0);
        } else {
            statrDialog();
            Intent intent = new Intent(this, ConnectService.class);
            intent.putExtra("TAG", 1010);
            Logger2.info(TAG, "尝试关机");
            startService(intent);
        }

    }

    /**
     * 逆变器开机请求.
     */
    public void powerOnRequest() {

        // Demo login is detected here from the shared_login preference. A demo login shows success
        // and turns the switch on without sending anything. Otherwise TAG 1009 is sent behind the
        // loading dialog.
        if ("demo".equals(PreferencesUtils.getInstance().getString("shared_login"))) {
            Toast.makeText(context, R.string.inverter_open_success,
                    Toast.LENGTH_SHORT).show();
            changeSwitch(2);
        } else {
            statrDialog();
            Intent intent = new Intent(this, ConnectService.class);
            intent.putExtra("TAG", 1009);
            Logger2.info(TAG, "尝试开机");
            startService(intent);
        }
    }

    /**
     * Always shows the current state text, then judges the reply against the pending actionCode.
     */
    private void handleInverterState(boolean state, int intValue) {
        String statusDesp = SolarUtils.getInverterStatusText(ImportCheckSelfActivity.this, intValue);
        tvStatusDetail.setText(getString(R.string.current_status) + statusDesp);

        // Case 0 is a plain read. Case 1 waits for a started state and case 2 waits for a
        // non-started one. Both keep polling through getInverterState() until READ_TIME passes,
        // then report failure and restore the switch image that was shown before the command.
        switch (actionCode) {
            case 0:
                closeDialog();
                if (state) {
                    Toast.makeText(this, getResources().getString(R.string.read_inverter_success) + " : " + statusDesp, Toast.LENGTH_SHORT)
                            .show();
                    changeSwitch(2);
                    actionCode = 0;
                } else {
                    Toast.makeText(this, getResources().getString(R.string.read_inverter_success) + " : " + statusDesp, Toast.LENGTH_SHORT)
                            .show();
                    changeSwitch(0);
                    actionCode = 0;

                }

                break;
            case 1:
                if (state) {
                    closeDialog();
                    Logger2.info(TAG, "开机成功");
                    Toast.makeText(this, R.string.open_inverter_s, Toast.LENGTH_SHORT).show();
                    changeSwitch(2);
                    actionCode = 0;

                } else {
                    if (getInverterState()) {
                        //未返回开机状态，且未超过任务时间，继续查询
                    } else {
                        closeDialog();
                        Logger2.info(TAG, "开机失败");
                        Toast.makeText(this, R.string.open_inverter_f, Toast.LENGTH_SHORT).show();
                        changeSwitch(0);
                        actionCode = 0;
                    }


                }
                break;
            case 2:
                if (!state) {
                    closeDialog();
                    Logger2.info(TAG, "关机成功");
                    Toast.makeText(this, R.string.close_inv_s, Toast.LENGTH_SHORT).show();
                    changeSwitch(0);
                    actionCode = 0;

                } else {
                    if (getInverterState()) {
                        //未返回关机状态，且未超过任务时间，继续查询
                    } else {
                        closeDialog();
                        Logger2.info(TAG, "关机失败");
                        Toast.makeText(this, R.string.close_inv_f, Toast.LENGTH_SHORT).show();
                        changeSwitch(2);
                        actionCode = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks the page as paused, so READ_MANAGER_STATUS waits and re-checks each second instead of
     * reading.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed only here, matching its registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        ActivityManager.getActivityManager().popActivity(this);
        // Drops every pending step, so no delayed command or countdown runs after destroy.
        demoHandler.removeCallbacksAndMessages(null);
    }

    /**
     * While isGoing is set, every key is consumed with a toast, not only back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isGoing) {
            Toast.makeText(this, R.string.checking_tips, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles ConnectService replies by action string. Several cases only post messages to
     * demoHandler, so the timing of retries and follow-up steps lives in the handler.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Router signal reply. 0x7ffe, 0x7fff and a missing or unresolved reply count as
                // failures and are retried after 2 s through RECONNECT. Any other value marks the
                // router row ok.
                case "55":
                    ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    Message message = Message.obtain();
                    if (response != null && response.isResolveOk()) {
                        byte[] data = response.getValue();
                        Logger2.info(TAG, "收到的信号强度:" + ByteUtils.bytesToHexString(data));
                        int intValue = ByteUtils.bytesToShort(data);
                        switch (intValue) {
                            case 0x7ffe:
                                failCount++;
                                // The eighth failure (failCount 8 > 7) fails the router row with
                                // an error text, which still continues to the config import.
                                // Before that, seven failures give seven retries two seconds
                                // apart.
                                if (failCount > 7) {
                                    message.what = 0;
                                    message.obj = getString(R.string.net_connect_f);

                                    demoHandler.sendMessage(message);
                                } else {
                                    message.what = RECONNECT;
                                    demoHandler.sendMessageDelayed
                                            (message, 2000);
                                }

                                break;
                            case 0x7fff:
                                failCount++;
                                if (failCount > 7) {
                                    message.what = 0;
                                    message.obj = getString(R.string.break_net);

                                    demoHandler.sendMessage(message);
                                } else {
                                    message.what = RECONNECT;
                                    demoHandler.sendMessageDelayed
                                            (message, 2000);
                                }

                                break;
                            default:
                                demoHandler.sendEmptyMessage(0);
                                break;
                        }
                    } else {
                        failCount++;
                        if (failCount > 7) {
                            message.what = 0;
                            message.obj = getString(R.string.read_inv_status_f);
                            demoHandler.sendMessage(message);
                        } else {
                            demoHandler.sendEmptyMessageDelayed(RECONNECT, 2000);
                        }
                    }
                    break;
                // The router-write result only changes the row. The config import follows in both
                // cases.
                case "import_ROUTERWIFI_action":
                    if (intent.getBooleanExtra("import_command_success", false)) {
                        ImportCheckSelfActivity.this.routerWifi.setStatusOk();
                        importConfig();
                    } else {
                        ImportCheckSelfActivity.this.routerWifi.setStatusFail();
                        importConfig();
                    }
                    break;
                // Stores the grid result, which the manager-args reply reads to decide whether to
                // write the first-power-on flag.
                case "import_grid_action":
                    boolean isSuccess = intent.getBooleanExtra("import_command_success", false);
                    isGridOk = isSuccess;
                    if (isGridOk) {
                        ImportCheckSelfActivity.this.gridArgs.setStatusOk();
                    } else {
                        ImportCheckSelfActivity.this.gridArgs.setStatusFail();
                    }
                    break;
                // If the grid import failed, start-up is marked failed and setFirstPowerOn is
                // skipped. The manager-args row then shows its own result regardless.
                case "import_MANAGERARGS_action":
                    isSuccess = intent.getBooleanExtra("import_command_success", false);
                    if (isGridOk) {
                        setFirstPowerOn();
                    } else {
                        inverterOpen.setStatusFail();
                        demoHandler.sendEmptyMessage(START_UP_FAIL);
                    }

                    if (isSuccess) {
                        ImportCheckSelfActivity.this.managerArgs.setStatusOk();
                    } else {
                        ImportCheckSelfActivity.this.managerArgs.setStatusFail();
                    }
                    break;
                // A completed connection triggers the management-system read directly, without the
                // isResume check that READ_MANAGER_STATUS applies.
                case "connect_success":
                    sendReadCmd();
                    break;
                // Management-system reply, which clears isGoing. A value whose hex form is "ff ff
                // ff ff", or a missing or unresolved reply, starts the COUNT_TIME countdown. Any
                // other value cancels pending READ_MANAGER_STATUS messages and reads the
                // registration info.
                case "75":
                    response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    isGoing = false;

                    if (response != null && response.isResolveOk()) {
                        if ("ff ff ff ff".equals(ByteUtils.bytesToHexString(response.getValue()))) {
                            demoHandler.sendEmptyMessageDelayed(COUNT_TIME, 1000);
                        } else {
                            demoHandler.removeMessages(READ_MANAGER_STATUS);
                            readRegisterCode();
                            Logger2.info(TAG, "连接管理系统成功");
                        }
                    } else {
                        demoHandler.sendEmptyMessageDelayed(COUNT_TIME, 1000);
                    }
                    break;
                case "read_register_info":
                    List<String> signList = intent.getStringArrayListExtra("common_read_res");
                    String signCode = "";
                    String sn = "";
                    // The first element is shown as the sign code and the second as the SN. With a
                    // null or empty list, both stay empty and the row is still marked ok.
                    if (signList != null && signList.size() > 0) {
                        signCode = signList.get(0);
                        sn = signList.get(1);
                    }
                    ImportCheckSelfActivity.this.managerStatus.setStatusOk();
                    ImportCheckSelfActivity.this.snDesp.setTextColor(getResources().getColor(R.color
                            .new_black));
                    ImportCheckSelfActivity.this.snDesp.setText("SN:" + sn + "\r\n" + getString(R
                            .string.sign_code) + ":" + signCode);

                    break;
                // State reply under action 136. With no manual command pending, any resolved reply
                // sets the switch, clears isGoing and posts message 4, even when the state is
                // outside 512 to 514. With a command pending, it goes to handleInverterState.
                case "136":
                    response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        byte[] data = response.getValue();
                        int intValue = getInverterStateValue(data);
                        boolean state = getInverterState(intValue);
                        if (actionCode == 0) {
                            if (!state) {
                                changeSwitch(0);
                            } else {
                                changeSwitch(2);
                            }
                            isGoing = false;
                            closeDialog();
                            demoHandler.sendEmptyMessage(4);
                        } else {
                            handleInverterState(state, intValue);
                        }

                    } else {
                        // Unresolved replies keep polling through INVERTER_STATUS until READ_TIME
                        // passes. After that, a timeout dialog replaces the loading dialog.
                        if ((System.currentTimeMillis() - startTime) > READ_TIME) {
                            closeDialog();
                            DialogUtil.showErrorMsgWithSecondButton(ImportCheckSelfActivity.this, getString(R.string.tip_title),
                                    getString(R.string.startup_timeout),
                                    getString(R.string.make_sure),
                                    true, null);
                        } else {
                            demoHandler.sendEmptyMessage(INVERTER_STATUS);
                        }
                    }
                    break;
                // First-power-on reply. Its result is only logged, and the flow continues either
                // way. With autoOpen, a first state of 769 sends a power-on command; otherwise
                // startTime is reset and polling starts after 3 s. Without autoOpen, polling
                // starts at once behind the loading dialog.
                case "2":
                    CommandResponse commandResponse = (CommandResponse) intent.getSerializableExtra
                            ("RESPONSE");
                    if (commandResponse != null && commandResponse.isResolveOk()) {
                        Logger2.info(TAG, "首次上电标示成功");
                    } else {
                        Logger2.info(TAG, "首次上电标示失败");
                    }
                    if (autoOpen) {
                        if (inverterStatus == 769) {
                            inverterPowerOnRequest();
                            return;
                        } else {
                            startTime = System.currentTimeMillis();
                            demoHandler.sendEmptyMessageDelayed(READ_POWER_ON, 3000);
                        }
                    } else {
                        statrDialog();
                        startTime = System.currentTimeMillis();
                        demoHandler.sendEmptyMessage(INVERTER_STATUS);
                    }

                    break;
                // State reply under action 19. The loading dialog is dismissed first, whatever the
                // reply holds.
                case "19":
                    response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    DialogUtil.dismissDialog(ImportCheckSelfActivity.this.processDialog);
                    if (response != null && response.isResolveOk()) {
                        byte[] data = response.getValue();
                        int intValue = getInverterStateValue(data);

                        // The first reply only records the starting state and launches the import.
                        // Clearing isSingleGetStatus makes later replies count as start-up
                        // results.
                        if (isSingleGetStatus) {
                            inverterStatus = intValue;
                            isSingleGetStatus = false;
                            writeRouterWifi();
                        } else {
                            boolean state = getInverterState(intValue);
                            // Auto mode: a started state (512 to 514) posts message 4. Otherwise
                            // the state is read again every 2 s until READ_TIME since startTime
                            // has passed, then the row fails with a timeout toast. For example,
                            // state 769 at 299 s polls again, and at 301 s it fails.
                            if (autoOpen) {
                                if (state) {
                                    demoHandler.sendEmptyMessage(4);
                                } else {
                                    if ((System.currentTimeMillis() - startTime) > READ_TIME) {
                                        Toast.makeText(ImportCheckSelfActivity.this, R.string
                                                .startup_timeout, Toast.LENGTH_SHORT).show();
                                        demoHandler.sendEmptyMessage(START_UP_FAIL);
                                    } else {
                                        demoHandler.sendEmptyMessageDelayed(READ_POWER_ON, 2000);
                                    }
                                }
                            } else {

                                handleInverterState(state, intValue);

                                isGoing = false;
                            }
                        }
                    } else {
                        // On the first read the starting state is still taken from the reply when
                        // there is one, so the import chain starts even when the read failed.
                        if (isSingleGetStatus) {
                            if (response != null) {
                                byte[] data = response.getValue();
                                inverterStatus = getInverterStateValue(data);
                            }

                            isSingleGetStatus = false;
                            writeRouterWifi();
                        } else {
                            if ((System.currentTimeMillis() - startTime) > READ_TIME) {
                                Toast.makeText(ImportCheckSelfActivity.this, R.string
                                        .startup_timeout, Toast.LENGTH_SHORT).show();
                                demoHandler.sendEmptyMessage(START_UP_FAIL);
                            } else {
                                demoHandler.sendEmptyMessageDelayed(READ_POWER_ON, 2000);
                            }
                        }
                    }
                    break;
                // Power-on command reply. On success with autoOpen, the five-minute window
                // restarts and polling begins 3 s later. On failure only a toast is shown and no
                // polling is scheduled.
                case "20":
                    CommandResponse commandResResponse = (CommandResponse) intent.getSerializableExtra("RESPONSE");
                    if (commandResResponse != null && commandResResponse.isResolveOk()) {

                        if (autoOpen) {
                            startTime = System.currentTimeMillis();
                            demoHandler.sendEmptyMessageDelayed(READ_POWER_ON, 3000);
                        } else {
                            demoHandler.sendEmptyMessageDelayed(INVERTER_STATUS, 2000);
                        }
                    } else {
                        Toast.makeText(ImportCheckSelfActivity.this, getResources().getString(R.string.inverter_boot_failure), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

        }
    }
}
