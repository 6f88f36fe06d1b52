/*
 * Declares one callback, setBasicVersion, that hands a DeviceUpgradeEntity to whatever implements
 * this listener.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade.view;

import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.model.DeviceUpgradeEntity;

public interface IDeviceViewListener {
    void setBasicVersion(DeviceUpgradeEntity deviceUpgradeEntity);
}
