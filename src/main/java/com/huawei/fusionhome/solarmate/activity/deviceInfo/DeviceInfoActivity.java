/*
 * Hosts a four-page swipe screen (device status, alarm list, power curve, energy yield) and keeps
 * the radio tabs, the title and the pager in step. Local broadcasts carrying device responses
 * arrive in ActionReceiver, which hands each result to the fragment for that page, mostly only
 * while currentIndex shows that page. A main-thread handler re-requests the power pages every
 * REFRESH_TIME. Alarm byte payloads are split into records on a separate HandlerThread. onCreate
 * must build the fragments, the adapter and the worker handler before the receiver can deliver
 * anything; readTime sets m_isRefreshTimeOnly before it asks for the device time.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.DeviceStatusFragment;
import com.huawei.fusionhome.solarmate.activity.device.PowerForUserFragment;
import com.huawei.fusionhome.solarmate.activity.device.PowerGenerationForUserFragment;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.model.DeviceStatusInfo;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.view.DeviceInfoBaseFragment;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.view.WarnScanFragmentNew;
import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.AlarmWarning;
import com.huawei.fusionhome.solarmate.protocol.command.PropertyQueryCommand;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataListResponse;
import com.huawei.fusionhome.solarmate.protocol.response.RawPayload;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DeviceInfoActivity extends MateBaseActivity
{
    /**
     * 600000 ms is ten minutes. It is the gap between refreshes of pages 2 and 3, and the first
     * delay after switching to any page other than 0.
     */
    public static final int REFRESH_TIME = 600000;
    private static final String TAG = "DeviceInfoActivity";
    /**
     * Fragment whose timer is running. fragmentSwtiched sets it to deviceStatusFragment on page 0
     * and to null on every other page, so onPause and onResume only drive the status page's timer.
     */
    private DeviceInfoBaseFragment mCurrentFragment;
    private FragmentPagerAdapter mAdapter;
    /**
     * Order of insertion in initView fixes the page indices: 0 status, 1 alarms, 2 power curve, 3
     * energy yield. The INDEX_ constants and the pager adapter both rely on this order.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private RadioButton mTabBtnGJCK;
    private RadioButton tabBtnPowerCurve;
    private RadioButton tabBtnEnergyYield;
    private RadioButton tabBtnDeviceStatus;
    private ViewPager mViewPager;
    private DeviceStatusFragment deviceStatusFragment = null;

    private WarnScanFragmentNew warnScanFragment;

    private PowerForUserFragment powerForUserFragment;

    protected PowerGenerationForUserFragment powerGenerationForUserFragment;

    private int mIndex = 0;

    /**
     * Index of the page on screen. It is the refresh message's what, and the receiver checks it so
     * that results for pages 2 and 3 are passed on only while that page is showing.
     */
    private int currentIndex;

    private boolean isFirst;

    private TextView tvTitle;

    private RadioGroup radioGroup;

    /**
     * Bound to mThread's looper, so alarm payload parsing runs off the main thread.
     */
    private WarningDataHandler mDataHandler;

    private ActionReceiver broadcastReceiver;

    private HandlerThread mThread;

    private String mode = "";

    /**
     * 1-based page request read from the "fragmentIndex" extra; onCreate maps it to a pager index.
     */
    private int showItem;
    /**
     * Written by readTime. When true, the "invert_time" reply is parsed and stored through
     * DeviceConfig.setUptimeMillis.
     */
    public boolean m_isRefreshTimeOnly;

    private TextView tvTitleLeft;

    /**
     * Rebuilt on each "struct_data" broadcast as one empty list per PV group, or as a single empty
     * list when no model name is known.
     */
    private ArrayList<ArrayList<OptimizerFileData.PLCItem>> allList;
    private ArrayList<OptimizerFileData.PLCItem> mItems;
    private DeviceStatusInfo deviceStatusInfo;
    /**
     * The counts below come from "struct_data" extras and are -1 when the extra is missing.
     */
    private int count;
    private int optEnable = 0;
    private int plcStatus = 0;
    private int plcOnlineCount;
    private int pvGroup;
    private int batteryCount;
    private int ammeterCount;

    // Periodically re-requests the data of the power pages; the message what is the page index
    private Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int what = msg.what;
            // If refreshing is not allowed, the message is consumed and nothing is reposted, so
            // this page's refresh chain stops until onPageSelected posts a new one.
            if (!DeviceConfig.canRefresh())
            {
                return;
            }
            switch (what)
            {
                case INDEX_POWSER_USER:
                    if (powerForUserFragment != null)
                    {
                        powerForUserFragment.requestPowerData();
                    }
                    // Reposts under currentIndex, so the chain carries on for the page now
                    // selected.
                    sendEmptyMessageDelayed(currentIndex, REFRESH_TIME);
                    break;
                case INDEX_ELEC_GEN:
                    if (powerGenerationForUserFragment != null)
                    {
                        powerGenerationForUserFragment.requestPowerData();
                    }
                    sendEmptyMessageDelayed(currentIndex, REFRESH_TIME);
                    break;
                // Pages 0 and 1 have no periodic request. For example, the 15 s message posted by
                // onCreate for page 0 ends here with no follow-up.
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isFirst = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device_info);
        // The thread must be started before getLooper is called, and mDataHandler must exist
        // before the receiver is registered, because handleWarning posts to it.
        mThread = new HandlerThread("ss");
        mThread.start();
        mDataHandler = new WarningDataHandler(mThread.getLooper());
        SolarApplication.getInstance().setStop(false);
        initView();
        initBroadcastReceiver();
        // Stores 1 under the "last_page" preference key.
        PreferencesUtils.getInstance().putInt2("last_page", 1);
        // The adapter reads pages straight from mFragments. initView runs above, so the list is
        // already full when setAdapter is called.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
        {
            @Override
            public int getCount()
            {
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int position)
            {
                return mFragments.get(position);
            }
        };
        mViewPager.setAdapter(mAdapter);
        // A limit of 3 keeps all four pages alive from any position, since no two pages are more
        // than three apart. The fragments held in fields therefore stay attached while they
        // receive results.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                Logger2.info(TAG, "onPageSelected " + position);
                setTabBtn(position);
                // Tab clicks also land here through setCurrentItem. Re-selecting the current page
                // does nothing.
                if (position != currentIndex)
                {
                    // Drops the pending refresh of the page being left, so that only the new page
                    // is refreshed.
                    refreshHandler.removeMessages(currentIndex);
                    currentIndex = position;
                    int delay = 0;
                    // Page 0 gets a delay of 0. Pages 2 and 3 wait REFRESH_TIME before their first
                    // periodic request.
                    if (position == 0)
                    {
                        delay = 0;
                    }
                    else
                    {
                        delay = REFRESH_TIME;
                    }
                    {
                        // Marks that an update is due. The Japan-series branch of the
                        // "struct_data" case reads this flag and clears it, so that branch
                        // rebuilds once per page switch.
                        DeviceConfig.setHasUpdate(true);
                        refreshHandler.sendEmptyMessageDelayed(currentIndex, delay);
                    }
                    // Moves the running timer to the new page, or stops it when the new page is
                    // not 0.
                    fragmentSwtiched();
                }
            }
        });

        try
        {
            // Reading the extra is guarded, and any exception falls back to 0.
            showItem = getIntent().getIntExtra("fragmentIndex", 0);
        }
        catch (Exception e)
        {
            showItem = 0;
            Logger2.logException(TAG, "showItemException", e);
        }

        Logger2.info(TAG, "onCreate showItem :" + showItem + ":" + currentIndex);
        // A missing extra (0) is treated as 1. The mapping is 1→0, 2→2, 3→3 and 4→1. For example,
        // showItem 4 checks the alarm tab and opens page 1.
        if (showItem == 0)
        {
            showItem = 1;
        }
        if (showItem == 1)
        {
            currentIndex = 0;
            setTitleName(0);
            mViewPager.setCurrentItem(0);
        }
        else if (showItem == 2)
        {
            currentIndex = 2;
            mViewPager.setCurrentItem(2);
        }
        else if (showItem == 3)
        {
            currentIndex = 3;
            mViewPager.setCurrentItem(3);
        }
        else if (showItem == 4)
        {
            currentIndex = 1;
            // Checking the tab also fires the RadioGroup listener, which selects page 1 and sets
            // its title.
            mTabBtnGJCK.setChecked(true);
            mViewPager.setCurrentItem(1);
        }
        else
        {
            // Any other value, such as 5 or a negative number, shows the status title without
            // calling setCurrentItem, leaving the pager on its first page.
            currentIndex = 0;
            setTitleName(0);
        }
        // The first refresh is for the page shown, so it is posted once currentIndex is set.
        refreshHandler.sendEmptyMessageDelayed(currentIndex, 15000);
        // Starts the status fragment's timer when the screen opens on page 0.
        fragmentSwtiched();
        // Asks the device for its clock so that the "invert_time" reply updates the stored uptime.
        readTime(true);
    }

    @Override
    protected void onPause()
    {
        // Stops the page timer while the activity is not in the foreground; onResume restarts it.
        super.onPause();
        if (mCurrentFragment != null)
            mCurrentFragment.stopTimer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger2.info(TAG, "onResume");
        if (mCurrentFragment != null)
            mCurrentFragment.startTimer();
    }

    @Override
    public void closeProgressDialog()
    {
        // Also closes the progress dialogs the two power fragments own.
        super.closeProgressDialog();
        if (powerForUserFragment != null)
            powerForUserFragment.closeDialog();
        if (powerGenerationForUserFragment != null)
            powerGenerationForUserFragment.closeDialog();
    }

    /**
     * Stops the old timer first, then starts one only on page 0. This relies on initView having
     * created deviceStatusFragment.
     */
    private void fragmentSwtiched()
    {
        Logger2.info(TAG, "fragmentSwtiched");
        if (mCurrentFragment != null)
            mCurrentFragment.stopTimer();

        if (currentIndex == 0)
        {
            mCurrentFragment = deviceStatusFragment;
            mCurrentFragment.startTimer();
        }
        else
        {
            mCurrentFragment = null;
        }
    }

    private void initView()
    {
        mViewPager = findViewById(R.id.vp);

        tabBtnPowerCurve = findViewById(R.id.power_curve);
        tabBtnEnergyYield = findViewById(R.id.energy_yield_stat);
        tabBtnDeviceStatus = findViewById(R.id.device_status);

        mTabBtnGJCK = findViewById(R.id.alarm_management);

        deviceStatusFragment = new DeviceStatusFragment();
        deviceStatusFragment.setmContext(this);

        tvTitle = findViewById(R.id.tv_head_mid_item);
        tvTitleLeft = findViewById(R.id.tv_head_left_item);
        // Unregisters the receiver before finishing and nulls the field, so onDestroy and
        // onKeyDown do not unregister it a second time.
        tvTitleLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (broadcastReceiver != null)
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
                finish();
            }

        });
        radioGroup = findViewById(R.id.rg_device);
        // A tab check moves the pager and sets the title. When the user swipes, onPageSelected
        // calls setTabBtn, which checks the button and reaches setTitleName only through this
        // listener. RadioButton.setChecked on a button already checked fires no change, so the two
        // handlers do not loop.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                if (i == R.id.device_status)
                {
                    Log.i(TAG, "onCheckedchange1");
                    mViewPager.setCurrentItem(0);
                    setTitleName(0);
                }
                else if (i == R.id.alarm_management)
                {
                    Log.i(TAG, "onCheckedchange2");
                    mViewPager.setCurrentItem(1);
                    setTitleName(1);
                }
                else if (i == R.id.power_curve)
                {
                    mViewPager.setCurrentItem(2);
                    Log.i(TAG, "onCheckedchange0");
                    setTitleName(2);
                }
                else if (i == R.id.energy_yield_stat)
                {
                    Log.i(TAG, "onCheckedchange3");
                    mViewPager.setCurrentItem(3);
                    setTitleName(3);
                }
            }
        });
        // Pages are added in index order. Changing this order shifts every INDEX_ constant's
        // meaning.
        mFragments.add(deviceStatusFragment);

        warnScanFragment = new WarnScanFragmentNew();
        warnScanFragment.setContext(this);
        mFragments.add(warnScanFragment);

        powerForUserFragment = new PowerForUserFragment();
        powerForUserFragment.setmContext(this);
        mFragments.add(powerForUserFragment);

        powerGenerationForUserFragment = new PowerGenerationForUserFragment();
        powerGenerationForUserFragment.setmContext(this);
        mFragments.add(powerGenerationForUserFragment);
    }

    /**
     * The constant initializers make these compile-time constants, which lets the switch
     * statements use them as case labels. Each value is a page position in mFragments.
     */
    private final int INDEX_DEVICE_STATUS = 0;

    private final int INDEX_WARN_SCAN = 1;

    private final int INDEX_POWSER_USER = 2;

    private final int INDEX_ELEC_GEN = 3;

    /**
     * Keeps the checked tab in line with a swiped page. Positions outside 0–3 are ignored.
     */
    private void setTabBtn(int position)
    {
        switch (position)
        {
            case INDEX_DEVICE_STATUS:
                tabBtnDeviceStatus.setChecked(true);
                break;
            case INDEX_WARN_SCAN:
                mTabBtnGJCK.setChecked(true);
                break;
            case INDEX_POWSER_USER:
                tabBtnPowerCurve.setChecked(true);
                break;
            case INDEX_ELEC_GEN:
                tabBtnEnergyYield.setChecked(true);
                break;
        }
    }

    /**
     * Sets the page title and colours the selected tab red and the other three with the normal
     * text colour. Positions outside 0–3 change nothing.
     */
    private void setTitleName(int position)
    {
        int redColor = getResources().getColor(R.color.red);
        int blackColor = getResources().getColor(R.color.home_pager_text_color);
        switch (position)
        {
            case INDEX_DEVICE_STATUS:
                tvTitle.setText(R.string.device_sbzt);
                tabBtnPowerCurve.setTextColor(blackColor);
                tabBtnDeviceStatus.setTextColor(redColor);
                mTabBtnGJCK.setTextColor(blackColor);
                tabBtnEnergyYield.setTextColor(blackColor);
                break;
            case INDEX_WARN_SCAN:
                tvTitle.setText(R.string.device_gjck);
                tabBtnPowerCurve.setTextColor(blackColor);
                tabBtnDeviceStatus.setTextColor(blackColor);
                mTabBtnGJCK.setTextColor(redColor);
                tabBtnEnergyYield.setTextColor(blackColor);
                break;
            case INDEX_POWSER_USER:
                tvTitle.setText(R.string.device_glqx);
                tabBtnPowerCurve.setTextColor(redColor);
                tabBtnDeviceStatus.setTextColor(blackColor);
                mTabBtnGJCK.setTextColor(blackColor);
                tabBtnEnergyYield.setTextColor(blackColor);
                break;
            case INDEX_ELEC_GEN:
                tvTitle.setText(R.string.device_fdltj);
                tabBtnPowerCurve.setTextColor(blackColor);
                tabBtnDeviceStatus.setTextColor(blackColor);
                mTabBtnGJCK.setTextColor(blackColor);
                tabBtnEnergyYield.setTextColor(redColor);
                break;
        }
    }

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent inside this app process reach
     * ActionReceiver. Each action string is handled by a case in onReceive; an action without a
     * case is logged and dropped.
     */
    private void initBroadcastReceiver()
    {
        broadcastReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("69");
        intentFilter.addAction("70");
        intentFilter.addAction("DeviceInfoActivity");
        intentFilter.addAction("7");
        intentFilter.addAction("9");
        intentFilter.addAction("1");
        intentFilter.addAction("fileStartCommandFail");
        intentFilter.addAction(String.valueOf(82));
        intentFilter.addAction(String.valueOf(83));
        intentFilter.addAction(String.valueOf(124));
        intentFilter.addAction(String.valueOf(125));
        intentFilter.addAction(String.valueOf(131));
        intentFilter.addAction(String.valueOf(132));
        intentFilter.addAction(String.valueOf(133));
        intentFilter.addAction(String.valueOf(134));
        intentFilter.addAction("struct_data");
        intentFilter.addAction("invert_time");
        intentFilter.addAction("write_expert_result");
        intentFilter.addAction("152");
        intentFilter.addAction("1139");
        intentFilter.addAction("1140");
        intentFilter.addAction("1141");
        intentFilter.addAction("1142");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);

    }

    /**
     * Returns null for a null or empty map. Otherwise it returns a new TreeMap ordered by
     * ascending key; for example, keys {3, 1, 2} iterate as 1, 2, 3.
     */
    public Map<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMapByKey(
            Map<Integer, ArrayList<OptimizerFileData.PLCItem>> map)
    {
        if (map == null || map.isEmpty())
        {
            return null;
        }
        Map<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMap = new TreeMap<Integer, ArrayList<OptimizerFileData.PLCItem>>(
                new IntegerComparator());

        sortMap.putAll(map);
        return sortMap;
    }

    /**
     * A raw Comparator that casts both arguments to Integer. A key that is not an Integer throws
     * ClassCastException, and a null key throws NullPointerException.
     */
    class IntegerComparator implements Comparator
    {
        @Override
        public int compare(Object integerValue, Object integerValue2)
        {
            Integer integer1 = (Integer) integerValue;
            Integer integer2 = (Integer) integerValue2;
            return compareIntegers(integer1, integer2);
        }

        public int compareIntegers(Integer integer1, Integer integer){
            return integer1.compareTo(integer);
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so these cases can touch views and
     * fragments directly.
     */
    class ActionReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            String action = intent.getAction();

            Logger2.info(TAG, "action :" + action);
            // A broadcast without an action is ignored.
            if (action == null)
                return;
            switch (action)
            {
                // A true "errorMsg" extra (also the default when the extra is absent) is the
                // success path. The response is resolved only on page 2, and after either outcome
                // the power fragment is asked for HOUR_POWER data, chaining the next query.
                case "69":
                    boolean errorMsg = intent.getBooleanExtra("errorMsg", true);

                    PropertyDataListResponse response = (PropertyDataListResponse) intent
                            .getSerializableExtra("RESPONSE");

                    if (errorMsg)
                    {
                        if (powerForUserFragment != null)
                        {
                            if (currentIndex == 2)
                            {
                                powerForUserFragment.resolveData(response);
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(DeviceInfoActivity.this, R.string.power_curv_get_failed, Toast.LENGTH_SHORT).show();
                        Logger2.info(TAG, "功率曲线获取失败");
                    }
                    powerForUserFragment.requestData(PropertyQueryCommand.QueryItem.HOUR_POWER);
                    break;
                // A failure only adds a toast. The response, even on failure, still goes to
                // resolveGenPower on page 2, and the fragment's dialog is closed there.
                case "70":
                    boolean errorMsg1 = intent.getBooleanExtra("errorMsg", true);
                    PropertyDataListResponse response1 = (PropertyDataListResponse) intent
                            .getSerializableExtra("RESPONSE");
                    if (!errorMsg1)
                    {
                        Logger2.info(TAG, "发电量获取失败");
                        Toast.makeText(DeviceInfoActivity.this, R.string.power_gen_get_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                
                        if (powerForUserFragment != null)
                        {
                            if (currentIndex == 2)
                            {
                                powerForUserFragment.resolveGenPower(response1);
                                powerForUserFragment.closeDialog();
                            }
                        }
                    break;
                // The numeric flag passed on becomes the message what, which picks the alarm
                // record length in WarningDataHandler.
                case "7":
                    handleWarning(7, intent);
                    break;
                case "9":
                    handleWarning(9, intent);
                    Logger2.info(TAG, "currentIndex = " + currentIndex);
                    // After the alarm payload has been queued, page 2 is also told to send its
                    // active-warning request.
                    if (currentIndex == 2) {
                        powerForUserFragment.sendActiveWarn();
                    }
                    break;
                case "1":
                    // Sent to the status fragment whatever page is showing.
                    deviceStatusFragment.handleResult();
                    break;
                case "124":
                    ReadSingleRegisterResponse powerGenResponse = (ReadSingleRegisterResponse) intent
                            .getSerializableExtra("RESPONSE");
                    boolean isGenPowerResolveOK = false;
                    // A missing response counts as a failure and shows the hour-generation toast.
                    if (powerGenResponse != null)
                    {
                        isGenPowerResolveOK = powerGenResponse.isResolveOk();
                    }
                    if (isGenPowerResolveOK)
                    {
                        if (powerForUserFragment != null)
                        {
                            if (currentIndex == 2)
                            {
                                powerForUserFragment.handleCurrentPowerGen(powerGenResponse);
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(DeviceInfoActivity.this, R.string.hour_power_gen_get_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case "DeviceInfoActivity":
                    if (powerGenerationForUserFragment != null)
                    {
                        // Only logs the default zone's raw offset and the generation fragment's
                        // mSystemtime.
                        Logger2.info(TAG, "set time :"
                                + "DeviceInfoActivity" + TimeZone
                                .getDefault()
                                .getRawOffset()
 + ":"
                                + powerGenerationForUserFragment.mSystemtime);
                    }
                    break;
                case "invert_time":
                    Logger2.info(TAG, "invert_time is done");
                    ArrayList<String> arrayList = intent.getStringArrayListExtra("readExpertResult");
                    // Expects exactly six parts: year, month, day, hour, minute and second. Any
                    // other size is ignored. Single-digit parts get a leading zero, so month "7"
                    // becomes "07" and second "0" becomes "00", matching the pattern below.
                    if (arrayList != null && arrayList.size() == 6)
                    {
                        String year = arrayList.get(0);
                        String month = arrayList.get(1);
                        if (month.length() == 1)
                        {
                            month = "0" + month;
                        }
                        String day = arrayList.get(2);
                        if (day.length() == 1)
                        {
                            day = "0" + day;
                        }
                        String hour = arrayList.get(3);
                        if (hour.length() == 1)
                        {
                            hour = "0" + hour;
                        }
                        String minute = arrayList.get(4);
                        if (minute.length() == 1)
                        {
                            minute = "0" + minute;
                        }
                        String second = arrayList.get(5);
                        if (second.length() == 1)
                        {
                            second = "0" + second;
                        }
                        String time = year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second;
                        Logger2.info(TAG, "time:" + time);
                        // Parsed in the default time zone. If parsing fails, uptime stays 0 and 0
                        // is still stored.
                        if (m_isRefreshTimeOnly)
                        {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                                    Locale.getDefault());
                            long uptime = 0;
                            try
                            {
                                Date ipDate = formatter.parse(time);
                                uptime = ipDate.getTime();
                            }
                            catch (ParseException e)
                            {
                                Logger2.info(TAG, "handleWarning printStackTrace");
                            }
                            DeviceConfig.setUptimeMillis(uptime);
                        }
                    }
                    break;
                case "struct_data":
                    ammeterCount = intent.getIntExtra("struct_amm", -1);
                    batteryCount = intent.getIntExtra("struct_bat", -1);

                    count = intent.getIntExtra("struct_pvs_online_num", -1);
                    plcOnlineCount = intent.getIntExtra("struct_plc_online_num", -1);
                    pvGroup = intent.getIntExtra("struct_pv", -1);
                    String mode = DeviceConfig.getCurrentModelName();
                    // With no current model name, allList becomes one empty list and hasUpdate is
                    // cleared before returning. optEnable and plcStatus are not read in this case.
                    if (mode == null) {
                        allList = new ArrayList<>();
                        ArrayList<OptimizerFileData.PLCItem> intList = new ArrayList<>();
                        allList.add(intList);
                        if (deviceStatusFragment != null) {
                            Logger2.info(TAG, "struct_data count:" + count + "allList.size()" + allList.size());
                        }
                        if (deviceStatusInfo != null) {
                            deviceStatusFragment.handleDeviceInfo(deviceStatusInfo);
                        }
                        DeviceConfig.setHasUpdate(false);
                        return;
                    }
                    optEnable = intent.getIntExtra("struct_opt_enable", -1);
                    plcStatus = intent.getIntExtra("struct_plc_status", -1);
                    Logger2.info(TAG, "optEnable = " + optEnable);
                    Logger2.info(TAG, "plcStatus = " + plcStatus);
                    // Taken when optimizers are off or unknown (0 or -1) and either the model is
                    // in neither the US nor the M series or plcStatus is 0. It builds pvGroup
                    // empty lists and returns without clearing hasUpdate. For example, optEnable
                    // 0, plcStatus 1 on an M-series model fails this test and falls through. A
                    // pvGroup of -1 yields an empty allList.
                    if ((optEnable == 0 || optEnable == -1)
                            && (!(DeviceConfig.isInUsSeries(mode) || DeviceConfig.isInMSeries(mode)) || plcStatus == 0))
                    {

                        allList = new ArrayList<>();
                        for (int i = 0; i < pvGroup; i++) {
                            ArrayList<OptimizerFileData.PLCItem> intList = new ArrayList<>();
                            allList.add(intList);
                        }
                        if (deviceStatusFragment != null) {
                            Logger2.info(TAG, "struct_data count:" + count + "allList.size()" + allList.size() + "pvGroup:" + pvGroup);
                        }
                        if (deviceStatusInfo != null) {
                            deviceStatusFragment.handleDeviceInfo(deviceStatusInfo);
                        }
                        return;
                    }
                    Logger2.info(TAG, "pvOnlineNumber:" + count);
                    Logger2.info(TAG, "plcOnlineNumber:" + plcOnlineCount);
                    Logger2.info(TAG, "pvGroup:" + pvGroup);

                    // Japan-series models rebuild the lists only while hasUpdate is set, then
                    // clear it. Later "struct_data" broadcasts skip the rebuild until the next
                    // page switch sets it again.
                    if (DeviceConfig.isInJpSeries(mode) && DeviceConfig.hasUpdate()) {
                        allList = new ArrayList<>();
                        for (int i = 0; i < pvGroup; i++) {
                            ArrayList<OptimizerFileData.PLCItem> intList = new ArrayList<>();
                            allList.add(intList);
                        }
                        if (deviceStatusFragment != null) {
                            Logger2.info(TAG, "struct_data count:" + count + "allList.size()" + allList.size() + "pvGroup:" + pvGroup);
                        }
                        if (deviceStatusInfo != null) {
                            deviceStatusFragment.handleDeviceInfo(deviceStatusInfo);
                        }
                        DeviceConfig.setHasUpdate(false);
                    }
                    break;
                case "82":
                    ReadSingleRegisterResponse deviceInfoResponse = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    boolean isOK = false;
                    // The day-generation response reaches the power fragment only when parsing
                    // succeeded and page 2 is showing.
                    if (deviceInfoResponse != null)
                    {
                        isOK = deviceInfoResponse.isResolveOk();
                    }
                    if (!isOK)
                    {
                        Toast.makeText(DeviceInfoActivity.this, R.string.day_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (powerForUserFragment != null)
                        {
                            if (currentIndex == 2)
                            {
                                powerForUserFragment.resolveDayPower(deviceInfoResponse);
                            }
                        }
                    }

                    break;
                case "83":
                    ReadSingleRegisterResponse allPowerResponse = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    boolean isAllOK = false;
                    if (allPowerResponse != null)
                    {
                        isAllOK = allPowerResponse.isResolveOk();
                    }
                    // Asks for the next data before checking this response, so the query chain on
                    // page 2 continues even after a failure toast.
                    if(powerForUserFragment != null)
                    {
                        if(currentIndex == 2)
                        {
                            powerForUserFragment.requestData();
                        }
                    }
                    if (!isAllOK)
                    {
                        Toast.makeText(DeviceInfoActivity.this, R.string.total_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (powerForUserFragment != null)
                        {
                            if (currentIndex == 2)
                            {
                                powerForUserFragment.resolveAllPower(allPowerResponse);
                            }
                        }
                    }
                    break;
                case "131":
                    ReadSingleRegisterResponse deviceInfoResponseMonth = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    boolean isOK1 = false;
                    if (deviceInfoResponseMonth != null)
                    {
                        isOK1 = deviceInfoResponseMonth.isResolveOk();
                    }
                    // The "131", "132" and "133" cases share one shape. On page 3 the next request
                    // is issued first, then a successful response goes to handleCurrentPower, and
                    // each case shows its own failure toast.
                    if (powerGenerationForUserFragment != null)
                    {
                        if (currentIndex == 3)
                        {
                            powerGenerationForUserFragment.requestData(false);
                        }
                    }
                    if (!isOK1)
                    {
                        Toast.makeText(DeviceInfoActivity.this, R.string.hour_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (powerGenerationForUserFragment != null)
                        {
                            if (currentIndex == 3)
                            {
                                powerGenerationForUserFragment.handleCurrentPower(deviceInfoResponseMonth);
                            }
                        }
                    }

                    break;
                case "132":
                    ReadSingleRegisterResponse deviceInfoResponseDay = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    boolean isOK2 = false;
                    if (deviceInfoResponseDay != null)
                    {
                        isOK2 = deviceInfoResponseDay.isResolveOk();
                    }
                    if (powerGenerationForUserFragment != null)
                    {
                        if (currentIndex == 3)
                        {
                            powerGenerationForUserFragment.requestData(false);
                        }
                    }
                    if (!isOK2)
                    {
                        Toast.makeText(DeviceInfoActivity.this, R.string.day_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (powerGenerationForUserFragment != null)
                        {
                            if (currentIndex == 3)
                            {
                                powerGenerationForUserFragment.handleCurrentPower(deviceInfoResponseDay);
                            }
                        }
                    }
                    Logger2.info(TAG, "Get daily power generation");
                    break;
                case "133":
                    ReadSingleRegisterResponse deviceInfoResponseYear = (ReadSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    boolean isOK3 = false;
                    if (deviceInfoResponseYear != null)
                    {
                        isOK3 = deviceInfoResponseYear.isResolveOk();
                    }
                    Logger2.info(TAG, "Get annual power generaion");
                    if (powerGenerationForUserFragment != null)
                    {
                        if (currentIndex == 3) {
                            Logger2.info(TAG, "Performance data query,annual power generaion");
                            powerGenerationForUserFragment.requestData(false);
                        }
                    }
                    if (!isOK3)
                    {
                        Toast.makeText(DeviceInfoActivity.this, R.string.month_power_gen_get_failed, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (powerGenerationForUserFragment != null)
                        {
                            if (currentIndex == 3) {
                                powerGenerationForUserFragment.handleCurrentPower(deviceInfoResponseYear);
                                Logger2.info(TAG, "Get annual power generaion :" + deviceInfoResponseYear);
                                // Also writes the annual result through CrashHandler.writeData.
                                CrashHandler.writeData("Get annual power generaion :" + deviceInfoResponseYear);
                            }
                        }
                    }

                    break;
                case "134":
                    boolean errorMsg2 = intent.getBooleanExtra("errorMsg", true);
                    PropertyDataListResponse response2 = (PropertyDataListResponse) intent
                            .getSerializableExtra("RESPONSE");
                    // As in case "70", a failure only adds a toast, and the response still goes to
                    // the generation fragment on page 3.
                    if (!errorMsg2)
                    {
                        Logger2.info(TAG, "Get the power generation failed");
                        Toast.makeText(DeviceInfoActivity.this, R.string.power_gen_get_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                    if (powerGenerationForUserFragment != null )
                    {
                            if (currentIndex == 3)
                            {
                                powerGenerationForUserFragment.resolveData(response2);
                                powerGenerationForUserFragment.closeDialog();
                            }
                        }
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The back key unregisters and nulls the receiver before the default handling finishes
            // the activity.
            if (broadcastReceiver != null)
                LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Quitting the worker thread stops further alarm parsing. Removing all refresh messages
        // stops delayed requests from firing after destroy.
        if (mThread != null)
            mThread.quit();
        if (refreshHandler != null)
        {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        // Unregisters only if neither the back arrow nor the back key already did so.
        if (broadcastReceiver != null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        if (mFragments != null)
        {
            mFragments.clear();
        }
    }

    public interface FreshGetDevInfoStatuInterface
    {
        void freshDevInfoStatus(boolean isOffline);
    }

    /**
     * Runs on mThread and splits the alarm payload into fixed-size records. Each record is parsed
     * by AlarmWarning using the message what.
     */
    private class WarningDataHandler extends Handler
    {
        WarningDataHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            byte[] alarmData = (byte[]) msg.obj;
            List<AlarmWarning> alarmWarningList = new ArrayList<AlarmWarning>();
            AlarmWarning alarmWarning;
            int pos = 0;
            // pos advances inside the copyOfRange call, after serving as the start index. For
            // example, 60 bytes with what 7 give records at 0, 20 and 40. With what 9, 60 bytes
            // give records at 0, 24 and 48, and the last one is copyOfRange(48, 72), which Arrays
            // pads with zero bytes past the end.
            while (pos < alarmData.length)
            {
                // records are 20 bytes long for what == 7, otherwise 24 bytes
                byte[] bytes;
                if (7 == msg.what)
                {
                    bytes = Arrays.copyOfRange(alarmData, pos, pos += 20);
                }
                else
                {
                    bytes = Arrays.copyOfRange(alarmData, pos, pos += 24);
                }
                alarmWarning = new AlarmWarning(bytes);
                alarmWarning.parseData(msg.what);
                alarmWarningList.add(alarmWarning);
            }

            // The list is handed over only while page 2 is showing, and this call runs on the
            // worker thread.
            if (currentIndex == 2)
                powerForUserFragment.handleWarm(alarmWarningList);
        }
    }

    private void readTime(boolean isRefreshTimeOnly)
    {
        // The flag is set before the request goes out, so the receiver's "invert_time" case sees
        // it when the reply arrives.
        m_isRefreshTimeOnly = isRefreshTimeOnly;

        // Sends command tag 1045 with read type "invert_time" to ConnectService as intent extras.
        Intent cmdIntent = new Intent(context, ConnectService.class);
        cmdIntent.putExtra("TAG", 1045);
        cmdIntent.putExtra("expert_read_type", "invert_time");
        context.startService(cmdIntent);
    }

    /**
     * A "RESPONSE" extra that is not a RawPayload is caught and treated like a missing one, which
     * is ignored.
     */
    private void handleWarning(int whatFlag, Intent intent)
    {
        Logger2.info(TAG, "handleWarning");
        RawPayload rawPayload;
        try
        {
            rawPayload = (RawPayload) intent.getSerializableExtra("RESPONSE");
        }
        catch (ClassCastException e)
        {
            Logger2.info(TAG, "handleWarning ClassCastException");
            rawPayload = null;
        }

        if (rawPayload == null)
        {
            return;
        }
        // No data or a failed parse: RET_CODE 2 shows the device-busy toast, and the power
        // fragment then resolves its current data without alarms.
        if (rawPayload.getData() == null || !rawPayload.isResolveOk())
        {
            try
            {
                int refCode = intent.getIntExtra("RET_CODE", 0);
                if (refCode == 2)
                {
                    Toast.makeText(DeviceInfoActivity.this, R.string.device_busy, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex)
            {
                Logger2.debug(TAG, "retCodeException");
            }

            powerForUserFragment.resolveCurrentData();
        }
        else
        {

            byte[] alarmData = rawPayload.getData();
            Logger2.info(TAG, "alarm data:" + alarmData.length);
            // On success the raw bytes go to the worker thread, with whatFlag (7 or 9) choosing
            // the record length there.
            Message message = Message.obtain();
            message.obj = alarmData;
            message.what = whatFlag;
            mDataHandler.sendMessage(message);
        }
    }

}
