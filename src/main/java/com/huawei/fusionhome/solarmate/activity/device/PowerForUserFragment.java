/*
 * Draws a power report page with three parts: a one-day power curve in five-minute slots, hourly
 * generation bars, and text for today's and total energy. Requests go out by starting
 * ConnectService with an Intent whose extras select the query. Results come back into the public
 * resolve and handle methods, which build fixed-size value lists and draw them through ChartStyler
 * on the UI thread. When the stored serial number passes isNeedFilterEsn, the curve takes an extra
 * round trip: resolveData stores the responses and a callback and asks for today's alarm history,
 * handleWarm turns matching alarms into ignore periods, and resolveCurrentData fills gaps near
 * them before the callback draws. These steps share fields, so resolveData must run before
 * handleWarm.
 */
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.chart.ChartStyler;
import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.AlarmWarning;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.PropertyQueryItem;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.PropertyQueryCommand;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataListResponse;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataResponse;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataResponse.UnitData;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * setmContext must be called before onCreate, because the service Intent, the dialogs and every
 * resource lookup use mContext rather than the fragment's own context.
 */
public class PowerForUserFragment extends Fragment implements View.OnClickListener {
    /**
     * 表示用户界面电能报表标签页的页号
     */
    public static final int PAGER_INDEX = 2;
    private static final String TAG = "PowerForUserFragment";

    /**
     * An alarm is used by handleWarm only when its id equals DEVICES_ERROR and its data source
     * type equals DC_BUS_OVERVOLTAGE; both must match.
     */
    private static final int DEVICES_ERROR = 2064;
    private static final int DC_BUS_OVERVOLTAGE = 10;
    private static final int CHART_HEIGHT = 100;
    /**
     * Five minutes in seconds. Alarm and data-unit start times are epoch seconds, so gaps and
     * windows are measured in this unit.
     */
    private static final int FIVE_MINUTE = 300;
    /**
     * Alarm start times, in epoch seconds, around which missing curve points are filled.
     * resolveData clears it, handleWarm appends to it and inTenMinute reads it.
     */
    private List<Long> ignorePeriod = new LinkedList<>();
    /**
     * Responses held for the filter round trip. Only sendWarnForFilterData sets it, and
     * replaceLineChat redraws from it.
     */
    private PropertyDataListResponse currentResponses;
    private FilterCallBack filterCallBack;
    /**
     * The latest current generation, which is the register value divided by 100. When it is
     * non-zero, resolveGenPower overrides one hourly bar with it.
     */
    private float currentPower;
    /**
     * This Intent is shared by several requests. putExtra only replaces the keys it sets, so
     * extras from earlier requests stay on it for later ones.
     */
    private Intent connectService;

    private LineChart lineChart; // 曲线图实例
    private TextView tvDayPower; // 当日发电量
    private TextView tvAllPower; // 总发电量
    private BarChart barChart;

    private Context mContext;
    private Dialog dialog;
    private LinearLayout mLyLineChatLy;

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //通过service启动方式获取数据
        connectService = new Intent(mContext, ConnectService.class);

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "Enter the power report page --OnResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the power report page --OnPause");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_power_for_user,
                container, false);
        initView(view);
        // A fresh view has no chart data, so both charts are first drawn with all-zero series: 289
        // curve points and 25 bars.
        if (lineChart.getData() == null) {
            resolveInnerData(null);

            resolveGenPower(null);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The line chart is rebuilt every time the page becomes visible and is redrawn from
            // the stored responses. When those are null, the curve is all zero.
            replaceLineChat();

            // The cast needs the host context to be a DeviceInfoActivity or null; any other
            // context type fails here.
            DeviceInfoActivity deviceInfoActivity = (DeviceInfoActivity) mContext;
            if (deviceInfoActivity != null) {
                deviceInfoActivity.closeProgressDialog();
            }
            // Demo users get neither the loading dialog nor the power request.
            if (!SolarUtils.isDemoUser()) {
                startDialog();
                requestPowerData();
            }
        }
    }

    private void initView(View view) {
        lineChart = (LineChart) view.findViewById(R.id.chart_bottom);
        mLyLineChatLy = (LinearLayout) view.findViewById(R.id.chart_line_ly);
        tvAllPower = (TextView) view.findViewById(R.id.tv_all_power);
        tvDayPower = (TextView) view.findViewById(R.id.tv_day_power);
        barChart = (BarChart) view.findViewById(R.id.chart_bar);
    }

    /**
     * Puts a new LineChart at child index 1 of the chart container. It is skipped until initView
     * has found the container.
     */
    private void replaceLineChat() {
        if (mLyLineChatLy != null) {
            mLyLineChatLy.removeView(lineChart);
            lineChart = new LineChart(mContext);
            ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mLyLineChatLy.addView(lineChart, 1, layoutParam);
            resolveInnerData(currentResponses);
        }
    }

    @Override
    public void onClick(View v) {
        Logger2.info(TAG, "onClick");

    }

    public void resolveData(PropertyDataListResponse responses) {
        Logger2.warn(TAG, "---resolveData--- ");
        // Ignore periods from the previous round are dropped, so each alarm query starts from an
        // empty list.
        ignorePeriod.clear();
        String esn = PreferencesUtils.getInstance().getString("inverter_esn");
        boolean needFilterEsn = isNeedFilterEsn(esn);
        if (needFilterEsn) {
            sendWarnForFilterData(responses, new FilterCallBack() {
                @Override
                public void resolveData(PropertyDataListResponse response) {
                    Logger2.warn(TAG, "---sendWarnForFilterData resolveData--- ");
                    resolveInnerData(response);
                }
            });
        } else {
            resolveInnerData(responses);
        }

    }

    private void resolveInnerData(PropertyDataListResponse response) {
        Logger2.warn(TAG, "---resolveInnerData--- ");
        final List<Float> datas = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        // 获取系统当前时间
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The default end slot is the current GMT time in five-minute steps; for example, 14:37
        // gives 14*12 + 7 = 175. The slot of each data unit read below replaces it.
        int lastSlot = calendar.get(Calendar.HOUR_OF_DAY) * 12 + calendar.get(Calendar.MINUTE) / 5;
        // 初始化一天内每5分钟一个点
        for (int i = 0; i <= 288; i++) {
            datas.add(0f);
            labels.add(String.valueOf(i));
        }
        if ((response != null) && (response.getDataList() != null) && response.getDataList().size() > 0) {
            for (PropertyDataResponse temp : response.getDataList()) {
                int unitDataSize = temp.getDataUnits().size();
                Logger2.info(TAG, "response.getUnitDataList size :" + temp.getDataUnits().size());
                if (unitDataSize > 0) {

                    for (int i = 0; i < unitDataSize; i++) {
                        // 获取一个UnitData（5分钟的数据），完成5分钟的转化
                        UnitData unitData = temp.getDataUnits().get(i);
                        // 获取该数据开始的时间
                        long startTime = unitData.getStartTime();
                        // 获取小时
                        int tmHour = SolarUtils.getHourOfEpoch(startTime) * 12;
                        // 获取分钟数
                        int tmpMin = SolarUtils.getMinuteOfEpoch(startTime);
                        // Units are read in list order and each one overwrites lastSlot, so the
                        // chart gets the slot of the final unit read. A raw value of 2500 is
                        // plotted as 2.5.
                        lastSlot = tmHour + tmpMin / 5;
                        datas.set(lastSlot, unitData.getValue() / 1000f);
                    }
                }
            }
        }
        Logger2.info(TAG, "finalTmp :" + lastSlot);
        final int finalLastSlot = lastSlot;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PowerForUserFragment.this.setLineData(labels, datas, finalLastSlot);
            }
        };
        // Drawing is posted to the UI thread, so this method can be called from any thread. It
        // needs the fragment to be attached, because getActivity() is dereferenced.
        getActivity().runOnUiThread(runnable);
    }

    private boolean isNeedFilterEsn(String esn) {
        // The serial number needs at least 14 characters. Its 13th character (index 12) must be H
        // or J, and DeviceConfig must know its prefix.
        if (esn == null || esn.isEmpty() || esn.length() <= 13) {
            return false;
        }
        char thirteenthChar = esn.charAt(12);
        return (thirteenthChar == 'H' || thirteenthChar == 'J') && DeviceConfig.hasKnownPrefix(esn);
    }

    private void sendWarnForFilterData(PropertyDataListResponse response, FilterCallBack callBack) {
        // The callback and the responses stay in fields until handleWarm receives the alarm
        // answer.
        this.filterCallBack = callBack;
        currentResponses = response;
        long currentTimeMillions = System.currentTimeMillis();
        long startTime = SolarUtils.getDayStartMillis(currentTimeMillions);
        long endTime = SolarUtils.getDayEndMillis(currentTimeMillions);
        // The service takes the day range in epoch seconds, so the millisecond bounds are divided
        // by 1000.
        int startTimeSecond = (int) (startTime / 1000L);
        int endTimeSecond = (int) (endTime / 1000L);
        Logger2.info(TAG, "Historical alarm query");
        connectService.putExtra("TAG", 24);
        connectService.putExtra("alarmQuery", 33);
        connectService.putExtra("alarmQueryStartTime", startTimeSecond);
        connectService.putExtra("alarmQueryEndTime", endTimeSecond);
        mContext.startService(connectService);
    }

    public void resolveGenPower(PropertyDataListResponse response) {
        Logger2.info(TAG, "resolveGenPower");
        final List<Float> datas = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        // There are 25 slots, for hours 0 to 24. Each unit goes into the slot of its start hour,
        // and its raw value is divided by 100, so 1234 becomes 12.34.
        for (int i = 0; i <= 24; i++) {
            datas.add(0f);
            labels.add(String.valueOf(i));
        }
        // deviceId only feeds the log line below.
        int deviceId = DeviceConfig.getInstance().getDeviceId();
        if (response != null && response.getDataList() != null) {
            for (PropertyDataResponse temp : response.getDataList()) {
                long startTime;
                if (temp.getDataUnits().size() > 0) {
                    for (UnitData unitTemp : temp.getDataUnits()) {
                        startTime = unitTemp.getStartTime();
                        // Units of a response whose isResolveOk is false are skipped, so their
                        // hours stay at zero.
                        if (temp.isResolveOk()) {
                            datas.set(SolarUtils.getHourOfEpoch(startTime), unitTemp.getValue() / 100f);
                        }
                    }
                }
            }
        }

        // A zero currentPower means no current reading is applied, so the bars are drawn at once.
        // Otherwise drawing waits for the register read.
        if (currentPower != 0) {
            Logger2.info(TAG, "resolveGenPower,currentPower:" + currentPower + ",current tmp Hour:" + deviceId);

            ArrayList<RegisterRequest> requests = new ArrayList<>();
            requests.add(new RegisterRequest(43003, 1));
            // Drawing happens inside the listener, so the override is in place before setBarData
            // runs. The register value is used directly as the hour index; for example, 9 replaces
            // bar 9. A read whose status is not 1 draws the bars without the override.
            ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> resultMap) {
                    RegisterResult res = resultMap.get(43003);

                    if (res != null && 1 == res.getStatus()) {
                        short hour = ByteUtils.toShort(res.getResponseBytes());
                        Logger2.info(TAG, "resolveGenPower,currentPower:" + currentPower + ",currentHour:" + hour);
                        datas.set((int) hour, currentPower);
                    } else {
                        Logger2.debug(TAG, "send 43003 error");
                    }
                    PowerForUserFragment.this.setBarData(labels, datas);
                }
            });
        } else {
            setBarData(labels, datas);
        }
    }

    /**
     * Shows today's energy as the raw register value scaled by 100, followed by kWh. Until the
     * view exists, nothing is shown or logged.
     */
    public void resolveDayPower(ReadSingleRegisterResponse response) {
        byte[] inputByte = response.getValue();
        if (tvDayPower != null) {
            tvDayPower.setText(SolarApplication.getContext().getString(
                    R.string.title_current_day_power)
                    + SolarUtils.formatScaled(ByteUtils.toInt(inputByte), 100) + "kWh");
            Logger2.info(TAG, "Daily power generation:" + SolarUtils.formatScaled(ByteUtils.toInt(inputByte), 100) + "kWh");
            CrashHandler.writeData("读取当日发电量:" + SolarUtils.formatScaled(ByteUtils.toInt(inputByte), 100) + "kWh");
        }
    }

    /**
     * Total energy, scaled by 100. For the German language the value goes on its own line below
     * the label.
     */
    public void resolveAllPower(ReadSingleRegisterResponse response) {
        byte[] inputByte = response.getValue();
        if (tvAllPower != null) {
            if ("de".equals(SolarUtils.getLanguage())) {
                tvAllPower.setText(SolarApplication.getContext().getString(R.string.all_ele) + "\n" +
                        SolarUtils.formatScaled(ByteUtils.bytesToLong(inputByte), 100) + "kWh");
            } else {
                tvAllPower.setText(SolarApplication.getContext().getString(R.string.all_ele)
                        + SolarUtils.formatScaled(ByteUtils.bytesToLong(inputByte), 100) + "kWh");
            }
        }
        Logger2.info(TAG, "Total power generation:" + SolarUtils.formatScaled(ByteUtils.toInt(inputByte), 100) + "kWh");
        CrashHandler.writeData("读取总发电量:" + SolarUtils.formatScaled(ByteUtils.toInt(inputByte), 100) + "kWh");
    }

    /**
     * 用于设置折线图的分区点.
     *
     * @param xValues X轴上面需要显示的数据
     * @param yValues 数据源
     */
    private void setLineData(List<String> xValues, List<Float> yValues, int lastSlot) {
        if (lineChart == null) {
            return;
        }
        if (yValues == null) {
            return;
        }

        // The chart is cleared and locked against touch, drag and zoom before ChartStyler applies
        // the series. The left axis starts at zero, and lastSlot is passed on unchanged.
        lineChart.clear();
        lineChart.setTouchEnabled(false);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.setAutoScaleMinMaxEnabled(true);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getAxisLeft().setEnabled(true);
        lineChart.getAxisLeft().setAxisMinimum(0f);
        lineChart.setDragEnabled(false);
        lineChart.getDescription().setEnabled(false);
        Logger2.info(TAG, "labels:" + xValues.size());
        Logger2.info(TAG, "datas:" + yValues.size());

        ChartStyler.setupLineChart(lineChart, xValues, yValues, mContext.getResources().getString(R.string.device_glqx), lastSlot);
    }

    private void setBarData(List<String> labels, List<Float> datas) {
        if (barChart == null) {
            return;
        }
        if (datas == null) {
            return;
        }

        // This is the same preparation as for the line chart, but the y axis minimum is not
        // pinned. ChartStyler then draws the bars in a fixed orange colour.
        barChart.clear();
        barChart.setScaleYEnabled(false);
        barChart.setScaleXEnabled(false);
        barChart.setAutoScaleMinMaxEnabled(true);
        barChart.getAxisRight().setEnabled(false);
        barChart.getAxisLeft().setEnabled(true);
        barChart.setDragEnabled(false);
        barChart.getDescription().setEnabled(false);
        barChart.setTouchEnabled(false);

        ChartStyler.setupBarChart(barChart, labels, datas, mContext.getResources().getString(R.string.device_glqx), Color.parseColor("#FBAD57"), 2, 2);
    }

    /**
     * 请求历史数据
     */
    public void requestData() {
        // Requests one day of inverter power for the query date held by DeviceConfig. It does
        // nothing when onCreate has not yet built the shared Intent.
        Logger2.info(TAG, "Performance data query: Power curve");
        if (connectService == null) {
            return;
        }
        connectService.putExtra("TAG", 1013);
        connectService.putExtra("REQ_TYPE", 69);
        int startTime = SolarUtils.getDayStartEpoch(DeviceConfig.getQueryDate());
        int endTime = SolarUtils.getDayEndEpoch(DeviceConfig.getQueryDate());

        PropertyQueryItem queryItem = new PropertyQueryItem(0,
                PropertyQueryCommand.QueryItem.INVERTER_POWER, startTime, endTime);

        connectService.putExtra("property_query", queryItem);
        connectService.putExtra("PROPERTY_UNIT", PropertyQueryCommand.QueryItem.INVERTER_POWER);
        mContext.startService(connectService);
    }

    public void requestPowerData() {
        // A fresh local Intent is used, so none of the shared Intent's extras go with this
        // request.
        Intent connectService = new Intent(mContext,
                ConnectService.class);
        connectService.putExtra("TAG", 1047);
        Logger2.info(TAG, "get Power generation information");
        mContext.startService(connectService);
    }

    public void requestData(PropertyQueryCommand.QueryItem hourPower) {
        Logger2.info(TAG, "Performance data query: Daily power generation");
        if (connectService == null) {
            return;
        }
        connectService.putExtra("TAG", 1013);
        connectService.putExtra("REQ_TYPE", 70);
        // Integer.MIN_VALUE marks a range that is not set. HOUR_POWER uses the query date's day,
        // DAY_POWER the current month and MONTH_POWER the current year. Any other item keeps the
        // marker and ends in an error toast, with no request sent.
        int startTime = Integer.MIN_VALUE;
        int endTime = Integer.MIN_VALUE;
        switch (hourPower) {
            case HOUR_POWER:
                startTime = SolarUtils.getDayStartEpoch(DeviceConfig.getQueryDate());
                endTime = SolarUtils.getDayEndEpoch(DeviceConfig.getQueryDate());
                break;
            case DAY_POWER:
                startTime = SolarUtils.getMonthStartEpochOf(System.currentTimeMillis());
                endTime = SolarUtils.getMonthEndEpochOf(System.currentTimeMillis());
                break;
            case MONTH_POWER:
                startTime = SolarUtils.getYearStartEpochOf(System.currentTimeMillis());
                endTime = SolarUtils.getYearEndEpochOf(System.currentTimeMillis());
                break;
            default:
                break;
        }
        if (startTime == Integer.MIN_VALUE && endTime == Integer.MIN_VALUE) {
            Toast.makeText(mContext, R.string.time_format_error,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        PropertyQueryItem queryItem = new PropertyQueryItem(0,
                hourPower, startTime, endTime);
        this.connectService.putExtra("property_query", queryItem);
        this.connectService.putExtra("PROPERTY_UNIT", hourPower);
        mContext.startService(this.connectService);
    }

    /**
     * The loading dialog is created once; later calls show it again only if it is hidden.
     */
    private void startDialog() {
        if (dialog == null) {
            dialog = DialogUtil.showLoadingDialog(mContext);
        } else if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Orders alarms by start time. In handleWarm's TreeSet, two alarms with equal start times
     * count as one, so only the first one added is kept.
     */
    private static class WarningStartComparator implements Serializable, Comparator {
        public int compareStartTime(AlarmWarning o1, AlarmWarning o2) {
            return (int) (o1.getStartTime() - o2.getStartTime());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return this.compareStartTime((AlarmWarning) o1, (AlarmWarning) o2);
        }
    }

    public void handleCurrentPowerGen(ReadSingleRegisterResponse response) {
        byte[] inputByte = response.getValue();
        // The register value divided by 100; for example, 567 gives 5.67.
        currentPower = ByteUtils.toInt(inputByte) / (float) 100;
    }


    public void closeDialog() {
        DialogUtil.dismissDialog(dialog);
    }

    /**
     * Turns today's matching alarms into ignore periods, then redraws. A null or empty list
     * redraws through resolveCurrentData without adding periods. When the serial number does not
     * need filtering, the stored callback gets the unfiltered responses.
     */
    public void handleWarm(List<AlarmWarning> warnings) {
        if (warnings == null || warnings.isEmpty()) {
            resolveCurrentData();
            return;
        }
        Logger2.info(TAG, "---handleWarm--- warnings size:" + warnings.size());
        String esn = PreferencesUtils.getInstance().getString("inverter_esn");
        boolean needFilterEsn = isNeedFilterEsn(esn);
        if (!needFilterEsn) {
            Logger2.info(TAG, "---handleWarm--- NeedFilterEsn");
            if (filterCallBack != null) {
                filterCallBack.resolveData(currentResponses);
            }
            return;
        }
        Set<AlarmWarning> dcBusOvervoltageWarning = new TreeSet<AlarmWarning>(new WarningStartComparator());
        long startTime = SolarUtils.getDayStartMillis(System.currentTimeMillis());
        Logger2.warn(TAG, "---handleWarm--- startTimeOfDay :" + startTime);
        Iterator<AlarmWarning> iterator = warnings.iterator();
        while (iterator.hasNext()) {
            AlarmWarning warm = iterator.next();
            int warningId = warm.getWarningId();
            int sourceType = warm.getDataSourceType();
            // Every matching alarm is removed from the caller's list. Only those ending at or
            // after today's start are kept; the end time in seconds is multiplied by 1000 to
            // compare with milliseconds.
            if (warningId == DEVICES_ERROR && sourceType == DC_BUS_OVERVOLTAGE) {
                Logger2.info(TAG, "---handleWarm--- find DEVICES_ERROR &&　DC_BUS_OVERVOLTAGE　warning:" + warm.toString());
                //endTime >= startTimeOfDay
                if (warm.getEndTime() * 1000L >= startTime) {
                    Logger2.info(TAG, "---handleWarm--- endTime >= startTimeOfDay");
                    dcBusOvervoltageWarning.add(warm);
                }
                iterator.remove();
            }
        }
        Logger2.info(TAG, "---handleWarm--- DCBusOvervoltageWarning size :" + dcBusOvervoltageWarning.size());
        Logger2.info(TAG, "---handleWarm--- filter end warnings size :" + warnings.size());
        Logger2.info(TAG, "---handleWarm--- ignorePeriod size :" + ignorePeriod.size());
        AlarmWarning lastWarning = null;
        if (!dcBusOvervoltageWarning.isEmpty()) {
            //遍历一次，形成ignorePeriod;
            for (AlarmWarning temp : dcBusOvervoltageWarning) {
                long startTimeTmp = temp.getStartTime();
                if (lastWarning == null) {
                    ignorePeriod.add(startTimeTmp);
                } else {
                    long lastStartTime = lastWarning.getStartTime();
                    if (biggerThanTenMinute(startTimeTmp, lastStartTime)) {
                        Logger2.info(TAG, "---handleWarm--- biggerThanTenMinute startTime:" + startTimeTmp + " lastStartTime:" + lastStartTime);

                        ignorePeriod.add(startTimeTmp);
                    }
                }
                lastWarning = temp;
            }
        }
        // ignorePeriod is not cleared here, so repeated calls keep adding to it until resolveData
        // clears it.
        Logger2.info(TAG, "---handleWarm--- filter end ignorePeriod size :" + ignorePeriod.size());
        resolveCurrentData();
    }

    public void resolveCurrentData() {
        // Without stored responses or a callback, an all-zero curve is drawn directly.
        if (currentResponses == null || filterCallBack == null) {
            resolveInnerData(null);
            return;
        }
        Logger2.info(TAG, "---resolveCurrentData--- filterCallBack currentResponses");
        // 上一个数据点在各响应之间延续
        UnitData lastUnitData = null;
        for (PropertyDataResponse response : currentResponses.getDataList()) {
            List<UnitData> unitDataList = response.getDataUnits();
            // Filled points are collected separately and appended only after the loop, because
            // adding to unitDataList while iterating it would throw
            // ConcurrentModificationException. The list is then sorted by start time, so the
            // latest real point stays last for resolveInnerData.
            List<UnitData> ignoreAfter = new ArrayList<>();
            synchronized (this) {
                try {
                    Logger2.info(TAG, "---resolveCurrentData unitDataList :" + unitDataList.size());
                    for (UnitData unitData : unitDataList) {
                        if (lastUnitData == null) {
                            lastUnitData = unitData;
                        }
                        // The first unit is compared with itself, giving a diff of 0 and adding
                        // nothing. Points 1 to count-1 of the gap are candidates. Example: the
                        // previous unit is at 1200 and the next at 2100, so diff is 900 and count
                        // is 3. The candidates are 1500 and 1800, and each is added only if it
                        // lies near an ignore period.
                        int diff = unitData.getStartTime() - lastUnitData.getStartTime();
                        int count = diff / FIVE_MINUTE;
                        for (int i = 1; i < count; i++) {
                            int newStartTime = i * FIVE_MINUTE + lastUnitData.getStartTime();
                            if (inTenMinute(newStartTime)) {

                                Logger2.info(TAG, "---resolveCurrentData--- unitData need add data, startTime : "
                                        + unitData.getStartTime() + " lastUnitDataStartTime : " + lastUnitData.getStartTime()
                                        + " newTime : " + newStartTime);
                                // A filled point copies the earlier unit's value and data length,
                                // so the curve stays level across the gap.
                                UnitData newUnitData = new UnitData();
                                newUnitData.setValue(lastUnitData.getValue());
                                newUnitData.setStartTime(newStartTime);
                                newUnitData.setDataLength(lastUnitData.getDataLength());
                                ignoreAfter.add(newUnitData);
                            }
                        }
                        lastUnitData = unitData;
                    }
                } catch (ConcurrentModificationException e) {
                    Logger2.error(TAG, "resolveCurrentData  msg = " + e.getMessage(), e);
                }
            }
            unitDataList.addAll(ignoreAfter);
            Collections.sort(unitDataList, new Comparator<UnitData>() {
                @Override
                public int compare(UnitData o1, UnitData o2) {
                    return o1.getStartTime() < o2.getStartTime() ? -1
                            : (o1.getStartTime() > o2.getStartTime() ? 1 : 0);
                }
            });
        }
        // The callback receives the same response object, with the filled points now merged into
        // its lists.
        filterCallBack.resolveData(currentResponses);
    }

    /**
     * 判断时间是否在忽略时段起点前后5分钟的范围内
     *
     * @param startTime
     * @return
     */
    private boolean inTenMinute(int startTime) {

        // A match must be strictly less than 300 seconds away on either side. With a period at
        // 1000, the point 1290 matches and 1300 does not.
        for (long temp : ignorePeriod) {
            if (Math.abs(startTime - temp) < FIVE_MINUTE) {
                return true;
            }
        }
        return false;
    }

    public void sendActiveWarn() {
        // Active alarms are queried only while a filter round trip has stored both the responses
        // and the callback. The request reuses the shared Intent.
        if (filterCallBack == null || currentResponses == null) {
            return;
        }
        Logger2.info(TAG, "Activity alarm query");
        connectService.putExtra("TAG", 23);
        mContext.startService(connectService);
    }

    /**
     * 判断是否间隔超过10分钟
     *
     * @param startTime
     * @param lastStartTime
     * @return
     */
    private boolean biggerThanTenMinute(long startTime, long lastStartTime) {
        // Times are in seconds; two alarms exactly 600 apart do not count as bigger.
        return (startTime - lastStartTime) > 600;
    }

    /**
     * Receives the responses once alarm filtering is done. The implementation in resolveData draws
     * them with resolveInnerData.
     */
    public interface FilterCallBack {
        void resolveData(PropertyDataListResponse currentResponses);
    }
}
