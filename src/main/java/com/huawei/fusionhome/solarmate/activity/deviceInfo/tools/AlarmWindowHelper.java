/*
 * Builds the popup menu for choosing the alarm list's sort order and sorts lists by the chosen
 * order. The layout id in mViewId sets the mode: warn_setting_menu means history, and anything
 * else means active. Each mode remembers its own choice, and initWindow restores that choice.
 * sortList uses one of three comparators, all of which put higher levels and later times first.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.tools;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.alarm.protocol.AlarmData;
import com.huawei.alarm.protocol.HistoryAlarm;
import com.huawei.fusionhome.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 构建弹窗
 */
public class AlarmWindowHelper {
    private final String TAG = "AlarmWindowHelper";
    private int mViewId = R.layout.warn_setting_menu2;
    private PopupWindow mWindow;
    /**
     * The defaults are level order for active alarms and occurrence-time order for history alarms.
     */
    private int mSelectedActive = R.id.rb_leve;// 默认按告警级别排序
    private int mSelectedHistorical = R.id.rb_time;// 默认按发生时间排序
    private RadioGroup mRadioGroup;

    /**
     * 设置试图id
     */
    public void setViewId(int viewId) {
        this.mViewId = viewId;
    }

    /**
     * 设置当前选定的排序方式
     * 
     * @param sortId
     */
    public void setSortId(int sortId) {
        // Writes to the history or active choice according to the current mViewId, so setViewId
        // must be called before this.
        if (mViewId == R.layout.warn_setting_menu) {
            // 当前选中的是历史告警排序方式
            mSelectedHistorical = sortId;
        } else {
            mSelectedActive = sortId;
        }
    }

    /**
     * 设置按钮选中的监听接口
     */
    public interface AlarmWindowListener {
        void afterItemSelected(int selectedId);
    }

    /**
     * 构造弹窗
     */
    public PopupWindow initWindow(final Context context, final AlarmWindowListener listener) {
        // 将弹窗设置到警告试图
        final View view = LayoutInflater.from(context).inflate(mViewId, null);
        // 设置弹框的宽度和高度，设置弹框可以点击
        mWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                true);
        mWindow.setOutsideTouchable(true);
        mWindow.setBackgroundDrawable(new ColorDrawable());
        // 设置弹框可以获取到焦点
        mWindow.setFocusable(true);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.rg_warn_setting_memu);
        // 恢复上次的选择
        mRadioGroup.check(mViewId == R.layout.warn_setting_menu ? mSelectedHistorical : mSelectedActive);
        // A change notifies the listener, toasts the label of the chosen button and closes the
        // popup. It does not store the choice, so the caller must call setSortId for getSortId and
        // the next initWindow to reflect it.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 设置当前选中的选项
                mRadioGroup.check(checkedId);
                listener.afterItemSelected(checkedId);
                String text = ((TextView) view.findViewById(checkedId)).getText().toString();
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                mWindow.dismiss();
            }
        });
        return mWindow;
    }

    public int getSortId() {
        return mViewId == R.layout.warn_setting_menu ? mSelectedHistorical : mSelectedActive;
    }

    /**
     * 排序
     * 
     * @param list
     * @param radioButtonId
     * @return
     */
    public List<AlarmData> sortList(List<AlarmData> list, int radioButtonId) {
        // Sorts the given list in place and returns the same list; an unknown id only logs and
        // leaves the order unchanged.
        if (radioButtonId == R.id.rb_leve) {
            // 等级和时间一起排序
            Collections.sort(list, new AlarmLevelComparator());
        } else if (radioButtonId == R.id.rb_time) { // 发生时间排序
            Collections.sort(list, new TimeComparator());
        } else if (radioButtonId == R.id.rb_clear_time) // 消除时间排序
        {
            // Clear-time order casts every element to HistoryAlarm, so only history lists may use
            // rb_clear_time.
            Collections.sort(list, new ClearTimeComparator());
        } else {
            Logger2.info(TAG, "警告，sortList传入了未知的排序方式");
        }
        return list;
    }

    /**
     * 用于告警级别的排序，优先按照告警级别排序，在按照告警时间排序
     */
    public class AlarmLevelComparator implements Comparator<AlarmData> {

        @Override
        public int compare(AlarmData lhs, AlarmData rhs) {
            // Orders by higher level first, then by newer timestamp; for example, lhs level 3 and
            // rhs level 1 give 1 - 3 = -2, which puts the level-3 alarm first.
            if (rhs.getLevel() == lhs.getLevel()) {
                // 按照倒排序的方式
                return (int) (rhs.getTimestamp() - lhs.getTimestamp());
            }
            // 倒排序
            return rhs.getLevel() - lhs.getLevel();
        }
    }

    /**
     * 用于发生时间的排序，优先按发生时间排序，在按照告警等级排序。
     */
    class TimeComparator implements Comparator {

        public int compare(Object arg0, Object arg1) {
            return compareItems((AlarmData) arg0, (AlarmData) arg1);// 基于alarmData时间排序
        }

        public int compareItems(AlarmData lAlarmItem, AlarmData rAlarmItem) {
            // Orders by newer timestamp first; equal timestamps fall back to higher level first.
            if (lAlarmItem.getTimestamp() == rAlarmItem.getTimestamp()) {
                // 时间相同
                return rAlarmItem.getLevel() - lAlarmItem.getLevel();// 告警级别
            } else {
                return (int) (rAlarmItem.getTimestamp() - lAlarmItem.getTimestamp());
            }
        }
    }

    /**
     * 用于清除时间的排序，优先按清除时间排序，再按照告警级别排序。
     */
    class ClearTimeComparator implements Comparator {

        public int compare(Object arg0, Object arg1) {
            return compareItems((AlarmData) arg0, (AlarmData) arg1);
        }

        public int compareItems(AlarmData lhs, AlarmData rhs) {
            HistoryAlarm rAlarmItem = (HistoryAlarm) rhs;
            HistoryAlarm lAlarmItem = (HistoryAlarm) lhs;
            // Orders by later clear time first; equal clear times fall back to higher level first.
            if (rAlarmItem.getClearTime() == lAlarmItem.getClearTime()) {
                return rAlarmItem.getLevel() - lAlarmItem.getLevel();
            } else {
                return rAlarmItem.getClearTime() - lAlarmItem.getClearTime();
            }
        }
    }
}
