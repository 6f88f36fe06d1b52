/*
 * Callback interface that hands device status results to a view in stages: initial data,
 * second-pass data, detail data, and optimizer file items grouped as a list of lists.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.view;

import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.model.DeviceStatusInfo;

import java.util.ArrayList;

public interface DeviceStatusView {

    /**
     * 初始化数据返回
     */
    void readDataInitResult(DeviceStatusInfo result);

    /**
     * 细节数据返回
     */
    void readDataSecondResult(DeviceStatusInfo result);
    void readDataDetailResult(DeviceStatusInfo result);
    void readOptimizerFileDataResult(ArrayList<ArrayList<OptimizerFileData.PLCItem>> list);
}
