/*
 * Provides one shared TCP connection as a Link and DataChannel, driven by messages on a single
 * HandlerThread: what 0 connects, 1 handles a link break, 2 closes. connect only queues a connect
 * with the stored ConnectParams, so setConnectParams must come first; the socket, StreamIo and
 * state are then changed on that thread. After a successful connect a StreamIo carries the
 * traffic, its IO errors come back as message 1, and each outcome is posted to the
 * ConnectionHandler as a ConnectState. write hands data to the current StreamIo.
 */
package com.huawei.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.huawei.link.ConnectionHandler;
import com.huawei.link.DataChannel;
import com.huawei.link.DataReceiver;
import com.huawei.link.Link;
import com.huawei.link.StreamIo;
import com.huawei.util.log.Logger2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpClient implements Link, DataChannel {

    /**
     * Applied to each socket after it connects; TcpNoDelayTask updates both this and the live
     * socket.
     */
    boolean tcpNoDelay = true;//just default value
    /**
     * Set by connectServer and closeConnection on the handler thread; a connect message is ignored
     * while CONNECTED.
     */
    private ConnState state = ConnState.CLOSED;

    public static class ConnectParams {
        public String host;
        public int port;
        /**
         * Passed to Socket.connect in milliseconds, where 0 waits without limit.
         */
        public int timeout;

        public ConnectParams(String host, int port, int timeout) {
            this.host = host;
            this.port = port;
            this.timeout = timeout;
        }
    }

    private enum ConnState {
        CONNECTED, DISCONNECTED, CLOSED
    }

    private static TcpClient instance;
    private DataReceiver dataReceiver;
    private ConnectParams connectParams;
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    Socket socket = null;
    private ConnectionHandler connectionHandler = null;
    private StreamIo streamIo = null;
    private class TcpMessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Ignoring a connect while CONNECTED keeps repeated connect calls from opening a
                // second socket.
                case 0:
                    if (state == ConnState.CONNECTED) {
                        break;
                    }
                    ConnectParams param = (ConnectParams) msg.obj;
                    connectServer(param.host, param.port, param.timeout);
                    // Logged after connectServer returns, whether it succeeded or failed.
                    Logger2.info("TcpClient",
                        "tcp connect ip:" + param.host + " port:" + param.port +
                            " timeout:" + param.timeout);
                    break;
                // Sent by the StreamIo error listener; CONNECT_BREAK is posted even when
                // closeConnection finds the link already closed.
                case 1:
                    closeConnection();
                    Logger2.info("TcpClient", "tcp connect break");
                    notifyConnectState(ConnectionHandler.ConnectState.CONNECT_BREAK);
                    break;
                // Sent by disconnect; nothing is posted to the ConnectionHandler, and the log line
                // appears only when a connection was actually open.
                case 2:

                    if (closeConnection()) {
                        break;
                    }
                    Logger2.info("TcpClient", "tcp connect close");
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    private TcpClient() {
        socket = new Socket();
    }

    /**
     * 获得实例
     *
     * @return Tcpclient
     */
    public static synchronized TcpClient getInstance() {
        if (instance == null) {
            instance = new TcpClient();
            instance.initHandler();
        }
        return instance;
    }

    private void initHandler() {
        if (handler == null || handlerThread == null) {
            handlerThread = new HandlerThread("tcpMainThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), new TcpMessageCallback());
        }
    }

    /**
     * set param
     *
     * @param ip      ip
     * @param port    port
     * @param timeout 超时时间
     */
    public void setConnectParams(String ip, int port, int timeout) {
        connectParams = new ConnectParams(ip, port, timeout);
    }

    /**
     * return connectParams
     *
     * @return tcp的连接参数
     */
    public ConnectParams getConnectParams() {
        return connectParams;
    }

    /**
     * The null test is on the stored field, which connect also passes in; returns 65792 + 1
     * (65793) without params, otherwise 0 as soon as the request is queued, before any attempt.
     */
    private int startConnect(ConnectParams connectParams) {
        if (this.connectParams == null) {
            Logger2.info("TcpClient",
                "tcp connect para null error");
            return 65792 + 1;
        }
        Message msg = handler.obtainMessage(0, connectParams);
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Returns true and does nothing when already CLOSED; otherwise marks CLOSED first and detaches
     * the error listener, so the read failure caused by closing the socket does not queue another
     * message 1, then closes the socket and stops StreamIo.
     */
    private boolean closeConnection() {
        if (state == ConnState.CLOSED) {
            return true;
        }
        state = ConnState.CLOSED;
        if (streamIo != null) {
            streamIo.setErrorListener(null);
        }
        closeSocket();
        if (streamIo != null) {
            streamIo.stop();
            streamIo = null;
        }
        return false;
    }

    /**
     * Runs on the handler thread and blocks it for up to timeout milliseconds while connecting.
     */
    private void connectServer(String ip, int port, int timeout) {

        Logger2.info("TcpClient", ("connectServer" + ip + " :" + port));
        try {
            // closeSocket leaves socket null, and a closed Socket cannot connect again, so a fresh
            // one is made.
            if (socket == null || socket.isClosed()) {
                socket = new Socket();
            }
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            socket.connect(socketAddress, timeout);
            streamIo = new StreamIo(socket.getInputStream(), socket.getOutputStream());
            streamIo.setDataReceiver(dataReceiver);
            streamIo.setErrorListener(new StreamIo.ErrorListener() {
                @Override
                public void onIoError() {
                    // Removing pending break messages first keeps one queued at a time even when
                    // both the reader and writer report an error.
                    handler.removeMessages(1);
                    handler.sendEmptyMessage(1);
                }
            });
            state = ConnState.CONNECTED;
            socket.setTcpNoDelay(tcpNoDelay);
            notifyConnectState(ConnectionHandler.ConnectState.CONNECT_SUCCESS);
        } catch (IOException e) {
            // On failure the socket is closed and nulled, so the next connect builds a new one.
            closeSocket();
            notifyConnectState(ConnectionHandler.ConnectState.CONNECT_FAIL);
            Logger2.logException("TcpClient", "connectServer", e);
        }
    }

    /**
     * Closes both streams and then the socket; socket is set to null only if that last close
     * succeeds.
     */
    private void closeSocket() {
        try {
            socket.getOutputStream().close();
            socket.getInputStream().close();
        } catch (IOException e) {
            Logger2.logException("TcpClient", "closeIO", e);
        } finally {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                Logger2.logException("TcpClient", "closeSocket", e);
            }
        }
    }

    /**
     * Does nothing without a ConnectionHandler; otherwise onConnectState runs from a Runnable
     * posted to it, not on the calling thread.
     */
    private void notifyConnectState(final ConnectionHandler.ConnectState state) {
        if (connectionHandler == null) {
            return;
        }
        connectionHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionHandler.onConnectState(state);
            }
        });
    }

    /**
     * return LinkType
     */
    @Override
    public LinkType getLinkType() {
        return LinkType.LINK_WIFI;
    }

    @Override
    public int connect() {
        return startConnect(connectParams);
    }

    /**
     * Drops every pending message, including queued connects and breaks, before queuing a close;
     * returns 0 without waiting for it.
     */
    @Override
    public int disconnect() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(2);
        }
        return 0;
    }

    /**
     * Takes effect on the next connection, since connectServer hands the receiver to each new
     * StreamIo.
     */
    @Override
    public void setDataReceiver(DataReceiver dataReceiver) {
        this.dataReceiver = dataReceiver;
    }

    /**
     * @param handler the handler to set
     */
    @Override
    public void setConnectionHandler(ConnectionHandler handler) {
        this.connectionHandler = handler;
    }

    @Override
    public int write(byte[] data) {
        // Reading the field once means a close on the handler thread nulling streamIo between the
        // check and the call cannot cause a null dereference; returns 65794 with no StreamIo, else
        // send's result.
        StreamIo io = streamIo;
        if (io == null) {

            return 65792 + 2;
        }
        return io.send(data);
    }

}
