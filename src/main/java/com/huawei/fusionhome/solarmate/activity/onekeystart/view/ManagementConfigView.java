/*
 * Callback contract through which a presenter reports to a management-connection screen. Results
 * arrive as a ManagementConfigConnEntity, strings for IP, mask, gateway and MAC, ints for
 * progress, strength, dBm, types and error codes, booleans for outcomes, and a RouterWifi list for
 * a scan. isDestroyed is the single method that returns a value, so a caller can check the screen
 * before delivering a result.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view;

import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ManagementConfigConnEntity;
import com.huawei.fusionhome.solarmate.entity.RouterWifi;

import java.util.List;

public interface ManagementConfigView {
    void readDataResult(ManagementConfigConnEntity managementConfigEntity);

    /**
     * One callback covers several writes; the int type tells the implementer which write the
     * result belongs to.
     */
    void setValueResult(boolean result, int type);

    void setPINValueResult(boolean result, int type);

    void showWifiConnectedIP(String ip);

    void showWifiConnectedMask(String mask);

    void showWifiConnectedGateway(String gateway);

    void showWifiConnectedMAC(String mac);

    void show4GConnectedIP(String ip);

    void setPINStatus(ManagementConfigConnEntity managementConfigEntity);

    void refreshProgress(int i);

    void connectFailed();

    void loginFailed();

    void loginSuccess();

    void connectRouteSuccess();

    void connectRouteFailed(int type);

    void judgePINInputTimes(ManagementConfigConnEntity managementConfigEntity);

    void deviceHasBeenConnected();

    void connectManagementSuccess();

    void connectManagementFailed(int type);

    void judgeWifiStrength(int strength);

    void judge4GStrength(int strength);

    void strengthValue(int dbm);

    /**
     * Success and error of a Wi-Fi list read arrive through two separate methods; the error method
     * carries no detail.
     */
    void onWifiListSuccess(List<RouterWifi> routerWifiList);

    void onWifiListError();

    boolean isDestroyed();

    void onStartReConnect();

    void onWifiConnectSuccess();

    void onWifiConnectFail();

    void readInitInfoResult(ManagementConfigConnEntity managementConfigEntity);

    void readInitDongleResult(ManagementConfigConnEntity managementConfigEntity);

    void readInitFeDongleResult(ManagementConfigConnEntity managementConfigEntity);

    void onCheckBaseStationError(int errorCode);

    void onCheckBaseStationOk();

    void enableSwitch(boolean enabled);

    void onWifiConfigSendResult(boolean result);

    void onFeDongeConfigSendResult(boolean result);

    void readInitRouterResult(ManagementConfigConnEntity managementConfigEntity);

    void connectSuccess();

    /**
     * The second flag lets the implementer tell which configuration path produced this result.
     */
    void onManagementConfigSendResult(boolean result, boolean isFrom4GConfig);
}
