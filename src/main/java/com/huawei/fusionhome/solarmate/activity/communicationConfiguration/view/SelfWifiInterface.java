/*
 * Callbacks SelfWifiActivity implements: it refreshes the Wi-Fi and antenna fields from a
 * SelfWifiEntity, reports a successful send, shows toasts, and closes its progress dialog.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.SelfWifiEntity;

public interface SelfWifiInterface {

    void handSendDataSuccess();
    void showShortToast(int srcId);
    void closeProDialog();
//更新wifi信息
    void updateSelfWifiInfoLayout(SelfWifiEntity selfWifiEntity);
//更新天线模式
    void updateTxLayout(SelfWifiEntity selfWifiEntity);
}
