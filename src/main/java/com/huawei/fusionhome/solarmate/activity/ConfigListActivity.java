/*
 * Screen that only inflates the config list layout and adds no data, adapter or listeners of its
 * own.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.huawei.fusionhome.R;

public class ConfigListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_list);
    }
}
