/*
 * Shows the inverter power switch and the links to the password and router settings, and keeps the
 * on/off icon and status text in step with the device. Work goes to ConnectService by starting it
 * with an integer "TAG" extra, and each reply comes back as a local broadcast whose action string
 * is a number; StatusBroadcastReceiver handles those replies. The fields actionCode and startTime
 * are shared by the receiver, the handler and handleInverterState: actionCode says how a status
 * reply is read (first load, waiting for on, waiting for off), and startTime limits the 2-second
 * re-polling to five minutes. A power change runs in order through a busy-search check, a confirm
 * dialog and a re-login before the command goes out. statusHandler runs a 10-second refresh that
 * is stopped while a switch is in progress and posted again once the outcome is known.
 */
package com.huawei.fusionhome.solarmate.activity.user;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.ConnectRouterConfigActivity;
import com.huawei.fusionhome.solarmate.activity.device.ChangePwdActivity;
import com.huawei.fusionhome.solarmate.activity.view.ReLoginDialog;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

import java.util.AbstractMap;
import java.util.ArrayList;

public class SettingIndexActivity extends MateBaseActivity implements View.OnClickListener {
    private static final String TAG = "SettingIndexActivity";

    private ProgressBar pbLoading;

    private ImageView ivPowerWait;
    private ImageView ivPowerOn;
    private ImageView ivPowerOff;
    private RelativeLayout switchFrame;

    private LinearLayout llItem1;
    private LinearLayout llItem2;

    /**
     * Loading dialog opened in onCreate; it closes on the first status reply, or after a read
     * fails and the five-minute window has passed.
     */
    private Dialog dialog;

    /**
     * Registered in initBroadcastReceiver and unregistered in onDestroy; demo users never register
     * it.
     */
    private StatusBroadcastReceiver receiver;

    private TextView titleLeft;
    private TextView titleRight;
    private TextView tvCurrentStatus;

    private boolean isChangeSuccess = false;

    /**
     * Re-login dialog built in showReLogin; while it is showing, makeToast sends its text into
     * this dialog instead of a system toast.
     */
    private ReLoginDialog dia;

    /**
     * Milliseconds between refresh reads (10 s), and also the delay used each time the refresh
     * chain is posted again after a switch action.
     */
    private static final int TIME_TO_UPDATE = 10000;

    /**
     * Window, measured from startTime, in which getInverterState() keeps re-polling every 2 s;
     * 300000 ms / 2000 ms allows roughly 150 polls per action.
     */
    private static final long READ_TIME = 300000L; // 5-minute timer

    /**
     * Each delivery sends one more status read (command 1008); getInverterState() posts it 2 s
     * apart.
     */
    private static final int MSG_GET_STATUS = 11;

    /**
     * Self-reposting refresh message: each run posts itself again after TIME_TO_UPDATE, so every
     * post starts a chain that lasts until it is removed in dierciyanz or onDestroy.
     */
    private static final int MSG_UPDATE_STATUS = 12;

    /**
     * 0: initial read; 1: powering on; 2: powering off
     */
    private int actionCode;

    /**
     * Start of the current action, reset each time actionCode is set, so the five-minute window
     * counts from the command and not from page open.
     */
    private long startTime;

    /**
     * Judge if it is on the pause page
     */
    private boolean ifOnpause;

    /**
     * Created on the UI thread, so its messages run there and may touch views; what 20 is posted
     * by the power-off reply branch of the receiver.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 20:
                    // Start polling the state after the shutdown command
                    actionCode = 2;
                    // startTime is reset here so the five-minute window for the power-off wait
                    // starts at the first poll after the command was accepted.
                    startTime = System.currentTimeMillis();
                    inverterStateRequest();
                    break;
                case MSG_GET_STATUS:
                    inverterStateRequest();
                    break;
                case MSG_UPDATE_STATUS:
                    // While paused the refresh skips the read but still reposts itself, so the
                    // chain carries on and resumes reading when the page returns, without onResume
                    // restarting it.
                    if (!ifOnpause) {
                        updateStateRequest();
                    }
                    sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting_index);
        this.initView();

        // Demo users get no receiver and no service calls; the switch is simply shown as on.
        if (SolarUtils.isDemoUser()) {
            changeSwitch(2);
        } else {
            // The receiver is registered before the first read is requested, so the reply under
            // action "19" has a listener when it arrives.
            this.initBroadcastReceiver();
            actionCode = 0;
            startTime = System.currentTimeMillis();
            if (dialog == null) {
                dialog = DialogUtil.showLoadingDialog(this);
            } else {
                dialog.show();
            }
            this.inverterStateRequest();
            // Hides the router item whenever isNonL1L2N() is false, even if initView showed it for
            // a special access type; otherwise readChildDevice may show it.
            if (!MachineRecognitionUtils.isNonL1L2N()) {
                llItem2.setVisibility(View.GONE);
            } else {
                this.readChildDevice();
            }
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "Go to the USER settings home page-onResume");
        ifOnpause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the USER settings home page-onPause");
        // Only the 10-second refresh checks this flag; status polls for a running power action go
        // on while the page is paused.
        ifOnpause = true;
    }

    /**
     * Page initialization
     */
    private void initView() {
        // Binds the views and click targets; the left title text becomes the back control through
        // onClick.
        llItem1 = findViewById(R.id.ll_item1);
        llItem1.setOnClickListener(this);
        llItem2 = findViewById(R.id.ll_item2);
        llItem2.setOnClickListener(this);
        ivPowerOn = findViewById(R.id.iv_power_on);
        ivPowerOff = findViewById(R.id.iv_power_off);
        ivPowerWait = findViewById(R.id.iv_power_wait);
        switchFrame = findViewById(R.id.fl_power_switch);
        pbLoading = findViewById(R.id.pb_loading);
        switchFrame.setOnClickListener(this);
        titleRight = findViewById(R.id.tv_head_right);
        titleRight.setVisibility(View.GONE);
        titleLeft = findViewById(R.id.tv_head_left);
        titleLeft.setText("    ");
        titleLeft.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_head_mid);
        title.setText(R.string.setting2);

        tvCurrentStatus = findViewById(R.id.tv_status_detail);

        // Special access types show the router item from the start.
        boolean accessTypeSpecial = SolarUtils.isAccessTypeSpecial();
        if (true == accessTypeSpecial) {
            llItem2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // A fresh Intent is built for each click, but only the two item branches use it.
        Intent intent = new Intent();

        switch (view.getId()) {
            // A tap on the switch does not act directly; the search check in
            // clickLayoutReadOptProgress comes first.
            case R.id.fl_power_switch:
                clickLayoutReadOptProgress();
                break;
            case R.id.tv_head_left:
                finish();
                break;
            case R.id.ll_item1:
                // Change password
                intent.setClass(this, ChangePwdActivity.class);
                this.startActivity(intent);
                break;
            case R.id.ll_item2:
                // Routing configuration page
                intent.setClass(this, ConnectRouterConfigActivity.class);
                this.startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void makeToast(String str) {
        // inform
        if (dia != null && dia.isShowing()) {
            dia.showToast(str);
        } else {
            Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
            View toastView = toast.getView();
            TextView textView = toastView.findViewById(android.R.id.message);
            textView.setTextColor(this.getResources().getColor(R.color.color_white));
            textView.setGravity(Gravity.CENTER);
            toastView.setBackgroundResource(R.drawable.toast_back);
            toast.setView(toastView);
            toast.show();
        }
    }

    /**
     * Reads two registers starting at 30209 and shows the router item when bit 12 or bit 9 of the
     * combined value is set, or when either DeviceConfig flag holds.
     */
    private void readChildDevice() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(30209, 2));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> response) {
                RegisterResult result = response.get(30209);
                // Status 1 is the success branch; a failed or missing result falls back on the two
                // DeviceConfig flags alone.
                if (result != null && result.getStatus() == 1) {
                    int isChildDeviceExist = ByteUtils.bytesToInt(result.getResponseBytes());
                    Logger2.info(TAG, "isChildDeviceExist" + isChildDeviceExist);
                    // Example: for 0x1200, (0x1200 >> 12) & 1 = 1 and (0x1200 >> 9) & 1 = 1, so
                    // both flags are true; for 0x0100 both are false.
                    boolean mbiExist = ((isChildDeviceExist >> 12) & 0x1) != 0;
                    boolean hbiExist = ((isChildDeviceExist >> 9) & 0x1) != 0;
                    if (mbiExist || hbiExist || DeviceConfig.hasFlagsEBit9() || DeviceConfig.hasFlagsEBit12()) {
                        llItem2.setVisibility(View.VISIBLE);
                    }
                } else {
                    Logger2.debug(TAG, "Init isChildDeviceExist Data failed!");
                    if (DeviceConfig.hasFlagsEBit9() || DeviceConfig.hasFlagsEBit12()) {
                        llItem2.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Asks RegisterReader whether a search is running; if it is, a toast refuses the switch,
     * otherwise the confirm dialog opens. The callback closes any progress dialog first.
     */
    public void clickLayoutReadOptProgress() {
        Logger2.info(TAG, "clickLayoutReadOptProgress");
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean Searchable) {
                Logger2.debug(TAG, "isSearch showChangeStatus:" + Searchable);
                SettingIndexActivity.this.closeProgressDialog();
                if (Searchable) {
                    Toast.makeText(SettingIndexActivity.this.context, SettingIndexActivity.this.context.getString(R.string.fh_opt_search_cannot_tip), Toast.LENGTH_SHORT).show();
                } else {
                    showChangeStatus();
                }
            }
        });
    }

    /**
     * Power switch
     */
    private void showChangeStatus() {
        // Refuses a new request while a power-on is still being confirmed, that is when actionCode
        // is 1 and the spinner is visible.
        if (actionCode == 1 && pbLoading.getVisibility() == View.VISIBLE) {
            makeToast(getString(R.string.pleasewait));
            return;
        }

        // Confirming leads to re-login; the message set below replaces the default text depending
        // on which icon is visible.
        AlertDialogBuilder build = DialogUtil.createTwoButtonDialog(this, getResources()
                .getString(R.string.open_close_inv), getResources().getString(R.string.dialog_open_inverter), "", "", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showReLogin();
            }
        });

        // The direction follows the visible icon: the off icon asks to power on, the on icon asks
        // to power off, and with the wait icon showing no dialog is shown.
        if (ivPowerOff.getVisibility() == View.VISIBLE) {
            build.setMessage(getResources().getString(R.string.dialog_open_inverter));
        } else if (ivPowerOn.getVisibility() == View.VISIBLE) {
            build.setMessage(getResources().getString(R.string.verify_close_inverter));
        } else {
            Logger2.debug(TAG, "Inverter power switch state error!");
            return;
        }
        build.show();
    }

    /**
     * Inverter power
     */
    public void inverterPowerOnRequest() {
        // Demo mode reports success at once; otherwise command 1009 is sent and its reply is
        // handled under action "20".
        if (SolarUtils.isDemoUser()) {
            Toast.makeText(this, R.string.inverter_open_success, Toast.LENGTH_SHORT).show();
            changeSwitch(2);
        } else {
            Intent intent = new Intent(this, ConnectService.class);
            // Set the action flag
            intent.putExtra("TAG", 1009);
            Logger2.info(TAG, "Try to boot");
            this.startService(intent);
        }
    }

    /**
     * Demo mode shows the off icon at once; otherwise command 1010 is sent and its reply is
     * handled under action "21".
     */
    public void inverterPowerOffRequest() {
        if (SolarUtils.isDemoUser()) {
            Toast.makeText(this, R.string.inverter_open_success, Toast.LENGTH_SHORT).show();
            changeSwitch(0);
        } else {
            Intent intent = new Intent(this, ConnectService.class);
            // Set the action flag
            intent.putExtra("TAG", 1010);
            Logger2.info(TAG, "Try to shut down");
            this.startService(intent);
        }
    }

    /**
     * Inverter status
     */
    public void inverterStateRequest() {
        // Command 1008 asks for one status read; its reply comes under action "19" and is read
        // according to actionCode.
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1008);
        Logger2.info(TAG, "Read status");
        this.startService(intent);
    }

    /**
     * Command 1059 is the periodic refresh; its reply under action "136" only updates the text and
     * icon and never changes actionCode.
     */
    private void updateStateRequest() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1059);
        Logger2.info(TAG, "Timing update of inverter status");
        this.startService(intent);
    }

    /**
     * Change switch state
     *
     * @param status 0: off; 1: waiting; 2: on
     */
    private void changeSwitch(int status) {
        // All three icons are hidden first, so exactly one shows afterwards for 0, 1 or 2; any
        // other value leaves none visible, and showChangeStatus then opens no dialog.
        ivPowerOff.setVisibility(View.GONE);
        ivPowerWait.setVisibility(View.GONE);
        ivPowerOn.setVisibility(View.GONE);

        switch (status) {
            case 2:
                ivPowerOn.setVisibility(View.VISIBLE);
                break;
            case 0:
                ivPowerOff.setVisibility(View.VISIBLE);
                break;
            case 1:
                ivPowerWait.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Initialize the broadcast receiver
     */
    private void initBroadcastReceiver() {
        receiver = new StatusBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Registers actions 19 to 22, 61 to 63 and 136; the receiver acts only on 19, 20, 21 and
        // 136, and the rest fall to its default branch.
        filter.addAction(String.valueOf(19));
        filter.addAction(String.valueOf(20));
        filter.addAction(String.valueOf(21));
        filter.addAction(String.valueOf(22));
        filter.addAction(String.valueOf(61));
        filter.addAction(String.valueOf(63));
        filter.addAction(String.valueOf(62));

        filter.addAction(String.valueOf(136));

        // Get a LocalBroadcastManager instance
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

    }

    /**
     * Return to the inverter state value
     *
     * @param value Inverter state
     */
    private int getInverterStateValue(byte[] value) {
        // Reads the reply bytes as an unsigned 16-bit value, so the result always lies in 0 to
        // 65535.
        return ByteUtils.bytesToUnsignedShort(value);
    }

    /**
     * Determine the state of the inverter
     *
     * @param inverterStatus
     * @return true: power on status; false: power off status
     */
    private boolean getInverterState(int inverterStatus) {
        // Only six codes count as on: 0x0200 to 0x0202 and 0x0401 to 0x0403. Any other value, such
        // as 0 or 0x0300, is treated as off.
        Logger2.info(TAG, "Inverter status============：" + inverterStatus);
        boolean inverterState;
        switch (inverterStatus) {
            case 0x0200:
            case 0x0201:
            case 0x0202:
                inverterState = true;
                break;
            case 0x0401:
            case 0x0402:
            case 0x0403:
                inverterState = true;
                break;
            default:
                inverterState = false;
                break;
        }
        return inverterState;
    }

    /**
     * State of the inverter
     */
    private boolean getInverterState() {
        // Returns whether the five-minute window is still open and, if it is, schedules the next
        // read 2 s later. Example: at 290 s after startTime it posts MSG_GET_STATUS and returns
        // true; at 300 s or later it posts nothing and returns false.
        boolean loop = (System.currentTimeMillis() - startTime) < READ_TIME;
        if (loop) {
            statusHandler.sendEmptyMessageDelayed(MSG_GET_STATUS, 2000);
            return true;
        }

        return false;
    }

    /**
     * Handling inverter status
     */
    private void handleInverterState(boolean inverterState, int inverterStateValue) {
        // The status text is refreshed on every reply, even while a power action is still waiting.
        String statusText = SolarUtils.getInverterStatusText(this, inverterStateValue);
        tvCurrentStatus.setText(getString(R.string.current_status) + statusText);

        Logger2.info(TAG, "handleInverterState :" + statusText + ":" + actionCode + ":" + inverterState);

        // actionCode decides how the on/off result is used: 0 shows it directly, 1 waits for on, 2
        // waits for off; each finished case posts the refresh chain again.
        switch (actionCode) {
            case 0:
                pbLoading.setVisibility(View.GONE);
                DialogUtil.dismissDialog(dialog);
                // POWER STATE
                if (inverterState) {
                    changeSwitch(2);
                } else {
                    changeSwitch(0);
                }
                // update power state every 10 s
                statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                break;
            case 1:
                if (inverterState) {
                    DialogUtil.dismissDialog(dialog);
                    pbLoading.setVisibility(View.GONE);
                    // Boot successfully
                    Logger2.info(TAG, "Boot successfully");
                    Toast.makeText(this, R.string.open_inverter_s, Toast.LENGTH_SHORT).show();
                    changeSwitch(2);
                    statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                } else {
                    // Increase the timer and read the status every 2s.
                    boolean loop = getInverterState();

                    // The window has closed with the inverter still off, so the power-on is
                    // reported as failed and the off icon is shown again.
                    if (!loop) {
                        pbLoading.setVisibility(View.GONE);
                        DialogUtil.dismissDialog(dialog);
                        Logger2.info(TAG, "Boot failure");
                        Toast.makeText(this, R.string.open_inverter_f, Toast.LENGTH_SHORT).show();
                        changeSwitch(0);
                        statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                    }
                }

                break;
            case 2:
                // Still on after an off command, so polling continues until the window closes, and
                // only then is the power-off reported as failed.
                if (inverterState) {
                    // Increase the timer and read the status every 2s.
                    boolean loop = getInverterState();

                    if (!loop) {
                        pbLoading.setVisibility(View.GONE);
                        DialogUtil.dismissDialog(dialog);
                        Logger2.info(TAG, "Shutdown failed");
                        Toast.makeText(this, R.string.close_inv_f, Toast.LENGTH_SHORT).show();
                        changeSwitch(2);
                        statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                    }

                } else {
                    // Off reached: the wait ends as a successful power-off.
                    pbLoading.setVisibility(View.GONE);
                    DialogUtil.dismissDialog(dialog);
                    // Shut down successfully
                    Logger2.info(TAG, "Shut down successfully");
                    Toast.makeText(this, R.string.close_inv_s, Toast.LENGTH_SHORT).show();
                    changeSwitch(0);
                    statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Stops all pending handler work and removes the receiver before the page goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending message stops both the 2 s polling and the 10 s refresh, so no
        // service request is sent after the page is gone.
        statusHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }


    public void showReLogin() {
        // FLAG_SECURE blocks screenshots and screen recording while the password is typed;
        // closeLogin and onSuccess clear it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        dia = new ReLoginDialog(context, new ReLoginDialog.OnLoginLister() {
            @Override
            public void startLogin() {
                // The loading dialog is stored in the base class's progressDialog, which onFailure
                // and onSuccess close.
                progressDialog = DialogUtil.showLoadingDialog(context);
            }

            @Override
            public void closeLogin() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }

            @Override
            public void onFailure() {
                closeProgressDialog();
            }

            @Override
            public void onSuccess() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                closeProgressDialog();
                // Only a successful re-login goes on to send the power command.
                dierciyanz();
            }
        });
        dia.showIt();
    }

    /**
     * Turn the switch after re login to confirm the password
     */
    public void dierciyanz() {
        // The direction comes from the icon: if off is visible, power on; otherwise power off. The
        // 10 s update is removed so its replies cannot overwrite the waiting icon.
        // handleInverterState, or the reply to a refused command, posts it again when the action
        // ends.
        pbLoading.setVisibility(View.VISIBLE);
        // Power-on also shows the please-wait message; both branches show the wait icon before the
        // command is sent.
        if (ivPowerOff.getVisibility() == View.VISIBLE) {
            changeSwitch(1);
            inverterPowerOnRequest();
            // If the operation takes long, the prompt shall be made
            makeToast(getString(R.string.pleasewait));
        }
        // off
        else {
            changeSwitch(1);
            inverterPowerOffRequest();
        }
        // Remove the status produced every 10 seconds
        statusHandler.removeMessages(MSG_UPDATE_STATUS);
    }

    /**
     * Local broadcasts are delivered on the main thread, so the branches below update views and
     * post handler messages directly.
     */
    private class StatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                // Inverter status read
                case "19": {
                    // Status read reply: a good reply goes through getInverterState(int) and
                    // handleInverterState, so actionCode decides the outcome.
                    ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if(response != null && response.isResolveOk()) {
                        byte[] value = response.getValue();
                        int inverterStateValue = getInverterStateValue(value);
                        boolean inverterState = getInverterState(inverterStateValue);
                        handleInverterState(inverterState, inverterStateValue);
                    } else {
                        // A failed read is retried every 2 s within the five-minute window; only
                        // after the window closes is the dialog dismissed with a read-failure
                        // toast, and the spinner and icon are left as they were.
                        if (!getInverterState()) {
                            DialogUtil.dismissDialog(dialog);
                            Toast.makeText(SettingIndexActivity.this, R.string.read_inverter_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                // Power-on command response
                case "20": {
                    WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");

                    // When the write fails, actionCode is left unchanged, the switch returns to
                    // off and the periodic update resumes.
                    if (response == null || !response.isResolveOk()) {
                        DialogUtil.dismissDialog(dialog);
                        Logger2.info(TAG, "Boot failure");
                        Toast.makeText(SettingIndexActivity.this, R.string.send_open_fail, Toast.LENGTH_SHORT).show();
                        pbLoading.setVisibility(View.GONE);
                        changeSwitch(0);
                        statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                    } else {
                        // Power-on accepted: actionCode becomes 1 with a fresh startTime, and the
                        // first status read is sent at once.
                        actionCode = 1;
                        startTime = System.currentTimeMillis();
                        inverterStateRequest();
                    }
                }
                break;
                // Power-off command response
                case "21": {
                    // If the power-off write fails, the on icon comes back and the refresh
                    // restarts; if it is accepted, polling starts 2 s later through handler
                    // message 20, which sets actionCode 2 and startTime.
                    WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");

                    if (response == null || !response.isResolveOk()) {
                        DialogUtil.dismissDialog(dialog);
                        Logger2.info(TAG, "Shutdown failed");
                        Toast.makeText(SettingIndexActivity.this, R.string.send_close_fail, Toast.LENGTH_SHORT).show();
                        pbLoading.setVisibility(View.GONE);
                        changeSwitch(2);
                        statusHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, TIME_TO_UPDATE);
                    } else {
                        // Query Status
                        statusHandler.sendEmptyMessageDelayed(20, 2000);
                    }
                }
                break;

                //Handle the response to the switch query
                case "136": {
                    ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    // A failed refresh read is ignored; the next attempt comes from the handler
                    // chain 10 s later.
                    if(response != null && response.isResolveOk()) {
                        byte[] value = response.getValue();
                        int inverterStateValue = getInverterStateValue(value);
                        String statusText = SolarUtils.getInverterStatusText(SettingIndexActivity.this, inverterStateValue);
                        tvCurrentStatus.setText(getString(R.string.current_status) + statusText);
                        boolean inverterState = getInverterState(inverterStateValue);
                        if (inverterState) {
                            changeSwitch(2);
                        } else {
                            changeSwitch(0);
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
    }
}
