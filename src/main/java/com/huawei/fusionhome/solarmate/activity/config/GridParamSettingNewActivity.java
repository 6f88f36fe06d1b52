/*
 * Runs the grid-parameter step of a guided start-up flow. It reads the inverter state and grid
 * settings through ConnectService, lets the user pick a grid code, and lets the user choose
 * between the phone clock and the device clock before moving on to self-checking. Each request to
 * the device is a startService call with an integer "TAG" code, and every reply comes back as a
 * local broadcast to one receiver that branches on the action and "REQ_TYPE". Two handlers drive
 * the clock: mHandler ticks the phone time each second while isMobileTime holds, and mTimeHandler
 * re-reads the device time. The receiver is registered in onResume and unregistered in onPause, so
 * replies sent while paused are not delivered.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.support.v4.content.LocalBroadcastManager;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.device.SelfCheckingActivity;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.utils.ImportCache;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.QuitDialogHelper;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GridParamSettingNewActivity extends GridParamBaseActivity implements View.OnClickListener{

    /**
     * Used both as the log tag and as the intent extra key that onCreate reads to choose the
     * step-number label.
     */
    public static final String TAG = "GridParamSettingNewActi";

    /**
     * The message code for mHandler's one-second clock tick.
     */
    private static final int UPDATE_TIME = 1;

    /**
     * True while the displayed time follows the phone clock. It becomes false only after a valid
     * device time has been shown, which stops mHandler from rescheduling itself.
     */
    private boolean isMobileTime = true;

    private ImageView ivTimeSwitch;//时间开关

    private TextView tvBottomLeft;

    private TextView tvBottomMid;

    private TextView tvBottomRight;

    private LinearLayout llOneKeyStartHead;

    private TextView tvHeadLeft;

    private TextView tvHeadMid;

    private TextView tvHeadRight;

    private TextView tvStepNumberOneKeyStart;

    private TextView tvStepDescOneKeyStart;

    /**
     * The inverter status taken from the reply with request type 19. It stays -1 if that reply is
     * missing or unresolved, and it is passed to SelfCheckingActivity as STATUS_CODE.
     */
    private int statusCode = -1;

    /**
     * Self-rescheduling tick: each UPDATE_TIME message redraws tvTime from
     * System.currentTimeMillis and posts the next tick 1000 ms later, but only while isMobileTime
     * is true. Setting it to false ends the loop after the current tick.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_TIME:
                    if (isMobileTime) {
                        tvTime.setText(SolarUtils.formatDateTimeWithSeconds(System.currentTimeMillis()));
                        mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * When true, the receiver drops device-time replies. The switch sets it to false just before
     * requesting the device time and back to true when returning to phone time.
     */
    private boolean mSystemTime = true;

    /**
     * Any message, whatever its what code, triggers a device-time read. Callers use code 0 so that
     * removeMessages(0) can cancel a pending read. The receiver requeues it after each good reply,
     * which gives roughly a one-second poll.
     */
    @SuppressLint("HandlerLeak")
    private Handler mTimeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            readTime();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager.getActivityManager().pushActivity(this);
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_grid_param_setting_new);
        mContext=this;

        tvTime = (TextView) findViewById(R.id.tv_time);
        ivTimeSwitch = (ImageView) findViewById(R.id.iv_timeswitch);
        ivTimeSwitch.setOnClickListener(this);
        ivTimeSwitch.setBackgroundResource(R.drawable.switch_on);
        // Fills the field immediately so it is never blank; the UPDATE_TIME message sent next
        // redraws it again straight away.
        tvTime.setText(SolarUtils.formatDateTimeWithSeconds(System.currentTimeMillis()));
        mHandler.sendEmptyMessage(UPDATE_TIME);

        voltageLevel = (TextView) findViewById(R.id.tv_voltage_level);
        frequencyLevel = (TextView) findViewById(R.id.tv_frequency_level);
        outputMode = (TextView) findViewById(R.id.tv_output_mode);

        llGridCode = (RelativeLayout) findViewById(R.id.ll_grid_code);
        llGridCode.setOnClickListener(this);
        tvGridCode = (TextView) findViewById(R.id.tv_grid_code);

        llOneKeyStartHead = (LinearLayout) findViewById(R.id.ll_one_key_start_head);
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadMid.setText(R.string.grid_setting_name);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setVisibility(View.INVISIBLE);
        tvStepNumberOneKeyStart = (TextView) findViewById(R.id.tv_step_number_one_key_start);//一键开机标题栏下的文字
        // An extra value of 1 shows the step-one label. Any other value, including the -1 default
        // for a missing extra, shows step two.
        if ((getIntent().getIntExtra(TAG, -1) == 1)){
            tvStepNumberOneKeyStart.setText(R.string.next_step_num_once);
        } else {
            tvStepNumberOneKeyStart.setText(R.string.next_step_num_two);
        }
        tvStepDescOneKeyStart = (TextView) findViewById(R.id.tv_step_desc_one_key_start);
        tvStepDescOneKeyStart.setText(R.string.tv_step2_title);
        llOneKeyStartHead.setVisibility(View.VISIBLE);

        tvHeadLeft.setText(R.string.back);
        // Replaces the grid_setting_name title that was set on the same view a few lines above.
        tvHeadMid.setText(R.string.one_key_open);
        tvBottomLeft = (TextView) findViewById(R.id.tv_bottm_left);
        tvBottomMid = (TextView) findViewById(R.id.tv_bottom_mid);
        tvBottomRight = (TextView) findViewById(R.id.tv_bottom_right);
        tvBottomLeft.setText(R.string.last_step);
        tvBottomLeft.setOnClickListener(this);
        tvBottomMid.setVisibility(View.INVISIBLE);
        tvBottomRight.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initReceiver();

        if (!SolarUtils.isDemoUser()) {
            showProgressDialog();
            inverterStateRequest();
        }

        if (!isMobileTime) {
            mTimeHandler.sendEmptyMessage(0);
        }

    }

    /**
     * 逆变器状态请求
     */
    public void inverterStateRequest() {
        // Request code 1008 is sent in the "TAG" extra. The call returns at once, and any answer
        // arrives later as a broadcast to receiver.
        Intent intent = new Intent(GridParamSettingNewActivity.this,
                ConnectService.class);
        intent.putExtra("TAG", 1008);
        Logger2.info(TAG, "读取逆变器状态");
        startService(intent);
    }

    /**
     * 读取时间
     */
    private void readTime() {
        // Request code 1045 with expert_read_type "invert_time"; the receiver handles the reply
        // under the invert_time action registered in initReceiver.
        Intent timeIntent = new Intent(context, ConnectService.class);
        timeIntent.putExtra("TAG", 1045);
        timeIntent.putExtra("expert_read_type", "invert_time");
        context.startService(timeIntent);
    }


    private void initReceiver() {
        // The actions are request-type numbers turned into strings, plus the literal err_ and
        // invert_time actions; for numeric actions the receiver picks its handling from the
        // REQ_TYPE extra.
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(24));
        filter.addAction(String.valueOf(26));
        filter.addAction(String.valueOf(28));
        filter.addAction(String.valueOf(30));
        filter.addAction(String.valueOf(25));
        filter.addAction(String.valueOf(27));
        filter.addAction(String.valueOf(29));
        filter.addAction(String.valueOf(31));
        filter.addAction(String.valueOf(85));
        filter.addAction(String.valueOf(86));
        filter.addAction(String.valueOf(19));
        filter.addAction("err_");

        filter.addAction("invert_time");
        // The service's replies arrive as local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {

            case R.id.ll_grid_code:
                // Once the user has chosen a grid code, later register replies of types 25, 27, 29
                // and 85 no longer overwrite the values on screen.
                ifHasSelect = true;
                intent = new Intent(this, ChooseRuleActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_timeswitch:
                // Switching to device time only requests a read here. isMobileTime and the icon
                // change in the receiver once a valid six-field reply arrives, and a bad reply
                // falls back to phone time.
                if (isMobileTime) {
                    mSystemTime = false;
                    showProgressDialog();
                    // Clears any queued read so only one poll chain runs.
                    mTimeHandler.removeMessages(0);
                    mTimeHandler.sendEmptyMessage(0);
                } else {
                    // Back to phone time. mSystemTime makes the receiver drop a device reply still
                    // in flight, and resending UPDATE_TIME restarts the tick that stopped when
                    // isMobileTime went false.
                    mSystemTime = true;
                    isMobileTime = true;
                    mTimeHandler.removeMessages(0);
                    ivTimeSwitch.setBackgroundResource(R.drawable.switch_on);
                    tvTime.setText(SolarUtils.formatDateTimeWithSeconds(System.currentTimeMillis()));
                    mHandler.sendEmptyMessage(UPDATE_TIME);
                }
                break;
            case R.id.tv_bottm_left:
                finish();
                break;
            case R.id.tv_bottom_right:
                // An empty grid code blocks the next step and shows a toast instead.
                if (tvGridCode.getText().toString().isEmpty()) {
                    Toast.makeText(mContext, getResources().getString(R.string.grid_standard_code), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Demo logins skip the device: the values go straight into the import cache, and
                // self-checking opens without a STATUS_CODE extra.
                if ("demo".equals(PreferencesUtils.getInstance().getString("shared_login"))) {
                    acquireArgs();
                    Toast.makeText(this, getResources().getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this, SelfCheckingActivity.class));
                } else {
                    showProgressDialog();
                    // The non-demo path continues in receiver, where only a successful reply of
                    // type 30 calls acquireArgs and opens SelfCheckingActivity.
                    configDevice();
                }
                break;
            case R.id.tv_head_left:
                //返回键
                QuitDialogHelper.showQuitDialog(this);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the on-screen values into the shared ImportConfig held by ImportCache. Empty voltage
     * or frequency text becomes 0, and any other text must be plain integer digits for
     * Integer.parseInt, so "230" gives 230.
     */
    private void acquireArgs() { ImportConfig settings = ImportCache.getInstance().getEntity();
        settings.setGridName(tvGridCode.getText().toString());// 电网合规
        String voltage = voltageLevel.getText().toString();
        settings.setVoltage(Integer.parseInt(TextUtils.isEmpty(voltage) ? "0" : voltage));// 电压等级
        String frequency = frequencyLevel.getText().toString();
        settings.setFrequency(Integer.parseInt(TextUtils.isEmpty(frequency) ? "0" : frequency));// 频率等级
        String time = tvTime.getText().toString();
        // tvTime is only ever written with SolarUtils.formatDateTimeWithSeconds in this class, and
        // parseDateTime turns that text back into milliseconds. An empty field falls back to the
        // current time.
        long longTime = TextUtils.isEmpty(time) ? System.currentTimeMillis() : SolarUtils.parseDateTime(time);
        settings.setTime(longTime);// 设置时间
        settings.setInputType(outputMode.getText().toString());// 输出模式
        }


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final int reqType = intent.getIntExtra("REQ_TYPE", -1);
            String action = intent.getAction();
            Logger2.error(TAG, "receiver action :" + action);
            // An error reply only closes the dialog; no message is shown and no state is reset.
            if ("err_".equals(action)) {
                closeProgressDialog();
                return;
            } else if (action.equals("invert_time")) {
                closeProgressDialog();
                // A time reply that arrives after the user has switched back to phone time is
                // dropped.
                if (mSystemTime) {
                    Logger2.error(TAG, "额外操作屏蔽");
                } else {
                    final ArrayList<String> result = intent
                            .getStringArrayListExtra("readExpertResult");
                    // Six fields are expected, in the order year, month, day, hour, minute,
                    // second. Any other count stops polling and returns to phone time, and the
                    // tick is restarted only if it had stopped.
                    if (result == null || result.size() != 6) {
                        mTimeHandler.removeMessages(0);
                        ivTimeSwitch.setBackgroundResource(R.drawable.switch_on);
                        if (!isMobileTime) {
                            isMobileTime = true;
                            mHandler.sendEmptyMessage(UPDATE_TIME);
                        }
                        return;
                    }
                    isMobileTime = false;
                    String month = result.get(1);
                    // Single-digit parts get a leading zero so the string matches the pattern
                    // below, so month "3" becomes "03" while "12" stays "12".
                    String m = month.length() == 1 ? "0" + month : month;
                    String day = result.get(2);
                    String d = day.length() == 1 ? "0" + day : day;
                    String hour = result.get(3);
                    String h = hour.length() == 1 ? "0" + hour : hour;
                    String min = result.get(4);
                    String n = min.length() == 1 ? "0" + min : min;
                    String sec = result.get(5);
                    String sc = sec.length() == 1 ? "0" + sec : sec;
                    String time = (result.get(0) + "/" + m + "/" + d + " " + h
                            + ":" + n + ":" + sc);
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                    // If parsing fails, longtime stays 0 and the display shows the formatted value
                    // of 0 ms.
                    long longtime = 0;
                    try {
                        longtime = sdf.parse(time).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    tvTime.setText(SolarUtils.formatDateTimeWithSeconds(longtime));
                    Logger2.info(TAG, "  tvTime.setText(time);" + time);
                    // The off icon marks device time. The next read is queued 1000 ms later, so
                    // the display refreshes about once per second plus the round trip.
                    ivTimeSwitch.setBackgroundResource(R.drawable.switch_off);
                    mTimeHandler.removeMessages(0);
                    mTimeHandler.sendEmptyMessageDelayed(0, 1000);
                }
            } else {
                // isSuccess stays false when the RESPONSE extra is missing.
                boolean isSuccess = false;
                Response response = (Response) intent
                        .getSerializableExtra("RESPONSE");
                if (response != null) {
                    isSuccess = response.isResolveOk();
                }
                // Odd types (19, 25, 27, 29, 85) read values back, and the even types plus 86
                // report on settings. Among those, only 30 and 86 act on success; the rest only
                // dismiss the dialog and toast on failure.
                switch (reqType) {
                    case 24:
                        if (!isSuccess) {
                            DialogUtil.dismissDialog(progressDialog);
                            Toast.makeText(
                                    GridParamSettingNewActivity.this,
                                    getResources().getString(
                                            R.string.voltage_setting_failure),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 27:
                        ReadSingleRegisterResponse freqGetRes = (ReadSingleRegisterResponse) response;
                        // Read values fill the screen only until the user picks a grid code, so a
                        // new choice is not overwritten by the device's current settings.
                        if (isSuccess && !ifHasSelect) {
                            frequencyLevel.setText(String.valueOf(ByteUtils
                                    .bytesToShort(freqGetRes.getValue())));
                        }
                        break;
                    case 28:
                        if (!isSuccess) {
                            DialogUtil.dismissDialog(progressDialog);
                            Toast.makeText(
                                    GridParamSettingNewActivity.this,
                                    getResources().getString(
                                            R.string.output_type),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 30:
                        if (!isSuccess) {
                            DialogUtil.dismissDialog(progressDialog);
                            Toast.makeText(
                                    GridParamSettingNewActivity.this,
                                    getResources().getString(
                                            R.string.time_setting_failure),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            DialogUtil.dismissDialog(progressDialog);
                            Toast.makeText(
                                    GridParamSettingNewActivity.this,
                                    getResources().getString(
                                            R.string.time_set_success),
                                    Toast.LENGTH_SHORT).show();

                            // Only this successful reply to the time setting saves the screen
                            // values and opens self-checking with statusCode, which is still -1 if
                            // the status read failed.
                            acquireArgs();
                            Intent intent2 = new Intent(
                                    GridParamSettingNewActivity.this,
                                    SelfCheckingActivity.class);
                            intent2.putExtra("STATUS_CODE",statusCode);
                            startActivity(intent2);
                        }
                        break;
                    case 86:
                        if (!isSuccess) {
                            DialogUtil.dismissDialog(progressDialog);
                            Toast.makeText(GridParamSettingNewActivity.this,
                                    getString(R.string.power_grid_failed),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Records the moment the grid setting last succeeded, in milliseconds.
                            PreferencesUtils.getInstance().putLong2(
                                    "last_modify_grid_time",
                                    System.currentTimeMillis());
                        }
                        break;
                    case 19:
                        // The status word goes into statusCode only on a resolved reply, but
                        // readGrid is called either way, so the grid reads always follow the
                        // status reply.
                        ReadSingleRegisterResponse timeRes = (ReadSingleRegisterResponse) intent
                                .getSerializableExtra("RESPONSE");
                        if (timeRes != null && timeRes.isResolveOk()) {
                            byte[] array = timeRes.getValue();
                             statusCode = ByteUtils.bytesToInt(array);
                        }
                        readGrid();
                        break;
                    case 25:
                        ReadSingleRegisterResponse response1 = (ReadSingleRegisterResponse) response;
                        if (isSuccess && !ifHasSelect) {
                            voltageLevel.setText(String.valueOf(ByteUtils
                                    .bytesToShort(response1.getValue())));
                        }
                        break;
                    case 29:
                        // This type closes the progress dialog on every outcome, not only on
                        // failure.
                        DialogUtil.dismissDialog(progressDialog);
                        ReadSingleRegisterResponse response2 = (ReadSingleRegisterResponse) response;
                        if (isSuccess && !ifHasSelect) {
                            int code = ByteUtils.bytesToInt(response2.getValue());
                            setOutputMode(code);
                        }
                        break;
                    case 85:
                        ReadSingleRegisterResponse response3 = (ReadSingleRegisterResponse) response;
                        if (isSuccess && !ifHasSelect) {
                            int code = ByteUtils.bytesToInt(response3.getValue());
                            // Like the other reads, the numeric code is applied through a helper
                            // only on success and only before a user choice.
                            setCountryEleCode(code);
                        }
                        break;
                    case 26:
                        if (!isSuccess) {
                            DialogUtil.dismissDialog(progressDialog);
                            Toast.makeText(
                                    GridParamSettingNewActivity.this,
                                    getResources().getString(
                                            R.string.frequency_setting_failure),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }

    };

    @Override
    protected void onPause() {
        super.onPause();
        mTimeHandler.removeMessages(0);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getActivityManager().popActivity(this);
        mHandler.removeMessages(UPDATE_TIME);

    }


}
