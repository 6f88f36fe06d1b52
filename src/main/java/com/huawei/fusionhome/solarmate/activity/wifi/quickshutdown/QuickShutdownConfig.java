/*
 * Reads four single-register values from the device and broadcasts them together in one intent.
 * postResult runs on the request handler through BaseConfig.startCommand and calls the four read
 * helpers in a fixed order. Each helper builds its own request on the shared socket and fetches
 * the response before the next request is built. A read that fails gives -1 instead of throwing.
 * Success is sent with state 1 under one action, while an exception makes postResultErr send state
 * 0 under a different action.
 */
package com.huawei.fusionhome.solarmate.activity.wifi.quickshutdown;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.net.Socket;
import java.util.Arrays;

public class QuickShutdownConfig extends BaseConfig {

    /**
     * Extra key for the outcome flag: 1 on the success broadcast and 0 on the error broadcast.
     */
    public static final String TAG_READ_STATE = "tag_read-state";

    public static final String TAG_READ_BOTE = "tag_read-bote";

    public static final String TAG_READ_FCR = "tag_read-fcr";

    public static final String TAG_READ_PD = "tag_read-pd";

    public static final String TAG_READ_ZWKG = "tag_read-zwkg";

    public QuickShutdownConfig(ConnectService service, Socket socket, TcpHeadCommand headCommand) {
        super(service, socket, headCommand);
    }


    /**
     * Reads one register at 0xB82E. On a resolved response it drops the first 10 bytes of the
     * received message and converts the rest with bytesToInt. With no response, or one that did
     * not resolve, it returns -1.
     */
    private int readBote() {
        ReadCommand rclReadOd = new ReadCommand(0xB82E, 1, "readCommand");
        RegisterRequest requestBote = new RegisterRequest(context, socket, rclReadOd, headCommand, -1);
        requestBote.execute();
        Response responseBote = requestBote.getResponse();
        if (responseBote != null && (responseBote.isResolveOk())) {
            byte[] msg = responseBote.getReceiveMsg();
            byte[] real = Arrays.copyOfRange(msg, 10, msg.length);
            return ByteUtils.bytesToInt(real);
        }
        return -1;
    }

    /**
     * Same steps as readBote, but for register 0xB82F.
     */
    private int readFCR() {
        ReadCommand rclReadOd = new ReadCommand(0xB82F, 1, "readCommand");
        RegisterRequest requestBote = new RegisterRequest(context, socket, rclReadOd, headCommand, -1);
        requestBote.execute();
        Response responseBote = requestBote.getResponse();
        if (responseBote != null && (responseBote.isResolveOk())) {
            byte[] msg = responseBote.getReceiveMsg();
            byte[] real = Arrays.copyOfRange(msg, 10, msg.length);
            return ByteUtils.bytesToInt(real);
        }
        return -1;
    }

    /**
     * Same steps as readBote, but for register 0xB830.
     */
    private int readPD() {
        ReadCommand rclReadOd = new ReadCommand(0xB830, 1, "readCommand");
        RegisterRequest requestBote = new RegisterRequest(context, socket, rclReadOd, headCommand, -1);
        requestBote.execute();
        Response responseBote = requestBote.getResponse();
        if (responseBote != null && (responseBote.isResolveOk())) {
            byte[] msg = responseBote.getReceiveMsg();
            byte[] real = Arrays.copyOfRange(msg, 10, msg.length);
            return ByteUtils.bytesToInt(real);
        }
        return -1;
    }

    /**
     * Same steps as readBote, but for register 0xB831.
     */
    private int readZWKG() {
        ReadCommand rclReadOd = new ReadCommand(0xB831, 1, "readCommand");
        RegisterRequest requestBote = new RegisterRequest(context, socket, rclReadOd, headCommand, -1);
        requestBote.execute();
        Response responseBote = requestBote.getResponse();
        if (responseBote != null && (responseBote.isResolveOk())) {
            byte[] msg = responseBote.getReceiveMsg();
            byte[] real = Arrays.copyOfRange(msg, 10, msg.length);
            return ByteUtils.bytesToInt(real);
        }
        return -1;
    }

    @Override
    protected void postResult() {
        try {
            int bote = readBote();
            int fcr = readFCR();
            int pd = readPD();
            int zwkg = readZWKG();

            // The state is 1 even when some reads failed, so a receiver must check each value for
            // -1. For example, if only 0xB830 failed, the PD extra is -1 and the other three hold
            // real values.
            Intent intent = new Intent("1094");
            intent.putExtra(TAG_READ_STATE, 1);
            intent.putExtra(TAG_READ_BOTE, bote);
            intent.putExtra(TAG_READ_FCR, fcr);
            intent.putExtra(TAG_READ_PD, pd);
            intent.putExtra(TAG_READ_ZWKG, zwkg);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            postResultErr();
        }
    }

    @Override
    protected void postResultErr() {
        super.postResultErr();
        // The error action differs from the success action "1094", so a receiver has to listen for
        // both actions to learn about failures.
        Intent intent = new Intent("READ_MODEL_CONFIG_CN_DB");
        intent.putExtra(TAG_READ_STATE, 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
