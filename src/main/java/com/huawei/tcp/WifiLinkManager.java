package com.huawei.tcp;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.huawei.fusionhome.solarmate.activity.wifi.WifiapBroadcast;
import com.huawei.util.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's Wi-Fi: state, the connected network, periodic scans, and joining or forgetting a
 * network. One instance per process; init must run before any other call. Listener callbacks
 * come on the main thread.
 */
public class WifiLinkManager implements WifiapBroadcast.NetWorkChangeListener {
    private static final String TAG = "WifiLinkManager";

    /** A new network configuration was refused by the system. */
    public static final int CONNECT_FAIL_ADD = 65793;
    /** The network could not be enabled. */
    public static final int CONNECT_FAIL_ENABLE = 65794;
    /** No password was given and no saved configuration exists for the SSID. */
    public static final int CONNECT_FAIL_NOT_CONFIGURED = 65795;
    /** The target network was not joined within CONNECT_TIMEOUT. */
    public static final int CONNECT_FAIL_TIMEOUT = 65796;
    /** The network refused the password. */
    public static final int CONNECT_FAIL_PASSWORD = 65797;

    private static final long CONNECT_TIMEOUT = 30 * 1000;

    private static final WifiLinkManager INSTANCE = new WifiLinkManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private WifiStateListener listener;
    private ScanResultListener scanListener;
    private int scanInterval;
    /** Quoted SSID of the connect in progress, null when none. */
    private String pendingSsid;

    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanListener == null) {
                return;
            }
            // Hands over the results of the last finished scan, then starts the next one.
            List<WifiScanHolder> holders = new ArrayList<>();
            if (wifiManager.isWifiEnabled()) {
                List<ScanResult> results = wifiManager.getScanResults();
                if (results != null) {
                    for (ScanResult result : results) {
                        WifiScanHolder holder = new WifiScanHolder();
                        holder.setScanResult(result);
                        holders.add(holder);
                    }
                }
                wifiManager.startScan();
            }
            scanListener.onScanResults(holders);
            handler.postDelayed(this, scanInterval);
        }
    };

    private final Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.info(TAG, "connect timeout: " + pendingSsid);
            failConnect(CONNECT_FAIL_TIMEOUT);
        }
    };

    private WifiLinkManager() {
    }

    public static WifiLinkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the system services and registers the Wi-Fi state receiver.
     */
    public void init(Application application) {
        wifiManager = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        application.registerReceiver(new WifiapBroadcast(this), filter);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * True while the phone has a connected Wi-Fi network.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The connected SSID in double quotes, as the system reports it, or null.
     */
    public String getSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    public String getBssid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    public int getNetworkId() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? -1 : info.getNetworkId();
    }

    /**
     * The phone's Wi-Fi IPv4 address, dotted ("0.0.0.0" when it has none).
     */
    public String getIpAddress() {
        WifiInfo info = wifiManager.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        // WifiInfo keeps the address with its first byte lowest.
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Reports scan results to the listener now and then every intervalMs until stopScanning.
     */
    public void startScanning(int intervalMs, ScanResultListener scanResultListener) {
        handler.removeCallbacks(scanRunnable);
        scanInterval = intervalMs;
        scanListener = scanResultListener;
        handler.post(scanRunnable);
    }

    public void stopScanning() {
        handler.removeCallbacks(scanRunnable);
        scanListener = null;
    }

    /**
     * The saved configuration for the (unquoted) SSID, or null.
     */
    public WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null || ssid == null) {
            return null;
        }
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration config : configs) {
            if (quoted.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Joins the network, with the cipher read from the scan result's capabilities.
     */
    public void connect(String ssid, String pwd, ScanResult scanResult) {
        String cap = scanResult.capabilities == null ? "" : scanResult.capabilities.toUpperCase(Locale.ENGLISH);
        WifiCipher cipher;
        if (cap.contains("WEP")) {
            cipher = WifiCipher.WIFICIPHER_WEP;
        } else if (cap.contains("PSK") || cap.contains("WPA")) {
            cipher = WifiCipher.WIFICIPHER_WPA;
        } else {
            cipher = WifiCipher.WIFICIPHER_NOPASS;
        }
        connect(ssid, pwd, cipher);
    }

    /**
     * Joins the network. With a null password the saved configuration is used (an open network
     * is added if none is saved). The listener gets wifiConnected once the phone is on this SSID,
     * or wifiConnectFail.
     */
    public void connect(String ssid, String pwd, WifiCipher cipher) {
        Logger2.info(TAG, "connect " + ssid + " cipher " + cipher);
        handler.removeCallbacks(connectTimeoutRunnable);
        pendingSsid = "\"" + ssid + "\"";
        WifiConfiguration saved = findConfiguredNetwork(ssid);
        int networkId;
        if (pwd == null && saved != null) {
            networkId = saved.networkId;
        } else if (pwd == null && cipher != WifiCipher.WIFICIPHER_NOPASS) {
            failConnect(CONNECT_FAIL_NOT_CONFIGURED);
            return;
        } else {
            if (saved != null) {
                wifiManager.removeNetwork(saved.networkId);
            }
            networkId = wifiManager.addNetwork(createConfiguration(ssid, pwd, cipher));
            if (networkId == -1) {
                failConnect(CONNECT_FAIL_ADD);
                return;
            }
            wifiManager.saveConfiguration();
        }
        if (!wifiManager.enableNetwork(networkId, true)) {
            failConnect(CONNECT_FAIL_ENABLE);
            return;
        }
        wifiManager.reconnect();
        handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT);
    }

    private WifiConfiguration createConfiguration(String ssid, String pwd, WifiCipher cipher) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (cipher == WifiCipher.WIFICIPHER_WPA) {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (cipher == WifiCipher.WIFICIPHER_WEP) {
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    private void failConnect(int reason) {
        handler.removeCallbacks(connectTimeoutRunnable);
        pendingSsid = null;
        if (listener != null) {
            listener.wifiConnectFail(reason);
        }
    }

    /**
     * Removes the saved configuration of the (unquoted) SSID.
     */
    public void forgetNetwork(String ssid) {
        WifiConfiguration config = findConfiguredNetwork(ssid);
        if (config != null) {
            wifiManager.removeNetwork(config.networkId);
            wifiManager.saveConfiguration();
        }
    }

    public void disconnectWifi(int networkId) {
        wifiManager.disableNetwork(networkId);
        wifiManager.disconnect();
    }

    public void setListener(WifiStateListener wifiStateListener) {
        listener = wifiStateListener;
    }

    public void removeListener() {
        listener = null;
    }

    @Override
    public void wifiConnected() {
        // While a connect is in progress only the target network counts.
        if (pendingSsid != null) {
            if (!pendingSsid.equals(getSsid())) {
                Logger2.info(TAG, "connected to " + getSsid() + ", waiting for " + pendingSsid);
                return;
            }
            handler.removeCallbacks(connectTimeoutRunnable);
            pendingSsid = null;
        }
        if (listener != null) {
            listener.wifiConnected();
        }
    }

    @Override
    public void wifiDisconnect() {
        wifiStatusChange();
    }

    @Override
    public void wifiStatusChange() {
        if (listener != null) {
            listener.wifiStatusChange();
        }
    }

    @Override
    public void wifiPswError() {
        failConnect(CONNECT_FAIL_PASSWORD);
    }

    public interface WifiStateListener {
        void wifiConnected();

        void wifiConnectFail(int reason);

        void wifiStatusChange();
    }

    public interface ScanResultListener {
        void onScanResults(List<WifiScanHolder> scanResults);
    }

    public enum WifiCipher {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
    }
}
