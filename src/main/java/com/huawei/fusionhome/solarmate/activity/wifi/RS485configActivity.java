/*
 * Sets up an RS485 port with four values: station address, baud rate, parity and protocol. Each
 * spinner is filled locally in initData, and its selected position is stored as an index in
 * protocolType, baudType or checkType. The submit button validates the address and sends one batch
 * of four register writes to ConnectService. The read request sent on every onResume fills the
 * screen back in, one broadcast per value. The RS485Receiver is registered in onCreate and removed
 * in onDestroy, so replies are also handled while paused. Every reply first closes the shared
 * loading dialog. Spinner positions are written and read back as raw register values, so each
 * list's order must match the device's codes.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * RS485设置页面
 */

public class RS485configActivity extends MateBaseActivity {

    private static final String TAG = "RS485configActivity";
    private Spinner protocolSp;
    private Spinner checkSp;
    private Spinner baudSp;
    private TextView title;
    private TextView titleRight;
    private EditText etStopIndex;
    private Button portCommit;
    /**
     * Reused for every submit and cleared at the start of each click, then passed whole to the
     * service.
     */
    private ArrayList<RegisterRequest> requestParams = new ArrayList<>();
    private RegisterAddress registerAddress = RegisterAddress.getInstance();
    private RS485Receiver rs485Receiver;
    /**
     * Selected spinner positions, sent unchanged as register values. For example, choosing 9600
     * baud, which is item 1, writes 1.
     */
    private int protocolType;
    private int checkType;
    private int baudType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rs485_config);
        initView();
        initData();
        initBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "进入RS485设置页面");
        // When SolarUtils.isDemoUser() is true, nothing is read and the spinners keep their local defaults.
        if (!SolarUtils.isDemoUser()){
            readSerialRegister();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "离开RS485设置页面");
    }

    private void initView() {
        //协议类型：无、MODBUS RTU、Sunspec、AVM
        protocolSp = (Spinner) findViewById(R.id.protocol_list);
        //配置校验方式
        checkSp = (Spinner) findViewById(R.id.type_check);
        //配置波特率
        baudSp = (Spinner) findViewById(R.id.baud_list);
        //RS485地址
        etStopIndex = (EditText) findViewById(R.id.stop_index);
        //提交
        portCommit = (Button) findViewById(R.id.port_commit);
        portCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestParams.clear();
                // An empty field shows new_toast_addr. Non-numeric text becomes 0 and then fails
                // the range check, so "abc" and "248" both give addr_range_error, while "1" to
                // "247" go on.
                if (!TextUtils.isEmpty(etStopIndex.getText())){
                    int stopIndex;
                    try {
                        stopIndex = Integer.parseInt(etStopIndex.getText().toString());
                    } catch (NumberFormatException e) {
                        stopIndex = 0;
                    }
                    if (stopIndex >= 1 && stopIndex <= 247){
                        //配置Rs485地址
                        RegisterRequest stopRegisterAddress = new RegisterRequest(registerAddress.getSignal(60).getMinValue()
                                , 1, ByteUtils.intToBytes(stopIndex));
                        requestParams.add(stopRegisterAddress);
                        // The button is disabled only once the address passes. It is re-enabled by
                        // the "72" reply, or at once in the demo branch below.
                        portCommit.setText(R.string.new_rs485config_commting);
                        portCommit.setClickable(false);

                        //波特率
                        RegisterRequest baudregisterAddress = new RegisterRequest(registerAddress.getSignal(61).getMinValue()
                                ,1 , ByteUtils.intToBytes(baudType));
                        requestParams.add(baudregisterAddress);
                        //校验方式
                        RegisterRequest checkregisterAddress = new RegisterRequest(registerAddress.getSignal(62).getMinValue()
                                ,1 , ByteUtils.intToBytes(checkType));
                        requestParams.add(checkregisterAddress);
                        //通信协议
                        RegisterRequest protocolregisterAddress = new RegisterRequest(registerAddress.getSignal(63).getMinValue()
                                ,1 , ByteUtils.intToBytes(protocolType));
                        requestParams.add(protocolregisterAddress);
                        // The log takes each value's label from its spinner at the stored index.
                        Logger2.info(TAG, "配置RS485-地址:" + stopIndex
                                + ";波特率:" + baudSp.getItemAtPosition(baudType)
                                + ";校验方式："+ checkSp.getItemAtPosition(checkType)
                                + ";协议类型："+ protocolSp.getItemAtPosition(protocolType));
                        // When SolarUtils.isDemoUser() is true, no write happens, but the success toast is still
                        // shown and the button is restored straight away.
                        if (!SolarUtils.isDemoUser()){
                            // The 72 passed as the request code is the same number as the "72"
                            // action the receiver handles for the write result.
                            writeSerialRegister(72);
                        }else {
                            Toast.makeText(RS485configActivity.this, R.string.new_gridparamsetting_param_success, Toast.LENGTH_SHORT).show();
                            portCommit.setText(R.string.sbumit);
                            portCommit.setClickable(true);
                        }
                    }else {
                        // A rejected address leaves the button enabled and requestParams holding
                        // only the cleared list.
                        Toast.makeText(getApplication(),getResources().getString(R.string.addr_range_error),Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getApplication(),getResources().getString(R.string.new_toast_addr),Toast.LENGTH_SHORT).show();
                }

            }
        });
        /*工具栏*/
        ImageView leftView = (ImageView) findViewById(R.id.iv_arrow);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.center_text);
        title.setText(R.string.new_rs485config_setting);
        titleRight = (TextView) findViewById(R.id.right_text);
        titleRight.setVisibility(View.GONE);
    }

    private void initData() {

        List<String> protocolList = new ArrayList<>();
        protocolList.add(getString(R.string.invalide_protocol));
        protocolList.add("MODBUS RTU");
        protocolList.add("Sunspec");
        protocolList.add("AVM");
        // List order fixes the protocol codes: 0 is none, 1 MODBUS RTU, 2 Sunspec, 3 AVM. The "72"
        // failure branch relies on 2 and 3.
        ArrayAdapter protocolTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, protocolList);
        protocolTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSp.setAdapter(protocolTypeAdapter);
        // The listeners only copy the position into the matching field, and the submit click reads
        // those fields later.
        protocolSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                protocolType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //默认选择MODBUS RTU
        protocolSp.setSelection(1);


        // Baud rates map to indices: 4800 is 0, 9600 is 1 and 19200 is 2. A device reply of 2
        // therefore selects 19200.
        List<Integer> baudSpList = new ArrayList<>(3);
        baudSpList.add(4800);
        baudSpList.add(9600);
        baudSpList.add(19200);
        ArrayAdapter baudSpAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, baudSpList);
        baudSpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        baudSp.setAdapter(baudSpAdapter);
        baudSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                baudType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Parity indices are 0 for none, 1 for odd and 2 for even, used both for writing and for
        // the setSelection calls on read.
        List<String> checkSpList = new ArrayList<>(3);
        checkSpList.add(getString(R.string.new_rs485config_not_checkout));
        checkSpList.add(getString(R.string.new_rs485config_odd_numbered));
        checkSpList.add(getString(R.string.new_rs485config_even_checkout));
        ArrayAdapter checkSpAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, checkSpList);
        checkSpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        checkSp.setAdapter(checkSpAdapter);
        checkSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 写寄存器
     */
    private void writeSerialRegister(int requestCode) {
        // The dialog is shown before startService, and the next reply broadcast closes it.
        Intent registerIntent = new Intent(this, ConnectService.class);
        registerIntent.putExtra("mapValues", requestParams);
        registerIntent.putExtra("TAG", 1026);
        registerIntent.putExtra("REQ_TYPE", requestCode);
        showDialog();
        startService(registerIntent);
    }

    /**
     * 读取RS485页面信息
     */
    private void readSerialRegister() {
        Intent registerIntent = new Intent(this, ConnectService.class);
        // No parameters are sent. The receiver's "97", "98", "99" and "135" branches fill in the
        // address, baud, parity and protocol, each from its own broadcast.
        registerIntent.putExtra("TAG", 1043);
        Logger2.info(TAG, "读取RS485信息");
        showDialog();
        startService(registerIntent);
    }

    /**
     * 显示dialog
     */
    private void showDialog() {
        // progressDialog and context are inherited fields. The dialog is built once and shown only
        // when hidden, so back-to-back reads and writes share one dialog.
        if (progressDialog == null) {
            progressDialog = DialogUtil.showLoadingDialog(context);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 初始化广播接收器   RS485广播接收器
     */
    private void initBroadcastReceiver() {
        rs485Receiver = new RS485Receiver();
        IntentFilter filter = new IntentFilter();
        // Actions are built with String.valueOf so they equal the string case labels in onReceive.
        filter.addAction(String.valueOf(72));
        filter.addAction(String.valueOf(97));
        filter.addAction(String.valueOf(98));
        filter.addAction(String.valueOf(99));
        filter.addAction(String.valueOf(135));
        LocalBroadcastManager.getInstance(this).registerReceiver(rs485Receiver, filter);
    }

    class RS485Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every action, so the first read reply closes the dialog while the other
            // values may still be on the way.
            closeChildDialog();
            switch (intent.getAction()) {
                case "72":
                    portCommit.setText(R.string.sbumit);
                    portCommit.setClickable(true);
                    // Success is decided only by whether a mapValues extra is present. A missing
                    // extra counts as failure.
                    HashMap values = (HashMap) intent.getSerializableExtra("mapValues");
                    if (values != null) {
                        Logger2.info(TAG, "RS485配置成功");
                        Toast.makeText(context, R.string.setting_success, Toast.LENGTH_SHORT).show();
                    } else {
                        //重新读取RS485信息
                        readSerialRegister();
                        String errorTip = getString(R.string.setting_failed);
                        // The failure message depends on the chosen protocol. Sunspec (2) gives
                        // sunsepc_only_us, AVM (3) gives avm_only_korea, and any other value gives
                        // setting_failed.
                        if (protocolType == 2) {
                            errorTip = getString(R.string.sunsepc_only_us);
                        }else if(protocolType == 3){
                            errorTip = getString(R.string.avm_only_korea);
                        }
                        Logger2.info(TAG, "RS485配置失败");
                        Toast.makeText(context, errorTip, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "97":
                    ReadSingleRegisterResponse reponseStopIndex = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    // Each read branch applies a value only when the response exists, resolved,
                    // and carries bytes. Otherwise it shows that value's own failure toast.
                    if (reponseStopIndex != null && reponseStopIndex.isResolveOk() && reponseStopIndex.getValue() != null) {
                        short result = ByteUtils.bytesToShort(reponseStopIndex.getValue());
                        etStopIndex.setText(result + "");
                    } else {
                        Toast.makeText(getApplication(), R.string.get_addr_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "98":
                    ReadSingleRegisterResponse responseBaudIndex = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (responseBaudIndex != null && responseBaudIndex.isResolveOk() && responseBaudIndex.getValue() != null) {
                        short result = ByteUtils.bytesToShort(responseBaudIndex.getValue());
                        // The short read from the device becomes the spinner position directly, as
                        // do the parity and protocol values below.
                        baudSp.setSelection(result);
                    } else {
                        Toast.makeText(getApplication(), R.string.get_baud_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "99":
                    ReadSingleRegisterResponse reponseCheckIndex = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (reponseCheckIndex != null && reponseCheckIndex.isResolveOk() && reponseCheckIndex.getValue() != null) {
                        short result = ByteUtils.bytesToShort(reponseCheckIndex.getValue());
                        checkSp.setSelection(result);
                    } else {
                        Toast.makeText(getApplication(), R.string.get_check_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "135":
                    ReadSingleRegisterResponse reponseProtocolIndex = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (reponseProtocolIndex != null && reponseProtocolIndex.isResolveOk() && reponseProtocolIndex.getValue() != null) {
                        short result = ByteUtils.bytesToShort(reponseProtocolIndex.getValue());
                        protocolSp.setSelection(result);
                    } else {
                        Toast.makeText(getApplication(), R.string.get_protocol_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    @Override
    protected void closeChildDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives for the whole activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rs485Receiver);
    }
}
