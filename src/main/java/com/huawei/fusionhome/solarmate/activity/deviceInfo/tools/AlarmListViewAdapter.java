/*
 * List adapter that shows active or history alarm rows and lets the user clear some active alarms.
 * setData swaps in a list and a mode. getView recycles rows through a ViewHolder, and setView
 * fills every field from the AlarmData at that position. The delete button carries its row
 * position, and onClick sends the clear request through AlarmManager2, whose protocol callbacks
 * send messages 2 and 3 to the fragment's UiHandler.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.alarm.protocol.ActiveAlarm;
import com.huawei.alarm.protocol.ActiveAlarmProtocol;
import com.huawei.alarm.protocol.AlarmData;
import com.huawei.alarm.protocol.AlarmManager2;
import com.huawei.alarm.protocol.HistoryAlarm;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.view.WarnScanFragmentNew;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 警告信息列表的适配器
 */
public class AlarmListViewAdapter extends BaseAdapter implements View.OnClickListener {
    private final String TAG = "AlarmListViewAdapter";
    private Context mContext;
    private List<AlarmData> mDataList;
    private WarnScanFragmentNew.UiHandler mHandler;
    /**
     * true shows active alarms with a per-row delete button; false shows history alarms with clear
     * times.
     */
    private boolean mIsActiveAlarm;

    /**
     * Holds the given list itself as the data source, then redraws.
     */
    public void setData(List<AlarmData> newList, boolean isActiveAlarm) {
        this.mDataList = newList;
        this.mIsActiveAlarm = isActiveAlarm;
        notifyDataSetChanged();
    }

    public List<AlarmData> getData() {
        return this.mDataList;
    }

    public AlarmListViewAdapter(Context context, WarnScanFragmentNew.UiHandler handler) {
        this.mContext = context;
        this.mHandler = handler;
        mIsActiveAlarm = true;
        mDataList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row inflates warn_list_item_en and caches its views in a ViewHolder tag; a
        // recycled row reads that tag back, and setView then overwrites every field and
        // visibility.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.warn_list_item_en, null);
            holder = new ViewHolder();
            holder.sbId = (TextView) convertView.findViewById(R.id.warn_sb_id);
            holder.createTime = (TextView) convertView.findViewById(R.id.warn_create_time);
            holder.clearTime = (TextView) convertView.findViewById(R.id.warn_clear_time);
            holder.reason = (TextView) convertView.findViewById(R.id.warn_reason);
            holder.alarmId = (TextView) convertView.findViewById(R.id.warn_alarm_id);
            holder.suggestion = (TextView) convertView.findViewById(R.id.warn_suggestion);
            holder.alarmLevel = (TextView) convertView.findViewById(R.id.warn_alarm_level);
            holder.clearTimeLayout = (LinearLayout) convertView.findViewById(R.id.ll_clear_time);
            holder.alarmName = (TextView) convertView.findViewById(R.id.warn_alarm_name);
            holder.reasonId = (TextView) convertView.findViewById(R.id.warn_reason_id);
            holder.deleteView = (TextView) convertView.findViewById(R.id.tv_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        setView(holder, position);
        return convertView;
    }

    /*
     * 设置当前记录当各个文本框中
     */
    private void setView(ViewHolder holder, int position) {
        AlarmData alarmData = mDataList.get(position);
        holder.sbId.setText(String.valueOf(alarmData.getIndex()));
        holder.alarmId.setText(String.valueOf(alarmData.getType()));
        holder.reasonId.setText(String.valueOf(alarmData.getChannel()));
        String alarmNameAndLevel = alarmData.getAlarmName();
        // The alarm name must contain "&", as AlarmDatabaseHelper sets it; without one, indexOf
        // returns -1 and substring throws.
        int i = alarmNameAndLevel.indexOf("&");
        String alarmName = alarmNameAndLevel.substring(0, i);
        String alarmLevel = alarmNameAndLevel.substring(i + 1, alarmNameAndLevel.length());
        holder.alarmName.setText(alarmName);
        holder.alarmLevel.setText(alarmLevel);
        try {
            // Timestamps are in seconds and are scaled to milliseconds. A formatting failure is
            // only logged, so the rest of the row is still filled.
            holder.createTime.setText(SolarUtils.formatDateTimeGmt(alarmData.getTimestamp() * 1000L));
            if (!mIsActiveAlarm) {
                // History mode requires HistoryAlarm items; the clear time is in seconds.
                holder.clearTime.setText(SolarUtils.formatDateTimeGmt(((HistoryAlarm) alarmData).getClearTime() * 1000L));
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "时间设置出错", e);
        }
        // 当前告警信息和历史告警信息界面的取消按钮的布局不相同
        if (mIsActiveAlarm) {
            holder.clearTimeLayout.setVisibility(View.GONE);
            // In active mode, clearing is offered only for types 2002, 2075 and 2077, and for 2021
            // only on channel 1; every other type hides the button with INVISIBLE, which keeps its
            // space.
            switch (alarmData.getType()) {
                case 2021:
                    if (alarmData.getChannel() == 1) {
                        holder.deleteView.setVisibility(View.VISIBLE);
                    } else {
                        holder.deleteView.setVisibility(View.INVISIBLE);
                    }

                    break;
                case 2002:
                    holder.deleteView.setVisibility(View.VISIBLE);

                    break;
                case 2075:
                case 2077:
                    holder.deleteView.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.deleteView.setVisibility(View.INVISIBLE);
                    break;
            }
        } else {
            holder.clearTimeLayout.setVisibility(View.VISIBLE);
            holder.deleteView.setVisibility(View.INVISIBLE);
        }
        holder.reason.setText(alarmData.getDescription());
        holder.suggestion.setText(alarmData.getLocation());
        // The row position is stored on the button so onClick can find the alarm; it is set on
        // every bind because views are recycled.
        holder.deleteView.setTag(position);
        holder.deleteView.setOnClickListener(this);
    }

    private class ViewHolder {
        TextView sbId;
        TextView createTime;
        TextView clearTime;
        TextView reason;
        TextView alarmId;
        TextView suggestion;
        TextView alarmLevel;
        LinearLayout clearTimeLayout;
        TextView alarmName;
        TextView reasonId;
        TextView deleteView;
    }

    @Override
    public void onClick(View v) {
        // 用户将告警清除
        int position = (int) v.getTag();
        ((DeviceInfoActivity) mContext).showProgressDialog();
        AlarmManager2.getInstance().clearAlarm((ActiveAlarm) mDataList.get(position),
                new ActiveAlarmProtocol(SolarApplication.getInstance().getHandler()) {
                    @Override
                    public int queryActiveAlarms(List<ActiveAlarm> alarms) {
                        // After the active alarm query, message 2 is sent to the fragment's
                        // handler with a 3000 ms delay; a status report sends message 3 at once.
                        mHandler.sendEmptyMessageDelayed(2, 3000L);
                        return 0;
                    }

                    /*
                     * 返回结果
                     */
                    @Override
                    public int getActiveCount() {
                        return 45001;
                    }

                    @Override
                    public int getActiveStatus(int status) {
                        mHandler.sendEmptyMessage(3);
                        return 0;
                    }

                    @Override
                    public int onActiveProgress(int progress) {
                        return 0;
                    }
                });
    }

}
