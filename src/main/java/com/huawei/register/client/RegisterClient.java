/*
 * Reads and writes device registers through a ModbusProtocol transport and completes each request
 * asynchronously through a callback. A read of several items goes out as one batch frame (function
 * 65) unless batching is disabled, and falls back to one function-3 request per item when the
 * batch reply has status 2 or 3. Single reads and all writes run item by item: start sends the
 * first frame, and each onResponse stores that item's result and sends the next frame. When the
 * last item is done, the whole list is posted to the listener. setTransport must be called before
 * any request, since transport starts as null.
 */
package com.huawei.register.client;

import android.os.Handler;

import com.huawei.property.ParameterItem;
import com.huawei.property.ParameterListener;
import com.huawei.app.core.protocol.api.ResponseHandler;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.util.log.Logger2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class RegisterClient implements ParameterListener {
    private Handler handler = null;
    private ModbusProtocol transport = null;
    /**
     * Reply timeout in milliseconds passed to sendWithRetries for every frame; 3000 unless
     * changed.
     */
    private int timeoutMs = 3000;
    /**
     * Retry count passed with every frame; no setter changes it.
     */
    private int retryCount = 3;
    /**
     * Shared by all instances and pre-incremented, then masked to a byte for each batch frame, so
     * the first batch uses 0 (256 & 255) and numbers wrap after 255.
     */
    private static int sequence = 255;
    /**
     * Static, so disabling batch reads affects every RegisterClient.
     */
    private static boolean batchDisabled = false;

    public RegisterClient(Handler handler) {
        this.handler = handler;
    }

    public void setTransport(ModbusProtocol transport) {
        this.transport = transport;
    }

    public void setTimeoutMs(int timeout) {
        this.timeoutMs = timeout;
    }

    /**
     * A nonzero repeat count marks the item as needing acknowledgement. The frame builders then
     * set their ackFlag, which is passed only to the transport's send and receive logging.
     */
    private boolean requiresAck(ParameterItem item) {
        return 0 != item.getRepeatCount();
    }

    public static void setBatchDisabled(boolean disabled) {
        RegisterClient.batchDisabled = disabled;
    }

    @Override
    public void readRegisters(int destinationId, final List<ParameterItem> items, final ListCallback listener) {
        // A null or empty list completes at once by posting it back unchanged, so the listener
        // must not be null.
        if ((null == items) || (0 == items.size())) {
            listener.post(new Runnable() {
                public void run() {
                    listener.onResult(items);
                }
            });
            return;
        }
        // Batching applies only to two or more items; a single item uses the plain function-3
        // read.
        if (!batchDisabled && items.size() > 1) {
            new QuickRegisterReader().start(destinationId, items, listener);
        } else {
            new RegisterReader().start(destinationId, items, listener);
        }
    }

    @Override
    public void writeRegisters(int destinationId, final List<ParameterItem> items, final ListCallback listener) {
        if ((null == items) || (0 == items.size())) {
            listener.post(new Runnable() {
                public void run() {
                    listener.onResult(items);
                }
            });
            return;
        }
        // Writes are never batched and always go one item at a time.
        new RegisterWriter().start(destinationId, items, listener);
    }

    /**
     * Reads one item per function-3 frame and sends the next request from each response; index
     * points at the item whose reply is awaited.
     */
    private class RegisterReader extends ResponseHandler {
        private int address;
        private List<ParameterItem> items;
        private int index;
        private ListCallback listener;
        /**
         * Once any item needing acknowledgement sets this to true, it stays true for the rest of
         * this request.
         */
        private Boolean ackFlag = new Boolean(false);

        RegisterReader() {
            super(RegisterClient.this.handler);
        }

        void start(int destinationId, List<ParameterItem> items_, ListCallback listener_) {
            this.index = 0;
            this.address = destinationId;
            this.items = items_;
            this.listener = listener_;
            // The frame is built before logging, so ackFlag already reflects the first item.
            byte[] frame = this.buildFrame(this.address, this.items.get(this.index));
            Logger2.info("", "proc index: " + this.index);
            transport.logSend(frame, ackFlag.booleanValue());
            transport.sendWithRetries(frame, timeoutMs, retryCount, this);
        }

        @Override
        public void onResponse(int status, byte[] payload) {
            ParameterItem item = this.items.get(this.index);
            item.setResultCode(status);
            if (status == 0) {
                // Skips the three header bytes before the register data and keeps getByteLength
                // bytes; for example, a 4-byte item takes payload bytes 3 to 6.
                byte[] data = Arrays.copyOfRange(payload, 3, item.getByteLength() + 3);
                item.setData(data);
                transport.logRecv(payload, ackFlag.booleanValue());
            } else {
                Logger2.info("", "err code:" + status);
            }
            // A failed item keeps its earlier data, but the sequence still moves on, so one error
            // does not stop the remaining reads.
            this.index++;
            if (this.index < this.items.size()) {
                item = this.items.get(this.index);
                byte[] frame = this.buildFrame(this.address, item);
                Logger2.info("", "proc index: " + this.index);
                transport.logSend(frame, ackFlag.booleanValue());
                transport.sendWithRetries(frame, timeoutMs, retryCount, this);
            } else {
                // After the last reply, the whole list with a result code per item is posted to
                // the listener.
                listener.post(new Runnable() {
                    public void run() {
                        listener.onResult(items);
                    }
                });
            }
        }

        private byte[] buildFrame(int destinationId, ParameterItem item) {
            int startAddr = item.getPropertyId();
            // Each register holds two bytes, so the count is half the byte length, and an odd
            // length rounds down.
            int numRegs = item.getByteLength() / 2;
            ByteBuffer buf = ByteBuffer.allocate(1000);
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) destinationId);          // devId
            buf.put((byte) 3);                      // funcId
            buf.putShort((short) startAddr);        // regAddr
            buf.putShort((short) numRegs);          // regQty

            if (requiresAck(item)) {
                ackFlag = new Boolean(true);
            }
            // Returns only the six written bytes from the 1000-byte scratch buffer.
            return Arrays.copyOf(buf.array(), buf.position());
        }
    }

    /**
     * Reads all items with one batch frame and splits the reply among them in list order.
     */
    private class QuickRegisterReader extends ResponseHandler {
        private int address;
        private List<ParameterItem> items;
        /**
         * Sequence byte of the last batch frame, set in buildBatchFrame and used only for logging.
         */
        private int frameNum;
        private ListCallback listener;
        private Boolean ackFlag = new Boolean(false);

        QuickRegisterReader() {
            super(RegisterClient.this.handler);
        }

        void start(int destinationId, List<ParameterItem> items_, ListCallback listener_) {
            this.address = destinationId;
            this.items = items_;
            this.listener = listener_;
            // frameNum is assigned while the frame is built, so the log line shows the number
            // actually sent.
            byte[] frame = this.buildBatchFrame(this.address, this.items);
            Logger2.info("", "proc read reg quick frameNum:" + this.frameNum + " Block:" + this.items.size());
            transport.logSend(frame, ackFlag.booleanValue());
            transport.sendWithRetries(frame, timeoutMs, retryCount, this);
        }

        @Override
        public void onResponse(int status, byte[] payload) {
            if (0 != status) {
                Logger2.info("", "err code:" + status);
            }
            transport.logRecv(payload, ackFlag.booleanValue());
            // Statuses 2 and 3 hand the same items and listener to a per-item reader, which then
            // delivers the only result.
            if ((status == 2) || (status == 3)) {
                // fall back to reading the registers one by one
                new RegisterReader().start(address, this.items, this.listener);
                return;
            }
            // the first block's data starts at offset 9, each following block 3 bytes after the previous data
            int begin = 9;
            // For example, items of 4 and 2 bytes read payload bytes 9 to 12 and 16 to 17, because
            // begin moves by 4 + 3 to 16.
            for (ParameterItem item : this.items) {
                item.setResultCode(status);
                // On any other nonzero status, every item gets that status and no data is copied.
                if (status == 0) {
                    // A short payload stops the loop. The item that overran keeps status 0 with no
                    // new data, and later items keep whatever result code and data they already
                    // had.
                    if ( (begin >= payload.length) || (begin + item.getByteLength() > payload.length)) {
                        Logger2.info("", "data len error:" + payload.length);
                        break;
                    }
                    byte[] data = Arrays.copyOfRange(payload, begin, begin + item.getByteLength());
                    item.setData(data);
                    begin += item.getByteLength() + 3;
                }
            }

            listener.post(new Runnable() {
                public void run() {
                    listener.onResult(items);
                }
            });
        }

        private byte[] buildBatchFrame(int destinationId, List<ParameterItem> itemList) {
            ByteBuffer buf = ByteBuffer.allocate(1000);
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) destinationId);          // devId
            buf.put((byte) 65);                     // funcId
            buf.put((byte) 0x33);                   // readFuncId
            // Counts the frame number byte, the item count byte and three bytes per item, so 3
            // items give 11; the value is cast to a byte, so large lists wrap.
            buf.put((byte) (itemList.size() * 3 + 2)); // readLength

            frameNum = (++RegisterClient.sequence) & 255;
            buf.put((byte) frameNum);
            buf.put((byte) itemList.size());
            for (ParameterItem item : itemList) {
                int startAddr = item.getPropertyId();
                int numRegs = item.getByteLength() / 2;
                buf.putShort((short) startAddr);    // regAddr
                // The quantity gets only one byte, so it is truncated to its low 8 bits.
                buf.put((byte) numRegs);            // regQty
                if (requiresAck(item)) {
                    ackFlag = new Boolean(true);
                }
            }
            return Arrays.copyOf(buf.array(), buf.position());
        }
    }

    /**
     * Writes one item per frame and sends the next write from each response.
     */
    private class RegisterWriter extends ResponseHandler {
        private int address;
        private List<ParameterItem> items;
        private int index;
        private ListCallback listener;
        private Boolean ackFlag = new Boolean(false);

        RegisterWriter() {
            super(RegisterClient.this.handler);
        }

        void start(int destinationId, List<ParameterItem> items_, ListCallback listener_) {
            this.index = 0;
            this.address = destinationId;
            this.items = items_;
            this.listener = listener_;
            byte[] frame = this.buildWriteFrame(this.address, this.items.get(this.index));
            transport.logSend(frame, ackFlag.booleanValue());
            transport.sendWithRetries(frame, timeoutMs, retryCount, this);
        }

        @Override
        public void onResponse(int status, byte[] payload) {
            final ParameterItem item = this.items.get(this.index);
            item.setResultCode(status);
            // Write replies carry no item data, so the item's data is cleared after every write,
            // whatever the status.
            item.setData(null);
            transport.logRecv(payload, ackFlag.booleanValue());
            // As with reads, a failed write does not stop the remaining writes.
            this.index++;
            if (this.index < this.items.size()) {
                ParameterItem nextItem = this.items.get(this.index);
                byte[] frame = this.buildWriteFrame(this.address, nextItem);
                Logger2.info("", "proc index:" + this.index);
                transport.logSend(frame, ackFlag.booleanValue());
                transport.sendWithRetries(frame, timeoutMs, retryCount, this);
            } else {
                listener.post(new Runnable() {
                    public void run() {
                        listener.onResult(items);
                    }
                });
            }
        }

        private byte[] buildWriteFrame(int destinationId, ParameterItem item) {
            int startAddr = item.getPropertyId();
            ByteBuffer buf = ByteBuffer.allocate(1000);
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) destinationId);          // devId
            // Items longer than two bytes use function 16 with a register count and a byte count;
            // for example, 4 bytes give quantity 2 and byte count 4, followed by the data. All
            // other items use function 6 with a single 16-bit value.
            if (item.getByteLength() > 2) {
                buf.put((byte) 16);                 // funcId
                buf.putShort((short) startAddr);    // regAddr
                buf.putShort((short) (item.getByteLength() / 2));   // regQty
                buf.put((byte) item.getByteLength());   // byteQty
                buf.put(item.getData());
            } else {
                buf.put((byte) 6);                  // funcId
                buf.putShort((short) startAddr);    // regAddr
                // Sends the first two data bytes, so the item's data must hold at least two bytes.
                buf.put(item.getData(), 0, 2);      // regVal
            }
            if (requiresAck(item)) {
                ackFlag = new Boolean(true);
            }
            return Arrays.copyOf(buf.array(), buf.position());
        }
    }
}
