/*
 * Fragment for one step of a one-key start flow. It reads the grid code, output mode, voltage
 * level, frequency and GPS position from the connected device through ConfigParamPresenter, lets
 * the user edit them along with time and time zone, and writes them back when writeRegisterForNext
 * is called. The presenter answers asynchronously through the ConfigParamView callbacks overridden
 * here, so most work is split into a request method and a matching *Result method that usually
 * closes the progress dialog. Moving on runs doNext, readAbnormalData, showSubmitDialog and
 * preWriteData in turn. If the cascaded-inverter switch is on, a timed search for other inverters
 * and a per-inverter parameter send run before the final write. One Handler, mHandler, drives the
 * clock refresh, the location timeout and the search timers, and the static otherInverters list
 * exposes found inverters through getOtherInverters.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.config.ChooseRuleActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptFileDialog;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ConfigParamEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.OtherInverter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.presenter.ConfigParamPresenter;
import com.huawei.fusionhome.solarmate.activity.onekeystart.presenter.ConfigParamPresenterImpl;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ConfigParamView;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ContentProgressDialog;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.OneKeyStartSettingActivity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.SearchingResultDialog;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.StopSearchResultDialog;
import com.huawei.fusionhome.solarmate.activity.view.MyFloatValueDialog;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.PhaseType;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.TimeUtils;
import com.huawei.fusionhome.solarmate.utils.permission.PermissionCallback;
import com.huawei.fusionhome.solarmate.utils.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConfigParamFragment extends OneKeyBaseFragment implements LocationListener, View.OnClickListener,
    ConfigParamView {

    private static final String TAG = "ConfigParamFragment";

    /**
     * Modes passed to enableParallelMaintenance through setParallelMaintenance; passing DISABLE
     * also shows the stopping-search loading dialog there.
     */
    private static final int ENABLE = 1;

    private static final int DISABLE = 0;

    /**
     * Period in ms of both clock loops in mHandler: each tick re-posts its own message 500 ms
     * later, so the shown time refreshes twice a second.
     */
    private static final int UPDATE_DELAY = 500;

    /**
     * The what-codes handled by mHandler are a phone-clock tick, an inverter-clock poll, and the
     * location timeout posted by startTimeOut 5 s after location requests start.
     */
    private static final int UPDATE_TIME = 1;

    private static final int UPDATE_INVERT_TIME = 2;

    private static final int LOCATION_TIME_OUT = 3;

    private static final int ONE_SECOND = 1000;

    /**
     * Length in ms of one inverter search. startSearch animates the progress bar to 100 over it
     * and shows the result dialog ONE_SECOND later, 31 s after the search starts.
     */
    private static final int SREARCH_ALL_TIME = 30000;

    /**
     * Delay between runs of SendInverterListRunnable: one send and two checks spaced 5 s apart,
     * after which the list is treated as complete.
     */
    private static final long SEND_INVERTER_LIST_TIME_INTERVAL = 5000;

    /**
     * Grid code that is shown and later written; readDataResult stores Integer.MIN_VALUE here when
     * the device read failed.
     */
    private int mCountryCode = 0;

    /**
     * Phase code of the output mode, converted to and from display labels with PhaseType.
     */
    private int mOutputType;

    /**
     * Set from readAbnormalResult; when true, mPvList holds the raw PV voltages for the submit
     * warning, which showSubmitDialog divides by 10 before showing them.
     */
    private boolean mIsPvLower;

    private ArrayList<Integer> mPvList = new ArrayList<>();

    private boolean mIsDumpAlarm = false;

    private double mLatitude = 0; // 纬度

    /**
     * Integer.MIN_VALUE widens to -2147483648.0, which lies outside any longitude. The GPS switch
     * handler compares against it to tell that no phone fix has been taken yet.
     */
    private double mLongitude = Integer.MIN_VALUE; // 经度

    /**
     * True when the longitude and latitude fields show the phone fix and are read-only; false when
     * they show editable values read from the inverter.
     */
    private boolean mUsephoneLocation = false;

    private View mView;

    protected TextView tvGridcode;

    private ImageView ivGpsswitch;

    private TextView tvTimeview;

    private ImageView ivTimeswitch;

    private TextView tvVoltagelevel;

    private TextView tvFrequency;

    private TextView tvOutput;

    private ImageView ivOutput;

    private TextView tvPhonetime;

    private TextView tvPhonezone;

    private RelativeLayout rlTimezone;

    private TextView tvTimezoneview;

    private ImageView ivTimezone;

    /**
     * Selects which mHandler loop updates tvTimeview: the phone clock when true, or the inverter
     * time polled with readTime when false.
     */
    private boolean mIsMobilePhoneTime = true;

    private TextView tvLongitude;

    private TextView tvLatitude;

    /**
     * Set in dogps once GPS is on. startLocation shows the GPS dialog instead while it is still
     * null, and onDestroy unregisters this listener from it.
     */
    private LocationManager mLocationManager;

    /**
     * Re-entry guard for writeRegisterForNext. The cancel, failure, demo and result paths below
     * clear it so that a later call is accepted.
     */
    private boolean mIsProcessNext = false;

    private LinearLayout weatherOtherInverters;

    private ImageView ivSwitchOtherInverters;

    /**
     * Wizard callback stored by writeRegisterForNext. It is invoked by the demo shortcut in doNext
     * or by writeDataResult on success.
     */
    private OneKeyBaseFragment.NextResultInterface mCallback;

    private DialogUtil.ProgressDialogHelper mAddressProgressDialog;

    /**
     * Static, so found inverters outlive this instance and stay readable through
     * getOtherInverters; readData, a new search and the stop button clear it.
     */
    private static List<OtherInverter> otherInverters = new ArrayList<>();

    ConfigParamPresenter mConfigParamPresenter;

    /**
     * Per-inverter write outcomes. When its size reaches otherInverters.size(),
     * onOtherInverterWriteResult marks the sync as complete.
     */
    private List<OtherInverter> otherInverterWriteResult = new ArrayList<>();

    /**
     * Gate for the confirm button of contentProgressDialog; it is cleared again when an unsent
     * inverter is resent.
     */
    private boolean parameterSynCompleted = false;

    private ContentProgressDialog contentProgressDialog;

    /**
     * Set by the stop-search button and cleared when the search dialog opens. It decides whether
     * notForSilenceResult reports the stop or goes on to write, and what
     * showFailedDisableParallelDialog does.
     */
    private boolean isStopSearch = false;

    /**
     * Loading dialog for leaving parallel maintenance; showProgressDialogCancle creates it once
     * with the message of that first call.
     */
    private Dialog progressDBDialog;

    /**
     * Read by notForSilenceResult: when true, a successful end of parallel maintenance goes on to
     * writeData(null). The no-device dialog sets it from the button the user presses.
     */
    private boolean toNextWhenStopSearch = true;

    /**
     * Its visibility, set in readDataResult, also decides whether writeData includes the GPS
     * values.
     */
    private LinearLayout llGps;

    /**
     * Returns the live static list, so callers see later additions and clears.
     */
    public static List<OtherInverter> getOtherInverters() {
        return otherInverters;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.info(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.grid_param_setting, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initView must run before readData, because readDataResult writes into the views that
        // initView looks up.
        super.onActivityCreated(savedInstanceState);
        Logger2.info(TAG, "onActivityCreated");
        mIsMobilePhoneTime = true;
        initView();
        readData();
    }

    @Override
    public void onResume() {
        // Restarts the clock loop stopped in onPause, in whichever mode mIsMobilePhoneTime
        // selects.
        super.onResume();
        Logger2.info(TAG, "onResume");
        startTimeUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "onPause");
        stopTimeUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "onDestroy");
        // Besides the clock loop, removing the location listener stops any updates still requested
        // by startLocation.
        stopTimeUpdate();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Looks up every view used later, wires the click listeners, and sets the start state: phone
     * time on, cascaded inverters off.
     */
    private void initView() {
        // 国家选择布局
        LinearLayout llGridCode = (LinearLayout) mView.findViewById(R.id.ll_grid_code);
        llGridCode.setOnClickListener(this);
        tvGridcode = (TextView) mView.findViewById(R.id.tv_grid_code);

        //时间
        tvTimeview = (TextView) mView.findViewById(R.id.tv_time);
        tvTimeview.setText(SolarUtils.formatDateTimeWithSeconds(System.currentTimeMillis()));
        ivTimeswitch = (ImageView) mView.findViewById(R.id.iv_timeswitch);
        ivTimeswitch.setOnClickListener(this);
        ivTimeswitch.setImageResource(R.drawable.switch_on_fushionhome);

        // 串联逆变器
        weatherOtherInverters = (LinearLayout) mView.findViewById(R.id.weather_other_inverter);
        ivSwitchOtherInverters = (ImageView) mView.findViewById(R.id.iv_switch_other_inverter);
        ivSwitchOtherInverters.setOnClickListener(this);
        ivSwitchOtherInverters.setImageResource(R.drawable.switch_off_fushionhome);

        // 电压等级和频率
        tvVoltagelevel = (TextView) mView.findViewById(R.id.tv_voltage_level);
        tvFrequency = (TextView) mView.findViewById(R.id.tv_frequency_level);

        // 输出模式
        tvOutput = (TextView) mView.findViewById(R.id.tv_output_mode);
        LinearLayout llOutput = (LinearLayout) mView.findViewById(R.id.ll_output_mode);
        ivOutput = (ImageView) mView.findViewById(R.id.iv_down_list);

        // With only one available label the output mode is fixed: the arrow is hidden, no click
        // listener is set, and mOutputType takes that label's code. Otherwise LN is the default
        // until readDataResult or the user changes it.
        String[] labels = PhaseType.getAvailableLabels();
        if (labels.length == 1) {
            ivOutput.setVisibility(View.GONE);
            mOutputType = PhaseType.fromLabel(labels[0]);
        } else {
            llOutput.setOnClickListener(this);
            ivOutput.setVisibility(View.VISIBLE);
            mOutputType = PhaseType.LN.code; // 默认单火零
        }

        // 时区
        tvPhonetime = (TextView) mView.findViewById(R.id.phone_time);
        tvPhonezone = (TextView) mView.findViewById(R.id.phone_zone);
        rlTimezone = (RelativeLayout) mView.findViewById(R.id.tv_time_zone);
        tvTimezoneview = (TextView) mView.findViewById(R.id.tv_time_zone_text);
        ivTimezone = (ImageView) mView.findViewById(R.id.tv_time_zone_image);
        rlTimezone.setOnClickListener(this);
        // Phone time is the start mode, so the phone's own UTC offset is shown.
        String timezone = TimeUtils.getCurrentUtcOffset();
        tvTimezoneview.setText(timezone);

        // GPS
        llGps = (LinearLayout) mView.findViewById(R.id.gpslinearlayout);
        tvLongitude = (TextView) mView.findViewById(R.id.tv_longitude);
        tvLatitude = (TextView) mView.findViewById(R.id.tv_latitude);
        ivGpsswitch = (ImageView) mView.findViewById(R.id.iv_gpsswitch);
        // GPS switch: when it shows phone values, it falls back to the inverter. Otherwise it
        // starts a fix if none was taken (mLongitude still holds the sentinel) or shows the stored
        // phone fix again.
        ivGpsswitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUsephoneLocation) {
                    getLocationFromInverter();
                } else {
                    if (mLongitude == Integer.MIN_VALUE) {
                        dogps();
                    } else {
                        getLocationFromPhone();
                    }
                }
            }
        });
    }

    private void startTimeUpdate() {
        // Each loop message re-posts itself, so clearing both first keeps a repeated call from
        // running two loops at double rate.
        stopTimeUpdate();
        if (mIsMobilePhoneTime) {
            mHandler.sendEmptyMessage(UPDATE_TIME);
        } else {
            mHandler.sendEmptyMessage(UPDATE_INVERT_TIME);
        }
    }

    private void stopTimeUpdate() {
        mHandler.removeMessages(UPDATE_TIME);
        mHandler.removeMessages(UPDATE_INVERT_TIME);
    }

    public void readData() {
        Logger2.info(TAG, "readData");
        // Clears the shared lists from any earlier search. A new presenter is made on every call,
        // including the reload for request code 1 in onActivityResult.
        otherInverters.clear();
        otherInverterWriteResult.clear();
        mConfigParamPresenter = new ConfigParamPresenterImpl();
        mConfigParamPresenter.readData(this);
        // Stays up until readDataResult closes it.
        mContext.showProgressDialog();
    }

    @Override
    public void readDataResult(ConfigParamEntity configParamEntry) {
        Logger2.info(TAG, "readDataResult() called with: configParamEntry = [" + configParamEntry + "]");
        // Each field uses Integer.MIN_VALUE or an empty string to mean the read failed. A failed
        // grid code or output mode only shows a toast and leaves that view unchanged.
        mContext.closeProgressDialog();

        // 国家和地区
        int countrycode = configParamEntry.getCountryCode();
        mCountryCode = countrycode;
        if (countrycode != Integer.MIN_VALUE) {
            setCountryEleCode(countrycode);
        } else {
            Toast.makeText(mContext, R.string.fh_get_gridcode_failed, Toast.LENGTH_SHORT).show();
        }

        //输出模式
        int iOutputType = configParamEntry.getOutputType();
        Logger2.info(TAG, "readDataResult outputtype:" + iOutputType + ",countrycode:" + countrycode);
        if (iOutputType != Integer.MIN_VALUE) {
            mOutputType = iOutputType;
            // Labels are refreshed before the code is turned into text, so tvOutput matches the
            // current label set.
            PhaseType.refreshLabels();
            tvOutput.setText(PhaseType.fromCode(iOutputType));
        } else {
            Toast.makeText(mContext, R.string.fh_get_output_failed, Toast.LENGTH_SHORT).show();
        }

        //电压等级
        String voltageLevel = configParamEntry.getVoltageLevel();
        if (!TextUtils.isEmpty(voltageLevel)) {
            tvVoltagelevel.setText(voltageLevel);
        } else {
            // Fallback when the device gave no voltage: the station record for the grid code,
            // whose getCount value is shown, as onActivityResult also does.
            if (countrycode != Integer.MIN_VALUE) {
                StationInfo station = AppDatabaseImpl.getInstance().queryWorldById(countrycode);
                if (station != null) {
                    tvVoltagelevel.setText(String.valueOf(station.getCount()));
                }
            }
        }

        //频率
        String gridFrequency = configParamEntry.getGridFrequency();
        if (!TextUtils.isEmpty(gridFrequency)) {
            tvFrequency.setText(gridFrequency);
            // Stored as an int under "about_hz", so the frequency text must parse as an integer.
            PreferencesUtils.getInstance().putInt2("about_hz", Integer.valueOf(gridFrequency));
        } else {
            // Frequency fallback takes getLevel from the same station record.
            if (countrycode != Integer.MIN_VALUE) {
                StationInfo station = AppDatabaseImpl.getInstance().queryWorldById(countrycode);
                if (station != null) {
                    tvFrequency.setText(String.valueOf(station.getLevel()));
                }
            }
        }
        // The GPS row and a location fetch appear only when the entity reports GPS as visible; the
        // row's visibility then also lets writeData send GPS.
        if (configParamEntry.isGpsVisible()) {
            llGps.setVisibility(View.VISIBLE);
            dogps();
        }
        // The cascaded-inverter switch row is shown only when the host is
        // OneKeyStartSettingActivity.
        if (configParamEntry.isSupportOtherInverter() && getActivity() instanceof OneKeyStartSettingActivity) {
            weatherOtherInverters.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the code and, when the station table has a record for it, shows "<label>-<name>".
     * With no record the old text stays, and an empty text later stops doNext.
     */
    private void setCountryEleCode(int mCountryCode) {
        this.mCountryCode = mCountryCode;
        StationInfo station = AppDatabaseImpl.getInstance().queryWorldById(mCountryCode);
        if (station != null) {
            String countryCode = SolarUtils.getStationLabel(station);
            tvGridcode.setText(countryCode + "-" + station.getName());
        }
    }

    private void dogps() {
        // With GPS off, the user chooses between the system location settings and the inverter's
        // stored position.
        if (!SolarUtils.isGpsEnabled(mContext)) {
            showGPSDialog();
        } else {
            ivGpsswitch.setImageResource(R.drawable.switch_on_fushionhome);
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = mLocationManager.getAllProviders();
            Logger2.info(TAG, "location allProviders size " + providers.size()
                + ",allProviders is " + providers.toString());
            // The permission is checked through PackageManager; when it is missing,
            // requestPermissions starts location updates once the user grants it.
            int checkPermission = mContext.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                mContext.getPackageName());

            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                Logger2.info(TAG, "Location PERMISSION_GRANTED false.");
                requestPermissions();
            } else {
                // The first provider with a cached fix is used at once. startLocation waits for a
                // live fix only when no provider has one.
                for (String provider : providers) {
                    Location location = mLocationManager.getLastKnownLocation(provider);
                    if (null != location) {
                        setLocation(location);
                        return;
                    }
                }
                startLocation();
            }
        }
    }

    private void requestPermissions() {
        // Only a full grant starts location updates; a denial just shows a toast naming the denied
        // permission.
        PermissionCallback readContactsCallback = new PermissionCallback() {
            @Override
            public void onAllGranted() {
                Logger2.info(TAG, "onGranted: Read Contacts");
                startLocation();
            }

            @Override
            public void onDenied(String deniedPermission) {
                Logger2.info(TAG, "onDenied: Read Contacts");
                String text = String.format(Locale.getDefault(), getString(R.string.message_denied),
                    deniedPermission);

                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        };

        PermissionManager.getInstance().requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            },
            readContactsCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so that PermissionManager can fire the callback registered in
        // requestPermissions.
        PermissionManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    private void showGPSDialog() {  // gps 没打开的对话框
        DialogUtil.showTwoButtonDialog(mContext, getString(R.string.tip_title),
            getString(R.string.fh_jump_to_open_loaclation),
            getString(R.string.setting), getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转到手机原生设置页面
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel falls back to the inverter's stored longitude and latitude.
                    getLocationFromInverter();
                }
            });
    }

    private boolean startLocation() {
        // mLocationManager is set only by dogps, after GPS was found to be on.
        if (null == mLocationManager) {
            Logger2.info(TAG, "isProviderEnabled false.");
            showGPSDialog();
            return false;
        }
        try {
            Logger2.info(TAG, "Get location by NETWORK_PROVIDER and GPS_PROVIDER");
            // Updates come at most every 2 s from the network provider and 3 s from GPS, each
            // after 8 m of movement; onLocationChanged keeps whichever fix arrives first.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 8.0F,
                this);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 8.0F, this);
            // Reached only when both requests succeed; a SecurityException skips the timeout and
            // its progress dialog.
            startTimeOut();
        } catch (SecurityException e) {
            Logger2.error(TAG, "startLocation GPS_PROVIDER", e);
        }
        return true;

    }

    private void startTimeOut() {
        mContext.showProgressDialog();
        // If no fix arrives within 5 s, the LOCATION_TIME_OUT message runs doTimeOut.
        mHandler.sendEmptyMessageDelayed(LOCATION_TIME_OUT, 5000L);

    }

    private void doTimeOut() {
        Logger2.info(TAG, "doTimeOut");
        mContext.closeProgressDialog();
        // Stops both providers, then falls back to the inverter's values.
        mLocationManager.removeUpdates(this);
        Toast.makeText(mContext, R.string.new_gridparamsetting_location_failed, Toast.LENGTH_SHORT).show();
        getLocationFromInverter();
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            Logger2.info(TAG, "onLocationChanged changed for " + location.getProvider());
            // Cancelling the timeout and unregistering here means only the first fix is applied.
            mHandler.removeMessages(LOCATION_TIME_OUT);
            mLocationManager.removeUpdates(this);
            setLocation(location);
        } catch (SecurityException e) {
            Logger2.error(TAG, "onLocationChanged GPS_PROVIDER", e);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider == null) {
            Logger2.info(TAG, "location provider is null.");
            return;
        }
        try {
            Logger2.info(TAG, "location provider " + provider);
            // Uses the newly enabled provider's cached fix and cancels the timeout. Requested
            // updates are not removed here, so a later onLocationChanged can still replace this
            // fix.
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location == null) {
                Logger2.warn(TAG, "location is null");
                return;
            }
            mHandler.removeMessages(LOCATION_TIME_OUT);
            setLocation(location);
        } catch (SecurityException e) {
            Logger2.error(TAG, "onProviderEnabled GPS_PROVIDER", e);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    public void setLocation(Location location) {
        mContext.closeProgressDialog();
        // Marks phone mode before getLocationFromPhone shows the values; this also replaces the
        // Integer.MIN_VALUE sentinel in mLongitude.
        mUsephoneLocation = true;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        getLocationFromPhone();
    }

    /**
     * Bound to the looper of the thread that creates the fragment. Each clock case re-posts only
     * while mIsMobilePhoneTime still matches it, so a stray message ends its loop instead of
     * mixing the two time sources.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_TIME:
                    if (mIsMobilePhoneTime) {
                        tvTimeview.setText(SolarUtils.formatDateTimeWithSeconds(System.currentTimeMillis()));
                        mHandler.sendEmptyMessageDelayed(UPDATE_TIME, UPDATE_DELAY);
                    }
                    break;
                case UPDATE_INVERT_TIME:
                    if (!mIsMobilePhoneTime) {
                        readTime();
                        mHandler.sendEmptyMessageDelayed(UPDATE_INVERT_TIME, UPDATE_DELAY);
                    }
                    break;
                case LOCATION_TIME_OUT:
                    doTimeOut();
                    break;
                default:
                    break;
            }
        }
    };

    public void getLocationFromPhone() {
        Logger2.info(TAG, "getLocationFromPhone");
        mUsephoneLocation = true;
        ivGpsswitch.setImageResource(R.drawable.switch_on_fushionhome);
        // Removing the listeners makes the phone values read-only.
        tvLongitude.setOnClickListener(null);
        tvLatitude.setOnClickListener(null);
        tvLongitude.setText(DeviceConfig.formatDouble(mLongitude, 10000000));
        tvLatitude.setText(DeviceConfig.formatDouble(mLatitude, 10000000));
    }

    public void getLocationFromInverter() {
        Logger2.info(TAG, "getLocationFromInverter");
        mUsephoneLocation = false;
        // readGPSlonlat fills the fields asynchronously through readGPSlonlatResult; the listeners
        // below let the user override them.
        readGPSlonlat();
        ivGpsswitch.setImageResource(R.drawable.switch_off_fushionhome);
        tvLongitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MyFloatValueDialog dialog = new MyFloatValueDialog(mContext);
                // Longitude input is bounded to -180..180 and latitude below to -90..90. The
                // confirmed text goes straight into the field that writeData reads later.
                dialog.setAction(-180.0F, 180.0F, tvLongitude.getText().toString(),
                    getString(R.string.longitude), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tvLongitude.setText(dialog.getContent().getText().toString().trim());
                            dialog.dismiss();
                        }
                    });
                dialog.show();
            }
        });

        tvLatitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MyFloatValueDialog dialog = new MyFloatValueDialog(mContext);
                dialog.setAction(-90.0F, 90.0F, tvLatitude.getText().toString(),
                    getString(R.string.latitude), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tvLatitude.setText(dialog.getContent().getText().toString().trim());
                            dialog.dismiss();
                        }
                    });
                dialog.show();
            }
        });

    }

    private void readGPSlonlat() {
        Logger2.info(TAG, "readGPSlonlat");
        // Closed by readGPSlonlatResult.
        mContext.showProgressDialog();
        mConfigParamPresenter.readGPSlonlat();
    }

    @Override
    public void readGPSlonlatResult(String longitude, String latitude) {
        mContext.closeProgressDialog();
        tvLongitude.setText(longitude);
        tvLatitude.setText(latitude);
    }

    /**
     * 读取逆变器时区
     */
    private void readTimezone() {
        // The result arrives through the callback and replaces the shown zone text, which
        // getTimezone later looks up.
        RegisterReader.readStringValueWithContext(mContext, new RegisterReader.StringCallback() {
            @Override
            public void onStringResult(String value) {
                tvTimezoneview.setText(value);
            }
        });
    }

    private void readTime() {
        // Called on every UPDATE_DELAY tick in inverter-time mode, so each tick starts one device
        // read.
        RegisterReader.readStringValue(new RegisterReader.StringCallback() {
            @Override
            public void onStringResult(String value) {
                tvTimeview.setText(value);
            }
        });
    }

    @Override
    public void writeRegisterForNext(NextResultInterface callback) {
        // Ignores a second request while one is running; mCallback is kept for the asynchronous
        // end of the flow.
        if (mIsProcessNext) {
            Logger2.info(TAG, "WriteRegisterForNext IsProcessNext");
            return;
        }
        mIsProcessNext = true;
        mCallback = callback;
        doNext();
    }

    private void doNext() {
        Logger2.info(TAG, "doNext");
        String gridcode = tvGridcode.getText().toString();
        // An empty grid text means no station record was shown, so nothing is written.
        if (gridcode.isEmpty()) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.grid_standard_code),
                Toast.LENGTH_SHORT).show();
            mIsProcessNext = false;
            return;
        }

        String loginType = PreferencesUtils.getInstance().getString("shared_login");
        // A demo login skips every check and write and reports success at once.
        if ("demo".equals(loginType)) {
            Logger2.info(TAG, "loginType" + loginType);
            mIsProcessNext = false;
            mCallback.onNextResult();
            return;
        }

        // The double-line output mode needs confirmation. "No" ends the attempt; "yes" continues
        // the same way as the other modes.
        if (tvOutput.getText().toString().equals(mContext.getString(R.string.double_line))) {
            String title = mContext.getString(R.string.tip_text);
            String content = mContext.getString(R.string.l1_l2_answer);
            String yesBtnText = mContext.getString(R.string.yes);
            String noBtnText = mContext.getString(R.string.fusion_home_not);
            DialogUtil.createConfirmDialog(mContext, title, content, yesBtnText,
                noBtnText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readAbnormalData();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mIsProcessNext = false;
                    }
                });
        } else {
            readAbnormalData();
        }
    }

    private void readAbnormalData() {
        // On the no-warning path this stays open while preWriteData goes on; the warning branches
        // of showSubmitDialog close it before their dialog shows.
        mContext.showProgressDialog();
        mConfigParamPresenter.readAbnormalData();
    }

    @Override
    public void readAbnormalResult(ConfigParamEntity configParamEntry) {
        Logger2.info(TAG, "readAbnormalResult");
        // The PV list is replaced only when PV voltage is low; otherwise the old values remain but
        // are not shown.
        mIsDumpAlarm = configParamEntry.isDumpAlarm();
        mIsPvLower = configParamEntry.isPvLower();
        if (mIsPvLower) {
            mPvList.clear();
            mPvList.addAll(configParamEntry.getPvList());
            Logger2.info(TAG, "readAbnormalResult，" + mPvList.size());
        }
        showSubmitDialog();
    }

    private void showSubmitDialog() {  // 提交配置
        Logger2.info(TAG, "showSubmitDialog() called mIsPvLower = " + mIsPvLower + " mIsDumpAlarm = " + mIsDumpAlarm);
        // Low PV voltage takes priority over the dump alarm. Each warning offers cancel
        // (tv_contentTwo, which clears mIsProcessNext) or continue (tv_contentThree, which runs
        // preWriteData); with neither warning, preWriteData runs at once.
        final AlertDialog alertDialog;
        //创建弹出框的样式
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        //如果是pv电压低
        if (mIsPvLower) {
            mContext.closeProgressDialog();
            alertDialog = OptFileDialog.createTwoButtonDia(mContext);
            alertDialog.show();
            TextView tvOne = (TextView) alertDialog.findViewById(R.id.tv_contentOne);
            tvOne.setText(getString(R.string.pv_lower));
            LinearLayout liOne = (LinearLayout) alertDialog.findViewById(R.id.ll_content);
            String language = mContext.getResources().getConfiguration().locale.getLanguage();
            if (mPvList != null && mPvList.size() > 0) {
                for (int index = 0; index < mPvList.size(); index++) {
                    TextView textLayout = new TextView(mContext);
                    textLayout.setLayoutParams(layoutParams);
                    // Chinese and Japanese omit the space before the voltage name. For other
                    // languages, a raw value of 3456 shows as "PV1 <name>:345.6V", since 3456 /
                    // 10.0F = 345.6.
                    if (language.endsWith("zh") || language.endsWith("ja")) {
                        textLayout.setText("PV" + String.valueOf(index + 1) + getString(R.string.v_name) + ":" +
                            String.valueOf(mPvList.get(index) / 10.0F) + "V");
                    } else {
                        textLayout.setText("PV" + String.valueOf(index + 1) + " " + getString(R.string.v_name) +
                            ":" + String.valueOf(mPvList.get(index) / 10.0F) + "V");
                    }
                    liOne.addView(textLayout);
                }
            }
            View waterfall = alertDialog.findViewById(R.id.tv_contentTwo);
            waterfall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsProcessNext = false;
                    alertDialog.dismiss();
                }
            });
            View registration = alertDialog.findViewById(R.id.tv_contentThree);
            registration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    preWriteData();
                }
            });
        } else if (mIsDumpAlarm) {
            mContext.closeProgressDialog();
            alertDialog = OptFileDialog.createTwoButtonDia(mContext);
            alertDialog.show();
            TextView tvOne = (TextView) alertDialog.findViewById(R.id.tv_contentOne);
            tvOne.setText(getString(R.string.lower_alarm));
            View waterfall = alertDialog.findViewById(R.id.tv_contentTwo);
            waterfall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsProcessNext = false;
                    alertDialog.dismiss();
                }
            });
            View registration = alertDialog.findViewById(R.id.tv_contentThree);
            registration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    preWriteData();
                }
            });
        } else {
            preWriteData();
        }
    }

    private void preWriteData() {
        Logger2.info(TAG, "preWriteData: ");
        // Cleared before branching; enableParallelMaintenanceResult sets it again while
        // maintenance starts.
        mIsProcessNext = false;
        // The selected state set in onInverterSwitchClicked picks the search path; otherwise the
        // settings are written to this device only.
        if (ivSwitchOtherInverters.isSelected()) {
            mContext.showProgressDialog();
            mConfigParamPresenter.disableParallelMaintenance(true);
        } else {
            writeData(null);
        }
    }

    private void setParallelMaintenance(int mode) {
        // Only turning maintenance off shows the loading dialog; the silence or disable results
        // close it later.
        if (mode == DISABLE) {
            showProgressDialogCancle(getString(R.string.fh_stoping_search));
        }
        mConfigParamPresenter.enableParallelMaintenance(mode);
    }

    private int getTimezone() {
        int offset;
        String textTimeZone = tvTimezoneview.getText().toString();
        Logger2.info(TAG, "mTimeZoneTextView:" + tvTimezoneview.getText().toString());
        String value = "0";
        // Labels may read GMT; they are switched to UTC to match the utc_detail strings.
        if (!TextUtils.isEmpty(textTimeZone) && textTimeZone.indexOf("GMT") != -1) {
            textTimeZone = textTimeZone.replace("GMT", "UTC");
        }

        String[] timezoneDetailLists = mContext.getResources()
            .getStringArray(R.array.utc_detail);
        String[] timezoneValueLists = mContext.getResources()
            .getStringArray(R.array.utc_value);
        // utc_detail and utc_value are parallel arrays: a match at index j picks utc_value[j].
        // With no match the value stays "0", and a value that does not parse also gives an offset
        // of 0.
        for (int j = 0; j < timezoneDetailLists.length; j++) {
            String tempTimeZone = timezoneDetailLists[j];
            if (TextUtils.equals(textTimeZone, tempTimeZone)) {
                value = timezoneValueLists[j];
                break;
            }
        }

        try {
            offset = Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            Logger2.warn(TAG, " msg = " + exception.getMessage(), exception);
            offset = 0;
        }
        return offset;
    }

    private void writeData(List<OtherInverter> otherInverterList) {
        CharSequence gpsLon;
        CharSequence gpsLat;
        // The shown time, from the phone or the inverter, is parsed to ms and sent in whole
        // seconds as an int.
        int localTime = (int) (SolarUtils.parseDateTime(tvTimeview.getText().toString()) / 1000);
        ConfigParamEntity configData = new ConfigParamEntity();
        configData.setCountryCode(mCountryCode);
        configData.setOutputType(mOutputType);
        int offset = getTimezone();
        configData.setTime(localTime, offset);

        gpsLon = tvLongitude.getText();
        gpsLat = tvLatitude.getText();
        // GPS is sent only when the GPS row is visible and both fields hold text.
        if (llGps.isShown() && !TextUtils.isEmpty(gpsLon) && !TextUtils.isEmpty(gpsLat)) {
            configData.setGPSdata(gpsLon.toString().trim(), gpsLat.toString().trim());
        }

        // With no list this is a plain write to this device under the global progress dialog. With
        // a list those inverters are written too, and the callers show progress in
        // contentProgressDialog instead.
        if (otherInverterList == null || otherInverterList.isEmpty()) {
            mContext.showProgressDialog();
            mConfigParamPresenter.writeConfigParamData(configData);
            return;
        }

        mConfigParamPresenter.writeConfigParamData(configData, otherInverterList);
    }

    @Override
    public void writeGPSlonResult(boolean success) {
        if (!success) {
            Toast.makeText(mContext, R.string.fh_set_longitude_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void writeGPSlatResult(boolean success) {
        if (!success) {
            Toast.makeText(mContext, R.string.fh_set_latitude_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void enableParallelMaintenanceResult(boolean success) {
        Logger2.info(TAG, "enableParallelMaintenanceResult() called with: success = [" + success + "]");
        // On success mIsProcessNext is set again and the search dialog opens before
        // checkDongelSilence(true); forSilenceResult then needs that dialog to start the timers.
        mContext.closeProgressDialog();
        if (success) {
            mIsProcessNext = true;
            showSearchDialog();
            checkDongelSilence(true);
        } else {
            // The failure dialog's button calls disableParallelMaintenance(false) to leave
            // maintenance.
            showFailedStartDialog();
        }
    }

    private void showSearchResultDialog() {
        Logger2.info(TAG, "showSearchResultDialog() called");
        final SearchingResultDialog dialog = new SearchingResultDialog(mContext);
        dialog.show();
        dialog.setData(otherInverters);
        // Not cancelable: the user must either search again or send parameters to the found
        // inverters.
        dialog.setCancelable(false);
        dialog.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // A repeated search starts from empty lists and, unlike the first search, with
                    // no initial delay.
                    otherInverters.clear();
                    otherInverterWriteResult.clear();
                    showSearchDialog();
                    startSearch(0);
                }
            },

            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The send dialog is shown before writing, so onOtherInverterWriteResult finds
                    // it open.
                    showParameterSendDialog();
                    writeData(otherInverters);
                }
            });
    }

    private void startSearch(long delayMillis) {
        // timerRunable starts the send/check cycle after delayMillis. timer2Runable ends the
        // search at 31 s with the result dialog, unless a handler clear removes it first.
        Runnable timerRunable = new Runnable() {
            @Override
            public void run() {
                mHandler.post(sendInverterLisRunable);
            }
        };

        Runnable timer2Runable = new Runnable() {
            @Override
            public void run() {
                closeAddressDialog();
                showSearchResultDialog();
            }
        };

        mHandler.postDelayed(timer2Runable, SREARCH_ALL_TIME + ONE_SECOND);
        // mAddressProgressDialog must already exist; both callers open it through showSearchDialog
        // first. Here the bar is animated to 100 over 30 s, whereas opening the dialog asked for
        // 150 s.
        mAddressProgressDialog.animateProgress(100, SREARCH_ALL_TIME);
        mHandler.postDelayed(timerRunable, delayMillis);

    }

    private void showSearchDialog() {
        showAddressPrograseDialog();
    }

    private void showFailedStartDialog() {
        String title = getString(R.string.fh_cascaded_inverter_search_failed);
        String content = getString(R.string.fh_inverter_search_failed_reason);
        String onlyBtnText = getString(R.string.make_sure);
        DialogUtil.createChooseDialog(mContext,
            title,
            content,
            onlyBtnText,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConfigParamPresenter.disableParallelMaintenance(false);
                }
            });
    }

    @Override
    public void onFindOtherInverter(OtherInverter otherInverter) {
        Logger2.info(TAG, "onFindOtherInverter() called with: otherInverter = [" + otherInverter + "]");
        setOtherInverter(otherInverter);
        // The count is refreshed only while the search dialog is open.
        if (mAddressProgressDialog != null && mAddressProgressDialog.isShowing()) {
            mAddressProgressDialog.setContent(getSearchNumStr(otherInverters.size()));
        }
    }

    @Override
    public void onOtherInverterWriteResult(OtherInverter otherInverter) {
        Logger2.info(TAG, "onOtherInverterWriteResult() called with: otherInverter = [" + otherInverter + "]");
        // The inverter is upserted in both lists, so a resend replaces its earlier entry instead
        // of adding another.
        setOtherInverter(otherInverter);
        setOtherInverterWriteResult(otherInverter);
        if (contentProgressDialog != null && contentProgressDialog.isShowing()) {
            contentProgressDialog.setData(otherInverterWriteResult);
        }
        // Completion is reached when every found inverter has a result, sent or not. Entries that
        // were not sent can then be tapped to resend them one at a time.
        if (otherInverterWriteResult.size() == otherInverters.size()) { // 所有的设置完了
            parameterSynCompleted = true;
            mContext.closeProgressDialog();
            contentProgressDialog.setContentItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OtherInverter otherInverter = otherInverterWriteResult.get(position);
                    // Only entries whose parameters were not sent react: the sync gate closes
                    // again, and that single inverter is marked as sending and written again.
                    if (otherInverter.isSendParameterAlready() == false) {
                        parameterSynCompleted = false;
                        List<OtherInverter> otherInverterList = new ArrayList<>();
                        otherInverter.setSending(true);
                        contentProgressDialog.setData(otherInverterWriteResult);
                        otherInverterList.add(otherInverter);
                        writeData(otherInverterList);
                    }
                }
            });
        }
    }

    @Override
    public void disableParallelMaintenanceResult(boolean success) {
        Logger2.info(TAG, "disableParallelMaintenanceResult() called with: success = [" + success + "]");
        mIsProcessNext = false;
        if (success) {
            // On success the silence state is checked with false; the answer arrives in
            // notForSilenceResult.
            checkDongelSilence(false);
        } else {
            closeProgressDialogCancle();
            showFailedDisableParallelDialog();
        }
    }

    @Override
    public void onDisableParallelMaintenance(boolean isStart) {
        Logger2.info(TAG, "onDisableParallelMaintenance() called with: isStart = [" + isStart + "]");
        // Only isStart true schedules ENABLE, one second later.
        if (isStart) {
            Runnable timerRunable = new Runnable() {
                @Override
                public void run() {
                    setParallelMaintenance(ENABLE);
                }
            };
            mHandler.postDelayed(timerRunable, ONE_SECOND);
        }
    }

    @Override
    public void notForSilenceResult(boolean success) { // 不静默
        // Failure cancels every pending handler message, including search timers and clock ticks,
        // and closes the search dialog.
        closeProgressDialogCancle();
        if (!success) {
            mHandler.removeCallbacksAndMessages(null);
            closeAddressDialog();
        }

        // A user stop only reports the outcome. Otherwise toNextWhenStopSearch decides whether
        // this device gets its plain write.
        if (isStopSearch) {
            showStopSearchResulDialog(success);
        } else {
            if (toNextWhenStopSearch) {
                writeData(null);
            }
        }
    }

    @Override
    public void forSilenceResult(boolean success) { // 静默
        Logger2.info(TAG, "forSilenceResult() called with: success = [" + success + "]");
        // mIsProcessNext is cleared on either outcome. Success starts the search timers after
        // ONE_SECOND; failure tears down like notForSilenceResult and offers leaving maintenance.
        mIsProcessNext = false;
        if (success) {
            startSearch(ONE_SECOND);
        } else {
            closeProgressDialogCancle();
            mHandler.removeCallbacksAndMessages(null);
            closeAddressDialog();
            showFailedStartDialog();
        }
    }

    private void showFailedDisableParallelDialog() {
        // For a user stop the failure is reported; otherwise the flow goes on and writes this
        // device anyway.
        if (isStopSearch) {
            DialogUtil.showErrorMsgWithButton(mContext, getString(R.string.fh_failed_to_stop_search),
                getString(R.string.make_sure), true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
            );
        } else {
            writeData(null);
        }
    }

    private void checkDongelSilence(boolean isSetSearchMode) {
        mConfigParamPresenter.checkDongelSilence(isSetSearchMode);
    }

    private void setOtherInverterWriteResult(OtherInverter otherInverter) {
        // indexOf relies on OtherInverter's equals: a match replaces that entry, otherwise the
        // inverter is appended.
        int index = otherInverterWriteResult.indexOf(otherInverter);
        if (index >= 0) {
            otherInverterWriteResult.set(index, otherInverter);
        } else {
            otherInverterWriteResult.add(otherInverter);
        }
    }

    private void setOtherInverter(OtherInverter otherInverter) {
        // Same upsert on the shared static list, which feeds the search count and the result
        // dialog.
        int index = otherInverters.indexOf(otherInverter);
        if (index >= 0) {
            otherInverters.set(index, otherInverter);
        } else {
            otherInverters.add(otherInverter);
        }
    }

    @Override
    public void onSendInverterListOver() {
        // When nothing was found, every pending message is cancelled, including the 31 s result
        // timer. The clock loop is restarted because that clear also removed it, the search is
        // stopped, and the user is asked whether to go on.
        if (otherInverters == null || otherInverters.isEmpty()) {
            closeAddressDialog();
            mIsProcessNext = false;
            mHandler.removeCallbacksAndMessages(null);
            startTimeUpdate();
            mConfigParamPresenter.stopSearch();

            showNoDevicesFindDialog();
            return;
        }
        // With inverters found, the list goes to send2B, and the result dialog still appears when
        // the 31 s timer fires.
        mConfigParamPresenter.send2B(otherInverters);
    }

    private void closeAddressDialog() {
        if (mAddressProgressDialog != null && mAddressProgressDialog.isShowing()) {
            mAddressProgressDialog.dismiss();
        }
    }

    private void showNoDevicesFindDialog() { // 没发现
        String content = getString(R.string.fh_no_device_find);
        String yesBtnText = getString(R.string.yes);
        String noBtnText = getString(R.string.fusion_home_not);
        // Both answers leave parallel maintenance. "Yes" then writes this device through
        // notForSilenceResult; "no" stops after leaving.
        DialogUtil.createConfirmDialog(mContext, null, content, yesBtnText, noBtnText,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toNextWhenStopSearch = true;
                    setParallelMaintenance(DISABLE);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toNextWhenStopSearch = false;
                    setParallelMaintenance(DISABLE);
                }
            });
    }

    /**
     * One instance, sendInverterLisRunable, is reused, so runCount persists across posts and must
     * be reset before a new search.
     */
    class SendInverterListRunnable implements Runnable {

        int runCount = 0;

        @Override
        public void run() {
            Logger2.info(TAG, "SendInverterLisRunable run() called runCount : " + runCount);
            // Trace from 0: run 1 sends the list, and runs 2 and 3 check it, each posting itself
            // again 5 s later. Run 4 sees 3, resets to 0 and calls onSendInverterListOver, about
            // 15 s after the first run.
            if (runCount++ < 3) {
                mHandler.postDelayed(this, SEND_INVERTER_LIST_TIME_INTERVAL);
                if (runCount > 1) {
                    mConfigParamPresenter.checkInverterList(otherInverters);
                } else {
                    mConfigParamPresenter.sendInverterListDevice(otherInverters);
                }
            } else {
                runCount = 0;
                onSendInverterListOver();
            }
        }
    }

    private void showParameterSendDialog() {
        // The dialog is reused across sends. Its max size is the found count, so progress is
        // measured against all found inverters.
        if (contentProgressDialog == null) {
            contentProgressDialog = new ContentProgressDialog(getContext());
        }
        getContext().getString(R.string.fh_confirm);
        contentProgressDialog.show();
        contentProgressDialog.setCancelable(false);
        contentProgressDialog.setMaxListSize(otherInverters.size());
        contentProgressDialog.setData(otherInverterWriteResult);
        contentProgressDialog.showConfrimButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is accepted only once every inverter has a result. Maintenance is then
                // turned off, and notForSilenceResult follows with the plain write.
                if (parameterSynCompleted) {
                    contentProgressDialog.dismiss();
                    toNextWhenStopSearch = true;
                    setParallelMaintenance(DISABLE);
                } else {
                    Toast.makeText(mContext, getString(R.string.fh_parameter_synchronization),
                        Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showAddressPrograseDialog() {
        if (mAddressProgressDialog == null) {
            mAddressProgressDialog = DialogUtil.createProgressDialogHelper(mContext);
        }
        // Opening the dialog resets the stop flag for a new search.
        isStopSearch = false;
        mAddressProgressDialog.show();
        mAddressProgressDialog.setProgress(0);
        mAddressProgressDialog.setTitle(getString(R.string.fh_inverter_search));
        mAddressProgressDialog.bindProgressListener();
        mAddressProgressDialog.setSecondLineColor(0x77777777);
        mAddressProgressDialog
            .setSecondLineText(String.format(getResources().getString(R.string.fh_work_use_minutes), "2-3"));
        mAddressProgressDialog.setBottomButton(getString(R.string.stopseacher), new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 停止搜索
                // The stop clears all handler work and resets runCount so the next search begins
                // with a send. It then stops the search, empties the found list and turns
                // maintenance off; with isStopSearch set, notForSilenceResult only reports the
                // result.
                isStopSearch = true;
                mIsProcessNext = false;
                mHandler.removeCallbacksAndMessages(null);
                sendInverterLisRunable.runCount =0;
                closeAddressDialog();
                showProgressDialogCancle(getString(R.string.fh_stoping_search));
                mConfigParamPresenter.stopSearch();
                otherInverters.clear();
                setParallelMaintenance(DISABLE);
            }
        });
        // The first animation spans 150 s (30 s × 5); startSearch later animates over 30 s.
        mAddressProgressDialog.animateProgress(100, SREARCH_ALL_TIME * 5);
        setNumStrMsg(0);
    }

    private void showStopSearchResulDialog(boolean success) {
        StopSearchResultDialog stopSearchResultDialog = new StopSearchResultDialog(mContext);
        stopSearchResultDialog.show();
        stopSearchResultDialog.setResult(success);
        stopSearchResultDialog.setOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSearchResultDialog.dismiss();
            }
        });
    }

    private void setNumStrMsg(int num) {
        if (mAddressProgressDialog != null && mAddressProgressDialog.isShowing()) {
            mAddressProgressDialog.setContent(getSearchNumStr(num));
        }
    }

    private String getSearchNumStr(int num) {
        // Two lines: the searching text, then the found count formatted into fh_searched.
        return getString(R.string.dongle_device_searching) + "...\n"
            + String.format(getResources().getString(R.string.fh_searched), String.valueOf(num));
    }

    public void showProgressDialogCancle(String diaMsg) {
        Logger2.info(TAG, "show showProgressDialog:" + progressDBDialog + this);
        // Later calls reuse the first dialog and its message.
        if (progressDBDialog == null) {
            progressDBDialog = DialogUtil.createLoadingDialogWithMessage(mContext, false, diaMsg, false);
        }

        // Not shown again while visible or while the activity is finishing.
        if (!progressDBDialog.isShowing() && !getActivity().isFinishing()) {
            progressDBDialog.show();
        }
    }

    private void closeProgressDialogCancle() {
        Logger2.info(TAG, "close progressDBDialog dialog!");
        if ((progressDBDialog != null) && progressDBDialog.isShowing()) {
            progressDBDialog.dismiss();
        }
    }

    @Override
    public void writeCoutryCodeResult(boolean success) {
        if (!success) {
            Logger2.info(TAG, "National Grid standard code setting failed");
        } else {
            // A successful write records the time under "last_modify_grid_time".
            PreferencesUtils.getInstance().putLong2("last_modify_grid_time", System.currentTimeMillis());
        }
    }

    @Override
    public void writeOutputModeResult(boolean success) {
        if (!success) {
            Logger2.info(TAG, "Output mode configuration failed");
        } else {
            // After a successful write in double-line mode, grounding detection is also turned off
            // through writeLandingUnable.
            if (tvOutput.getText() != null && tvOutput.getText().toString().equals(mContext.getString(R.string.double_line))) {
                Logger2.info(TAG, "Prohibited grounding detection");
                writeLandingUnable();
            }
        }
    }

    @Override
    public void writeDataResult(boolean success) {
        Logger2.info(TAG, "writeDataResult() called with: success = [" + success + "]");
        // Failure only clears the guard and the progress dialog; mCallback fires only on success.
        mIsProcessNext = false;
        mContext.closeProgressDialog();
        if (success) {
            mCallback.onNextResult();
        }
    }

    private void writeLandingUnable() {
        mConfigParamPresenter.writeLandingUnable();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:    //国家码设置
                    // Result of the grid code picker started from onClick. A different code resets
                    // the output mode from MachineRecognitionUtils.getPowerGridType, and voltage
                    // and frequency come from the picked record.
                    StationInfo powerGridCodeBean = (StationInfo) data
                        .getSerializableExtra("powerGridCode");
                    if (powerGridCodeBean != null) {
                        int countrycode = powerGridCodeBean.getType();
                        Logger2.info(TAG, "onActivityResult mCountryCode：" + mCountryCode +
                            ",select countryCode:" + countrycode);
                        if (mCountryCode != countrycode) {
                            mOutputType = MachineRecognitionUtils
                                .getPowerGridType();
                            tvOutput.setText(PhaseType.fromCode(mOutputType));
                        }
                        setCountryEleCode(countrycode);
                        tvVoltagelevel.setText(String.valueOf(powerGridCodeBean.getCount()));
                        tvFrequency.setText(String.valueOf(powerGridCodeBean.getLevel()));
                    }
                    break;

                case 1:
                    // Code 1 reloads every value from the device.
                    readData();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_grid_code) {   //国家码设置
            // The grid code and output mode cannot be changed while RegisterReader.isSearchable
            // reports true.
            RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
                @Override
                public void onBoolResult(boolean isSearch) {
                    Logger2.info(TAG, "onIsSearchingResult isSearch：" + isSearch);
                    if (isSearch) { // 不可设置
                        Toast.makeText(mContext, mContext.getString(R.string.fh_opt_search_cannot_tip),
                            Toast.LENGTH_SHORT).show();
                    } else {
                        // The callback is asynchronous, so the fragment may already be detached.
                        if (getActivity() == null) {
                            return;
                        }

                        Intent intent = new Intent(getActivity(), ChooseRuleActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, 0);
                    }
                }
            });

        } else if (id == R.id.tv_time_zone) { //时区
            // The arrow is visible only in inverter-time mode, so the zone list opens only there.
            if (ivTimezone.isShown()) {
                popUtcListView();
            }

        } else if (id == R.id.iv_timeswitch) {
            Logger2.info(TAG, "ivTimeswitch :" + mIsMobilePhoneTime);
            onTimeSwitchClicked();

        } else if (id == R.id.iv_switch_other_inverter) {
            Logger2.info(TAG, "iv_switch_other_inverter click");
            onInverterSwitchClicked();
        } else if (id == R.id.ll_output_mode) {
            // The debounce drops rapid repeat taps before the device is queried.
            if (!SolarUtils.isDebounceElapsed()) {
                return;
            }

            RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
                @Override
                public void onBoolResult(boolean isSearch) {
                    Logger2.info(TAG, "onIsSearchingResult isSearch：" + isSearch);
                    if (isSearch) { // 不可设置
                        Toast.makeText(mContext, mContext.getString(R.string.fh_opt_search_cannot_tip),
                            Toast.LENGTH_SHORT).show();
                    } else { // 可设置
                        popOutputListView(PhaseType.getAvailableLabels());
                    }
                }
            });
        }
    }

    private void onInverterSwitchClicked() {
        // The view's selected state is the stored flag that preWriteData reads later.
        if (ivSwitchOtherInverters.isSelected()) {
            ivSwitchOtherInverters.setImageResource(R.drawable.switch_off_fushionhome);
            ivSwitchOtherInverters.setSelected(false);
        } else {
            ivSwitchOtherInverters.setImageResource(R.drawable.switch_on_fushionhome);
            ivSwitchOtherInverters.setSelected(true);
        }
    }

    private void popUtcListView() {

        String[] utcValues = mContext.getResources().getStringArray(
            R.array.utc_value);
        final String[] utcDetail = mContext.getResources().getStringArray(
            R.array.utc_detail);
        // Both arrays must be non-empty and equal in length, since getTimezone maps a utc_detail
        // position to utc_value.
        if (utcValues == null
            || utcDetail == null
            || utcValues.length == 0
            || utcDetail.length == 0
            || utcValues.length != utcDetail.length) {
            return;
        }
        ivTimezone.setImageResource(R.drawable.list_more);
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        final View poplayout = mLayoutInflater.inflate(
            R.layout.expert_list_view, null, false);
        final PopupWindow popupWindow = new PopupWindow(poplayout,
            SolarUtils.dpToPixels(mContext,
                170), SolarUtils.dpToPixels(mContext,
            170), true);
        ListView listView = (ListView) poplayout
            .findViewById(R.id.expert_list);
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(mContext,
            R.layout.expert_list_item, R.id.item_content, utcDetail);
        listView
            .setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The text is set first because writeTimeZone derives the offset from it; the new
                // zone is sent right away.
                tvTimezoneview.setText(utcDetail[position]);

                writeTimeZone();
                popupWindow.dismiss();
            }
        });

        popupWindow.showAsDropDown(rlTimezone, SolarUtils.dpToPixels(mContext, 26.0F), 0, Gravity.CENTER);

        // 添加pop窗口关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivTimezone.setImageResource(R.drawable.list_right);
            }
        });
    }

    private void writeTimeZone() {
        mContext.showProgressDialog();
        // getTimezone parses the text just chosen from the list.
        mConfigParamPresenter.writeTimeZone(getTimezone());
    }

    @Override
    public void writeTimeZoneResult(boolean successzone, boolean successTime) {
        // A failed zone write re-reads the device zone and time, so the display shows what the
        // device holds.
        if (!successzone) {
            readTimezone();
            readTime();
        }
        mContext.closeProgressDialog();

        if (!successTime) {
            Toast.makeText(mContext, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void writeTimeResult(boolean success) {
        if (!success) {
            Toast.makeText(mContext, getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void onTimeSwitchClicked() {
        mIsMobilePhoneTime = !mIsMobilePhoneTime;
        // Phone mode shows the phone's offset and hides the arrow, so no zone can be picked.
        // Inverter mode reads zone and time and starts the 500 ms poll.
        if (mIsMobilePhoneTime) { // 使用手机时间
            mHandler.removeMessages(UPDATE_INVERT_TIME);
            mHandler.sendEmptyMessage(UPDATE_TIME);
            String timezone = TimeUtils.getCurrentUtcOffset();
            tvTimezoneview.setText(timezone);
            ivTimezone.setVisibility(View.GONE);
            tvPhonetime.setText(mContext.getResources().getString(R.string.time_text));
            tvPhonezone.setText(mContext.getResources().getString(R.string.time_zone));
            ivTimeswitch.setImageResource(R.drawable.switch_on_fushionhome);
        } else { // 使用逆变器时间
            mHandler.removeMessages(UPDATE_TIME);
            mHandler.sendEmptyMessage(UPDATE_INVERT_TIME);
            ivTimezone.setVisibility(View.VISIBLE);
            tvPhonetime.setText(mContext.getResources().getString(R.string.inverter_time));
            tvPhonezone.setText(mContext.getResources().getString(R.string.inverter_zone));
            ivTimeswitch.setImageResource(R.drawable.switch_off_fushionhome);
            readTimezone();
            readTime();
        }
    }

    private void popOutputListView(final String[] outputList) {

        ivOutput.setImageResource(R.drawable.list_more);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.expert_list_view, null);
        final PopupWindow window = new PopupWindow(view,
            SolarUtils.dpToPixels(mContext,
                170), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ListView listView = (ListView) view.findViewById(R.id.expert_list);
        listView.setAdapter(new ArrayAdapter<String>(mContext,
            R.layout.expert_list_item, R.id.item_content, outputList));
        listView
            .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The position indexes PhaseType.getAvailableLabels(), the same array that
                    // onClick passes in as outputList.
                    String[] labels = PhaseType.getAvailableLabels();
                    tvOutput.setText(labels[position]);
                    mOutputType = PhaseType.fromLabel(labels[position]);
                    Logger2.info(TAG, "popOutputListView,mOutputType:" + mOutputType);
                    window.dismiss();
                }
            });

        window.showAsDropDown(tvOutput);

        // 添加pop窗口关闭事件
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivOutput.setImageResource(R.drawable.list_right);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears all pending handler work, so no clock tick, timeout or search timer touches
        // released views.
        mHandler.removeCallbacksAndMessages(null);
    }

    public int getCountryCode() {
        // May be Integer.MIN_VALUE if the last device read failed and no code was picked since.
        return mCountryCode;
    }

    public int getOutputType() {
        return mOutputType;
    }

    /**
     * Shared instance that startSearch posts through mHandler; the stop button and the last run
     * reset its runCount.
     */
    SendInverterListRunnable sendInverterLisRunable = new SendInverterListRunnable();
}
