/*
 * Decodes a reply about activation progress: once the parent class accepts the frame, it reads
 * four single-byte fields at offsets 8 to 11 and logs whether progress still needs to be queried.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

public class ActiveProgressResponse extends CommandResponse
{
    private int childCode;
    
    private int dataLength;
    
    private int fileType;
    
    private int activeStatus;
    
    private int progress;
    
    @Override
    public String toString()
    {
        return "ActiveProgressResponse [childCode=" + childCode + ", dataLength=" + dataLength + ", fileType="
                + fileType + ", activeStatus=" + activeStatus + ", progress=" + progress + "]";
    }
    
    @Override
    public Response resolve(byte[] sendData, byte[] responseData)
    {
        if (super.resolve(sendData, responseData).isResolveOk())
        {
            // A reply shorter than 12 bytes is marked unresolved and the fields stay 0, since
            // offset 11 would not exist.
            if (responseData.length < 12)
            {
                setResolveOk(false);
                return this;
            }
            childCode = ByteUtils.byteToInt(responseData[8]);
            dataLength = ByteUtils.byteToInt(responseData[9]);
            fileType = ByteUtils.byteToInt(responseData[10]);
            activeStatus = ByteUtils.byteToInt(responseData[11]);
            // The decision is only logged; no field changes with it.
            if (activeStatus == 0)
            {
                Logger2.info("ActiveProgressResponse", "No need to query activation progress");
            }
            else
            {
                Logger2.info("ActiveProgressResponse", "Need to query activation progress");
            }
            
        }
        
        return this;
    }
}
