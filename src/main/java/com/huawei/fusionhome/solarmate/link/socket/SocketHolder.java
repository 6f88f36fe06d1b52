/*
 * Makes the Modbus protocol look like an ordinary java.net.Socket. Bytes written to its output
 * stream are passed to sendPriority, and each response handed to the receiver is appended to a
 * buffer that its input stream reads from. getSocket lazily creates one ModbusSocket per holder.
 * Reads block, polling until data arrives or about ten seconds pass, and then throw
 * SocketTimeoutException. The response handler and readers share the ResponseBuffer, whose
 * ByteBuilder is locked around every access.
 */
package com.huawei.fusionhome.solarmate.link.socket;

import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.link.socket.settings.ConnectionSettings;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.app.core.protocol.api.ResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 为了方便使用，还是采用系统提供的Socket作为主要参数传递对象
 * mSocket.getOutputStream 用于获取RequestOutputStream 进行写操作
 * mSocket.getInputStream  用于获取Response，根据返回获取数据
 */

public class SocketHolder {

    public static final String TAG = "a";

    private Socket socket;

    private ConnectionSettings settings;

    public SocketHolder() {
        this(new ConnectionSettings());
    }

    public SocketHolder(ConnectionSettings settings) {
        this.settings = settings;
    }

    /**
     * Created on the first call and reused after that, so every caller of one holder shares the
     * same response buffer.
     */
    public Socket getSocket() {
        if (socket == null) {
            socket = new ModbusSocket();
        }
        return socket;
    }


    static public class ModbusSocket extends Socket {
        private RequestOutputStream requestStream = new RequestOutputStream();
        private ResponseBuffer responseStream = new ResponseBuffer();
        /**
         * Its constructor asks SolarApplication for a handler, so the application instance must
         * exist before a ModbusSocket is created.
         */
        ModbusDataReceiver receiver = new ModbusDataReceiver();

        @Override
        public OutputStream getOutputStream() {
            return this.requestStream;
        }

        @Override
        public InputStream getInputStream() {
            return this.responseStream;
        }

        private class RequestOutputStream extends OutputStream {

            @Override
            public void write(byte[] arr) {
                // Passes the whole array to sendPriority with 3000 and receiver; the reply arrives
                // later through receiver, not as a return value.
                SolarApplication.getInstance().getModbusProtocol().sendPriority(arr, 3000, receiver);
            }

            @Override
            public synchronized void write(byte[] arr, int offset, int count) {
                // Only the slice is sent; for example, offset 2 and count 5 sends arr[2..6].
                SolarApplication.getInstance().getModbusProtocol().sendPriority(java.util.Arrays.copyOfRange(arr, offset, offset + count), 3000, receiver);
            }

            @Override
            public void write(int i) {

            }

            @Override
            public void flush() {

            }
        }

        private class ModbusDataReceiver extends ResponseHandler {

            public ModbusDataReceiver() {
                super(SolarApplication.getInstance().getHandler());
            }

            @Override
            public void onResponse(int i, byte[] bytes) {
                // write2 ignores the id, so replies to different requests join one byte stream in
                // the order they arrive.
                responseStream.write2(i, bytes);
            }
        }

        private static class ResponseBuffer extends InputStream {

            private ByteBuilder buffer = new ByteBuilder();

            ResponseBuffer() {
            }

            void write2(int id, byte[] data) {
                // Null payloads are dropped; the lock keeps appends from interleaving with a read
                // that is copying the buffer.
                if (data == null) {
                    return;
                }
                synchronized (buffer) {
                    buffer.append(data);
                }
            }

            @Override
            public int read() {
                Logger2.info(TAG, "mInputStream.read");
                return 0;
            }

            @Override
            public int read(byte[] b) throws SocketTimeoutException {
                // 等待数据
                this.waitForData();
                synchronized (buffer) {
                    // Reads up to b.length bytes from a snapshot copy; for example, 10 buffered
                    // bytes read into a 4-byte array give count 4, which is passed to pollHead,
                    // while a count of 0 or -1 polls nothing.
                    int count = new ByteArrayInputStream(buffer.toByteArray()).read(b, 0, b.length);
                    if (count > 0) {
                        buffer.pollHead(count);
                    }
                    return count;
                }
            }

            @Override
            public int read(byte[] b, int offset, int len) throws SocketTimeoutException {
                // 等待数据
                this.waitForData();
                synchronized (buffer) {
                    int count = new ByteArrayInputStream(buffer.toByteArray()).read(b, offset, len);
                    if (count > 0) {
                        buffer.pollHead(count);
                    }
                    return count;
                }
            }

            private void waitForData() throws SocketTimeoutException {
                // Size is checked under the lock, but the sleep happens outside it so the handler
                // can append in the meantime. 1000 checks 10 ms apart give about 10 seconds: data
                // seen at check 250 breaks with loopCount 249, while no data pushes loopCount to
                // 1000 and throws. An interrupted sleep is only logged.
                int loopCount = 0;
                do {
                    synchronized (buffer) {
                        if (buffer.size() > 0) {
                            break;
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        Logger2.info(TAG, "waitForData error");
                    }
                } while (++loopCount < 1000);

                if (loopCount >= 1000) {
                    throw new SocketTimeoutException();
                }
            }

        }
    }

}
