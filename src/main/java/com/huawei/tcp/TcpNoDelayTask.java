/*
 * Applies a TCP_NODELAY setting to the client's open socket, if any, and always stores it in the
 * client so later connections use it too.
 */
package com.huawei.tcp;

import com.huawei.util.log.Logger2;

import java.net.SocketException;

class TcpNoDelayTask implements Runnable {
    boolean tcpNoDelay;

    TcpClient client;

    @Override
    public void run() {
        if (client.socket != null && !client.socket.isClosed()) {
            try {
                client.socket.setTcpNoDelay(tcpNoDelay);
            } catch (SocketException e) {
                Logger2.logException("TcpClient", "setTcpNoDelay", e);
            }
        }
        client.tcpNoDelay = tcpNoDelay;
    }
}
