/*
 * Keeps a selected day range, as start and end Unix seconds, behind a date-only TimePickerView,
 * and checks each pick against the other bound. The range starts as today in local time. The
 * picker is built once by initTimerPickerView, and each selection goes to onTimeSet, which either
 * rejects it with a toast or moves the matching bound to the start or end of the chosen day and
 * tells the listener.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.tools;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.timepicker.TimePickerView;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 显示一个时间选取，设置了起始时间和截止时间的校验。
 */
public class AlarmDatePickerHelper {
    private final String TAG = "AlarmDatePickerHelper";
    private TimePickerView mTimePickerView = null;
    private SimpleDateFormat mSimpleDateFormat;
    private Context mContext;
    /**
     * Both bounds are Unix seconds; they start at the local start and end of today and change only
     * in onTimeSet.
     */
    private long mDayStartUnixTime;// 一天的开始时间戳
    private long mDayEndUnixTime;// 一天的结束时间戳

    /**
     * 定义选定了某个时间段的接口
     */
    public interface AlarmDatePickerListener {
        void afterDateSelected(long selectedTime, View view, boolean isStart);
    }

    public AlarmDatePickerHelper() {
        String dateFormatPattern = SolarUtils.getDateFormatPattern();
        long currentTimeMillis = System.currentTimeMillis();
        mDayStartUnixTime = SolarUtils.getDayStartMillisLocal(currentTimeMillis) / 1000L;
        mDayEndUnixTime = SolarUtils.getDayEndMillisLocal(currentTimeMillis) / 1000L;
        mSimpleDateFormat = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());
    }

    /**
     * 初始化
     */
    public TimePickerView initTimerPickerView(Context activity, final AlarmDatePickerListener listener) {
        // The picker is built once and reused, so a later call with another context or listener
        // gets the first picker; mContext is set only here, and the toasts in onTimeSet depend on
        // it.
        if (mTimePickerView != null) {
            return mTimePickerView;
        }
        mContext = activity;
        Calendar selectedDate = Calendar.getInstance();// 系统当前时间
        Calendar startDate = Calendar.getInstance();
        // Calendar months are zero-based, so the range runs from 1 January 2000 to 31 December
        // 2068.
        startDate.set(2000, 0, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2068, 11, 31);
        // setType shows only the year, month and day wheels, with empty labels and today
        // preselected.
        mTimePickerView = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                onTimeSet(date, v, listener);
            }
        }).setType(new boolean[] {true, true, true, false, false, false}).setLabel("", "", "", "", "", "")
                .isCenterLabel(false).setDividerColor(Color.DKGRAY).setContentSize(21).setDate(selectedDate)
                .setRangDate(startDate, endDate).setBackgroundId(0xFFFFFF).setDecorView(null).build();
        return mTimePickerView;
    }

    public long getDayStartUnixTime() {
        return this.mDayStartUnixTime;
    }

    public long getDayEndUnixTime() {
        return this.mDayEndUnixTime;
    }

    public SimpleDateFormat getDateFormat() {
        return this.mSimpleDateFormat;
    }

    /*
     * 在日期选择完成后的处理
     */
    private void onTimeSet(Date date, View v, AlarmDatePickerListener listener) {
        // Only the view id iv_start_date_edit counts as a start selection; any other view id is
        // treated as the end.
        int sign = v.getId();
        long selectedTime = date.getTime() / 1000L;
        Logger2.info(TAG, "开始时间为：" + mDayStartUnixTime + ". 结束时间为" + mDayEndUnixTime + ". 设置为" + selectedTime);
        if (sign == R.id.iv_start_date_edit) {
            // 开始检验
            if (selectedTime > mDayEndUnixTime) {
                Toast.makeText(mContext, R.string.time_compare, Toast.LENGTH_SHORT).show();
                return;
            }
            // 校验通过，设置开始时间，更新界面显示数据
            mDayStartUnixTime = SolarUtils.getDayStartMillisLocal(date.getTime()) / 1000L;
            listener.afterDateSelected(mDayStartUnixTime, v, true);
        } else {
            // 结束时间检验
            if (selectedTime < mDayStartUnixTime) {
                Toast.makeText(mContext, R.string.time_compare, Toast.LENGTH_SHORT).show();
                return;
            }
            // 校验通过，设置结束时间，更新界面显示数据
            mDayEndUnixTime = SolarUtils.getDayEndMillisLocal(date.getTime()) / 1000L;
            listener.afterDateSelected(mDayEndUnixTime, v, false);
        }
    }
}
