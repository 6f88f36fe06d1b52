/*
 * Slices a raw PLC file buffer at fixed offsets into a PLCFileData: version 0–4, CCO version 4–34,
 * serial 40–60, STA count 70–72, STA records from 72.
 */
package com.huawei.fusionhome.solarmate.activity.device.upgrade;

import java.util.Arrays;

public class PLCFileDataParser {
    public static PLCFileData wrapData(byte[] data) {
        PLCFileData d = new PLCFileData();
        d.setFileVersion(Arrays.copyOfRange(data, 0, 4));
        d.setCcoVersionCode(Arrays.copyOfRange(data, 4, 34));
        d.setSN(Arrays.copyOfRange(data, 40, 60));
        d.setSTALength(Arrays.copyOfRange(data, 70, 72));
        d.setData(Arrays.copyOfRange(data, 72, data.length));
        return d;
    }
}
