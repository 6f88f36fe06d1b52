/*
 * Shows the nearby Wi-Fi access points and connects to one, chosen by tapping a list entry, by
 * scanning a QR code, or from SSID and password extras on the host activity's intent; once
 * connected it tells the host activity to move on. It also asks for a location fix, looks the
 * coordinates up in a local database, and stores the matching country in a static area name.
 * onActivityCreated builds the views and requests permissions. setUserVisibleHint, onResume and
 * onPause then register or remove the WifiLinkManager listener and start or stop scans. Each scan
 * batch goes through handleWifiList into the adapter. A connect attempt goes through connectWifi
 * and ends in wifiConnected or wifiConnectFail. WifiHandler handles the Wi-Fi enable timeout and
 * the delayed QR connect, mLHandler handles the location timeout, and the host activity is cast to
 * LocationInterface, CommandInterface and GateActivity.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.huawei.tcp.WifiLinkManager;
import com.huawei.tcp.WifiScanHolder;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.entity.WifiDevice;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.task.Holder;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.UpgradeVersionInfo;
import com.huawei.fusionhome.solarmate.utils.permission.PermissionCallback;
import com.huawei.fusionhome.solarmate.utils.permission.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class WifiapFragment extends Fragment implements LocationListener, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, WifiLinkManager.WifiStateListener {
    private static final String TAG = "WifiapFragment";
    public static final int PAGE_INDEX = 0;

    private LinearLayout mLlApInfo;
    private TextView mTvStatusInfo;
    private TextView mTvApSSID;
    private ListView mLvWifiList;
    /**
     * Holds the list the adapter shows: the connected access point first, then entries whose SSID
     * starts with the fixed prefix, then all others. handleWifiList replaces it with a new list on
     * each batch and passes that list to the adapter.
     */
    private List<ScanResult> mWifiList;
    private WifiapAdapter mWifiApAdapter;
    private WifiLinkManager mWifiUtil;
    private WifiHandler mHandler;
    /**
     * Access point of the current connect attempt. When it is null, connectWifi searches mWifiList
     * by SSID and, if nothing matches, connects with the WPA cipher.
     */
    private ScanResult ap;
    private Dialog dialog;
    private Dialog wifiDialog;
    private LocationManager mLocationManager;
    /**
     * Set by connectWifi and cleared by wifiConnected, wifiConnectFail and handleOnPause. While it
     * is false, wifiConnected ignores the callback, so a connection this page did not start never
     * triggers navigation.
     */
    private boolean connFlag = false;
    private RelativeLayout mRlWifiList;
    private RelativeLayout mScanContainer;
    private LinearLayout noWifiContainer;
    private boolean isGrantPre = false;
    private boolean isFromScan = false;
    /**
     * Set by taps, QR results and scanToLink, and cleared on pause. showErrorWifiDialog shows
     * nothing unless it is true.
     */
    private boolean isFromOnClick = false;
    /**
     * SSID of the most recent target, written by connectFromZxing and connectWifi.
     * connectWifiFromZxing reads it after the 500 ms delay.
     */
    private String networkSSID = "";
    private AlertDialogBuilder mLocationDialog;
    private Button openWifi;
    /**
     * Static, so every instance shares it; queryGridCode sets it to the country of the station
     * found for the current location.
     */
    public static String mAreaName;
    private Dialog wifiErrorDiaog;
    /**
     * gotoInverters notifies the host only while this is false; the paths that report "already
     * connected" reset it to false before navigating.
     */
    private boolean isTimeOut = false;
    /**
     * Becomes ENABLING_WIFI when the open-Wi-Fi button is pressed. It returns to IDLE either when
     * wifiStatusChange sees Wi-Fi enabled or when the 10 s ENABLE_WIFI_TIMEOUT message fires,
     * whichever comes first.
     */
    private WifiFsmState fsmState = WifiFsmState.IDLE;


    /**
     * Message code on mLHandler, not a tip type. It shares the value 0 with
     * LOCATION_NO_PERMISSION, but the two are never compared with each other.
     */
    private static final int LOCATION_TIME_OUT = 0;
    private String zxingPwd = "";
    private Context mContext;
    private View mView;

    /**
     * Lets startLocation re-request permissions at most once per fragment instance when fine
     * location is still not granted.
     */
    private boolean notRequestPermission = true;
    /**
     * After the user cancels the location-settings dialog, this stops locationNotOpen from showing
     * it again for this instance.
     */
    private boolean mOpenLoactionCancel = false;
    public static HashMap<String, UpgradeVersionInfo> needUpgradeTipList = new HashMap();

    /**
     * Type codes passed to setLocationTip to choose which text the location tip shows.
     */
    private final int LOCATION_NO_PERMISSION = 0;
    private final int LOCATION_NOT_OPEN = 1;
    private WifiapFragment.LocationInterface mLInterface;
    private WifiapFragment.CommandInterface mInterface;
    private ProgressBar bar;

    private boolean isFirstToExecute = true;
    String path;
    ArrayList<UpgradeVersionInfo> currentInfoList;
    private ArrayList<UpgradeVersionInfo> currentVersionInfoList;

    /**
     * Set by startLocation. Only the first fix or last-known location after that call is looked
     * up, because the handlers clear it after querying.
     */
    private boolean ifLocated;
    private Handler mLHandler;
    /**
     * handleOnResume and handleOnPause are reached from both the lifecycle and setUserVisibleHint;
     * this flag makes each run only once per visible period.
     */
    private boolean mIsResumed;
    /**
     * Once true, onCreateView returns the cached view and onActivityCreated skips setup. onDestroy
     * resets it.
     */
    private boolean mIsCreated;
    private int mType;

    public WifiapFragment() {
        this.path = CommonUtils.getExternalStoragePath() + File.separator + "FusionHome" + File.separator;
        this.currentInfoList = new ArrayList();
        this.currentVersionInfoList = new ArrayList();
        this.ifLocated = true;
        // Created without a Looper argument, so it posts to the looper of the thread that
        // constructs the fragment. If the host does not implement LocationInterface, the cast
        // throws and is logged in the catch below.
        this.mLHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                switch (message.what) {
                    // Posted 3 s after location requests start. Reaching this case means no fix
                    // arrived in time, so the host is told location finished without an area name
                    // being set.
                    case LOCATION_TIME_OUT:
                        Logger2.debug(WifiapFragment.TAG, "LOCATION_TIME_OUT");
                        try {
                            if (WifiapFragment.this.getActivity() != null) {
                                ((LocationInterface) WifiapFragment.this.getActivity()).locationFinished();
                            }
                        } catch (Exception e) {
                            Logger2.warn(WifiapFragment.TAG, "locationFinished exception :" + e);
                        }
                        return;
                    default:
                        return;
                }
            }
        };
        this.mIsResumed = false;
        this.mIsCreated = false;
        this.mType = 0;
    }

    public static String getmAreaName() {
        return mAreaName;
    }

    public static void setmAreaName(String mAreaName) {
        WifiapFragment.mAreaName = mAreaName;
    }

    public static HashMap<String, UpgradeVersionInfo> getNeedUpgradeTipList() {
        return needUpgradeTipList;
    }

    public static void setNeedUpgradeTipList(HashMap<String, UpgradeVersionInfo> needUpgradeTipList) {
        WifiapFragment.needUpgradeTipList = needUpgradeTipList;
    }

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static WifiapFragment newInstance() {
        Bundle args = new Bundle();
        WifiapFragment fragment = new WifiapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug(TAG, "onCreateView");
        // A re-created view hierarchy would lose the listeners and adapter set in initViews and
        // initEvents, so the first inflated view is reused.
        if (this.mIsCreated) {
            return this.mView;
        }
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        this.mView = inflater.inflate(R.layout.activity_wifiap, null);
        return this.mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.mIsCreated) {
            return;
        }
        // mContext must be set before initViews and initEvents, which build the adapter and
        // dialogs with it. requestPermissions runs last so its callbacks find the views ready.
        this.mContext = getActivity();
        initViews();
        initEvents();
        this.mIsCreated = true;
        requestPermissions();
        Logger2.debug(TAG, "onActivityCreated");
    }

    public void initBroadcast() {
    }

    public void onNewIntent(Context context) {
        DialogUtil.showErrorMsg(context, context.getResources().getString(R.string.inverter_restarting));
    }

    /**
     * Reads the bundled properties resource and copies loginType and logComplete into preferences.
     * In demo mode it also replaces the list adapter and the item listener set in initEvents with
     * a sample list. handleOnResume calls it on every resume, just before showWifiList.
     */
    private void createDemoData() {
        InputStream in = null;
        try {
            Properties props = new Properties();
            in = SolarApplication.getContext().getResources().openRawResource(R.raw.config_demo);
            props.load(in);
            String loginType = props.getProperty("loginType");
            PreferencesUtils.getInstance().putString2("shared_login", loginType);
            String logComplete = props.getProperty("logComplete");
            PreferencesUtils.getInstance().putString2("log_comolete", logComplete);
            if ("demo".equals(loginType)) {
                // demo_strict starts false on each load; only tapping sample rows 1 or 2 sets it
                // to true before navigating.
                PreferencesUtils.getInstance().putBoolean2("demo_strict", Boolean.FALSE);
                List<WifiDevice> sampleList = new WifiDevice()
                        .createSampleList();
                WifiapDemoAdapter wifiapAdapter = new WifiapDemoAdapter(this.mContext, sampleList);
                if (this.mLvWifiList != null) {
                    this.mLvWifiList.setAdapter(wifiapAdapter);
                    this.mLvWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            Logger2.info(WifiapFragment.TAG, "mLvWifiList onItemClick :" + position);
                            if (position == 0) {
                                WifiapFragment.this.gotoInverters();
                            } else if (position == 1 || position == 2) {
                                PreferencesUtils.getInstance().putBoolean2("demo_strict", Boolean.TRUE);
                                WifiapFragment.this.gotoInverters();
                            } else {
                                WifiDevice wifiDevice = (WifiDevice) adapterView.getAdapter().getItem(position);
                                DialogUtil.showPasswordDialog(
                                        WifiapFragment.this.mContext,
                                        WifiapFragment.this.getString(R.string.connect) + wifiDevice.getName(),
                                        new DialogUtil.PasswordSubmitListener() {
                                    @Override
                                    public void onPasswordSubmitted(String password) {
                                        Toast.makeText(WifiapFragment.this.mContext, R.string.wifi_psw_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } catch (IOException e) {
            Logger2.debug(TAG, "createDemoData error", e);
        } finally {
            // The stream is closed whether loading succeeded or threw, and a failure to close is
            // only logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                    Logger2.debug(TAG, "createDemoData finally", e2);
                }
            }
        }
    }

    protected void initViews() {
        this.mLlApInfo = (LinearLayout) this.mView.findViewById(R.id.wifiap_lv_create_ok);
        this.mTvStatusInfo = (TextView) this.mView.findViewById(R.id.wifiap_tv_wifistatus);
        this.mTvApSSID = (TextView) this.mView.findViewById(R.id.wifiap_tv_createap_ssid);
        this.mLvWifiList = (ListView) this.mView.findViewById(R.id.wifiap_lv_wifi);
        this.mRlWifiList = (RelativeLayout) this.mView.findViewById(R.id.wifilist_container);
        this.noWifiContainer = (LinearLayout) this.mView.findViewById(R.id.no_wifi_container);
        this.mScanContainer = (RelativeLayout) this.mView.findViewById(R.id.saoma_container);
        this.mScanContainer.setOnClickListener(this);
        this.openWifi = (Button) this.mView.findViewById(R.id.open_wifi);
        this.openWifi.setOnClickListener(this);
        this.bar = (ProgressBar) this.mView.findViewById(R.id.progress_bar);
        // WifiLinkManager is a shared singleton; the listener registered on it in handleOnResume
        // is what delivers the connect and status callbacks.
        this.mWifiUtil = WifiLinkManager.getInstance();
        if (this.mWifiUtil.isWifiEnabled()) {
            return;
        }
        Logger2.info(TAG, "initViews !WifiUtils.isWifiEnabled");
        // With Wi-Fi off at setup, the no-Wi-Fi container with the open button is shown instead of
        // the list.
        hideWifiList();
    }

    protected void initEvents() {
        this.mWifiList = new ArrayList();
        // The adapter starts on this empty list. handleWifiList later assigns mWifiList a new list
        // and hands it over through refreshAdapter, so the two are not kept in sync by reference.
        this.mWifiApAdapter = new WifiapAdapter(this.mContext, this.mWifiList);
        this.mLvWifiList.setAdapter(this.mWifiApAdapter);
        this.mHandler = new WifiHandler();
        this.mLvWifiList.setOnScrollListener(this);
        this.mLvWifiList.setOnItemClickListener(this);
        Logger2.debug(TAG, "initEvents");
    }

    private void locationNotOpen() {
        Logger2.debug(TAG, "getWifiList() locationNotOpen");
        if (this.mLocationDialog == null) {
            // Built once and then reused. The first button opens the system location settings with
            // request code 0, and that result comes back through onActivityResult.
            this.mLocationDialog = DialogUtil.createTwoButtonDialogWithCancel(this.mContext, "",
                    getString(R.string.fh_location_not_open), "", "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent locationInten = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    WifiapFragment.this.startActivityForResult(locationInten, 0);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling dismisses the dialog, stops it from showing again, and shows the
                    // location tip only if the list is still empty.
                    WifiapFragment.this.mLocationDialog.dismiss();
                    WifiapFragment.this.mOpenLoactionCancel = true;
                    WifiapFragment.this.setLocationTip(1);
                    WifiapFragment.this.showLocationTip(true);
                }
            });
        }
        if (!this.mLocationDialog.isShowing() && !this.mOpenLoactionCancel) {
            this.mLocationDialog.show();
        }
    }

    private void getWifiList() {
        Logger2.debug(TAG, "getWifiList() called");
        // Scanning is skipped entirely while SolarUtils reports location as disabled; the location
        // dialog is offered instead.
        if (!SolarUtils.isGpsEnabled(this.mContext)) {
            locationNotOpen();
            return;
        }
        // Only the tip's text changes here; its visibility is left as it was.
        setLocationTip(LOCATION_NO_PERMISSION);
        if (this.mWifiList == null) {
            Logger2.debug(TAG, "getWifiList() mWifiList is null");
        } else {
            // Results come back asynchronously through the listener into handleWifiList; the first
            // argument is 5000.
            this.mWifiUtil.startScanning(5000, new WifiLinkManager.ScanResultListener() {
                @Override
                public void onScanResults(List<WifiScanHolder> scanResults) {
                    WifiapFragment.this.handleWifiList(scanResults);
                }
            });
        }
    }

    private void handleWifiList(List<WifiScanHolder> scanResultsObj) {
        // While the list is touched or flung, this batch is dropped and the flag is reset to idle,
        // so adapter data never changes mid-scroll and the next batch is applied.
        if (!this.mHandler.getScrollIdle()) {
            this.mHandler.setScrollIdle(true);
            return;
        }
        if (scanResultsObj == null) {
            Logger2.error(TAG, "scanResults is null");
        } else {
            List<ScanResult> scanResults = new ArrayList<>();
            for (WifiScanHolder scanResultObj : scanResultsObj) {
                scanResults.add(scanResultObj.getScanResult());
            }
            if (scanResults.isEmpty() && !this.mWifiUtil.isWifiEnabled()) {
                Logger2.info(TAG, "...");
            }
            ScanResult connectedAp = null;
            // First fill: blank SSIDs are skipped, the entry whose BSSID equals the current BSSID
            // becomes connectedAp, and later duplicates of a trimmed SSID are dropped. Example: [C
            // (current BSSID), sun2000-1, B, sun2000-1] becomes [C, sun2000-1, B].
            if (this.mWifiList.isEmpty()) {
                List<ScanResult> newAdd = new ArrayList<>();
                List<ScanResult> newAddBySun2000 = new ArrayList<>();
                List<ScanResult> newAddByOther = new ArrayList<>();
                for (ScanResult sr : scanResults) {
                    String ssid = sr.SSID.trim();
                    if (!TextUtils.isEmpty(ssid)) {
                        if (sr.BSSID.equals(this.mWifiUtil.getBssid())) {
                            connectedAp = sr;
                        } else if (newAdd.isEmpty()) {
                            newAdd.add(sr);
                            if (ssid.toLowerCase(Locale.ENGLISH).startsWith("sun2000")) {
                                newAddBySun2000.add(sr);
                            } else {
                                newAddByOther.add(sr);
                            }
                        } else {
                            boolean isOld = false;
                            Iterator<ScanResult> addedIterator = newAdd.iterator();
                            while (true) {
                                if (!addedIterator.hasNext()) {
                                    break;
                                } else if (ssid.equals(addedIterator.next().SSID.trim())) {
                                    isOld = true;
                                    break;
                                }
                            }
                            if (!isOld) {
                                newAdd.add(sr);
                                if (ssid.toLowerCase(Locale.ENGLISH).startsWith("sun2000")) {
                                    newAddBySun2000.add(sr);
                                } else {
                                    newAddByOther.add(sr);
                                }
                            }
                        }
                    }
                }
                this.mWifiList.clear();
                if (connectedAp != null) {
                    this.mWifiList.add(connectedAp);
                }
                this.mWifiList.addAll(newAddBySun2000);
                this.mWifiList.addAll(newAddByOther);
                newAddBySun2000.clear();
                newAddByOther.clear();
                newAdd.clear();
                Logger2.debug(TAG, "getWifiList() newadd size:" + this.mWifiList.size());
            } else {
                // Merge path: old entries are kept only if an SSID in this batch equals theirs
                // exactly (untrimmed), and new SSIDs are appended. An old entry whose BSSID is
                // current becomes connectedAp without being checked against the batch.
                List<ScanResult> newAdd2 = new ArrayList<>();
                for (ScanResult oldResult : this.mWifiList) {
                    if (oldResult.BSSID.equals(this.mWifiUtil.getBssid())) {
                        connectedAp = oldResult;
                    } else {
                        int i = 0;
                        while (true) {
                            if (i >= scanResults.size()) {
                                break;
                            }
                            if (scanResults.get(i).SSID.equals(oldResult.SSID)) {
                                newAdd2.add(oldResult);
                                break;
                            }
                            i++;
                        }
                    }
                }
                for (ScanResult newapResult : scanResults) {
                    // Once connectedAp has been found, later entries with the current BSSID take
                    // the normal path. Example: with no connected old entry, the first scan result
                    // whose BSSID is current becomes connectedAp, even if its SSID is already in
                    // the old list.
                    if (connectedAp != null || !newapResult.BSSID.equals(this.mWifiUtil.getBssid())) {
                        boolean isNew = true;
                        Iterator<ScanResult> oldIterator = this.mWifiList.iterator();
                        while (true) {
                            if (!oldIterator.hasNext()) {
                                break;
                            } else if (oldIterator.next().SSID.equals(newapResult.SSID)) {
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew) {
                            newAdd2.add(newapResult);
                        }
                    } else {
                        connectedAp = newapResult;
                    }
                }
                // New and surviving entries are regrouped so that SSIDs with the prefix come
                // before the rest, each group keeping its scan order; connectedAp is then put in
                // front.
                List<ScanResult> newAddBySun20002 = new ArrayList<>();
                List<ScanResult> newAddByOther2 = new ArrayList<>();
                for (ScanResult sr2 : newAdd2) {
                    if (sr2.SSID.toLowerCase(Locale.ENGLISH).startsWith("sun2000")) {
                        newAddBySun20002.add(sr2);
                    } else {
                        newAddByOther2.add(sr2);
                    }
                }
                newAdd2.clear();
                newAdd2.addAll(newAddBySun20002);
                newAdd2.addAll(newAddByOther2);
                this.mWifiList.clear();
                if (connectedAp != null) {
                    this.mWifiList.add(connectedAp);
                }
                this.mWifiList.addAll(newAdd2);
                Logger2.debug(TAG, "getWifiList() add size:" + this.mWifiList.size());
            }

            // drop entries whose trimmed SSID was already seen
            Set<String> listToSet = new HashSet<>();
            List<ScanResult> listToSet2 = new ArrayList<>();
            for (ScanResult it : this.mWifiList) {
                if (listToSet.add(it.SSID.trim())) {
                    listToSet2.add(it);
                }
            }
            // The deduplicated list replaces the field, and the same object is given to the
            // adapter, so later taps index the list that is on screen.
            this.mWifiList = listToSet2;
            refreshAdapter(this.mWifiList);
            closeWifiDialog();
            Logger2.debug(TAG, "getWifiList() end size:" + this.mWifiList.size());
            // The location tip is hidden as soon as any entry is shown, since scanning evidently
            // worked.
            if (this.mWifiList.size() > 0) {
                showLocationTip(false);
            }
            // Runs after every applied batch; it does nothing unless the host intent still carries
            // non-empty SSID and password extras.
            scanToLink();
        }
    }

    private void scanToLink() {
        if (getActivity() == null) {
            return;
        }
        // The SSID and password come from the host activity's intent, not from this fragment's
        // arguments, and both must be non-empty.
        Intent intent = getActivity().getIntent();
        if (intent == null) {
            return;
        }
        String tool_ssid = intent.getStringExtra("localToolsSSID");
        if (tool_ssid == null || tool_ssid.isEmpty()) {
            Logger2.debug(TAG, "scanToLink tool_ssid = null");
            return;
        }
        String password = intent.getStringExtra("localToolsPSW");
        if (password == null || password.isEmpty()) {
            Logger2.debug(TAG, "scanToLink pwd = null");
            return;
        }
        this.isFromOnClick = true;
        // Each branch clears both extras to empty strings afterwards, so later scan batches do not
        // repeat the attempt.
        if (null == WifiLinkManager.getInstance().findConfiguredNetwork(tool_ssid)) {
            Logger2.error(TAG, "wifi not configured");
            this.ap = null;
            connectWifi(tool_ssid, password);
            intent.putExtra("localToolsSSID", "");
            intent.putExtra("localToolsPSW", "");
        } else if (!WifiLinkManager.getInstance().isNetworkAvailable()) {
            Logger2.error(TAG, "WifiUtils.isWifiConnect() false");
            this.ap = null;
            connectWifi(tool_ssid, password);
            intent.putExtra("localToolsSSID", "");
            intent.putExtra("localToolsPSW", "");
        } else if (("\"" + tool_ssid + "\"").equals(WifiLinkManager.getInstance().getSsid())) {
            Toast.makeText(this.mContext, R.string.wifi_connected, Toast.LENGTH_SHORT).show();
            this.isTimeOut = false;
            Logger2.error(TAG, "scanToLink wifi already connected");
            gotoInverters();
            intent.putExtra("localToolsSSID", "");
            intent.putExtra("localToolsPSW", "");
        } else {
            Logger2.error(TAG, "wifi already connected\uff0cNot the target network");
            this.ap = null;
            connectWifi(tool_ssid, password);
            intent.putExtra("localToolsSSID", "");
            intent.putExtra("localToolsPSW", "");
        }
    }

    /**
     * Moves entries of newList whose SSID is not in mWifiList to its end, keeping their relative
     * order. Example: with mWifiList {A} and newList [X, A, Y], newList becomes [A, X, Y].
     */
    private void appendNewWifiToTail(List<ScanResult> newList) {
        Iterator<ScanResult> iterator = newList.iterator();
        List<ScanResult> tmp = new ArrayList<>();
        while (iterator.hasNext()) {
            boolean contains = false;
            ScanResult rs = iterator.next();
            Iterator<ScanResult> oldIterator = this.mWifiList.iterator();
            while (true) {
                if (oldIterator.hasNext()) {
                    if (oldIterator.next().SSID.equals(rs.SSID)) {
                        contains = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!contains) {
                iterator.remove();
                tmp.add(rs);
            }
        }
        newList.addAll(tmp);
    }

    public void refreshAdapter(List<ScanResult> newScanResults) {
        Logger2.debug(TAG, "mWifiApAdapter" + System.currentTimeMillis());
        // Hands the given list to the adapter through setData; mWifiList itself is not replaced
        // here.
        this.mWifiApAdapter.setData(newScanResults);
    }

    private void showErrorWifiDialog() {
        // Only connect attempts the user started produce an error dialog; attempts made by
        // handleOnResume from stored data fail silently.
        if (!this.isFromOnClick) {
            return;
        }
        // The first failure creates the dialog through DialogUtil. Later failures re-show it only
        // while it is hidden and this page is visible.
        if (this.wifiErrorDiaog == null) {
            this.wifiErrorDiaog = DialogUtil.showWifiErrorDialog(this.mContext);
        } else if (!this.wifiErrorDiaog.isShowing() && getUserVisibleHint()) {
            this.wifiErrorDiaog.show();
        }
    }

    public void queryGridCode(double latitude, double longitude) {
        // Looks the coordinates up in the local database. Either way the host is told location
        // finished; the area name is set, and the loading dialog closed, only when a station is
        // found.
        StationInfo stationInfo = AppDatabaseImpl.getInstance().queryWorldByLatLng(latitude, longitude);
        if (stationInfo == null) {
            try {
                if (getActivity() != null) {
                    ((LocationInterface) getActivity()).locationFinished();
                }
            } catch (Exception e) {
                Logger2.warn(TAG, "locationFinished exception :" + e);
            }
            return;
        }
        setmAreaName(stationInfo.getCountry());
        closeDialog();
        try {
            if (getActivity() != null) {
                ((LocationInterface) getActivity()).locationFinished();
            }
        } catch (Exception e) {
            Logger2.warn(TAG, "locationFinished exception :" + e);
        }
    }

    private void showWifiList() {
        this.mRlWifiList.setVisibility(View.VISIBLE);
        this.noWifiContainer.setVisibility(View.GONE);
        // Making the list visible always starts a scan as well, subject to the GPS check in
        // getWifiList.
        getWifiList();
    }

    private void hideWifiList() {
        this.mRlWifiList.setVisibility(View.GONE);
        this.noWifiContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void wifiConnected() {
        if (!this.connFlag) {
            Logger2.info(TAG, "not connecting");
            return;
        }
        this.connFlag = false;
        closeDialog();
        // Clears every pending WifiHandler message, including a delayed QR connect and the enable
        // timeout, before navigating.
        this.mHandler.removeCallbacksAndMessages(null);
        Logger2.info(TAG, "wifi connect success.");
        gotoInverters();
        this.mWifiApAdapter.notifyDataSetChanged();
    }

    @Override
    public void wifiConnectFail(int reason) {
        // Clearing connFlag makes a late success callback for this attempt do nothing.
        this.connFlag = false;
        closeDialog();
        Logger2.info(TAG, "wifi connect fail for reason:" + reason);
        showErrorWifiDialog();
    }

    private void onWifiDisabled() {
        Logger2.info(TAG, "wifi not enable");
        // Acting only while the list is visible means repeated disabled callbacks hide the list,
        // show the toast and stop scanning only once.
        if (this.mRlWifiList.getVisibility() == View.VISIBLE) {
            hideWifiList();
            showShortToast(getString(R.string.wifiap_text_wifi_disconnect));
            this.mWifiUtil.stopScanning();
        }
    }

    @Override
    public void wifiStatusChange() {
        if (this.mWifiUtil.isWifiEnabled()) {
            // Wi-Fi turning on while the open button is pending ends that wait early and cancels
            // its 10 s timeout.
            if (WifiFsmState.ENABLING_WIFI == this.fsmState) {
                closeWifiDialog();
                this.mHandler.removeMessages(WifiApConst.ENABLE_WIFI_TIMEOUT);
                this.fsmState = WifiFsmState.IDLE;
                Logger2.info(TAG, "open wifi success");
            }
            // The list is shown and a scan started only when the list is hidden
            // and this page is visible.
            if (this.mRlWifiList.getVisibility() == View.GONE && getUserVisibleHint()) {
                showWifiList();
                return;
            }
            return;
        }
        onWifiDisabled();
    }

    protected void showShortToast(String message) {
        Toast.makeText(this.mContext, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Feeds the scrollIdle flag that handleWifiList checks, so scan batches are held back while
     * the list moves.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                this.mHandler.setScrollIdle(true);
                return;
            case SCROLL_STATE_TOUCH_SCROLL:
            case SCROLL_STATE_FLING:
                this.mHandler.setScrollIdle(false);
                return;
            default:
                return;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.open_wifi) {
            Logger2.info(TAG, "open wifi");
            // With the hotspot reported on, a toast is shown and enabling is not tried;
            // isWifiApOpen returns false whenever the reflection fails.
            if (isWifiApOpen(this.mContext)) {
                closeWifiDialog();
                Toast.makeText(this.mContext, getResources().getString(R.string.new_open_wifi), Toast.LENGTH_SHORT).show();
                return;
            }
            showWifiDialog();
            WifiManager wifiManager = (WifiManager) this.mContext.getSystemService("wifi");
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(true);
            }
            // If wifiStatusChange has not seen Wi-Fi on within 10000 ms, WifiHandler closes the
            // loading dialog and resets fsmState.
            this.mHandler.sendEmptyMessageDelayed(WifiApConst.ENABLE_WIFI_TIMEOUT, 10000);
            this.fsmState = WifiFsmState.ENABLING_WIFI;
        } else if (id == R.id.saoma_container) {
            Logger2.info(TAG, "Start scanning code connection");
            getWifiList();
            WifiManager wifiManager2 = (WifiManager) this.mContext.getSystemService("wifi");
            if (wifiManager2 != null) {
                wifiManager2.disconnect();
            }
            Logger2.info(TAG, "Start scanning code connection!");
            Intent intent = new Intent(this.mContext, ZxingActivity.class);
            intent.setAction("com.google.zxing.client.android.SCAN");
            startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
        }
    }

    /**
     * Expects exactly two whitespace-separated tokens, each of the form key:value, and only the
     * values are used. Example: "k1:net k2:secret" gives networkSSID "NET" (upper-cased) and
     * password "secret". A value that itself contains a colon splits into more than two parts and
     * is rejected.
     */
    private void connectFromZxing(String[] splits) {
        Logger2.info(TAG, "scan parts: " + splits.length);
        if (splits.length != 2) {
            Logger2.info(TAG, "!!R.string.scan_format_error, T ");
            Toast.makeText(this.mContext, R.string.scan_format_error, Toast.LENGTH_SHORT).show();
            Logger2.info(TAG, "QR code format error");
            return;
        }
        String[] firstSp = splits[0].split(":");
        if (firstSp.length != 2) {
            Toast.makeText(this.mContext, R.string.scan_format_error, Toast.LENGTH_SHORT).show();
            Logger2.info(TAG, "QR code format error");
            return;
        }
        String[] secondSp = splits[1].split(":");
        if (secondSp.length != 2) {
            Toast.makeText(this.mContext, R.string.scan_format_error, Toast.LENGTH_SHORT).show();
            Logger2.info(TAG, "QR code format error");
            return;
        }
        Logger2.info(TAG, "The QR code is successfully identified, and the connection is attempted.");
        String scanResultnameOne = firstSp[1].trim().toUpperCase(Locale.ENGLISH);
        Logger2.debug(TAG, " scanResultnameOne:" + scanResultnameOne);
        this.networkSSID = scanResultnameOne;
        this.zxingPwd = secondSp[1].trim();
        this.isFromScan = true;
        // ap is cleared so that connectWifi searches the scan list for the QR SSID instead of
        // reusing an earlier tap.
        this.ap = null;
        showDialog();
        // The loading dialog is shown at once, while the connect itself runs 500 ms later through
        // WifiHandler's CONNECT_WIFI_DEALY case.
        this.mHandler.sendEmptyMessageDelayed(WifiApConst.CONNECT_WIFI_DEALY, 500);
    }

    private void connectWifiFromZxing() {
        // If the QR network is already connected (quoted SSID match) the page navigates directly;
        // in every other case it connects with the scanned password.
        if (this.mWifiUtil.isNetworkAvailable()) {
            Logger2.info(TAG, "mWifiUtil.isWifiConnect()" + this.mWifiUtil.getSsid());
            if (("\"" + this.networkSSID + "\"").equals(this.mWifiUtil.getSsid())) {
                Toast.makeText(this.mContext, R.string.wifi_connected, Toast.LENGTH_SHORT).show();
                this.isTimeOut = false;
                gotoInverters();
                return;
            }
        }
        Logger2.info(TAG, "connectWifi(finalName)" + this.networkSSID);
        connectWifi(this.networkSSID, this.zxingPwd);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set for every activity result, including the location-settings result with request code
        // 0. parseActivityResult returns null for request codes other than the scanner's, so that
        // result goes no further.
        this.isFromOnClick = true;
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        Logger2.debug(TAG, "onActivityResult wifiapfragment !");
        if (scanResult != null) {
            if (TextUtils.isEmpty(scanResult.getContents())) {
                Logger2.info(TAG, "Scan code is empty");
            } else {
                String contents = scanResult.getContents().trim();
                Logger2.debug(TAG, " scanResult received");
                this.mType = 1;
                // Splits on single whitespace characters, so two spaces in a row produce an empty
                // token; the count becomes 3 and the format error is shown.
                connectFromZxing(contents.split("\\s"));
            }
        }
    }

    enum WifiFsmState {
        IDLE,
        ENABLING_WIFI
    }

    @Override
    public void onDestroy() {
        Logger2.flushRecentLogs();
        super.onDestroy();
        // Removes pending WifiHandler messages and location updates, and clears pending permission
        // requests held by PermissionManager, once the fragment is gone.
        this.mHandler.removeCallbacksAndMessages(null);
        this.mIsCreated = false;
        PermissionManager.getInstance().clearPending();
        if (this.mLocationManager != null) {
            this.mLocationManager.removeUpdates(this);
        }
    }

    private void requestPermissions() {
        // If all four permissions are granted, location starts. If any is denied, both dialogs
        // close and the no-permission tip and a toast naming that permission are shown.
        PermissionManager.getInstance().requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_WIFI_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionCallback() {
            @Override
            public void onAllGranted() {
                WifiapFragment.this.isGrantPre = true;
                Logger2.debug(WifiapFragment.TAG, "get location permission");
                Logger2.info(WifiapFragment.TAG, "onGranted: ACCESS_COARSE_LOCATION");
                WifiapFragment.this.startLocation();
            }

            @Override
            public void onDenied(String permission) {
                Logger2.debug(WifiapFragment.TAG, "no location permission");
                WifiapFragment.this.isGrantPre = false;
                Logger2.info(WifiapFragment.TAG, "onDenied: WIFI");
                String msg = String.format(Locale.getDefault(), WifiapFragment.this.getString(R.string.message_denied), permission);
                WifiapFragment.this.closeWifiDialog();
                WifiapFragment.this.closeDialog();
                WifiapFragment.this.setLocationTip(LOCATION_NO_PERMISSION);
                WifiapFragment.this.showLocationTip(true);
                Toast.makeText(WifiapFragment.this.mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setLocationTip(int type) {
        // Looked up from mView on each call, so it must run only after onCreateView has produced
        // the view.
        TextView tv = (TextView) this.mView.findViewById(R.id.location_tv);
        if (type == LOCATION_NO_PERMISSION) {
            tv.setText(R.string.fh_location_not_permit);
        } else if (type == LOCATION_NOT_OPEN) {
            tv.setText(R.string.fh_location_not_open);
        }
    }

    private void showLocationTip(boolean show) {
        Logger2.debug(TAG, "showLocationTip:" + show);
        LinearLayout locationTips = (LinearLayout) this.mView.findViewById(R.id.location_no);
        // Hiding is unconditional, but the tip is shown only while the list is empty, so it never
        // covers visible results.
        if (!show) {
            locationTips.setVisibility(View.GONE);
        } else if (this.mWifiList == null || this.mWifiList.size() < 1) {
            locationTips.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled, and only the first result is checked. On denial, the timeout is dropped and the host is told location
        // finished.
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger2.debug(TAG, "start to locate!");
                startLocation();
            } else {
                Logger2.debug(TAG, "get no permission!");
                closeDialog();
                this.mLHandler.removeMessages(LOCATION_TIME_OUT);
                try {
                    if (getActivity() != null) {
                        ((LocationInterface) getActivity()).locationFinished();
                    }
                } catch (Exception e) {
                    Logger2.warn(TAG, "locationFinished exception :" + e);
                }
                setLocationTip(LOCATION_NO_PERMISSION);
                showLocationTip(true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registers for network updates every 2000 ms and GPS updates every 3000 ms, both with an 8 m
     * minimum distance, then arms the 3 s timeout. A SecurityException skips the timeout, and the
     * method still returns true.
     */
    private boolean startLocation() {
        this.ifLocated = true;
        this.mLocationManager = (LocationManager) this.mContext.getSystemService("location");
        if (this.mLocationManager == null) {
            Logger2.info(TAG, "isProviderEnabled false.");
            return false;
        }
        try {
            Logger2.debug(TAG, "Get location by NETWORK_PROVIDER and GPS_PROVIDER");
            this.mLocationManager.requestLocationUpdates("network", 2000, 8, this);
            this.mLocationManager.requestLocationUpdates("gps", 3000, 8, this);
            startLocationTimeOut();
        } catch (SecurityException e) {
            Logger2.debug(TAG, "startLocation GPS_PROVIDER", e);
        }
        // If fine location is still not granted, permissions are requested once more;
        // notRequestPermission stops this from repeating on later calls.
        if (this.mContext.getPackageManager().checkPermission("android.permission.ACCESS_FINE_LOCATION", this.mContext.getPackageName()) != PackageManager.PERMISSION_GRANTED && this.notRequestPermission) {
            this.notRequestPermission = false;
            Logger2.debug(TAG, "Location PERMISSION_GRANTED false.");
            requestPermissions();
        }
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Any fix cancels the pending timeout, but only the first one after startLocation
            // reaches queryGridCode.
            if (this.mLHandler.hasMessages(LOCATION_TIME_OUT)) {
                this.mLHandler.removeMessages(LOCATION_TIME_OUT);
            }
            if (this.ifLocated) {
                Logger2.debug(TAG, "onLocationChanged ifLocated");
                queryGridCode(location.getLatitude(), location.getLongitude());
                this.ifLocated = false;
            }
        } catch (Exception e) {
            Logger2.debug(TAG, "onLocationChanged GPS_PROVIDER", e);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider == null) {
            Logger2.debug(TAG, "location provider is null.");
            return;
        }
        try {
            Logger2.debug(TAG, "location provider " + provider);
            // A provider that becomes enabled is asked for its last known location, which is used
            // like a fresh fix. If it has none, the timeout keeps running.
            Location location = this.mLocationManager.getLastKnownLocation(provider);
            if (location == null) {
                Logger2.error(TAG, "location is null");
                return;
            }
            if (this.mLHandler.hasMessages(LOCATION_TIME_OUT)) {
                this.mLHandler.removeMessages(LOCATION_TIME_OUT);
            }
            if (this.ifLocated) {
                Logger2.debug(TAG, "ifLocated onProviderEnabled");
                queryGridCode(location.getLatitude(), location.getLongitude());
                this.ifLocated = false;
            }
        } catch (SecurityException e) {
            Logger2.debug(TAG, "onProviderEnabled GPS_PROVIDER", e);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void startLocationTimeOut() {
        // Pairs with the LOCATION_TIME_OUT case in mLHandler: 3000 ms without a fix ends location
        // lookup for the host.
        this.mLHandler.sendEmptyMessageDelayed(LOCATION_TIME_OUT, 3000);
    }

    private void gotoInverters() {
        // The loading dialog always closes first, even when isTimeOut blocks navigation. A host
        // that does not implement CommandInterface throws on the cast, and that is logged.
        closeDialog();
         if (!isTimeOut) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    ((CommandInterface) getActivity()).goToInverters();
                } catch (Exception e){
                    Logger2.error(TAG,"err in goToInverters");
                }
        }
    }

    private void closeDialog() {
        Logger2.debug(TAG, "closeDialog");
        // getActivity is cast to GateActivity, so this fragment must be hosted there. Nothing is
        // dismissed once that activity reports itself destroyed.
        if (getActivity() == null || ((GateActivity) getActivity()).getIsDestory()) {
            return;
        }
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    private void closeWifiDialog() {
        Logger2.debug(TAG, "closeWifiDialog");
        if (this.wifiDialog != null && this.wifiDialog.isShowing()) {
            this.wifiDialog.dismiss();
        }
    }

    public void setCommandInterface(WifiapFragment.CommandInterface inf) {
        this.mInterface = inf;
    }

    public void setLocationInterface(WifiapFragment.LocationInterface inf) {
        this.mLInterface = inf;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        this.isFromOnClick = true;
        this.isFromScan = false;
        // The position indexes mWifiList directly; it stays valid because handleWifiList gives the
        // adapter that same list object.
        this.ap = this.mWifiList.get(pos);
        if (this.ap == null) {
            Logger2.error(TAG, "ap is null");
            return;
        }
        this.mType = 0;
        // Order of checks: already on this SSID, then a network WifiLinkManager already has
        // configured, then a password prompt. A configured network reconnects with a null
        // password.
        if (this.mWifiUtil.isNetworkAvailable() && ("\"" + this.ap.SSID + "\"").equals(this.mWifiUtil.getSsid())) {
            Toast.makeText(this.mContext, R.string.wifi_connected, Toast.LENGTH_SHORT).show();
            this.isTimeOut = false;
            Logger2.error(TAG, "wifi already connected");
            gotoInverters();
            return;
        } else if (null != WifiLinkManager.getInstance().findConfiguredNetwork(this.ap.SSID)) {
            Logger2.error(TAG, "wifi already configured");
            connectWifi(this.ap.SSID.trim(), null);
            return;
        } else {
            // The item is treated as encrypted unless its description text is present and differs
            // from the encrypted label, so a missing text view still leads to the password prompt.
            boolean isEncrypted = true;
            TextView descTV = (TextView) view.findViewById(R.id.wifiap_item_tv_desc);
            if (!(descTV == null || descTV.getText() == null)) {
                isEncrypted = descTV.getText().toString().equals(getActivity().getString(R.string.fh_wifi_desc_encrypted));
            }
            if (isEncrypted) {
                showPswDialog();
                return;
            }
            Logger2.error(TAG, "wifi without pwd");
            connectWifi(this.ap.SSID.trim(), null);
        }
    }

    private void showPswDialog() {
        // The SSID is read from ap when the password is submitted, so ap must still hold the
        // tapped entry at that point.
        DialogUtil.showPasswordDialog(this.mContext, getString(R.string.new_connect) + this.ap.SSID, new DialogUtil.PasswordSubmitListener() {
            @Override
            public void onPasswordSubmitted(String password) {
                Logger2.error(WifiapFragment.TAG, "wifi with pwd");
                WifiapFragment.this.connectWifi(WifiapFragment.this.ap.SSID.trim(), password.trim());
            }
        });
    }

    private void showDialog() {
        Logger2.debug(TAG, "showDialog");
        if (this.dialog == null) {
            this.dialog = DialogUtil.showLoadingDialog(this.mContext);
        }
        if (!this.dialog.isShowing()) {
            this.dialog.show();
        }
    }

    private void showWifiDialog() {
        Logger2.debug(TAG, "showWifiDialog");
        if (this.wifiDialog == null) {
            this.wifiDialog = DialogUtil.showLoadingDialog(this.mContext);
        }
        if (!this.wifiDialog.isShowing()) {
            this.wifiDialog.show();
        }
    }

    /**
     * Sets connFlag before connecting so that the wifiConnected callback is accepted. A known
     * ScanResult supplies the cipher details; otherwise WPA is assumed.
     */
    private void connectWifi(String ssid, String pwd) {
        showDialog();
        this.networkSSID = ssid;
        Logger2.info(TAG, "try to connect：" + ssid + " (ap == null) = " + (this.ap == null));
        if (this.ap == null) {
            this.ap = findApBySsid(ssid);
        }
        Logger2.info(TAG, " (ap == null) = " + (this.ap == null));
        this.connFlag = true;
        if (this.ap == null) {
            this.mWifiUtil.connect(ssid, pwd, WifiLinkManager.WifiCipher.WIFICIPHER_WPA);
        } else {
            this.mWifiUtil.connect(ssid, pwd, this.ap);
        }
    }

    /**
     * Matches by exact SSID, without trimming, and returns the first match in list order, which is
     * the connected entry when it has that SSID.
     */
    private ScanResult findApBySsid(String ssid) {
        if (this.mWifiList == null || ssid == null) {
            return null;
        }
        for (ScanResult result : this.mWifiList) {
            Logger2.debug(TAG, ssid + "::::result.SSID::::" + result.SSID);
            if (ssid.equals(result.SSID)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Besides timed messages, holds the scrollIdle flag shared by onScrollStateChanged and
     * handleWifiList; it starts true so the first batch is applied.
     */
    private class WifiHandler extends Handler {
        private boolean scrollIdle = true;

        public WifiHandler() {
        }

        public void setScrollIdle(boolean idle) {
            this.scrollIdle = idle;
        }

        public boolean getScrollIdle() {
            return this.scrollIdle;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WifiApConst.ENABLE_WIFI_TIMEOUT:
                    if (WifiFsmState.ENABLING_WIFI == WifiapFragment.this.fsmState) {
                        WifiapFragment.this.closeWifiDialog();
                        WifiapFragment.this.fsmState = WifiFsmState.IDLE;
                        Logger2.info(WifiapFragment.TAG, "open wifi timeout");
                        return;
                    }
                    return;
                case WifiApConst.CONNECT_WIFI_DEALY:
                    Logger2.info(WifiapFragment.TAG, "WifiApConst.CONNECT_WIFI_DEALY: connectWifiFromZxing");
                    WifiapFragment.this.connectWifiFromZxing();
                    return;
                default:
                    return;
            }
        }
    }


    private void handleOnResume() {
        // Runs only once the views exist, the page is visible and it is not already running,
        // because both onResume and setUserVisibleHint call it.
        if (!this.mIsResumed && this.mIsCreated && getUserVisibleHint()) {
            this.mWifiUtil.setListener(this);
            this.mIsResumed = true;
            Logger2.debug(TAG, "Register Wifi Monitor");
            initBroadcast();
            if (!this.mWifiUtil.isWifiEnabled()) {
                onWifiDisabled();
                return;
            }
            createDemoData();
            // The first value of DeviceConfig's data holder is used as an SSID and the second as a
            // password when it is longer than one character. The holder is then reset to an empty
            // pair, so it is used once.
            if (DeviceConfig.getDataHolder().first.length() > 1) {
                if (!this.mWifiUtil.isNetworkAvailable()) {
                    this.mWifiUtil.connect(DeviceConfig.getDataHolder().first, DeviceConfig.getDataHolder().second, WifiLinkManager.WifiCipher.WIFICIPHER_WPA);
                }
                DeviceConfig.setDataHolder(new Holder.Pair());
            }
            showWifiList();
        }
    }

    private void handleOnPause() {
        // Undoes handleOnResume: drops pending messages, stops scanning, removes the listener and
        // ends any attempt in progress, so late callbacks neither navigate nor show errors.
        if (this.mIsResumed) {
            this.mIsResumed = false;
            this.isFromOnClick = false;
            this.connFlag = false;
            this.mHandler.removeCallbacksAndMessages(null);
            this.mWifiUtil.stopScanning();
            Logger2.debug(TAG, "Stop wifi listening");
            this.mWifiUtil.removeListener();
            closeDialog();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // In a pager, visibility rather than the lifecycle decides when scanning runs; any
        // exception from the resume or pause work is logged instead of being thrown.
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if (isVisibleToUser) {
                Logger2.debug(TAG, "isVisibleToUser");
                handleOnResume();
            } else {
                Logger2.debug(TAG, "unVisibleToUser");
                handleOnPause();
            }
        } catch (Exception e) {
            Logger2.error(TAG, " msg = " + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.debug(TAG, "onResume");
        handleOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.debug(TAG, "onPause");
        handleOnPause();
    }

    /**
     * Reads the hotspot state through reflection on WifiManager's getWifiApState method and
     * WIFI_AP_STATE_ENABLED field. Any reflection failure leaves the result false.
     */
    public static boolean isWifiApOpen(Context context) {
        boolean isOpen = false;
        try {
            WifiManager manager = (WifiManager) context.getSystemService("wifi");
            Method method = manager.getClass().getDeclaredMethod("getWifiApState", new Class[0]);
            int actualState = ((Integer) method.invoke(manager, new Object[0])).intValue();
            Field field = manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            if (actualState == ((Integer) field.get(manager)).intValue()) {
                isOpen = true;
            }
        } catch (NoSuchMethodException e) {
            Logger2.error(TAG, " msg = " + e.getMessage(), e);
        } catch (IllegalAccessException e2) {
            Logger2.error(TAG, " msg = " + e2.getMessage(), e2);
        } catch (InvocationTargetException e3) {
            Logger2.error(TAG, " msg = " + e3.getMessage(), e3);
        } catch (NoSuchFieldException e4) {
            Logger2.error(TAG, " msg = " + e4.getMessage(), e4);
        }

        return isOpen;
    }

    /**
     * The host activity is expected to implement this; the fragment casts getActivity to it
     * instead of using mLInterface.
     */
    public interface LocationInterface {
        void locationFinished();
    }

    /**
     * Likewise cast from getActivity in gotoInverters to move on after a connection succeeds.
     */
    public interface CommandInterface {
        void goToInverters();
    }
}
