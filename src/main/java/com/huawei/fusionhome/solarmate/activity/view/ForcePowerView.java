package com.huawei.fusionhome.solarmate.activity.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

import java.util.ArrayList;

/**
 * Forced charge and discharge of the battery: the command (0 stop, 1 charge, 2 discharge), its
 * duration in minutes and its power in W, as the three points of force_power_single_db. getData
 * reads them as the expert page "readForcePower" (TAG 1045); a change is written as an expert value
 * (TAG 1044) and read back when "write_expert_result" reports it.
 */
public class ForcePowerView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "ForcePowerView";
    private static final int ADDR_MODE = 47100;
    private static final int ADDR_TIME = 47083;
    private static final int ADDR_POWER = 47084;
    private static final int MAX_TIME = 1440;

    private TextView tvMode;
    private TextView tvTime;
    private TextView tvPower;
    private String[] names;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("readForcePower".equals(intent.getAction())) {
                showData(intent.getStringArrayListExtra("readExpertResult"));
            } else if (intent.getBooleanExtra("write_expert_result_key", false)) {
                Toast.makeText(context, R.string.setting_success, Toast.LENGTH_SHORT).show();
                getData();
            } else {
                Toast.makeText(context, R.string.setting_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public ForcePowerView(Context context) {
        this(context, null);
    }

    public ForcePowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.force_power_view, this);
        names = context.getResources().getStringArray(R.array.force_power_single_db);
        tvMode = (TextView) findViewById(R.id.tv_mode);
        tvTime = (TextView) findViewById(R.id.value1);
        tvPower = (TextView) findViewById(R.id.value2);
        findViewById(R.id.rl_switch_mode).setOnClickListener(this);
        tvTime.setOnClickListener(this);
        tvPower.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter("readForcePower");
        filter.addAction("write_expert_result");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }

    /**
     * Reads the command, duration and power from the inverter.
     */
    public void getData() {
        Intent intent = new Intent(getContext(), ConnectService.class);
        intent.putExtra("TAG", 1045);
        intent.putExtra("expert_read_type", "readForcePower");
        getContext().startService(intent);
    }

    private void showData(ArrayList<String> values) {
        Logger2.info(TAG, "force power values :" + values);
        if (values == null || values.size() < 3) {
            return;
        }
        tvMode.setText(modeText(values.get(0)));
        tvTime.setText(values.get(1));
        tvPower.setText(values.get(2));
    }

    private String modeText(String value) {
        if ("1".equals(value)) {
            return getContext().getString(R.string.chongdian);
        } else if ("2".equals(value)) {
            return getContext().getString(R.string.fangdian);
        }
        return getContext().getString(R.string.stop);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_switch_mode) {
            final String[] modes = {getContext().getString(R.string.stop),
                    getContext().getString(R.string.chongdian), getContext().getString(R.string.fangdian)};
            new AlertDialog.Builder(getContext()).setItems(modes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    write(ADDR_MODE, 1, which, names[0]);
                }
            }).show();
        } else if (v.getId() == R.id.value1) {
            edit(names[1], MAX_TIME, tvTime, ADDR_TIME, 1);
        } else if (v.getId() == R.id.value2) {
            edit(names[2], Integer.MAX_VALUE, tvPower, ADDR_POWER, 2);
        }
    }

    /**
     * Asks for a whole value from 0 to max; the duration shows its range, the power is bounded
     * by the inverter, which refuses a value above its Pmax.
     */
    private void edit(final String name, final int max, TextView view, final int addr, final int num) {
        String range = max == MAX_TIME ? getContext().getString(R.string.rang1) + "[0," + max + "]" : "";
        DialogUtil.showExpertEditDialog(getContext(), name, range, view.getText().toString(), 1,
                new DialogUtil.ConfirmListener() {
                    @Override
                    public void onConfirmed(Dialog dialog, String result, String rangeText) {
                        int value;
                        try {
                            value = Integer.parseInt(result.trim());
                        } catch (NumberFormatException e) {
                            value = -1;
                        }
                        if (value < 0 || value > max) {
                            Toast.makeText(getContext(), (max == MAX_TIME ? getContext().getString(R.string.force_ch_t_is)
                                    : getContext().getString(R.string.force_ch_p_is)) + "[0," + (max == MAX_TIME ? max : "Pmax") + "]",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        write(addr, num, value, name);
                    }
                });
    }

    private void write(int addr, int num, int value, String name) {
        Intent intent = new Intent(getContext(), ConnectService.class);
        intent.putExtra("TAG", 1044);
        intent.putExtra("expert_addr", addr);
        intent.putExtra("expert_num", num);
        intent.putExtra("expert_value", value);
        intent.putExtra("expert_name", name);
        getContext().startService(intent);
    }
}
