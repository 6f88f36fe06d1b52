package com.huawei.fusionhome.solarmate.activity.device.addmodel;

/**
 * Result of reading the optimizer file (ReadSerialOptimizerFile).
 */
public interface ReadSerialOptResult {
    /**
     * Called with the file bytes and 0, or with null and the device's error code (0 when the
     * read failed without one).
     */
    void onResult(byte[] result, int errorCode);
}
