/*
 * Callback contract for a device list screen. Most methods report a boolean outcome or an int
 * code. getAllResult delivers a String key with a list of DeviceListEntity.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view;

import com.huawei.fusionhome.solarmate.activity.onekeystart.model.DeviceListEntity;

import java.util.List;

public interface DeviceListView {
    /**
     * The key arrives alongside the list, so one callback can serve more than one kind of query.
     */
    void getAllResult(String key, List<DeviceListEntity> temp);

    void getOptData(DeviceListEntity deviceListEntity);

    void onOptWrite(boolean isSuccess);

    void onSingleWrite(boolean isSuccess);

    void onReadOptData(DeviceListEntity deviceListEntity);

    void onWirteAmmeterFail(int i);

    void onCheckBackupResult(boolean isSuccess);

    void onAddBackupFail();

    void onReadInOrOut(int type);

    void onWriteDbResult(int result);

    void onDbCheckDialog();

    void onWriteOffGridModo(boolean isSuccess);
}
