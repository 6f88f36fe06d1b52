/*
 * Sends one encoded register command over the shared socket and publishes the device's reply as a
 * local broadcast. execute builds the frame through the base class, keeps it for resolving
 * replies, and may pause before sending. It then hands the frame to sendWithRetry, which
 * alternates sendBytes and the base readFrame until a reply resolves or a retry limit is reached.
 * Apart from a null command, each path ends in one broadcastResult call, or in a disconnect
 * broadcast for a socket error. getResponse only has a value once sendWithRetry has finished.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import android.content.Context;
import android.content.Intent;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.factory.ResponseFactory;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public class RegisterRequest extends Request
{
    
    /**
     * Reply left by the last sendWithRetry run; stays null if execute fails before any reply is
     * resolved.
     */
    private Response response;
    
    /**
     * Encoded request kept so that each reply can be matched against the request's header and
     * function bytes.
     */
    private byte[] sendDataByte;
    
    private BaseCommand requestCommand;
    
    public RegisterRequest(Context context, Socket socket, BaseCommand command, TcpHeadCommand requestContext,
            int requestType)
    {
        super(context, socket, requestContext, requestType);
        this.requestCommand = command;
    }
    
    /**
     * Does nothing when the stream or data is null. The hex log line is written only when full
     * logging is on and SolarUtils.isFrameMatch reports false for the data.
     */
    private void sendBytes(byte[] data) throws IOException
    {
        OutputStream os = socket.getOutputStream();
        if (os != null && data != null)
        {
            if (SolarUtils.isLogComplete() && !SolarUtils.isFrameMatch(data))
            {
                Logger2.info("RegisterRequest", "send data == " + ByteUtils.toHexString(data) + "   PID" + android.os.Process.myTid());
            }
            os.write(data);
            os.flush();
        }
    }
    
    /**
     * Each pass first reacts to the previous reply, then reads and resolves one new frame; the
     * limit check after the read broadcasts whatever that frame resolved to. Trace with replies
     * all carrying exception code 6: send, read r1; resend (i=1), read r2; resend (i=2), read r3;
     * resend (i=3), read r4. r4 is then broadcast even if it failed, so up to four sends occur.
     */
    private void sendWithRetry(byte[] data,int j) throws IOException
    {
        
        Response respon = null;
        
        boolean flag = true;
        
        int count = 0;
        
        int sendCount = 0;
        
        byte[] respRe = null;
        int i = 0;
        // Resends on device error codes 4, 6 and 8 and re-reads on unexpected frames, at most three times each
        do
        {
            if (respon == null)
            {
                sendBytes(data);
                sendCount++;
            }
            else
            {
                if (respon.isResolveOk())
                {
                    response = respon;
                    broadcastResult(respon);
                    return;
                }
                else
                {
                    // Bytes -125, -122 and -112 are 0x83, 0x86 and 0x90 as signed bytes, the
                    // exception forms of function codes 0x03, 0x06 and 0x10; byte 8 then holds the
                    // device's error code.
                    if (respRe != null && 9 <= respRe.length && (-125 == respRe[7] || -122 == respRe[7] || -112 == respRe[7]))
                    {
                        
                        if (4 == respRe[8] || 6 == respRe[8] || 8 == respRe[8])
                        {
                            sendBytes(data);
                            i++;
                            Logger2.info("RegisterRequest", "errCodeResendCount count == " + i);
                        }
                        else
                        {
                            // Any other error code is final and is broadcast with no resend.
                            response = respon;
                            broadcastResult(respon);
                            return;
                        }
                        
                    }
                    else if (respRe == null || 10 > respRe.length || 6 != respRe[7] || -61 != respRe[8]
                            || 79 != respRe[9])
                    {
                        count++;
                        Logger2.info("RegisterRequest", "reRec count == " + sendCount);
                    }
                }
            }
            
            // A SocketException thrown inside readFrame comes back wrapped in a plain IOException,
            // so it reaches the generic handler in execute, not the disconnect branch.
            respRe = readFrame(socket.getInputStream());
            if (SolarUtils.isLogComplete() && SolarUtils.isLogComplete())
            {
                Logger2.info("RegisterRequest", "receive data == " + ByteUtils.bytesToHexString(respRe));
            }
            // The factory picks the response class by the command's name; resolve then matches the
            // reply against the stored request.
            respon = ResponseFactory.getInstance().createResponse(requestCommand.getName()).resolve(sendDataByte, respRe);
            // sendCount is raised only while no reply has been resolved yet, so after the first
            // pass the resend count i and the re-read count decide when the loop stops.
            if (sendCount >= 3 || count >= 3 || i >= 3)
            {
                flag = false;
                response = respon;
                broadcastResult(respon);
            }
        }
        while (flag);
        
    }
    
    public Response getResponse()
    {
        return response;
    }
    
    @Override
    public void execute()
    {
    	
        try
        {
            // A null command ends without sending or broadcasting anything.
            if (null == requestCommand)
            {
                return;
            }
            
            byte[] data = buildRequest(requestCommand);
            sendDataByte = data;
            
            // WLAN scan state request
            if (requestType == 66)
            {
                try
                {
                    // The one-second pause comes before the first send; an interrupt is only
                    // logged and the request still goes out.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    Logger2.error("RegisterRequest", "TAG_WLAN_SCAN_STATE", e);
                }
            }
            
            sendWithRetry(data,0);
        }
        catch (SocketException e)
        {
            // Only a SocketException raised directly here, such as while writing, takes this path,
            // and result listeners for the request type receive no broadcast.
            SolarUtils.sendLocalBroadcast(context, new Intent("COMMON_DISCONNECTED"));
            
            Logger2.error("RegisterRequest", "run", e);
        }
        catch (Exception e)
        {
            // Listeners receive a null RESPONSE extra to mark the failure.
            broadcastResult(null);
            Logger2.error("RegisterRequest", "run", e);
        }
    }
    
    @Override
    public String toString()
    {
        return "RegisterRequest [requestCommand=" + requestCommand + ", sendDataByte=" + Arrays.toString(sendDataByte) + "]";
    }
    
}
