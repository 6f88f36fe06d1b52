/*
 * Lets the user choose to replace an optimizer, the inverter or the box. On open, it asks
 * ConnectService for two registers at 30213 and shows a progress dialog. The receiver closes the
 * dialog on "187" or "err_". On "187", it checks bit 11 of the reply to decide whether replacement
 * is allowed and shows a toast. Taps open the matching activity only after that check has passed.
 * The optimizer entry forwards the "currentList" it was given.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 替换设备选择页面
 */
public class ReplaceDevicesActivity extends MateBaseActivity implements View.OnClickListener {
    /**
     * False until a "187" reply has bit 11 set. An "err_" reply leaves it false.
     */
    private boolean iscanchange;
    private ArrayList<OptimizerFileData.PLCItem> allLis = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replace_devices_layout);
        try{
            // A cast failure is logged and leaves the empty list, which is still forwarded to the
            // optimizer screen.
            allLis = (ArrayList<OptimizerFileData.PLCItem>) getIntent().getSerializableExtra("currentList");
        }catch(Exception e){
            Logger2.logException(TAG, "onCreate", e);

        }
        findViewById(R.id.replace_yhq).setOnClickListener(this);
        findViewById(R.id.replace_inverter).setOnClickListener(this);
        findViewById(R.id.replace_box).setOnClickListener(this);
        initReciever();
        startReadMarkerDviceChange();
        // The dialog is closed when the "187" or "err_" reply arrives.
        showProgressDialog();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
        super.onDestroy();
    }

    private void initReciever() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(185));//设置替换中
        filter.addAction("err_");
        filter.addAction("187");
        LocalBroadcastManager.getInstance(context).registerReceiver(mInnerReceiver, filter);
    }

    public BroadcastReceiver mInnerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The response is read only in the "187" branch.
            Response response= (Response) intent.getSerializableExtra("RESPONSE");
            // "187" and "err_" are handled here. "185" replies are received but ignored.
            if("err_".equals(action)){
                closeProgressDialog();
            }
            if(String.valueOf(187).equals(action)){
                closeProgressDialog();
                byte[] msg = response.getReceiveMsg();
                // The first 9 bytes are skipped, and the rest is the data area.
                byte[] dataArea = Arrays.copyOfRange(msg, 9, response.getReceiveMsg().length);
                //第11位非0 可替换， 0 不可替换
                int status = ByteUtils.bytesToInt(dataArea) & ((int) Math.pow(2, 11));
                if(status<=0){
                    iscanchange=false;
                    Toast.makeText(ReplaceDevicesActivity.this,R.string.cannotchangedevice,Toast.LENGTH_SHORT).show();
                }else if(status>=1){
                    Toast.makeText(ReplaceDevicesActivity.this,R.string.canchangedevice,Toast.LENGTH_SHORT).show();
                    iscanchange=true;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Until the device reports that replacement is allowed, a tap only shows the toast.
        if(!iscanchange){
            Toast.makeText(ReplaceDevicesActivity.this,R.string.cannotchangedevice,Toast.LENGTH_SHORT).show();
            return;
        }
        // The optimizer entry is the only one that passes data on, namely the list received under
        // "currentList".
        switch (v.getId()) {
            case R.id.replace_inverter:
                startActivity(new Intent(ReplaceDevicesActivity.this, ReplaceInverterActivity.class));
                break;
            case R.id.replace_box:
                startActivity(new Intent(ReplaceDevicesActivity.this, ReplaceBoxActivity.class));
                break;
            case R.id.replace_yhq:
                Intent intent = new Intent(ReplaceDevicesActivity.this, ReleaceOpmtizeActivity.class);
                intent.putExtra("currentList", allLis);
                startActivity(intent);
                break;
        }
    }

    /**
     * TAG 2 reads REGISTER_NUM registers from ADDR_OFFSET. The value 187 matches the action the
     * receiver handles.
     */
    private void startReadMarkerDviceChange() {
        Intent readNumberIntent = new Intent(this, ConnectService.class);
        readNumberIntent.putExtra("TAG", 2);
        readNumberIntent.putExtra("value", 187);
        readNumberIntent.putExtra("ADDR_OFFSET", 30213);
        readNumberIntent.putExtra("REGISTER_NUM", 2);
        Logger2.info(TAG, " READ_REPLCE_OPTIZER_PLCSTATE:185 KEY_REQ_TYPE:185");
        startService(readNumberIntent);
    }
}
