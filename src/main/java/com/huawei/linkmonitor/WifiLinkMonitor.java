/*
 * Lazily created single monitor for a TcpClient link. Before each connect attempt it waits for the
 * network and then locates the device over UDP. connect() sets LINK_WAIT_WIFI_READY and schedules
 * wifiWaitRunnable, which checks WifiLinkManager about once a second. When the network is
 * available it moves to LINK_WIFI_CONNECTED and posts udpSearchRunnable. That search needs a
 * server address, taken from the TcpClient connect parameters, and the esn from LinkMonitor. When
 * the InverterFinder reports an allowed device, it calls requestConnect, which leaves the TCP
 * connect to the base class. Failures at each stage end in notifyError, each with its own code.
 */
package com.huawei.linkmonitor;

import com.huawei.tcp.TcpClient;
import com.huawei.tcp.WifiLinkManager;
import com.huawei.inverter.udp.InverterFinder;
import com.huawei.inverter.udp.InverterInfo;
import com.huawei.util.log.Logger2;

/**
 * 逆变器链路监控
 *
 */
public final class WifiLinkMonitor extends LinkMonitorBase {
    /**
     * WifiLinkMonitor instance
     */
    private static volatile WifiLinkMonitor instance = null;

    private static final String TAG = "d";

    private static String serverAddress;

    private static int maxAttempts = 10;
    private int attempts;

    private enum WifiLinkStatus {
        LINK_INITIALIZE,
        LINK_WAIT_WIFI_READY,
        LINK_WIFI_CONNECTED,
        LINK_UDP_FOUND
    }

    private WifiLinkStatus wifiStatus = WifiLinkStatus.LINK_INITIALIZE;

    /**
     * 私有构造方法
     *
     * @param link 链路
     */
    private WifiLinkMonitor(TcpClient link) {
        super(link);
    }

    /**
     * getInstance
     *
     * @param link link
     * @return instance
     */
    public static WifiLinkMonitor getInstance(TcpClient link) {
        // The link argument is used only on the first call; later calls return the existing
        // monitor and ignore it.
        if (instance == null) {
            synchronized (WifiLinkMonitor.class) {
                if (instance == null) {
                    instance = new WifiLinkMonitor(link);
                }
            }
        }

        return instance;
    }

    /**
     * connect
     */
    @Override
    public void connect() {
        setWifiStatus(WifiLinkStatus.LINK_WAIT_WIFI_READY);
        scheduleWifiCheck(0);
    }

    /**
     * reset
     */
    @Override
    protected void reset() {
        this.attempts = 0;
    }

    /**
     * 进行重连处理
     *
     * @param delay 间隔
     */
    private void scheduleWifiCheck(int delay) {
        // attempts is compared before it is incremented. With maxAttempts 10, calls run for values
        // 0 through 10, so the check is scheduled eleven times, and the twelfth call resets
        // attempts and reports 196609.
        if (this.attempts++ > maxAttempts) {
            //超过最大尝试次数
            this.attempts = 0;
            notifyError(196609);
        } else {
            // Removing first keeps a single wifi check pending.
            handler.removeCallbacks(wifiWaitRunnable);
            handler.postDelayed(wifiWaitRunnable, delay);
        }
    }

    private WifiLinkStatus getWifiStatus() {
        return wifiStatus;
    }

    private void setWifiStatus(WifiLinkStatus status) {
        Logger2.info(TAG, "LinkMonitor status:" + wifiStatus + "->" + status);
        this.wifiStatus = status;
    }


    Runnable udpSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only while LINK_WIFI_CONNECTED, so a search left over from before a status
            // change is ignored.
            if (getWifiStatus() != WifiLinkStatus.LINK_WIFI_CONNECTED) {
                return;
            }

            // Once loaded, the address stays in a static field, and later searches reuse it
            // without reading the connect parameters again.
            if (null == serverAddress) {
                if (!loadServerAddress()) {
                    notifyError(196614);
                    return;
                }
            }

            if(null == LinkMonitor.getEsn()){
                notifyError(196618);
                return;
            }

            // A new finder is made for each search and runs on the monitor's handler.
            InverterFinder finder = new InverterFinder(handler);
            finder.start(serverAddress, 6600, 3, 3000, LinkMonitor.getEsn());

            finder.startSearching(new InverterFinder.Listener() {
                @Override
                public void onFound(InverterInfo info) {
                    // A device that refuses access leads to 196611, and the wifi status stays
                    // LINK_WIFI_CONNECTED.
                    if (!info.isAllowAccess()) {
                        notifyError(196611);
                        return;
                    }

                    handler.removeCallbacks(udpSearchRunnable);
                    setWifiStatus(WifiLinkStatus.LINK_UDP_FOUND);
                    // Sets READY_TO_CONNECT and posts message 0, which performs the TCP connect in
                    // the base class.
                    requestConnect();
                }

                @Override
                public void onTimeout() {
                    setWifiStatus(WifiLinkStatus.LINK_INITIALIZE);
                    notifyError(196610);
                }
            });
        }
    };

    Runnable wifiWaitRunnable = new Runnable() {
        @Override
        public void run() {
            if (getWifiStatus() != WifiLinkStatus.LINK_WAIT_WIFI_READY) {
                return;
            }

            if (WifiLinkManager.getInstance().isNetworkAvailable()) {
                handler.removeCallbacks(wifiWaitRunnable);
                // Cleared so the next connect cycle starts with the full number of wifi checks.
                attempts = 0;
                setWifiStatus(WifiLinkStatus.LINK_WIFI_CONNECTED);
                handler.removeCallbacks(udpSearchRunnable);
                handler.post(udpSearchRunnable);
            } else {
                scheduleWifiCheck(1000);
            }
        }
    };

    /**
     * Returns false, leaving serverAddress unchanged, when the client has no connect parameters or
     * no host.
     */
    private boolean loadServerAddress() {
        TcpClient.ConnectParams params = ((TcpClient) link).getConnectParams();
        if (null == params) {
            return false;
        }

        if (null == params.host) {
            return false;
        }

        serverAddress = new String(params.host);
        return true;
    }
}
