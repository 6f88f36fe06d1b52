/*
 * Parses the reply to a read of alarm serial data. Function 0x03 yields a byte count at offset 8
 * and the raw bytes after it. The exception form 0x83 marks the reply failed and takes its text
 * from the error code at offset 8.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.AbnormalTable;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.Arrays;

public class AlarmSerialResponse extends Response
{
    
    private String funCode;
    
    private int byteNum;
    
    private byte[] value;
    
    @Override
    public Response resolve(byte[] sendData, byte[] responseData)
    {
        // The base result is not checked, so a reply whose tags or function do not match is still
        // parsed below, with resolveOk left false.
        super.resolve(sendData, responseData);
        if (SolarUtils.isLogComplete())
        {
            Logger2.info("AlarmSerialResponse", "receiver data == " + Arrays.toString(responseData));
        }
        // Nine bytes are the minimum for reading offset 8.
        if (responseData == null || responseData.length < 9)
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
            // value takes every byte after offset 8, so a 13-byte reply gives a 4-byte value
            // whatever byteNum says; any other function code leaves both fields unset.
            value = Arrays.copyOfRange(responseData, 9, responseData.length);
        }
        return this;
    }
    
    @Override
    public String toString()
    {
        return "AlarmSerialResponse [funCode=" + funCode + ", byteNum=" + byteNum + ", value=" + ByteUtils.bytesToHexString(value) + ", desp=" + getDesp()
                + ", resolve=" + isResolveOk() + "]";
    }
    
}
