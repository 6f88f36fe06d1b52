/*
 * Reads and writes the WiFi/router settings of a device over a register protocol, for a
 * configuration screen. The read methods fetch groups of registers, copy each value that reads
 * successfully into a shared RouterConfigEntity, and hand that entity to the view; writeWifiConfig
 * pushes the edited entity back. readDongleType decides which register set is used: it either
 * marks the entity as an FE dongle or falls back to the router fields. After a router write,
 * startReconnect drops the current link, and one Handler then runs timed messages: check WiFi,
 * relink the socket through LinkMonitor, log in, then read the route check register. After an FE
 * write, the same Handler instead polls a status register, and resolveRouter separately parses a
 * length-prefixed byte list of scanned networks.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.huawei.tcp.WifiLinkManager;
import com.huawei.linkmonitor.LinkListener;
import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.RouterConfigEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.ConnectRouterConfigInterface;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.EncryptionType;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.entity.RouterWifi;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ConnectRouterConfigPresenterImp presenter
 */
public class ConnectRouterConfigPresenterImp implements WifiLinkManager.WifiStateListener, ConnectRouterConfigPresenter {
    private static final String TAG = "ConnectRouterConfigPresenterImp";
    /**
     * Relink
     */
    private static final int RECONNECTED_WIFI = 0;

    /**
     * Handler message that starts one socket relink attempt counted against connectSocketRetry;
     * error callbacks also post it to retry after a delay.
     */
    private static final int RECONNECTED_SOCKET = 1;

    /**
     * Handler message that runs the login exchange once a socket is connected; reLogin posts it
     * one second after the connection.
     */
    private static final int SEND_FIRST_CHALLEGE = 4;

    /**
     * Handler message that reads the route check register; it is posted ten seconds after a
     * successful login.
     */
    private static final int CHECK_ROUTE = 7;
    /**
     * Handler message for one poll of the FE status register; it is posted after a successful FE
     * write and re-posted after each poll that returns neither final value.
     */
    private static final int CHECK_FE_DONGLE_STATUS = 8;
    /**
     * These two values go to refreshProgress and are never posted to the Handler, so sharing the
     * number 1 with RECONNECTED_SOCKET causes no clash.
     */
    private static final int CHECK_FE_DONGLE_SUCCESS = 1;
    private static final int CHECK_FE_DONGLE_FAIL = 2;

    /**
     * Delay in milliseconds between most steps; error paths wait 5000 ms and the route check waits
     * 10000 ms instead.
     */
    private static final int DELAY_TIME = 1000;
    private static final int CLEAR_ZERO = 0;
    /**
     * The check is connectSocketRetry > 1, so two relink attempts run: the counter goes 0 to 1 to
     * 2 across two RECONNECTED_SOCKET messages, and the third message reports connectFailed and
     * resets it.
     */
    private static final int MAX_RECONNECT_SOCKET_COUNT = 1;
    /**
     * Used by startReconnect to stop ConnectService.
     */
    public final Context mContext;
    public final ConnectRouterConfigInterface mConnectRouterConfigInterface;
    /**
     * Shared by every read and write path; writeWifiConfig replaces it with the caller's instance,
     * so later reads fill that same object and pass it to the view.
     */
    RouterConfigEntity routerConfigEntity = new RouterConfigEntity();
    private WifiLinkManager mWifiUtil;
    // Relink socket retries
    private int connectSocketRetry;
    /**
     * Assigned only from the 43238 read in readRouterWifiInfo; the RECONNECTED_WIFI step uses it
     * as the network to find or join. readFEInfo never sets it.
     */
    private String inverterSSID;
    /**
     * Set once the RECONNECTED_WIFI step sees the inverter network connected, and cleared by
     * startReconnect; while it is set, later RECONNECTED_WIFI messages do nothing.
     */
    private boolean isReconnWifi;
    /**
     * Counts FE status polls; the handler increments it before each readFEDongleStatus call, so
     * the first poll after a write sees 1.
     */
    private int feDongleReadCount = 0;
    /**
     * Poll limit for readFEDongleStatus. The comparison is strictly greater, so reads happen at
     * counts 1 to 10 and the eleventh message reports failure instead of reading.
     */
    private static final int TOTAL_COUNT = 10;

    /**
     * Udp Tcp : wifi connect success need reconnect socket.
     */
    private Handler mReconnectedHandler = new Handler() {
        // new Handler() without a Looper argument binds to the Looper of the thread that
        // constructs the presenter, so every step runs there. Posting a message is how each step
        // of the reconnect and polling chains hands control to the next. The removeMessages calls
        // cancel a pending step so that a later event does not also run a stale one.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RECONNECTED_WIFI:
                    // the wifi is configured over and connect the wifi
                    if (isReconnWifi) {
                        // The branch below sets isReconnWifi, so once the link has been confirmed,
                        // a leftover RECONNECTED_WIFI message ends here.
                        Logger2.debug(TAG, "current wifi connect...");
                        mReconnectedHandler.removeMessages(RECONNECTED_WIFI);
                        return;
                    }
                    // The connected SSID is compared with double quotes around inverterSSID, so
                    // getSsid must return the name in that quoted form. An unquoted value
                    // would never match.
                    if (mWifiUtil.isNetworkAvailable() && ("\"" + inverterSSID + "\"").equals(WifiLinkManager.getInstance()
                            .getSsid())) {
                        Logger2.info(TAG, "Relink wifi already connected");
                        mReconnectedHandler.removeMessages(RECONNECTED_WIFI);
                        Logger2.debug(TAG, "Relink startUdp");
                        isReconnWifi = true;
                        mConnectRouterConfigInterface.onWifiConnectSuccess();
                        // The first socket relink starts one second after the link is confirmed;
                        // wifiConnected schedules the same step if the WiFi callback arrives
                        // first.
                        mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET, DELAY_TIME);
                    } else {
                        // Off the inverter network, joining relies on a saved network entry,
                        // because connectWifi is called without a password. Only the join is
                        // requested here and this message is not re-posted, so progress then
                        // depends on wifiConnected or wifiConnectFail.
                        if (WifiLinkManager.getInstance().findConfiguredNetwork(inverterSSID) != null) {
                            Logger2.info(TAG, "Relink wifi already configured for inverterSSID\uff1a" + inverterSSID);
                            connectWifi(inverterSSID, null);
                        } else {
                            Logger2.info(TAG, "Relink wifi not configured for inverterSSID\uff1a" + inverterSSID);
                            wifiConnectFail(WifiLinkManager.CONNECT_FAIL_NOT_CONFIGURED);
                        }
                    }
                    break;

                case RECONNECTED_SOCKET:
                    Logger2.debug(TAG, "Relink socket Initiate reconnection");

                    // When retries are exhausted, connectFailed is reported and the counter is
                    // reset, so a later startReconnect begins again from zero.
                    if (connectSocketRetry > MAX_RECONNECT_SOCKET_COUNT) {
                        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
                        mConnectRouterConfigInterface.connectFailed();
                        connectSocketRetry = CLEAR_ZERO;
                    } else {
                        connectSocketRetry++;
                        reLink();
                    }
                    break;

                case SEND_FIRST_CHALLEGE:
                    Logger2.debug(TAG, "Relink Start the second challenge");
                    // The login's onCancel callback is handled as the success path. It clears the
                    // trusted flag that startReconnect set and cancels pending relinks. If the
                    // view is alive, it also schedules the route check ten seconds later.
                    ConnectServiceUtil.login(new CallbackDispatcher.ErrorListener() {
                        @Override
                        public void onCancel() {
                            Logger2.debug(TAG, "Relink login successful");
                            DeviceConfig.setTrustedFlag(false);
                            mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
                            if (!mConnectRouterConfigInterface.isDestroyed()) {
                                mConnectRouterConfigInterface.loginSuccess();
                                sendEmptyMessageDelayed(CHECK_ROUTE, 10000);
                            }
                            connectSocketRetry = CLEAR_ZERO;
                        }

                        @Override
                        public void onError(int errorCode) {
                            Logger2.debug(TAG, "Relink reLogin onFailed");
                            mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
                            // A failed login shares the socket retry counter. While the counter is
                            // at most MAX_RECONNECT_SOCKET_COUNT, another relink is scheduled, and
                            // after connecting it runs the login again; above that, loginFailed is
                            // reported and the counter is reset.
                            if (connectSocketRetry > MAX_RECONNECT_SOCKET_COUNT) {
                                mConnectRouterConfigInterface.loginFailed();
                                connectSocketRetry = CLEAR_ZERO;
                            } else {
                                sendEmptyMessageDelayed(RECONNECTED_SOCKET, DELAY_TIME);
                            }
                        }
                    });
                    break;

                case CHECK_ROUTE:
                    Logger2.debug(TAG, "Relink CHECK_ROUTE");
                    sendCheckRoute();
                    break;
                case CHECK_FE_DONGLE_STATUS:
                    feDongleReadCount++;
                    readFEDongleStatus();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * constructor
     */
    public ConnectRouterConfigPresenterImp(ConnectRouterConfigInterface connectRouterConfigInterface, Context context) {
        this.mConnectRouterConfigInterface = connectRouterConfigInterface;
        this.mContext = context;
        mWifiUtil = WifiLinkManager.getInstance();
    }

    /**
     * Connects to the given wifi with WPA cipher.
     */
    private void connectWifi(String ssid, String password) {
        // A null SSID skips the connect call and goes straight to the failure callback with a
        // fixed code.
        if (ssid == null) {
            wifiConnectFail(65795);
            return;
        }
        // The RECONNECTED_WIFI step calls this with a null password, and only after
        // findConfiguredNetwork has found a saved entry for the SSID.
        mWifiUtil.connect(ssid, password, WifiLinkManager.WifiCipher.WIFICIPHER_WPA);
    }

    /**
     * Writes bt to register 43147, the same register that readRouterWifiInfo stores through
     * setWifiEnable. The view receives bt when every result is OK and -1 otherwise, so -1 always
     * means the write was not accepted.
     */
    @Override
    public void writeWifiEnable(final int bt) {
        ArrayList<RegisterRequest> input = new ArrayList<>();
        input.add(new RegisterRequest(43147, 1, bt));
        ConnectServiceUtil.writeRegister(input, new CallbackDispatcher.MapListener() {

            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> output) {
                if (SolarUtils.checkResultsAllOk(output, new ArrayList<Integer>())) {
                    mConnectRouterConfigInterface.onWifiEnableSetResult(bt);
                } else {
                    mConnectRouterConfigInterface.onWifiEnableSetResult(-1);
                }
            }
        });
    }

    /**
     * Each call either ends polling or issues one read of 35126, and the read's callback re-posts
     * CHECK_FE_DONGLE_STATUS. The loop therefore runs until the register reads 2, reported as
     * success, or 3, reported as failure, or until the count passes TOTAL_COUNT.
     */
    public void readFEDongleStatus() {
        Logger2.debug(TAG, "readFEDongleStatus feDongleReadCount = " + feDongleReadCount);
        // The write that starts the polling clears the counter, so each configuration write
        // gets a budget of ten reads.
        if (feDongleReadCount > TOTAL_COUNT) {
            feDongleReadCount = CLEAR_ZERO;
            mReconnectedHandler.removeCallbacksAndMessages(CHECK_FE_DONGLE_STATUS);
            mConnectRouterConfigInterface.refreshProgress(CHECK_FE_DONGLE_FAIL);
        } else {
            ArrayList<RegisterRequest> input = new ArrayList<>();
            input.add(new RegisterRequest(35126, 1));
            ConnectServiceUtil.readRegister(input, new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> output) {
                    // A failed read leaves status at 0, which falls into the retry branch, so read
                    // errors use up the poll budget instead of ending the poll.
                    short status = 0;
                    RegisterResult statusResult = output.get(35126);
                    if (statusResult != null && 1 == statusResult.getStatus()) {
                        status = ByteUtils.toShort(statusResult.getResponseBytes());
                        Logger2.debug(TAG, "readFEDongleStatus  status = " + status);
                    } else {
                        Logger2.debug(TAG, "readFEDongleStatus 35126 error");
                    }
                    if (status == 2) {
                        mReconnectedHandler.removeMessages(CHECK_FE_DONGLE_STATUS);
                        mConnectRouterConfigInterface.refreshProgress(CHECK_FE_DONGLE_SUCCESS);
                    } else if (status == 3) {
                        mReconnectedHandler.removeMessages(CHECK_FE_DONGLE_STATUS);
                        mConnectRouterConfigInterface.refreshProgress(CHECK_FE_DONGLE_FAIL);
                    } else {
                        mReconnectedHandler.sendEmptyMessageDelayed(CHECK_FE_DONGLE_STATUS, DELAY_TIME);
                    }
                }
            });
        }
    }

    /**
     * Reads the two-register value at 30209 and the status register 35126 in one request, then
     * chooses which settings group to load. The FE flag set here travels with routerConfigEntity
     * into writeWifiConfig, which uses it to pick the register set.
     */
    @Override
    public void readDongleType() {
        Logger2.debug(TAG,"readDongleType ");
        ArrayList<RegisterRequest> input = new ArrayList<>();
        input.add(new RegisterRequest(30209, 2));
        input.add(new RegisterRequest(35126, 1));
        ConnectServiceUtil.readRegister(input, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> output) {
                // Both values start at 0, so a failed read of either register selects the router
                // path. For example, 30209 = 0x1000 with a non-zero 35126 status selects the FE
                // path, provided DeviceConfig reports FE dongle support.
                int reignValue = 0;
                short status = 0;
                RegisterResult statusResult = output.get(35126);
                if (statusResult != null && 1 == statusResult.getStatus()) {
                    status = ByteUtils.toShort(statusResult.getResponseBytes());
                    Logger2.debug(TAG, "readDongleType  status = " + status);
                } else {
                    Logger2.debug(TAG, "readDongleType 35126 error");
                }
                RegisterResult dongleTypeResult = output.get(30209);
                if (dongleTypeResult != null && 1 == dongleTypeResult.getStatus()) {
                    reignValue = ByteUtils.toInt(dongleTypeResult.getResponseBytes());
                    Logger2.debug(TAG, "readDongleType 30209 reignValue = " + reignValue);
                } else {
                    Logger2.debug(TAG, "readDongleType 30209 error");
                }
                // bit 12 of the dongle type marks an FE dongle
                if (DeviceConfig.hasFlagsEBit12() && ((reignValue >> 12) & 0x01) != 0 && status != 0) {
                    // This is the only setFeDongle call in this presenter, so nothing here sets
                    // the flag back to false.
                    routerConfigEntity.setFeDongle(true);
                    readFEInfo();
                } else {
                    readRouterWifiInfo();
                }

            }

        });
    }

    /**
     * Removes the WiFi listener that startReconnect registered and every pending Handler message;
     * a null token matches all messages and callbacks.
     */
    @Override
    public void onDestory() {
        mWifiUtil.removeListener();
        mReconnectedHandler.removeCallbacksAndMessages(null);

    }

    /**
     * send check route
     */
    private void sendCheckRoute() {
        // Reads 35104 once. A missing result or missing bytes is reported as 32767, the same value
        // the register itself can return, so the view gets one code for both cases.
        ArrayList<RegisterRequest> input = new ArrayList<>();
        input.add(new RegisterRequest(35104, 1));
        ConnectServiceUtil.readRegister(input, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> output) {
                RegisterResult checkResult = output.get(35104);
                if (checkResult == null) {
                    mConnectRouterConfigInterface.connectRouteFailed(32767);
                } else {
                    byte[] checkValue = checkResult.getResponseBytes();
                    if (checkValue == null) {
                        mConnectRouterConfigInterface.connectRouteFailed(32767);
                    } else {
                        short reignValue = ByteUtils.toShort(checkValue);
                        // Only 32767 and 32766 count as failure, and they are passed through;
                        // every other value, including 0 and negatives, reports success.
                        if (reignValue == 32767
                                || reignValue == 32766) {
                            mConnectRouterConfigInterface.connectRouteFailed(reignValue);
                        } else {
                            mConnectRouterConfigInterface.connectRouteSuccess();
                        }
                    }
                }
            }

        });
    }

    /**
     * Requests ten register spans in one read and decodes each field on its own. A failed field
     * shows its own message and leaves that entity field unchanged. At the end of the callback the
     * view is updated and the dialog closed whatever failed.
     */
    @Override
    public void readRouterWifiInfo() {
        Logger2.debug(TAG, "readRouterWifiInfo");
        ArrayList<RegisterRequest> input = new ArrayList<>();
        input.add(new RegisterRequest(43148, 16));
        input.add(new RegisterRequest(43164, 1));
        input.add(new RegisterRequest(43147, 1));
        input.add(new RegisterRequest(43197, 1));
        input.add(new RegisterRequest(43198, 2));
        input.add(new RegisterRequest(43200, 2));
        input.add(new RegisterRequest(43202, 2));
        input.add(new RegisterRequest(43204, 2));
        input.add(new RegisterRequest(43206, 2));
        input.add(new RegisterRequest(43238, 16));
        ConnectServiceUtil.readRegister(input, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> output) {
                RegisterResult ssidResult = output.get(43148);
                if (ssidResult != null && 1 == ssidResult.getStatus()) {
                    // String.trim removes every character up to U+0020, which includes zero bytes,
                    // so a 16-register field padded with NULs yields only the name.
                    String ssidValue = new String(ssidResult.getResponseBytes(), Charset.forName("UTF-8")).trim();
                    routerConfigEntity.setRouterSSID(ssidValue);
                } else {
                    Logger2.debug(TAG, "read ssidResult 43148 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.ssid_f);
                }
                RegisterResult entryptModeResult = output.get(43164);
                if (entryptModeResult != null && 1 == entryptModeResult.getStatus()) {
                    short entryptMode = ByteUtils.toShort(entryptModeResult.getResponseBytes());
                    routerConfigEntity.setEntryptMode(entryptMode);
                } else {
                    Logger2.debug(TAG, "read entryptModeResult 43164 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.psw_type_f);
                }

                RegisterResult wifiConnectResult = output.get(43147);
                if (wifiConnectResult != null && 1 == wifiConnectResult.getStatus()) {
                    short wifiConnect = ByteUtils.toShort(wifiConnectResult.getResponseBytes());
                    routerConfigEntity.setWifiEnable(wifiConnect);
                } else {
                    Logger2.debug(TAG, "read wifiConnectResult 43147 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.routerf);
                    mConnectRouterConfigInterface.goneTitleRight();
                }
                // The DHCP switch is made visible before the DHCP value is known, and even when
                // its read fails.
                mConnectRouterConfigInterface.visibileDhcpSwitch();
                RegisterResult dhcpResult = output.get(43197);
                if (dhcpResult != null && 1 == dhcpResult.getStatus()) {
                    short dhcpStatus = ByteUtils.toShort(dhcpResult.getResponseBytes());
                    routerConfigEntity.setDhcpStatus(dhcpStatus);
                } else {
                    Logger2.debug(TAG, "read dhcpResult 43197 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.dncp_f);
                }
                // These five addresses are two-register ints at consecutive spans 43198 to 43206.
                // writeWifiConfig writes them back as one six-register block of three ints at
                // 43198 and one four-register block of two ints at 43204.
                RegisterResult ipAddressResult = output.get(43198);
                if (ipAddressResult != null && 1 == ipAddressResult.getStatus()) {
                    int ipAddress = ByteUtils.toInt(ipAddressResult.getResponseBytes());
                    routerConfigEntity.setIpAddress(ipAddress);
                } else {
                    Logger2.debug(TAG, "read ipAddressResult 43198 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.ip_acquire_f);
                }
                RegisterResult subnetMaskResult = output.get(43200);
                if (subnetMaskResult != null && 1 == subnetMaskResult.getStatus()) {
                    int subnetMask = ByteUtils.toInt(subnetMaskResult.getResponseBytes());
                    routerConfigEntity.setSubnetMask(subnetMask);
                } else {
                    Logger2.debug(TAG, "read subnetMaskResult 43200 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.tip_zwym_f);
                }
                RegisterResult gatewayResult = output.get(43202);
                if (gatewayResult != null && 1 == gatewayResult.getStatus()) {
                    int gatewayValue = ByteUtils.toInt(gatewayResult.getResponseBytes());
                    routerConfigEntity.setGate(gatewayValue);
                } else {
                    Logger2.debug(TAG, "read gatewayResult 43202 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.tip_wg_f);
                }
                RegisterResult primaryDnsResult = output.get(43204);
                if (primaryDnsResult != null && 1 == primaryDnsResult.getStatus()) {
                    int dnsValue = ByteUtils.toInt(primaryDnsResult.getResponseBytes());
                    routerConfigEntity.setDns(dnsValue);
                } else {
                    Logger2.debug(TAG, "read primaryDnsResult 43204 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.dns_f);
                }
                RegisterResult secondaryDnsResult = output.get(43206);
                if (secondaryDnsResult != null && 1 == secondaryDnsResult.getStatus()) {
                    int secondaryDnsValue = ByteUtils.toInt(secondaryDnsResult.getResponseBytes());
                    routerConfigEntity.setSecondaryDns(secondaryDnsValue);
                } else {
                    Logger2.debug(TAG, "read secondaryDnsResult 43206 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.dns_f2);
                }

                RegisterResult inverterSsidResult = output.get(43238);
                if (inverterSsidResult != null && 1 == inverterSsidResult.getStatus()) {
                    // If this read fails, inverterSSID keeps its earlier value, which the
                    // RECONNECTED_WIFI step then uses.
                    inverterSSID = new String(inverterSsidResult.getResponseBytes(), Charset.forName("UTF-8")).trim();
                    routerConfigEntity.setInverterSSID(inverterSSID);
                } else {
                    Logger2.debug(TAG, "read ssidResult 43238 error");
                }
                mConnectRouterConfigInterface.update(routerConfigEntity);
                mConnectRouterConfigInterface.closeDialog();
            }

        });

    }

    /**
     * FE counterpart of readRouterWifiInfo, using the same per-field decoding over 43208 to 43217.
     * It reads no SSID, encryption, enable or inverter SSID fields, so inverterSSID is not
     * refreshed on this path.
     */
    public void readFEInfo() {
        Logger2.debug(TAG, "readFEInfo");
        ArrayList<RegisterRequest> input = new ArrayList<>();
        input.add(new RegisterRequest(43208, 1));
        input.add(new RegisterRequest(43209, 2));
        input.add(new RegisterRequest(43211, 2));
        input.add(new RegisterRequest(43213, 2));
        input.add(new RegisterRequest(43215, 2));
        input.add(new RegisterRequest(43217, 2));
        ConnectServiceUtil.readRegister(input, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> output) {
                mConnectRouterConfigInterface.visibileDhcpSwitch();
                RegisterResult dhcpResult = output.get(43208);
                if (dhcpResult != null && 1 == dhcpResult.getStatus()) {
                    short dhcpStatus = ByteUtils.toShort(dhcpResult.getResponseBytes());
                    routerConfigEntity.setDhcpStatus(dhcpStatus);
                } else {
                    Logger2.debug(TAG, "read dhcpResult 43208 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.dncp_f);
                }
                // Spans 43209, 43211 and 43213, then 43215 and 43217, are the pieces of the six-
                // and four-register blocks that writeWifiConfig writes on the FE path.
                RegisterResult ipAddressResult = output.get(43209);
                if (ipAddressResult != null && 1 == ipAddressResult.getStatus()) {
                    int ipAddress = ByteUtils.toInt(ipAddressResult.getResponseBytes());
                    routerConfigEntity.setIpAddress(ipAddress);
                } else {
                    Logger2.debug(TAG, "read ipAddressResult 43209 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.ip_acquire_f);
                }
                RegisterResult subnetMaskResult = output.get(43211);
                if (subnetMaskResult != null && 1 == subnetMaskResult.getStatus()) {
                    int subnetMask = ByteUtils.toInt(subnetMaskResult.getResponseBytes());
                    routerConfigEntity.setSubnetMask(subnetMask);
                } else {
                    Logger2.debug(TAG, "read subnetMaskResult 43211 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.tip_zwym_f);
                }
                RegisterResult gatewayResult = output.get(43213);
                if (gatewayResult != null && 1 == gatewayResult.getStatus()) {
                    int gatewayValue = ByteUtils.toInt(gatewayResult.getResponseBytes());
                    routerConfigEntity.setGate(gatewayValue);
                } else {
                    Logger2.debug(TAG, "read gatewayResult 43123 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.tip_wg_f);
                }
                RegisterResult primaryDnsResult = output.get(43215);
                if (primaryDnsResult != null && 1 == primaryDnsResult.getStatus()) {
                    int dnsValue = ByteUtils.toInt(primaryDnsResult.getResponseBytes());
                    routerConfigEntity.setDns(dnsValue);
                } else {
                    Logger2.debug(TAG, "read primaryDnsResult 43215 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.dns_f);
                }
                RegisterResult secondaryDnsResult = output.get(43217);
                if (secondaryDnsResult != null && 1 == secondaryDnsResult.getStatus()) {
                    int secondaryDnsValue = ByteUtils.toInt(secondaryDnsResult.getResponseBytes());
                    routerConfigEntity.setSecondaryDns(secondaryDnsValue);
                } else {
                    Logger2.debug(TAG, "read secondaryDnsResult 43217 error");
                    mConnectRouterConfigInterface.showMessageById(R.string.dns_f2);
                }
                mConnectRouterConfigInterface.update(routerConfigEntity);
                mConnectRouterConfigInterface.closeDialog();
            }

        });

    }

    /**
     * Starts a scan by writing 0 to 45026. Only a write result with status 1 moves on to
     * scanWifiCompelete, which reads the scan status at once with no delay. A failed write closes
     * the dialog and shows a message.
     */
    @Override
    public void startScanWifi() {
        Logger2.debug(TAG, "startScanWifi");
        ArrayList<RegisterRequest> input = new ArrayList<>();
        input.add(new RegisterRequest(45026, 1, 0));
        ConnectServiceUtil.writeRegister(input, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> output) {
                RegisterResult scanResult = output.get(45026);
                if (scanResult != null && scanResult.getStatus() == 1) {
                    Logger2.debug(TAG, "startScanWifi success");
                    scanWifiCompelete();
                } else {
                    Logger2.debug(TAG, "startScanWifi fail");
                    mConnectRouterConfigInterface.closeDialog();
                    mConnectRouterConfigInterface.showMessageById(R.string.scan_wifi_list);
                }
            }

        });
    }

    /**
     * Reads scan status register 35105 and passes its raw short to the view to act on. stopScan
     * runs first, so the view's scanning state ends even when the read fails; in that case only a
     * log line is written.
     */
    @Override
    public void scanWifiCompelete() {
        ArrayList<RegisterRequest> input = new ArrayList<>();
        input.add(new RegisterRequest(35105, 1));
        ConnectServiceUtil.readRegister(input, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> output) {
                mConnectRouterConfigInterface.stopScan();
                RegisterResult wifiScanStatusResult = output.get(35105);
                if (wifiScanStatusResult != null && 1 == wifiScanStatusResult.getStatus()) {
                    short wifiScanStatus = ByteUtils.toShort(wifiScanStatusResult.getResponseBytes());
                    mConnectRouterConfigInterface.handScanWifiStatus(wifiScanStatus);
                } else {
                    Logger2.debug(TAG, "wifiScanStatusResult 35105 error");
                }
            }

        });
    }

    /**
     * Fetches the scanned network list through uploadFile with fixed arguments. The raw bytes go
     * to the view only when some arrived; a null result gets no view callback.
     */
    @Override
    public void readWifiList() {
        ConnectServiceUtil.uploadFile(98, null, 5, new CallbackDispatcher.ValueListener() {
            @Override
            public void onValue(RegisterResult result) {
                if (result != null) {
                    byte[] originByte = result.getRequestBytes();

                    Logger2.debug(TAG, "originByte" + originByte.length);
                    if (originByte.length > 0) {
                        mConnectRouterConfigInterface.handWifiList(originByte);
                    }
                }

            }
        });
    }

    /**
     * Stores the caller's entity as the shared one, then writes the FE or the router register set
     * depending on its FE flag. With DHCP status 1 only the DHCP register is written, and any
     * other status also writes the static addresses.
     */
    @Override
    public void writeWifiConfig(RouterConfigEntity routerConfigEntity) {
        this.routerConfigEntity = routerConfigEntity;
        Logger2.debug(TAG, "writeWifiConfig routerConfigEntity.isFeDongle() = " + routerConfigEntity.isFeDongle());
        if (routerConfigEntity.isFeDongle()) {
            ArrayList<RegisterRequest> input = new ArrayList<>();
            input.add(new RegisterRequest(43208, 1, routerConfigEntity.getDhcpStatus()));
            if (routerConfigEntity.getDhcpStatus() != 1) {
                ByteBuilder subnetBuilder = new ByteBuilder();
                subnetBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getIpAddress()));
                subnetBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getSubnetMask()));
                subnetBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getGate()));
                // IP, mask and gateway are joined into one payload for the six-register span at
                // 43209, which readFEInfo reads back as three two-register values at 43209, 43211
                // and 43213.
                input.add(new RegisterRequest(43209, 6, subnetBuilder.toByteArray()));
                ByteBuilder ipBuilder = new ByteBuilder();
                ipBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getDns()));
                ipBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getSecondaryDns()));
                // DNS and secondary DNS go as one four-register block that covers the spans read
                // at 43215 and 43217.
                input.add(new RegisterRequest(43215, 4, ipBuilder.toByteArray()));
            }
            ConnectServiceUtil.writeRegister(input, new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> output) {
                    boolean isAllWriterSuccess = SolarUtils.checkResultsAllOk(output, new ArrayList<Integer>());
                    Logger2.debug(TAG, "writeWifiConfig isAllWriterSuccess = " + isAllWriterSuccess);
                    mConnectRouterConfigInterface.onFeDongeConfigSendResult(isAllWriterSuccess);
                    // A successful write resets the poll counter and starts the status poll one
                    // second later. A failed write is only reported, and no reconnect happens on
                    // the FE path.
                    if (isAllWriterSuccess) {
                        feDongleReadCount = CLEAR_ZERO;
                        mReconnectedHandler.sendEmptyMessageDelayed(CHECK_FE_DONGLE_STATUS, DELAY_TIME);
                    }
                }

            });
        } else {
            ArrayList<RegisterRequest> input = new ArrayList<>();
            input.add(new RegisterRequest(43148, 16, routerConfigEntity.getRouterSSID()));
            input.add(new RegisterRequest(43164, 1, routerConfigEntity.getEntryptMode()));
            String wifiPassword = routerConfigEntity.getWifiPassword();
            // A null password is written as an empty string, so the 32-register password field is
            // still part of the write.
            if (wifiPassword == null){
                wifiPassword = "";
            }
            input.add(new RegisterRequest(43165, 32, wifiPassword));
            input.add(new RegisterRequest(43147, 1, routerConfigEntity.getWifiEnable()));
            input.add(new RegisterRequest(43197, 1, routerConfigEntity.getDhcpStatus()));
            if (routerConfigEntity.getDhcpStatus() != 1) {
                ByteBuilder subnetBuilder = new ByteBuilder();
                subnetBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getIpAddress()));
                subnetBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getSubnetMask()));
                subnetBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getGate()));
                // Same layout as the FE path but at 43198 and 43204, the spans that
                // readRouterWifiInfo reads as IP, mask, gateway and the two DNS values.
                input.add(new RegisterRequest(43198, 6, subnetBuilder.toByteArray()));
                ByteBuilder ipBuilder = new ByteBuilder();
                ipBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getDns()));
                ipBuilder.append(ByteUtils.intToBytes(routerConfigEntity.getSecondaryDns()));
                input.add(new RegisterRequest(43204, 4, ipBuilder.toByteArray()));
            }
            ConnectServiceUtil.writeRegister(input, new CallbackDispatcher.MapListener() {
                @Override
                public void onMap(AbstractMap<Integer, RegisterResult> output) {
                    boolean isAllWriterSuccess;
                    ArrayList<Integer> failDataList = new ArrayList<>();
                    isAllWriterSuccess = SolarUtils.checkResultsAllOk(output, failDataList);
                    if (isAllWriterSuccess) {
                        mConnectRouterConfigInterface.onWifiConfigSendResult(true);
                    } else {
                        // A failed write of any field other than SSID 43148 or password 43165 is
                        // still reported as a successful send; only a failed SSID or password
                        // write reports false. The reconnect starts in either case.
                        if (!failDataList.contains(43148) && !failDataList.contains(43165)) {
                            mConnectRouterConfigInterface.onWifiConfigSendResult(true);
                        } else {
                            mConnectRouterConfigInterface.onWifiConfigSendResult(false);
                        }
                    }
                    startReconnect();
                }

            });
        }
    }

    /**
     * Starts the reconnect sequence: it marks the device config as trusted, resets isReconnWifi
     * and stores false under allow_reconnect. It then stops ConnectService and LinkMonitor and
     * registers for WiFi callbacks before scheduling the first check. Because the listener is
     * registered first, a wifiConnected during the 25 s wait cancels the pending check and moves
     * straight to the socket step.
     */
    @Override
    public void startReconnect() {
        Logger2.debug(TAG, "Relink routerReconnect start...");
        DeviceConfig.setTrustedFlag(true);
        isReconnWifi = false;
        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", false);
        mContext.stopService(new Intent(mContext, ConnectService.class));
        LinkMonitor.getInstance().stop();

        // sign up wifi state change listener
        mWifiUtil.setListener(this);

        // 25s after the check wifi
        mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_WIFI, 25000);
    }

    /**
     * Parses a 4-byte version string and a 2-byte network count, then, per network, three
     * length-prefixed fields (name, MAC, encryption) and two 5-byte fields whose last byte is the
     * signal or the channel. Each length header is 4 bytes, with the length in its last two.
     * Two-byte counts and lengths are reversed before ByteUtils converts them. A truncated entry
     * or a negative length stops parsing and returns the networks read so far.
     */
    @Override
    public List<RouterWifi> resolveRouter(byte[] indata) {
        List<RouterWifi> wifiList = new ArrayList<>();
        int startPos = 0;
        int wifiNum;

        // The 6-byte header must be present; null or shorter input returns an empty list.
        if (indata == null || indata.length < startPos + 6) {
            Logger2.debug(TAG, "router data too short");
            return wifiList;
        }
        byte[] versionByte = Arrays.copyOfRange(indata, startPos, startPos + 4);
        String version = new String(versionByte, Charset.defaultCharset());
        byte[] wifiNumBytes = CommonUtils.reverseBytes(Arrays.copyOfRange(indata, startPos + 4, startPos + 6));
        // A count whose short value is negative makes the loop run zero times.
        wifiNum = ByteUtils.toShort(wifiNumBytes);
        Logger2.debug(TAG, "router version : " + version + ", wifiNum : " + wifiNum);
        int mStartPos = startPos + 6;
        // Example: an entry with a 2-byte name, a 17-byte MAC and a 4-byte encryption code moves
        // mStartPos by 4+2, 4+17, 4+4 and 5+5, which is 6, 21, 8 and 10, or 45 bytes in all before
        // the next entry.
        for (int i = 0; i < wifiNum; i++) {
            if (!hasBytes(indata, mStartPos, 4)) {
                break;
            }
            byte[] wifiLenByte = CommonUtils.reverseBytes(Arrays.copyOfRange(indata, mStartPos + 2, mStartPos + 4));
            int wifiLen = ByteUtils.toShort(wifiLenByte);
            if (wifiLen < 0 || !hasBytes(indata, mStartPos, 4 + wifiLen)) {
                break;
            }
            String wifiName = "";
            if (wifiLen > 0) {
                wifiName = new String(Arrays.copyOfRange(indata, mStartPos + 4, mStartPos + 4 + wifiLen), Charset.forName
                        ("UTF-8"));
            }
            // wifiMac length
            mStartPos += (4 + wifiLen);
            if (!hasBytes(indata, mStartPos, 4)) {
                break;
            }
            byte[] macLenByte = CommonUtils.reverseBytes(Arrays.copyOfRange(indata, mStartPos + 2, mStartPos + 4));
            int macLen = ByteUtils.toShort(macLenByte);
            if (macLen < 0 || !hasBytes(indata, mStartPos, 4 + macLen)) {
                break;
            }
            String wifiMac = "";
            if (macLen > 0) {
                wifiMac = new String(Arrays.copyOfRange(indata, mStartPos + 4, mStartPos + 4 + macLen), Charset
                        .forName("UTF-8"));
            }
            // encryption
            mStartPos += (4 + macLen);
            if (!hasBytes(indata, mStartPos, 4)) {
                break;
            }
            byte[] encryLenByte = CommonUtils.reverseBytes(Arrays.copyOfRange(indata, mStartPos + 2, mStartPos + 4));
            int encryLen = ByteUtils.toShort(encryLenByte);
            if (encryLen < 0 || !hasBytes(indata, mStartPos, 4 + encryLen)) {
                break;
            }
            EncryptionType encryptionType = EncryptionType.NO_ENCRYPTION;
            if (encryLen > 0) {
                byte[] encryptionTypeByte = CommonUtils.reverseBytes(Arrays.copyOfRange(indata, mStartPos + 4, mStartPos + 4 + encryLen));
                // The encryption value bytes are reversed as a whole, converted with toInt and
                // mapped through EncryptionType.fromCode; a zero length keeps NO_ENCRYPTION.
                encryptionType = EncryptionType.fromCode(ByteUtils.toInt(encryptionTypeByte));
            }
            mStartPos += (4 + encryLen);
            // signal intensity and channel
            if (!hasBytes(indata, mStartPos, 10)) {
                break;
            }
            byte signalIntensity = indata[mStartPos + 4];
            mStartPos += 5;
            // channel
            byte channel = indata[mStartPos + 4];
            mStartPos += 5;

            // An entry with an empty name still moves the offset forward but is not added to the
            // list.
            if (!"".equals(wifiName)) {
                RouterWifi wifiUtil = new RouterWifi(wifiName, wifiMac, encryptionType, signalIntensity, channel);
                wifiList.add(wifiUtil);
            }
        }
        return wifiList;
    }

    /**
     * Long arithmetic keeps offset + count from overflowing int and wrapping to a value that
     * passes the bound; a negative offset or count fails.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && (long) offset + count <= data.length;
    }

    /**
     * WiFi state changes
     */
    @Override
    public void wifiStatusChange() {
        // Only logs; connection outcomes arrive through wifiConnected and wifiConnectFail.
        Logger2.debug(TAG, "Relink wifiStatusChange");
    }

    /**
     * Wifi connected, reconnect the socket
     */
    @Override
    public void wifiConnected() {
        // Cancels both pending steps so a delayed RECONNECTED_WIFI cannot request a second join
        // and an older relink cannot overlap, then starts the socket step one second later.
        // isReconnWifi is not set here.
        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
        mReconnectedHandler.removeMessages(RECONNECTED_WIFI);
        mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET, DELAY_TIME);
        mConnectRouterConfigInterface.onWifiConnectSuccess();
        Logger2.debug(TAG, "wifiConnected");

    }

    /**
     * Wifi connect fail
     */
    @Override
    public void wifiConnectFail(int code) {

        // Reports failure to the view only; the code is logged and no retry is scheduled.
        mConnectRouterConfigInterface.onWifiConnectFail();
        Logger2.debug(TAG, "Relink wifiConnectFail errCode :" + code);

    }

    /**
     * UDP connection fail
     */
    public void onUdpError() {
        // Reschedules the relink step five seconds out, replacing any pending one, unless the view
        // is destroyed. The retry counter is checked only when that message runs.
        Logger2.debug(TAG, "Relink onUdpError() called");
        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
        if (!mConnectRouterConfigInterface.isDestroyed()) {
            mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET, 5000);
        }
    }

    /**
     * TCP connection fail
     */
    public void onTcpError() {
        // Handled exactly like onUdpError.
        Logger2.debug(TAG, "Relink onTcpError() called");
        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
        if (!mConnectRouterConfigInterface.isDestroyed()) {
            mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET, 5000);
        }
    }

    /**
     * The TCP connection success
     */
    public void onSocketConnected() {
        // Same handling as the onConnected callback installed in reLink: cancel pending relinks,
        // tell the view, then start the login.
        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
        Logger2.debug(TAG, "Relink onSocketConnected tcp");
        if (!mConnectRouterConfigInterface.isDestroyed()) {
            mConnectRouterConfigInterface.connectSuccess();
            reLogin();
        }
    }

    /**
     * Login
     */
    private void reLogin() {
        // Cancelling RECONNECTED_SOCKET first stops a queued relink from reopening the link while
        // the login is pending.
        Logger2.debug(TAG, "Relink reLogin() called");
        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
        mReconnectedHandler.sendEmptyMessageDelayed(SEND_FIRST_CHALLEGE, DELAY_TIME);
    }

    /**
     * The UDP connection succeeded
     */
    public void onUdpSuccess() {
        // Only logs; the sequence moves on when the socket connect callback arrives.
        Logger2.debug(TAG, "Relink onUdpSuccess() called");
    }

    /**
     * Device has already been connected
     */
    public void onDeviceHasBeenConnected() {
        // Resets the retry counter, as error 196611 does in reLink, and tells the view, without
        // scheduling any further step.
        Logger2.debug(TAG, "Relink onDeviceHasBeenConnected() called");
        connectSocketRetry = 0;
        mConnectRouterConfigInterface.deviceHasBeenConnected();
    }

    /**
     * link TCP/UDP
     */
    private void reLink() {

        // Installs a listener bound to this presenter's Handler before startConnecting, so
        // callbacks from this attempt reach it. Error 196611 ends the attempt with
        // deviceHasBeenConnected and a reset counter. Any other error retries after five seconds
        // unless the view is destroyed.
        LinkMonitor.getInstance().setListener(new LinkListener(mReconnectedHandler) {
            @Override
            public void onError(int errorCode) {
                switch (errorCode) {
                    case 196611:
                        Logger2.debug(TAG, "Relink onDeviceHasBeenConnected() called");
                        connectSocketRetry = CLEAR_ZERO;
                        mConnectRouterConfigInterface.deviceHasBeenConnected();
                        return;
                    default:
                        mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
                        if (!mConnectRouterConfigInterface.isDestroyed()) {
                            mReconnectedHandler.sendEmptyMessageDelayed(RECONNECTED_SOCKET, 5000);
                        }
                        break;
                }
            }

            @Override
            public void onConnected() {
                mReconnectedHandler.removeMessages(RECONNECTED_SOCKET);
                Logger2.debug(TAG, "Relink onSocketConnected tcp");
                if (!mConnectRouterConfigInterface.isDestroyed()) {
                    mConnectRouterConfigInterface.connectSuccess();
                    reLogin();
                }
            }

            @Override
            public void onDisconnected() {
            }

        });
        LinkMonitor.getInstance().startConnecting();

    }

    @Override
    public void onResume() {

    }

}
