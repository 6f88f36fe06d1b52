/*
 * Displays the name of a configuration file passed in the "config_file_name" extra, along with
 * four tappable rows that open the grid-parameter, Wi-Fi, router and management-system settings
 * screens. Every screen it starts carries IS_STARTED_FROM_CHECK_CONFIG set to true. On creation it
 * immediately shows a two-button dialog: one button finishes the activity. The other button shows
 * a second dialog with the config_importing text and expands all four detail sections.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.config.GridParamSettingActivity;
import com.huawei.fusionhome.solarmate.activity.config.ManagementSysConfigActivity;
import com.huawei.fusionhome.solarmate.activity.wifi.WifiDetailActivity;
import com.huawei.fusionhome.solarmate.i.DialogUtils;

public class CheckConfigParamActivity extends MateBaseActivity implements View.OnClickListener {

    /**
     * This extra key is put with the value true on every Intent started from onClick.
     */
    public static final String IS_STARTED_FROM_CHECK_CONFIG = "is_started_from_check_config";
    private LinearLayout llCheckGridParam;
    private LinearLayout llCheckWifiConfig;
    private LinearLayout llCheckRouterConfig;
    private LinearLayout llCheckManagementSysConfig;
    private ImageView ivCheckGridParamArrow;
    private ImageView ivCheckWifiConfigArrow;
    private ImageView ivCheckRouterConfigArrow;
    private ImageView ivCheckManagementSysConfigArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, because Android rejects
        // window features requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_check_config_param);
        // Assigns the context field declared in MateBaseActivity to this activity.
        context = this;
        //电网参数
        RelativeLayout rlCheckGridParam = (RelativeLayout)findViewById(R.id.rl_check_grid_param);
        rlCheckGridParam.setOnClickListener(this);
        //wifi配置
        RelativeLayout rlCheckWifiConfig = (RelativeLayout)findViewById(R.id.rl_check_wifi_config);
        rlCheckWifiConfig.setOnClickListener(this);
        //路由器配置
        RelativeLayout rlCheckRouterConfig = (RelativeLayout)findViewById(R.id.rl_check_router_config);
        rlCheckRouterConfig.setOnClickListener(this);
        //管理系统配置
        RelativeLayout rlCheckManagementSysConfig = (RelativeLayout)findViewById(R.id.rl_check_management_sys_config);
        rlCheckManagementSysConfig.setOnClickListener(this);
        TextView tvFileName = (TextView) findViewById(R.id.tv_config_file_name);
        ivCheckGridParamArrow = (ImageView) findViewById(R.id.iv_check_grid_arrow);
        llCheckGridParam = (LinearLayout) findViewById(R.id.ll_check_grid_param);
        ivCheckWifiConfigArrow = (ImageView) findViewById(R.id.iv_wifi_config_arrow);
        llCheckWifiConfig = (LinearLayout) findViewById(R.id.ll_wifi_config);
        ivCheckRouterConfigArrow = (ImageView) findViewById(R.id.iv_router_config_arrow);
        llCheckRouterConfig = (LinearLayout) findViewById(R.id.ll_router_config);
        ivCheckManagementSysConfigArrow = (ImageView) findViewById(R.id.iv_management_sys_config_arrow);
        llCheckManagementSysConfig = (LinearLayout) findViewById(R.id.ll_management_sys_config);

        // If the starting Intent carries no "config_file_name" extra, str is null.
        String str = getIntent().getStringExtra("config_file_name");
        tvFileName.setText(str);
        final Resources resources = getResources();
        // The first listener closes the screen without importing. The second listener expands the
        // sections, and its final arguments give the importing dialog no buttons and no listeners.
        DialogUtils.showDialog(this,resources.getString(R.string.
                back),true,resources.getString(R.string.
                look_args),resources.getString(R.string.
                                import_text),true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showDialog(CheckConfigParamActivity.this,
                        null,
                        false,
                        resources.getString(R.string.config_importing),
                        null,
                        false,
                        null,
                        null);
                // INVISIBLE hides each arrow but keeps its layout space, so the row headers do not
                // shift when the four detail sections become visible.
                ivCheckGridParamArrow.setVisibility(View.INVISIBLE);
                llCheckGridParam.setVisibility(View.VISIBLE);
                ivCheckWifiConfigArrow.setVisibility(View.INVISIBLE);
                llCheckWifiConfig.setVisibility(View.VISIBLE);
                ivCheckRouterConfigArrow.setVisibility(View.INVISIBLE);
                llCheckRouterConfig.setVisibility(View.VISIBLE);
                ivCheckManagementSysConfigArrow.setVisibility(View.INVISIBLE);
                llCheckManagementSysConfig.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each row builds a new Intent carrying the same flag. The Wi-Fi and router rows both
        // start WifiDetailActivity.
        switch (v.getId()) {
            case R.id.rl_check_grid_param:
                Intent intentGridParam = new Intent(this, GridParamSettingActivity.class);
                intentGridParam.putExtra(IS_STARTED_FROM_CHECK_CONFIG, true);
                startActivity(intentGridParam);
                break;
            case R.id.rl_check_wifi_config:
                Intent intentWifiConfig = new Intent(this, WifiDetailActivity.class);
                intentWifiConfig.putExtra(IS_STARTED_FROM_CHECK_CONFIG, true);
                startActivity(intentWifiConfig);
                break;
            case R.id.rl_check_router_config:
                Intent intentRouterConfig = new Intent(this, WifiDetailActivity.class);
                intentRouterConfig.putExtra(IS_STARTED_FROM_CHECK_CONFIG, true);
                startActivity(intentRouterConfig);
                break;
            case R.id.rl_check_management_sys_config:
                Intent intentManagementSysConfig = new Intent(this, ManagementSysConfigActivity.class);
                intentManagementSysConfig.putExtra(IS_STARTED_FROM_CHECK_CONFIG, true);
                startActivity(intentManagementSysConfig);
                break;
            default:
                break;
        }
    }
}
