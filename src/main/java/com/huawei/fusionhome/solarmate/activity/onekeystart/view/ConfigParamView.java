/*
 * Callback contract through which a screen receives results. Most methods take a single boolean
 * success flag. Others pass a ConfigParamEntity, an OtherInverter, or longitude and latitude
 * strings, and onSendInverterListOver takes nothing.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view;

import com.huawei.fusionhome.solarmate.activity.onekeystart.model.ConfigParamEntity;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.OtherInverter;

public interface ConfigParamView {
    void writeTimeResult(boolean result);

    void writeCoutryCodeResult(boolean result);

    /**
     * Carries two separate flags, so an implementer can handle either outcome succeeding while the
     * other fails.
     */
    void writeTimeZoneResult(boolean result, boolean inverterResult);

    void writeGPSlatResult(boolean result);

    void writeGPSlonResult(boolean result);

    /**
     * Both values arrive as strings, longitude first, so no number conversion is done before the
     * view sees them.
     */
    void readGPSlonlatResult(String lon, String lat);

    void writeOutputModeResult(boolean result);

    void readDataResult(ConfigParamEntity configParamEntity);

    void readAbnormalResult(ConfigParamEntity configParamEntity_read);

    /**
     * Takes one OtherInverter at a time, so a caller reporting several inverters makes one call
     * for each.
     */
    void onFindOtherInverter(OtherInverter otherInverter);

    void onOtherInverterWriteResult(OtherInverter otherInverter);

	void onDisableParallelMaintenance(boolean result);

    void enableParallelMaintenanceResult(boolean isSuccess);

    void disableParallelMaintenanceResult(boolean isSuccess);

    void onSendInverterListOver();
    
    void forSilenceResult(boolean isSuccess);
    
    void notForSilenceResult(boolean isSuccess);
    
    void writeDataResult(boolean isSuccess);
}
