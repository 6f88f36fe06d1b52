/*
 * Performs a single send-and-read exchange for the second challenge step of authentication, with
 * no retry. execute encodes the command, sets the stored "log_comolete" preference to "false",
 * writes the frame, reads and resolves one reply, then sets the preference back to "true". On
 * success the outcome goes out through the request-type broadcast and the optional
 * ChallengeCallback. When reading or resolving throws, a "second challenge auth error" broadcast
 * and onFailure are sent instead.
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
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class SecondChallengeRequest extends Request {
    /**
     * Optional callback; both notification paths check it for null first.
     */
    private ChallengeCallback listener;

    private byte[] sendData;

    private BaseCommand requestCommand;

    private Context broadcastContext;

    public SecondChallengeRequest(Context context, Socket socket, BaseCommand command, TcpHeadCommand tcpHead, int reqType) {
        super(context,socket,tcpHead,reqType);
        this.requestCommand = command;
        this.broadcastContext = context;
    }

    /**
     * Write errors are logged and swallowed, so execute still goes on to wait for a reply after a
     * failed send.
     */
    private void sendChallenge(Socket serSocket, byte[] data) {
        try {
            OutputStream os = serSocket.getOutputStream();
            DataOutputStream out = new DataOutputStream(os);

            if (SolarUtils.isLogComplete()) {
                Logger2.info("SecondChallengeRequest", "Relink 2nd challenge auth send data == " + ByteUtils.bytesToHexString(data));
            }
            out.write(data);
            out.flush();
        } catch (Exception e) {
            Logger2.error("SecondChallengeRequest", "Relink 2nd challenge auth error client.getOutputStream()", e);
        }
    }

    /**
     * If reading or resolving throws, including the IOException that readFrame rethrows on
     * timeout, the error broadcast and onFailure take the place of the result broadcast.
     */
    private void receiveResponse(Socket serSocket) {
        byte[] responseData;

        try {

            DataInputStream dataInputStream = new DataInputStream(serSocket.getInputStream());
            responseData = readFrame(dataInputStream);

            if (SolarUtils.isLogComplete()) {
                Logger2.info("SecondChallengeRequest", "Relink 2nd challenge auth receive data == " + ByteUtils.bytesToHexString(responseData));
            }

            Response authRet = ResponseFactory.getInstance().createResponse(requestCommand.getName()).resolve(sendData,
                    responseData);
            // The reply is broadcast and passed to onSuccess even when its resolve flag is false,
            // so receivers must check isResolveOk themselves.
            broadcastResult(authRet);
            if (listener != null) {
                listener.onSuccess(authRet);
            }
            Logger2.error("SecondChallengeRequest", authRet.describe());
        } catch (Exception e) {
            Logger2.error("SecondChallengeRequest", "Relink read data error client.getInputStream()", e);
            Intent intent = new Intent("second challenge auth error");
            LocalBroadcastManager.getInstance(broadcastContext).sendBroadcast(intent);
            if (listener != null) {
                listener.onFailure();
            }
        }
    }

    @Override
    public void execute() {
        try {
            if (null == requestCommand) {
                return;
            }
            byte[] data;

            data = buildRequest(requestCommand);
            sendData = data;
            // The preference stays "false" for the whole exchange; sendChallenge and
            // receiveResponse catch their own errors, so the reset below is reached after either
            // outcome.
            PreferencesUtils.getInstance().putString2("log_comolete", "false");
            sendChallenge(socket, data);
            receiveResponse(socket);
            PreferencesUtils.getInstance().putString2("log_comolete", "true");
        } catch (Exception e) {
            Logger2.error("SecondChallengeRequest", "run error", e);
        }
    }

    @Override
    public String toString() {
        return "FirstChallengeRequest [requestCommand=" + requestCommand + ", sendData=" + Arrays.toString(sendData)
                + "]";
    }

    /**
     * Notified once per execute call from receiveResponse: onSuccess gets the resolved reply
     * whether or not it matched, and onFailure follows a read or resolve exception.
     */
    public interface ChallengeCallback {
        void onSuccess(Response response);

        void onFailure();
    }
}
