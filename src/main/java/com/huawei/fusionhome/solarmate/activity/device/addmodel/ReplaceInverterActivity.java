/*
 * Holds the inverter in replacement mode while this screen is open. onCreate writes "1" through
 * ConnectService and shows a progress dialog. The confirm button, the title-bar left button and
 * the back key each write "0" to end replacement. val records which of the two requests was sent
 * last. The receiver uses it on a "185" reply, closing the screen only after a stop. Every
 * registered broadcast closes the dialog, but only "185" is handled further.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;

public class ReplaceInverterActivity extends MateBaseActivity implements View.OnClickListener {
    /**
     * 1 after makeReplace and 0 after stopReplace. The receiver reads it to tell which request a
     * "185" reply answers.
     */
    private int val;
    private TextView title;
    private BroadcastReceiver mInnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for "185", "err_" and "186" alike, before the action is checked.
            closeProgressDialog();
            String action = intent.getAction();
            Response response = (Response) intent.getSerializableExtra("RESPONSE");
            if (String.valueOf(185).equals(action)) {
                // A successful stop closes the screen. A failed start only shows the toast. A failed stop
                // shows the toast and then closes the screen 2000 ms later.
                if (response == null || (!response.isResolveOk())) {
                    Toast.makeText(ReplaceInverterActivity.this, R.string.setting_failed, Toast.LENGTH_SHORT).show();
                    if (val == 0) {
                        // The title view serves as a handler for the delay, so the toast can be
                        // seen before the screen closes.
                        title.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
                    }
                } else if (val == 0) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replace_inverter);
        initView();
        registerReciever();
        setEvents();
        makeReplace();
        showProgressDialog();
    }


    private void registerReciever() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(String.valueOf(185));//设置替换中
        filter.addAction("err_");
        filter.addAction("186");
        LocalBroadcastManager.getInstance(context).registerReceiver(mInnerReceiver, filter);
    }


    private void makeReplace() {
        // Set before the request is sent, so the reply is read as an answer to a start.
        val = 1;
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1089);
        intent.putExtra("value", "1");
        intent.putExtra("expert_name", 185);
        intent.putExtra("1070", "45039");
        intent.putExtra("1071", "1");
        startService(intent);
    }

    private void setEvents() {
        View view = findViewById(R.id.make_sure);
        view.setOnClickListener(this);
    }

    private void initView() {
        title = (TextView) findViewById(R.id.tv_head_mid);
        title.setText(R.string.replace_inverter);
        TextView leftPart = (TextView) findViewById(R.id.tv_head_left);
        leftPart.setOnClickListener(this);

    }

    /**
     * Both buttons end replacement. The screen closes only when the "185" reply arrives.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.make_sure:
                stopReplace();
                break;
            case R.id.tv_head_left:
                stopReplace();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mInnerReceiver);
        super.onDestroy();
    }

    private void stopReplace() {
        // The dialog is shown before the request and closed by the next registered broadcast.
        showProgressDialog();
        val = 0;
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1089);
        intent.putExtra("value", "0");
        intent.putExtra("expert_name", 185);
        intent.putExtra("1070", "45039");
        intent.putExtra("1071", "1");
        startService(intent);
    }

    /**
     * Returns true for every key. Back sends the stop request instead of finishing, and the screen
     * closes only after the "185" reply.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                stopReplace();
                return true;
        }
        return true;
    }
}
