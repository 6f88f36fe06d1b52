/*
 * Decodes the optimizer file header from a fixed 14-byte prefix and passes the remaining bytes to
 * OptimizerFileData.setData. Bytes 8 to 11 are not read.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import java.util.Arrays;

public class OptimizerFileParser {

    public static boolean checkDataValid(byte[] value) {
        if (value.length < 14)
            return false;

        return true;
    }

    public static OptimizerFileData wrapData(byte[] value) {
        OptimizerFileData optimizerFile = new OptimizerFileData();

        if (value == null || value.length == 0) {
            return optimizerFile;
        }

        // Zero-pads input shorter than 14 bytes so every header slice exists. Example: a 5-byte
        // input gets a record count of 0 and an empty body.
        value = Arrays.copyOf(value, Math.max(value.length, 14));

        optimizerFile.setFileVersionName(Arrays.copyOfRange(value, 0, 4));

        optimizerFile.setSpecialCode(Arrays.copyOfRange(value, 4, 6));

        optimizerFile.setLength(Arrays.copyOfRange(value, 6, 8));

        optimizerFile.setPLCLength(Arrays.copyOfRange(value, 12, 14));

        int prefixLen = 14;
        optimizerFile.setData(Arrays.copyOfRange(value, prefixLen, value.length));

        return optimizerFile;
    }
}
