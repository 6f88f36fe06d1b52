/*
 * Owns one UDP socket and a worker HandlerThread: open binds the socket and starts the thread, and
 * sendAsync queues a send. After each send the same thread runs a receive loop that hands every
 * reply from another host to the current response handler. A read timeout or an error ends the
 * loop with a timeout notice. Because the loop holds the worker thread, a send queued meanwhile
 * waits until it ends. close quits the thread and closes the socket, which breaks a blocked
 * receive.
 */
package com.huawei.inverter.udp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.huawei.util.log.Logger2;
import com.huawei.util.common.FormatUtils;
import com.huawei.tcp.WifiLinkManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UdpManager {
    private DatagramSocket socket;
    private boolean stopped;
    private String host;
    /**
     * Used both as the local port the socket binds to and as the destination port of every send.
     */
    private int port;
    /**
     * Read timeout in milliseconds, applied to each receive call, so a window ends after this much
     * silence rather than at a fixed time after the send.
     */
    private int timeout;
    private InetAddress remoteAddress;
    private HandlerThread thread;
    private Handler handler;
    private Message pendingMessage;
    /**
     * Only the handler from the latest sendAsync gets replies and timeouts; an earlier one stops
     * hearing anything once replaced.
     */
    private UdpResponseHandler responseHandler;

    public UdpManager(String targetHost, int targetPort, int timeout) {
        this.host = targetHost;
        this.port = targetPort;
        this.timeout = timeout;
    }

    public boolean open() {
        try {
            this.remoteAddress = InetAddress.getByName(this.host);
            // A still-open socket is kept on reopen, but the worker thread is restarted every
            // time.
            if (this.socket == null || this.socket.isClosed()) {
                this.socket = new DatagramSocket(null);
                this.socket.setSoTimeout(this.timeout);
                // Address reuse has to be set before binding, which is why the socket is created
                // unbound and bound afterwards.
                this.socket.setReuseAddress(true);
                this.socket.bind(new InetSocketAddress(this.port));
            }
            startThread();
            return true;
        } catch (Exception e) {
            Logger2.logException("UdpManager", "UDP INIT", e);
            return false;
        }
    }

    public void sendAsync(byte[] sendData, UdpResponseHandler responseHandler) {
        // handler is created by open, so this needs a successful open first.
        this.responseHandler = responseHandler;
        this.pendingMessage = this.handler.obtainMessage(0, sendData);
        this.handler.sendMessage(this.pendingMessage);
    }

    public void close() {
        this.thread.quit();
        // Closing the socket below makes a receive blocked on the worker thread throw, ending the
        // loop through the IOException branch.
        this.stopped = true;
        if (this.socket != null) {
            if (this.socket.isConnected()) {
                this.socket.disconnect();
            }
            this.socket.close();
        }
    }

    private void startThread() {
        if (this.thread != null) {
            this.thread.quit();
        }
        this.thread = new HandlerThread("UdpManagerMainThread");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper(), new UdpMessageCallback());
    }

    private void sendPacket(byte[] sendData) throws IOException {
        DatagramPacket packet = new DatagramPacket(sendData, sendData.length, this.remoteAddress, this.port);
        if (this.socket != null) {
            Logger2.info("UdpManager", "udp send -> " + FormatUtils.toHexString(sendData));
            this.socket.send(packet);
            return;
        }
        Logger2.debug("UdpManager", "UdpSocket is null");
    }

    private void receiveLoop() {
        this.stopped = false;
        // receiveOnce returns true only on a timeout or an error, so the loop runs until one
        // occurs.
        while (!this.stopped) {
            this.stopped = receiveOnce();
        }
    }

    private boolean receiveOnce() {
        // Datagrams longer than 1024 bytes are cut to fit this buffer.
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            this.socket.receive(packet);
            InetSocketAddress address = (InetSocketAddress) packet.getSocketAddress();
            String ip = address.getAddress().getHostAddress();
            String port = String.valueOf(address.getPort());
            // ignore packets sent from this device
            if (!ip.equals(WifiLinkManager.getInstance().getIpAddress())) {
                // Copying only getLength bytes gives the parser the real reply length, which
                // decides whether keyed fields are read.
                byte[] receivedData = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, receivedData, 0, packet.getLength());
                Logger2.debug("UdpManager", "udp recv <- " + FormatUtils.toHexString(receivedData) + " ip = " + ip + " port = " + port);
                deliverPacket(receivedData, address);
            }
            return false;
        } catch (SocketTimeoutException e) {
            // A timeout is the normal end of a receive window; the finder counts it as one
            // attempt.
            notifyTimeout();
            return true;
        } catch (IOException e) {
            // Errors, including the socket being closed by close, are reported as timeouts too.
            notifyTimeout();
            Logger2.logException("UdpManager", "recvUdpMsg", e);
            return true;
        }
    }

    private void deliverPacket(final byte[] receivedData, final InetSocketAddress address) {
        this.responseHandler.post(new Runnable() {
            public void run() {
                UdpManager.this.responseHandler.onReceive(receivedData, address);
            }
        });
    }

    private void notifyTimeout() {
        this.responseHandler.post(new Runnable() {
            public void run() {
                UdpManager.this.responseHandler.onTimeout();
            }
        });
    }

    private class UdpMessageCallback implements Handler.Callback {
        private UdpMessageCallback() {
        }

        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    byte[] sendData = (byte[]) msg.obj;
                    try {
                        UdpManager.this.sendPacket(sendData);
                        // Dropping any queued receive request before adding one keeps at most one
                        // receive loop pending.
                        UdpManager.this.handler.removeMessages(1);
                        UdpManager.this.handler.sendEmptyMessage(1);
                        break;
                    } catch (IOException e) {
                        // A failed send is also reported as a timeout and starts no receive loop.
                        UdpManager.this.notifyTimeout();
                        Logger2.logException("UdpManager", "SEND_UPD_MSG", e);
                        break;
                    }
                case 1:
                    UdpManager.this.receiveLoop();
                    break;
            }
            return false;
        }
    }
}
