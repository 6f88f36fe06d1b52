/*
 * Runs the device's management and network setup screen over register reads and writes. Each
 * public method builds RegisterRequest lists for ConnectServiceUtil, and its callback decodes the
 * returned bytes into a ManagementConfigConnEntity or a single value for ManagementConfigView.
 * mHandler times Wi-Fi scan polling and FE dongle polling. mReconnectedHandler times the reconnect
 * chain (phone Wi-Fi, then socket through LinkMonitor, then login) and the route, management and
 * base-station checks. Shared state includes retry counters, inverterSSID,
 * initManagementConfigConnEntity (later reads merge into it) and static delays that readInitInfo
 * may shorten; onResume and onPause attach and detach the Wi-Fi listener.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.tcp.WifiLinkManager;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ManagementConfigConnEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.view.ManagementConfigView;
import com.huawei.fusionhome.solarmate.common.RegisterAddress;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.config.ServerConfig;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.EncryptionType;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.entity.RouterWifi;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.ImportCache;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.linkmonitor.LinkListener;
import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.util.log.Logger2;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both as the view's presenter and as the Wi-Fi state listener; wifiConnected and
 * wifiConnectFail only arrive while onResume's registration is in place.
 */
public class ManagementConfigConnPresenterImpl implements WifiLinkManager.WifiStateListener, ManagementConfigConnPresenter {
    private static final String TAG = "ManagementConfigConnPresenterImpl";
    private final ManagementConfigView managementConfigView;
    /**
     * Used two ways: as the register count for the failure-reason read, and as the valueType flag
     * that makes readData decode a 16-bit integer instead of text.
     */
    private final int GET_TYPE_INTERGER = 1;
    private Context mContext;
    /**
     * Holds the pending scan timeout; null when no timeout is armed.
     */
    private Timer mCheckSearchTimer;
    /**
     * Message codes for mHandler. Codes only need to be unique within one Handler, so CHECK_TIME
     * shares the value 1 with RECONNECTED_SOCKET on the other handler.
     */
    private static final int CHECK_TIME = 1;
    private static final int OVER_TIME = 2;
    /**
     * Set by readInitInfo. readRouterInfo, readFeDongleInfo and readDongleInfo write into this
     * same object when it exists, so the view receives one entity carrying fields from several
     * reads.
     */
    private ManagementConfigConnEntity initManagementConfigConnEntity;
    private static final int DELAY_3_SECONDS = 3000;
    private static final int DELAY_5_SECONDS = 5000;
    private static final int CHECK_FE_DONGLE_STATUS = 3;
    /**
     * Progress codes passed to refreshProgress, not message codes.
     */
    private static final int CHECK_FE_DONGLE_SUCCESS = 1;
    private static final int CHECK_FE_DONGLE_FAIL = 2;
    /**
     * SEND_FIRST_CHALLEGE through GET_CONNECT_RESULT, plus the two RECONNECTED codes, are handled
     * by mReconnectedHandler.
     */
    private static final int SEND_FIRST_CHALLEGE = 4;
    private static final int CHECK_ROUTE = 7;
    private static final int CHECK_MANAGEMENT = 6;
    private static final int CHECK_BASE_STATION = 8;
    private static final int GET_CONNECT_RESULT = 9;
    private static final int RECONNECTED_WIFI = 0;
    private static final int RECONNECTED_SOCKET = 1;
    /**
     * Against the test connectSocketRetry > MAX_RECONNECT_SOCKET_COUNT, the value 1 allows two
     * socket attempts (counter 0 and 1) before the third message reports failure.
     */
    private static final int MAX_RECONNECT_SOCKET_COUNT = 1;
    /**
     * Counts Wi-Fi reconnect rounds. 0 marks the first round, when the view is told reconnection
     * has started, and wifiConnectFail gives up once it reaches MAX_RETRY_COUNT.
     */
    private int connectRetry = 0;
    private int connectSocketRetry;
    private static final int MAX_RETRY_COUNT = 5;
    private static final int MAX_CHECK_COUNT = 15;
    /**
     * Incremented by each CHECK_FE_DONGLE_STATUS message before readFEDongleStatus runs, and reset
     * to 0 when that poll ends either way.
     */
    private int checkCount;
    /**
     * Incremented per CHECK_MANAGEMENT message and reset to 0 on success or when MAX_CHECK_COUNT
     * is reached.
     */
    public int reCheckManagement = 0;
    private WifiLinkManager mWifiUtil;
    /**
     * These delays are static and mutable. readInitInfo can overwrite them, and the new values
     * stay in effect for every instance in the process until changed again. The defaults are 25 s,
     * 10 s, 5 s and 2 s.
     */
    private static int delayTimeReconnectWiFi = 25 * 1000;
    private static int delayTimeCheckRoute = 10 * 1000;
    private static int delayTimeCheckManagement = 5 * 1000;
    private static int delayTimeWiFiCheckManagement = 2 * 1000;
    /**
     * Becomes true once the phone is back on the device Wi-Fi; a RECONNECTED_WIFI round that sees
     * it true ends the loop.
     */
    private boolean isReconnWifi;
    private String gridcode;
    private StationInfo powerGridCode;
    /**
     * Trimmed device Wi-Fi name from register 43238, filled by readRouterInfo or
     * readManagementConfigData. connectWifi refuses to run while it is null, so one of those reads
     * must succeed before startReconnect can connect.
     */
    private String inverterSSID;
    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so the
     * presenter must be built on a thread that has one; handleMessage then runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECK_TIME:
                    // Each CHECK_TIME reads the scan status once; checkScanWifiStatus posts the
                    // next CHECK_TIME itself while the scan is still running.
                    checkScanWifiStatus();
                    break;
                case OVER_TIME:
                    // Posted by the 20 s timer. Dropping the pending CHECK_TIME ends scan polling
                    // before the error is shown.
                    removeMessages(CHECK_TIME);
                    managementConfigView.onWifiListError();
                    break;
                case CHECK_FE_DONGLE_STATUS:
                    Logger2.info(TAG, "mHandler CHECK_FE_DONGLE_STATUS");
                    // Incremented here rather than inside readFEDongleStatus, so a direct call to
                    // that method does not count toward its limit.
                    checkCount++;
                    readFEDongleStatus();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Counts base-station retries; incremented per CHECK_BASE_STATION message and reset on success
     * or at the limit.
     */
    private int reCheckBaseNum = 0;
    private Handler mReconnectedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RECONNECTED_WIFI:
                    Logger2.info(TAG, "Relink wifi Initiate reconnection");
                    // connectRetry is 0 only on the first round after a start, a success or a
                    // give-up reset, so onStartReConnect fires once per series of attempts.
                    if (connectRetry == 0) {
                        managementConfigView.onStartReConnect();
                    }
                    // wifiConnected may have set isReconnWifi between rounds; in that case the
                    // loop simply ends here.
                    if (isReconnWifi) {
                        Logger2.info(TAG, "current wifi connect...");
                        mReconnectedHandler.removeMessages(RECONNECTED_WIFI);
                    } else {
                        // delay connect
                        mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_WIFI, DELAY_5_SECONDS);
                        connectRetry++;
                        // The SSID test expects getSsid to return the name wrapped in double
                        // quotes; for inverterSSID Inv-1 the compared text is "\"Inv-1\"". Both
                        // conditions must hold to skip the connect attempt.
                        if (mWifiUtil.isNetworkAvailable()
                                && ("\"" + inverterSSID + "\"").equals(WifiLinkManager.getInstance().getSsid())) {
                            Logger2.debug(TAG, "Relink wifi already connected");
                            // Already on the device Wi-Fi: cancel the queued round, report success
                            // and move on to the socket step 3 s later.
                            mReconnectedHandler.removeMessages(RECONNECTED_WIFI);
                            Logger2.info(TAG, "Relink startUdp");
                            isReconnWifi = true;
                            managementConfigView.onWifiConnectSuccess();
                            mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET, DELAY_3_SECONDS);
                            connectRetry = 0;
                        } else {
                            // Only a network the phone already has configured is reconnected, with
                            // a null password. Otherwise the round counts as a failure with
                            // CONNECT_FAIL_NOT_CONFIGURED, which ends the series only once
                            // connectRetry has reached MAX_RETRY_COUNT.
                            if (WifiLinkManager.getInstance().findConfiguredNetwork(inverterSSID) != null) {
                                Logger2.debug(TAG, "Relink wifi already configured");
                                connectWifi(inverterSSID, null);
                            } else {
                                wifiConnectFail(WifiLinkManager.CONNECT_FAIL_NOT_CONFIGURED);
                            }
                        }
                    }
                    break;
                case RECONNECTED_SOCKET:
                    Logger2.info(TAG, "Relink socket Initiate reconnection");
                    // Trace: counter 0 becomes 1 and reLink runs; counter 1 becomes 2 and reLink
                    // runs; counter 2 fails and resets. A failure inside reLink re-posts this
                    // message after 5 s.
                    if (connectSocketRetry > MAX_RECONNECT_SOCKET_COUNT) {
                        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
                        managementConfigView.connectFailed();
                        connectSocketRetry = 0;
                    } else {
                        connectSocketRetry++;
                        reLink();
                    }
                    break;
                case SEND_FIRST_CHALLEGE:
                    Logger2.info(TAG, "Relink Start the second challenge");
                    // Logs in over the restored link. Going by the log text, onCancel is the
                    // success path here.
                    ConnectServiceUtil.login(new CallbackDispatcher.ErrorListener() {
                        @Override
                        public void onCancel() {
                            Logger2.info(TAG, "Relink login successful");
                            // Clears the trusted flag that startReconnect set. It also cancels any
                            // pending socket retry, so a late message cannot restart the link
                            // after login.
                            DeviceConfig.setTrustedFlag(false);
                            mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
                            // The view is checked because this callback can arrive after the
                            // screen is gone.
                            if (!managementConfigView.isDestroyed()) {
                                managementConfigView.loginSuccess();
                            }
                            connectSocketRetry = 0;
                        }

                        @Override
                        public void onError(int errcode) {
                            Logger2.info(TAG, "Relink reLogin onFailed");
                            mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
                            // connectSocketRetry is shared with the socket step, so socket
                            // failures and login failures draw on the same budget.
                            if (connectSocketRetry > MAX_RECONNECT_SOCKET_COUNT) {
                                managementConfigView.loginFailed();
                                connectSocketRetry = 0;
                            } else {
                                // The unqualified sendEmptyMessageDelayed resolves to the
                                // enclosing Handler, mReconnectedHandler, and what 1 is
                                // RECONNECTED_SOCKET. A failed login therefore repeats the whole
                                // socket step while the counter allows.
                                sendEmptyMessageDelayed(1, DELAY_3_SECONDS);
                            }
                        }
                    });
                    break;
                case CHECK_ROUTE:
                    Logger2.info(TAG, "Relink CHECK_ROUTE");
                    sendCheckRoute();
                    break;
                case CHECK_MANAGEMENT:
                    Logger2.info(TAG, "Relink CHECK_MANAGEMENT");
                    // Trace: sendCheckRoute makes the first management read, which is not counted.
                    // Each later retry comes here, so reads happen for counter values 1 to 14, and
                    // the 15th message asks for the failure reason instead.
                    reCheckManagement++;
                    if (reCheckManagement < MAX_CHECK_COUNT) {
                        sendCheckManagement();
                    } else {
                        reCheckManagement = 0;
                        mReconnectedHandler.sendEmptyMessage(GET_CONNECT_RESULT);
                    }
                    break;
                case GET_CONNECT_RESULT:
                    Logger2.info(TAG, "GET_CONNECT_RESULT 35123.");
                    // Reached only after management polling hits MAX_CHECK_COUNT.
                    getManagementFailReason();
                    break;
                case CHECK_BASE_STATION:
                    Logger2.info(TAG, "CHECK_BASE_STATION Initiate reconnection");
                    // Incremented before the read so that checkBaseStation sees the retry number.
                    // The first call from startCheckBaseStation runs with the current value, which
                    // is 0 after a reset.
                    reCheckBaseNum++;
                    checkBaseStation();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps the view and the context; no register traffic starts until one of the methods is
     * called.
     */
    public ManagementConfigConnPresenterImpl(ManagementConfigView managementConfigView, Context context) {
        this.mContext = context;
        this.managementConfigView = managementConfigView;
        mWifiUtil = WifiLinkManager.getInstance();
    }

    @Override
    public void removeHandler() {
        // Passing null removes every queued callback and message on both handlers. That ends the
        // reconnect chain, the route, management and base-station polls, scan polling and FE
        // dongle polling that are waiting in the queues.
        mReconnectedHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only the null check on inverterSSID guards the attempt; the ssid argument is what gets
     * connected, with the WPA cipher and the given password (null from the reconnect loop). The
     * result arrives later through wifiConnected or wifiConnectFail, and only while the listener
     * is registered.
     */
    private void connectWifi(String ssid, String wifiPassWord) {
        Logger2.info(TAG, "Relink try to connect\uff1a" + ssid);
        if (inverterSSID == null) {
            wifiConnectFail(65795);
            return;
        }
        mWifiUtil.connect(ssid, wifiPassWord, WifiLinkManager.WifiCipher.WIFICIPHER_WPA);
    }

    /**
     * Polls the FE dongle type register about once a second after writeFeDongleConfig succeeds.
     * Trace: messages 1 to 10 each read the register; message 11 finds checkCount 11 > 10 and
     * reports failure without reading. Value 2 ends with success, value 3 with failure, and
     * anything else schedules another poll.
     */
    public void readFEDongleStatus() {
        Logger2.info(TAG, "readFEDongleStatus checkCount = " + checkCount);
        if (checkCount > 10) {
            checkCount = 0;
            mHandler.removeCallbacksAndMessages(CHECK_FE_DONGLE_STATUS);
            managementConfigView.refreshProgress(CHECK_FE_DONGLE_FAIL);
            return;
        }
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(35126, 1));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                // Stays 0 when the read fails, which falls through to another poll rather than to
                // a failure.
                short dongleType = 0;
                RegisterResult feDongleTypeResult = values.get(35126);
                if (feDongleTypeResult != null && 1 == feDongleTypeResult.getStatus()) {
                    dongleType = ByteUtils.bytesToShort(feDongleTypeResult.getResponseBytes());
                    Logger2.info(TAG, "readFEDongleStatus  status = " + dongleType);
                } else {
                    Logger2.info(TAG, "readFEDongleStatus 35126 error");
                }
                if (dongleType == 2) {
                    checkCount = 0;
                    mHandler.removeMessages(CHECK_FE_DONGLE_STATUS);
                    managementConfigView.refreshProgress(CHECK_FE_DONGLE_SUCCESS);
                } else if (dongleType == 3) {
                    checkCount = 0;
                    mHandler.removeMessages(CHECK_FE_DONGLE_STATUS);
                    managementConfigView.refreshProgress(CHECK_FE_DONGLE_FAIL);
                } else {
                    mHandler.sendEmptyMessageDelayed(CHECK_FE_DONGLE_STATUS, 1000);
                }
            }
        });
    }

    /**
     * Reads the route status. 32767 and 32766 go to the view as failure codes, and a missing
     * result or response is reported as 32767. Any other value counts as connected and goes
     * straight on to the management check. A failed route read is reported once and not retried.
     */
    private void sendCheckRoute() {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(35104, 1));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult routerResult = values.get(35104);
                if (routerResult == null) {
                    managementConfigView.connectRouteFailed(32767);
                } else {
                    byte[] bytes = routerResult.getResponseBytes();
                    if (bytes == null) {
                        managementConfigView.connectRouteFailed(32767);
                    } else {
                        // Route status
                        short status = ByteUtils.bytesToShort(bytes);
                        if (status == 32767 || status == 32766) {

                            managementConfigView.connectRouteFailed(status);
                        } else {
                            managementConfigView.connectRouteSuccess();
                            sendCheckManagement();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads two registers at 35102 and hands the result to checkManagement, which decides whether
     * to poll again. The retry delay is delayTimeWiFiCheckManagement: 2 s by default, or 1 s after
     * readInitInfo sees monitoring support.
     */
    @Override
    public void sendCheckManagement() {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(35102, 2));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult connectResult = values.get(35102);
                checkManagement(connectResult, delayTimeWiFiCheckManagement);
            }
        });
    }

    /**
     * A missing result, missing bytes or the 32-bit value -1 all mean not yet connected and queue
     * CHECK_MANAGEMENT. Any other value resets the counter and reports success. Example: bytes FF
     * FF FF FF decode to -1 in two's complement and trigger a retry.
     */
    private void checkManagement(RegisterResult connectResult, int delayTimeCheck) {
        if (connectResult == null) {
            mReconnectedHandler.sendEmptyMessageDelayed(CHECK_MANAGEMENT, delayTimeCheck);
        } else {
            byte[] bytes = connectResult.getResponseBytes();
            if (bytes == null) {
                mReconnectedHandler.sendEmptyMessageDelayed(CHECK_MANAGEMENT, delayTimeCheck);
            } else {
                // Manage connection status
                int status = ByteUtils.bytesToInt32(bytes);
                if (status == -1) {
                    mReconnectedHandler.sendEmptyMessageDelayed(CHECK_MANAGEMENT, delayTimeCheck);
                } else {
                    reCheckManagement = 0;
                    managementConfigView.connectManagementSuccess();
                }
            }
        }
    }

    /**
     * Registers this presenter for wifiConnected and wifiConnectFail; the reconnect loop only
     * hears connect results while this registration holds.
     */
    @Override
    public void onResume() {
        mWifiUtil.setListener(this);
    }

    @Override
    public void onPause() {
        mWifiUtil.removeListener();
    }

    /**
     * Runs after management polling gives up. A missing result or response is reported as reason
     * 3; otherwise the response decoded as a 32-bit int is passed to the view.
     */
    private void getManagementFailReason() {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(35123, GET_TYPE_INTERGER));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult reasonResult = values.get(35123);
                if (reasonResult == null) {
                    managementConfigView.connectManagementFailed(3);
                } else {
                    byte[] bytes = reasonResult.getResponseBytes();
                    if (bytes == null) {
                        managementConfigView.connectManagementFailed(3);
                    } else {
                        // Reason for the failed management connection
                        int status = ByteUtils.bytesToInt32(bytes);
                        managementConfigView.connectManagementFailed(status);
                    }
                }
            }
        });
    }

    /**
     * Reads module presence, the server address block, grid code, monitoring support and FE dongle
     * type in one request. It builds a new entity, stores it in initManagementConfigConnEntity for
     * the later read methods to extend, and hands it to the view. Each register is decoded on its
     * own, so a failed one only leaves its fields at their defaults.
     */
    @Override
    public void readInitInfo() {
        Logger2.info(TAG, "Init Management Data");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(30209, 2));
        requests.add(new RegisterRequest(43067, 32));
        requests.add(new RegisterRequest(42000, 1));
        requests.add(new RegisterRequest(35124, 1));
        requests.add(new RegisterRequest(35126, 1));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                initManagementConfigConnEntity = new ManagementConfigConnEntity();
                int envcode;
                int dataPort;
                // Which communication modules exist (WiFi / 4G / GPRS / FE)
                RegisterResult childEquipOnlineResult = values.get(30209);
                if (childEquipOnlineResult != null && 1 == childEquipOnlineResult.getStatus()) {
                    // Bit 9 is WiFi, 10 is 4G, 11 is GPRS and 12 is FE. Example: 0x0600 (1536) has
                    // bits 9 and 10 set, so WiFi and 4G exist while GPRS and FE do not.
                    int equipStatus = ByteUtils.bytesToInt(childEquipOnlineResult.getResponseBytes());
                    boolean isWifiExist = (equipStatus >> 9 & 1) != 0;
                    initManagementConfigConnEntity.setWifiExist(isWifiExist);
                    boolean isYDExist = (equipStatus >> 10 & 1) != 0;
                    initManagementConfigConnEntity.setFourGExist(isYDExist);
                    boolean isGPRSExist = (equipStatus >> 11 & 1) != 0;
                    initManagementConfigConnEntity.setGPRSExist(isGPRSExist);
                    boolean isFeExist = (equipStatus >> 12 & 1) != 0;
                    initManagementConfigConnEntity.setFeExist(isFeExist);
                } else {
                    Logger2.info(TAG, "Init childEquipOnline 30209 error");
                }

                // Control Centre Address and Port number
                RegisterResult domaitPortResult = values.get(43067);
                if (domaitPortResult != null && 1 == domaitPortResult.getStatus()) {
                    //domian
                    byte[] bytesdomain = new byte[60];
                    // The 32-register block is handled as 64 bytes: bytes 0-59 hold the domain
                    // text, 60-61 the port and 62-63 the encryption code. A shorter response makes
                    // System.arraycopy throw.
                    System.arraycopy(domaitPortResult.getResponseBytes(), 0, bytesdomain, 0, 60);
                    // String.trim drops every leading and trailing char up to U+0020, so zero
                    // padding as well as spaces is removed from the domain.
                    String domain = new String(bytesdomain, Charset.forName("UTF-8"));
                    initManagementConfigConnEntity.setDomainIP(domain.trim());
                    //port
                    byte[] portdate = new byte[2];
                    System.arraycopy(domaitPortResult.getResponseBytes(), 60, portdate, 0, 2);
                    dataPort = ByteUtils.bytesToInt16(portdate);
                    Logger2.info(TAG, "domain_port" + dataPort);
                    initManagementConfigConnEntity.setDomainPort(dataPort);
                    //envcode
                    byte[] encryptionTypeDate = new byte[2];
                    System.arraycopy(domaitPortResult.getResponseBytes(), 62, encryptionTypeDate, 0, 2);
                    envcode = ByteUtils.bytesToInt16(encryptionTypeDate);
                    Logger2.info(TAG, "envryptWay" + envcode);
                    initManagementConfigConnEntity.setEnvryptWay(envcode);
                } else {
                    Logger2.info(TAG, "Init domain 43067 error");
                }
                // Grid Code
                RegisterResult gridCodeResult = values.get(42000);
                if (gridCodeResult != null && 1 == gridCodeResult.getStatus()) {
                    int gridCode = ByteUtils.bytesToInt16(gridCodeResult
                            .getResponseBytes());
                    initManagementConfigConnEntity.setGridCode(gridCode);
                } else {
                    Logger2.info(TAG, "Init gridcode 42000 error!");
                }
                // Whether Monitoring is supported
                RegisterResult manageMonitorResult = values.get(35124);
                if (manageMonitorResult == null || manageMonitorResult.getResponseBytes() == null) {
                    Logger2.info(TAG, "This monitoring is not supported!");
                } else {
                    byte[] bytes = manageMonitorResult.getResponseBytes();
                    int manageMonitorInt = ByteUtils.bytesToInt16(bytes);
                    // A positive value is taken as seconds for the Wi-Fi reconnect delay, so 40
                    // gives 40000 ms, and every check delay drops to 1 s. Zero or a negative value
                    // leaves the static delays unchanged.
                    if (manageMonitorInt > 0) {
                        delayTimeReconnectWiFi = manageMonitorInt * 1000;
                        delayTimeCheckRoute = 1000;
                        delayTimeCheckManagement = 1000;
                        delayTimeWiFiCheckManagement = 1000;
                    } else {
                        Logger2.info(TAG, "This monitoring is not supported!");
                    }
                }
                RegisterResult feDongleTypeResult = values.get(35126);
                // -1 tells the view that the FE dongle type could not be read.
                int feDongleStatus = -1;
                if (feDongleTypeResult != null && 1 == feDongleTypeResult.getStatus()) {
                    feDongleStatus = ByteUtils.bytesToInt16(feDongleTypeResult
                            .getResponseBytes());
                    Logger2.info(TAG, "35126 feStatus = " + feDongleStatus);
                } else {
                    Logger2.info(TAG, "read 35126 error!");
                }
                initManagementConfigConnEntity.setFeStatus(feDongleStatus);
                Logger2.info(TAG, "managementConfigConnEntity Init:" + initManagementConfigConnEntity.toString());
                managementConfigView.readInitInfoResult(initManagementConfigConnEntity);
            }
        });
    }

    /**
     * Reads the SSID and encryption the device uses, the server IP and signal strength, and the
     * device's own Wi-Fi name. Results go into initManagementConfigConnEntity when readInitInfo
     * has run, otherwise into a new entity. inverterSSID is updated here as well.
     */
    @Override
    public void readRouterInfo() {
        Logger2.info(TAG, "Init Router Info");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(43148, 17));
        requests.add(new RegisterRequest(35102, 3));
        requests.add(new RegisterRequest(43238, 16));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                ManagementConfigConnEntity connectRouterEntity;
                if (initManagementConfigConnEntity == null) {
                    connectRouterEntity = new ManagementConfigConnEntity();
                } else {
                    connectRouterEntity = initManagementConfigConnEntity;
                }
                // Connected router name/encryption
                RegisterResult routerNameResult = values.get(43148);
                if (routerNameResult != null && 1 == routerNameResult.getStatus()) {
                    //routerSsid
                    byte[] bytessid = new byte[32];
                    // 43148 is read as 17 registers: bytes 0-31 hold the SSID and bytes 32-33 the
                    // encryption code.
                    System.arraycopy(routerNameResult.getResponseBytes(), 0, bytessid, 0, 32);
                    String connectedName = new String(bytessid, Charset.forName("UTF-8"));
                    connectRouterEntity.setCurrentSsid(connectedName.trim());
                    //encryption
                    byte[] bytessetting = new byte[2];
                    System.arraycopy(routerNameResult.getResponseBytes(), 32, bytessetting, 0, 2);
                    int encryNum = ByteUtils.bytesToInt16(bytessetting);
                    connectRouterEntity.setWifiEncryption(encryNum);
                } else {
                    Logger2.info(TAG, "Init router 43148 error");
                }
                // Server IP and Received Signal Strength
                RegisterResult connectInfoResult = values.get(35102);
                if (connectInfoResult != null && 1 == connectInfoResult.getStatus()) {
                    //server_IP
                    byte[] bytesip = new byte[4];
                    // Bytes 0-3 are formatted by bytesToSpacedHex; bytes 4-5 are the signal
                    // strength, read as a signed short.
                    System.arraycopy(connectInfoResult.getResponseBytes(), 0, bytesip, 0, 4);
                    String serverIP = ByteUtils.bytesToSpacedHex(bytesip);
                    connectRouterEntity.setServerIP(serverIP);
                    //strengthwifi
                    byte[] bytestr = new byte[2];
                    System.arraycopy(connectInfoResult.getResponseBytes(), 4, bytestr, 0, 2);
                    short strengthwifi = ByteUtils.bytesToShort(bytestr);
                    Logger2.info(TAG, "routerStreng:" + ByteUtils.bytesToSpacedHex(bytestr));
                    Logger2.info(TAG, "routerStreng:" + strengthwifi);
                    connectRouterEntity.setStrengthwifi(strengthwifi);
                } else {
                    Logger2.info(TAG, "Init connectResult 35102 error");
                }
                RegisterResult inverterSsidResult = values.get(43238);
                if (inverterSsidResult != null && 1 == inverterSsidResult.getStatus()) {
                    // The whole response is decoded and trimmed, so padding does not end up in the
                    // name the reconnect loop compares and connects to.
                    inverterSSID = new String(inverterSsidResult.getResponseBytes(), Charset.forName("UTF-8"));
                    inverterSSID = inverterSSID.trim();
                    connectRouterEntity.setInverterSSID(inverterSSID);
                } else {
                    Logger2.info(TAG, "Init inverterSsid 43238 error");
                }
                managementConfigView.readInitRouterResult(connectRouterEntity);

            }
        });
    }

    /**
     * Reads the DHCP mode, the five IPv4 values (two registers each, decoded as 32-bit ints), and
     * the server IP plus strength, merging into the init entity when it exists. The addresses
     * 43209 to 43217 form the same back-to-back block that writeFeDongleConfig writes.
     */
    @Override
    public void readFeDongleInfo() {
        Logger2.info(TAG, "readFeDongleInfo");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(43208, 1));
        requests.add(new RegisterRequest(43209, 2));
        requests.add(new RegisterRequest(43211, 2));
        requests.add(new RegisterRequest(43213, 2));
        requests.add(new RegisterRequest(43215, 2));
        requests.add(new RegisterRequest(43217, 2));
        requests.add(new RegisterRequest(35102, 3));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                ManagementConfigConnEntity connectRouterEntity;
                if (initManagementConfigConnEntity == null) {
                    connectRouterEntity = new ManagementConfigConnEntity();
                } else {
                    connectRouterEntity = initManagementConfigConnEntity;
                }
                // dhcp
                RegisterResult dhcpResult = values.get(43208);
                if (dhcpResult != null && 1 == dhcpResult.getStatus()) {
                    short dhcpStatus = ByteUtils.bytesToShort(dhcpResult.getResponseBytes());
                    connectRouterEntity.setDhcpStatus(dhcpStatus);
                } else {
                    Logger2.info(TAG, "read dhcpResult 43208 error");
                }
                // ipAddress
                RegisterResult ipAddressResult = values.get(43209);
                if (ipAddressResult != null && 1 == ipAddressResult.getStatus()) {
                    // Stored as the raw int; no byte-order change is applied on this path.
                    int ipAddress = ByteUtils.bytesToInt32(ipAddressResult.getResponseBytes());
                    connectRouterEntity.setIpAddress(ipAddress);
                } else {
                    Logger2.info(TAG, "read ipAddressResult 43209 error");
                }
                // subnetMaskResult
                RegisterResult subnetMaskResult = values.get(43211);
                if (subnetMaskResult != null && 1 == subnetMaskResult.getStatus()) {
                    int subnetMask = ByteUtils.bytesToInt32(subnetMaskResult.getResponseBytes());
                    connectRouterEntity.setSubnetMask(subnetMask);
                } else {
                    Logger2.info(TAG, "read subnetMaskResult 43211 error");
                }
                // gatewayResult
                RegisterResult gatewayResult = values.get(43213);
                if (gatewayResult != null && 1 == gatewayResult.getStatus()) {
                    int gatewayAddress = ByteUtils.bytesToInt32(gatewayResult.getResponseBytes());
                    connectRouterEntity.setGatewayAddress(gatewayAddress);
                } else {
                    Logger2.info(TAG, "read gatewayResult 43123 error");
                }
                // primaryDnsResult
                RegisterResult primaryDnsResult = values.get(43215);
                if (primaryDnsResult != null && 1 == primaryDnsResult.getStatus()) {
                    int primaryDns = ByteUtils.bytesToInt32(primaryDnsResult.getResponseBytes());
                    connectRouterEntity.setPrimaryDns(primaryDns);
                } else {
                    Logger2.info(TAG, "read primaryDnsResult 43215 error");
                }
                // secondaryDnsResult
                RegisterResult secondaryDnsResult = values.get(43217);
                if (secondaryDnsResult != null && 1 == secondaryDnsResult.getStatus()) {
                    int secondaryDns = ByteUtils.bytesToInt32(secondaryDnsResult.getResponseBytes());
                    connectRouterEntity.setSecondaryDns(secondaryDns);
                } else {
                    Logger2.info(TAG, "read secondaryDnsResult 43217 error");
                }
                // Server IP and Received Signal Strength
                RegisterResult connectInfoResult = values.get(35102);
                if (connectInfoResult != null && 1 == connectInfoResult.getStatus()) {
                    //server_IP
                    byte[] bytesip = new byte[4];
                    System.arraycopy(connectInfoResult.getResponseBytes(), 0, bytesip, 0, 4);
                    String serverIP = ByteUtils.bytesToSpacedHex(bytesip);
                    connectRouterEntity.setServerIP(serverIP);
                    //strengthwifi
                    byte[] bytestr = new byte[2];
                    System.arraycopy(connectInfoResult.getResponseBytes(), 4, bytestr, 0, 2);
                    short strengthwifi = ByteUtils.bytesToShort(bytestr);
                    Logger2.info(TAG, "routerStreng:" + ByteUtils.bytesToSpacedHex(bytestr));
                    Logger2.info(TAG, "routerStreng:" + strengthwifi);
                    connectRouterEntity.setStrengthwifi(strengthwifi);
                } else {
                    Logger2.info(TAG, "Init connectResult 35102 error");
                }
                Logger2.info(TAG, "managementConfigConnEntity FE:" + connectRouterEntity.toString());
                managementConfigView.readInitFeDongleResult(connectRouterEntity);

            }
        });
    }

    /**
     * Reads the mobile dongle settings: network and APN mode, four 32-byte APN text fields, the
     * parameter masks, the server IP and 4G strength. Like the other read methods, it fills
     * initManagementConfigConnEntity when present.
     */
    @Override
    public void readDongleInfo() {
        Logger2.info(TAG, "Init Dongle Data");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(43430, 2));
        requests.add(new RegisterRequest(43500, 64));
        requests.add(new RegisterRequest(30301, 2));
        requests.add(new RegisterRequest(35102, 2));
        requests.add(new RegisterRequest(35264, 1));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                ManagementConfigConnEntity dongleEntity;
                if (initManagementConfigConnEntity == null) {
                    dongleEntity = new ManagementConfigConnEntity();
                } else {
                    dongleEntity = initManagementConfigConnEntity;
                }
                // Network mode and APN mode
                RegisterResult communicationTypeResult = values.get(43430);
                if (communicationTypeResult != null && 1 == communicationTypeResult.getStatus()) {
                    //networkMode
                    byte[] bytesdevice = new byte[2];
                    // 43430 is read as 2 registers: bytes 0-1 hold the network mode and bytes 2-3
                    // the APN mode.
                    System.arraycopy(communicationTypeResult.getResponseBytes(), 0, bytesdevice, 0, 2);
                    int networkMode = ByteUtils.bytesToInt16(bytesdevice);
                    Logger2.info(TAG, "networkMode" + networkMode);
                    dongleEntity.setNetMode(networkMode);
                    //g4NetMode
                    byte[] bytesyd = new byte[2];
                    System.arraycopy(communicationTypeResult.getResponseBytes(), 2, bytesyd, 0, 2);
                    int g4NetMode = ByteUtils.bytesToInt16(bytesyd);
                    Logger2.info(TAG, "g4NetMode" + g4NetMode);
                    dongleEntity.setApnMode(g4NetMode);
                } else {
                    Logger2.info(TAG, "Init netmode 43430 error");
                }
                // APN information
                RegisterResult apnInfoResult = values.get(43500);
                if (apnInfoResult != null && 1 == apnInfoResult.getStatus()) {
                    // The 64-register block is split into four 32-byte fields at offsets 0, 32, 64
                    // and 96. readStringData decodes each as ASCII, without the garbled-text check
                    // that readData applies.
                    byte[] bytesapnpoint = new byte[32];
                    System.arraycopy(apnInfoResult.getResponseBytes(), 0, bytesapnpoint, 0, 32);
                    String simPoint = readStringData(bytesapnpoint);
                    dongleEntity.setSimPoint(simPoint);
                    byte[] bytesapnnum = new byte[32];
                    System.arraycopy(apnInfoResult.getResponseBytes(), 32, bytesapnnum, 0, 32);
                    String simNum = readStringData(bytesapnnum);
                    dongleEntity.setSimNum(simNum);
                    byte[] bytesapnaccount = new byte[32];
                    System.arraycopy(apnInfoResult.getResponseBytes(), 64, bytesapnaccount, 0, 32);
                    String simAccount = readStringData(bytesapnaccount);
                    dongleEntity.setSimAccount(simAccount);
                    byte[] bytesapnpassword = new byte[32];
                    System.arraycopy(apnInfoResult.getResponseBytes(), 96, bytesapnpassword, 0, 32);
                    String simPWD = readStringData(bytesapnpassword);
                    dongleEntity.setSimPwd(simPWD);
                } else {
                    Logger2.info(TAG, "Init apnInfo 43500 error");
                }
                //paramMask
                RegisterResult paramMaskResult = values.get(30301);
                if (paramMaskResult != null && 1 == paramMaskResult.getStatus()) {
                    //netModeMask
                    byte[] bytesdevice = new byte[2];
                    System.arraycopy(paramMaskResult.getResponseBytes(), 0, bytesdevice, 0, 2);
                    int netModeMask = ByteUtils.bytesToInt16(bytesdevice);
                    // Bit 15 of the network mask controls whether network mode is shown. In the
                    // APN mask, bit 0 shows APN mode and bit 9 shows PIN entry; for example,
                    // 0x0201 sets both.
                    boolean isShowNetworkMode = (netModeMask >> 15 & 1) != 0;
                    dongleEntity.setNetModeMask(netModeMask);
                    dongleEntity.setShowNetworkMode(isShowNetworkMode);
                    //apnModeMask
                    byte[] bytesyd = new byte[2];
                    System.arraycopy(paramMaskResult.getResponseBytes(), 2, bytesyd, 0, 2);
                    int apnModeMask = ByteUtils.bytesToInt16(bytesyd);
                    boolean isShowApnworkMode = (apnModeMask & 1) != 0;
                    boolean isShowPinNum = (apnModeMask >> 9 & 1) != 0;
                    dongleEntity.setShowApnworkMode(isShowApnworkMode);
                    dongleEntity.setShowPinNum(isShowPinNum);
                    dongleEntity.setApnModeMask(apnModeMask);
                } else {
                    Logger2.info(TAG, "Init paramMask 30301 error");
                }
                // Connected server IP
                RegisterResult connectedServerIPResult = values.get(35102);
                if (connectedServerIPResult != null && 1 == connectedServerIPResult.getStatus()) {
                    // Only two registers are read here, so the whole response is formatted instead
                    // of the first four bytes.
                    byte[] serverIP = connectedServerIPResult.getResponseBytes();
                    String serverIPString = ByteUtils.bytesToSpacedHex(serverIP);
                    dongleEntity.setServerIP(serverIPString);
                } else {
                    Logger2.info(TAG, "Init connectResult 35102 error");
                }
                // 4G signal strength
                RegisterResult dongleStrengthResult = values.get(35264);
                if (dongleStrengthResult != null && 1 == dongleStrengthResult.getStatus()) {
                    int strength4G = ByteUtils.bytesToInt16(dongleStrengthResult.getResponseBytes());
                    dongleEntity.setStrength4G(strength4G);
                } else {
                    Logger2.info(TAG, "Init dongleStrengthResult 35264 error");
                }
                Logger2.info(TAG, "managementConfigConnEntity Dongle:" + dongleEntity.toString());
                managementConfigView.readInitDongleResult(dongleEntity);
            }
        });
    }

    /**
     * Any decoding failure is swallowed and yields an empty string.
     */
    private String readStringData(byte[] responseBytes) {
        String gridCode = "";
        try {
            gridCode = new String(responseBytes, "ascii").trim();
        } catch (Exception e) {
        }
        return gridCode;
    }

    /**
     * Builds a fresh entity, not merged with initManagementConfigConnEntity, from 22 register
     * reads in one request and passes it to readDataResult. Each field is decoded only when its
     * result has status 1; failures are only logged.
     */
    @Override
    public void readManagementConfigData() {
        Logger2.info(TAG, "Init Management Data");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(35249, 1));
        requests.add(new RegisterRequest(43067, 30));
        requests.add(new RegisterRequest(43097, 1));
        requests.add(new RegisterRequest(43098, 1));
        requests.add(new RegisterRequest(37410, 1));
        requests.add(new RegisterRequest(35264, 1));
        requests.add(new RegisterRequest(35104, 1));
        requests.add(new RegisterRequest(35102, 2));
        requests.add(new RegisterRequest(30301, 1));
        requests.add(new RegisterRequest(43430, 1));
        requests.add(new RegisterRequest(30302, 1));
        requests.add(new RegisterRequest(43431, 1));
        requests.add(new RegisterRequest(42000, 1));
        requests.add(new RegisterRequest(43148, 16));
        requests.add(new RegisterRequest(43500, 16));
        requests.add(new RegisterRequest(43516, 16));
        requests.add(new RegisterRequest(43532, 16));
        requests.add(new RegisterRequest(43548, 16));
        requests.add(new RegisterRequest(43238, 16));
        requests.add(new RegisterRequest(30207, 2));
        requests.add(new RegisterRequest(30209, 2));
        requests.add(new RegisterRequest(43164, 1));
        ConnectServiceUtil.readRegister(requests,
                new CallbackDispatcher.MapListener() {
                    @Override
                    public void onMap(AbstractMap<Integer, RegisterResult> values) {
                        RegisterResult dongleStateResult = values.get(35249);
                        RegisterResult domainIPResult = values.get(43067);
                        RegisterResult domainPortResult = values.get(43097);
                        RegisterResult enctrypWayResult = values.get(43098);
                        RegisterResult dongleTypeResult = values.get(37410);
                        RegisterResult dongleStrengthResult = values.get(35264);
                        RegisterResult wiFiStrengthResult = values.get(35104);
                        RegisterResult connectResult = values.get(35102);
                        RegisterResult paramMaskResult = values.get(30301);
                        RegisterResult communicationTypeResult = values.get(43430);
                        RegisterResult apnModeMaskResult = values.get(30302);
                        RegisterResult apnModeResult = values.get(43431);
                        RegisterResult gridCodeResult = values.get(42000);
                        RegisterResult connectWiFiSSIDResult = values.get(43148);
                        RegisterResult simPointResult = values.get(43500);
                        RegisterResult simInfoResult = values.get(43516);
                        RegisterResult simAccountResult = values.get(43532);
                        RegisterResult simPwdResult = values.get(43548);
                        RegisterResult routerResult = values.get(43238);
                        RegisterResult isChildDeviceExistResult = values.get(30209);
                        RegisterResult wifiEncryptionResult = values.get(43164);
                        ManagementConfigConnEntity managementConfigConnEntity = new ManagementConfigConnEntity();
                        // Dongle Status
                        if (dongleStateResult != null && dongleStateResult.getStatus() == 1) {
                            // getResponseBytes is dereferenced only after the status check has
                            // passed.
                            Logger2.info(TAG, "result1" + dongleStateResult.getResponseBytes().length);
                            int dongleState = ByteUtils.bytesToInt16(dongleStateResult.getResponseBytes());
                            managementConfigConnEntity.setDongleState(dongleState);
                        } else {
                            Logger2.info(TAG, "Init dongle_state Data failed!");
                        }
                        //Control Centre Address
                        if (domainIPResult != null && domainIPResult.getStatus() == 1) {
                            String domainIP = new String(domainIPResult.getResponseBytes(), Charset.forName("UTF-8"));
                            managementConfigConnEntity.setDomainIP(domainIP.trim());
                        } else {
                            Logger2.info(TAG, "Init domainIP Data failed!");
                        }
                        //domain_port
                        if (domainPortResult != null && domainPortResult.getStatus() == 1) {
                            int port = ByteUtils.bytesToInt16(domainPortResult.getResponseBytes());
                            managementConfigConnEntity.setDomainPort(port);
                        } else {
                            Logger2.info(TAG, "Init domain_port Data failed!");
                        }
                        //envrypt_Way
                        if (enctrypWayResult != null && enctrypWayResult.getStatus() == 1) {
                            int enctrypWay = ByteUtils.bytesToInt16(enctrypWayResult.getResponseBytes());
                            managementConfigConnEntity.setEnvryptWay(enctrypWay);
                        } else {
                            Logger2.info(TAG, "Init envrypt_Way Data failed!");
                        }
                        //dongle_type
                        if (dongleTypeResult != null && dongleTypeResult.getStatus() == 1) {
                            int dongleType = ByteUtils.bytesToInt16(dongleTypeResult.getResponseBytes());
                            managementConfigConnEntity.setDongleType(dongleType);
                        } else {
                            Logger2.info(TAG, "Init dongle_type Data failed!");
                        }
                        //strength_4G(4G Signal Strength)
                        if (dongleStrengthResult != null && dongleStrengthResult.getStatus() == 1) {
                            int strength4G = ByteUtils.bytesToInt16(dongleStrengthResult.getResponseBytes());
                            managementConfigConnEntity.setStrength4G(strength4G);
                        } else {
                            Logger2.info(TAG, "Init strength_4G Data failed!");
                        }
                        //strength_wifi(WiFi Signal Strength)
                        if (wiFiStrengthResult != null && wiFiStrengthResult.getStatus() == 1) {
                            short strengthWiFi = ByteUtils.bytesToShort(wiFiStrengthResult.getResponseBytes());
                            managementConfigConnEntity.setStrengthwifi(strengthWiFi);
                        } else {
                            Logger2.info(TAG, "Init strength_wifi Data failed!");
                        }
                        //server_IP
                        if (connectResult != null && connectResult.getStatus() == 1) {
                            String serverIP = ByteUtils.bytesToSpacedHex(connectResult.getResponseBytes()).trim();
                            managementConfigConnEntity.setServerIP(serverIP);
                        } else {
                            Logger2.info(TAG, "Init server_IP Data failed!");
                        }
                        //netMode_Mask
                        if (paramMaskResult != null && paramMaskResult.getStatus() == 1) {
                            int netModeMask = ByteUtils.bytesToInt16(paramMaskResult.getResponseBytes());
                            boolean isShowNetworkMode = netModeMask >> 15 > 0;
                            managementConfigConnEntity.setNetModeMask(netModeMask);
                            managementConfigConnEntity.setShowNetworkMode(isShowNetworkMode);
                        } else {
                            Logger2.info(TAG, "Init netMode_Mask Data failed!");
                        }
                        //networkMode
                        if (communicationTypeResult != null && communicationTypeResult.getStatus() == 1) {
                            int networkModeMask = ByteUtils.bytesToInt16(communicationTypeResult.getResponseBytes());
                            managementConfigConnEntity.setNetMode(networkModeMask);
                        } else {
                            Logger2.info(TAG, "Init networkMode Data failed!");
                        }
                        //apnMode_Mask
                        if (apnModeMaskResult != null && apnModeMaskResult.getStatus() == 1) {
                            int apnModeMask = ByteUtils.bytesToInt16(apnModeMaskResult.getResponseBytes());
                            boolean isShowApnworkMode = (apnModeMask & 1) != 0;
                            boolean isShowPinNum = (apnModeMask >> 9 & 1) != 0;
                            managementConfigConnEntity.setShowApnworkMode(isShowApnworkMode);
                            managementConfigConnEntity.setShowPinNum(isShowPinNum);
                            managementConfigConnEntity.setApnModeMask(apnModeMask);
                        } else {
                            Logger2.info(TAG, "Init apnMode_Mask Data failed!");
                        }
                        //apnworkMode
                        if (apnModeResult != null && apnModeResult.getStatus() == 1) {
                            int apnworkMode = ByteUtils.bytesToInt16(apnModeResult.getResponseBytes());
                            managementConfigConnEntity.setApnMode(apnworkMode);
                        } else {
                            Logger2.info(TAG, "Init apnworkMode Data failed!");
                        }
                        //grid_code
                        if (gridCodeResult != null && gridCodeResult.getStatus() == 1) {
                            int gridCode = ByteUtils.bytesToInt16(gridCodeResult.getResponseBytes());
                            managementConfigConnEntity.setGridCode(gridCode);
                        } else {
                            Logger2.info(TAG, "Init grid_code Data failed!");
                        }
                        //currentSSID
                        if (connectWiFiSSIDResult != null && connectWiFiSSIDResult.getStatus() == 1) {
                            String currentSSID = new String(connectWiFiSSIDResult.getResponseBytes(), Charset.forName("UTF-8"));
                            managementConfigConnEntity.setCurrentSsid(currentSSID.trim());
                        } else {
                            Logger2.info(TAG, "Init currentSSID Data failed!");
                        }
                        //simPoint
                        if (simPointResult != null && simPointResult.getStatus() == 1) {
                            byte[] bytes = simPointResult.getResponseBytes();
                            // A valueType other than GET_TYPE_INTERGER decodes each SIM field here
                            // as trimmed ASCII text.
                            String simPoint = readData(43500, bytes, 0);
                            managementConfigConnEntity.setSimPoint(simPoint);
                        } else {
                            Logger2.info(TAG, "Init simPoint Data failed!");
                        }
                        //simNum
                        if (simInfoResult != null && simInfoResult.getStatus() == 1) {
                            byte[] bytes = simInfoResult.getResponseBytes();
                            String simNum = readData(43516, bytes, 0);
                            managementConfigConnEntity.setSimNum(simNum);
                        } else {
                            Logger2.info(TAG, "Init simNum Data failed!");
                        }
                        //simAccount
                        if (simAccountResult != null && simAccountResult.getStatus() == 1) {
                            byte[] bytes = simAccountResult.getResponseBytes();
                            String simAccount = readData(43532, bytes, 0);
                            managementConfigConnEntity.setSimAccount(simAccount);
                        } else {
                            Logger2.info(TAG, "Init simAccount Data failed!");
                        }
                        //simPwd
                        if (simPwdResult != null && simPwdResult.getStatus() == 1) {
                            byte[] bytes = simPwdResult.getResponseBytes();
                            String simPwd = readData(43548, bytes, 0);
                            managementConfigConnEntity.setSimPwd(simPwd);
                        } else {
                            Logger2.info(TAG, "Init simPwd Data failed!");
                        }
                        //isChildDeviceExist
                        if (null != isChildDeviceExistResult && isChildDeviceExistResult.getStatus() == 1) {
                            // Same bit layout as in readInitInfo, except that FE bit 12 is not
                            // read here.
                            int isChildDeviceExist = ByteUtils.bytesToInt32(isChildDeviceExistResult.getResponseBytes());
                            Logger2.info(TAG, "isChildDeviceExist" + isChildDeviceExist);
                            boolean isWifiExist = (isChildDeviceExist >> 9 & 1) != 0;
                            boolean isGPRSExist = (isChildDeviceExist >> 11 & 1) != 0;
                            boolean is4GExist = (isChildDeviceExist >> 10 & 1) != 0;
                            managementConfigConnEntity.setFourGExist(is4GExist);
                            managementConfigConnEntity.setGPRSExist(isGPRSExist);
                            managementConfigConnEntity.setWifiExist(isWifiExist);
                        } else {
                            Logger2.info(TAG, "Init isChildDeviceExist Data failed!");
                        }
                        if (routerResult != null && routerResult.getStatus() == 1) {
                            // Also updates the shared inverterSSID, which the reconnect loop
                            // depends on.
                            inverterSSID = new String(routerResult.getResponseBytes(), Charset.forName("UTF-8"));
                            inverterSSID = inverterSSID.trim();
                            managementConfigConnEntity.setInverterSSID(inverterSSID);
                        } else {
                            Logger2.info(TAG, "Init inverterSSID Data failed!");
                        }
                        if (wifiEncryptionResult != null && wifiEncryptionResult.getStatus() == 1) {
                            short encryptionNumber = ByteUtils.bytesToShort(wifiEncryptionResult.getResponseBytes());
                            managementConfigConnEntity.setWifiEncryption(encryptionNumber);
                            Logger2.info(TAG, "wifiEncryption = [" + encryptionNumber + "]");
                        } else {
                            Logger2.info(TAG, "Init wifiEncryption Data failed!");
                        }
                        Logger2.info(TAG, managementConfigConnEntity.toString());
                        managementConfigView.readDataResult(managementConfigConnEntity);
                    }
                });
    }

    /**
     * valueType 1 gives the 16-bit value as decimal text; any other value gives trimmed ASCII. For
     * the four SIM text addresses, any character outside isMessyCode's allowed set turns the value
     * into an empty string, while a decoding exception gives null. Example: "cmnet" passes
     * unchanged, while "my apn" becomes "" because of the space.
     */
    private String readData(int adress, byte[] bytes, int valueType) {
        String gridCode = null;
        try {
            if (GET_TYPE_INTERGER == valueType) {
                gridCode = Integer.toString(ByteUtils.bytesToInt16(bytes));
            } else {
                gridCode = new String(bytes, "ascii").trim();
            }
            if (adress == 43500
                    || adress == 43516
                    || adress == 43532
                    || adress == 43548) {
                if (isMessyCode(gridCode)) {
                    gridCode = "";
                }
            }
        } catch (Exception e) {
            gridCode = null;
        }
        return gridCode;
    }

    /**
     * Returns true as soon as one character is not an ASCII letter, a digit or one of the listed
     * punctuation marks; space, comma and backslash count as foreign. An empty string returns
     * false. A null argument throws NullPointerException from toCharArray, which readData's catch
     * turns into null.
     */
    public static boolean isMessyCode(String str) {
        Logger2.info("Sim4GConfig", "isMessyCode :" + str);
        for (char c : str.toCharArray()) {
            Pattern p = Pattern
                    .compile("([a-zA-Z0-9]|[~!@#$%^&*()_+=./\\;':\"{}?><\\[\\]\\-])+");
            Matcher m = p.matcher(String.valueOf(c));
            if (m.matches()) {
                continue;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * A country name from the ImportCache entity key takes precedence over urlDomain, and null or
     * empty input yields "". Otherwise the first substring match wins. A fixed Unicode name or
     * R.string.zhongguo selects the Cn domain getter. When isAarVersion is false, Australia,
     * Brazil and United States names select their own getters. Everything else falls to the Intl
     * getter (isAarVersion true) or the Eu getter.
     */
    @Override
    public String recommendIP(Context context, String urlDomain) {
        String domain = "";
        ImportCache importCache = ImportCache.getInstance();
        String countyName = null;
        if (importCache != null && importCache.getEntity() != null) {
            countyName = importCache.getEntityKey();
        }
        if (countyName != null) {
            urlDomain = countyName;
        }
        if (urlDomain == null || urlDomain.equals("")) {
            domain = "";
        } else if (SolarApplication.isAarVersion) {
            if (urlDomain.indexOf("\u4e2d\u56fd") != -1
                    || urlDomain.indexOf(context.getString(R.string.zhongguo)) != -1) {
                domain = ServerConfig.getCnNetecoDomainName();
            } else {
                domain = ServerConfig.getIntlFusionSolarDomainName();
            }
        } else {
            if (urlDomain.indexOf("\u4e2d\u56fd") != -1
                    || urlDomain.indexOf(context.getString(R.string.zhongguo)) != -1) {
                domain = ServerConfig.getCnNetecoDomainName();
            } else if (urlDomain.indexOf("Australia") != -1
                    || urlDomain.indexOf(context.getString(R.string.aodaliya)) != -1) {
                domain = ServerConfig.getAuNetecoDomainName();
            } else if (urlDomain.indexOf("Brazil") != -1
                    || urlDomain.indexOf(context.getString(R.string.baxi)) != -1) {
                domain = ServerConfig.getBrNetecoDomainName();
            } else if (urlDomain.indexOf("United States") != -1
                    || urlDomain.indexOf("\u7f8e\u56fd") != -1) {
                domain = ServerConfig.getLocusDomainName();
            } else {
                domain = ServerConfig.getEuNetecoDomainName();
            }
        }
        return domain;
    }

    /**
     * Looks up the grid standard by id. On a hit the result is label + "-" + name, so label X and
     * name Y give "X-Y". On a miss nothing changes, and the previous value is returned, which is
     * null if none was ever set.
     */
    @Override
    public String setCountryEleCode(int eleCode) {
        powerGridCode = AppDatabaseImpl.getInstance().queryWorldById(eleCode);
        if (powerGridCode != null) {
            String code = SolarUtils.getStationLabel(powerGridCode);
            gridcode = code + "-" + powerGridCode.getName();
        }
        return gridcode;
    }

    /**
     * Fetches the scan result file through uploadFile and parses getRequestBytes of the result
     * with resolveRouter. A null result or an empty byte array is reported as a list error.
     */
    @Override
    public void readWifiList() {
        ConnectServiceUtil.uploadFile(98, null, 5, new CallbackDispatcher.ValueListener() {
            @Override
            public void onValue(RegisterResult result) {
                if (null != result) {
                    byte[] originByte = result.getRequestBytes();
                    Logger2.info(TAG, "originByte" + originByte.length);
                    if (0 == originByte.length) {
                        managementConfigView.onWifiListError();
                    } else {
                        List<RouterWifi> list = resolveRouter(originByte);
                        managementConfigView.onWifiListSuccess(list);
                    }
                } else {
                    managementConfigView.onWifiListError();
                }
            }
        });
    }
    /**
     * Re-reads the PIN check register with no delay between reads until it returns 0, then reads
     * the SIM card state. A failed read stops the loop with only a log entry.
     */
    @Override
    public void readPINCheckStatus() {
        Logger2.info(TAG, "readPINCheckTimes");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35266, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult getPINCheckStatusResult = values.get(35266);
                if (getPINCheckStatusResult != null && getPINCheckStatusResult.getStatus() == 1) {
                    int status = ByteUtils.bytesToInt16(getPINCheckStatusResult.getResponseBytes());
                    // Read the SIM card state once the check is done, otherwise poll again
                    if (status == 0) {
                        readSIMCardStatus();
                    } else {
                        readPINCheckStatus();
                    }
                } else {
                    Logger2.info(TAG, "readPINCheckTimes fail!");
                }
            }
        });
    }

    /**
     * Writes the server settings (optional device type, encryption, domain, port). When
     * isSettingWiFi is true it also writes the router SSID, Wi-Fi mode and password, plus two
     * registers set to 1. A write counts as done when its result carries response bytes.
     */
    @Override
    public void writeWifiConfig(ManagementConfigConnEntity managementConfigConnEntity, final boolean isSettingWiFi) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        int devType = managementConfigConnEntity.getProtocolType();
        int encrypt = managementConfigConnEntity.getEnCrpt();
        Logger2.info(TAG, "enCrpt!!!" + encrypt);
        // The domain field length comes from RegisterAddress's remote server entry.
        int domainLength = RegisterAddress.getInstance().getRemoteServer().getMaxValue();
        String domainIP = managementConfigConnEntity.getDomainIP();
        int domainPort = managementConfigConnEntity.getDomainPort();
        // Integer.MIN_VALUE from getProtocolType means there is no device type to write, so 43066
        // is left out of both the request and the checks.
        if (devType != Integer.MIN_VALUE) {
            requests.add(new RegisterRequest(43066,
                    1, devType));
        }
        requests.add(new RegisterRequest(43098, 1, encrypt));
        requests.add(new RegisterRequest(43067, domainLength,
                domainIP));
        requests.add(new RegisterRequest(43097, 1, domainPort));
        Logger2.info(TAG, "domainPort" + domainPort + "domainIP" + domainIP + "enCrpt" + encrypt);
        if (isSettingWiFi) {
            String wifiName = managementConfigConnEntity.getCurrentSsid();
            String wifiPassWord = managementConfigConnEntity.getManagConfigWifiPassWord();
            int wifiMode = managementConfigConnEntity.getEncrypt();
            requests.add(new RegisterRequest(43148, 16, wifiName));
            requests.add(new RegisterRequest(43164, 1, wifiMode));
            requests.add(new RegisterRequest(43165, 32, wifiPassWord));
            // These two registers are written as 1 together with the Wi-Fi settings and are
            // checked with them below.
            requests.add(new RegisterRequest(43147, 1, 1));
            requests.add(new RegisterRequest(43197, 1, 1));
        }
        ConnectServiceUtil.writeRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult devTypeResult = values.get(43066);
                if (devType != Integer.MIN_VALUE) {
                    if (devTypeResult == null) {
                        managementConfigView.onManagementConfigSendResult(false, isSettingWiFi);
                        return;
                    }
                    if (devTypeResult.getResponseBytes() == null) {
                        managementConfigView.onManagementConfigSendResult(false, isSettingWiFi);
                        return;
                    }
                }
                // The management outcome is reported before the Wi-Fi writes are checked. With
                // isSettingWiFi, the view may first get true from onManagementConfigSendResult and
                // then false from onWifiConfigSendResult.
                ArrayList<Integer> list = new ArrayList<>();
                list.add(43098);
                list.add(43067);
                list.add(43097);
                // The first missing or empty result ends the check with failure; later ids are not
                // examined.
                for (Integer id : list) {
                    RegisterResult result = values.get(id);
                    if (result == null) {
                        managementConfigView.onManagementConfigSendResult(false, isSettingWiFi);
                        return;
                    }
                    if (result.getResponseBytes() == null) {
                        managementConfigView.onManagementConfigSendResult(false, isSettingWiFi);
                        return;
                    }
                }
                managementConfigView.onManagementConfigSendResult(true, isSettingWiFi);
                if (!isSettingWiFi) {
                    return;
                }
                ArrayList<Integer> wifiIds = new ArrayList<>();
                wifiIds.add(43148);
                wifiIds.add(43164);
                wifiIds.add(43165);
                wifiIds.add(43147);
                wifiIds.add(43197);
                for (Integer id : wifiIds) {
                    RegisterResult result = values.get(id);
                    if (result == null) {
                        managementConfigView.onWifiConfigSendResult(false);
                        return;
                    }
                    if (result.getResponseBytes() == null) {
                        managementConfigView.onWifiConfigSendResult(false);
                        return;
                    }
                }
                managementConfigView.onWifiConfigSendResult(true);

            }
        });
    }

    /**
     * Writes the DHCP mode and, unless DHCP is on (value 1), the static address block, then the
     * same server settings as writeWifiConfig. On overall success, dongle polling starts 1 s later
     * through CHECK_FE_DONGLE_STATUS.
     */
    @Override
    public void writeFeDongleConfig(ManagementConfigConnEntity managementConfigConnEntity) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(43208, 1, managementConfigConnEntity.getDhcpStatus()));
        Logger2.info(TAG, "writeFeDongleConfig dhcpStatus = " +managementConfigConnEntity.getDhcpStatus());
        if(managementConfigConnEntity.getDhcpStatus()!=1){
            // Three ints become 12 bytes for six registers from 43209 (address, mask, gateway).
            // The two DNS ints become 8 bytes for four registers from 43215.
            ByteBuilder ipAddressBuilder = new ByteBuilder();
            ipAddressBuilder.append(ByteUtils.intToBytes(managementConfigConnEntity.getIpAddress()));
            ipAddressBuilder.append(ByteUtils.intToBytes(managementConfigConnEntity.getSubnetMask()));
            ipAddressBuilder.append(ByteUtils.intToBytes(managementConfigConnEntity.getGatewayAddress()));
            requests.add(new RegisterRequest(43209, 2 * 3, ipAddressBuilder.toByteArray()));

            ByteBuilder dnsAddressBuilder = new ByteBuilder();
            dnsAddressBuilder.append(ByteUtils.intToBytes(managementConfigConnEntity.getPrimaryDns()));
            dnsAddressBuilder.append(ByteUtils.intToBytes(managementConfigConnEntity.getSecondaryDns()));
            requests.add(new RegisterRequest(43215, 2 * 2, dnsAddressBuilder.toByteArray()));
        }
        // Device type
        int devType = managementConfigConnEntity.getProtocolType();
        // Encryption type
        int encrypt = managementConfigConnEntity.getEnCrpt();
        Logger2.info(TAG, "writeFeDongleConfig enCrpt"+encrypt);
        int domainLength = RegisterAddress.getInstance().getRemoteServer().getMaxValue();
        String domainIP = managementConfigConnEntity.getDomainIP();
        int domainPort = managementConfigConnEntity.getDomainPort();
        if (devType != Integer.MIN_VALUE) {
            requests.add(new RegisterRequest(43066, 1, devType));
        }
        requests.add(new RegisterRequest(43098, 1, encrypt));
        requests.add(new RegisterRequest(43067, domainLength, domainIP));
        requests.add(new RegisterRequest(43097, 1, domainPort));
        Logger2.info(TAG, "writeFeDongleConfig domainPort" + domainPort + "domainIP" + domainIP + "enCrpt" + encrypt);
        ConnectServiceUtil.writeRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                // Every result in the map is judged by SolarUtils.checkResultsAllOk, with an empty
                // id list passed as its second argument.
                boolean isAllWriterSuccess = SolarUtils.checkResultsAllOk(values, new ArrayList<Integer>());
                Logger2.info(TAG, "writeFeDongleConfig isAllWriterSuccess = " + isAllWriterSuccess);
                managementConfigView.onFeDongeConfigSendResult(isAllWriterSuccess);
                if (isAllWriterSuccess) {
                    // checkCount is not reset here; the poll resets it itself whenever it ends
                    // with success or failure.
                    mHandler.sendEmptyMessageDelayed(CHECK_FE_DONGLE_STATUS, 1000);
                }
            }
        });

    }

    /**
     * Starts the reconnect chain. It marks the link as trusted, clears isReconnWifi, stores false
     * under allow_reconnect and stops LinkMonitor. After delayTimeReconnectWiFi it posts the first
     * RECONNECTED_WIFI round.
     */
    @Override
    public void startReconnect() {
        Logger2.info(TAG, "Relink routerReconnect start...");
        DeviceConfig.setTrustedFlag(true);
        isReconnWifi = false;
        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", Boolean.FALSE);
        LinkMonitor.getInstance().stop();
        mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_WIFI, delayTimeReconnectWiFi);
    }

    /**
     * Waits delayTimeCheckRoute (10 s by default) before the route read that starts the
     * route-then-management sequence.
     */
    @Override
    public void checkManagementStatus() {
        mReconnectedHandler.sendEmptyMessageDelayed(CHECK_ROUTE, delayTimeCheckRoute);
    }

    /**
     * Schedules OVER_TIME 20 s out on the Timer thread; sending it through mHandler moves the
     * handling onto the handler's looper. Each call adds another task to the existing Timer if
     * there is one.
     */
    private void checkSearchOutTime() {
        if (mCheckSearchTimer == null) {
            mCheckSearchTimer = new Timer();
        }
        mCheckSearchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger2.info(TAG, "checkOutTime  TimeOut");
                mHandler.sendEmptyMessage(OVER_TIME);
            }
        }, 20000L);
    }

    private void stopSearchTimer() {
        if (mCheckSearchTimer != null) {
            mCheckSearchTimer.cancel();
            // Setting the field to null lets checkSearchOutTime create a new Timer next time,
            // because a cancelled Timer rejects new tasks with IllegalStateException.
            mCheckSearchTimer = null;
        }
    }

    /**
     * Writes 0 to 45026 to start a scan on the device. If the write is accepted, it arms the 20 s
     * timeout and polls the scan status every 3 s. A rejected write is only logged, so the view
     * hears nothing.
     */
    @Override
    public void startScanWifi() {
        Logger2.info(TAG, "startScanWifi()");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(45026, 1, 0));
        ConnectServiceUtil.writeRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult scanWiFiSwichResult = values.get(45026);
                if (scanWiFiSwichResult == null || scanWiFiSwichResult.getResponseBytes() == null) {
                    Logger2.info(TAG, "Failed to start scanning wifi\uFF01");
                } else {
                    checkSearchOutTime();
                    mHandler.sendEmptyMessageDelayed(CHECK_TIME, DELAY_3_SECONDS);
                }
            }
        });
    }

    /**
     * Status 0 means the scan has finished: polling stops, the timeout is cancelled and the list
     * is fetched. Any other value, or a missing result, retries in 3 s until OVER_TIME removes the
     * loop.
     */
    @Override
    public void checkScanWifiStatus() {
        Logger2.info(TAG, "checkScanWifiComp");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(35105, 1));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                int wifiListStatus;
                RegisterResult checkScanWiFiStatusResult = values.get(35105);
                if (checkScanWiFiStatusResult == null) {
                    Logger2.info(TAG, "checkScanWifiComp fail!");
                    mHandler.sendEmptyMessageDelayed(CHECK_TIME, DELAY_3_SECONDS);
                } else {
                    wifiListStatus = ByteUtils.bytesToInt16(checkScanWiFiStatusResult
                            .getResponseBytes());
                    Logger2.info(TAG, "checkScanWifiStatus" + wifiListStatus);
                    if (wifiListStatus == 0) {
                        Logger2.info(TAG, "checkScanWifiStatus" + wifiListStatus);
                        mHandler.removeMessages(CHECK_TIME);
                        // The timeout is cancelled before the list fetch, so OVER_TIME cannot
                        // report an error after a scan that finished.
                        stopSearchTimer();
                        readWifiList();
                    } else {
                        mHandler.sendEmptyMessageDelayed(CHECK_TIME, DELAY_3_SECONDS);
                    }
                }
            }
        });
    }

    /**
     * Starts base-station polling with the current reCheckBaseNum, which is 0 unless an earlier
     * series was cut off.
     */
    @Override
    public void startCheckBaseStation() {
        checkBaseStation();
    }

    /**
     * Reads the status register once per call. Values 3 to 6 count as reachable and lead on to
     * management polling; other values retry every 3 s up to the limit.
     */
    private void checkBaseStation() {
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35249, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult registerResult = values.get(35249);
                if (registerResult != null && registerResult.getStatus() == 1) {
                    int state = ByteUtils.bytesToInt16(registerResult.getResponseBytes());
                    // states 3 to 6 mean the base station is reachable
                    if (state >= 3 && 6 >= state) {
                        reCheckBaseNum = 0;
                        managementConfigView.onCheckBaseStationOk();
                        // On success, management polling starts after delayTimeCheckManagement.
                        mReconnectedHandler.sendEmptyMessageDelayed(CHECK_MANAGEMENT, delayTimeCheckManagement);
                    } else {
                        // At the limit, reCheckBaseNum is reset and the last state read is passed
                        // to the view.
                        if (reCheckBaseNum < 15) {
                            // Trace from a count of 0: reads happen for counts 0 to 15, so up to
                            // 16 reads 3 s apart, and an out-of-range state on the 16th read is
                            // reported to the view.
                            mReconnectedHandler.sendEmptyMessageDelayed(CHECK_BASE_STATION, DELAY_3_SECONDS);
                        } else {
                            reCheckBaseNum = 0;
                            managementConfigView.onCheckBaseStationError(state);
                        }
                    }
                } else {
                    Logger2.info(TAG, "read 35249 fail!");
                }
            }
        });
    }

    /**
     * Reads the number of PIN attempts left and passes it to the view in a new entity; a failed
     * read only logs.
     */
    @Override
    public void readPINInputTimes() {
        Logger2.info(TAG, "readPINInputTimes");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35265, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult pinRemainTimesResult = values.get(35265);
                if (pinRemainTimesResult != null && pinRemainTimesResult.getStatus() == 1) {
                    int pinRemainTimes = ByteUtils.bytesToInt16(pinRemainTimesResult.getResponseBytes());
                    ManagementConfigConnEntity managementConfigConnEntity = new ManagementConfigConnEntity();
                    managementConfigConnEntity.setReadPINInputTimes(pinRemainTimes);
                    managementConfigView.judgePINInputTimes(managementConfigConnEntity);
                } else {
                    Logger2.info(TAG, "readPINInputTimes fail!");
                }
            }
        });
    }

    /**
     * Reads the same status register that checkBaseStation polls and passes it to setPINStatus in
     * a new entity.
     */
    public void readSIMCardStatus() {
        Logger2.info(TAG, "readSIMCardStatus");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35249, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult simCardStatusResult = values.get(35249);
                if (simCardStatusResult != null && simCardStatusResult.getStatus() == 1) {
                    int simCardStatus = ByteUtils.bytesToInt16(simCardStatusResult.getResponseBytes());
                    ManagementConfigConnEntity managementConfigConnEntity = new ManagementConfigConnEntity();
                    managementConfigConnEntity.setReadSimCardStatus(simCardStatus);
                    managementConfigView.setPINStatus(managementConfigConnEntity);
                } else {
                    Logger2.info(TAG, "readSIMCardStatus fail!");
                }
            }
        });
    }

    /**
     * WIFI List Resolve
     *
     * @param resultData raw WiFi list file content
     * @return the WiFi entries that have a name
     */
    public List<RouterWifi> resolveRouter(byte[] resultData) {
        // Save the list of available WIFI
        List<RouterWifi> routerWifiList = new ArrayList<>();
        // The first four bytes are the version information of the file.
        int offSet = 0;
        // offSet is advanced inside the argument list. Arguments evaluate left to right, so the
        // start is 0 and (offSet += 4) gives the end 4. This copies bytes 0-3 and leaves offSet at
        // 4.
        String version = new String(Arrays.copyOfRange(resultData, offSet,
                (offSet += 4)), Charset.defaultCharset());
        // The next two bytes are the number of WiFi entries.
        short wlanNum = ByteUtils.bytesToShort(CommonUtils
                .reverseBytes(Arrays.copyOfRange(resultData, offSet,
                        (offSet += 2))));
        // The 2-byte count is byte-reversed before conversion, and every length field below gets
        // the same reversal. A count that decodes as a negative short skips the loop and returns
        // an empty list.
        Logger2.info(TAG,"router version : " + version +", wifiNum : " + wlanNum);
        // Each entry consists of length-prefixed fields.
        for (int i = 0; i < wlanNum; i++) {
            // WIFI name. String Format
            String name = "";

            // Length of the WiFi name
            short wifiNameLen = ByteUtils.bytesToShort(CommonUtils
                    .reverseBytes(Arrays.copyOfRange(resultData,
                            (offSet += 2), (offSet += 2))));
            // Each length field has two skipped bytes before it: (offSet += 2), (offSet += 2)
            // copies from offSet+2 to offSet+4. Trace for the first entry: bytes 6-7 are skipped,
            // the length is at 8-9, and the name starts at byte 10.
            if (wifiNameLen > 0) {
                // WiFi name content
                name = new String(Arrays.copyOfRange(resultData, offSet,
                        (offSet + wifiNameLen)),
                        Charset.forName("UTF-8"));
            }
            // offSet moves by the decoded length in every case, including 0.
            offSet += wifiNameLen;
            // Read the physical address length of the route.
            short dataLen = ByteUtils.bytesToShort(CommonUtils.reverseBytes(Arrays.copyOfRange(resultData,
                    (offSet += 2), (offSet += 2))));
            String bssidString = "";
            // After obtaining the MAC length, obtain the MAC address.
            if (dataLen > 0) {
                bssidString = new String(Arrays.copyOfRange(resultData, offSet, (offSet + dataLen)), Charset.forName("UTF-8"));
            }
            offSet += dataLen;

            // Length of the encryption parameter
            short authLen = ByteUtils.bytesToShort(CommonUtils
                    .reverseBytes(Arrays.copyOfRange(resultData,
                            (offSet += 2), (offSet += 2))));
            // Encryption parameter; defaults to no encryption when absent
            EncryptionType encryption = EncryptionType.NO_ENCRYPTION;
            // The auth bytes are reversed, read as a 32-bit int and mapped by
            // EncryptionType.fromCode; authLen is expected to cover that 4-byte code.
            if (authLen > 0) {
                int auth = ByteUtils
                        .bytesToInt32(CommonUtils
                                .reverseBytes(Arrays.copyOfRange(resultData,
                                        offSet, (offSet + authLen))));
                encryption = EncryptionType.fromCode(auth);
            }
            offSet += authLen;

            // Signal strength
            byte strength = resultData[offSet + 4];
            // Strength and channel are each one byte stored after four skipped bytes, hence index
            // offSet + 4 followed by a 5-byte step. copyOfRange pads with zeros past the end, but
            // this direct index throws ArrayIndexOutOfBoundsException on a truncated buffer.
            offSet += 5;

            // Channel
            byte channel = resultData[offSet + 4];
            offSet += 5;
            // Only entries with a name are stored in the list.
            if (!"".equals(name)) {
                // Entries with an empty name are still parsed, so the offset stays correct, but
                // they are not returned.
                RouterWifi routerWifi = new RouterWifi(name, bssidString,
                        encryption, strength, channel);
                routerWifiList.add(routerWifi);
            }
        }
        return routerWifiList;
    }

    /**
     * Generic single write. Success here means status 1, whereas writeWifiConfig only checks for
     * response bytes.
     */
    @Override
    public void sendData(final int address, String data, int addressLength) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(address, addressLength, data));
        ConnectServiceUtil.writeRegister(requests,
                new CallbackDispatcher.MapListener() {
                    @Override
                    public void onMap(AbstractMap<Integer, RegisterResult> values) {
                        RegisterResult result = values.get(address);
                        if (result != null && result.getStatus() == 1) {
                            managementConfigView.setValueResult(true, address);
                            Logger2.info(TAG, "send " + address + " success\uFF01");
                        } else {
                            managementConfigView.setValueResult(false, address);
                            Logger2.info(TAG, "send " + address + " failure\uFF01");
                        }
                    }
                });
    }

    /**
     * Same flow as sendData, but reports through setPINValueResult.
     */
    @Override
    public void sendPINData(final int address, String data, int addressLength) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(address, addressLength, data));
        ConnectServiceUtil.writeRegister(requests,
                new CallbackDispatcher.MapListener() {
                    @Override
                    public void onMap(AbstractMap<Integer, RegisterResult> values) {
                        RegisterResult result = values.get(address);
                        if (result != null && result.getStatus() == 1) {
                            managementConfigView.setPINValueResult(true, address);
                            Logger2.info(TAG, "send " + address + " success\uFF01");
                        } else {
                            managementConfigView.setPINValueResult(false, address);
                            Logger2.info(TAG, "send " + address + " failure\uFF01");
                        }
                    }
                });
    }

    /**
     * Always writes register 43431. The address argument is used only to look up the result and to
     * tell the view which field was sent.
     */
    @Override
    public void sendAPNModeValue(final int address, int value) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(43431, 1, value));
        ConnectServiceUtil.writeRegister(requests,
                new CallbackDispatcher.MapListener() {
                    @Override
                    public void onMap(AbstractMap<Integer, RegisterResult> values) {
                        RegisterResult result = values.get(address);
                        if (result != null && result.getStatus() == 1) {
                            managementConfigView.setValueResult(true, address);
                            Logger2.info(TAG, "send " + address + " success\uFF01");
                        } else {
                            managementConfigView.setValueResult(false, address);
                            Logger2.info(TAG, "send " + address + " failure\uFF01");
                        }
                    }
                });
    }

    /**
     * Always writes register 43430. As in sendAPNModeValue, address only selects the result and
     * labels the report.
     */
    @Override
    public void sendNetModeValue(final int address, int value) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(43430, 1, value));
        ConnectServiceUtil.writeRegister(requests,
                new CallbackDispatcher.MapListener() {
                    @Override
                    public void onMap(AbstractMap<Integer, RegisterResult> values) {
                        RegisterResult result = values.get(address);
                        if (result != null && result.getStatus() == 1) {
                            managementConfigView.setValueResult(true, address);
                            Logger2.info(TAG, "send " + address + " success\uFF01");
                        } else {
                            managementConfigView.setValueResult(false, address);
                            Logger2.info(TAG, "send " + address + " failure\uFF01");
                        }
                    }
                });
    }

    /**
     * Writes an empty string into the 30-register domain field. Only a failure is logged, and
     * nothing is reported to the view.
     */
    @Override
    public void sendFieldName() {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        String data = "";
        requests.add(new RegisterRequest(43067, 30, data));
        ConnectServiceUtil.writeRegister(requests, new DomainNameCheckCallback());
    }

    /**
     * Declared static, so the callback holds no reference to the presenter.
     */
    private static class DomainNameCheckCallback implements CallbackDispatcher.MapListener {
        @Override
        public void onMap(AbstractMap<Integer, RegisterResult> values) {
            RegisterResult writeDomainNameResult = values.get(43067);
            if (writeDomainNameResult == null || writeDomainNameResult.getResponseBytes() == null) {
                Logger2.info(TAG, "Empty domain name failed to be delivered\uFF01");
            }
        }
    }

    /**
     * Reads Wi-Fi strength, IP, mask, gateway and MAC and forwards each one separately, so the
     * view gets whichever parts succeeded. IP-type values go through SolarUtils.intToIpReversed.
     * The MAC's spaced hex has its spaces turned into colons, so "AA BB CC" becomes "AA:BB:CC".
     */
    @Override
    public void readWifiConnectedMsg() {
        Logger2.info(TAG, "readWifiConnectedMsg");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(35104, 1));
        requests.add(new RegisterRequest(43198, 2));
        requests.add(new RegisterRequest(43200, 2));
        requests.add(new RegisterRequest(43202, 2));
        requests.add(new RegisterRequest(35106, 3));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult wiFiStrengthResult = values.get(35104);
                RegisterResult wiFiIPAddressResult = values.get(43198);
                RegisterResult wifiMaskResult = values.get(43200);
                RegisterResult wiFiGatewayResult = values.get(43202);
                RegisterResult wiFiMACResult = values.get(35106);
                if (wiFiStrengthResult != null && wiFiStrengthResult.getStatus() == 1) {
                    short wifiStrength = ByteUtils.bytesToShort(wiFiStrengthResult.getResponseBytes());
                    Logger2.info(TAG, "wifiStrength" + wifiStrength);
                    managementConfigView.judgeWifiStrength(wifiStrength);
                } else {
                    Logger2.info(TAG, "readWifiConnectedMsg_strength fail!");
                }
                if (wiFiIPAddressResult != null && wiFiIPAddressResult.getStatus() == 1) {
                    String ipAddress = SolarUtils.intToIpReversed(ByteUtils.bytesToInt32(wiFiIPAddressResult.getResponseBytes()));
                    managementConfigView.showWifiConnectedIP(ipAddress);
                } else {
                    Logger2.info(TAG, "readWifiConnectedMsg_IP fail!");
                }
                if (wifiMaskResult != null && wifiMaskResult.getStatus() == 1) {
                    String maskAddress = SolarUtils.intToIpReversed(ByteUtils.bytesToInt32(wifiMaskResult.getResponseBytes()));
                    managementConfigView.showWifiConnectedMask(maskAddress);
                } else {
                    Logger2.info(TAG, "readWifiConnectedMsg_mask fail!");
                }
                if (wiFiGatewayResult != null && wiFiGatewayResult.getStatus() == 1) {
                    String gatewayAddress = SolarUtils.intToIpReversed(ByteUtils.bytesToInt32(wiFiGatewayResult.getResponseBytes()));
                    managementConfigView.showWifiConnectedGateway(gatewayAddress);
                } else {
                    Logger2.info(TAG, "readWifiConnectedMsg_gateway fail!");
                }
                if (wiFiMACResult != null && wiFiMACResult.getStatus() == 1) {
                    String mac = ByteUtils.bytesToSpacedHex(wiFiMACResult.getResponseBytes()).trim();
                    managementConfigView.showWifiConnectedMAC(mac.replace(" ", ":"));
                } else {
                    Logger2.info(TAG, "readWifiConnectedMsg_mac fail!");
                }
            }
        });
    }

    /**
     * Reads the 4G strength and the IP at 35250. The strength is set on a local entity, but only
     * the separate judge4GStrength call passes it to the view.
     */
    @Override
    public void read4GConnectedMsg() {
        Logger2.info(TAG, "read4GConnectedMsg");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        requests.add(new RegisterRequest(35264, 1));
        requests.add(new RegisterRequest(35250, 2));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult wiFiStrengthResult = values.get(35264);
                RegisterResult connectManagementIPResult = values.get(35250);
                ManagementConfigConnEntity managementConfigConnEntity = new ManagementConfigConnEntity();
                if (wiFiStrengthResult != null && wiFiStrengthResult.getStatus() == 1) {
                    int Strength4G = ByteUtils.bytesToInt16(wiFiStrengthResult.getResponseBytes());
                    managementConfigConnEntity.setStrength4G2(Strength4G);
                    Logger2.info(TAG, "4Gstrength" + Strength4G);
                    managementConfigView.judge4GStrength(Strength4G);
                } else {
                    Logger2.info(TAG, "read4GConnectedMsg_strength fail!");
                }
                if (connectManagementIPResult != null && connectManagementIPResult.getStatus() == 1) {
                    String ipAddress = SolarUtils.intToIpReversed(ByteUtils.bytesToInt32(connectManagementIPResult.getResponseBytes()));
                    managementConfigView.show4GConnectedIP(ipAddress);
                } else {
                    Logger2.info(TAG, "read4GConnectedMsg_ip fail!");
                }
            }
        });
    }

    /**
     * The switch is enabled when bit 10 (4G) or bit 11 (GPRS) is set; bit 9 alone does not enable
     * it. Example: 0x0800 enables it and 0x0200 does not. A failed read disables it.
     */
    @Override
    public void readDongleStaus() {
        Logger2.info(TAG, "readDongleStaus");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(30209, 2));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult result = values.get(30209);
                if (result != null && result.getStatus() == 1) {
                    int status = ByteUtils.bytesToInt32(result.getResponseBytes());
                    boolean enableSwitch = false;
                    boolean isWiFi = (status >> 9 & 1) != 0;
                    boolean isYD = (status >> 10 & 1) != 0;
                    boolean isGPRS = (status >> 11 & 1) != 0;
                    enableSwitch = isYD || isGPRS;
                    managementConfigView.enableSwitch(enableSwitch);
                } else {
                    managementConfigView.enableSwitch(false);
                    Logger2.info(TAG, "readDongleStaus fail!");
                }
            }
        });
    }

    /**
     * Reports through strengthValue, the same callback readWifiSignalStrength uses.
     */
    @Override
    public void read4GSignalStrength() {
        Logger2.info(TAG, "read4GSignalStrength");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35264, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult resultZero = values.get(35264);
                if (resultZero != null && resultZero.getStatus() == 1) {
                    int strengthZero = ByteUtils.bytesToInt16(resultZero.getResponseBytes());
                    managementConfigView.strengthValue(strengthZero);
                } else {
                    Logger2.info(TAG, "read4GSignalStrength fail!");
                }
            }
        });
    }

    /**
     * Same flow as read4GSignalStrength for register 35104, decoded here with bytesToInt16.
     */
    @Override
    public void readWifiSignalStrength() {
        Logger2.info(TAG, "readWifiSignalStrength");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35104, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> values) {
                RegisterResult resultZero = values.get(35104);
                if (resultZero != null && resultZero.getStatus() == 1) {
                    int strengthZero = ByteUtils.bytesToInt16(resultZero.getResponseBytes());
                    managementConfigView.strengthValue(strengthZero);
                } else {
                    Logger2.info(TAG, "readWifiSignalStrength fail!");
                }
            }
        });
    }


    /**
     * Installs a new LinkMonitor listener bound to mReconnectedHandler and restarts the monitor.
     * The listener's onConnected leads to login. Its onError re-posts RECONNECTED_SOCKET after 5
     * s, unless the error code says the device is already connected.
     */
    private void reLink() {
        LinkMonitor.getInstance().setListener(
                new LinkListener(mReconnectedHandler) {
                    @Override
                    public void onConnected() {
                        mReconnectedHandler
                                .removeMessages(RECONNECTED_SOCKET);
                        Logger2.info(TAG, "Relink onSocketConnected tcp");
                        if (!managementConfigView.isDestroyed()) {
                            managementConfigView.connectSuccess();
                            reLogin();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        // 196611: the device is already connected
                        if (errorCode == 196611) {
                            Logger2.info(TAG, "Relink onDeviceHasBeenConnected() called");
                            // Resets the socket counter so a later attempt starts with the full
                            // budget; no retry is queued in this case.
                            connectSocketRetry = 0;
                            managementConfigView.deviceHasBeenConnected();
                        } else {
                            mReconnectedHandler
                                    .removeMessages(RECONNECTED_SOCKET);
                            if (!managementConfigView.isDestroyed()) {
                                mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET, DELAY_5_SECONDS);
                            }
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        //do nothing
                    }
                }
        );
        LinkMonitor.getInstance().restart();
    }

    /**
     * Same handling as the listener's onError in reLink: clear the pending socket message, then
     * retry in 5 s while the view exists.
     */
    public void onUdpError() {
        Logger2.info(TAG, "Relink onUdpError() called");
        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
        if (!managementConfigView.isDestroyed()) {
            mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET, 5 * 1000);
        }
    }

    /**
     * Same handling as onUdpError, differing only in the log text.
     */
    public void onTcpError() {
        Logger2.info(TAG, "Relink onTcpError() called");
        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
        if (!managementConfigView.isDestroyed()) {
            mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET, 5 * 1000);
        }
    }

    /**
     * Same steps as the listener's onConnected in reLink.
     */
    public void onSocketConnected() {
        mReconnectedHandler
                .removeMessages(RECONNECTED_SOCKET);
        Logger2.info(TAG, "Relink onSocketConnected tcp");
        if (!managementConfigView.isDestroyed()) {
            managementConfigView.connectSuccess();
            reLogin();
        }
    }

    /**
     * Cancels any socket retry and starts login 3 s later through SEND_FIRST_CHALLEGE.
     */
    private void reLogin() {
        Logger2.info(TAG, "Relink reLogin() called");
        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
        mReconnectedHandler.sendEmptyMessageDelayed(SEND_FIRST_CHALLEGE, DELAY_3_SECONDS);
    }

    public void onUdpSuccess() {
        Logger2.info(TAG, "Relink onUdpSuccess() called");
    }

    /**
     * Same steps as the listener's error branch for an already-connected device.
     */
    public void onDeviceHasBeenConnected() {
        Logger2.info(TAG, "Relink onDeviceHasBeenConnected() called");
        connectSocketRetry = 0;
        managementConfigView.deviceHasBeenConnected();
    }

    @Override
    public void wifiStatusChange() {
        Logger2.info(TAG, "wifiStatusChange");
    }

    /**
     * Arrives through the Wi-Fi listener. It cancels both pending reconnect messages, starts the
     * socket step in 3 s and resets connectRetry, so a later series starts from round 0.
     */
    @Override
    public void wifiConnected() {
        isReconnWifi = true;
        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
        mReconnectedHandler.removeMessages(RECONNECTED_WIFI);
        mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET,
                DELAY_3_SECONDS);
        managementConfigView.onWifiConnectSuccess();
        connectRetry = 0;
        Logger2.info(TAG, "wifiConnected");
    }

    /**
     * Gives up only once connectRetry has reached MAX_RETRY_COUNT. The reconnect loop increments
     * it before each attempt, so the fifth failed round ends the series, resets the counter and
     * cancels pending reconnect messages. Earlier failures only log and leave the already queued
     * next round to retry.
     */
    @Override
    public void wifiConnectFail(int errorCode) {
        if (connectRetry < MAX_RETRY_COUNT) {
            Logger2.info(TAG, "Relink Connection wifi failed");
        } else {
            connectRetry = 0;
            managementConfigView.onWifiConnectFail();
            mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
            mReconnectedHandler.removeMessages(RECONNECTED_WIFI);
        }
        Logger2.info(TAG, "Relink wifiConnectFail errCode :" + errorCode);
    }

    /**
     * Has no body.
     */
    @Override
    public void sendPIN() {

    }
}
