/*
 * Runs the self-check step of a guided setup. It marks status rows as checking, sends register
 * reads and writes to ConnectService as intents, and moves on when the replies come back as local
 * broadcasts with numeric action strings. StatusReceiver decodes each reply and posts message
 * codes to demoHandler, which starts the next request, so the check is a chain of request,
 * broadcast and message rather than straight-line code. The fields startTime, actionCode,
 * successOn, failCount and isGoing carry state between these callbacks. The "last_page" preference
 * is written in onCreate and read in onResume, and it decides whether a resume starts a fresh
 * check, polls inverter state or does nothing.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.OperatingTableActivity;
import com.huawei.fusionhome.solarmate.activity.config.ManagementSysConfigNewActivity;
import com.huawei.fusionhome.solarmate.activity.view.ImportStatusItem;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.QuitDialogHelper;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;

/*
 * 一键开局页，自检页面
 */
public class SelfCheckingActivity extends MateBaseActivity implements View.OnClickListener {
    private static final String TAG = "SelfCheckingActivity";
    // 广播接收者
    private StatusReceiver broadcastReceiver;

    /**
     * Message codes for demoHandler. The handler and StatusReceiver also post the literal code 4
     * for a successful start, so these values, 4 and MSG_RESTART_CONNECT must all stay distinct,
     * or two steps would share one handler case.
     */
    private static final int ALL_STATUS_OK = 0;
    private static final int NET_STATUS_OK = 1;
    private static final int READ_POWER_ON = 8;
    private static final int CHECK_STATUS = 6;
    private static final int INVERTER_STATUS = 9;
    private static final int RECONNECT = 7;

    private static final int START_UP_FAIL = 5;// 启动失败
    //启动阶段允许的最大时间定义
    private static final long READ_TIME = 5 * 60 * 1000;
    //启动阶段开始读取状态的时间
    private long startTime;

    /**
     * Posted 5 s after ConnectService is stopped by message 4 or START_UP_FAIL; its case starts
     * the service again.
     */
    private final int MSG_RESTART_CONNECT = 10;

    // 引导页头部
    private TextView tvHeadLeft;
    private TextView tvHeadRight;
    private TextView tvHeadMid;
    private TextView tvStepDescOneKeyStart;
    private TextView tvStepNumberOneKeyStart;

    // 引导页头部
    private LinearLayout llOneKeyStartHead;

    //操作类型 0：默认   1：开机    2：关机
    private int actionCode;
    //状态码
    private int statusCode;
    /***********控件**************/
    // 底部
    private TextView tvBottomLeft;
    private TextView tvBottomMid;
    private TextView tvBottomRight;

    /**
     * The five status rows of the check. initStatus resets all of them, but later in this class
     * only routerWifi, gridArgs and inverterOpen change state.
     */
    private ImportStatusItem routerWifi;
    private ImportStatusItem gridArgs;
    private ImportStatusItem optimize;
    private ImportStatusItem iv_line;
    private ImportStatusItem inverterOpen;
    private LinearLayout llDevStatus, llInverterStatus;
    private Button btDevStatus;
    private Context context;
    private FrameLayout frPowerSwitch;
    private ImageView ivPowerOff, ivPowerOn, ivPowerWait;
    private Dialog processDialog;
    private TextView tvStatusDetail, tvInverterTip;

    //集中式是否默认自动开机
    private boolean autoOpen = true;

    /**
     * Set true by message 4 and false by START_UP_FAIL. When a "connect_success" action arrives,
     * this flag decides whether the power-on row ends as ok or failed. It starts false, so a row
     * that no message has judged shows a failure.
     */
    private boolean successOn;
    /**
     * While true, onKeyDown consumes keys and the bottom-right button only shows a toast. It is
     * cleared by "connect_success", by message 4 and START_UP_FAIL when they do not restart the
     * connection, by a "136" reply with actionCode 0, and by a "19" reply when autoOpen is false.
     */
    private boolean isGoing = false;

    /**
     * Sets up the views and the first-visit marker; the check itself starts in onResume, which
     * reads the "last_page" value written here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager.getActivityManager().pushActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_self_checking);
        initView();

        // autoOpen picks the layout: true shows the inverterOpen status row, false shows the
        // manual power switch block. The receiver branches on the same flag, so the layout and the
        // reply flow stay matched.
        if(autoOpen){
            llInverterStatus.setVisibility(View.GONE);
            inverterOpen.setVisibility(View.VISIBLE);
        }else{
            llInverterStatus.setVisibility(View.VISIBLE);
            inverterOpen.setVisibility(View.GONE);
        }

        // Toasts in the request methods and the "21" case, and sendOrderedBroadcast in
        // MSG_RESTART_CONNECT, use this field. It is set before getDemoData posts its first
        // message.
        context = SelfCheckingActivity.this;

        // When SolarUtils.isDemoUser() holds, the check is driven by timed messages instead of device replies.
        if (SolarUtils.isDemoUser()) {
            getDemoData();
        }
        // Writing 0 makes the next onResume start a full check; onResume then moves the value to
        // 3, so later resumes skip the check.
        PreferencesUtils.getInstance().putInt2("last_page", 0);
        // Defaults to -1 when the caller passes no STATUS_CODE. Only 769 changes behavior: in the
        // "2" case it sends the power-on command instead of going straight to polling.
        statusCode = getIntent().getIntExtra("STATUS_CODE", -1);
    }

    /**
     * Registers the receiver if onPause dropped it, then branches on "last_page": 0 or 2 starts
     * the check from the grid step, 1 reads inverter state under a loading dialog, and any other
     * value, such as 3, leaves the page as it is.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(broadcastReceiver == null){
            initBroadCast();
        }

        int x = PreferencesUtils.getInstance().getInt("last_page");
        // When the ignore_home_wifi flag is set, the router row is marked failed and hidden
        // instead of being shown as ok.
        boolean hasHide = PreferencesUtils.getInstance().getBoolean("ignore_home_wifi");
        // Both branches post NET_STATUS_OK after 1 s, so the router row is set here from the
        // preference and the run goes on at the grid step; this path does not start the signal
        // read that ALL_STATUS_OK reports on.
        if (x == 0|| x == 2){
            initStatus();
            llDevStatus.setVisibility(View.GONE);
            tvBottomRight.setText(R.string.next_step);
            if(hasHide){
                routerWifi.setStatusFail();
                routerWifi.setVisibility(View.GONE);
                tvInverterTip.setVisibility(View.INVISIBLE);
                demoHandler.sendEmptyMessageDelayed(NET_STATUS_OK, 1000);
            }else{
                routerWifi.setStatusOk();
                demoHandler.sendEmptyMessageDelayed(NET_STATUS_OK, 1000);
            }
            // Only a first visit (0) is moved to 3; a value of 2 is kept, so every later resume
            // with 2 runs the check again.
            if (x == 0) { 
                PreferencesUtils.getInstance().putInt2("last_page", 3);
            }
        }else if(x == 1){
            // Page value 1 shows the dialog and reads state; the "19" case closes the dialog. If
            // startTime has not been set yet it is 0, so the elapsed-time check in that case
            // already exceeds READ_TIME.
            statrDialog();
            inverterStateRequest();
        }
        // Set on each resume that starts a check. The back key and Next stay blocked until a
        // result handler clears it.
        if (x == 0 || x == 1 || x == 2) {
            isGoing = true;
        }
        // With actionCode reset to 0, a later "136" reply only refreshes the switch and does not
        // judge an on or off command.
        actionCode = 0;
    }

    /**
     * Registers one StatusReceiver with LocalBroadcastManager, so only broadcasts sent through the
     * local manager in this process reach it.
     */
    private void initBroadCast() {
        Logger2.info("SelfCheckingActivity", "进入一键开局：自检页面");

        /**************广播接收者注册*********************/
        broadcastReceiver = new SelfCheckingActivity.StatusReceiver();

        IntentFilter mFilter;

        // 采用filter添加接收广播类型
        mFilter = new IntentFilter();
        // Each action added here needs a matching case in StatusReceiver.onReceive, matched as
        // text; an action left out of the filter is never delivered.
        mFilter.addAction(String.valueOf(20));
        mFilter.addAction(String.valueOf(21));
        mFilter.addAction(String.valueOf(2));//通讯参数设置返回的广播
        mFilter.addAction(String.valueOf(19));
        mFilter.addAction(String.valueOf(55));
        mFilter.addAction(String.valueOf(136));

        mFilter.addAction("connect_success");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, mFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info("SelfCheckingActivity", "离开一键开局：自检页面");
        // While "last_page" is 3, the receiver stays registered through a pause, so replies that
        // arrive while another page is on top still drive this page; onDestroy unregisters it.
        // Setting the field to null is what makes onResume register a new receiver.
        if (PreferencesUtils.getInstance().getInt("last_page") != 3){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    // 请求读取路由状态
    private void readConnectCmd() {
        // Each request method sends an explicit intent to ConnectService with a numeric "TAG"
        // extra; nothing is returned, and any result comes later as a local broadcast. Here it
        // runs only from the RECONNECT message.
        Intent readRouterStatus = new Intent(SelfCheckingActivity.this, ConnectService.class);
        readRouterStatus.putExtra("TAG", 1023);
        Logger2.info("SelfCheckingActivity", "读取连接路由状态");
        startService(readRouterStatus);
    }

    // 发送开机命令
    public void inverterPowerOnRequest(){
        // When SolarUtils.isDemoUser() holds, only a success toast is shown. Unlike powerOnRequest, no loading
        // dialog appears either way.
        if (SolarUtils.isDemoUser()) {
            Toast.makeText(context,getResources().getString(R.string.inverter_boot_success),Toast.LENGTH_SHORT).show();
            return;
        }
        // TAG 1009 is also sent by powerOnRequest, but this variant shows no loading dialog.
        // Within this class it is called from the "2" case when statusCode is 769.
        Intent inverterPower = new Intent(SelfCheckingActivity.this, ConnectService.class);
        inverterPower.putExtra("TAG", 1009);
        Logger2.info("SelfCheckingActivity", "发送开机命令");
        startService(inverterPower);
    }
    // 读取逆变器状态
    public void inverterStateRequest(){
        // Together with the "19" case this forms a poll loop: that case posts READ_POWER_ON after
        // 1 s, which calls this method again, until the inverter reports running or READ_TIME has
        // passed.
        Intent inverterState = new Intent(SelfCheckingActivity.this, ConnectService.class);
        inverterState.putExtra("TAG",1008);
        Logger2.info("SelfCheckingActivity", "读取逆变器状态");
        startService(inverterState);
    }

    // 设置首次上电标识
    private void setFirstPowerOn() {
        // Called from NET_STATUS_OK each time a check reaches the grid step, so a resume with page
        // value 2 repeats this write.
        Intent mIntent = new Intent(SelfCheckingActivity.this, ConnectService.class);
        mIntent.putExtra("TAG", 3);
        mIntent.putExtra("REGISTER_VALUE", 0);
        mIntent.putExtra("ADDR_OFFSET", RegisterAddress.getInstance().getSignal(72).getMinValue());
        Logger2.info("SelfCheckingActivity", "设置首次上电标识");
        startService(mIntent);
    }

    /**
     * 更新逆变器状态
     */
    private void updateStateRequest() {
        // INVERTER_STATUS sends this after a good "21" reply, after "136" read failures that are
        // still inside READ_TIME, and from the no-argument getInverterState while an on or off
        // command is still waiting for its result.
        Intent upDate = new Intent(SelfCheckingActivity.this, ConnectService.class);
        upDate.putExtra("TAG",1059);
        Logger2.info("SelfCheckingActivity", "更新逆变器状态");
        startService(upDate);
    }

    /**
     * 单击事件
     */
    @Override
    public void onClick(View v) {
        // The bottom-left and header-left buttons leave the page even while isGoing is true; only
        // the bottom-right button checks the flag.
        switch (v.getId()){
            // 底部左侧按钮 返回或忽略
            case R.id.tv_bottm_left:
                finish();
                break;
            case R.id.tv_head_left:
                QuitDialogHelper.showQuitDialog(this);
                break;
            // 底部右侧按钮 下一步和重试
            case R.id.tv_bottom_right:
                //正在自检
                if (isGoing){
                    Toast.makeText(SelfCheckingActivity.this, R.string.checking_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The button may read next_step or ignore (ignore is set on timeout), but both
                // labels open the same configuration page.
                startActivity(new Intent(SelfCheckingActivity.this,  ManagementSysConfigNewActivity.class));
                break;
            case R.id.bt_dev_status: // 跳转页面访问方式，跳转页面下标
                startActivity(new Intent(SelfCheckingActivity.this, DeviceInfoActivity.class).putExtra("fragmentIndex", 1));
                break;
            case R.id.fl_power_switch:
                // The confirm listener checks ivPowerOff again when it is pressed, so the command
                // follows the switch state at that moment. Both paths show the wait image first,
                // and actionCode records which command is pending so that handleInverterState can
                // judge the result.
                AlertDialogBuilder dialog = DialogUtil.createTwoButtonDialog(this, getResources().getString(R.string.inverter_switch),
                        getResources().getString(R.string.dialog_open_inverter), "", "",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ivPowerOff.getVisibility() == View.VISIBLE) {
                                    //开机
                                    changeSwitch(1);
                                    powerOnRequest();
                                    actionCode = 1;
                                } else {
                                    // 关机
                                    changeSwitch(1);
                                    powerOffRequest();
                                    actionCode = 2;
                                }
                            }
                        });
                // changeSwitch shows at most one image, so if neither off nor on is visible (for
                // example while the wait image is shown), no dialog opens and the tap is only
                // logged.
                if (ivPowerOff.getVisibility() == View.VISIBLE) {
                    dialog.setMessage(getResources().getString(R.string.dialog_open_inverter));
                } else if (ivPowerOn.getVisibility() == View.VISIBLE) {
                    dialog.setMessage(getResources().getString(R.string.verify_close_inverter));
                } else {
                    Logger2.error(TAG, "Inverter power switch state error!");
                    return;
                }
                dialog.show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver can still be registered here if "last_page" was 3 at the last onPause.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        ActivityManager.getActivityManager().popActivity(this);
    }


    /**
     * Every key is consumed while isGoing is true, not only back, and a toast explains why.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //正在自检，屏蔽返回键
        if (isGoing){
            Toast.makeText(this, R.string.checking_tips, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 广播监听器
     */
    private class StatusReceiver extends BroadcastReceiver {
        /**
         * Each reply carries its parsed result in the "RESPONSE" serializable extra; every case
         * that reads it treats a null or unresolved response as a failure.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "connect_success": {
                    // 成功上网
                    if (successOn) {
                        // 上网成功  逆变器状态已变为运行状态
                        inverterOpen.setStatusOk();
                        tvBottomRight.setText(R.string.next_step);
                        inverterOpen.setItemContent(getString(R.string.open_inv_s));
                    } else {
                        inverterOpen.setStatusFail();
                    }
                    // successOn decides the row's state here, so the result set by message 4 or
                    // START_UP_FAIL before the connection restart is what gets shown.
                    isGoing = false;
                    llDevStatus.setVisibility(View.VISIBLE);
                    break;
                }
                case "20": {
                    // A good reply with autoOpen sets startTime to now, so READ_TIME counts from
                    // this reply, and starts the state poll.
                    WriteSingleRegisterResponse status = (WriteSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // A missing response or a response for which isResolveOk() is false counts as a failed
                    // power-on.
                    if(status != null && status.isResolveOk()){
                        if(autoOpen){
                            // 请求读逆变器状态,获取状态值
                            startTime = System.currentTimeMillis();
                            inverterStateRequest();
                        }else{
                            // With autoOpen false, the state is checked after 2 s through the
                            // update command instead of the read poll.
                            demoHandler.sendEmptyMessageDelayed(INVERTER_STATUS, 2000);
                        }
                    }else{
                        // A failed reply only shows a toast; isGoing keeps its value and no retry
                        // is posted.
                        Toast.makeText(SelfCheckingActivity.this, getResources().getString(R.string.inverter_boot_failure), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case "21": {// 关机
                    // Shutdown reply. A failure closes the loading dialog and stops there; a
                    // success asks for a state update and sets actionCode to 2, so the "136" case
                    // judges the result as a shutdown.
                    WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if(response == null || !response.isResolveOk()){
                        // 发送失败
                        closeDialog();
                        Toast.makeText(context, R.string.send_close_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    demoHandler.sendEmptyMessage(INVERTER_STATUS);
                    actionCode = 2;
                    break;
                }
                case "2": {
                    WriteSingleRegisterResponse status = (WriteSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // A failure goes straight to START_UP_FAIL; a success either sends power-on or
                    // starts polling.
                    if(status != null && status.isResolveOk()){
                        // 设置回应，重新设置开机标志
                        if (autoOpen){
                            // With statusCode 769 the power-on command is sent; any other code,
                            // including the default -1, polls after 3 s without sending it.
                            if(statusCode == 769){
                                inverterPowerOnRequest();
                            }else{
                                // startTime is set 5 s ahead. For example, with a reply at time t,
                                // startTime is t+5 s, the first read comes at about t+3 s, and
                                // "19" reports a timeout only once now minus startTime passes
                                // 300000 ms, that is after t+305 s.
                                startTime = System.currentTimeMillis() + 1000 * 5;
                                demoHandler.sendEmptyMessageDelayed(READ_POWER_ON, 3000);
                            }
                        }else{
                            // With autoOpen false, a loading dialog covers the update request, and
                            // startTime restarts the READ_TIME window used by "136".
                            statrDialog();
                            startTime = System.currentTimeMillis();
                            demoHandler.sendEmptyMessage(INVERTER_STATUS);
                        }
                    }else{
                        demoHandler.sendEmptyMessage(START_UP_FAIL);
                    }
                    break;
                }
                case "19":
                    ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // The dialog is closed on every reply, so later polls run without it; the
                    // decoded state also updates the row text inside getInverterState.
                    closeDialog();
                    if(response != null && response.isResolveOk()){
                        byte[] results = response.getValue();
                        int key = getInverterStateValue(results);
                        boolean isUp = getInverterState(key);
                        // With autoOpen, a running state (512 to 514) posts message 4. Otherwise
                        // the read repeats every 1 s until READ_TIME has passed since startTime;
                        // then the bottom button reads ignore and START_UP_FAIL runs.
                        if(autoOpen){
                            if(isUp){
                                //开机成功
                                demoHandler.sendEmptyMessage(4);
                            }else{
                                if(System.currentTimeMillis() - startTime > READ_TIME){
                                    // 启动超时
                                    Toast.makeText(SelfCheckingActivity.this, R.string.startup_timeout, Toast.LENGTH_SHORT).show();
                                    tvBottomRight.setText(R.string.ignore);
                                    demoHandler.sendEmptyMessage(START_UP_FAIL);
                                }else{
                                    //启动失败重新发送请求读取逆变器状态
                                    demoHandler.sendEmptyMessageDelayed(READ_POWER_ON,1000);
                                }
                            }
                        }else{
                            // With autoOpen false, the result goes to handleInverterState with the
                            // current actionCode, and the check counts as finished.
                            handleInverterState(isUp, key);
                            isGoing = false;
                        }
                    }else{
                        // An unreadable reply follows the same timeout rule as a not-running
                        // state, so read errors are retried for up to READ_TIME instead of failing
                        // at once.
                        if(System.currentTimeMillis() - startTime > READ_TIME){
                            // 启动超时
                            Toast.makeText(SelfCheckingActivity.this, R.string.startup_timeout, Toast.LENGTH_SHORT).show();
                            tvBottomRight.setText(R.string.ignore);
                            demoHandler.sendEmptyMessage(START_UP_FAIL);
                        }else{
                            //启动失败重新发送请求读取逆变器状态
                            demoHandler.sendEmptyMessageDelayed(READ_POWER_ON,1000);
                        }
                    }
                    break;
                case "55"://读取信号强度
                    // A failed read and the two values 32766 and 32767 each count as one failure,
                    // and each of the three cases has its own message.
                    ReadSingleRegisterResponse modes = (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");

                    Message messages = Message.obtain();
                    if(modes == null || !modes.isResolveOk()){
                        failCount++;
                        // failCount starts at 0, is shared by all three failure branches, and only
                        // grows here. Failures 1 to 7 retry readConnectCmd after 2 s through
                        // RECONNECT. The 8th sends ALL_STATUS_OK with a string resource id in obj,
                        // which marks the router row failed.
                        if(failCount > 7){
                            messages.what = ALL_STATUS_OK;
                            messages.obj = R.string.read_inv_status_f;
                            demoHandler.sendMessage(messages);
                        }else{
                            demoHandler.sendEmptyMessageDelayed(RECONNECT, 2000);
                        }
                    }else{
                        byte[] results = modes.getValue();
                        Logger2.info(TAG, "收到的信号强度:" + ByteUtils.bytesToHexString(results));
                        // Any value other than 32766 or 32767 counts as a good reading and posts
                        // ALL_STATUS_OK with no obj.
                        int state1 = ByteUtils.bytesToShort(results);
                        switch (state1){
                            case 32766:
                                failCount++;
                                if(failCount > 7){
                                    messages.what = ALL_STATUS_OK;
                                    messages.obj = R.string.net_connect_f;
                                    demoHandler.sendMessage(messages);
                                }else{
                                    demoHandler.sendEmptyMessageDelayed(RECONNECT, 2000);
                                }
                                break;
                            case 32767:
                                failCount++;
                                if(failCount > 7){
                                    messages.what = ALL_STATUS_OK;
                                    messages.obj = R.string.break_net;
                                    demoHandler.sendMessage(messages);
                                }else{
                                    demoHandler.sendEmptyMessageDelayed(RECONNECT, 2000);
                                }
                                break;
                            default:
                                demoHandler.sendEmptyMessage(ALL_STATUS_OK);
                                break;
                        }
                    }
                    break;
                case "136": {
                    ReadSingleRegisterResponse state= (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");

                    // A failed read retries at once through INVERTER_STATUS, with no delay, while
                    // less than READ_TIME has passed since startTime. After that the dialog closes
                    // and a timeout error dialog is shown.
                    if (state == null || !state.isResolveOk()) {
                        // 读取失败
                        if (System.currentTimeMillis() - startTime > READ_TIME) {
                            // 启动超时
                            closeDialog();
                            DialogUtil.showErrorMsgWithSecondButton(SelfCheckingActivity.this, getString(R.string.tip_title),
                                    getString(R.string.startup_timeout),
                                    getString(R.string.make_sure), true, null);
                        } else {
                            demoHandler.sendEmptyMessage(INVERTER_STATUS);
                        }
                        return;
                    }
                    byte[] results = state.getValue();
                    int key = getInverterStateValue(results);
                    boolean isCorrect = getInverterState(key);
                    // actionCode 0 means no switch command is pending: the switch shows on (2) or
                    // off (0) from the state, and message 4 finishes the check. A pending on or
                    // off command goes to handleInverterState instead, which may poll again.
                    if (actionCode == 0) {
                        // 默认操作去更新开关按钮状态
                        int type = isCorrect ? 2 : 0;
                        changeSwitch(type);
                        isGoing = false;
                        closeDialog();
                        demoHandler.sendEmptyMessage(4);
                    } else {
                        handleInverterState(isCorrect, key);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The int returned by ByteUtils.bytesToInt is the state key that getInverterState tests.
     */
    private int getInverterStateValue(byte[] resutls){
        return ByteUtils.bytesToInt(resutls);
    }

    // 运行状态(512~514)视为已开机
    private boolean getInverterState(int key){
        // Only 512, 513 and 514 count as running; 200 and every other key return false. Each call
        // also sets the inverterOpen row text to the opening tip plus the state text, from both
        // the "19" and "136" cases.
        Logger2.info("SelfCheckingActivity", "逆变器状态============："+key);
        boolean result = false;
        switch (key) {
            case 200:// "待机"
                result = false;
                break;
            case 512:
            case 513:
            case 514:
                // 通知机器已经开机成功
                result = true;
                break;
            default:
                result = false;
                break;
        }
        String msg = SolarUtils.getInverterStatusText(this, key);
        inverterOpen.setItemContent(getString(R.string.tips_opening_inv) + msg);
        return result;
    }

    // 显示加载框
    private void statrDialog() {
        // The loading dialog is created once and shown again on later calls, so repeated calls
        // never stack dialogs; closeDialog dismisses it but keeps the reference.
        if (processDialog == null) {
            processDialog = DialogUtil.showLoadingDialog(this);
        } else if (!processDialog.isShowing()) {
            processDialog.show();
        }
    }

    private void closeDialog() {
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.dismiss();
        }
    }

    /**
     * All three images are hidden first, so at most one shows afterwards: 0 off, 1 wait, 2 on. Any
     * other type leaves all three hidden, which the click handler treats as an error state.
     */
    private void changeSwitch(int type){
        ivPowerOff.setVisibility(View.GONE);
        ivPowerWait.setVisibility(View.GONE);
        ivPowerOn.setVisibility(View.GONE);
        switch (type) {
            case 0:
                // 关闭
                ivPowerOff.setVisibility(View.VISIBLE);
                break;
            case 1:
                // 转换图片
                ivPowerWait.setVisibility(View.VISIBLE);

                break;
            case 2:
                // 开启
                ivPowerOn.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * 关机
     */
    public void powerOffRequest(){
        // When SolarUtils.isDemoUser() holds, no command is sent and the switch returns to off.
        if (SolarUtils.isDemoUser()) {
            // The demo branch returns before statrDialog, so there is no dialog to close.
            Toast.makeText(context, R.string.inverter_open_close, Toast.LENGTH_SHORT).show();
            changeSwitch(0);
            return;
        }
        // The dialog stays up until the "21" reply fails or handleInverterState closes it after a
        // state reply.
        statrDialog();
        Intent inverterPower = new Intent(SelfCheckingActivity.this, ConnectService.class);
        inverterPower.putExtra("TAG", 1010);
        Logger2.info("SelfCheckingActivity", "尝试关机");
        startService(inverterPower);
    }

    /**
     * 开机
     */
    public void powerOnRequest(){
        // Demo mode here comes from the "shared_login" preference being "demo"; in that case the
        // switch goes straight to on and no command is sent.
        boolean isDemo = "demo".equals(PreferencesUtils.getInstance().getString("shared_login"));
        if (isDemo) {
            Toast.makeText(context,  R.string.inverter_open_success, Toast.LENGTH_SHORT).show();
            changeSwitch(2);
            return;
        }
        // The dialog is closed later by closeDialog in the "19" or "136" cases, in
        // handleInverterState, or in MSG_RESTART_CONNECT.
        statrDialog();
        Intent inverterPower = new Intent(SelfCheckingActivity.this, ConnectService.class);
        inverterPower.putExtra("TAG", 1009);
        Logger2.info("SelfCheckingActivity", "尝试开机");
        startService(inverterPower);
    }

    // 处理逆变器状态
    private void handleInverterState(boolean isOpen,int key) {

        // Shows the state text, then judges it by actionCode: 0 only reports, 1 expects running
        // and 2 expects not running. A state that does not match is reported as a failure only
        // once the no-argument getInverterState finds READ_TIME has passed; before that, another
        // update is requested and the dialog stays open.
        String status = SolarUtils.getInverterStatusText(this, key);
        tvStatusDetail.setText(getString(R.string.current_status) + status);
        switch (actionCode) {
            case 0:
                closeDialog();
                if(isOpen){
                    String str = getResources().getString(R.string.read_inverter_success) + " : " +status;
                    Toast.makeText(this,str,Toast.LENGTH_SHORT).show();
                    changeSwitch(2);
                }else{
                    String str = getResources().getString(R.string.read_inverter_success) + " : " +status;
                    Toast.makeText(this,str,Toast.LENGTH_SHORT).show();
                    changeSwitch(0);
                }
                actionCode = 0;
                break;
            case 1:  // 开机
                if(isOpen){
                    closeDialog();
                    Logger2.info("SelfCheckingActivity", "开机成功");
                    Toast.makeText(this,R.string.open_inverter_s,Toast.LENGTH_SHORT).show();
                    changeSwitch(2);
                    actionCode = 0;
                }else{
                    // false means READ_TIME has passed since startTime, so power-on is given up
                    // and the switch returns to off.
                    if(!getInverterState()){
                        closeDialog();
                        Logger2.info("SelfCheckingActivity", "开机失败");
                        Toast.makeText(this,R.string.open_inverter_f,Toast.LENGTH_SHORT).show();
                        changeSwitch(0);
                        actionCode = 0;
                    }
                }
                break;
            case 2:  // 关机
                if(!isOpen){
                    closeDialog();
                    Logger2.info("SelfCheckingActivity", "关机成功");
                    Toast.makeText(this,R.string.close_inv_s,Toast.LENGTH_SHORT).show();
                    changeSwitch(0);
                    actionCode = 0;
                }else{
                    // Same rule for shutdown: while the window is open another update is
                    // requested; after it, the switch goes back to on.
                    if(!getInverterState()){
                        closeDialog();
                        Logger2.info("SelfCheckingActivity", "关机失败");
                        Toast.makeText(this,R.string.close_inv_f,Toast.LENGTH_SHORT).show();
                        changeSwitch(2);
                        actionCode = 0;
                    }
                }
                break;
        }
    }

    /**
     * While less than READ_TIME has passed since startTime, this posts INVERTER_STATUS and returns
     * true; after that it posts nothing and returns false, which ends the poll. Example: startTime
     * 1000 ms and now 300500 ms give 299500, below 300000, so one more update is requested.
     */
    private boolean getInverterState(){
        boolean isReObtain = false;
        if (System.currentTimeMillis() - startTime < READ_TIME) {
            // 在线程中请求逆变器状态
            demoHandler.sendEmptyMessage(INVERTER_STATUS);
            isReObtain = true;
        }
        return isReObtain;
    }

    // 失败后的尝试连接次数
    private int failCount;

    // 初始化控件
    private void initView() {
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setVisibility(View.VISIBLE);
        tvHeadLeft.setText(R.string.back);
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadMid.setText(R.string.one_key_open);
        tvHeadRight.setVisibility(View.GONE);

        tvStepNumberOneKeyStart = (TextView) findViewById(R.id.tv_step_number_one_key_start);
        // Above 0, OperatingTableActivity.m4GSingnal shows the step-two label; 0 or below shows
        // the step-three label.
        if(OperatingTableActivity.m4GSingnal > 0){
            tvStepNumberOneKeyStart.setText(R.string.next_step_num_two);
        }else{
            tvStepNumberOneKeyStart.setText(R.string.next_step_num_three);
        }
        tvStepDescOneKeyStart = (TextView) findViewById(R.id.tv_step_desc_one_key_start);
        tvStepDescOneKeyStart.setText(R.string.inverter_self_inspection);

        llOneKeyStartHead = (LinearLayout) findViewById(R.id.ll_one_key_start_head);
        llOneKeyStartHead.setBackgroundColor(Color.WHITE);

        tvBottomLeft = (TextView) findViewById(R.id.tv_bottm_left);
        tvBottomMid = (TextView) findViewById(R.id.tv_bottom_mid);
        tvBottomRight = (TextView) findViewById(R.id.tv_bottom_right);
        // INVISIBLE rather than GONE, so the middle slot still takes its space in the bottom bar.
        tvBottomMid.setVisibility(View.INVISIBLE);
        tvBottomLeft.setText(R.string.last_step);
        tvBottomLeft.setOnClickListener(this);
        tvBottomRight.setOnClickListener(this);

        routerWifi = (ImportStatusItem) findViewById(R.id.router_wifi_status);
        gridArgs = (ImportStatusItem) findViewById(R.id.router_grid_args);
        optimize = (ImportStatusItem) findViewById(R.id.router_optimize);
        iv_line = (ImportStatusItem) findViewById(R.id.router_iv_line);
        inverterOpen = (ImportStatusItem) findViewById(R.id.router_inverter_open);

        llDevStatus = (LinearLayout) findViewById(R.id.ll_container);
        llDevStatus.setVisibility(View.GONE);
        btDevStatus = (Button) findViewById(R.id.bt_dev_status);
        btDevStatus.setOnClickListener(this);

        llInverterStatus = (LinearLayout) findViewById(R.id.ll_inverter_status);
        frPowerSwitch = (FrameLayout) findViewById(R.id.fl_power_switch);
        frPowerSwitch.setOnClickListener(this);
        ivPowerOff = (ImageView) findViewById(R.id.iv_power_off);
        ivPowerOn = (ImageView) findViewById(R.id.iv_power_on);
        ivPowerWait = (ImageView) findViewById(R.id.iv_power_wait);
        tvStatusDetail = (TextView) findViewById(R.id.tv_status_detail);
        tvInverterTip = (TextView) findViewById(R.id.tv_inverter_conn_tips);
        tvInverterTip.setText("(" + getString(R.string.toast_for_not_connect_now)  + ")");
        // The tip shows only when access_type is 0; onResume makes it invisible again when the
        // home Wi-Fi step is ignored.
        if (PreferencesUtils.getInstance().getInt("access_type") == 0){
            tvInverterTip.setVisibility(View.VISIBLE);
        }else{
            tvInverterTip.setVisibility(View.GONE);
        }
    }

    // 初始化状态
    private void initStatus() {
        // onResume calls this before each fresh check, so the rows no longer show the results of a
        // previous run.
        routerWifi.setStatusCheck();
        gridArgs.setStatusCheck();
        optimize.setStatusCheck();
        iv_line.setStatusCheck();
        inverterOpen.setStatusCheck();
    }

    /**
     * 该方法适用于demo演示
     */
    private void getDemoData() {
        /* 模拟检测状态的处理结果及功能实现 */
        demoHandler.sendEmptyMessageDelayed(ALL_STATUS_OK, 1000);
    }

    /**
     * 自检各步骤的消息处理
     */
    private Handler demoHandler = new Handler() {

        // The handler is created on the thread that builds the activity, so each step runs on the
        // main thread and can touch views directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALL_STATUS_OK:
                    // A null obj means the signal read succeeded; otherwise obj holds a string
                    // resource id shown in the router row. Either way, the grid step follows after
                    // 1 s.
                    if(msg.obj == null){
                        // 通信读取状态正常
                        routerWifi.setStatusOk();
                    }else{
                        routerWifi.setStatusFail();
                        String status = getString((Integer) msg.obj);
                        routerWifi.setContent(status);
                    }
                    demoHandler.sendEmptyMessageDelayed(NET_STATUS_OK, 1000);
                    break;
                case NET_STATUS_OK:
                    // The grid row is marked ok without any read. In demo mode this case can run
                    // twice: once from onResume and once after ALL_STATUS_OK.
                    gridArgs.setStatusOk();
                    // Writes value 0 at the offset from RegisterAddress.getInstance().getSignal(72). Its reply comes back as
                    // action "2" and drives the next step.
                    setFirstPowerOn();
                    if(SolarUtils.isDemoUser()){
                        // When SolarUtils.isDemoUser() holds, no device reply will arrive, so success is posted
                        // after 1 s.
                        demoHandler.sendEmptyMessageDelayed(4, 1000);
                    }
                    break;
                // 逆变器开机成功
                case 4:
                    successOn = true;
                    int accessType = PreferencesUtils.getInstance().getInt("access_type");
                    int lastPage = PreferencesUtils.getInstance().getInt("last_page");
                    // For access_type 1, unless the page value is 1, the connection is stopped and
                    // restarted before the result is shown, and "connect_success" later finishes
                    // the row from successOn; otherwise the row is finished here.
                    if(accessType == 1 && lastPage != 1){
                        // 通用直连
                        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", Boolean.FALSE);
                        setShowToast(false);
                        // allow_reconnect stays false from here until MSG_RESTART_CONNECT sets it
                        // true again, just before starting the service.
                        SelfCheckingActivity.this.stopService(new Intent(SelfCheckingActivity.this, ConnectService.class));
                        demoHandler.sendEmptyMessageDelayed(MSG_RESTART_CONNECT, 5000);
                    }else{
                        isGoing = false;
                        inverterOpen.setStatusOk();
                        tvBottomRight.setText(R.string.next_step);
                        inverterOpen.setItemContent(getString(R.string.open_inv_s));
                        llDevStatus.setVisibility(View.VISIBLE);
                    }
                    break;

                case CHECK_STATUS: {
                    // 重新读取逆变器状态
                    inverterStateRequest();
                    break;
                }
                case START_UP_FAIL:  //启动失败
                    // Same restart as message 4 but with successOn false, so the later
                    // "connect_success" marks the row failed.
                    successOn = false;
                    int accesstype = PreferencesUtils.getInstance().getInt("access_type");
                    int lastpage = PreferencesUtils.getInstance().getInt("last_page");
                    if(accesstype == 1 && lastpage != 1){
                        // 通用直连
                        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", Boolean.FALSE);
                        setShowToast(false);
                        SelfCheckingActivity.this.stopService(new Intent(SelfCheckingActivity.this, ConnectService.class));
                        demoHandler.sendEmptyMessageDelayed(MSG_RESTART_CONNECT, 5000);
                    }else{
                        // Without the restart, the failure shows at once and the bottom-right
                        // button stops blocking.
                        isGoing = false;
                        // 开机失败
                        inverterOpen.setStatusFail();
                        llDevStatus.setVisibility(View.VISIBLE);
                    }
                    break;
                case READ_POWER_ON: {    //发送请读取逆变器状态的轮询命令
                    inverterStateRequest();
                    break;
                }
                case INVERTER_STATUS:
                    // Posted by the "21" and "136" cases, by the "2" and "20" cases when autoOpen
                    // is false, and by the no-argument getInverterState.
                    updateStateRequest();  //发送更新逆变器状态命令
                    break;
                case RECONNECT:
                    readConnectCmd();
                    break;
                case MSG_RESTART_CONNECT: {
                    /****************** 关闭加载框 *********************/
                    closeDialog();
                    // reconnect is allowed again before ConnectService starts. COMMON_DISCONNECTED
                    // goes out as a system ordered broadcast, not through LocalBroadcastManager,
                    // and only receivers that hold the named permission get it.
                    PreferencesUtils.getInstance().putBoolean2("allow_reconnect", Boolean.TRUE);
                    SelfCheckingActivity.this.startService(new Intent(SelfCheckingActivity.this, ConnectService.class));
                    // 广播通知连接已断开
                    Intent commonDisconnected = new Intent("COMMON_DISCONNECTED");
                    context.sendOrderedBroadcast(commonDisconnected, "com.pinnet.solar.permission.BROADCAST");
                    break;
                }
            }

        }
    };
}
