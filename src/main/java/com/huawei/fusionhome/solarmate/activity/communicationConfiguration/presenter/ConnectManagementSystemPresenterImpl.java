/*
 * Configures the management-system connection (protocol type, domain, port and SSL mode) through
 * device registers, then tracks whether the link comes up. Reads go through
 * ConnectServiceUtil.readRegister and are decoded into a ConnectManagementSystemEntity for the
 * view. A write that fully succeeds starts a chain driven by one Handler: after 5 s it checks
 * Wi-Fi strength and SIM status. If either looks usable, it polls register 35102 every 2 s until
 * the value is no longer all 0xFF bytes or the retry limit is reached. mConnectCount is shared
 * between the Handler and the retry check, and is reset before each polling run.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.ConnectManagementSystemEntity;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.ConnectManagementSystemInterface;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * 连接管理系统
 */
public class ConnectManagementSystemPresenterImpl implements ConnectManagementSystemPresenter {
    private static final String TAG = "ConnectManagementSystemPresenterImpl";
    private Context mContext;
    private ConnectManagementSystemInterface mConnectManagementSystemInterface;
    /**
     * Counts status reads in the current polling run. The Handler increments it just before each
     * read, it is compared with MAX_CONNECT_COUNT after each failed read, and it is reset to 0
     * when a run starts.
     */
    private int mConnectCount = 0;
    /**
     * 连接管理系统结果的最大重试次数,每次间隔2秒
     */
    private static final int MAX_CONNECT_COUNT = 14;
    /**
     * Message codes for the Handler: 0 triggers one connection-status read, 1 triggers the
     * Wi-Fi/SIM check.
     */
    private static final int DELAY_GET_CONNECT_MANAGEMENT_SYSTEM_STATUS = 0;
    private static final int DELAY_GET_WIFI_OR_4G_CONNECT_STATUS = 1;
    /**
     * Built with the no-argument Handler constructor, so its messages run on the Looper of the
     * thread that creates this presenter; every delayed step of the connection chain passes
     * through here.
     */
    private Handler mHandlerConnectManagementSystem = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELAY_GET_CONNECT_MANAGEMENT_SYSTEM_STATUS:
                    Logger2.info(TAG, "mConnectCount :" + mConnectCount);
                    // Incrementing before the read means the first poll runs with count 1. With
                    // the limit of 14, a run makes at most 15 reads: after the 15th failure the
                    // count is 15 and ifConnectMaxCount gives up.
                    mConnectCount++;
                    readConnectStatus();
                    break;
                case DELAY_GET_WIFI_OR_4G_CONNECT_STATUS:
                    readRouterOrSimCardConnectStatus();
                    break;
                default:

            }
        }
    };

    public ConnectManagementSystemPresenterImpl(ConnectManagementSystemInterface connectManagementSystemInterface,
            Context context) {
        mConnectManagementSystemInterface = connectManagementSystemInterface;
        mContext = context;
    }

    /**
     * 读取系列号 域名 端口号 ssl加密方式
     */
    @Override
    public void readConnectSystemInfo() {
        // Reads five blocks in one call and fills the entity field by field. Each failed block
        // sets isShowToast and leaves a fallback: "NA" for the two strings, -1 for the country
        // code, nothing for the rest. The view then gets the entity plus that flag.
        Logger2.info(TAG, "readConnectSystemInfo");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(31200, 10));
        registerRequests.add(new RegisterRequest(30015, 10));
        registerRequests.add(new RegisterRequest(35102, 2));
        registerRequests.add(new RegisterRequest(42000, 1));
        // The 33 registers from 43066 come back as 66 bytes: protocol type (0-1), domain name
        // (2-61), port (62-63) and SSL mode (64-65). These match the addresses the send methods
        // write: 43066, 43067 for 30 registers, 43097 and 43098.
        registerRequests.add(new RegisterRequest(43066,
                33));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                ConnectManagementSystemEntity connectManagementSystemEntity = new ConnectManagementSystemEntity();
                boolean isShowToast = false;
                String registerCodeStr = "NA";
                RegisterResult registerCodeResult = map.get(31200);
                if (registerCodeResult == null || 1 != registerCodeResult.getStatus()) {
                    Logger2.info(TAG, "Init registCodeResult 31200 error");
                    isShowToast = true;
                } else {
                    byte[] data31200 = registerCodeResult.getResponseBytes();
                    if (data31200 != null) {
                        // Strings here are decoded with the platform default charset and trimmed,
                        // so leading and trailing NUL or space padding from the register is
                        // dropped.
                        registerCodeStr = new String(data31200, Charset.defaultCharset()).trim();
                    }
                }
                connectManagementSystemEntity.setRegistCode(registerCodeStr);

                String snStr = "NA";
                RegisterResult snResult = map.get(30015);
                if (snResult == null || 1 != snResult.getStatus()) {
                    Logger2.info(TAG, "Init snResult 30015 error");
                    isShowToast = true;
                } else {
                    byte[] data = snResult.getResponseBytes();
                    if (data != null) {
                        snStr = new String(data, Charset.defaultCharset()).trim();
                    }
                }
                connectManagementSystemEntity.setSerialNo(snStr);

                RegisterResult connectResult = map.get(35102);
                if (connectResult == null || 1 != connectResult.getStatus()) {
                    Logger2.info(TAG, "Init connectStatusResult 30015 error");
                    isShowToast = true;
                } else {
                    // Stored as its hex string, the same form readConnectStatus compares against
                    // "ff ff ff ff".
                    connectManagementSystemEntity.setConnectStatus(ByteUtils.bytesToHexString(
                            connectResult.getResponseBytes()));
                }

                int valueCountry = -1;
                RegisterResult countryResult = map.get(42000);
                if (countryResult == null || 1 != countryResult.getStatus()) {
                    Logger2.info(TAG, "Init valueCountry 42000 error");
                    isShowToast = true;
                } else {
                    valueCountry = ByteUtils.bytesToInt(countryResult.getResponseBytes());
                }
                connectManagementSystemEntity.setCountryEleCode(valueCountry);

                RegisterResult protocolTypeResult = map.get(43066);
                if (protocolTypeResult == null || 1 != protocolTypeResult.getStatus()) {
                    Logger2.info(TAG, "Init protocolTypeResult 43066 error");
                    isShowToast = true;
                } else {
                    byte[] protocolTypeBytes = new byte[2];
                    System.arraycopy(protocolTypeResult.getResponseBytes(), 0, protocolTypeBytes, 0, 2);
                    connectManagementSystemEntity.setProtocolType(ByteUtils.bytesToShort(protocolTypeBytes));

                    byte[] domainNameBytes = new byte[60];
                    System.arraycopy(protocolTypeResult.getResponseBytes(), 2, domainNameBytes, 0,
                            60);
                    connectManagementSystemEntity.setDomainName(
                            new String(domainNameBytes, Charset.defaultCharset()).trim());

                    byte[] portBytes = new byte[2];
                    System.arraycopy(protocolTypeResult.getResponseBytes(), 62, portBytes, 0, 2);
                    connectManagementSystemEntity.setPort(ByteUtils.bytesToInt(portBytes));

                    byte[] sslBytes = new byte[2];
                    System.arraycopy(protocolTypeResult.getResponseBytes(), 64, sslBytes, 0, 2);
                    connectManagementSystemEntity.setSslEntrypt(ByteUtils.bytesToShort(sslBytes));
                }
                mConnectManagementSystemInterface.updateManaementSystemInfoLayout(connectManagementSystemEntity,
                        isShowToast);
            }
        });
    }

    /**
     * 获取服务器ip地址
     */
    @Override
    public void readConnectStatusInfo() {
        // Reads the two registers at 35102 as one 32-bit int; a failed read shows the ip_get_error
        // toast. A value of -1 (every bit set) becomes an empty string; any other value is
        // formatted by the view's intToIp and shown.
        Logger2.info(TAG, "readConnectStatusInfo");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35102, 2));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult connectResult = map.get(35102);
                if (connectResult == null || 1 != connectResult.getStatus()) {
                    Logger2.info(TAG, "Init readConnectStatusInfo 30015 error");
                    mConnectManagementSystemInterface.showShortToast(R.string.ip_get_error);
                } else {
                    byte[] ipAddressBytes = connectResult.getResponseBytes();
                    int ipAddress = ByteUtils.bytesToInt32(ipAddressBytes);
                    String ip = "";
                    if (-1 != ipAddress) {
                        ip = mConnectManagementSystemInterface.intToIp(ipAddress);
                    }
                    mConnectManagementSystemInterface.updateSeverIp(ip);
                }
            }
        });
    }

    /**
     * 下发域名 端口 Ssl
     */
    @Override
    public void sendDeviceDataacQuisitionData(int valueProtocol, String domain, int port, int ssl) {
        // Writes protocol type, port, domain (30 registers from 43067) and SSL mode in one
        // writeRegister call. handleWriteResult then reports the outcome and, on full success,
        // starts the connection check.
        Logger2.info(TAG, "sendDeviceDataacQuisitionData :" + valueProtocol);
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(43066, 1, valueProtocol));
        registerRequests.add(new RegisterRequest(43097, 1, port));
        registerRequests.add(new RegisterRequest(43067, 30, domain));
        registerRequests.add(new RegisterRequest(43098, 1, ssl));
        ConnectServiceUtil.writeRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                handleWriteResult(map);
            }
        });
    }

    /**
     * Any entry that is null or has a status other than 1 marks the whole write as failed. The
     * view hears the outcome first, and only full success schedules the Wi-Fi/SIM check 5 s later.
     * An empty result map counts as success.
     */
    private void handleWriteResult(AbstractMap<Integer, RegisterResult> map) {
        boolean isFail = false;
        for (Map.Entry<Integer, RegisterResult> mapResult : map.entrySet()) {
            if (mapResult.getValue() == null || mapResult.getValue().getStatus() != 1) {
                Logger2.info(TAG, mapResult.getKey()
                        + "mapResult.getValue() == null || mapResult.getValue().getResponseResult() != 1");
                isFail = true;
            }
        }
        mConnectManagementSystemInterface.handWriteData(isFail);
        if (!isFail) {
            mHandlerConnectManagementSystem.sendEmptyMessageDelayed(DELAY_GET_WIFI_OR_4G_CONNECT_STATUS, 5000L);
        }
    }

    /**
     * 下发参数
     */
    @Override
    public void sendData(String domain, int port, int ssl) {
        // Same as sendDeviceDataacQuisitionData but without the protocol type, so register 43066
        // is not written.
        Logger2.info(TAG, "sendData :" + port);
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(43097, 1, port));
        registerRequests.add(new RegisterRequest(43067, 30, domain));
        registerRequests.add(new RegisterRequest(43098, 1, ssl));
        ConnectServiceUtil.writeRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                handleWriteResult(map);
            }
        });
    }

    /**
     * One poll of register 35102. A failed read, or the value "ff ff ff ff", counts as not yet
     * connected and goes to ifConnectMaxCount. Any other value reports success to the view and
     * ends the run without scheduling another poll.
     */
    private void readConnectStatus() {
        Logger2.info(TAG, "readConnectStatus");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35102, 2));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                RegisterResult connectResult = map.get(35102);
                if (connectResult == null || 1 != connectResult.getStatus()) {
                    Logger2.info(TAG, "Init readConnectStatusInfo 35102 error");
                    ifConnectMaxCount();
                } else {
                    String connectStatus = ByteUtils.bytesToHexString(connectResult.getResponseBytes());
                    if ("ff ff ff ff".equalsIgnoreCase(connectStatus)) {
                        ifConnectMaxCount();
                    } else {
                        Logger2.info(TAG, "Connection management system succeeded");
                        mConnectManagementSystemInterface.connectManagementSystemStatus(true);
                    }
                }
            }
        });
    }

    /**
     * Reads 35104 as a short and 35249 as an int in one call, and a failed read leaves 0 for that
     * value. A strength of 0 is not one of the two values checkWifiStrengthAndSimCardStatus
     * rejects, so a failed 35104 read still passes the check.
     */
    private void readRouterOrSimCardConnectStatus() {
        Logger2.info(TAG, "readRouterOr4gConnectStatus");
        ArrayList<RegisterRequest> registerRequests = new ArrayList<>();
        registerRequests.add(new RegisterRequest(35104, 1));
        registerRequests.add(new RegisterRequest(35249, 1));
        ConnectServiceUtil.readRegister(registerRequests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> map) {
                short wifiStrength = 0;
                RegisterResult routerResult = map.get(35104);
                if (routerResult == null || 1 != routerResult.getStatus()) {
                    Logger2.info(TAG, "Init routerResult 35104 error");
                } else {
                    wifiStrength = ByteUtils.bytesToShort(routerResult.getResponseBytes());
                }

                int readSimCardStatus = 0;
                RegisterResult simCardResult = map.get(35249);
                if (simCardResult == null || 1 != simCardResult.getStatus()) {
                    Logger2.info(TAG, "Init simCardResult 35249 error");
                } else {
                    readSimCardStatus = ByteUtils.bytesToInt(simCardResult.getResponseBytes());
                }

                Logger2.info(TAG, "wifiStrength :" + wifiStrength + "-readSimCardStatus:" + readSimCardStatus);
                if (checkWifiStrengthAndSimCardStatus(wifiStrength, readSimCardStatus)) {
                    // Resetting the count here gives each polling run the full retry budget, and
                    // the first status read is sent at once rather than after 2 s.
                    mConnectCount = 0;
                    mHandlerConnectManagementSystem.sendEmptyMessage(DELAY_GET_CONNECT_MANAGEMENT_SYSTEM_STATUS);
                } else {
                    Logger2.info(TAG, "RouterOr4gConnectStatus fail");
                    mConnectManagementSystemInterface.connectManagementSystemStatus(false);
                }
            }
        });
    }

    /**
     * Schedules the next poll 2 s later while mConnectCount is at most 14, otherwise reports
     * failure; for example, after the 15th failed read the count is 15 and the view gets false.
     */
    private void ifConnectMaxCount() {
        if (mConnectCount <= MAX_CONNECT_COUNT) {
            mHandlerConnectManagementSystem.sendEmptyMessageDelayed(DELAY_GET_CONNECT_MANAGEMENT_SYSTEM_STATUS,
                    2000L);
        } else {
            mConnectManagementSystemInterface.connectManagementSystemStatus(false);
        }
    }

    /**
     * 根据wifi信号状态和SIM卡使能状态存在值
     */
    private boolean checkWifiStrengthAndSimCardStatus(int wifiStrength, int readSimCardStatus) {
        // True when the strength is anything but 0x7fff or 0x7ffe, or when the SIM status is 3, 4,
        // 5, 6 or 0x100. For example, strength 0x7fff with SIM status 4 passes, while strength
        // 0x7ffe with status 2 fails.
        return (wifiStrength != 0x7fff && wifiStrength != 0x7ffe) || readSimCardStatus == 3
                || readSimCardStatus == 4
                || readSimCardStatus == 5 || readSimCardStatus == 6 || readSimCardStatus == 0x100;
    }
}
