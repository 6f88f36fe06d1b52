/*
 * Shows a progress dialog, asks ConnectService to run request 1119, and waits for the answer as a
 * local broadcast. The receiver is registered before the service is started and unregistered in
 * onDestroy. It closes the dialog on any broadcast it gets, and for action "178" decodes the
 * response bytes as UTF-8 and only logs them.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.nio.charset.Charset;

public class ExpertConfigQUActivity extends MateBaseActivity
{
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Closed before the action is checked, so an "err_" broadcast also ends the wait.
            closeProgressDialog();
            String action = intent.getAction();
            if (null == action)
            {
                return;
            }
            else if (action.equals("" + 178))
            {
                Response response = (Response) intent.getSerializableExtra("RESPONSE");
                if (!response.isResolveOk())
                {
                    Logger2.info(TAG, "Not Ok.");
                    return;
                }
                // The decoded text is only written to the log; nothing on screen changes.
                String tmp = new String(response.getReceiveMsg(), Charset.forName("UTF-8"));
                Logger2.info("ExpertConfigQUActivity", "tmp:" + tmp);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_config_qu);
        showProgressDialog();
        // Registering before readquData keeps a quick reply from being missed.
        initReciver();
        readquData();
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void readquData()
    {
        Intent intent = new Intent(this, ConnectService.class);
        // Request code 1119 selects what ConnectService does; the reply comes back as action
        // "178".
        intent.putExtra("TAG", 1119);
        startService(intent);
    }

    private void initReciver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(178));
        filter.addAction("err_");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }
}
