/*
 * On creation, registers a local broadcast receiver for the action "189" and starts ConnectService
 * with a read request whose REQ_TYPE is that same 189. The receiver is unregistered in onPause.
 * onClick only writes a log line.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;

public class DemoActivity extends MateBaseActivity implements View.OnClickListener
{
    private static final String TAG = "DemoActivity";

    private WriteReceiver writeReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_fushionhome);


        // 注册接收广播
        registBroadcast();
        // 读取优化器位置信息
        readOptLocationData();
    }

    private void readOptLocationData()
    {
        Intent intent = new Intent(DemoActivity.this, ConnectService.class);
        // The extras carry numeric codes that ConnectService reads; REQ_TYPE and
        // fileStartCommandFail both hold 189, the same value registerBroadcast uses as the action
        // string.
        intent.putExtra("FILE_TYPE", 75);
        intent.putExtra("REQ_TYPE", 189);
        intent.putExtra("fileStartCommandFail", 189);
        intent.putExtra("TAG", 6);
        Logger2.info(TAG, "Read optimizer location information");
        // Clears the application-wide stop flag before the service starts.
        SolarApplication.getInstance().setStop(false);
        startService(intent);
    }

    private void registBroadcast()
    {
        writeReceiver = new WriteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("189");
        LocalBroadcastManager.getInstance(context).registerReceiver(writeReceiver,
                filter);
    }

    @Override
    public void onClick(View v)
    {
        Logger2.info(TAG, "onClick");
    }

    private class WriteReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration done in onCreate through the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
    }
}
