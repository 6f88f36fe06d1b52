/*
 * Lets the user pick a meter type and enter a meter address from 1 to 247, then writes both
 * registers to the device through ConnectService. On every resume it re-registers DbReceiver for
 * local broadcasts. Except for demo users, it also sends a read request and shows a progress
 * dialog. The type reply (action 87) sets dbExist and selects the matching spinner row. The
 * address reply (action 89) closes the dialog and fills the address field only while dbExist is
 * true, so it depends on 87 arriving first. Submitting sends two write requests with request type
 * 76, and a successful 76 reply opens GridSetCnActivity once with the address and the incoming
 * STATUS_CODE.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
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

public class GridSetDbActivity extends GridParamBaseActivity implements View.OnClickListener {
    public static final String TAG = "GridParamSettingNewActi";
    private static final int UPDATE_TIME = 1;
    private RegisterAddress registerAddress;
    private String dbAddress;
    private String cnAddress;
    private Spinner spinner;
    private TextView tvHeadLeft;
    private TextView tvHeadMid;
    private TextView tvHeadRight;
    private LinearLayout llOneKeyStartHead;
    private TextView tvStepNumberOneKeyStart;
    private TextView tvStepDescOneKeyStart;
    private TextView tvBottomLeft;
    private TextView tvBottomMid;
    private TextView tvBottomRight;
    /**
     * Type index of the current spinner row: rows 0 and 1 keep their position and later rows add
     * one, so rows 0 to 3 give 0, 1, 3, 4; the value written to the device is this plus one.
     */
    private int spinnerSelIndex1;
    private EditText etItem1Result;
    private DbReceiver dbReceiver;
    /**
     * Reused on every submit and handed to the service as a serializable extra, so it must be
     * cleared before the new requests are added.
     */
    private List<RegisterRequest> requestParams = new ArrayList();
    /**
     * Copied from this activity's STATUS_CODE extra (default -1) only when an add succeeds, then
     * passed on to GridSetCnActivity.
     */
    private int statusCode = -1;
    /**
     * True once a type reply reports a non-zero type or an add succeeds, false after a zero type
     * or a delete; the address reply fills the field only while it is true.
     */
    private boolean dbExist = false;
    /**
     * Stops GridSetCnActivity being started twice by repeated add-success broadcasts; onResume
     * clears it so a later submit can move on again.
     */
    public boolean gridSetCNActivityisstart = false;

    public GridSetDbActivity() {
        registerAddress = RegisterAddress.getInstance();
    }

    /**
     * initView must run before initAdapter, because the spinner listener set there writes to the
     * address field that initView looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getActivityManager().pushActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_grid_param_setting_db);
        mContext = this;
        initView();
        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();


        initDBReceiver();
        // For a demo user no read is sent, and the progress dialog is not shown either, because
        // only the address reply (action 89) closes it.
        if (!SolarUtils.isDemoUser()) {
            readRegister();
            showProgressDialog();
        }
        gridSetCNActivityisstart = false;
    }

    /**
     * Only starts ConnectService with TAG 1041; results arrive later as local broadcasts to
     * DbReceiver, which is why the progress dialog opened after this call is closed in the action
     * 89 case.
     */
    private void readRegister() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1041);
        Logger2.info("GridParamSettingNewActi", "发送读取电表相关信息");
        startService(intent);
    }

    /**
     * Sends the current requestParams with TAG 1026 and the given REQ_TYPE; submitValue passes 76,
     * the same value as the add-result action that DbReceiver handles.
     */
    private void writeSerialRegister(int type) {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("mapValues", (Serializable) requestParams);
        intent.putExtra("TAG", 1026);
        intent.putExtra("REQ_TYPE", type);
        Logger2.info("GridParamSettingNewActi", "发送添加电表相关信息");
        startService(intent);
    }

    /**
     * Runs on every resume, so each call installs a fresh receiver for actions 76, 87, 89, 91 and
     * 100, which stays registered until onDestroy.
     */
    private void initDBReceiver() {
        // 重复进入页面时先注销上一次注册的广播接收者
        if (dbReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dbReceiver);
        }
        dbReceiver = new DbReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(String.valueOf(76));
        intentFilter.addAction(String.valueOf(87));
        intentFilter.addAction(String.valueOf(89));
        intentFilter.addAction(String.valueOf(100));
        intentFilter.addAction(String.valueOf(91));


        // The service's replies arrive as local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(dbReceiver, intentFilter);
    }

    private void initView() {
        spinner = (Spinner) findViewById(R.id.function_list);


        etItem1Result = (EditText) findViewById(R.id.et_item1_result);

        llOneKeyStartHead = (LinearLayout) findViewById(R.id.ll_one_key_start_head);
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadMid.setText(R.string.grid_setting_name);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setVisibility(View.INVISIBLE);

        tvStepNumberOneKeyStart = (TextView) findViewById(R.id.tv_step_number_one_key_start);

        // The step label follows the GridParamSettingNewActi int extra: 1 and 2 pick their own
        // labels, and any other value, including the missing-extra default -1, shows step three.
        if (getIntent().getIntExtra(
                "GridParamSettingNewActi", -1) == 1) {
            tvStepNumberOneKeyStart.setText(R.string.next_step_num_once);
        } else if (getIntent().getIntExtra(
                "GridParamSettingNewActi", -1) == 2) {
            tvStepNumberOneKeyStart.setText(R.string.next_step_num_two);
        } else {
            tvStepNumberOneKeyStart.setText(R.string.next_step_num_three);
        }
        tvStepDescOneKeyStart = (TextView) findViewById(R.id.tv_step_desc_one_key_start);
        tvStepDescOneKeyStart.setText(R.string.new_add_db);
        llOneKeyStartHead.setVisibility(View.VISIBLE);
        tvHeadLeft.setText(R.string.back);
        tvHeadMid.setText(R.string.one_key_open);
        tvBottomLeft = (TextView) findViewById(R.id.tv_bottm_left);
        tvBottomMid = (TextView) findViewById(R.id.tv_bottom_mid);
        tvBottomRight = (TextView) findViewById(R.id.tv_bottom_right);
        tvBottomLeft.setText(R.string.last_step);
        tvBottomLeft.setOnClickListener(this);
        tvBottomMid.setVisibility(View.INVISIBLE);
        tvBottomRight.setOnClickListener(this);
    }

    private void initAdapter() {
        // 电表类型下拉框：下标大于1时对应的类型值跳过一位
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Example: position 2 stores 3, so submitting writes type 4; reading type 4 back
                // in the 87 case selects row 4 - 2 = 2.
                if (position > 1) {
                    spinnerSelIndex1 = position + 1;
                } else {
                    spinnerSelIndex1 = position;
                }
                // Any selection change, including one made by setSelection or by a freshly set
                // adapter, replaces the address text with that row's default.
                etItem1Result.setText(getDefaultAddr(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        updateDeviceView();
    }

    @Override
    public void onClick(View view) {
        // The header back button asks before quitting; the bottom-left button only finishes this
        // page, returning to the previous step.
        switch (view.getId()) {
            case R.id.tv_head_left:
                QuitDialogHelper.showQuitDialog(GridSetDbActivity.this);
                break;
            case R.id.tv_bottm_left:
                finish();
                break;
            case R.id.tv_bottom_right:
                submitValue();
                break;
            default:
                break;
        }
    }

    private void submitValue() {
        // Checks run in order: empty text, then range, then a clash with cnAddress; the registers
        // are written only when all three pass.
        if (TextUtils.isEmpty(etItem1Result.getText().toString())) {
            Toast.makeText(this, R.string.new_toast_addr, Toast.LENGTH_SHORT).show();
        } else {
            int val;
            try {
                // Non-numeric text becomes 0, so it is reported as out of range instead of
                // throwing; for example "abc" gives 0 and the range toast.
                val = Integer.parseInt(etItem1Result.getText().toString());
            } catch (NumberFormatException e) {
                val = 0;
            }
            if (val >= 1 && val <= 247) {
                String item2Values = etItem1Result.getText().toString();
                // The clash check compares text and is skipped while cnAddress is empty or null.
                if (!TextUtils.isEmpty(cnAddress) && item2Values.equals(cnAddress)) {
                    Toast.makeText(this, R.string.amm_addr_not_same, Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing first means each submit sends exactly two requests, each one
                    // register long: the address value, then the type as spinnerSelIndex1 + 1.
                    requestParams.clear();
                    requestParams.add(new RegisterRequest(registerAddress.getAmmeterAddr().getMinValue(), 1, ByteUtils.intToBytes(val)));
                    requestParams.add(new RegisterRequest(registerAddress.getAmmeterType().getMinValue(), 1, ByteUtils.intToBytes(spinnerSelIndex1 + 1)));
                    writeSerialRegister(76);
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.addr_range_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a new adapter from the meter_type array on each call; callers that need a particular
     * row must select it afterwards, as the 87 case does.
     */
    private void updateDeviceView() {
        String[] deviceTypes = getResources().getStringArray(R.array.meter_type);
        List<String> list = new ArrayList<String>(
                Arrays.asList(deviceTypes));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, list);
        spinner.setAdapter(arrayAdapter);
        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Row 0 suggests 11 and rows 1 to 3 suggest 1; any other row gives an empty string, which
     * submitValue rejects with the empty-address toast.
     */
    private String getDefaultAddr(int position) {
        String addr = "";
        switch (position) {
            case 0:
                addr = "11";
                break;
            case 1:
            case 2:
            case 3:
                addr = "1";
                break;
            default:
                break;
        }
        return addr;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_TIME:

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dbReceiver);

        ActivityManager.getActivityManager().popActivity(this);
    }

    /**
     * Actions 76 and 100 carry a mapValues map, where non-null means success; actions 87, 89 and
     * 91 carry a RESPONSE that counts only when resolved and holding a value.
     */
    class DbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            switch (action) {

                case "100":
                    // 删除电表结果
                    HashMap<String, ArrayList<RegisterRequest>> deleteList = (HashMap<String, ArrayList<RegisterRequest>>) intent
                            .getSerializableExtra("mapValues");
                    if (deleteList != null) {
                        dbExist = false;
                        Logger2.info("GridParamSettingNewActi", "删除电表成功");
                        Toast.makeText(GridSetDbActivity.this, R.string.delete_amm_s, Toast.LENGTH_SHORT).show();
                        // A new adapter puts the spinner back on its first row after the meter is
                        // deleted.
                        updateDeviceView();
                    } else {
                        Logger2.info("GridParamSettingNewActi", "删除电表失败");
                        Toast.makeText(GridSetDbActivity.this, R.string.delete_amm_f, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case "87": {
                    // 读取电表类型
                    ReadSingleRegisterResponse responseBean = (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    if (responseBean != null && responseBean.isResolveOk() && responseBean.getValue() != null) {
                        int typeId = ByteUtils.bytesToShort(responseBean.getValue());

                        // A type of 0 means no meter is configured, so the spinner and address
                        // field are left as they are.
                        if (typeId == 0) {
                            dbExist = false;
                        } else {
                            dbExist = true;
                            Logger2.error(GridSetDbActivity.TAG, "dbExist :" + dbExist);
                            Logger2.error(GridSetDbActivity.TAG, "val :" + typeId);
                            // The adapter is rebuilt before setSelection so that the rebuild does
                            // not reset the chosen row.
                            updateDeviceView();
                            // Types above 3 shift down by two and the rest by one, undoing the
                            // write mapping: types 1, 2, 4 and 5 select rows 0, 1, 2 and 3.
                            if (typeId > 3) {
                                spinner.setSelection(typeId - 2);

                            } else {
                                spinner.setSelection(typeId - 1);
                            }
                        }
                    } else {
                        Toast.makeText(GridSetDbActivity.this, R.string.amm_type_f, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                case "89": {
                    // 读取电表地址，仅在电表存在时显示
                    DialogUtil.dismissDialog(progressDialog);
                    if (dbExist) {
                        ReadSingleRegisterResponse responseBean = (ReadSingleRegisterResponse) intent
                                .getSerializableExtra("RESPONSE");
                        if (responseBean != null && responseBean.isResolveOk() && responseBean.getValue() != null) {
                            short addr = ByteUtils.bytesToShort(responseBean.getValue());
                            Log.i(GridSetDbActivity.TAG, "READ_DB_ADDR :" + addr);
                            etItem1Result.setText("" + addr);
                        } else {
                            Toast.makeText(GridSetDbActivity.this, R.string.read_amm_addr_f, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                case "91": {
                    ReadSingleRegisterResponse responseBean = (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // A valid reply leads to no visible change here; only a missing or unresolved
                    // one shows the get_amm_f toast.
                    if (responseBean != null && responseBean.isResolveOk() && responseBean.getValue() != null) {
                        ByteUtils.bytesToShort(responseBean.getValue());
                    } else {
                        Logger2.info("GridParamSettingNewActi", "获取电表信息失败:获取储能工作模式失败");
                        Toast.makeText(GridSetDbActivity.this, R.string.get_amm_f, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

                case "76":
                    // 添加电表结果
                    HashMap<String, ArrayList<RegisterRequest>> addsuccess = (HashMap<String, ArrayList<RegisterRequest>>) intent.getSerializableExtra("mapValues");
                    if (addsuccess != null) {
                        dbExist = true;
                        Logger2.info("GridParamSettingNewActi", "电表配置成功");
                        // Parses the submitted address text, which passed the 1 to 247 check, and
                        // forwards it as codeadress.
                        int typeId = Integer.parseInt(etItem1Result.getText().toString().toString());
                        Toast.makeText(GridSetDbActivity.this, R.string.amm_con_s, Toast.LENGTH_SHORT).show();
                        Intent intentCn = new Intent(GridSetDbActivity.this, GridSetCnActivity.class);
                        statusCode = getIntent().getIntExtra("STATUS_CODE", -1);

                        intentCn.putExtra("fromActivity", "GridSetDbActivity");
                        intentCn.putExtra("codeadress", typeId);
                        intentCn.putExtra("STATUS_CODE", statusCode);
                        // Opens the next page at most once until onResume clears the flag, so a
                        // repeated success broadcast does not open a second copy.
                        if (!gridSetCNActivityisstart) {
                            startActivity(intentCn);
                            gridSetCNActivityisstart = true;
                        }
                    } else {
                        Logger2.info("GridParamSettingNewActi", "电表配置失败");
                        Toast.makeText(GridSetDbActivity.this, R.string.amm_con_fa, Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }


        }

    }
}
