/*
 * Declares the calls for the device Wi-Fi page: one read of its settings, and writes for tx mode,
 * tx choose, and the SSID with its network data.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

public interface SelfWifiPresenter {

    void readWifiInfo();

    void sendTxmodeValue(int txMode);

    void sendTxChooseValue(int Pos);

    void sendWifiInfo(String wifiName, ByteBuilder datas);

}
