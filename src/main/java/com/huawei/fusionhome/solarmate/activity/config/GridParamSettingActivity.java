/*
 * Grid-parameter setting screen: on create and resume it asks ConnectService for the grid settings
 * and the device clock, then shows the replies that arrive as broadcasts. The broadcast receiver
 * is the single path back. Read replies fill the voltage, frequency, output mode and grid standard
 * labels unless the user has already chosen a standard, and write replies report the failure or
 * success of configDevice. Two handlers drive the time label: mHandler ticks once a second from
 * the phone clock while phone time is on, and mTimeHandler re-reads the device clock, rescheduled
 * by each good device time reply. The time switch moves between these modes, and mSystemTime tells
 * late device replies to be ignored.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.c;
import com.huawei.fusionhome.solarmate.d.d.aa;
import com.huawei.fusionhome.solarmate.d.d.ac;
import com.huawei.fusionhome.solarmate.h.a.a;
import com.huawei.fusionhome.solarmate.i.h;
import com.huawei.fusionhome.solarmate.i.l;
import com.huawei.fusionhome.solarmate.i.o;
import com.huawei.fusionhome.solarmate.i.s;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GridParamSettingActivity extends GridParamBaseActivity implements View.OnClickListener {
    private LinearLayout llOutputMode;


    private TextView tvHeadLeft;
    private TextView tvHeadMid;
    private TextView tvHeadRight;
    /**
     * True while the time label follows the phone clock; it starts false, so the first UPDATE_TIME
     * sent from onCreate does nothing until the switch turns it on.
     */
    private boolean isMobilePhoneTime;

    private static final String TAG = "GridParamSettingActivit";
    private ImageView ivTimeSwitch;
    private Button btnStartConfig;
    private Dialog progressDialog;

    private static final int UPDATE_TIME = 1;
    /**
     * 定时将界面的时间刷新
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reposts itself every 1000 ms only while isMobilePhoneTime holds, so setting that
            // flag false ends the loop at the next tick; onDestroy removes any pending tick.
            switch (msg.what) {
                case UPDATE_TIME:
                    if (isMobilePhoneTime) {
                        timeVal++;
                        tvTime.setText(s.i(System.currentTimeMillis()));
                        this.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
                    }
                    break;
            }
        }
    };
    /**
     * True after the user switches to phone time; it makes the receiver drop device time replies
     * that are still in flight.
     */
    private boolean mSystemTime = false;
    // 每次收到消息都重新读取设备时间
    private Handler mTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message starts a device time read. The receiver reposts message 0 one second
            // after each good reply, which gives a one-second poll while device time is shown;
            // onPause removes it and onResume restarts it.
            readTime();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_grid_param_setting);
        mContext = this;
        tvTime = (TextView) findViewById(R.id.tv_time);

        ivTimeSwitch = (ImageView) findViewById(R.id.iv_timeswitch);
        ivTimeSwitch.setOnClickListener(this);
        ivTimeSwitch.setBackgroundResource(R.drawable.switch_off);
        // timeVal holds seconds, so it is widened with 1000L before scaling to milliseconds, which
        // keeps the product from overflowing int.
        tvTime.setText(s.i(timeVal * 1000L));
        mHandler.sendEmptyMessage(UPDATE_TIME);
        voltageLevel = (TextView) findViewById(R.id.tv_voltage_level);
        frequencyLevel = (TextView) findViewById(R.id.tv_frequency_level);

        outputMode = (TextView) findViewById(R.id.tv_output_mode);
        llOutputMode = (LinearLayout) findViewById(R.id.ll_output_mode);
        llOutputMode.setOnClickListener(this);
        llGridCode = (RelativeLayout) findViewById(R.id.ll_grid_code);
        tvGridCode = (TextView) findViewById(R.id.tv_grid_code);
        llGridCode.setOnClickListener(this);

        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setTextColor(getResources().getColor(R.color.red));
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadMid.setText(R.string.grid_setting_name);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setText(R.string.expert_type);
        tvHeadRight.setTextColor(getResources().getColor(R.color.red));
        tvHeadRight.setOnClickListener(this);
        btnStartConfig = (Button) findViewById(R.id.btn_start_config);
        btnStartConfig.setOnClickListener(this);

        // The receiver is registered before the first read so the reply to readTime can be caught.
        initReceiver();

        showProgressDialog();
        readTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        a.c(TAG, "进入并网参数配置页面");
        // Skips the grid read after the user has picked a standard, so returning from the chooser
        // keeps the chosen values.
        if (!ifHasSelect) {
            readGrid();
        }
        if (!isMobilePhoneTime){
            mTimeHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTimeHandler.removeMessages(0);
        a.c(TAG, "离开并网参数配置页面");
    }

    /**
     * 初始化广播
     */
    private void initReceiver() {
        // Listens for the numeric action codes the replies use, plus the serial error, generic
        // error and device time actions; the receiver's switch decides what each one means.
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
        filter.addAction(String.valueOf(139));
        filter.addAction("readSeriaErr");
        filter.addAction("err_");
        filter.addAction("invert_time");
        // Only senders holding this permission can deliver these actions; the registration lasts
        // until onDestroy.
        registerReceiver(receiver, filter,"com.pinnet.solar.permission.BROADCAST",null);

    }

    /**
     * 读取电网时间
     */
    private void readTime() {
        a.a(TAG,  "readTime --- ");
        SolarApplication.e().a(false);
        Intent intent = new Intent(context, ConnectService.class);
        // Request 1045 with expert_read_type invert_time; the device time reply is taken from the
        // invert_time action in the receiver.
        intent.putExtra("TAG", 1045);
        intent.putExtra("expert_read_type", "invert_time");
        context.startService(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_config:
                // An empty grid code label means no standard was loaded or chosen, so nothing is
                // sent.
                if (tvGridCode.getText().toString().isEmpty()) {
                    Toast.makeText(mContext, R.string.new_gridparamsettingactivity_select_stander, Toast.LENGTH_SHORT).show();
                    return;
                }
                if ("demo".equals(o.a().a("shared_login"))) {//demo账号不允许写设备参数
                    Toast.makeText(this, R.string.new_gridparamsetting_setting_success, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The write starts only after the user confirms. progressDialog is assigned from
                // h.b here, and the receiver's result cases later pass it to h.a.
                h.a(this, getString(R.string.tip_title),
                        getString(R.string.sure_to_send_power_grid), "", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressDialog = h.b(mContext);
                                configDevice();
                            }
                        });
                break;
            case R.id.ll_grid_code:
                // Set before the chooser opens, so even if the chooser returns without a result,
                // onResume skips readGrid and read replies no longer change the labels.
                ifHasSelect = true;
                Intent intent = new Intent(this, ChooseRuleActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_timeswitch:
                // Turning phone time off clears mSystemTime so device replies count again, then
                // starts an immediate device read. isMobilePhoneTime stays true until a good
                // device reply clears it, which also ends the mHandler loop.
                if (isMobilePhoneTime) {
                    mSystemTime = false;
                    showProgressDialog();
                    mTimeHandler.removeMessages(0);
                    mTimeHandler.sendEmptyMessage(0);
                    a.c(TAG, " readTime()");
                } else {
                    // Turning phone time on cancels the device poll and restarts the one-second
                    // phone clock loop.
                    mSystemTime = true;
                    mTimeHandler.removeMessages(0);
                    ivTimeSwitch.setBackgroundResource(R.drawable.switch_on);
                    isMobilePhoneTime = true;
                    a.c(TAG, "readTime()ivTimeSwitch.setBackgroundResource(R.drawable.switch_on);");
                    mHandler.sendEmptyMessage(UPDATE_TIME);
                }
                break;

            case R.id.tv_head_right:
                Intent intentExpert = new Intent(this, ExpertConfigNewActivity.class);
                intentExpert.putExtra("CONFIG_GRID_CODE", powerGridCode);
                // Cleared so that returning from the expert screen makes onResume read the grid
                // settings again.
                ifHasSelect = false;
                startActivity(intentExpert);
                break;

            case R.id.tv_head_left:
                finish();
                break;
        }
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            a.a(TAG, "receiver action :" + action);
            // A generic error only closes the progress dialog and skips all other handling.
            if ("err_".equals(action)) {
                closeProgressDialog();
            } else {
                // After this block, invert_time continues to the action switch below, which has no
                // case for it, so only this block acts on it.
                if (action.equals("invert_time")) {
                    closeProgressDialog();
                    // Set when the user switched to phone time while a read was pending; the stale
                    // reply must not overwrite the phone time or restart the poll.
                    if (mSystemTime) {
                        a.a(TAG, "额外操作屏蔽");
                        return;
                    }
                    ArrayList<String> readExpertResult = intent.getStringArrayListExtra("readExpertResult");
                    // Six parts are expected, in the order year, month, day, hour, minute, second,
                    // to match the yyyy/MM/dd HH:mm:ss pattern. Single digits get a leading zero,
                    // so month 5 and minute 12 become 05 and 12 before parsing.
                    if (readExpertResult != null && readExpertResult.size() == 6) {
                        isMobilePhoneTime = false;
                        String str1 = readExpertResult.get(1);
                        String str2 = str1.length() == 1 ? "0" + str1 : str1;
                        String str3 = readExpertResult.get(2);
                        String str4 = str3.length() == 1 ? "0" + str3 : str3;
                        String str5 = readExpertResult.get(3);
                        String str6 = str5.length() == 1 ? "0" + str5 : str5;
                        String str7 = readExpertResult.get(4);
                        String str8 = str7.length() == 1 ? "0" +str7 : str7;
                        String str9 = readExpertResult.get(5);
                        String str10 = str9.length() == 1 ? "0" + str9 : str9;
                        String time = readExpertResult.get(0) + "/" + str2 + "/" + str4 + " " + str6 + ":" + str8 + ":" + str10;
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                        // If parsing fails, timeDate stays 0 and the label is set from that value.
                        long timeDate = 0;
                        try {
                            timeDate = format.parse(time).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        tvTime.setText(s.i(timeDate));
                        a.c(TAG, "  tvTime.setText(time);" + time);
                        ivTimeSwitch.setBackgroundResource(R.drawable.switch_off);
                        mTimeHandler.removeMessages(0);
                        // Schedules the next device read one second later, so the poll continues
                        // only while replies keep arriving well formed.
                        mTimeHandler.sendEmptyMessageDelayed(0, 1000);

                    } else {
                        // A missing or wrongly sized reply stops the poll and sets the switch
                        // image to on; the mode flags are not changed here.
                        mTimeHandler.removeMessages(0);
                        ivTimeSwitch.setBackgroundResource(R.drawable.switch_on);
                    }

                }
                ac response = (ac) intent.getSerializableExtra("RESPONSE");

                // A missing RESPONSE extra counts as failure, so the read cases below never call
                // b() on a null reply.
                boolean result;
                if (response == null) {
                    result = false;
                } else {
                    result = response.h();
                }
                switch (intent.getAction()) {
                    // Write cases 24, 26 and 28 act only on failure; overall success is reported
                    // only when the time write in case 30 succeeds.
                    case "24"://写入电压
                        if (!result) {
                            h.a(progressDialog);
                            a.c(TAG, "电压配置失败");
                            Toast.makeText(GridParamSettingActivity.this, R.string.new_gridparamsetting_voltage_failed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "26"://写入频率
                        if (!result) {
                            h.a(progressDialog);
                            a.c(TAG, "频率配置失败");
                            Toast.makeText(GridParamSettingActivity.this, R.string.new_gridparamsetting_frequency_failed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "28"://写入变压器
                        if (!result) {
                            h.a(progressDialog);
                            a.c(TAG, "输出方式配置失败");
                            Toast.makeText(GridParamSettingActivity.this, R.string.new_gridparamsetting_inputtype_failed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "30"://写入时间
                        if (!result) {
                            h.a(progressDialog);
                            a.c(TAG, "时间配置失败");
                            Toast.makeText(GridParamSettingActivity.this, R.string.new_gridparamsetting_time_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            a.c(TAG, "电网参数配置成功");
                            h.a(progressDialog);
                            Toast.makeText(GridParamSettingActivity.this, R.string.new_gridparamsetting_param_success, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "25"://读取电压
                    {
                        aa readResult = (aa) response;
                        // Read replies are ignored once the user has chosen a standard, so device
                        // values never replace a selection.
                        if (!ifHasSelect) {
                            if (result) {
                                voltageLevel.setText(String.valueOf(l.e(readResult.b())));
                            }
                        }
                        break;
                    }
                    case "27"://读取频率
                    {
                        aa readResult = (aa) response;
                        if (!ifHasSelect) {
                            if (result) {
                                frequencyLevel.setText(String.valueOf(l.e(readResult.b())));
                            }
                        }
                        break;
                    }
                    case "29"://读取变压器
                    {
                        // This read case passes the dialog to h.a whatever the outcome.
                        h.a(progressDialog);
                        aa readResult = (aa) response;
                        if (!ifHasSelect) {
                            if (result) {
                                int typeCode = l.d(readResult.b());
                                // The decoded code is stored as inputType first. setOutputMode
                                // then turns 0 to 2 into 2 and leaves 3, 4 and unknown codes as
                                // read.
                                inputType = typeCode;
                                setOutputMode(typeCode);
                            }
                        }
                        break;
                    }
                    case "85"://读取电网规则
                    {
                        aa readResult = (aa) response;
                        if (!ifHasSelect) {
                            if (result) {
                                int stdEleCode = l.d(readResult.b());
                                // The decoded code selects the grid standard by id, which updates
                                // countryCode and the grid code label.
                                setCountryEleCode(stdEleCode);
                            }
                        }
                        break;
                    }
                    case "86"://写入电网规则
                        if (!result) {
                            h.a(progressDialog);
                            a.c(TAG, "国家电网标准码设置失败");
                            Toast.makeText(GridParamSettingActivity.this, R.string.power_grid_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            // Only a successful standard write records the current time under
                            // last_modify_grid_time.
                            o.a().a("last_modify_grid_time", System.currentTimeMillis());
                        }
                        break;
                    case "139"://密钥
                        h.a(progressDialog);
                        // The keyResults byte array is passed through s.a to c.a().b.
                        byte[] keyResult = intent.getByteArrayExtra("keyResults");
                        c.a().b(s.a(keyResult));
                        break;
                    case "readSeriaErr":
                        h.a(progressDialog);
                        // Html.fromHtml followed by toString turns the resource's markup into
                        // plain text for the dialog.
                        String readFailerTips = Html.fromHtml(getResources().getString(R.string.subnet_err_tips)).toString();
                        h.b(GridParamSettingActivity.this, readFailerTips, getString(R.string.make_sure), true,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // On confirmation, a new ConnectService intent is passed
                                        // to s.a together with this activity.
                                        Intent mIntent = new Intent(GridParamSettingActivity.this, ConnectService.class);
                                        s.a(GridParamSettingActivity.this, mIntent);
                                    }
                                }).b();
                        break;
                }
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. mTimeHandler messages were already removed in
        // onPause, and mHandler ticks are removed here.
        unregisterReceiver(receiver);
        mHandler.removeMessages(UPDATE_TIME);
    }

}
