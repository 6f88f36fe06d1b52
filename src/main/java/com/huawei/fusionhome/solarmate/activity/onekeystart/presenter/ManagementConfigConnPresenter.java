/*
 * Declares the operations a screen can ask of its management-connection presenter: reading device
 * data, writing field, network-mode, APN and PIN values, scanning for and configuring Wi-Fi,
 * checking connection and PIN state, and lifecycle hooks. Every method except recommendIP and
 * setCountryEleCode returns void, so results must come back through some other channel than the
 * return value.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.presenter;

import android.content.Context;

import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ManagementConfigConnEntity;

public interface ManagementConfigConnPresenter {
    void readManagementConfigData();

    void readInitInfo();

    void readDongleInfo();

    void readFeDongleInfo();

    void readRouterInfo();

    void sendFieldName();

    void sendData(int length, String fieldName, int fieldType);

    void sendNetModeValue(int networkmodevalue, int length);

    void sendAPNModeValue(int ipmode, int length);

    void sendPIN();

    void sendPINData(int addr, String value, int length);

    void sendCheckManagement();

    void checkScanWifiStatus();

    void readWifiList();

    /**
     * The boolean lets one write method serve two sources of the configuration, so an
     * implementation can branch on it.
     */
    void writeWifiConfig(ManagementConfigConnEntity managementConfigEntity, boolean isFormServerConfig);

    void startCheckBaseStation();

    void startReconnect();

    void writeFeDongleConfig(ManagementConfigConnEntity entity);

    /**
     * onPause, onResume and removeHandler are lifecycle hooks for the owning screen to forward its
     * own events through.
     */
    void onPause();

    void onResume();

    void removeHandler();

    /**
     * One of the only two methods that return a value: it takes a Context and an address string
     * and returns a String.
     */
    String recommendIP(Context context, String ipAddress);

    void readDongleStaus();

    void readWifiConnectedMsg();

    void readWifiSignalStrength();

    void startScanWifi();

    void read4GConnectedMsg();

    void read4GSignalStrength();

    void readPINInputTimes();

    void readPINCheckStatus();

    void checkManagementStatus();

    String setCountryEleCode(int countryCode);
}
