/*
 * Declares the router Wi-Fi operations a presenter offers its view: reading Wi-Fi and dongle info,
 * scanning and listing networks, writing the Wi-Fi setup or enable mode, reconnecting, lifecycle
 * hooks, and decoding raw bytes into RouterWifi entries.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.RouterConfigEntity;
import com.huawei.fusionhome.solarmate.entity.RouterWifi;

import java.util.List;

/**
 * Configuration router配置
 *
 */
public interface ConnectRouterConfigPresenter {
    void readRouterWifiInfo();

    void readDongleType();

    void onDestory();

    void onResume();

    void readWifiList();

    void startScanWifi();

    void scanWifiCompelete();

    void startReconnect();

    void writeWifiConfig(RouterConfigEntity entity);

    void writeWifiEnable(int mode);

    List<RouterWifi> resolveRouter(byte[] byteStr);
}
