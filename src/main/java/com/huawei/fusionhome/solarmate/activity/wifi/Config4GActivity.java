/*
 * Reads and writes a 4G module's settings through ConnectService: the enable flag, signal status,
 * IP address and subnet mask. onCreate sends one read request. The G4Receiver registered in
 * onResume and removed in onPause turns the replies into the switch icon, the status text and the
 * field contents. The switch edits g4EnCode, which is the value a write sends, while deviceEnCode
 * keeps the last confirmed value so a failed write can roll the switch back. failCount collects
 * failed IP and mask writes reported under "128" and "129", and it only suppresses the success
 * toast when those replies come in before the "127" reply.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.entity.Config4GData;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.ArrayList;

/**
 * 4G设置页面
 */

public class Config4GActivity extends MateBaseActivity implements View.OnClickListener {
    private static final String TAG = "Config4GActivity";

    private ImageView ivLeft, iv4gEn;
    private TextView tvTitle, tvTitleRight, tv4gStatus;
    private EditText etIp, etYanma;
    private Dialog dialog;
    /**
     * Pending enable flag: the value the switch shows and the value "完成" submits. A value of 1 is
     * drawn as on, and any other value is drawn as off.
     */
    private int g4EnCode;
    /**
     * Last enable flag read from or successfully written to the device.
     */
    private int deviceEnCode;
    /**
     * Counts IP and mask write failures since the last "127" reply. A non-zero count hides the
     * success toast, and handling "127" resets it to zero.
     */
    private int failCount;
    /**
     * Created once with the activity and reused by each register/unregister pair in onResume and
     * onPause.
     */
    private G4Receiver g4broadcastRec = new G4Receiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config4g);

        initView();
        // The read is sent from onCreate, not onResume, so returning to the screen does not
        // refresh the values.
        requestRead();
    }

    private void initView() {
        iv4gEn = (ImageView) findViewById(R.id.iv_4g_en);
        iv4gEn.setOnClickListener(this);
        tv4gStatus = (TextView) findViewById(R.id.tv_4g_status);
        etIp = (EditText) findViewById(R.id.et_ip);
        etYanma = (EditText) findViewById(R.id.et_yanma);

        ivLeft = (ImageView) findViewById(R.id.iv_arrow);
        ivLeft.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.center_text);
        tvTitle.setText("4G设置");
        tvTitleRight = (TextView) findViewById(R.id.right_text);
        tvTitleRight.setText("完成");
        tvTitleRight.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        Logger2.info(TAG, "进入4G设置页面");
        super.onResume();
        initBroadcastRec();
    }

    @Override
    protected void onPause() {
        Logger2.info(TAG, "离开4G设置页面");
        super.onPause();
        // Pairs with the registration in onResume. Broadcasts sent while the screen is paused are
        // not handled here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(g4broadcastRec);
    }

    /**
     * 初始化广播接收器   4G广播接收器
     */
    private void initBroadcastRec() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("126");
        filter.addAction("127");
        filter.addAction("128");
        filter.addAction("129");
        // The service's replies arrive as local broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(g4broadcastRec, filter);
    }

    /**
     * 请求读取4g模块信息
     */
    private void requestRead() {
        Logger2.info(TAG, "读取4G模块信息");

        Intent intent = new Intent(this, ConnectService.class);
        // The integer under "TAG" is the only difference from requestWrite's intent, which uses
        // 1054 and adds a data extra.
        intent.putExtra("TAG", 1053);
        startService(intent);
    }

    /**
     * 写入4g模块信息
     */
    private void requestWrite(int EnCode) {
        Logger2.info(TAG, "写入4G模块信息");

        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1054);
        Config4GData data = new Config4GData();
        // The enable flag is always filled in, as bytes from ByteUtils.intToBytes.
        data.enable = ByteUtils.intToBytes(EnCode);
        // IP and mask are only sent when enabling. When disabling, only data.enable is filled in.
        if(EnCode==1){
            // A bad IP or mask dismisses the loading dialog that onClick opened and returns before
            // startService, so nothing is written and g4EnCode keeps its new value.
            if (!SolarUtils.isIpAddress(etIp.getText().toString().trim())){
                Toast.makeText(this, "IP地址格式错误", Toast.LENGTH_SHORT).show();
                DialogUtil.dismissDialog(dialog);
                return;
            }
            // The trimmed text is validated first and then converted; the mask on the next lines
            // goes through the same two steps.
            data.ip = SolarUtils.ipToBytes(etIp.getText().toString().trim());

            if (!SolarUtils.isIpAddress(etYanma.getText().toString().trim())){
                Toast.makeText(this, "子网掩码格式错误", Toast.LENGTH_SHORT).show();
                DialogUtil.dismissDialog(dialog);
                return;
            }
            data.mask = SolarUtils.ipToBytes(etYanma.getText().toString().trim());
        }

        intent.putExtra("data", data);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_arrow:
                finish();
                break;
            case R.id.right_text:
                // The dialog is created on the first submit and shown again on later ones.
                // change4GEn may already have replaced it with a new one.
                if (null == dialog) {
                    dialog = DialogUtil.showLoadingDialog(this);
                } else {
                    dialog.show();
                }
                // Submits whatever the switch currently holds. A value of 1 sends enable plus IP
                // and mask, and 0 sends only the enable flag.
                requestWrite(g4EnCode);
                break;
            case R.id.iv_4g_en:
                change4GEn();
                break;
        }

    }

    /**
     * Turning the module off asks for confirmation and writes straight away. Turning it on only
     * flips the flag and icon, and the write waits for "完成". The off icon is drawn only when the
     * "127" reply arrives.
     */
    private void change4GEn(){
        if(g4EnCode==1){
            DialogUtil.createTwoButtonDialog(this, "提示", "您确定要关闭4G模块？",
                    "", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flag is set before the write so the "127" handler can either
                            // commit it or roll it back to deviceEnCode.
                            g4EnCode=0;
                            requestWrite(g4EnCode);
                            // Stores the new loading dialog in the shared field so the "127"
                            // handler dismisses this one.
                            dialog = DialogUtil.showLoadingDialog(Config4GActivity.this);
                        }
                    });
        }else {
            g4EnCode=1;
            iv4gEn.setImageResource(R.drawable.switch_on);
        }
    }

    /**
     * Codes 0 to 5 map to fixed texts. Any other code, negative ones included, leaves the default
     * "未知状态".
     */
    private void setStatus(int code){
        String status="未知状态";
        switch (code){
            case 0:
                status="卡不在";
                break;
            case 1:
                status="卡注册失败";
                break;
            case 2:
                status="无连接";
                break;
            case 3:
                status="信号弱";
                break;
            case 4:
                status="信号强度中等";
                break;
            case 5:
                status="信号强";
                break;
        }
        tv4gStatus.setText(status);
    }

    /**
     * Handles four actions by name. "126" fills the screen from a read, "127" settles the enable
     * write, and "128"/"129" only count and report IP and mask failures.
     */
    class G4Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "126"://读取4g信息
                    // The result list is read by position as enable, status, IP and mask. An empty
                    // entry shows a toast and skips only that field, and the rest are still
                    // applied.
                    ArrayList<String> list = intent.getStringArrayListExtra("result");
                    if (!TextUtils.isEmpty(list.get(0))) {
                        int en = Integer.parseInt(list.get(0));
                        // The read sets both the pending and the confirmed flag, so the switch and
                        // the rollback value agree after a read.
                        g4EnCode=en;
                        deviceEnCode=en;
                        if(en==1){
                            iv4gEn.setImageResource(R.drawable.switch_on);
                        }else {
                            iv4gEn.setImageResource(R.drawable.switch_off);
                        }
                    } else {
                        Toast.makeText(Config4GActivity.this, "4G使能状态获取失败", Toast.LENGTH_SHORT).show();
                    }
                    if (!TextUtils.isEmpty(list.get(1))) {
                        int status = Integer.parseInt(list.get(1));
                        setStatus(status);
                    } else {
                        Toast.makeText(Config4GActivity.this, "4G状态获取失败", Toast.LENGTH_SHORT).show();
                    }
                    if (!TextUtils.isEmpty(list.get(2))) {
                        int ip = Integer.parseInt(list.get(2));
                        // The IP comes back as an int and is shown as text via
                        // SolarUtils.intToIpReversed. The mask below is handled the same way.
                        etIp.setText(SolarUtils.intToIpReversed(ip));
                    } else {
                        Toast.makeText(Config4GActivity.this, "IP地址获取失败", Toast.LENGTH_SHORT).show();
                    }
                    if (!TextUtils.isEmpty(list.get(3))) {
                        int yanma = Integer.parseInt(list.get(3));
                        etYanma.setText(SolarUtils.intToIpReversed(yanma));
                    } else {
                        Toast.makeText(Config4GActivity.this, "子网掩码获取失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "127"://写入4g信息
                    WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    // The loading dialog is dismissed whatever the outcome.
                    DialogUtil.dismissDialog(dialog);
                    // On failure the flag is restored to the device's last known value. For
                    // example, confirming "off" sets 0, and a failed reply restores 1. The icon
                    // below is then redrawn from the restored flag.
                    if (response == null || !response.isResolveOk()) {
                        Toast.makeText(Config4GActivity.this, "配置失败", Toast.LENGTH_SHORT).show();
                        //回滚
                        g4EnCode=deviceEnCode;
                    } else {
                        // A successful write makes the pending flag the confirmed device value.
                        deviceEnCode=g4EnCode;
                        if(failCount==0){
                            Toast.makeText(Config4GActivity.this, "配置成功", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Reset on both outcomes so the next submit starts counting from zero.
                    failCount=0;
                    if(g4EnCode==1){
                        iv4gEn.setImageResource(R.drawable.switch_on);
                    }else{
                        iv4gEn.setImageResource(R.drawable.switch_off);
                    }
                    break;
                case "128"://写ip地址
                    WriteSingleRegisterResponse responseIp = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (responseIp == null || !responseIp.isResolveOk()) {
                        // A failed IP write is only counted and reported. The field text and the
                        // enable flag stay as they are.
                        failCount++;
                        Toast.makeText(Config4GActivity.this, "IP地址配置失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "129"://写掩码
                    WriteSingleRegisterResponse responsemask = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (responsemask == null || !responsemask.isResolveOk()) {
                        failCount++;
                        Toast.makeText(Config4GActivity.this, "子网掩码配置失败", Toast.LENGTH_SHORT).show();

                    }
                    break;
            }
        }
    }
}
