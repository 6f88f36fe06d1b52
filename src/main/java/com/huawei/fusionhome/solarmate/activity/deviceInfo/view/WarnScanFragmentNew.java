/*
 * Shows a device's alarms in one of two modes, active or historical, switched by a radio group;
 * only the historical mode shows a date range. Each switch shows the host activity's progress
 * dialog and starts an asynchronous read through AlarmManager2. The protocol callbacks enrich the
 * result through AlarmDatabaseHelper and post READ_SUCCESS or READ_FAIL to UiHandler. UiHandler
 * drops success replies whose mode no longer matches mState, then fills the list adapter sorted by
 * the order last chosen in the setting pop-up. setContext must be given a DeviceInfoActivity
 * before the view is created, because the progress-dialog calls cast mContext to that type.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.alarm.protocol.ActiveAlarm;
import com.huawei.alarm.protocol.ActiveAlarmProtocol;
import com.huawei.alarm.protocol.AlarmData;
import com.huawei.alarm.protocol.AlarmManager2;
import com.huawei.alarm.protocol.AlarmProtocol;
import com.huawei.alarm.protocol.HistoryAlarm;
import com.huawei.alarm.protocol.HistoryAlarmProtocol;
import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.tools.AlarmDatabaseHelper;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.tools.AlarmDatePickerHelper;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.tools.AlarmListViewAdapter;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.tools.AlarmWindowHelper;
import com.huawei.fusionhome.solarmate.activity.view.timepicker.TimePickerView;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 告警Fragment
 */
public class WarnScanFragmentNew extends Fragment implements View.OnClickListener {
    /**
     * 活动告警和历史告警Tab切换
     */
    private RadioGroup mRgTab;

    /**
     * 活动告警和历史告警标志
     */
    private static final int ACTIVE_ALARM = 0;
    /**
     * Mode values are also written into a READ_SUCCESS message's arg1 and compared with mState to
     * tell which mode a reply belongs to.
     */
    private static final int HISTORICAL_ALARM = 1;

    /**
     * 日期选择模块
     */
    private TableLayout mTlDateSelected;

    /**
     * 告警设置按钮
     */
    private ImageView mIvAlarmSetting;

    /**
     * 告警列表
     */
    private ListView mLvAlarm;

    /**
     * 告警列表标题栏
     */
    private TextView mTvAlarmListTitle;

    /**
     * Replaced on every successful read, on whatever thread the protocol callback runs.
     */
    private List<AlarmData> mAlarmList;

    /**
     * Used both as a plain Context and cast to DeviceInfoActivity for the progress dialog, so it
     * must be that activity.
     */
    private Context mContext;

    // Read once the view exists if the page became visible before it was created
    private boolean mCreatToRead = false;
    private final String TAG = "WarnScanFragmentNew";

    /**
     * 空数据提示
     */
    private TextView mTvNoData;

    /**
     * READ_SUCCESS carries the enriched list in obj and the mode in arg1; READ_FAIL carries the
     * protocol return code in arg1.
     */
    private static final int READ_SUCCESS = 0;
    private static final int READ_FAIL = 1;
    public static final int PAGER_INDEX = 4;
    /**
     * Public message codes that UiHandler turns into the delete-success or delete-failed toast;
     * success also reloads the current mode.
     */
    public static final int UPDATE_ALARM_SUCCESS = 2;
    public static final int UPDATE_ALARM_FAIL = 3;

    /**
     * Built during field initialisation, so it uses the looper of the thread that constructs the
     * fragment, and every UI update is delivered there.
     */
    private UiHandler mUiHandler = new UiHandler(WarnScanFragmentNew.this);

    /**
     * Current mode; survives view re-creation and is reused whenever the page becomes visible
     * again or a date or delete forces a reload.
     */
    private int mState = ACTIVE_ALARM;

    private AlarmWindowHelper mWindowHelper = new AlarmWindowHelper();

    private AlarmDatePickerHelper mDatePickerHelper = new AlarmDatePickerHelper();

    // Start and end times of a screening alarm

    private TextView mTvStartDate;
    private TextView mTvEndDate;

    /**
     * Stays null until onCreateView runs; setUserVisibleHint uses it to tell whether the widgets
     * that switchState touches exist yet.
     */
    private View mView = null;

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This hint can arrive before onCreateView, when mRgTab and the other widgets are still
        // null, so the read is then deferred through mCreatToRead.
        if (isVisibleToUser) { // Entering the ui will refresh the data.
            Logger2.info(TAG, "setUserVisibleHint");
            if (mView == null) {
                mCreatToRead = true;
            } else {
                switchState(mState);
            }
        } else {
            // Leaving the page discards queued replies and closes the dialog if one of them was
            // still pending.
            stopTimer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "onDestroy");
        // Clears queued messages so none reach the fragment after it is destroyed.
        stopTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_warn_scan_new, container, false);
        initView(mView);
        Logger2.info(TAG, "Enter the WarnScanFragmentNew Interface --OnCreateView");
        // Runs the read deferred by setUserVisibleHint, now that initView has bound the widgets,
        // and clears the flag so it runs once.
        if (mCreatToRead) {
            switchState(mState);
            mCreatToRead = false;
        }
        return mView;
    }

    /**
     * 初始化控件
     *
     * @param view 显示的视图
     */
    private void initView(View view) {

        // 告警设置按钮
        mIvAlarmSetting = (ImageView) view.findViewById(R.id.iv_alarm_setting);

        // 开始时间设置按钮
        mTvStartDate = (TextView) view.findViewById(R.id.tv_start_date);
        ImageView mIvStartDateEdit = (ImageView) view.findViewById(R.id.iv_start_date_edit);

        // 结束时间设置按钮
        mTvEndDate = (TextView) view.findViewById(R.id.tv_end_date);
        ImageView mIvEndDateEdit = (ImageView) view.findViewById(R.id.iv_end_date_edit);

        // 告警分类
        mRgTab = (RadioGroup) view.findViewById(R.id.alarm_radio_group);

        // 日期选择模块
        mTlDateSelected = (TableLayout) view.findViewById(R.id.tl_date_select);

        // 告警表格
        mLvAlarm = (ListView) view.findViewById(R.id.lv_alarm_list);
        mTvAlarmListTitle = (TextView) view.findViewById(R.id.tv_alarm_list_title);

        // 表格空数据提示
        mTvNoData = (TextView) view.findViewById(R.id.tv_empty);

        // Both labels start at today's date, so the first historical view covers a single day
        // until the user edits either end.
        String currentDate = SolarUtils.formatDate(System.currentTimeMillis());
        mTvStartDate.setText(currentDate);
        mTvEndDate.setText(currentDate);

        // 初始化列表
        mLvAlarm.setAdapter(new AlarmListViewAdapter(mContext, mUiHandler));

        // 切换活动告警和历史告警
        mRgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_active_alarm) {
                    switchState(ACTIVE_ALARM);
                } else {
                    switchState(HISTORICAL_ALARM);
                }
            }
        });

        // 为日期编辑按钮设置点击监听
        mIvStartDateEdit.setOnClickListener(this);
        mIvEndDateEdit.setOnClickListener(this);

        mIvAlarmSetting.setOnClickListener(this);
    }

    private void stopTimer() {
        // Example: if a READ_SUCCESS reply is still queued when the page is hidden, the dialog is
        // closed here because removing that message stops onReadListSuccess from ever closing it.
        if (mUiHandler.hasMessages(READ_SUCCESS) || mUiHandler.hasMessages(READ_FAIL)) {
            ((DeviceInfoActivity) mContext).closeProgressDialog();
        }
        mUiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 切换当前活动告警和历史告警
     *
     * @param flag 活动告警或者历史告警标志
     */
    private void switchState(int flag) {
        Logger2.info(TAG, "switchState  current alarm or history alarm");
        ((DeviceInfoActivity) mContext).showProgressDialog();
        if (flag == ACTIVE_ALARM) { // Active alarms
            mRgTab.check(R.id.rb_active_alarm);
            mTlDateSelected.setVisibility(View.GONE);
            // The pop-up layout differs per mode, so the sort menu must be switched before the
            // user can open it.
            mWindowHelper.setViewId(R.layout.warn_setting_menu2);
            readActiveAlarm();
        } else {
            mRgTab.check(R.id.rb_history_alarm);
            mTlDateSelected.setVisibility(View.VISIBLE);
            mWindowHelper.setViewId(R.layout.warn_setting_menu);
            readHistoricalAlarm();
        }
        // Set after the read starts; replies carry their own flag in arg1, which is checked
        // against this field.
        mState = flag;
    }

    private void readActiveAlarm() {
        // Each callback only forwards to the notify methods, which hand the result to mUiHandler;
        // progress reports are ignored.
        AlarmManager2.getInstance().getActiveAlarms(new ActiveAlarmProtocol(SolarApplication.getInstance().getHandler()) {
            @Override
            public int queryActiveAlarms(List<ActiveAlarm> respObject) {
                // Copying into an ArrayList of AlarmData widens the element type so both modes
                // share one list path.
                notifyMainThreadUpdateList(new ArrayList<AlarmData>(respObject), ACTIVE_ALARM);
                return 0;
            }

            @Override
            public int getActiveStatus(int returnCode) {
                notifyMainThreadUpdateFailureInfo(returnCode);
                return 0;
            }

            @Override
            public int onActiveProgress(int progress) {
                return 0;
            }

        });
    }

    /**
     * Read historical alarms
     */
    private void readHistoricalAlarm() {

        // The range comes from the date picker helper, not from the date labels; it is converted
        // to local seconds and cast to int when the request is sent.
        long startTime = mDatePickerHelper.getDayStartUnixTime();
        long endTime = mDatePickerHelper.getDayEndUnixTime();

        Logger2.info(TAG, "Reading historical alarms, Start Time :" + startTime + " End Time :" + endTime);

        // Requests historical alarms keyed by recovery time within the chosen start and end times.
        AlarmManager2.getInstance().getHistoryAlarms(new HistoryAlarmProtocol(SolarApplication.getInstance().getHandler()) {

            @Override
            public int queryHistoryAlarms(List<HistoryAlarm> respObject) {
                notifyMainThreadUpdateList(new ArrayList<AlarmData>(respObject), HISTORICAL_ALARM);
                return 0;
            }

            @Override
            public int getHistoryStatus(int returnCode) {
                notifyMainThreadUpdateFailureInfo(returnCode);
                return 0;
            }

            @Override
            public int onHistoryProgress(int progress) {
                return 0;
            }
        }, AlarmProtocol.HistoryWarningType.HISTORY_WRANING_RECOVER_TIME,(int) SolarUtils.toLocalSeconds(startTime), (int)SolarUtils.toLocalSeconds(endTime));
    }

    private void notifyMainThreadUpdateList(List<AlarmData> alarmDataList, int flag) {
        // Also carried in the message, so each result is shown with its own list.
        List<AlarmData> alarmList = new AlarmDatabaseHelper().getInfoFromDatabase(alarmDataList);
        mAlarmList = alarmList;
        Message message = new Message();
        message.what = READ_SUCCESS;
        message.obj = alarmList;
        message.arg1 = flag;
        mUiHandler.sendMessage(message);
    }

    private void notifyMainThreadUpdateFailureInfo(int errorNo) {
        // Failure messages carry no mode, so UiHandler shows every failure whatever tab is
        // current.
        Message message = new Message();
        message.what = READ_FAIL;
        message.arg1 = errorNo;
        mUiHandler.sendMessage(message);
    }

    @Override
    public void onClick(View v) {
        // The start and end edit buttons both go to the picker, each seeded with its own label's
        // current text.
        int id = v.getId();
        if (id == R.id.iv_alarm_setting) {
            showPopUp();
        } else if (id == R.id.iv_start_date_edit) {
            showTimePicker(v, mTvStartDate.getText().toString());
        } else if (id == R.id.iv_end_date_edit) {
            showTimePicker(v, mTvEndDate.getText().toString());
        } else {
            Logger2.info(TAG,"Waring: Listener does not set a response");
        }
    }

    private void showPopUp() {
        mWindowHelper.initWindow(mContext, new AlarmWindowHelper.AlarmWindowListener() {
            @Override
            public void afterItemSelected(int position) {
                // Storing the position means later reads are sorted the same way in
                // onReadListSuccess.
                mWindowHelper.setSortId(position);
                AlarmListViewAdapter adapter = (AlarmListViewAdapter) mLvAlarm.getAdapter();
                List<AlarmData> alarmData = adapter.getData();
                // An empty list is left as is; the stored sort id still applies to the next read.
                if (alarmData.size() != 0) {
                    adapter.setData(mWindowHelper.sortList(alarmData, position), mState == ACTIVE_ALARM);
                }
            }
        }).showAsDropDown(mIvAlarmSetting);
    }

    private void showTimePicker(View v, String defaultTime) {

        TimePickerView timePickerView = mDatePickerHelper.initTimerPickerView(mContext, new AlarmDatePickerHelper.AlarmDatePickerListener() {
            @Override
            public void afterDateSelected(long timestamp, View view, boolean isStartDate) {
                // The picker reports seconds, while the formatter expects milliseconds; for
                // example, 86400 becomes 86,400,000 ms before formatting.
                String dateString = mDatePickerHelper.getDateFormat().format(timestamp * 1000);
                Logger2.info(TAG, "User chosen Time is :" + dateString);
                if (isStartDate) {
                    mTvStartDate.setText(dateString);
                } else {
                    mTvEndDate.setText(dateString);
                }
                // Any date change reloads the current mode; in active mode the date range is
                // hidden and not used.
                switchState(mState);
            }
        });

        // Parses the label text back with the same format the labels are written in, so the picker
        // opens on the shown date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(SolarUtils.parseWithFormat(mDatePickerHelper.getDateFormat(), defaultTime));
        timePickerView.setDate(calendar);

        timePickerView.show(v);
    }

    private void onReadListSuccess(List<AlarmData> alarmList, boolean isActiveAlarm) {
        Logger2.info(TAG, "onReadListSuccess");
        // Example: three alarms give the warning-list string followed by "(3)".
        String title = mContext.getString(R.string.warning_list) + "(" + alarmList.size() + ")";
        mTvAlarmListTitle.setText(title);

        AlarmListViewAdapter adapter = (AlarmListViewAdapter) mLvAlarm.getAdapter();
        // An empty list still goes to the adapter so rows from the previous read are cleared
        // before the empty hint is shown.
        if (alarmList.size() == 0) {
            mTvNoData.setVisibility(View.VISIBLE);
            mLvAlarm.setVisibility(View.GONE);
            adapter.setData(alarmList, isActiveAlarm);
        } else {
            adapter.setData(mWindowHelper.sortList(alarmList, mWindowHelper.getSortId()), isActiveAlarm);
            mTvNoData.setVisibility(View.GONE);
            mLvAlarm.setVisibility(View.VISIBLE);
        }
        ((DeviceInfoActivity) mContext).closeProgressDialog();
    }

    private void onReadListFail(int errorNo) {
        // A failed read hides the list and shows the empty hint, so old rows are not left looking
        // current.
        mTvNoData.setVisibility(View.VISIBLE);
        mLvAlarm.setVisibility(View.GONE);
        ((DeviceInfoActivity) mContext).closeProgressDialog();
        Logger2.info(TAG, "onReadListFail，error code:" + errorNo);
        Toast.makeText(mContext, R.string.device_busy, Toast.LENGTH_SHORT).show();
    }

    private void onUpdateAlarm(boolean result) {
        ((DeviceInfoActivity) mContext).closeProgressDialog();
        // After a successful delete the current mode is read again so the list and its count
        // refresh.
        if (result) {
            Toast.makeText(mContext, mContext.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
            switchState(mState);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed fragment
     * reachable; once it is collected, messages are ignored.
     */
    public static class UiHandler extends Handler {
        WeakReference<WarnScanFragmentNew> fragmentWR;

        private UiHandler(WarnScanFragmentNew fragment) {
            fragmentWR = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WarnScanFragmentNew fragment = fragmentWR.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
            case READ_SUCCESS:
                // Example: the user switches from active to history before the active reply
                // arrives; arg1 is 0 and mState is 1, so the stale list is dropped.
                if (msg.arg1 != fragment.mState) {
                    break;
                }
                fragment.onReadListSuccess((List<AlarmData>) msg.obj, msg.arg1 == ACTIVE_ALARM);
                break;
            case READ_FAIL:
                fragment.onReadListFail(msg.arg1);
                break;
            case UPDATE_ALARM_SUCCESS:
                fragment.onUpdateAlarm(true);
                break;
            case UPDATE_ALARM_FAIL:
                fragment.onUpdateAlarm(false);
                break;
            default:
                break;
            }
        }
    }
}
