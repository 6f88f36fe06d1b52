/*
 * Decodes the reply to an upgrade query. After the base match it requires the reply's function
 * byte to equal the request's exactly. It then reads child code, length and upgrade flag at
 * offsets 8 to 10 and keeps the rest as custom data.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

public class UpgradeResponse extends Response
{

    private int funCode;

    private int childCode;

    private int dataLength;

    private int isUpgrade;

    private byte[] customData;

    @Override
    public String toString()
    {
        return "UpgradeResponse [funCode=" + funCode + ", childCode=" + childCode + ", dataLength=" + dataLength + ", isUpgrade=" + isUpgrade + ", customData="
                + Arrays.toString(customData) + "]";
    }

    @Override
    public Response resolve(byte[] sendData, byte[] responseData)
    {
        if (super.resolve(sendData, responseData).isResolveOk())
        {
            Logger2.error("UpgradeResponse receiver ", "receiver data = " + ByteUtils.bytesToHexString(responseData));
            funCode = ByteUtils.byteToInt(responseData[7]);
            // The base check already matched the low seven bits, so a difference here means the
            // reply is the exception form with the top bit set.
            if (sendData[7] != funCode)
            {
                setResolveOk(false);
                setDesp("异常了");
            }
            else if (responseData.length < 11)
            {
                setResolveOk(false);
            }
            else
            {
                childCode = ByteUtils.byteToInt(responseData[8]);
                dataLength = ByteUtils.byteToInt(responseData[9]);
                isUpgrade = ByteUtils.byteToInt(responseData[10]);
                // A 14-byte reply leaves three bytes of custom data; an 11-byte reply leaves an
                // empty array.
                customData = Arrays.copyOfRange(responseData, 11, responseData.length);
            }

        }

        return this;
    }
}
