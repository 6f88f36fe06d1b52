/*
 * View contract for a router and Wi-Fi connection screen. It receives connect, login and route
 * results, progress updates, raw Wi-Fi scan list bytes with a scan status, and the send results of
 * the Wi-Fi and dongle settings. isDestroyed lets a caller check whether the view still exists
 * before it updates it.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.RouterConfigEntity;

public interface ConnectRouterConfigInterface {

    void closeDialog();

    void connectSuccess();

    void connectFailed();

    void loginFailed();

    void loginSuccess();

    void update(RouterConfigEntity entity);

    void refreshProgress(int progress);

    boolean isDestroyed();

    void connectRouteSuccess();

    void connectRouteFailed(int event);

    void onWifiConnectSuccess();

    void onWifiConnectFail();

    void deviceHasBeenConnected();

    void visibileDhcpSwitch();

    /**
     * 处理wifi列表数据
     *
     * @param data wifi列表数据
     */
    void handWifiList(byte[] data);

    /**
     * 处理扫描wifi列表状态
     *
     * @param best 扫描状态
     */
    void handScanWifiStatus(int best);

    void goneTitleRight();

    void stopScan();

    void showMessageById(int postfixMessageIDs);

    void onWifiConfigSendResult(boolean isSuccess);

    void onFeDongeConfigSendResult(boolean isSuccess);

    void onWifiEnableSetResult(int bit);

}
