/*
 * Shows the splash layout for two seconds, then opens GateActivity and finishes. onResume posts
 * the delayed message and onPause removes it, so leaving the screen early cancels the jump. When
 * the activity is not the root of its task, onResume finishes it at once instead.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.h.a.a;
import com.huawei.fusionhome.solarmate.i.o;

public class LoadingActivity extends Activity {
    public static final String TAG = "LoadingActivity";
    private static final int LOAD_TIME = 2000;
    /**
     * Only what 0 is handled. onPause removes the same code, so both places must change together.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Intent intent = new Intent(LoadingActivity.this, GateActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a GateActivity already in the task and drops
                // the activities above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                LoadingActivity.this.startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_loading);

        a.c(TAG, "Loding页面加载，程序启动");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When other activities sit below this one in its task, the splash closes without
        // scheduling the jump.
        if (! isTaskRoot()) {
            finish();
        } else {
            Message msg = mHandler.obtainMessage(0);
            // Each resume posts a fresh message because onPause removed the old one, so the wait
            // restarts. For example, leaving at 1500 ms and returning waits another full 2000 ms.
            mHandler.sendMessageDelayed(msg, LOAD_TIME);
            //设置用户名为空
            o.a().a("USER_NAME", "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeMessages(0);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed, so the splash cannot be closed before it navigates.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public Resources getResources() {
        // 强制按系统默认字体显示
        Resources resource = super.getResources();
        // setToDefaults resets fields such as fontScale, and updateConfiguration applies them to
        // the returned Resources on every call.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resource.updateConfiguration(configuration, resource.getDisplayMetrics());

        return resource;
    }
}
