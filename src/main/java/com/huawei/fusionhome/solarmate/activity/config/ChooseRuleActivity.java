/*
 * Lets the user pick a grid code, either from a searchable list or from the entry matched to the
 * device's position, and returns the chosen StationInfo to the caller as the "powerGridCode" extra
 * with RESULT_OK. onCreate loads the list on a background AsyncTask, keeping entries whose type
 * passes SolarUtils.parseYear. When the list is empty, it shows switchDC in place of the list.
 * Unless DeviceConfig.isInJpSeries("") holds, onResume starts location lookup and onPause stops
 * it. Each position goes to queryGridCode, which finds a station by coordinates and passes the
 * first listed entry of the same country to mHandler for display. A 10-second timer reports
 * failure or a no-match result and removes the location updates.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.GridCodeAdapter;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.permission.PermissionCallback;
import com.huawei.fusionhome.solarmate.utils.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for display/search all power grid codes.
 */
public class ChooseRuleActivity extends MateBaseActivity
    implements LocationListener, View.OnClickListener, AdapterView.OnItemClickListener
{

    private static final String TAG = "ChooseRuleActivity";

    private Context mContext;

    private SearchView mSearchView;

    private TextView locationTextView;

    private ListView listView;

    private TextView headLeft;

    private TextView headMid;

    private TextView headRight;

    private LinearLayout llLocation;

    /**
     * Appended on a worker thread by initGridCodeData, then read by both search filters and by
     * queryGridCode; the search filters replace the adapter's items but this list itself is never
     * cleared.
     */
    List<StationInfo> gridCodeList = new ArrayList<StationInfo>();

    private GridCodeAdapter gridCodeAdapter;

    private String searchCharacter;

    /**
     * Reused result buffer for the filters: it is cleared before each search and then handed to
     * the adapter, so the adapter ends up showing this same list object.
     */
    List<StationInfo> searchList = new ArrayList<StationInfo>();

    private LocationManager mLocationManager;

    /**
     * Set by mHandler once a matched entry is shown; the timeout reads it to decide whether to
     * report failure or no match.
     */
    public boolean isIfLocated;

    private Timer timeOut;

    /**
     * Set inside queryGridCode as soon as a country match is found, possibly before mHandler has
     * updated the label; the location row's click handler uses it to decide whether to return
     * locationPowerGC.
     */
    private boolean ifLocated;

    /**
     * The entry from gridCodeList whose country matched, not the station returned by the
     * coordinate query.
     */
    private StationInfo locationPowerGC;

    private LinearLayout switchDC;

    /**
     * Takes focus in initSearchView so that focus rests on this layout rather than on the search
     * field.
     */
    private LinearLayout focus;

    private final int MSG_UPDATE_LOCATION = 0x1;


    private static final int PERMISSIONS_CODE = 0x0;

    private AlertDialogBuilder mLocationDialog;

    /**
     * Built during field initialization, which the platform runs on the main thread for an
     * activity, so queryGridCode can post here from a worker thread and the label is changed on
     * the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_LOCATION) {
                // Marks the match before the timeout runs, so the timeout leaves the label alone.
                isIfLocated = true;
                Toast.makeText(mContext, R.string.new_gridparamsetting_location_success, Toast.LENGTH_SHORT).show();
                // Uses the same "label-name" text that the search filters match against.
                locationTextView.setText(SolarUtils.getStationLabel(locationPowerGC) + "-" + locationPowerGC.getName());
                // Cancels the timeout but keeps the field set, so releaseLocation can still cancel
                // and clear it later.
                if (timeOut != null) {
                    timeOut.cancel();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_rule);
        mContext = this;
        initView();
        // Records this screen's tag as status text; a launch with from_one_key_start equal to 1
        // records the tag with a suffix instead.
        DeviceConfig.setStatusText(TAG);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                if (intent.getIntExtra("from_one_key_start", 0) == 1) {
                    // 1:one key start
                    DeviceConfig.setStatusText(TAG + "+GridParamSettingNewActivity");
                }
            } catch (Exception e) {
                Logger2.error(TAG, "onCreate getIntExtraException");
            }
        }
        // The adapter is created in onPostExecute, after the list is filled; until then
        // gridCodeAdapter stays null, and the search callbacks check for that.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                initGridCodeData();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (gridCodeList == null || gridCodeList.size() == 0) {
                    switchDC.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    switchDC.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    gridCodeAdapter = new GridCodeAdapter(mContext, gridCodeList);
                    listView.setAdapter(gridCodeAdapter);
                }
            }
        }.execute();
    }


    /**
     * Called from every onResume. Without fine-location permission it asks once per activity
     * instance and stops here; startLocation then comes from the permission result. With
     * permission it registers for updates and also queries the first provider that already has a
     * last known position, to get an early match.
     */
    private void initLocation() {
        Logger2.info(TAG, "startLocation requestLocationUpdates.");
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final List<String> allProviders = mLocationManager.getAllProviders();
        Logger2.debug(TAG, "location allProviders size " + allProviders.size()
            + ",allProviders is " + allProviders.toString());
        if (allProviders == null) {
            Logger2.debug(TAG, "Location providers is null.");
            return;
        }

        // Checks only fine location; the request that follows asks for coarse and fine together.
        int permissionLocation = getPackageManager().checkPermission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            getPackageName());

        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            // The flag turns false after the first request, so later onResume calls do not ask
            // again while the permission is still missing.
            if (notRequestPermission) {
                notRequestPermission = false;
                Logger2.debug(TAG, "Location PERMISSION_GRANTED false.");
                requestPermissions();
            }
            return;
        }

        startLocation();

        // Providers are tried in getAllProviders order; the break stops after the first non-null
        // position, so one background query at most is started here.
        for (final String curProvider : allProviders) {
            final Location location = mLocationManager.getLastKnownLocation(curProvider);
            if (location != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        queryGridCode(location.getLatitude(), location.getLongitude());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                    }
                }.execute();
                break;
            }
        }
    }

    /**
     * Clearing mLocationManager matters: both the TimerTask and the runnable it posts return early
     * when it is null.
     */
    private void releaseLocation() {
        try {
            mLocationManager.removeUpdates(this);
        } catch (SecurityException se) {
            Logger2.debug(TAG, "onDestroy GPS_PROVIDER", se);
        }
        if (timeOut != null) {
            timeOut.cancel();
            // Once timeOut is null, a runnable already posted by the old timer fails its identity
            // check and does nothing.
            timeOut = null;
        }
        mLocationManager = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initSearchView();
        Logger2.info(TAG, "Enter the grid standard code selection interface-onResume");
        // Lookup is skipped under the same condition that hides the location row in initView.
        if (!DeviceConfig.isInJpSeries("")) {
            initLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.info(TAG, "Leave the grid standard code selection interface-onPause");
        if (!DeviceConfig.isInJpSeries("")) {
            releaseLocation();
        }
    }

    private void initView() {
        mSearchView = (SearchView) findViewById(R.id.sv_grid_code_search);
        locationTextView = (TextView) findViewById(R.id.tv_location_code);
        listView = (ListView) findViewById(R.id.lv_grid_code);
        listView.setOnItemClickListener(this);
        headLeft = (TextView) findViewById(R.id.tv_head_left);
        headLeft.setOnClickListener(this);
        headMid = (TextView) findViewById(R.id.tv_head_mid);
        headMid.setText(R.string.power_grid);
        headRight = (TextView) findViewById(R.id.tv_head_right);
        headRight.setVisibility(View.GONE);
        llLocation = (LinearLayout) findViewById(R.id.ll_location);
        llLocation.setOnClickListener(this);
        if (DeviceConfig.isInJpSeries("")) {
            llLocation.setVisibility(View.GONE);
        }
        switchDC = (LinearLayout) findViewById(R.id.choose_rule_switchDC);
        focus = (LinearLayout) findViewById(R.id.focus);
    }

    /**
     * Runs on every onResume; setOnQueryTextListener replaces the previous listener rather than
     * adding another one.
     */
    private void initSearchView() {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(true);
        mSearchView.onActionViewExpanded();
        // Finds the SearchView's inner text field by the framework id name to change its text size
        // and highlight color.
        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSearchView.findViewById(id);
        textView.setTextSize(15);
        textView.setHighlightColor(Color.parseColor("#737373"));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filters with searchCharacter as last set by onQueryTextChange, not with the
                // submitted query argument.
                searchList.clear();
                hideSoftInput();
                // no grid codes loaded yet, nothing to filter
                if (gridCodeAdapter == null) {
                    return true;
                }
                // 搜索框输入为空时
                if (TextUtils.isEmpty(searchCharacter)) {
                    gridCodeAdapter.setItems(gridCodeList);
                } else {
                    for (StationInfo content : gridCodeList) {
                        // Case-insensitive substring match on "label-name": if getStationLabel
                        // gives "A" and getName gives "B", the entry's text is "a-b", and typing
                        // "A-" or "b" keeps it.
                        if ((SolarUtils.getStationLabel(content) + "-" + content.getName()).toLowerCase()
                            .contains(searchCharacter.toLowerCase())) {
                            searchList.add(content);
                        }
                    }
                    gridCodeAdapter.setItems(searchList);
                    // Scrolls back to the first row after each filtered result.
                    listView.setSelection(0);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // when the code is initialized,the adapter is null
                if (gridCodeAdapter == null) {
                    return true;
                }
                searchList.clear();
                // Trimming means input made only of spaces counts as empty and brings back the
                // full list.
                searchCharacter = newText.trim();
                if (TextUtils.isEmpty(searchCharacter)) {
                    gridCodeAdapter.setItems(gridCodeList);
                } else {
                    for (StationInfo content : gridCodeList) {
                        if ((SolarUtils.getStationLabel(content) + "-" + content.getName()).toLowerCase(
                            Locale.getDefault())
                            .contains(searchCharacter.toLowerCase(Locale.getDefault()))) {
                            searchList.add(content);
                        }
                    }
                    gridCodeAdapter.setItems(searchList);
                    listView.setSelection(0);
                }
                return true;
            }
        });
        // Runs after the SearchView is expanded.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns the tapped StationInfo under the same "powerGridCode" key the location row uses;
        // putExtra compiles only because StationInfo is Serializable or Parcelable.
        hideSoftInput();
        StationInfo gridStationInfo = (StationInfo) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("powerGridCode", gridStationInfo);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs on the AsyncTask worker and appends without clearing; stored entries whose getType
     * fails SolarUtils.parseYear never appear in the list.
     */
    protected void initGridCodeData() {
        List<StationInfo> powerGridCodes = AppDatabaseImpl.getInstance().queryAllWorlds();
        Logger2.debug(TAG, "initGridCodeData() called powerGridCodes:" + powerGridCodes);
        for (int i = 0; i < powerGridCodes.size(); i++) {
            if (SolarUtils.parseYear(powerGridCodes.get(i).getType())) {
                gridCodeList.add(powerGridCodes.get(i));
            }
        }
    }

    /**
     * Also clears the search field's focus after asking the input method to hide the keyboard.
     */
    private void hideSoftInput() {
        if (mSearchView != null) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
            mSearchView.clearFocus();
        }
    }

    /**
     * On API 23 and later the framework dialog answers through onRequestPermissionsResult; on
     * older versions PermissionManager's callback calls startLocation itself.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION }; //区域读取权限
            requestPermissions(permissions, PERMISSIONS_CODE);
        } else {
            PermissionManager.getInstance().requestPermissions(
                ChooseRuleActivity.this,
                new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION },
                new PermissionCallback() {
                    @Override
                    public void onAllGranted() {
                        Logger2.info(TAG, "onGranted: Read Contacts");
                        startLocation();
                    }

                    @Override
                    public void onDenied(String permissions) {
                        Logger2.info(TAG, "onDenied: Read Contacts");
                        String tips =
                            String.format(Locale.getDefault(), getString(R.string.message_denied), permissions);
                        Toast.makeText(ChooseRuleActivity.this, tips, Toast.LENGTH_SHORT).show();
                    }
                }
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This loop only logs the granted names; the decision is made in the switch below.
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults != null && grantResults.length > i) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Logger2.info(TAG, "onGranted: permissions:" + permissions[i]);
                    }
                }
            }
        }
        switch (requestCode) {
            case PERMISSIONS_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocation();
                } else {
                    Logger2.info(TAG, "onDenied: Read Contacts");
                    String tips = String.format(Locale.getDefault(),
                        getString(R.string.message_denied), "LOCATION");
                    Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns false, after showing the GPS dialog, only when there is no LocationManager; in every
     * other case it returns true, even if registration threw.
     */
    private boolean startLocation() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            Logger2.info(TAG, "isProviderEnabled false.");
            showGPSDialog();
            return false;
        }
        try {
            Logger2.debug(TAG, "Get location by NETWORK_PROVIDER and GPS_PROVIDER");
            // Network updates come every 2000 ms and GPS updates every 3000 ms, each after at
            // least 8 m of movement. Both registrations and the timeout share one try, so a
            // SecurityException skips whatever follows the call that threw.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 8, this);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 8, this);
            startTimeOut();
        } catch (SecurityException se) {
            Logger2.debug(TAG, "startLocation GPS_PROVIDER", se);
        }
        return true;
    }

    /**
     * Replaces any earlier timer. After 10000 ms the task runs on the Timer's own thread and posts
     * the real work to the UI thread.
     */
    private void startTimeOut() {
        Toast.makeText(mContext, R.string.new_gridparamsetting_location_start, Toast.LENGTH_SHORT).show();
        if (timeOut != null) {
            timeOut.cancel();
        }
        final Timer currentTimer = new Timer();
        timeOut = currentTimer;
        timeOut.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mLocationManager != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // A runnable posted by a timer that has since been replaced, or posted
                            // after releaseLocation, stops here.
                            if (timeOut != currentTimer || mLocationManager == null) {
                                return;
                            }
                            // If no match was shown: mIsLocateSuccess true means a station was
                            // found but no listed entry shared its country, so the label shows the
                            // "none" text; otherwise the label shows the failure text.
                            if (!isIfLocated) {
                                if (mIsLocateSuccess) {
                                    Toast.makeText(mContext, R.string.new_gridparamsetting_location_success,
                                        Toast.LENGTH_SHORT).show();
                                    locationTextView.setText(getString(R.string.none));
                                } else {
                                    Toast.makeText(mContext, R.string.new_gridparamsetting_location_failed,
                                        Toast.LENGTH_SHORT).show();
                                    locationTextView.setText(getString(R.string.new_gridparamsetting_location_failed));
                                }
                                // With GPS off, a dialog pointing to the location settings is
                                // built once and shown again whenever it is not already showing.
                                if (!SolarUtils.isGpsEnabled(mContext)) {
                                    if (null == mLocationDialog) {
                                        mLocationDialog = DialogUtil.createTwoButtonDialog(mContext, "",
                                            getString(R.string.confirm_position_right), "", "",
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(
                                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                    startActivityForResult(intent, 0);
                                                }
                                            }
                                        );
                                    }
                                    if (!mLocationDialog.isShowing()) {
                                        mLocationDialog.show();
                                    }
                                }
                            }
                            // Every run that passes the guard stops the updates, so no later
                            // position can change the result.
                            mLocationManager.removeUpdates(ChooseRuleActivity.this);
                        }
                    };
                    runOnUiThread(runnable);
                }
            }
        }, 10000);
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            Logger2.info(TAG, "GPS location changed for " + location.getProvider());
            queryGridCode(location.getLatitude(), location.getLongitude());
        } catch (SecurityException se) {
            Logger2.debug(TAG, "onLocationChanged GPS_PROVIDER", se);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Uses the newly enabled provider's last known position; no position means nothing is queried.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (provider == null) {
            Logger2.debug(TAG, "location provider is null.");
            return;
        }
        try {
            Logger2.debug(TAG, "location provider " + provider);
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location == null) {
                Logger2.error(TAG, "location is null");
                return;
            }
            queryGridCode(location.getLatitude(), location.getLongitude());
        } catch (SecurityException se) {
            Logger2.debug(TAG, "onProviderEnabled GPS_PROVIDER", se);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * True until the first permission request; never set back to true.
     */
    private boolean notRequestPermission = true;

    /**
     * True once any coordinate query returns a station, even when no country matches; never reset.
     */
    private boolean mIsLocateSuccess = false;

    /**
     * Called from a worker AsyncTask or from the location callbacks, so UI work goes through
     * runOnUiThread or mHandler. The first entry in list order whose country equals the found
     * station's country wins; with two entries of that country, the earlier one is chosen.
     */
    public void queryGridCode(double latitude, double longitude) {
        StationInfo powerGridCode = AppDatabaseImpl.getInstance().queryWorldByLatLng(latitude, longitude);
        if (powerGridCode == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown for every query that finds no station, so several positions in a row
                    // can show several toasts.
                    Toast.makeText(mContext, R.string.new_gridparamsetting_location_failed, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else {
            mIsLocateSuccess = true;
        }

        Logger2.info(TAG, "gridCodeList " + gridCodeList);
        Logger2.info(TAG, "powerGridCode.getCountry() " + powerGridCode.getCountry());
        for (StationInfo entity : gridCodeList) {
            // Skipping null countries means equals is never called on null.
            if (entity == null || entity.getCountry() == null) {
                continue;
            }
            if (entity.getCountry().equals(powerGridCode.getCountry())) {
                // Set on the calling thread before the handler message updates the label.
                ifLocated = true;
                locationPowerGC = entity;
                mHandler.sendEmptyMessage(MSG_UPDATE_LOCATION);
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_location) {
            if (ifLocated) {
                Intent intent = new Intent();
                intent.putExtra("powerGridCode", locationPowerGC);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // The "located" toast appears only when a station was found and the timeout has
                // already set the label to the "none" text; in every other case the user is told
                // location is still in progress.
                if (!mIsLocateSuccess || locationTextView.getText() == null
                    || !locationTextView.getText().toString().equals(context
                    .getString(R.string.none))) {
                    Toast.makeText(this, R.string.locating, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.new_gridparamsetting_location_success, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.tv_head_left) {
            hideSoftInput();
            finish();
        } else {
            Logger2.debug(TAG, "unExpected onClickEvent happened.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Used when getSystemService gives no LocationManager; the positive button opens the system
     * location settings.
     */
    private void showGPSDialog() {
        DialogUtil.createTwoButtonDialog(this, getString(R.string.tip_title), getString(R.string.open_gps),
            getString(R.string.setting), getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        ).show();
    }
}
