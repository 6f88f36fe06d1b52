/*
 * Runs a one-at-a-time request/response queue over a byte channel, using its own worker thread.
 * The send methods post to workHandler, which appends a ModbusRequest to pendingRequests.
 * sendNextRequest makes the head of the queue currentRequest and writes the frame the subclass
 * builds. Received chunks pass through TransportListener into onBytesReceived, build up in
 * receiveBuffer, and are scanned by parseFrames with the subclass's parseFrame. A match goes to
 * the request's handler, or to a handler registered by command code when no reply is expected. A
 * self-rescheduling 100 ms tick drives timeouts and resends. setTransport must be called before
 * the first request is sent, because sendCurrent writes to it.
 */
package com.huawei.app.core.protocol.modbus;

import android.os.Handler;
import android.os.HandlerThread;

import com.huawei.util.log.Logger2;
import com.huawei.util.common.FormatUtils;
import com.huawei.app.core.protocol.api.Protocol;
import com.huawei.app.core.protocol.api.ResponseHandler;
import com.huawei.link.DataChannel;
import com.huawei.link.DataReceiver;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * modbus model.
 */
public abstract class ModbusProtocol implements Protocol {

    /**
     * One queued request: payload, timeout, allowed number of sends and result handler.
     * responseExpected chooses whether a reply is awaited and matched by command; ackRequired
     * passes the matched frame to the handler undecoded.
     */
    protected static class ModbusRequest {
        private byte[] payload;
        private int timeoutMs;
        private int retries;
        private ResponseHandler handler;
        private boolean responseExpected;

        private boolean ackRequired = false;

        ModbusRequest(byte[] payload, int timeoutMs, int retries, ResponseHandler handler) {
            this.payload = payload;
            this.handler = handler;
            this.timeoutMs = timeoutMs;
            this.responseExpected = false;
            this.retries = retries;
        }

        public final byte[] getPayload() {
            // Returns a fresh copy on each call, but the constructor keeps the caller's array, so
            // changes the caller makes to it after queuing still reach later sends.
            return payload.clone();
        }

        /**
         * Compared with retryCount in onTick, so this is the total number of sends. With 3, a
         * timeout bumps retryCount to 1 and resends, then 2 and resends, then 3 and gives up. With
         * 0 the frame is sent only once.
         */
        public int getRetries()
        {
            return this.retries;
        }

        public int getTimeoutMs() {
            return timeoutMs;
        }

        public ResponseHandler getHandler() {
            return handler;
        }

        public boolean isResponseExpected() {
            return responseExpected;
        }

        public void setResponseExpected(boolean expected) {
            this.responseExpected = expected;
        }

        public boolean isAckRequired() {
            return this.ackRequired;
        }

        public void setAckRequired(boolean ackRequired) {
            this.ackRequired = ackRequired;
        }
    }

    public void logSend(byte[] data, boolean ecg) {
        logPacket(data, ecg, FTP_FILE_SEND_PREFIX);
    }

    public void logRecv(byte[] data, boolean ecg) {
        logPacket(data, ecg, FTP_FILE_RECV_PREFIX);
    }

    private void logPacket(byte[] data, boolean ecg, String prefix) {
        if (null == data) {
            return;
        }
        if (!ecg) {
            Logger2.info("", prefix + FormatUtils.toHexString(data));
        } else {
            // The copy has the full data length but holds only the first four bytes, or fewer if
            // the data is shorter. The rest stays zero, so 10 bytes log as 4 real bytes followed
            // by 6 bytes of 00, with the true length appended.
            byte[] moniterData = new byte[data.length];
            int moniterDataNum = (data.length < 4) ? data.length : 4;
            System.arraycopy(data, 0, moniterData, 0, moniterDataNum);
            Logger2.info("", prefix + FormatUtils.toHexString(moniterData) + "*** len:" + data.length);
        }
    }

    private static final String FTP_FILE_SEND_PREFIX = "modbus send -> ";
    private static final String FTP_FILE_RECV_PREFIX = "modbus recv <- ";

    /**
     * Static, so one flag serves every instance. sendCurrent sets it and logOnce clears it.
     */
    private static boolean sendPending = false;

    /**
     * Logs only the first message after each send. parseFrames retries at every offset, so one
     * failure reason is logged per send instead of one per byte.
     */
    static void logOnce(String message) {
        if (true == sendPending) {
            Logger2.info("", message);
            sendPending = false;
        }
    }

    /**
     * pendingRequests, tickMs and tickTask are field initializers, which Java runs before this
     * body, so they are already set when the first tick is scheduled. callbacks is synchronized
     * because registerHandler writes it directly on the caller's thread rather than through
     * workHandler.
     */
    public ModbusProtocol(String threadName) {
        workerThread = new HandlerThread(threadName);
        workerThread.start();

        // set the work handler.
        workHandler = new Handler(workerThread.getLooper());
        workHandler.postDelayed(tickTask, tickMs);
        transport = null;
        callbacks = Collections.synchronizedMap(new HashMap<Integer, ResponseHandler>());
    }

    /**
     * The key is the code extractCommand builds from a frame. Registering the same code again
     * replaces the earlier handler. Always returns 0.
     */
    public int registerHandler(int command, ResponseHandler handler) {
        Logger2.info("", "reg command:" + FormatUtils.toHexLiteral(command));
        callbacks.put(command, handler);
        return 0;
    }

    /**
     * The receiver is attached here, so bytes are only delivered once a channel has been set.
     */
    public void setTransport(DataChannel transport) {
        this.transport = transport;
        this.transport.setDataReceiver(new TransportListener());
    }

    /**
     * Requests without a handler are finished silently. Otherwise the call is posted through the
     * handler rather than made directly on the calling thread.
     */
    private static void notifyResult(final ModbusRequest request, final int res, final byte[] data) {
        ResponseHandler handler = request.getHandler();
        if (null == handler) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.onResponse(res, data);
            }
        });
    }

    /**
     * Uses the default of 3 sends and expects a reply matched by address and command.
     */
    public int send(byte[] data, int timeoutMs, ResponseHandler handler) {
        return sendWithRetries(data, timeoutMs, UNSPECIFIED_RETRIES, handler);
    }

    /**
     * Returns 0 right away. The request is only built when the worker thread runs the posted task,
     * so a full queue or a later failure never shows in the return value.
     */
    public int sendWithRetries(final byte[] data, final int timeoutMs, final int retries, final ResponseHandler handler) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                enqueue(data, timeoutMs, retries, true, handler, false);
            }
        });
        return 0;
    }

    /**
     * Sends once with no reply expected. If timeoutMs is at most 200, sendNextRequest moves on
     * after sleeping that long; otherwise the tick timeout ends the request. Frames matched while
     * it is current go to the handler registered for their command.
     */
    public int sendNoReply(final byte[] data, final int timeoutMs, final ResponseHandler handler) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                enqueue(data, timeoutMs, 0, false, handler, false);
            }
        });
        return 0;
    }

    /**
     * Sets both ackRequired and responseExpected. The matched frame reaches the handler with
     * result 0 even if its command byte marks an error. It joins the tail of the same queue as
     * every other request.
     */
    public int sendPriority(final byte[] data, final int timeoutMs, final ResponseHandler handler) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                enqueue(data, timeoutMs, UNSPECIFIED_RETRIES, true, handler, true);
            }
        });
        return 0;
    }

    /**
     * Only starts sending when nothing is in flight; otherwise the request waits until the current
     * one is answered or times out.
     */
    private void enqueue(byte[] data, int timeoutMs, int retries, boolean expectResponse, ResponseHandler handler, boolean acknowledge) {
        ModbusRequest request = new ModbusRequest(data, timeoutMs, retries, handler);
        request.setResponseExpected(expectResponse);
        request.setAckRequired(acknowledge);
        this.pendingRequests.add(request);
        // start send process by notify
        if (currentRequest == null) {
            sendNextRequest();
        }
    }

    /**
     * Match function for matching modbus response.
     * 
     * @param buffer
     *            original buffer received
     * @param skip
     *            number of bytes skipped
     * @param out_frameLength
     *            match frame length
     * @return Return true if match succeed
     */
    static boolean matchResponse(ModbusRequest request, ByteBuffer buffer, int skip, int bufferStartPointFromLocalReq, Integer[] out_frameLength) {
        // Needs the address, command and sub-command bytes after skip. Capacity is used, not
        // remaining, so the check covers the whole received array regardless of position.
        if (buffer.capacity() < skip + 3) {
            logOnce(String.format("data len too short %d", buffer.capacity() - skip));
            return false;
        }
        byte[] payload = request.getPayload();
        // bufferStartPointFromLocalReq is where the address sits inside the request payload; it is
        // nonzero when the payload already carries a header.
        byte reqAddress = payload[bufferStartPointFromLocalReq + 0];
        byte buffAddress = buffer.get(0 + skip);
        if (reqAddress != buffAddress) {
            logOnce(String.format("address not match %d vs %d", payload[bufferStartPointFromLocalReq + 0], buffer.get(0 + skip)));
            return false;
        }
        // A request that expects no reply is matched on address alone, so any frame from that
        // address is taken.
        if (true == request.isResponseExpected()) {
            int buffCmd = buffer.get(1 + skip);
            int reqCmd = payload[1 + bufferStartPointFromLocalReq];

            // The top bit of the reply command is masked off, so an error reply 0x83 still matches
            // request command 0x03.
            if (reqCmd != (buffCmd & 0x7F)) {
                logOnce(String.format("cmd not match %d vs %d", payload[1 + bufferStartPointFromLocalReq], buffCmd));
                return false;
            }
            // some app types have sub command
            if (buffCmd == 65) {
                int buffSubCmd = buffer.get(2 + skip);
                if (payload[bufferStartPointFromLocalReq + 2] != buffSubCmd) {
                    logOnce(String.format("sub cmd not match %d vs %d", payload[2 + bufferStartPointFromLocalReq], buffSubCmd));
                    return false;
                }
            }
        }
        // No length field is read: the frame runs from skip to the end of the buffer. For a
        // 20-byte buffer and skip 6, the length is 14.
        out_frameLength[0] = buffer.capacity() - skip;
        return true;
    }

    /**
     * For command byte 0x83, 0x83 & 0x7F = 0x03 differs, so the third byte goes out as the result
     * code with null data. For 0x03 the whole frame is delivered with result 0.
     */
    void dispatchResponse(byte[] frame) {
        if (frame[1] != (frame[1] & 0x7F)) {
            byte errCode = frame[2];
            notifyResult(currentRequest, errCode,null);
            Logger2.info("", "dispatch err:" + (int) errCode);
        } else {
            notifyResult(currentRequest, 0, frame);
        }
    }

    void onBytesReceived(byte[] data) {
        if (debugLogging) {
            Logger2.info("", "recv modbus raw <- " + FormatUtils.toHexString(data));
        }
        // With no request in flight, the bytes are dropped rather than buffered, and the queue is
        // started in case something is waiting.
        if (currentRequest == null) {
            Logger2.info(logTag, "discard for not receiving:" + FormatUtils.toHexString(data));
            sendNextRequest();
            return;
        }
        // Concatenate recid data
        if (!suspended) {
            // Appends the chunk so a frame split across reads is found once its last bytes arrive.
            // Each call rescans from offset 0.
            if (receiveBuffer != null) {
                byte[] buf = new byte[receiveBuffer.length + data.length];
                System.arraycopy(receiveBuffer, 0, buf, 0, receiveBuffer.length);
                System.arraycopy(data, 0, buf, receiveBuffer.length, data.length);
                receiveBuffer = buf;
            } else {
                receiveBuffer = data;
            }
            parseFrames(receiveBuffer);
        }
    }

    /**
     * Tries each start offset until parseFrame returns a frame; the bytes before it are logged as
     * discarded. If no offset matches, receiveBuffer is kept so later bytes can complete it. Only
     * the first match is handled: sendNextRequest or the unsolicited branch clears the buffer,
     * along with any bytes after that frame.
     */
    void parseFrames(byte[] receiveData) {
        // if is data is not match, discard until next match.
        int index = 0;
        ByteBuffer received = ByteBuffer.wrap(receiveBuffer);
        while (index < receiveData.length) {
            byte[] frame = parseFrame(received, index);
            if (frame.length == 0) {
                // increase index for retry find match.
                index++;
            } else {
                // if received not match with request, discard.
                if (index != 0) {
                    Logger2.info("", "not match discard: " + FormatUtils.toHexRange(receiveBuffer, 0, index));
                }

                // The ack case is tested first, so requests from sendPriority, which also expect a
                // reply, skip the error decoding in dispatchResponse.
                if (true == currentRequest.isAckRequired()) {
                    // send back to caller directly.
                    notifyResult(currentRequest, 0, frame);

                    // ready receive for next command.
                    sendNextRequest();
                } else if (true == currentRequest.isResponseExpected()) {
                    // dispatch the data
                    dispatchResponse(frame);
                    // ready receive for next command.
                    sendNextRequest();
                } else {
                    // A frame for a no-reply request leaves that request current, so it keeps
                    // waiting for its timeout or the short sleep in sendNextRequest.
                    receiveBuffer = null;
                    // dispatch the data
                    dispatchUnsolicited(frame);
                }

                break;
            }
        }
    }

    /**
     * For command byte 0x41 (65) and sub-command 0x02, the key is 0x41 << 8 | 0x02 = 0x4102, which
     * is 16642. Any other command is used alone as an unsigned value.
     */
    private int extractCommand(byte[] buf) {
        int appType = 0xFF & buf[1];
        if (appType == 65) { // appType = 0x41, some app type
                             // has sub command
            appType <<= 8;
            appType |= (0xFF & buf[2]);
        }
        return appType;
    }

    /**
     * A frame with no registered handler is dropped without logging.
     */
    private void dispatchUnsolicited(final byte[] data) {
        final int cmd = extractCommand(data);
        final ResponseHandler handler = callbacks.get(cmd);
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onResponse(0, data);
                }
            });
        }
    }

    /**
     * Resets timing and buffer state, makes the head of the queue current, and calls
     * onRequestStarted before sendCurrent builds the frame. The loop takes at most one request.
     */
    private void sendNextRequest() {
        elapsedMs = 0;
        currentRequest = null;
        // clear receive data when send a new request.
        receiveBuffer = null;
        while (pendingRequests.size() != 0) {
            ModbusRequest nextRequest = pendingRequests.removeFirst();
            currentRequest = nextRequest;
            this.suspended = false;
            this.onRequestStarted();
                break;
        }

        if (currentRequest == null) {
            return;
        }

        this.retryCount = 0;
        sendCurrent();

        // If not waiting for response, immediately send next request
        if (true != currentRequest.isResponseExpected() && MAX_TIMEOUT_MS_FOR_SEND_ONLY_REQUESTS >= currentRequest.timeoutMs) {
            try {
                Thread.sleep(currentRequest.timeoutMs);
            } catch (InterruptedException e) {
                // nothing
            }
            sendNextRequest();
        }
    }

    /**
     * Used for both the first send and each resend. sendPending is armed so the next match failure
     * gets logged.
     */
    private void sendCurrent() {
        byte[] frame = buildFrame();
        transport.write(frame);
        if (debugLogging) {
            Logger2.info("", "send modbus raw -> " + FormatUtils.toHexString(frame));
        }
        // allow the next match failure to be logged
        sendPending = true;
    }

    /**
     * Time is counted in whole ticks from whenever the request started, and the test is strictly
     * greater. A 250 ms timeout therefore fires on the third tick, once elapsedMs reaches 300,
     * which may be up to one tick sooner in real time.
     */
    private void onTick() {
        if (currentRequest == null) {
            return;
        }
        elapsedMs += this.tickMs;

        if (elapsedMs > currentRequest.getTimeoutMs() || (true == suspended && elapsedMs > 1000)) {
            if (true == suspended && elapsedMs > 1000) {
                Logger2.info("", "read timeout for discard");
            }

            retryCount++;

            if (null != receiveBuffer) {
                Logger2.info("", "time out discard: " + FormatUtils.toHexString(receiveBuffer));
            }

            // A resend happens only on a real timeout while sends remain, and drops any partial
            // reply. Otherwise the request ends: only a request that expects a reply is told
            // through onReadTimeout, then the queue moves on.
            if (elapsedMs > currentRequest.getTimeoutMs() && retryCount < currentRequest.getRetries()) {
                elapsedMs = 0;
                receiveBuffer = null;
                sendCurrent();
            } else {
                retryCount = 0;
                elapsedMs = 0;
                // not read out for timeout
                if (true == currentRequest.isResponseExpected()) {
                    onReadTimeout();
                }
                sendNextRequest();
            }
        }
    }

    /**
     * Runs after currentRequest is set and before its first frame is built, but not before
     * resends.
     */
    protected void onRequestStarted() {
        // nothing
    }

    /**
     * Notifies the current request that no response arrived in time.
     */
    void onReadTimeout() {
        Logger2.info("", String.format("didReadTimeout"));

        // The handler gets result 131073 and null data.
        if (!suspended) {
            notifyResult(currentRequest, 131073, null);
        }
    }

    /**
     * Must return an empty array when no complete frame for currentRequest starts at skip;
     * parseFrames then tries skip + 1.
     */
    protected abstract byte[] parseFrame(ByteBuffer receiveData, int skip);

    /**
     * Called on every send and resend of currentRequest.
     */
    protected abstract byte[] buildFrame();

    @Override
    public int getType() {
        return 1;
    }
    /**
     * Passes every chunk from the channel into onBytesReceived; it is built with workHandler.
     */
    private class TransportListener extends DataReceiver {
        public TransportListener() {
            super(workHandler);
        }

        @Override
        public void onReceive(byte[] data) {
            onBytesReceived(data);
        }
    }

    protected String logTag = "modbus protocol";

    protected Handler workHandler;

    private static final int MAX_TIMEOUT_MS_FOR_SEND_ONLY_REQUESTS = 200;
    private static final int UNSPECIFIED_RETRIES = 3;

    protected ModbusRequest currentRequest;
    /**
     * Milliseconds counted by onTick since the last send or resend of currentRequest.
     */
    private int elapsedMs;
    private int retryCount;
    /**
     * Bytes of the current request not yet matched to a frame; null when there are none.
     */
    private byte[] receiveBuffer;
    private LinkedList<ModbusRequest> pendingRequests = new LinkedList<ModbusRequest>();
    private boolean suspended;
    private boolean debugLogging;
    private HandlerThread workerThread;
    private Map<Integer, ResponseHandler> callbacks;
    private DataChannel transport;
    private int tickMs = 100;
    /**
     * Reschedules itself before calling onTick, so the next tick is queued tickMs after this one
     * starts, however long onTick takes.
     */
    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            workHandler.postDelayed(tickTask, tickMs); // set next tim step run.
            onTick();
        }
    };
}
