/*
 * Shared base for the grid-parameter screens. It holds the on-screen fields that subclasses bind,
 * the selected grid standard and the values sent to the device. Subclasses fill voltageLevel,
 * frequencyLevel, tvTime, outputMode and tvGridCode before calling configDevice, which packs the
 * shown values into a ConnectService request, while readGrid asks the same service for the current
 * settings. The grid standard comes either from a device code through setCountryEleCode or from a
 * chooser screen through onActivityResult, and ifHasSelect records that the user picked one.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

public class GridParamBaseActivity extends MateBaseActivity {
    private static final String TAG = "GridParamBaseActivity";
    protected RelativeLayout llGridCode;
    /**
     * Seconds since the epoch, held as an int and reset on both create and resume; subclasses may
     * advance it.
     */
    protected int timeVal;
    protected TextView tvTime;
    protected TextView voltageLevel;
    protected TextView frequencyLevel;
    protected TextView outputMode;
    protected TextView tvGridCode;
    protected StationInfo powerGridCode;

    protected Context mContext;
    protected int countryCode = 0;
    /**
     * Type code sent as device_input_type; it defaults to 2, the same value setOutputMode assigns
     * for codes 0 to 2.
     */
    protected int inputType = 2;


    /**
     * Set once the user has chosen a standard; subclasses use it to keep device reads from
     * overwriting that choice.
     */
    protected boolean ifHasSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        timeVal = (int) (System.currentTimeMillis() / 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        timeVal = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * The voltage and frequency labels must hold plain integers, or Integer.parseInt throws
     * NumberFormatException. The time label is parsed to milliseconds and divided by 1000, so
     * seconds are sent. Request 1007 in the TAG extra goes out with device_protect fixed at 1 and
     * the current countryCode and inputType.
     */
    protected void configDevice() {
        String voltage = voltageLevel.getText().toString();
        String frequency = frequencyLevel.getText().toString();
        int v = Integer.parseInt(voltage);
        int hz = Integer.parseInt(frequency);
        long mills = SolarUtils.parseDateTime(tvTime.getText().toString());
        int time = (int) (mills / 1000);
        Logger2.error("GridParamBaseActivity", "写入电网时间time：" + time + "tvTime.getText().toString().trim():" + tvTime.getText().toString().trim());
        Intent intent = new Intent(GridParamBaseActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1007);
        intent.putExtra("device_v", v);
        intent.putExtra("device_hz", hz);
        intent.putExtra("device_input_type", inputType);
        intent.putExtra("device_time", time);
        intent.putExtra("device_protect", 1);
        intent.putExtra("country_code", countryCode);
        if (powerGridCode != null) {
            Logger2.info(TAG, "写入电网配置信息：" + SolarUtils.getStationLabel(powerGridCode) + "-" + powerGridCode.getName());
        }
        startService(intent);
    }

    protected void readGrid() {
        // Carries only the TAG value 1035, with no parameters.
        Intent intent = new Intent(GridParamBaseActivity.this, ConnectService.class);
        intent.putExtra("TAG", 1035);
        Logger2.info(TAG, "读取电网配置信息");
        startService(intent);
    }

    protected void setCountryEleCode(int ccode) {
        if (ccode == 0) {
            this.countryCode = 0;
        } else {
            this.countryCode = ccode;
        }
        // The lookup uses the raw code, so a code with no matching row leaves powerGridCode null
        // and the grid code label unchanged.
        powerGridCode = AppDatabaseImpl.getInstance().queryWorldById(ccode);
        if (powerGridCode != null) {
            tvGridCode.setText(SolarUtils.getStationLabel(powerGridCode) + "-" + powerGridCode.getName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result, whatever the request code, marks a selection. It copies the chosen
        // standard's type into countryCode, its count into the voltage label and its level into
        // the frequency label.
        if (resultCode == RESULT_OK) {
            ifHasSelect = true;
            powerGridCode = (StationInfo) data.getSerializableExtra("powerGridCode");
            if (powerGridCode != null) {
                countryCode = powerGridCode.getType();
                tvGridCode.setText(SolarUtils.getStationLabel(powerGridCode) + "-" + powerGridCode.getName());
                voltageLevel.setText(String.valueOf(powerGridCode.getCount()));
                frequencyLevel.setText(String.valueOf(powerGridCode.getLevel()));
            }
        }
    }

    /**
     * 设置输出方式
     */
    protected void setOutputMode(int type) {
        // Codes 0, 1 and 2 all become single phase with inputType 2; any code outside 0 to 4
        // leaves both the label and inputType untouched.
        switch (type) {
            case 4:
                outputMode.setText(R.string.double_line);
                break;
            case 3:
                outputMode.setText(R.string.split_phase);
                break;
            case 0:
            case 1:
            case 2:
                inputType = 2;
                outputMode.setText(R.string.single_phase);
                break;
        }
    }
}
