/*
 * Shows a device's warning list in two modes, current and history, picked with a radio group. Each
 * query goes through requestData, which clears the list, shows a loading dialog and starts
 * ConnectService with mode-specific extras, adding second-based day bounds for history. Results
 * come back through handleWarn, which maps each WarnRecord to a WarnItemBean and posts to
 * mDataHandler. The handler sorts the list, refreshes the count header and adapter, and closes the
 * dialog. In demo mode, fixed sample items are shown instead of any service call.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.WarnItemAdapter;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.DeviceInfoActivity;
import com.huawei.fusionhome.solarmate.activity.view.BaseMenuPopupWindow;
import com.huawei.fusionhome.solarmate.activity.view.timepicker.TimePickerView;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.data.WarnItemRepository;
import com.huawei.fusionhome.solarmate.bean.WarnItemBean;
import com.huawei.fusionhome.solarmate.bean.WarnRecord;
import com.huawei.fusionhome.solarmate.log.core.AppLogger;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.AppUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Receives per-row button clicks from WarnItemAdapter through buttonListener and sort callbacks
 * from BaseMenuPopupWindow through afterChooseSort.
 */
public class WarnScanFragment extends Fragment implements WarnItemAdapter.WarnAdapterListener, BaseMenuPopupWindow.OnChooseSort {


    public static final int PAGER_INDEX = 4;
    private static final String TAG = "WarnScanFragment";
    /**
     * Cleared when the fragment becomes visible and in clearData, and exposed by getWarnings;
     * handleWarn reads its records from its parameter, not from this list.
     */
    private List<WarnRecord> warnings = new ArrayList<>();
    /**
     * The same instance is given to the adapter and the popup window in initData, and every method
     * here clears and refills it in place rather than assigning a new list.
     */
    private List<WarnItemBean> warnItemBeans = new ArrayList<>();
    private WarnItemAdapter warnAdpter;
    private ListView listView;
    private View noDataView;

    private ImageView editNowDate;
    private ImageView editEndDate;
    private TextView tvWarnListSize;
    private ImageView ivSetting;
    private TimePickerView timePickerView;
    private TextView nowDate;
    private TextView endDate;
    /**
     * Epoch seconds for the start and end of the selected days; they are sent as the history query
     * bounds, and initView sets them to today.
     */
    private int startDateValue;
    private int endDateValue;
    /**
     * Second-based day bounds from the NoTimezone helpers; the picker callback compares new picks
     * against them to keep the start no later than the end.
     */
    private int sDateValueNoTimezone;
    private int eDateValueNoTimezone;
    private LinearLayout llDateSelect;
    private Dialog dialog;
    /**
     * Set by whichever edit icon was tapped, so that the single shared time picker callback knows
     * whether to update the start or the end.
     */
    private boolean ifNowDate;
    SimpleDateFormat simpleDateFormat;
    private long currentTime;
    private BaseMenuPopupWindow baseMenuPopupWindow;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * sorting and view updates run there even when handleWarn is called from elsewhere.
     */
    private Handler mDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The popup window's chosen sort is used when it exists; otherwise the fallback
            // comparator below is used.
            if (baseMenuPopupWindow != null) {
                baseMenuPopupWindow.sortWarnings(warnItemBeans);
            } else {
                // Orders by higher priority first and breaks ties by larger numeric time first;
                // for example, priority 5 sorts before 3, and at equal priority time "200" sorts
                // before "100". A time that does not parse counts as 0.
                Collections.sort(warnItemBeans, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        WarnItemBean warnItem1 = (WarnItemBean) lhs;
                        WarnItemBean warnItem2 = (WarnItemBean) rhs;
                        if (warnItem2.getPriority() == warnItem1.getPriority()) {
                            return changStringToInt(warnItem2.getTime()) - changStringToInt(warnItem1.getTime());
                        }
                        return warnItem2.getPriority() - warnItem1.getPriority();
                    }
                });
            }
            Log.i(TAG, "time 3 :" + System.currentTimeMillis());
            if (null != tvWarnListSize) {
                // The header reads as the localized label followed by "( n )", where n is the
                // number of items left after filtering.
                tvWarnListSize.setText(SolarApplication.getContext().getString(R.string.warning_list) + "( " + warnItemBeans.size() + " )");
            }
            if (null != warnAdpter) {
                // Only current warnings are checkable and show row buttons, which reach
                // buttonListener.
                if (currentWarnType == WarnType.nowWarn) {
                    warnAdpter.setCheckable(true);
                    warnAdpter.setShowButtons(true);
                } else {
                    warnAdpter.setCheckable(false);
                    warnAdpter.setShowButtons(false);
                }

                warnAdpter.setData(warnItemBeans);
                // The dialog is closed only when the adapter exists, because this line is inside
                // the adapter check.
                closeDialog();

            }
        }
    };

    private RadioGroup rgWarnGroup;
    private int mId;
    private Context mContext;
    private LinearLayout mLinearLayout;

    /**
     * Chooses which query requestData sends and how rows are shown.
     */
    enum WarnType {
        nowWarn,
        historyWarn

    }


    private WarnType currentWarnType = WarnType.nowWarn;
    private View view;
    /**
     * Sort choices read from the popup in onPause and passed to the popup built in initData, so
     * the choices carry over when the view is rebuilt.
     */
    private int chooseHIndex;
    private int chooseNIndex;
    private Intent connectService;

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void afterChooseSort(int position) {

    }


    @Override
    public void onResume() {
        super.onResume();
        AppLogger.info("WarnScanFragment", "进入告警查看界面");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.info("WarnScanFragment", "离开告警查看界面");
        if (baseMenuPopupWindow != null) {
            // Saves the popup's current selections before leaving, so they can be restored when
            // the popup is next created.
            chooseHIndex = baseMenuPopupWindow.getChooseHId();
            chooseNIndex = baseMenuPopupWindow.getChooseNId();
        }
    }

    @Override
    public void buttonListener(View v) {
        // The clicked view's tag is used as an index into warnItemBeans, so it must match the
        // row's position in that list.
        int position = (int) v.getTag();
        WarnItemBean warnItem = warnItemBeans.get(position);
        int code = warnItem.getCode();
        int addr = warnItem.getAddress();
        // Code and address are each cut to a short, turned into bytes by ByteUtils and joined with
        // the code first; the buffer's length is the sum of both arrays.
        byte[] codes = ByteUtils.toBytes((short) code);
        byte[] addrs = ByteUtils.toBytes((short) addr);
        byte[] c = new byte[codes.length + addrs.length];
        System.arraycopy(codes, 0, c, 0, codes.length);
        System.arraycopy(addrs, 0, c, codes.length, addrs.length);
        AppLogger.debug(TAG, "Arrays.tostring(c)" + Arrays.toString(c));

        // Uses a new Intent rather than connectService, so these fixed extras do not mix with the
        // query extras.
        Intent intent = new Intent(getContext(), ConnectService.class);
        intent.putExtra("TAG", 1044);
        intent.putExtra("expert_addr", 45001);
        intent.putExtra("expert_num", 2);
        intent.putExtra("expert_value", -2);
        intent.putExtra("CUSTOM_DATA", c);
        intent.putExtra("expert_name", "活动告警删除命令");
        getContext().startService(intent);


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // zh and ja use a year-month-day pattern, while en and every other language use day,
        // abbreviated month, then year.
        String datePattern;
        switch (AppUtils.getLanguage()) {
            case "zh":
                datePattern = "yyyy-MM-dd";
                break;
            case "ja":
                datePattern = "yyyy-MM-dd";
                break;
            case "en":
                datePattern = "dd-MMM-yyyy";
                break;
            default:
                datePattern = "dd-MMM-yyyy";
        }

        // The same formatter parses the date labels in the edit icon handlers and formats the
        // picked days in the picker callback.
        simpleDateFormat = new SimpleDateFormat(datePattern);
        // The picker builder receives mContext, so setmContext must be called before onCreate.
        initTimePicker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.info("WarnScanFragment", "进入告警查看界面 onCreateView");
        view = inflater.inflate(R.layout.activity_warn_manager, container, false);

        // Must run before initDemo, which uses the adapter and header views created here.
        initView(view);


        if (AppUtils.isDemo()) {
            initDemo();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mContext must be a DeviceInfoActivity or null, otherwise the cast fails; a new
        // ConnectService intent is built every time the fragment becomes visible.
        if (isVisibleToUser) {
            DeviceInfoActivity deviceInfoActivity = (DeviceInfoActivity) mContext;
            if (deviceInfoActivity != null) {
                deviceInfoActivity.closeProgressDialog();
            }

            warnings.clear();
            connectService = new Intent(mContext, ConnectService.class);
            if (!AppUtils.isDemo()) {
                requestData();
            }
        }

    }

    /**
     * Empties both lists and refreshes the adapter so that old rows disappear while a new query is
     * pending.
     */
    private void clearData() {
        if (warnings != null) {
            warnings.clear();
        }
        if (warnItemBeans != null) {
            warnItemBeans.clear();
            if (warnAdpter != null) {
                warnAdpter.notifyDataSetChanged();
            }
        }
    }

    private void initView(View view) {
        tvWarnListSize = (TextView) view.findViewById(R.id.tv_warn_name);
        ivSetting = (ImageView) view.findViewById(R.id.iv_warn_setting);
        nowDate = (TextView) view.findViewById(R.id.tv_now_date);
        endDate = (TextView) view.findViewById(R.id.tv_end_date);
        // Both labels start at today; the millisecond values from AppUtils are divided by 1000 and
        // cast to int to give seconds.
        currentTime = System.currentTimeMillis();
        endDate.setText(AppUtils.formatDate(currentTime));
        endDateValue = (int) (AppUtils.getDayEndMillis(currentTime) / 1000);
        eDateValueNoTimezone = (int) (AppUtils.getDayEndNoTimezone(currentTime) / 1000);
        nowDate.setText(AppUtils.formatDate(currentTime));
        startDateValue = (int) (AppUtils.getDayStartMillis(currentTime) / 1000);
        sDateValueNoTimezone = (int) (AppUtils.getDayStartNoTimezone(currentTime) / 1000);

        editNowDate = (ImageView) view.findViewById(R.id.iv_now_date_edit);
        editEndDate = (ImageView) view.findViewById(R.id.iv_end_date_edit);
        rgWarnGroup = (RadioGroup) view.findViewById(R.id.warn_radiogroup);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.warn_ll_history);
        // Inflated without a parent; initData attaches it beside the list as the list's empty
        // view.
        noDataView = LayoutInflater.from(mContext).inflate(R.layout.no_data, null);
        llDateSelect = (LinearLayout) view.findViewById(R.id.ll_date_select);

        // Hidden at first because the default mode is current warnings, which take no date range.
        llDateSelect.setVisibility(View.GONE);
        rgWarnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Both branches clear the list, reset the header to zero, set the popup flag (0
                // for current, 1 for history), rebuild the popup and show or hide the date row.
                // Then demo data is loaded or a query is sent.
                if (checkedId == R.id.rb_now_warn) {
                    mId = R.id.rb_now_warn;
                    warnItemBeans.clear();
                    tvWarnListSize.setText(SolarApplication.getContext().getString(R.string.warning_list) + "(0)");

                    currentWarnType = WarnType.nowWarn;
                    baseMenuPopupWindow.setmFlag(0);
                    baseMenuPopupWindow.initPopupWindw();
                    llDateSelect.setVisibility(View.GONE);
                } else if (checkedId == R.id.rb_hesitory_warn) {
                    mId = R.id.rb_hesitory_warn;
                    warnItemBeans.clear();
                    tvWarnListSize.setText(SolarApplication.getContext().getString(R.string.warning_list) + "(0)");
                    currentWarnType = WarnType.historyWarn;
                    baseMenuPopupWindow.setmFlag(1);
                    baseMenuPopupWindow.initPopupWindw();
                    llDateSelect.setVisibility(View.VISIBLE);

                }
                //在这请求数据
                if (AppUtils.isDemo()) {
                    initDemo();
                    closeDialog();
                } else {
                    requestData();
                }


            }
        });

        // Needs mLinearLayout and ivSetting, which were looked up above.
        initData();

        editNowDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ifNowDate = true;

                Calendar cal = Calendar.getInstance();
                // Opens the picker on the day currently shown in the start label, parsed back with
                // simpleDateFormat.
                cal.setTimeInMillis(AppUtils.parseDate(simpleDateFormat, nowDate.getText().toString()));
                timePickerView.setDate(cal);
                timePickerView.show();
            }
        });

        editEndDate.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                ifNowDate = false;

                Calendar cal = Calendar.getInstance();
                // Opens the picker on the day shown in the end label.
                cal.setTimeInMillis(AppUtils.parseDate(simpleDateFormat, endDate.getText().toString()));
                timePickerView.setDate(cal);
                timePickerView.show();
            }
        });

    }

    private void initData() {
        // The list is created in code and added to mLinearLayout; noDataView is then added to the
        // same parent and set as the list's empty view.
        listView = new ListView(mContext);

        mLinearLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        warnAdpter = new WarnItemAdapter(warnItemBeans, mContext, this);
        // mId is still 0 on first creation unless the radio listener has run, so buttons start
        // hidden; the handler sets them per mode when data arrives.
        if (mId == R.id.rb_now_warn) {
            warnAdpter.setShowButtons(true);
        } else {
            warnAdpter.setShowButtons(false);
        }
        listView.setAdapter(warnAdpter);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        ((ViewGroup) listView.getParent()).addView(noDataView, layoutParams);
        listView.setEmptyView(noDataView);
        // The popup gets the same list and adapter as the fragment, plus the saved choice indexes,
        // so sorting there changes the rows shown.
        baseMenuPopupWindow = new BaseMenuPopupWindow(mContext, listView, warnAdpter, warnItemBeans, 0,
                chooseHIndex, chooseNIndex);
        baseMenuPopupWindow.setOnChooseSort(this);
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseMenuPopupWindow.show(ivSetting);
            }
        });


    }

    private void initDemo() {
        // Current mode loads three sample items and history mode loads four; their times are epoch
        // seconds as strings. This path calls setData directly and skips the handler's sort.
        if (currentWarnType == WarnType.nowWarn) {
            warnItemBeans.clear();
            WarnItemBean warnItem1 = new WarnItemBean(10002, "组串电压高", "重要", 2, "Boost输入电压高", "1、检查PV电池板各路配置，超出逆变器标称输入电压请减配单路PV电池数量。");
            warnItem1.setStartTime(String.valueOf(1492073609));
            warnItem1.setEndTime(String.valueOf(1492074609));
            WarnItemBean warnItem2 = new WarnItemBean(10003, "组串反接", "次要", 1, "组串反接", "1、调整组串连接极性");
            warnItem2.setStartTime(String.valueOf(1492075609));
            warnItem2.setEndTime(String.valueOf(1492076609));
            WarnItemBean warnItem3 = new WarnItemBean(10004, "电网相线对PE短路", "提示", 0, "电网相线对PE短路", "1、检测输出相线对PE阻抗，找出阻抗偏低的位置并修复");
            warnItem3.setStartTime(String.valueOf(1492077609));
            warnItem3.setEndTime(String.valueOf(1492079609));
            warnItemBeans.add(warnItem1);
            warnItemBeans.add(warnItem2);
            warnItemBeans.add(warnItem3);
            warnAdpter.setCheckable(true);
        } else {
            WarnItemBean warnItem1 = new WarnItemBean(9998, "AFCI自检失败", "重要", 2, "AFCI自检失败", "1、检查组串线缆是否存在短路或者接触不良；\n2、如果线缆没有问题并且该告警反复出现，影响到电站正常发电，请联系服务热线；");
            warnItem1.setStartTime(String.valueOf(1492073609));
            warnItem1.setEndTime(String.valueOf(1492072609));
            WarnItemBean warnItem2 = new WarnItemBean(9999, "直流电弧故障", "重要", 2, "直流电弧故障", "建议检查组串线缆是否存在断路或接触不良的情况");
            warnItem2.setStartTime(String.valueOf(1492071609));
            warnItem2.setEndTime(String.valueOf(1492070609));
            WarnItemBean warnItem3 = new WarnItemBean(9997, "系统接地异常", "次要", 1, "系统接地异常", "1、请确认逆变器N线或者保护地线连接是否正常；\n2、如果在光伏阵列接地的场合，请确认逆变器输出是否连接隔离变压器");
            warnItem3.setStartTime(String.valueOf(1492069609));
            warnItem3.setEndTime(String.valueOf(1492068609));
            WarnItemBean warnItem4 = new WarnItemBean(9996, "绝缘阻抗低", "提示", 0, "绝缘阻抗低", "1、检查光伏阵列输出对保护地阻抗，如果出现短路请整改短路点；\n2、检查逆变器的PE线是否正确连接。\n3、如果确认阴雨天在当地环境下该阻抗确实会低于默认设定值，请对绝缘阻抗在保护点范围内重新进行设置；");
            warnItem4.setStartTime(String.valueOf(1492067609));
            warnItem4.setEndTime(String.valueOf(1492066609));
            warnItemBeans.clear();
            warnItemBeans.add(warnItem1);
            warnItemBeans.add(warnItem2);
            warnItemBeans.add(warnItem3);
            warnItemBeans.add(warnItem4);
            warnAdpter.setCheckable(false);

        }

        tvWarnListSize.setText(SolarApplication.getContext().getString(R.string.warning_list) + "( " + warnItemBeans.size() + " )");
        warnAdpter.setData(warnItemBeans);
    }

    /**
     * The loading dialog is created once and reused, and show is skipped if it is already visible.
     */
    private void showDialog() {
        if (null == dialog) {
            dialog = DialogUtils.createLoadingDialog(mContext, false);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void closeDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void requestData() {
            // A fragment that is not visible only closes the dialog and never starts the service.
            if(!getUserVisibleHint()){
            closeDialog();
        } else {
            clearData();
            showDialog();
            // connectService is reused between calls, so extras put earlier stay on it unless the
            // same keys are put again.
            if (connectService == null) {
                connectService = new Intent(mContext, ConnectService.class);
            }
            if (currentWarnType == WarnType.historyWarn && null != connectService) {
                AppLogger.info("WarnScanFragment", "历史告警查询");
                connectService.putExtra("TAG", 24);
                connectService.putExtra("alarmQuery", 33);
                // Bounds are the second values kept by initView and the picker callback.
                connectService.putExtra("alarmQueryStartTime", startDateValue);
                connectService.putExtra("alarmQueryEndTime", endDateValue);
                mContext.startService(connectService);
            } else {
                AppLogger.info("WarnScanFragment", "当前告警查询");
                connectService.putExtra("TAG", 23);
                mContext.startService(connectService);
                // clearData has just emptied the list, so the header shows zero while the reply is
                // pending.
                if (warnItemBeans.size() == 0 && view != null) {
                    tvWarnListSize.setText(SolarApplication.getContext().getString(R.string.warning_list) + "(0)");
                }
            }

        }

    }

    /**
     * A null list leaves the current rows unchanged and posts nothing. Otherwise each record is
     * looked up by code and address, a blank bean is used when no match exists, and only beans
     * with a nonzero code are kept.
     */
    public void handleWarn(List<WarnRecord> warnings) {
        if (warnings != null) {
            warnItemBeans.clear();
            for (WarnRecord record : warnings) {
                WarnItemBean warnItem = WarnItemRepository.getInstance().find(record.getCode(), record.getAddress());
                if (warnItem == null) {
                    warnItem = new WarnItemBean();
                }
                warnItem.setId(String.valueOf(record.getId()));
                warnItem.setTime(String.valueOf(record.getTime()));
                warnItem.setStartTime("" + record.getStartTime());
                // Keeps the bits of the flags above bit 5; for example, flags 192 become status 3
                // and flags 64 become 1.
                warnItem.setStatus(String.valueOf(record.getFlags() >>> 6));
                    warnItem.setEndTime("" + record.getEndTime());
                // Priority is taken from the severity before the configured severity below can
                // replace it.
                this.setWarningPriority(warnItem);// 添加优先级
                AppLogger.debug("WarnScanFragment", "handle warn :" + record);
                if (warnItem.getCode() != 0) {
                    // prefer the configured severity text when one is available
                    if (AppConfig.isSupported("") && warnItem.getConfiguredSeverity() != null) {
                        warnItem.setSeverity(warnItem.getConfiguredSeverity());
                    }
                    warnItemBeans.add(warnItem);
                }
            }
            // The sort and view update happen in mDataHandler, not on the caller's thread.
            mDataHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Case-insensitively matches the severity text against the localized major, minor and normal
     * strings, giving 5, 4 and 3; a null or unmatched severity gives 0.
     */
    private void setWarningPriority(WarnItemBean warnItem) {
        if (warnItem != null) {
            String priority = warnItem.getSeverity();
            if (priority == null) {
                priority = "";
            }
            warnItem.setPriority(priority.equalsIgnoreCase(SolarApplication.getContext().getString(R.string.major)) ? 5
                    : (priority.equalsIgnoreCase(SolarApplication.getContext().getString(R.string.minor)) ? 4
                    : (priority.equalsIgnoreCase(SolarApplication.getContext().getString(R.string.normal)) ? 3 : 0)));
        }

    }

    /**
     * For example, "123" becomes 123, while null or "abc" is logged and becomes 0.
     */
    private int changStringToInt(String i) {
        int m = 0;
        try {
            m = Integer.parseInt(i);
        } catch (Exception e) {
            AppLogger.error("changStringToInt ", "error numberException", e);
        }
        return m;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public List<WarnRecord> getWarnings() {
        return warnings;
    }

    /**
     * Returns today in local time at one millisecond past midnight, because the millisecond field
     * is set to 1.
     */
    public long getDayBegin() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 1);

        return calendar.getTimeInMillis();

    }

    /**
     * Calendar months are zero-based, so 0 and 11 mark the first and last month of the allowed
     * range.
     */
    private void initTimePicker() {
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        Calendar startDate = Calendar.getInstance();
        startDate.set(2000, 0, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2068, 11, 31);

        //时间选择器
        timePickerView = new TimePickerView.Builder(mContext, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {

                // A start pick later than the current end is rejected with a toast; 1000L makes
                // the seconds-to-millis product a long, since multiplying in int would overflow
                // for any second value above about 2.1 million.
                if (ifNowDate) {
                    if (date.getTime() - eDateValueNoTimezone * 1000L > 0) {
                        Toast.makeText(mContext, R.string.time_compare, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The label shows the start of the picked day, and startDateValue takes the
                    // query value from getStartOfDayOffset.
                    String durationTimeNoTimezone = simpleDateFormat.format(AppUtils.getDayStartNoTimezone(date.getTime()));
                    nowDate.setText(durationTimeNoTimezone);
                    startDateValue = AppUtils.getStartOfDayOffset(date.getTime());
                    sDateValueNoTimezone = (int) (AppUtils.getDayStartNoTimezone(date.getTime()) / 1000);
                } else {
                    // An end pick earlier than the current start is rejected in the same way.
                    if (date.getTime() - sDateValueNoTimezone * 1000L < 0) {
                        Toast.makeText(mContext, R.string.time_compare, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String durationTimeNoTimezone = simpleDateFormat.format(AppUtils.getDayEndNoTimezone(date.getTime()));
                    WarnScanFragment.this.endDate.setText(durationTimeNoTimezone);
                    endDateValue = AppUtils.getEndOfDayOffset(date.getTime());
                    eDateValueNoTimezone = (int) (AppUtils.getDayEndNoTimezone(date.getTime()) / 1000);
                }
                // After a valid pick, non-demo mode resets the header and sends the query again;
                // demo mode only logs.
                if (!AppUtils.isDemo()) {
                    tvWarnListSize.setText(SolarApplication.getContext().getString(R.string.warning_list) + "(0)");
                    requestData();
                } else {
                    AppLogger.warn("WarnScanFragment", "demo");
                }

            }
        })
                .setType(new boolean[]{true, true, true, false, false, false})//分别对应年月日时分秒
                .setLabel("", "", "", "", "", "")
                .isCenterLabel(false)
                .setDividerColor(Color.DKGRAY)
                .setContentSize(21)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setBackgroundId(0x00FFFFFF)
                .setDecorView(null)
                .build();
    }

}
