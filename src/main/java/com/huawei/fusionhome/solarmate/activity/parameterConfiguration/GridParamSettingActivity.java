/*
 * Screen that hosts a ConfigParamFragment for grid parameters. Its header has a left text that
 * closes the screen and a right text that opens an expert screen, and a button sends the settings.
 * Sending goes through a confirmation dialog and then the fragment's register write. When the
 * write reports back, a progress dialog is shown and a delayed handler message makes the fragment
 * read the data again eight seconds later. onDestroy drops that pending message so the read does
 * not run after the screen is gone.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.ConfigParamFragment;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment.OneKeyBaseFragment;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

public class GridParamSettingActivity extends MateBaseActivity implements View.OnClickListener {
    private static final String TAG = "GridParamSettingActivity";

    private ConfigParamFragment mConfigParamFragment;
    private TextView tvHeadLeft;
    private TextView tvHeadMid;
    private TextView tvHeadRight;
    /**
     * Message code for the delayed re-read. doSubmit and onDestroy use the literal 1, which equals
     * this value.
     */
    private final int CLOSE_DIALOG = 1;
    private Button btnStartConfig;

    /**
     * Built with the default constructor while the activity is created, so its messages are
     * handled on the main thread's looper. The only message it acts on triggers a fresh read from
     * the fragment.
     */
    private Handler mHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CLOSE_DIALOG) {
                mConfigParamFragment.readData();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_grid_param_setting);
        // The fragment is declared in the layout, so it exists once setContentView returns. The
        // expert path, the submit path and the handler all rely on this reference.
        mConfigParamFragment = (ConfigParamFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        tvHeadLeft = (TextView) findViewById(R.id.tv_head_left);
        tvHeadLeft.setTextColor(getResources().getColor(R.color.red));
        tvHeadLeft.setOnClickListener(this);
        tvHeadMid = (TextView) findViewById(R.id.tv_head_mid);
        tvHeadMid.setText(R.string.fh_args_setting);
        tvHeadRight = (TextView) findViewById(R.id.tv_head_right);
        tvHeadRight.setText(R.string.expert_type);
        tvHeadRight.setTextColor(getResources().getColor(R.color.red));
        tvHeadRight.setOnClickListener(this);

        btnStartConfig = (Button) findViewById(R.id.btn_start_config);
        btnStartConfig.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.info(TAG, "Enter the grid connection parameter configuration page-onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the grid parameter configuration page-onPause");
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_head_left) {
            finish();
        }
        if (id == R.id.btn_start_config) {
            // In demo login mode nothing is written: a success toast is shown and the confirmation
            // dialog is skipped.
            if ("demo".equals(PreferencesUtils.getInstance().getString("shared_login"))) {
                Toast.makeText(this, R.string.new_gridparamsetting_setting_success, Toast.LENGTH_SHORT).show();
                return;
            }
            DialogUtil.createTwoButtonDialog(this, getString(R.string.tip_title),
                    getString(R.string.sure_to_send_power_grid), "", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doSubmit();
                        }
                    });
        }

        if (id == R.id.tv_head_right) {
            Intent intent = new Intent(this, ExpertConfigActivity.class);
            int countryCode = mConfigParamFragment.getCountryCode();
            // The extra carries the record that AppDatabaseImpl returns for the country code
            // currently selected in the fragment.
            intent.putExtra("CONFIG_GRID_CODE", AppDatabaseImpl.getInstance().queryWorldById(countryCode));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Started through the fragment with request code 1, so the result goes to the
            // fragment's onActivityResult rather than to this activity. The flags reuse an
            // ExpertConfigActivity already in the task instead of stacking another.
            mConfigParamFragment.startActivityForResult(intent, 1);
        }
    }

    private void doSubmit() {
        mConfigParamFragment.writeRegisterForNext(new OneKeyBaseFragment.NextResultInterface() {
            @Override
            public void onNextResult() {
                Logger2.info(TAG, "onNextResult ");
                showProgressDialog();
                // What 1 equals CLOSE_DIALOG, so after 8000 ms the handler calls readData on the
                // fragment.
                mHanler.sendEmptyMessageDelayed(1, 8000);
                Toast.makeText(GridParamSettingActivity.this, R.string.new_gridparamsetting_param_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, a submit shortly before leaving would still call readData up to eight
        // seconds after the activity is destroyed.
        mHanler.removeMessages(1);
    };

}
