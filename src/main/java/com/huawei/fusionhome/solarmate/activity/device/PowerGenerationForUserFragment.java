package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.chart.ChartStyler;
import com.huawei.fusionhome.solarmate.entity.PropertyQueryItem;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.PropertyQueryCommand.QueryItem;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataListResponse;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataResponse;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataResponse.UnitData;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Energy yield page (page 3 of DeviceInfoActivity): bars of the hours of a day, the days of a
 * month, the months of a year or the last 24 years. requestPowerData reads the yield of the current
 * period (TAG 1051, replies 131/132/133); each reply makes DeviceInfoActivity call requestData and
 * handleCurrentPower, and the bars come back as reply 134 (TAG 1013) to resolveData.
 */
public class PowerGenerationForUserFragment extends Fragment {
    public static final int PAGER_INDEX = 3;
    private static final String TAG = "PowerGenerationForUserFragment";
    /**
     * Years shown by the total view: the property query asks from year Y-23 up to now.
     */
    private static final int YEAR_COUNT = 24;

    /**
     * Time (ms) of the period shown; its current hour, day, month or year takes the current value.
     */
    public long mSystemtime = System.currentTimeMillis();

    private Context mContext;
    private Dialog dialog;
    private BarChart barChart;
    private TextView tvCurrentPower;
    /**
     * 0 day (hours), 1 month (days), 2 year (months), 3 total (years): the unit of PowerGenReader.
     */
    private int mUnit = 0;
    private float currentPower;
    private PropertyDataListResponse lastResponse;

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_power_generation_for_user, container, false);
        barChart = (BarChart) view.findViewById(R.id.chart_energy_bar);
        tvCurrentPower = (TextView) view.findViewById(R.id.tv_energy_current);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_energy_unit);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_energy_month) {
                    mUnit = 1;
                } else if (checkedId == R.id.rb_energy_year) {
                    mUnit = 2;
                } else if (checkedId == R.id.rb_energy_total) {
                    mUnit = 3;
                } else {
                    mUnit = 0;
                }
                currentPower = 0;
                lastResponse = null;
                tvCurrentPower.setText("");
                resolveData(null);
                if (getUserVisibleHint() && !SolarUtils.isDemoUser()) {
                    startDialog();
                    requestPowerData();
                }
            }
        });
        resolveData(null);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            DeviceInfoActivity deviceInfoActivity = (DeviceInfoActivity) mContext;
            if (deviceInfoActivity != null) {
                deviceInfoActivity.closeProgressDialog();
            }
            // Demo users get no loading dialog and no device request.
            if (!SolarUtils.isDemoUser()) {
                startDialog();
                requestPowerData();
            }
        }
    }

    /**
     * Reads the yield of the current hour, day, month or year; the reply (131, 132 or 133) starts
     * the property query of the bars.
     */
    public void requestPowerData() {
        if (mContext == null) {
            return;
        }
        mSystemtime = System.currentTimeMillis();
        Intent connectService = new Intent(mContext, ConnectService.class);
        connectService.putExtra("TAG", 1051);
        connectService.putExtra("unit", mUnit);
        Logger2.info(TAG, "get current power generation, unit :" + mUnit);
        mContext.startService(connectService);
    }

    /**
     * Queries the bars of the shown unit. With isSelectTime false the device's own time picks the
     * period; with true the period around mSystemtime is sent as it is.
     */
    public void requestData(boolean isSelectTime) {
        if (mContext == null) {
            return;
        }
        QueryItem item = getQueryItem();
        int[] period = getPeriod(item);
        Logger2.info(TAG, "Performance data query: " + item + ", select time :" + isSelectTime);
        Intent connectService = new Intent(mContext, ConnectService.class);
        connectService.putExtra("TAG", 1013);
        connectService.putExtra("REQ_TYPE", 134);
        connectService.putExtra("property_query", new PropertyQueryItem(0, item, period[0], period[1]));
        connectService.putExtra("PROPERTY_UNIT", item);
        connectService.putExtra("PowerGenerationForUserFragment", isSelectTime);
        mContext.startService(connectService);
    }

    /**
     * The yield of the current period, in 0.01 kWh; it replaces the bar of that period.
     */
    public void handleCurrentPower(ReadSingleRegisterResponse response) {
        currentPower = ByteUtils.bytesToInt(response.getValue()) / 100f;
        Logger2.info(TAG, "current power generation :" + currentPower + "kWh");
        if (tvCurrentPower != null) {
            tvCurrentPower.setText(mContext.getString(R.string.energy_current_value,
                    SolarUtils.formatScaled(ByteUtils.bytesToInt(response.getValue()), 100)));
        }
        if (lastResponse != null) {
            resolveData(lastResponse);
        }
    }

    /**
     * Places each unit (0.01 kWh) on the slot of its start time; a null or failed reply draws
     * empty bars.
     */
    public void resolveData(PropertyDataListResponse response) {
        lastResponse = response;
        final List<String> labels = new ArrayList<>();
        final List<Float> datas = new ArrayList<>();
        // Unit start times come shifted to local time, so they are read in GMT; the current slot is
        // read in the phone's zone.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(mSystemtime);
        int first;
        int count;
        int currentSlot;
        int xAxisType;
        switch (mUnit) {
            case 1:
                first = 0;
                count = now.getActualMaximum(Calendar.DAY_OF_MONTH) + 1;
                currentSlot = now.get(Calendar.DAY_OF_MONTH);
                xAxisType = 1;
                break;
            case 2:
                first = 0;
                count = 13;
                currentSlot = now.get(Calendar.MONTH) + 1;
                xAxisType = 3;
                break;
            case 3:
                first = now.get(Calendar.YEAR) - (YEAR_COUNT - 1);
                count = YEAR_COUNT;
                currentSlot = YEAR_COUNT - 1;
                xAxisType = 0;
                break;
            default:
                first = 0;
                count = 25;
                currentSlot = now.get(Calendar.HOUR_OF_DAY);
                xAxisType = 2;
                break;
        }
        for (int i = 0; i < count; i++) {
            labels.add(String.valueOf(first + i));
            datas.add(0f);
        }
        if (response != null && response.getDataList() != null) {
            Calendar unitTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            for (PropertyDataResponse temp : response.getDataList()) {
                if (!temp.isResolveOk() || temp.getDataUnits() == null) {
                    continue;
                }
                for (UnitData unitData : temp.getDataUnits()) {
                    unitTime.setTimeInMillis(unitData.getStartTime() * 1000L);
                    int slot;
                    if (mUnit == 1) {
                        slot = unitTime.get(Calendar.DAY_OF_MONTH);
                    } else if (mUnit == 2) {
                        slot = unitTime.get(Calendar.MONTH) + 1;
                    } else if (mUnit == 3) {
                        slot = unitTime.get(Calendar.YEAR) - first;
                    } else {
                        slot = unitTime.get(Calendar.HOUR_OF_DAY);
                    }
                    if (slot >= 0 && slot < count) {
                        datas.set(slot, unitData.getValue() / 100f);
                    }
                }
            }
        }
        if (currentPower != 0) {
            datas.set(currentSlot, currentPower);
        }
        if (barChart == null) {
            return;
        }
        barChart.clear();
        barChart.setScaleYEnabled(false);
        barChart.setScaleXEnabled(false);
        barChart.setAutoScaleMinMaxEnabled(true);
        barChart.setDragEnabled(false);
        barChart.setTouchEnabled(false);
        ChartStyler.setupBarChart(barChart, labels, datas, "kWh", Color.parseColor("#FBAD57"), xAxisType, 2);
    }

    public void closeDialog() {
        DialogUtil.dismissDialog(dialog);
    }

    private void startDialog() {
        if (dialog == null) {
            dialog = DialogUtil.showLoadingDialog(mContext);
        } else if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private QueryItem getQueryItem() {
        switch (mUnit) {
            case 1:
                return QueryItem.DAY_POWER;
            case 2:
                return QueryItem.MONTH_POWER;
            case 3:
                return QueryItem.YEAR_POWER;
            default:
                return QueryItem.HOUR_POWER;
        }
    }

    /**
     * Start and end (epoch seconds) of the day, month, year or 24 years around mSystemtime.
     */
    private int[] getPeriod(QueryItem item) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(mSystemtime);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        if (item == QueryItem.HOUR_POWER) {
            end.add(Calendar.DAY_OF_MONTH, 1);
        } else if (item == QueryItem.DAY_POWER) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            end = (Calendar) start.clone();
            end.add(Calendar.MONTH, 1);
        } else {
            start.set(Calendar.DAY_OF_YEAR, 1);
            end = (Calendar) start.clone();
            end.add(Calendar.YEAR, 1);
            if (item == QueryItem.YEAR_POWER) {
                start.add(Calendar.YEAR, -(YEAR_COUNT - 1));
            }
        }
        return new int[]{(int) (start.getTimeInMillis() / 1000L), (int) (end.getTimeInMillis() / 1000L) - 1};
    }
}
