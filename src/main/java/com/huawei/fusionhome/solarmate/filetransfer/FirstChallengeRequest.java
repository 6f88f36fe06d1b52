/*
 * Performs the first step of a challenge exchange on an existing socket. It builds the frame from
 * the given command, writes it, reads one reply frame, and resolves the pair with the factory
 * response for the command's name. The built frame is kept in sendData because resolution needs
 * both the sent and the received bytes. The result is broadcast and handed to the optional
 * FirstChallengeListener. Read or parse errors send a "first challenge auth error" broadcast and
 * call onFirstFailure.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.factory.ResponseFactory;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;

public class FirstChallengeRequest extends Request {
    /**
     * Optional. When it is null, the outcome is only broadcast.
     */
    private FirstChallengeListener listener;
    /**
     * Set by execute before the send and read by receiveFirstChallenge, so the two steps must run
     * in that order.
     */
    private byte[] sendData;
    private BaseCommand requestCommand;
    /**
     * Context used for every error broadcast in this class.
     */
    private Context broadcastContext;

    public FirstChallengeRequest(Context context, Socket socket,
                                 BaseCommand requestCommand, TcpHeadCommand requestContext, int requestType) {
        super(context, socket, requestContext, requestType);
        this.requestCommand = requestCommand;
        this.broadcastContext = context;
    }

    public interface FirstChallengeListener {
        void onFirstSuccess(Response response);

        void onFirstFailure();
    }


    /**
     * A write failure is broadcast and logged but not rethrown. execute still goes on to read, and
     * the listener is not told about it here.
     */
    private void sendFirstChallenge(Socket socket, byte[] data) {
        try {
            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
            if (SolarUtils.isLogComplete()) {
                Logger2.info("FirstChallengeRequest",
                        "Relink 1st auth send data == " + ByteUtils.toHexString(data));
            }
            dos.write(data);
            dos.flush();
        } catch (Exception e) {
            Intent intent = new Intent("first challenge auth error");
            LocalBroadcastManager.getInstance(broadcastContext).sendBroadcast(intent);
            Logger2.error("FirstChallengeRequest", "Relink 1st challenge auth error client.getOutputStream()", e);
        }
    }

    /**
     * On success, the steps run in order: broadcast, listener callback, then a describe log. Any
     * exception, including one from resolve or from onFirstSuccess, lands in the failure path. In
     * the callback case, the success broadcast has already gone out.
     */
    private void receiveFirstChallenge(Socket socket) {
        try {
            DataInputStream dis = new DataInputStream(socket.getInputStream());
            byte[] buffer = readFrame(dis);

            if (SolarUtils.isLogComplete()) {
                Logger2.info("FirstChallengeRequest",
                        "Relink 1st auth receive data == " + ByteUtils.toHexString(buffer));
            }

            Response response = ResponseFactory.getInstance().createResponse(
                    requestCommand.getName()).resolve(sendData, buffer);
            broadcastResult(response);
            Logger2.info("FirstChallengeRequest", "Relink  firstChallengeListener.onFirstSuccess");
            if (listener != null) {
                listener.onFirstSuccess(response);
            }
            if (SolarUtils.isLogComplete()) {
                Logger2.info("FirstChallengeRequest", response.describe());
            }
        } catch (Exception e) {
            Logger2.error("FirstChallengeRequest", "Relink read data error client.getInputStream()", e);
            Intent intent = new Intent("first challenge auth error");
            LocalBroadcastManager.getInstance(broadcastContext).sendBroadcast(intent);
            if (listener != null) {
                listener.onFirstFailure();
            }
        }
    }

    @Override
    public void execute() {
        try {
            // With no command, nothing is sent or broadcast and the listener is not called.
            if (requestCommand == null) {
                return;
            }
            sendData = buildRequest(requestCommand);
            sendFirstChallenge(socket, sendData);
            receiveFirstChallenge(socket);
        } catch (Exception e) {
            Logger2.error("FirstChallengeRequest", "run error", e);
        }

    }

    @Override
    public String toString() {
        // sendData appears as a list of signed decimal bytes, or "null" before execute has built
        // it.
        return "FirstChallengeRequest [requestCommand=" + requestCommand + ", sendData="
                + Arrays.toString(sendData) + "]";
    }
}
