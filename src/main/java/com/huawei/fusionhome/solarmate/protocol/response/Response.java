/*
 * Base class for every decoded device reply. resolve checks a reply against the request that
 * produced it, and subclass parsers may then clear the result through setResolveOk or replace the
 * text through setDesp. The class is Serializable so that a resolved instance can travel as an
 * Intent extra. Raw request and reply bytes are kept and handed out only as copies.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base reply class. A reply matches its request when bytes 0 and 1 are equal and function byte 7
 * is the request's, or its exception form (top bit set).
 * Subclasses call this resolve first and then parse further.
 */
public class Response implements Serializable
{
    /**
     * Set only by the first resolve call that gets past the null and length check; later calls on
     * the same object keep the original bytes.
     */
    private byte[] sendMsg;
    
    private byte[] receiveMsg;
    
    private String desp;
    
    private byte funCode;
    
    private byte subCode;
    
    private boolean resolveOk = false;

    public Response resolve(byte[] sendData, byte[] responseData)
    {
        // Arrays of 7 or 8 bytes pass this check, but reading offset 7 or 8 below then throws, and
        // the catch marks the reply unresolved.
        if (sendData == null || responseData == null || sendData.length < 7 || responseData.length < 7)
        {
            resolveOk = false;
            desp = "返回的字节为null";
            return this;
        }
        try
        {
            if (this.sendMsg == null)
            {
                this.sendMsg = sendData;
            }
            if (this.receiveMsg == null)
            {
                this.receiveMsg = responseData;
            }
            byte sendTag1 = sendData[0];
            byte sendTag2 = sendData[1];
            byte sendFunc = sendData[7];
            byte receiveTag1 = responseData[0];
            byte receiveTag2 = responseData[1];
            byte receiveFunc = responseData[7];
            funCode = receiveFunc;
            subCode = responseData[8];
            // An exception reply carries the request's function with the top bit set, such as 0x83
            // in answer to 0x03; subclasses decode it.
            if (sendTag1 == receiveTag1 && sendTag2 == receiveTag2 && sendFunc == (receiveFunc & 0x7F))
            {
                resolveOk = true;
                desp = "返回 的标志是一致的";
            }
            else
            {
                resolveOk = false;
                desp = "返回 的标志是不一致的";
            }
            
        }
        catch (Exception e)
        {
            // desp keeps whatever it held before, so a failure here may carry no description.
            resolveOk = false;
            Logger2.error("Response", "resolve error msg = " + e.getMessage(), e);
        }
        return this;
    }
    
    public boolean isResolveOk()
    {
        return resolveOk;
    }
    
    public void setResolveOk(boolean resolveOk)
    {
        this.resolveOk = resolveOk;
    }
    
    public String getDesp()
    {
        return desp;
    }

    public void setDesp(String desp){
        this.desp = desp;
    }

    
    public byte[] getSendMsg()
    {
        if (sendMsg != null)
        {
            return Arrays.copyOfRange(sendMsg, 0, sendMsg.length);
        }
        return null;
    }
    
    public byte[] getReceiveMsg()
    {
        if (receiveMsg != null)
        {
            return Arrays.copyOfRange(receiveMsg, 0, receiveMsg.length);
        }
        return null;
    }
    
    @Override
    public String toString()
    {
        return "Response [sendMsg=" + Arrays.toString(sendMsg) + ", receiveMsg=" + Arrays.toString(receiveMsg) + ", isResolveOk=" + resolveOk + ", desp=" + desp + "]";
    }
    
    public String describe()
    {
        return toString();
    }
}
