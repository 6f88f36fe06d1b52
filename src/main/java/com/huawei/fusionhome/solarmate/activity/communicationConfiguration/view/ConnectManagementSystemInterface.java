/*
 * View contract for a management-system connection screen: it fills its layout from a
 * ConnectManagementSystemEntity, turns an int into IP text, and shows toasts, write results, a
 * failure dialog, connection status and the server IP.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.model.ConnectManagementSystemEntity;

public interface ConnectManagementSystemInterface {

    void updateManaementSystemInfoLayout(ConnectManagementSystemEntity entity, boolean initFlag);

    String intToIp(int ip);

    void showShortToast(int strID);

    void handWriteData(boolean success);

    void showConnectFailDialog();

    void connectManagementSystemStatus(boolean show);

    void updateSeverIp(String serverIp);


}
