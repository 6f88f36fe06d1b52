/*
 * Parses the reply to a single register read. Function 0x03 stores the byte count from offset 8
 * and the data after it, while the exception form 0x83 marks the reply failed with an error text.
 * getValue hands out a copy of the data, and getValueString decodes that copy as text.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.AbnormalTable;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ReadSingleRegisterResponse extends Response
{
    
    private String funCode;
    
    private int byteNum;
    
    private byte[] value;
    
    @Override
    public Response resolve(byte[] sendData, byte[] responseData)
    {
        super.resolve(sendData, responseData);
        // Further parsing runs only when the base tags and function matched.
        if (isResolveOk())
        {
            try
            {
                if (responseData == null || responseData.length == 0)
                {
                    setResolveOk(false);
                    return this;
                }
                funCode = CommonUtils.byteToHex(responseData[7]);
                if ("0x83".equals(funCode))
                {
                    setResolveOk(false);
                    setDesp(AbnormalTable.describeError(responseData[8]));
                }
                else if ("0x03".equals(funCode))
                {
                    byteNum = ByteUtils.byteToInt(responseData[8]);
                    value = Arrays.copyOfRange(responseData, 9, responseData.length);
                }
            }
            catch (Exception e)
            {
                // A parse failure is only logged; fields set before it keep their values and the
                // resolve flag is left as it was.
                Logger2.error("ReadSingleRegisterResponse", "resolve", e);
            }
        }
        return this;
    }
    
    /**
     * Returns a fresh copy so callers cannot change the stored bytes; null until a 0x03 reply has
     * been parsed.
     */
    public byte[] getValue()
    {
        if (value != null)
        {
            return Arrays.copyOfRange(value, 0, value.length);
        }
        return null;
    }
    
    /**
     * Call only after a successful 0x03 resolve, because a null value makes the String constructor
     * throw. Decoding uses the platform default charset, and trim drops leading and trailing
     * characters up to U+0020, zero padding included.
     */
    public String getValueString()
    {
        return new String(getValue(), Charset.defaultCharset()).trim();
    }
    
    @Override
    public String toString()
    {
        return "ReadSingleRegisterResponse [funCode=" + funCode + ", byteNum=" + byteNum + ", value=" + ByteUtils.bytesToHexString(value) + ", desp="
                + getDesp() + ", resolve=" + isResolveOk() + "]";
    }
    
}
