/*
 * Shows the forced charge and discharge screen, which is one ForcePowerView in the layout plus a
 * header bar. The view is found and asked to load its data once at creation. The header's left
 * text closes the screen, and the right header view is hidden. Clicks on the value and mode-switch
 * ids are only logged here.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.view.ForcePowerView;
import com.huawei.fusionhome.solarmate.logging.Logger2;

public class ForceControlActivity extends MateBaseActivity implements View.OnClickListener {
    private ForcePowerView forcePowerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_power);
        initTitle(this);
        initView();
    }

    @Override
    protected void onResume() {
        Logger2.info(TAG, "Enter the forced charge and discharge page-onResume");
        super.onResume();
    }

    private void initView() {
        forcePowerView = (ForcePowerView) findViewById(R.id.forcepowerview);
        // Data is requested once, in onCreate; a return through onResume does not reload it.
        forcePowerView.getData();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.value1:
                Logger2.info(TAG, "value1");
                break;
            case R.id.rl_switch_mode:
                Logger2.info(TAG, "rl_switch_mode");
                break;
        }
    }

    public void initTitle(Activity activity) {
        TextView tv_title_device_name = (TextView) activity.findViewById(R.id.tv_head_left);
        TextView tv_title_device_state = (TextView) activity.findViewById(R.id.tv_head_mid);
        View tv_setting = activity.findViewById(R.id.tv_head_right);
        // INVISIBLE keeps the right header view's space, so the title stays in place.
        tv_setting.setVisibility(View.INVISIBLE);
        tv_title_device_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title_device_state.setText(getString(R.string.forcepower));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "Leave the forced charge and discharge page-onDestroy");
    }
}
