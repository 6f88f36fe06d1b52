/*
 * Decodes a version reply after the CommandResponse check, reading a sub-code at byte 8, a length
 * at byte 9, then two fixed 20-byte ASCII fields at offsets 10 and 30.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

public class QueryVersionResponse extends CommandResponse {

    private int childCode;
    private int dataLength;
    private String version;
    private String patchVersion;

    @Override
    public Response resolve(byte[] sendMsg, byte[] data) {
        if (super.resolve(sendMsg, data).isResolveOk()) {
            try {
                childCode = ByteUtils.byteToInt(data[8]);
                dataLength = ByteUtils.byteToInt(data[9]);

                // A reply shorter than 50 bytes but at least 30 gets zero bytes as padding in
                // these fields. A reply too short for an offset makes the copy throw; the catch
                // logs this, and fields not reached stay at 0 or null.
                byte[] vBytes = Arrays.copyOfRange(data, 10, 30);
                byte[] pvBytes = Arrays.copyOfRange(data, 30, 50);

                version = new String(vBytes, "ASCII");
                patchVersion = new String(pvBytes, "ASCII");


            }catch (Exception e){
                Logger2.error("QueryVersionResponse", "QueryVersionResponse: is out of Array's index", e);
            }

        }

        return this;
    }

    @Override
    public String toString() {
        return "QueryVersionResponse [childCode=" + childCode + ", dataLength=" + dataLength + ", version=" + version
                + ", patchVersion=" + patchVersion + "]";
    }

}
