/*
 * Runs the energy-storage step of a setup flow. It shows the storage unit's parameters, which it
 * reads through ConnectService, lets the user edit them, and writes them back as register
 * requests. Each exchange starts as an Intent to ConnectService carrying a TAG: 1042 or 1033 for
 * reads, and 1026 plus a REQ_TYPE for writes. CnReceiver takes the matching local broadcasts and
 * passes them to handleReceiver, which updates shared state (cnExist, the power limits, the rated
 * powers and mVal) that the click handlers and validators read later. After a successful write,
 * two delayed runnables refresh the status row and close the loading dialog, and
 * SelfCheckingActivity opens once per resume. Machines that AppConfig.isChineseMachine accepts
 * skip this screen entirely.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.device.SelfCheckingActivity;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.QuitDialogHelper;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GridSetCnActivity extends GridParamBaseActivity implements View.OnClickListener {
    public static final String TAG = "GridParamSettingNewActi";
    /**
     * Address taken from the "codeadress" extra. 0 means none was given; the commit refuses both 0
     * and an entered address equal to this one.
     */
    private int lastdbcode = 0;
    private LinearLayout llOneKeyStartHead;
    private TextView tvHeadLeft, tvHeadMid, tvHeadRight;
    private TextView tvBottomLeft, tvBottomMid, tvBottomRight;
    private TextView tvStepNumberOneKeyStart, tvStepDescOneKeyStart;
    private TextView powerRange;
    private Spinner inOutSpinner, spinner;
    private TextView tvItem1, tvItem2;
    private ScrollView scrollView;
    private ImageView imageView;
    private CnReceiver cnReceiver;
    private TextView btCommit;
    private Dialog loadingDialog;
    private View coverView;
    private EditText etForcePower, etForceTime;
    private EditText etItem1Result;
    /**
     * Set when a configuration write succeeds or when the "88" read returns a nonzero model, and
     * cleared by the "101" reply. It gates the status row, the four extra storage registers in a
     * commit, and the handling of "90", "91" and "bat_status".
     */
    private boolean cnExist = false;
    /**
     * Power limits as text from the "bat_ele_in_power" and "bat_ele_out_power" replies.
     * batOutPower is stored negated, so the two form the range that powerRange shows and
     * checkPowerRange enforces.
     */
    private String batInPower, batOutPower;
    /**
     * Shared batch that each commit rebuilds and writeSerialRegister(int) sends. It is cleared
     * first so the previous commit's requests are not sent again.
     */
    private List<RegisterRequest> requestParams = new ArrayList<RegisterRequest>();
    private int mAddr;
    /**
     * Raw strings from the "pmax_pmax", "chuneng_chongdiangonglv" and "chuneng_fangdiangonglv"
     * replies, which the value1 and value2 dialogs divide by 1000. While a needed one is still
     * null, tapping that field does nothing.
     */
    private String mPmax, edingChongDian, edingFangDian;
    private TextView value1, value2, value3, value4;
    //用于注册的存储
    private RegisterAddress registerAddress = RegisterAddress.getInstance();
    private ImageView powerSb, iv_status;
    /**
     * Target switch state chosen when the switch is tapped: 1 turns it on, 0 turns it off. The
     * "102" reply reads this field to redraw the switch, so it must not change between the write
     * and its reply.
     */
    private int powerStatus = 0;
    private int statusCode = -1;
    /**
     * Keeps SelfCheckingActivity from starting more than once per resume; onResume resets it.
     */
    private boolean selfCheckingActivityisstart = false;
    private boolean mIschineseMachine = false;
    private Handler mHandler = new Handler();
    /**
     * Last storage status code from a "bat_status" reply, read later by both runnables.
     */
    private String mVal = "";
    /**
     * Posted 3 seconds after a status reply or a successful commit, to redraw the status row from
     * mVal.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            setStatus(mVal);
        }
    };
    private Handler handler = new Handler();
    /**
     * Posted 5 seconds after a successful commit. It always closes the loading dialog. When
     * storage exists, it warns on status "0" and clears isShow, so later power and cut-off replies
     * stop overwriting the fields.
     */
    private Runnable testRunable = new Runnable() {

        @Override
        public void run() {
            if (cnExist) {
                if (mVal.equals("0")) {
                    Toast.makeText(GridSetCnActivity.this, R.string.status_break_down, Toast.LENGTH_SHORT).show();
                }
                isShow = false;
                handler.removeCallbacks(testRunable);
            }


            closeLoading();
        }
    };
    private TextView tv_function_title;
    /**
     * Set by readRegister. While true, power and cut-off replies fill the fields, and a successful
     * commit shows status_success instead of cn_success_tip.
     */
    private boolean isShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String machine_name = AppConfig.getMachineName();
        Logger2.info(TAG, "machineNameById" + machine_name);

        // When AppConfig.isChineseMachine accepts the machine name, this screen only forwards STATUS_CODE to
        // SelfCheckingActivity and finishes. It returns before any layout is inflated, so no code
        // below may run for such machines.
        if (machine_name != null) {
            mIschineseMachine = AppConfig.isChineseMachine(machine_name);
            if (mIschineseMachine) {
                statusCode = getIntent().getIntExtra("STATUS_CODE", -1);
                Intent data = new Intent(GridSetCnActivity.this, SelfCheckingActivity.class);
                data.putExtra("fromActivity", "GridSetCnActivity");
                data.putExtra("STATUS_CODE", statusCode);
                startActivity(data);
                finish();
                return;
            }
        }

        ActivityManager.getActivityManager().pushActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_grid_param_setting_cn);
        tvStepNumberOneKeyStart = (TextView) findViewById(R.id.tv_step_number_one_key_start);
        tvStepNumberOneKeyStart.setText(R.string.next_step_num_four);
        tvStepDescOneKeyStart = (TextView) findViewById(R.id.tv_step_desc_one_key_start);
        tvStepDescOneKeyStart.setText(R.string.new_add_db);
        loadingDialog = DialogUtil.createLoadingDialog(this, false);
        mContext = this;
        // A missing "codeadress" extra leaves 0, which the commit button rejects.
        lastdbcode = getIntent().getIntExtra("codeadress", 0);
        tvStepDescOneKeyStart.setText(R.string.new_add_cn);

        llOneKeyStartHead = (LinearLayout) findViewById(R.id.ll_one_key_start_head);
        llOneKeyStartHead.setVisibility(View.VISIBLE);
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);

        tvHeadMid.setText(R.string.grid_setting_name);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setVisibility(View.INVISIBLE);
        tvHeadLeft.setText(R.string.back);
        tvHeadMid.setText(R.string.one_key_open);
        tvBottomLeft = (TextView) findViewById(R.id.tv_bottm_left);
        tvBottomMid = (TextView) findViewById(R.id.tv_bottom_mid);
        tvBottomRight = (TextView) findViewById(R.id.tv_bottom_right);
        tvBottomLeft.setText(R.string.last_step);
        tvBottomLeft.setOnClickListener(this);
        tvBottomMid.setVisibility(View.INVISIBLE);

        tvBottomRight.setOnClickListener(this);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Touching the scroll area hides the soft keyboard for whichever view has focus, then
        // passes the event to the activity's own onTouchEvent.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View localView = getCurrentFocus();
                if (localView != null) {
                    inputMethodManager.hideSoftInputFromWindow(localView.getWindowToken(), 0);
                }
                return onTouchEvent(event);
            }
        });
        // initAddDevice runs first, so the views that replies fill are already looked up when
        // initCNReceiver sends its read request.
        initAddDevice();
        initCNReceiver();
    }

    private void initAddDevice() {
        String[] energyStorageType = getResources().getStringArray(R.array.energy_storage_type);
        final List<String> deviceTypes = new ArrayList<String>(Arrays.asList(energyStorageType));

        String[] inOut = getResources().getStringArray(R.array.in_out);
        final List<String> inOutList = new ArrayList<String>(Arrays.asList(inOut));
        tvItem1 = (TextView) findViewById(R.id.tv_item1_name);
        tvItem2 = (TextView) findViewById(R.id.tv_item2_name);
        imageView = (ImageView) findViewById(R.id.iv_function_image);
        spinner = (Spinner) findViewById(R.id.function_list);
        // Spinner positions follow the energy_storage_type array; the "88" reply selects position
        // model − 1.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, deviceTypes);
        spinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // btCommit is the same view as tvBottomRight, so this listener replaces the one set in
        // onCreate with the same handler.
        btCommit = (TextView) findViewById(R.id.tv_bottom_right);
        coverView = findViewById(R.id.cover_view);
        powerSb = (ImageView) findViewById(R.id.bat_power_sb);
        etItem1Result = (EditText) findViewById(R.id.et_item1_result);
        // Pre-filled address 15, which the commit later checks against the range 1 to 247.
        etItem1Result.setText("15");

        value1 = (TextView) findViewById(R.id.value1);
        value2 = (TextView) findViewById(R.id.value2);
        value3 = (TextView) findViewById(R.id.value3);
        value4 = (TextView) findViewById(R.id.value4);
        iv_status = (ImageView) findViewById(R.id.iv_status); //联机图标
        tv_function_title = (TextView) findViewById(R.id.tv_function_title); //联机状态

        value1.setOnClickListener(this);
        value2.setOnClickListener(this);
        value3.setOnClickListener(this);
        value4.setOnClickListener(this);

        // These two fields are filled by the "bat_power" and "bat_ele_time" replies and checked by
        // checkPowerRange and checkTimeRange before a commit.
        etForcePower = (EditText) findViewById(R.id.et_force_charge);
        etForceTime = (EditText) findViewById(R.id.et_force_time);

        btCommit.setOnClickListener(this);

        powerRange = (TextView) findViewById(R.id.power_range);

        // The cover view's visibility doubles as the switch state, with GONE meaning on. A tap
        // while it is on asks to turn off (powerStatus 0); otherwise it asks to turn on
        // (powerStatus 1).
        powerSb.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                String dialogMessage = "";
                if (coverView.getVisibility() == View.GONE) {
                    dialogMessage = getString(R.string.cn_tips_close_ele);
                    powerStatus = 0;
                } else {
                    dialogMessage = getString(R.string.cn_tips_open_ele);
                    powerStatus = 1;
                }
                DialogUtil.createTwoButtonDialog(GridSetCnActivity.this, "", dialogMessage, "", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the confirm button writes. One register at signal 97's minimum
                        // address receives powerStatus, sent with REQ_TYPE 102, the same value as
                        // the action handled in case 10 of handleReceiver.
                        showLoading();
                        List<RegisterRequest> list = new ArrayList<RegisterRequest>();
                        list.add(new RegisterRequest(registerAddress.getSignal(97).getMinValue(), 1, ByteUtils.intToBytes(powerStatus)));
                        writeSerialRegister(102, list);
                    }
                });
            }
        });
    }

    /**
     * Sends the given list rather than requestParams. Otherwise it is the same as
     * writeSerialRegister(int): TAG 1026, with the request type as REQ_TYPE.
     */
    private void writeSerialRegister(int requestType, List<RegisterRequest> list_to_write) {
        Intent forceIntent = new Intent(this, ConnectService.class);
        forceIntent.putExtra("mapValues", (Serializable) list_to_write);
        forceIntent.putExtra("TAG", 1026);
        forceIntent.putExtra("REQ_TYPE", requestType);
        Logger2.info(TAG, "发送添加储能相关信息");
        startService(forceIntent);
    }

    /**
     * Cancels the queued status redraw and the 5-second timeout. It runs before every click and
     * before the timers are rescheduled after a commit, so earlier timers do not also fire.
     */
    private void removeAllTask() {

        if (handler != null) {
            handler.removeCallbacks(testRunable);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Maps the status code to an icon, a text and a colour, but only while storage exists. A null
     * code or missing storage hides the row instead.
     */
    private void setStatus(String value) {
        if (value != null && cnExist) {
            switch (value) {
                case "0":
                    //离线
                    iv_status.setImageResource(R.drawable.status_offline);
                    tv_function_title.setText(R.string.offline);
                    tv_function_title.setTextColor(Color.GRAY);
                    break;
                case "3":
                    //故障
                    tv_function_title.setText(R.string.guzhang);
                    tv_function_title.setTextColor(Color.RED);
                    iv_status.setImageResource(R.drawable.status_break_down);
                    break;
                case "4":
                    //休眠
                    tv_function_title.setText(R.string.xiumian);
                    tv_function_title.setTextColor(Color.BLACK);
                    iv_status.setImageResource(R.drawable.status_other);
                    break;
                case "2":
                    //运行
                    tv_function_title.setText(R.string.running);
                    tv_function_title.setTextColor(Color.GREEN);
                    iv_status.setImageResource(R.drawable.status_online);
                    break;
                case "1":
                    iv_status.setImageResource(R.drawable.status_other);
                    tv_function_title.setText(R.string.wait); //值未确定，需要等待查询完成
                    tv_function_title.setTextColor(Color.BLACK);
                    break;
                default:
                    break;
            }
            // A code not listed above keeps the previous icon and text, but the row still becomes
            // visible and the loading dialog closes.
            tv_function_title.setVisibility(View.VISIBLE);
            iv_status.setVisibility(View.VISIBLE);
            closeLoading();
        } else {
            tv_function_title.setVisibility(View.GONE);
            iv_status.setVisibility(View.GONE);
        }

    }

    /**
     * isShow is set before the read, so the replies it triggers may fill the fields. TAG 1042
     * tells ConnectService which request this is.
     */
    private void readRegister() {

        Intent forceIntent = new Intent(this, ConnectService.class);
        forceIntent.putExtra("TAG", 1042);
        Logger2.info(TAG, "发送读取储能相关信息");
        isShow = true;
        startService(forceIntent);
    }

    /**
     * The guard makes repeated calls harmless; onResume and the commit may both call this while
     * the dialog is already up.
     */
    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void closeLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        // Every click first cancels the queued status redraw and timeout, even a click that then
        // does nothing.
        removeAllTask();
        switch (v.getId()) {
            case R.id.tv_bottm_left:
                finish();
                break;
            case R.id.tv_head_left:
                QuitDialogHelper.showQuitDialog(this);
                break;
            case R.id.value1:
                // 充电功率
                if (mPmax == null || edingChongDian == null) {
                    break;
                }
                // The upper bound is the smaller of the rated machine power and the rated charge
                // power, in kW. For example, mPmax "5000" and edingChongDian "3000" give 5.0 and
                // 3.0, so the range is [0.000,3.000].
                float temp1 = Integer.parseInt(mPmax) / 1000f;
                float floatnumber1 = Integer.parseInt(edingChongDian) / 1000f;
                String string;
                if (temp1 > floatnumber1) {
                    string = String.format("%.3f", floatnumber1);
                } else {
                    string = String.format("%.3f", temp1);
                }
                // The message text also carries the bounds: showDialog strips the rang1 prefix and
                // parses the bracketed pair back into numbers.
                showDialog(getResources().getString(R.string.maxchongdianlv),// 最大充电功率
                        getResources().getString(R.string.rang1) + "[0.000," + string + "]",
                        value1.getText().toString(), 1000, value1);

                break;
            case R.id.value2:
                // 放电功率
                if (mPmax == null || edingFangDian == null) {
                    break;
                }
                // Same rule for discharge: the lower of the machine power and the rated discharge
                // power sets the upper bound.
                float temp2 = Integer.parseInt(mPmax) / 1000f;
                float floatnumber2 = Integer.parseInt(edingFangDian) / 1000f;
                String string2;
                if (temp2 > floatnumber2) {
                    string2 = String.format("%.3f", floatnumber2);
                } else {
                    string2 = String.format("%.3f", temp2);
                }
                showDialog(getString(R.string.maxfangdianlv), //最大放电功率
                        getString(R.string.rang1) + "[0.000," + string2 + "]",
                        value2.getText().toString(), 1000, value2);
                break;

            case R.id.value3:
                // 充电停止电量百分比
                showDialog(getString(R.string.chongdianstop), // 充电停止电量百分比
                        getString(R.string.rang1) + "[90,100]", value3.getText().toString(),
                        10, value3);
                break;
            case R.id.value4:
                // 放电停止电量百分比
                showDialog(getString(R.string.fangdianstop), //放电停止电量百分比
                        getString(R.string.rang1) + "[12,20]", value4.getText().toString(),
                        10, value4);
                break;
            case R.id.tv_bottom_right:
                // Checks run in this order, and the first failure stops the commit: previous
                // address present, address filled, address within 1 to 247 and different from
                // lastdbcode, force power range, force time range, then all four value fields
                // non-empty. The last four checks fail without a toast.
                if (lastdbcode == 0) {
                    Toast.makeText(this, R.string.mode_db_cannot_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                if (TextUtils.isEmpty(etItem1Result.getText().toString())) {
                    Toast.makeText(this, R.string.new_toast_addr, Toast.LENGTH_SHORT).show();
                    return;
                }

                // For example, an entry of 15 with lastdbcode 3 passes, while 0, 248 or 3 is
                // refused.
                int result = Integer.parseInt(etItem1Result.getText().toString());
                if (result < 1 || result > 247) {
                    Toast.makeText(this, getResources().getString(R.string.addr_range_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (result == lastdbcode) {
                    Toast.makeText(this, R.string.cn_addr_same, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                /** 检查功率和时间 */
                if (!checkPowerRange()) {
                    return;
                }
                if (!checkTimeRange()) {
                    return;
                }
                if (TextUtils.isEmpty(value1.getText().toString())) {
                    return;
                }
                if (TextUtils.isEmpty(value2.getText().toString())) {
                    return;
                }
                if (TextUtils.isEmpty(value3.getText().toString())) {
                    return;
                }
                if (TextUtils.isEmpty(value4.getText().toString())) {
                    return;
                }
                // 显示加载进度
                showLoading();

                // 开始配置进程,清楚以往的map数据
                requestParams.clear();
                // 源地址下发
                requestParams.add(new RegisterRequest(registerAddress.getBatAddr().getMinValue(), 1,
                        ByteUtils.intToBytes(result)));
                // 启动重建
                requestParams.add(new RegisterRequest(registerAddress.getBatType().getMinValue(), 1,
                        ByteUtils.intToBytes(1)));

                // The four storage registers are added only when storage already exists. Powers
                // shown in kW are sent multiplied by 1000, so 3.000 becomes 3000 in the
                // two-register values at 47075 and 47077. Percentages are multiplied by 10, so
                // 95.0 becomes 950 at 47081 and 47082. The int casts drop any fraction.
                if (cnExist) {
                    requestParams.add(new RegisterRequest(47077, 2,
                            ByteUtils.intToBytes((int)(Float.parseFloat(value2.getText().toString()) * 1000))));

                    requestParams.add(new RegisterRequest(47075, 2,
                            ByteUtils.intToBytes((int)(Float.parseFloat(value1.getText().toString()) * 1000))));
                    // 充电截止电量百分比
                    requestParams.add(new RegisterRequest(47081, 1,
                            ByteUtils.intToBytes((int)(Float.parseFloat(value3.getText().toString()) * 10))));
                    // 放电截止电量百分比
                    requestParams.add(new RegisterRequest(47082, 1,
                            ByteUtils.intToBytes((int)(Float.parseFloat(value4.getText().toString()) * 10))));
                }

                // Force power and time are written only while the cover is hidden, that is, while
                // the switch shows on. Each value is parsed separately, so one that fails to parse
                // is logged and left out, and the other is still added.
                if (coverView.getVisibility() != View.VISIBLE) {
                    /** 解析强制充放电功率和时间，并写入设备 */
                    int forcePower = 0;
                    try {
                        forcePower = Integer.parseInt(etForcePower.getText().toString().trim());
                        requestParams.add(new RegisterRequest(registerAddress.getSignal(99).getMinValue(), 2,
                                ByteUtils.intToBytes(forcePower)));
                    } catch (NumberFormatException e2) {
                        Logger2.error(TAG, "NumberFormatException error", e2);
                    }
                    int forceTime = 0;
                    try {
                        forceTime = Integer.parseInt(etForceTime.getText().toString().trim());
                        requestParams.add(new RegisterRequest(registerAddress.getSignal(98).getMinValue(), 1,
                                ByteUtils.intToBytes(forceTime)));
                    } catch (NumberFormatException e1) {
                        Logger2.error(TAG, "NumberFormatException error", e1);
                    }

                }
                // The batch goes out with REQ_TYPE 77; case 0 of handleReceiver handles the "77"
                // reply.
                writeSerialRegister(77);
                break;
        }
    }

    /**
     * Sends the shared requestParams, so the caller must fill it first.
     */
    private void writeSerialRegister(int requestType) {
        Intent forceIntent = new Intent(this, ConnectService.class);
        forceIntent.putExtra("mapValues", (Serializable) requestParams);
        forceIntent.putExtra("TAG", 1026);
        forceIntent.putExtra("REQ_TYPE", requestType);
        Logger2.info(TAG, "发送添加储能相关信息");
        startService(forceIntent);
    }

    /**
     * The lower bound comes from batOutPower, which is stored negative, and the upper bound from
     * batInPower. Before either reply arrives the field is null, parseInt throws
     * NumberFormatException and the bound stays 0. The range is then [0,0] and only 0 passes.
     */
    private boolean checkPowerRange() {
        int maxIn = 0;
        try {
            maxIn = Integer.parseInt(batOutPower);
        } catch (NumberFormatException e1) {
            Logger2.error(TAG, "checkPowerRange", e1);
        }
        int maxOut = 0;
        try {
            maxOut = Integer.parseInt(batInPower);
        } catch (NumberFormatException e2) {
            Logger2.error(TAG, "checkPowerRange", e2);
        }
        int forcePower = 0;

        try {
            String temp = etForcePower.getText().toString();
            if (TextUtils.isEmpty(temp)) {
                Toast.makeText(this, R.string.force_ch_p_cannot_empty,
                        Toast.LENGTH_SHORT).show();// 强制充放电功率不能为空
                return false;
            }
            forcePower = Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "checkPowerRange", e);
            Toast.makeText(this,
                    getString(R.string.force_ch_p_is) + "[" + maxIn + "," + maxOut + "]",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // Example: a discharge read of "3000" and a charge read of "3000" give the range
        // [-3000,3000]. Empty or non-numeric text is refused above.
        if (forcePower < maxIn || forcePower > maxOut) {
            Toast.makeText(this,
                    getString(R.string.force_ch_p_is) + "[" + maxIn + "," + maxOut + "]",
                    Toast.LENGTH_SHORT).show();// 强制充放电功率要介于[ 与 ]之间
            return false;
        }
        return true;
    }

    private boolean checkTimeRange() {
        int forceTime = 0;
        try {
            String temp = etForceTime.getText().toString();
            if (TextUtils.isEmpty(temp)) {
                Toast.makeText(this, R.string.force_ch_t_cannot_empty,
                        Toast.LENGTH_SHORT).show();// 强制充放电时间不能为空
                return false;
            }
            forceTime = Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "checkPowerRange", e);
        }
        // Accepted values are 0 through 1440 inclusive. Non-numeric text stays 0 and passes.
        if (forceTime < 0 || forceTime > 1440) {
            Toast.makeText(this, getString(R.string.force_ch_t_is) + "[0,1440]", Toast.LENGTH_SHORT)
                    .show();// 强制充放电时间要介于[0与1440]
            return false;
        }
        return true;
    }

    ///////////////////// showDialog ///////////////////////////

    public void showDialog(String title, String msg, String currentValue,
                           final int ratio, final TextView target) {
        // On confirm, a non-empty value is checked against bounds parsed back out of msg. With msg
        // rang1 + "[90,100]", the remainder "[90,100]" gives min 90 and max 100: 95 is accepted,
        // while 101 only shows a toast. Without brackets both bounds stay 0. An empty value skips
        // the check and clears the target.
        DialogUtil.showExpertEditDialog(this, title, msg, currentValue, ratio, new DialogUtil.ConfirmListener() {

            @Override
            public void onConfirmed(Dialog dialog, String value, String msg) {

                if (!TextUtils.isEmpty(value)) {
                    float data = Float.parseFloat(value);

                    String temp = msg.replace(getResources()
                            .getString(R.string.rang1), "");

                    float min = 0;
                    float max = 0;
                    if (temp.startsWith("[") && temp.endsWith("]")) {
                        String[] t2 = temp.replace("[", "").replace("]", "")
                                .split(",");

                        min = Float.parseFloat(t2[0]);
                        max = Float.parseFloat(t2[1]);
                    }
                    if (data < min || data > max) {
                        Toast.makeText(
                                GridSetCnActivity.this,
                                getResources()
                                        .getString(R.string.tip_input_valid_value),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The dialog is dismissed only once a value is accepted, so after a rejected entry
                // it stays open for another try.
                target.setText(value);
                dialog.dismiss();
            }
        });
    }

    ///////////////////////// 广播
    public void handleReceiver(Context context, Intent intent) {
        if (this == null) {
            return;
        }
        String action = intent.getAction();
        // Each action string is mapped to an index k, and only the second switch acts on it. An
        // action not listed leaves k at -1, so nothing happens.
        int k = -1;
        switch (action) {
            case "77":
                k = 0;
                break;
            case "88":
                k = 1;
                break;
            case "90":
                k = 2;
                break;
            case "91":
                k = 3;
                break;
            case "101":
                k = 4;
                break;

            case "bat_ele_out_power":
                k = 5;
                break;
            case "bat_ele_in_power":
                k = 6;
                break;
            case "bat_sb":
                k = 7;
                // 是否启动bat的状态
                break;
            case "bat_power":
                k = 8;
                break;
            case "bat_ele_time":
                k = 9;
                break;
            case "102":
                k = 10;
                break;
            case "charge_stop_power":
                k = 11;
                break;
            case "discharge_stop_power":
                k = 12;
                break;
            case "pmax_pmax":
                k = 13;
                break;
            case "chuneng_chongdiangonglv":
                k = 14;
                break;
            case "chuneng_fangdiangonglv":
                k = 15;
                break;

            case "bat_status":
                k = 16;
                break;
        }
        switch (k) {
            case 0:
                // A non-null mapValues map signals a successful commit. Success marks storage as
                // present, which enables setStatus and adds the four storage registers to later
                // commits.
                HashMap<String, RegisterRequest> result = (HashMap<String, RegisterRequest>) intent
                        .getSerializableExtra("mapValues");
                if (result != null) {
                    Logger2.info(TAG, "储能配置成功");
                    cnExist = true;
                    if (isShow) {
                        Toast.makeText(this, R.string.status_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.cn_success_tip, Toast.LENGTH_SHORT)
                                .show();
                    }

                    SolarUtils.hideSoftKeyboard(this);

                    // Old callbacks are removed before rescheduling, so a repeated success does
                    // not queue duplicates. The status redraw runs after 3 s and the timeout after
                    // 5 s.
                    removeAllTask();
                    mHandler.postDelayed(runnable, 3000);
                    handler.postDelayed(testRunable, 5000);
                    // STATUS_CODE is passed on unchanged from this activity's own intent, or -1
                    // when absent.
                    statusCode = getIntent().getIntExtra("STATUS_CODE", -1);
                    Intent data = new Intent(GridSetCnActivity.this, SelfCheckingActivity.class);
                    data.putExtra("fromActivity", "GridSetCnActivity");
                    data.putExtra("STATUS_CODE", statusCode);
                    if (!selfCheckingActivityisstart) {
                        startActivity(data);
                        selfCheckingActivityisstart = true;
                    }

                } else {
                    Logger2.info(TAG, "储能配置失败");
                    Toast.makeText(this, R.string.cn_fail_tip, Toast.LENGTH_SHORT).show();
                }
                // The loading dialog closes on both success and failure.
                closeLoading();
                break;
            case 1:
                ReadSingleRegisterResponse response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                if (response != null && response.isResolveOk()) {// 读取成功
                    if (response.getValue() != null) {
                        // The register value is the device model. 0 means no storage; any other
                        // value selects spinner position model − 1, so model 2 selects the second
                        // entry.
                        int deviceModel = ByteUtils.bytesToShort(response.getValue());
                        if (deviceModel == 0) {
                            cnExist = false;
                        } else {
                            cnExist = true;
                            Log.i(TAG, "cnExist :" + cnExist);
                            spinner.setSelection(deviceModel - 1);
                        }

                    }
                }
                break;
            case 2:
                if (!cnExist) {
                    return;
                }
                response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                if (response != null && response.isResolveOk()) {// 读取成功
                    if (response.getValue() != null) {
                        ByteUtils.bytesToShort(response.getValue());
                    }
                }
                break;
            case 3: // 91
                if (!cnExist) {
                    return;
                }
                response = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                if (response != null && response.isResolveOk()) {// 读取成功
                    if (response.getValue() != null) {
                        ByteUtils.bytesToShort(response.getValue());
                    }
                }
                break;
            case 4:
                HashMap<String, RegisterRequest> values = (HashMap<String, RegisterRequest>) intent
                        .getSerializableExtra("mapValues");
                if (values != null) {
                    Logger2.info(TAG, "删除储能成功");
                    cnExist = false;
                }
                break;
            // The discharge limit is kept negated for the range: "2500" becomes batOutPower
            // "-2500" and value2 shows 2.500. A reply of "-1" stores "0".
            case 5: // 读取放电功率
                if (isShow) {
                    String value = intent.getStringExtra("data_value");
                    if ("-1".equals(value)) {
                        batOutPower = "0";
                    } else {
                        batOutPower = "-" + value;
                    }
                    Logger2.info(TAG, "checkPowerRangevalue2:" + value);
                    if (!TextUtils.isEmpty(value) && value2 != null) {
                        int temp = 0;
                        if (TextUtils.isEmpty(value)) {
                            temp = 0;
                        } else {
                            temp = Integer.parseInt(value);
                        }
                        value2.setText(String.format("%.3f", temp / 1000.0));
                    }
                }
                break;
            case 6: // 读取充电功率
                if (isShow) {
                    String value = intent.getStringExtra("data_value");
                    if ("-1".equals(value)) {
                        batInPower = "0";
                    } else {
                        batInPower = value;
                    }
                    if (powerRange != null) {
                        // powerRange joins both limits, for example [-2500,3000]. It refreshes
                        // only on the charge reply, so it uses whatever discharge value arrived
                        // before.
                        powerRange.setText("[" + batOutPower + "," + batInPower + "]");
                    }

                    Logger2.info(TAG, "checkPowerRangevalue1:" + value);
                    if (!TextUtils.isEmpty(value) && value1 != null) {
                        int temp = 0;
                        if (TextUtils.isEmpty(value)) {
                            temp = 0;
                        } else {
                            temp = Integer.parseInt(value);
                        }
                        value1.setText(String.format("%.3f", temp / 1000.0));
                    }
                }
                break;
            // A reply of "-1" leaves the cover unchanged and redraws the switch from it. "1" shows
            // on and hides the cover; any other value shows off and shows the cover.
            case 7: // 读取bat_sb
                if (powerSb != null) {
                    String value = intent.getStringExtra("data_value");
                    if ("-1".equals(value)) {
                        if (coverView.getVisibility() == View.GONE)
                            powerSb.setImageResource(R.drawable.switch_on);
                        else {
                            powerSb.setImageResource(R.drawable.switch_off);
                        }
                        Toast.makeText(this, R.string.read_ele_f, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if ("1".equals(value)) {
                        coverView.setVisibility(View.GONE);
                        powerSb.setImageResource(R.drawable.switch_on);
                    } else {
                        coverView.setVisibility(View.VISIBLE);
                        powerSb.setImageResource(R.drawable.switch_off);
                    }
                }
                break;
            // A failed read ("-1") puts 0 in the field and returns early with a toast.
            case 8: // 读取bat_power
                if (etForcePower != null) {
                    String value = intent.getStringExtra("data_value");
                    if ("-1".equals(value)) {
                        etForcePower.setText("0");
                        Toast.makeText(this, R.string.read_cn_power_f, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    etForcePower.setText(value);
                }
                break;
            case 9: // 强制充放电时间
                if (etForceTime != null) {
                    String value = intent.getStringExtra("data_value");
                    if ("-1".equals(value)) {
                        etForceTime.setText("0");
                        Toast.makeText(this, R.string.get_ch_dis_time_failed,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    etForceTime.setText(value);
                }
                break;
            // A non-null mapValues map confirms the switch write. The new state comes from the
            // powerStatus chosen at the tap, not from the reply.
            case 10: // 开关储能

                if (powerSb != null) {
                    values = (HashMap<String, RegisterRequest>) intent
                            .getSerializableExtra("mapValues");
                    if (values != null) {
                        Logger2.info(TAG, "强制充放电配置成功");
                        Toast.makeText(this, R.string.cn_ele_s, Toast.LENGTH_SHORT).show();
                        if (powerStatus == 1) {
                            powerSb.setImageResource(R.drawable.switch_on);
                            coverView.setVisibility(View.GONE);
                        } else {
                            powerSb.setImageResource(R.drawable.switch_off);
                            coverView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Logger2.info(TAG, "强制充放电配置失败");
                        Toast.makeText(this, R.string.cn_ele_f, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 11://充电截止电量百分比
                if (isShow) {
                    String value = intent.getStringExtra("data_value");
                    Logger2.info(TAG, "checkPowerRangevalue3:" + value);

                    if (!TextUtils.isEmpty(value) && value3 != null) {
                        // Cut-off percentages arrive in tenths: "950" shows as 95.0, the same
                        // scale the commit multiplies back by 10.
                        float temp = Float.parseFloat(value);
                        temp = temp / 10.0f;
                        value3.setText(Float.toString(temp));

                    }
                }
                break;
            case 12:// 放电截止电量百分比
                if (isShow) {
                    String value = intent.getStringExtra("data_value");
                    Logger2.info(TAG, "checkPowerRangevalue4:" + value);
                    if (!TextUtils.isEmpty(value) && value4 != null) {
                        float temp = Float.parseFloat(value);
                        temp = temp / 10.0f;

                        value4.setText(Float.toString(temp));

                    }
                } else {
                    break;
                }
                break;
            case 13:// 机器的额定功率
                // Rated powers are stored as received; the value1 and value2 dialogs divide them
                // by 1000.
                mPmax = intent.getStringExtra("data_value");
                break;
            case 14:// 读储能充电功率
                edingChongDian = intent.getStringExtra("data_value");
                break;
            case 15:// 储能放电功率
                edingFangDian = intent.getStringExtra("data_value");
                break;
            case 16:// 储能状态
                // The status value is kept and the redraw scheduled only when storage exists, and
                // setStatus then closes the loading dialog after 3 s. Without storage the dialog
                // closes right away.
                String value = "";
                if (cnExist) {
                    value = intent.getStringExtra("data_value");
                    mVal = value;
                    mHandler.postDelayed(runnable, 3000);
                }
                Logger2.error(TAG, "data_value = " + value);
                if (!cnExist)
                    closeLoading();
                break;
        }
    }

    /**
     * Passes each registered action on to handleReceiver. For "88" it passes the broadcast on only
     * when the register reads a nonzero value, so through this receiver a zero model does not
     * reach case 1.
     */
    class CnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "77":
                    handleReceiver(context, intent);
                    break;
                case "88":
                    ReadSingleRegisterResponse responses = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (responses != null && responses.isResolveOk() && responses.getValue() != null) {
                        int old = ByteUtils.bytesToShort(responses.getValue());
                        if (old != 0) {
                            handleReceiver(context, intent);
                        }
                    }
                    break;
                case "90":
                    handleReceiver(context, intent);
                    break;
                case "91":
                    responses = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (responses != null && responses.isResolveOk() && responses.getValue() != null) {
                        ByteUtils.bytesToShort(responses.getValue());
                    }
                    handleReceiver(context, intent);
                    break;
                case "101": // 删除储能
                    handleReceiver(context, intent);
                    break;
                case "bat_ele_out_power": // 读电池放电电功率
                    handleReceiver(context, intent);
                    break;
                case "bat_ele_in_power": // 读电池充电电功率
                    handleReceiver(context, intent);
                    break;
                case "bat_sb": // 读储能开关
                    handleReceiver(context, intent);
                    break;
                case "bat_power": // 读bat_power
                    handleReceiver(context, intent);
                    break;
                case "bat_ele_time": // 读强制充放电时间
                    handleReceiver(context, intent);
                    break;
                case "102": // 开关储能结果
                    handleReceiver(context, intent);
                    break;

                case "charge_stop_power"://充电
                    handleReceiver(context, intent);
                    break;
                case "discharge_stop_power":
                    handleReceiver(context, intent);
                case "pmax_pmax":
                    handleReceiver(context, intent);
                case "chuneng_chongdiangonglv":
                    handleReceiver(context, intent);
                case "chuneng_fangdiangonglv":
                    handleReceiver(context, intent);

                    break;
                case "bat_status":
                    handleReceiver(context, intent);
                    break;

            }
        }
    }


    /**
     * Any earlier receiver is unregistered before a new one is made, so the calls from onCreate
     * and from each onResume leave only one registered.
     */
    private void initCNReceiver() {

        if (this.cnReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.cnReceiver);
        }
        this.cnReceiver = new CnReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("77");
        filter.addAction("88");
        filter.addAction("90");
        filter.addAction("91");
        filter.addAction("101");
        filter.addAction("102");
        filter.addAction("bat_ele_out_power");
        filter.addAction("bat_ele_in_power");
        filter.addAction("bat_sb");
        filter.addAction("bat_power");
        filter.addAction("bat_ele_time");
        filter.addAction("charge_stop_power");//充电截止电量百分比
        filter.addAction("discharge_stop_power");//放电截止电量百分比
        filter.addAction("pmax_pmax");//机器额定功率
        filter.addAction("chuneng_chongdiangonglv");//储能充电电功率
        filter.addAction("chuneng_fangdiangonglv");//储能放电电功率
        filter.addAction("bat_status");//储能状态
        // The service's replies arrive as local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.cnReceiver, filter);
        Intent forceIntent = new Intent(this, ConnectService.class);
        forceIntent.putExtra("TAG", 1042);
        forceIntent.putExtra("TAG", 1033);
        Logger2.info(TAG, "发送读取储能相关信息");
        startService(forceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only when onCreate returned early for a machine sent straight to
        // SelfCheckingActivity.
        if (this.cnReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.cnReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is re-created before the read, so it is registered when the replies to
        // readRegister arrive.
        this.initCNReceiver();
        // A read is requested, with the loading dialog shown, only for a non-demo user.
        if (!SolarUtils.isDemoUser()) {
            readRegister();
            showLoading();
        }
        // Resetting the flag lets the next successful commit open SelfCheckingActivity again.
        selfCheckingActivityisstart = false;
    }
}
