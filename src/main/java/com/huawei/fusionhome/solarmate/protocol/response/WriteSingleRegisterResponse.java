/*
 * Decodes the reply to a register write, either a single write (0x06) or a multiple write (0x10).
 * A normal reply yields the echoed register address and the bytes after it, and the exception
 * forms 0x86 and 0x90 fail with a text from the error code at offset 8.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.utils.AbnormalTable;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

public class WriteSingleRegisterResponse extends Response
{
    
    private int funCode;
    
    private String registerAddr;
    
    private byte[] value;
    
    @Override
    public Response resolve(byte[] sendData, byte[] responseData)
    {
        super.resolve(sendData, responseData);
        if (!isResolveOk())
        {
            return this;
        }

        funCode = ByteUtils.byteToInt(responseData[7]);
        // A function code outside these four leaves the reply resolved with no fields set.
        if (funCode == 0x86 || funCode == 0x90)
        {
            setResolveOk(false);
            setDesp(AbnormalTable.describeError(responseData[8]));
        }
        else if (funCode == 0x06 || funCode == 0x10)
        {
            // Ten bytes are needed for the two address bytes at offsets 8 and 9.
            if (responseData.length < 10)
            {
                setResolveOk(false);
                return this;
            }
            // Integer.toHexString gives lowercase digits with no leading zeros, so an address of
            // 16 is stored as "10".
            registerAddr = Integer.toHexString(ByteUtils.bytesToInt(responseData[8], responseData[9]));
            // For 0x10 the bytes after the address are the echoed register quantity; for 0x06 they
            // are the written value.
            value = Arrays.copyOfRange(responseData, 10, responseData.length);
        }
        
        return this;
    }
    
    public String getRegisterAddr()
    {
        return registerAddr;
    }
    
    /**
     * Returns a copy, or null when no normal write reply has been parsed.
     */
    public byte[] getValue()
    {
        if (value != null)
        {
            return Arrays.copyOfRange(value, 0, value.length);
        }
        return null;
    }
    
    @Override
    public String toString()
    {
        return "WirteSingleRegisterResponse [funCode=" + funCode + ", registerAddr=" + registerAddr + ", value=" + ByteUtils.bytesToHexString(value)
                + ", desp=" + getDesp() + ", resolve=" + isResolveOk() + "]";
    }
    
}
