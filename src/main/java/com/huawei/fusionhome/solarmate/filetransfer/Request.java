/*
 * Shared base for socket requests. It stamps each header with a fresh sequence number, encodes
 * header plus command into one frame, reads length-prefixed reply frames, and announces results
 * through in-process broadcasts keyed by request type. Subclasses implement execute, usually as
 * buildRequest, a write, readFrame and then broadcastResult. readFrame locks on the class object,
 * so only one frame read runs at a time across all Request instances.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.SequenceGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public abstract class Request
{
    
    /**
     * Also used as text for the broadcast action that result listeners register for.
     */
    protected int requestType = -1;
    
    protected Context context;
    
    protected Socket socket;
    
    /**
     * Header object supplied by the caller; the constructor overwrites its flag, so one header
     * reused across requests is renumbered each time.
     */
    protected TcpHeadCommand requestContext;
    
    public Request(Context context, Socket socket, TcpHeadCommand tcpContext, int reqType)
    {
        this.context = context;
        this.socket = socket;
        this.requestContext = tcpContext;
        // The header flag (the MBAP transaction id) is the next sequence value.
        this.requestContext.setFlag(SequenceGenerator.getInstance().nextSequence());
        this.requestType = reqType;
        Log.i("Request", ":req :" + requestType);
    }
    
    /**
     * Returns header plus body for a whole frame, the untouched all-zero six-byte header when the
     * stream is already at its end, or an empty array for a null stream. Timeouts and other I/O
     * failures are logged and rethrown wrapped in a new IOException.
     */
    public byte[] readFrame(InputStream dis) throws IOException
    {
        synchronized (Request.class)
        {
            if (null != dis)
            {
                try
                {
                    // 6-byte header; bytes 4 and 5 hold the length of the remaining frame
                    byte[] head = new byte[6];
                    int read = dis.read(head, 0, 6);
                    // read may deliver fewer bytes than asked, so it is called again until six
                    // arrive; a partial header cut off by end of stream is still parsed below.
                    while (read > 0 && read < 6)
                    {
                        int n = dis.read(head, read, 6 - read);
                        if (n == -1)
                        {
                            break;
                        }
                        read += n;
                    }
                    if (read != -1)
                    {
                        byte[] len = new byte[2];
                        len[0] = head[4];
                        len[1] = head[5];
                        // Bytes 4 and 5 form a signed big-endian 16-bit length: 0x00 0x0B gives 11
                        // and a 17-byte frame, while 0xFF 0xF0 gives -16 and a negative total.
                        short s = (short) (len[0] << 8 | len[1] & 0xff);
                        int sum = 6 + s;
                        // A negative total cannot size an array, so the header is logged and the
                        // method recurses to read the next header from the stream.
                        if (sum < 0)
                        {
                            Logger2.info("Request", ByteUtils.bytesToHexString(head));
                            Logger2.error("Request", "sum < 0, len = " + s);
                            return readFrame(dis);
                        }
                        byte[] data = new byte[sum];
                        System.arraycopy(head, 0, data, 0, 6);
                        // Reading repeats until the body is complete; if the stream ends first,
                        // bytes not delivered stay zero in the returned array.
                        int off = 0;
                        while (off < s)
                        {
                            int n = dis.read(data, 6 + off, s - off);
                            if (n == -1)
                            {
                                Logger2.info("Request", "read completed");
                                break;
                            }
                            off += n;
                        }
                        return data;
                    }
                    else
                    {
                        Logger2.debug("Request", "read completed");
                    }
                    return head;
                }
                catch (SocketTimeoutException e)
                {
                    // In offline mode a timeout closes the socket, brings GateActivity to the
                    // front with the activities above it cleared, and turns offline mode off; the
                    // error is rethrown in every case.
                    if (DeviceConfig.isOfflineMode())
                    {
                        try
                        {
                            socket.close();
                        }
                        catch (IOException e1)
                        {
                            Logger2.warn("TAG", " msg = " + e1.getMessage(), e1);
                        }
                        Intent intent = new Intent(context, GateActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        DeviceConfig.setOfflineMode(false);
                    }
                    Logger2.error("Request", "SocketTimeoutException skip", e);
                    throw new IOException(e);
                }
                catch (IOException e)
                {
                    Logger2.error("Request", "readFromDis error", e);
                    throw new IOException(e);
                }
            }
            else
            {
                Logger2.error("Request", "dis is null");
                return new byte[] {};
            }
        }
    }
    
    /**
     * A null command gives an empty array. Otherwise the header and command are encoded together.
     */
    public byte[] buildRequest(BaseCommand requestCommand)
    {
        if (null == requestCommand)
        {
            return new byte[] {};
        }
        return CommonUtils.combineEncoded(requestContext, requestCommand);
    }
    
    /**
     * The action is the request type as text, such as "66"; the reply travels as a Serializable
     * extra and may be null to signal failure. LocalBroadcastManager delivers only to receivers
     * inside this process.
     */
    public void broadcastResult(Response response)
    {
        
        Intent intent = new Intent(String.valueOf(requestType));
        intent.putExtra("RESPONSE", response);
        intent.putExtra("REQ_TYPE", requestType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    public abstract void execute();
    
}
