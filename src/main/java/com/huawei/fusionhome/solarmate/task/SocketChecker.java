/*
 * Probes whether the socket still accepts writes and broadcasts the result. checkSocket posts work
 * to the shared request handler, which writes six zero bytes to the socket's output stream. A
 * successful write broadcasts "socket_check_ok", and an IOException broadcasts
 * "socket_check_error". When the socket is null nothing is written and no broadcast is sent, so a
 * listener waiting for either action hears nothing.
 */
package com.huawei.fusionhome.solarmate.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.IOException;
import java.net.Socket;

public class SocketChecker {

    private Context context;

    private Socket socket;

    public SocketChecker(Context context, Socket socket) {
        this.context = context;
        this.socket = socket;
    }

    /**
     * 检测socket连接是否正常：向输出流写入6个0字节，写入失败即视为断开
     */
    public void checkSocket() {
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                if (socket != null) {
                    try {
                        Logger2.info("CheckSocketOk", "Check if the socket is disconnected");

                        byte[] bytes = new byte[6];
                        for (int i = 0; i < 6; i++) {
                            bytes[i] = 0x00;
                        }
                        // These six bytes go out on the live connection, so the peer receives them
                        // as data. Only a failed write, not a silent peer, is treated as a
                        // disconnect.
                        socket.getOutputStream().write(bytes);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("socket_check_ok"));
                        Logger2.info("CheckSocketOk", "Detect socket connection ok");
                    } catch (IOException e) {
                        Logger2.error("CheckSocketOk", "Detect socket disconnection:", e);
                        // An exception other than IOException is not caught here and produces no
                        // broadcast.
                        if (null != context) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("socket_check_error"));
                        }
                    }
                }
            }
        });

    }
}
