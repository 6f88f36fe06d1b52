/*
 * Callback that hands over loaded PLC items and asks the receiver to refresh its display.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import java.util.ArrayList;

interface PlcItemsCallback {
    void notifyRefresh();
    void onPlcItemsLoaded(ArrayList<OptimizerFileData.PLCItem> plcItems);

}
