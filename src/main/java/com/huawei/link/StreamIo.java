/*
 * Runs a two-way byte stream on two threads: send queues each array as a message to a
 * HandlerThread that writes and flushes the output stream, while a separate thread reads the input
 * in chunks of up to 512 bytes and posts copies to the DataReceiver. Both threads start in the
 * constructor, so the streams must be usable when it is built. An IO failure on either side calls
 * the ErrorListener and then stop, which interrupts the reader, quits the writer's looper and
 * clears running so later sends fail.
 */
package com.huawei.link;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.huawei.util.log.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamIo {
    private Handler sendHandler = null;
    private HandlerThread ioThread = null;
    private ReceiveThread receiveThread = null;
    InputStream input;
    OutputStream output;
    private DataReceiver dataReceiver = null;
    private ErrorListener errorListener = null;
    /**
     * Set only after both threads have started; send checks it to choose between queuing and
     * reporting an error.
     */
    private boolean running;

    public interface ErrorListener {
        void onIoError();
    }

    public void setErrorListener(ErrorListener listener) {
        synchronized (this) {
            errorListener = listener;
        }
    }

    /**
     * Each thread reference is nulled after shutdown, so repeat calls only clear running again;
     * the reader loop checks its interrupt flag only between reads.
     */
    public void stop() {
        synchronized (this) {
            if (receiveThread != null) {
                receiveThread.interrupt();
                receiveThread = null;
            }

            if (ioThread != null) {
                ioThread.quit();
                ioThread = null;
            }
            running = false;
        }
    }

    public StreamIo(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        startHandlerThread();
        startReceiveThread();
        running = true;
    }

    @SuppressWarnings("UnusedReturnValue")
    public int setDataReceiver(DataReceiver dataReceiver) {
        this.dataReceiver = dataReceiver;
        return 0;
    }

    /**
     * Returning 0 means the data was queued, not written; when stopped, it calls the ErrorListener
     * and returns 65792 + 2, which is 65794.
     */
    public int send(byte[] data) {
        if (running) {
            Message message = sendHandler.obtainMessage(0, data);
            sendHandler.sendMessage(message);
            return 0;
        } else {
            handleIoException();
        }
        return 65792 + 2;
    }

    private void handleIoException() {
        synchronized (this) {
            if (errorListener != null) {
                Logger2.info("", "handleIoException");
                errorListener.onIoError();
            }
        }
    }

    private void startHandlerThread() {
        ioThread = new HandlerThread("SocketIOThread");
        ioThread.start();
        // SendCallback runs on ioThread's looper, so writes happen one at a time in the order send
        // was called.
        sendHandler = new Handler(ioThread.getLooper(), new SendCallback());
    }

    private void startReceiveThread() {
        receiveThread = new ReceiveThread();
        receiveThread.start();
    }

    /**
     * Returning false after a good write lets Handler's own handleMessage run too, which the plain
     * Handler leaves empty.
     */
    private class SendCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            try {
                output.write(data);
                output.flush();

            } catch (IOException e) {
                Logger2.logException("", "SendThread", e);
                handleIoException();
                // Quitting the looper drops any messages still queued behind the failed one.
                stop();
                return true;
            }
            return false;
        }
    }

    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            try {
                byte[] buffer = new byte[512];
                while (!Thread.currentThread().isInterrupted()) {
                    int count = input.read(buffer, 0, buffer.length);
                    // -1: the peer closed the connection, which ends the link like a read error.
                    if (count < 0) {
                        throw new IOException("end of stream");
                    }
                    // Zero-length reads are skipped rather than dispatched as empty arrays.
                    if (count == 0) {
                        continue;
                    }

                    // The copy is needed because the next read reuses buffer; a 100-byte read
                    // dispatches a fresh 100-byte array.
                    byte[] result = new byte[count];
                    System.arraycopy(buffer, 0, result, 0, count);
                    // With no receiver set, data that was read is dropped.
                    if (dataReceiver != null) {
                        dispatchData(result);
                    }
                }
            } catch (IOException e) {
                Logger2.logException("", "RecvThread", e);
                handleIoException();
                // StreamIo's stop, not Thread.stop of this thread.
                StreamIo.this.stop();
            }
        }
    }

    private void dispatchData(final byte[] data) {
        dataReceiver.post(new Runnable() {
            @Override
            public void run() {
                dataReceiver.onReceive(data);
            }
        });
    }
}
