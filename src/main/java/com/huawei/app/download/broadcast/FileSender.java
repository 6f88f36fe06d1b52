/*
 * Sends one file's data to a device as a chain of packets built on CommandSender. startSend loads
 * the whole file and sends a header, and the header reply fixes the frame size. Each later reply
 * triggers the next packet: data frames in index order, then a finish packet carrying the CRC,
 * then optionally an activate packet. Every decode checks the echoed fields before chaining, so
 * the transfer advances only from inside reply handlers. init must supply the handler and
 * transport before startSend.
 */
package com.huawei.app.download.broadcast;

import android.os.Handler;

import com.huawei.app.core.protocol.modbus.ModbusBuffers;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.app.download.base.DownloadCallback;
import com.huawei.app.download.base.FileInfo;
import com.huawei.util.log.Logger2;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FileSender extends CommandSender {

    /**
     * Whole file content loaded by startSend; each data frame is a slice of it.
     */
    private byte[] data = null;

    /**
     * Bytes per data frame, set from the header reply and 0 until then.
     */
    private int frameSize = 0;

    /**
     * Total frames, counting a shorter last frame.
     */
    private int frameCount = 0;

    /**
     * Length of the final frame, equal to frameSize when the file length divides evenly.
     */
    private int lastFrameSize = 0;

    /**
     * When true, a good finish reply is followed by an activate packet instead of completing.
     */
    private boolean needActive;

    private static FileSender instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static FileSender getInstance() {
        if (instance == null) {
            instance = new FileSender();
        }

        return instance;
    }

    /**
     * Must run before startSend, since sendPacket uses transport and the busy-retry posts to
     * ownerHandler.
     */
    public void init(Handler ownerHandler, ModbusProtocol protocol) {
        reset();
        this.ownerHandler = ownerHandler;
        this.transport = protocol;
    }

    /**
     * Clears frame state and the stopped flag so a new transfer can start after a cancel; the busy
     * counter is cleared by CommandSender.reset.
     */
    @Override
    protected void reset() {
        data = null;
        frameSize = 0;
        frameCount = 0;
        lastFrameSize = 0;
        setStopped(false);
        super.reset();
    }

    /**
     * Returns -1 if the status is not IDLE or the loaded data is missing or shorter than the
     * declared length, otherwise the header send result; extra trailing bytes are allowed, and
     * only fileLength bytes are framed.
     */
    public int startSend(FileInfo fileInfo, boolean active, DownloadCallback listener) {
        if (!checkStatus(DownloadStatus.IDLE)) {
            return -1;
        }

        reset();
        this.fileInfo = fileInfo;
        this.needActive = active;
        setListener(listener);
        this.data = this.fileInfo.loadFileData();
        if (this.data == null || this.data.length < this.fileInfo.getFileLength()) {
            return -1;
        }

        Logger2.info("", "start download file, " + this.fileInfo.toString());
        return sendPacket(new HeaderPacket(), DownloadStatus.START);
    }

    public void cancel() {
        setStopped(true);
    }

    /**
     * With frameSize 224 and a 500-byte file, frameCount is 3 and lastFrameSize is 52, so index 0
     * copies bytes 0–223, index 1 copies 224–447, index 2 copies 448–499, and index 3 sends the
     * finish packet.
     */
    private int sendFrame(int frameIndex) {
        int dataCount;
        byte[] fileData;
        if (frameIndex < frameCount - 1) {
            dataCount = frameSize;
            fileData = Arrays.copyOfRange(data,
                    frameIndex * frameSize, (frameIndex + 1) * frameSize);
        } else if (frameIndex == frameCount - 1) {
            dataCount = lastFrameSize;
            fileData = Arrays.copyOfRange(data,
                    frameIndex * frameSize, frameIndex * frameSize + lastFrameSize);
        } else {
            //finish
            sendPacket(new FinishPacket(), DownloadStatus.FINISH);
            return 0;
        }

        Logger2.info("", "downloadData mCurFrameIndex=" + frameIndex
                + " mTotalFrameNum=" + frameCount + " mCurFrameLen=" + dataCount);
        return sendPacket(new DataPacket(frameIndex, fileData), DownloadStatus.SEND_DATA);
    }

    /**
     * Announces the type and length; the reply echoes both and gives the frame length the device
     * accepts.
     */
    private class HeaderPacket implements Packet {
        @Override
        public byte[] encode() {
            ByteBuffer buffer = ModbusBuffers.allocateFrame(100,
                    (byte) fileInfo.getPageCount(), (byte) 1);
            // The length byte counts what follows: type (1), file length (4) and requested frame
            // size (1).
            buffer.put((byte) 6);   //len
            buffer.put((byte) fileInfo.getTypeCode());
            buffer.putInt(fileInfo.getFileLength());
            buffer.put((byte) 224);

            return Arrays.copyOf(buffer.array(), buffer.position());
        }

        @Override
        public int decode(byte[] data) {
            ByteBuffer buffer = ModbusBuffers.wrapResponse(data);
            // Each reply starts with a fixed byte per packet kind (6 header, 4 data, 3 finish, 2
            // activate), and any other first byte returns the same error code.
            if (0x06 != (buffer.get() & 0xff)) {
                return 197392;
            }

            int fileType = buffer.get() & 0xff;
            int totalFileLen = buffer.getInt();
            int frameLen = buffer.get() & 0xff;
            Logger2.info("", "resp frameLen:" + frameLen + " fileType:" + fileType
                    + " totalFileLen:" + totalFileLen);

            // A reply for another type or length stops the transfer before any frame is sent.
            if (fileType != fileInfo.getTypeCode()
                    || totalFileLen != fileInfo.getFileLength()) { // 确认发送数据的合法完整性
                return 197378;
            }

            // The frame size is the smaller of 224 and the device's value; for example, a reply of
            // 200 gives 200-byte frames.
            frameSize = Math.min(224, frameLen);
            int totalFrameNum = fileInfo.getFileLength() / frameSize;
            int lastFrameLen = fileInfo.getFileLength() % frameSize;

            // A 448-byte file with 224-byte frames gives 2 full frames with lastFrameSize 224,
            // while 450 bytes gives 3 frames with a 2-byte last one.
            if (lastFrameLen == 0) {
                frameCount = totalFrameNum;
                lastFrameSize = frameSize;
            } else {
                frameCount = totalFrameNum + 1;
                lastFrameSize = lastFrameLen;
            }

            // Frame 0 is sent from inside this decode, and its send result becomes this decode's
            // result.
            return sendFrame(0);
        }
    }

    /**
     * Carries one frame, and its reply must echo the type and index before the next frame goes
     * out.
     */
    private class DataPacket implements Packet {
        private int index;
        private byte[] payload;

        public DataPacket(int frameIndex, byte[] data) {
            index = frameIndex;
            payload = data;
        }

        @Override
        public byte[] encode() {
            // The length byte counts type (1), index (2), payload length (1) and the payload, so a
            // full 224-byte frame gives 228, which still fits an unsigned byte.
            int len = 4 + payload.length;
            ByteBuffer buffer = ModbusBuffers.allocateFrame(500,
                    (byte) fileInfo.getPageCount(), (byte) 2);

            buffer.put((byte) len);
            buffer.put((byte) fileInfo.getTypeCode());
            // The frame index is a 16-bit field, and the reply's index is read back unsigned.
            buffer.putShort((short) index);
            buffer.put((byte) payload.length);
            buffer.put(payload);

            return Arrays.copyOf(buffer.array(), buffer.position());
        }

        @Override
        public int decode(byte[] data) {
            ByteBuffer buffer = ModbusBuffers.wrapResponse(data);
            if (0x04 != (buffer.get() & 0xff)) {
                return 197392;
            }

            int fileType = buffer.get() & 0xff;
            int curFrameIndex = buffer.getShort() & 0xffff;
            int frameLen = buffer.get() & 0xff;
            Logger2.info("", "DownloadData Rsp curFrameIndex=" + curFrameIndex
                    + " frameLen=" + frameLen);
            if (fileType != fileInfo.getTypeCode()
                    || curFrameIndex != index) {
                return 197383;
            }

            // Progress comes from the acknowledged index before the next frame: with 10 frames,
            // acknowledging index 4 reports 40 percent, and 100 is reported only after the finish
            // reply.
            float percent = (float) index / frameCount;
            reportProgress((int) (percent * 100), index, frameCount);
            return sendFrame(index + 1);
        }
    }

    /**
     * 下载结束报文
     */
    private class FinishPacket implements Packet {
        @Override
        public byte[] encode() {
            ByteBuffer buffer = ModbusBuffers.allocateFrame(100,
                    (byte) fileInfo.getPageCount(), (byte) 3);
            buffer.put((byte) 3);
            buffer.put((byte) fileInfo.getTypeCode());
            // The CRC is sent as 16 bits, and the reply's value is compared unsigned against
            // getCrcValue.
            buffer.putShort((short) fileInfo.getCrcValue());

            return Arrays.copyOf(buffer.array(), buffer.position());
        }

        @Override
        public int decode(byte[] data) {
            ByteBuffer buffer = ModbusBuffers.wrapResponse(data);
            if (0x03 != (buffer.get() & 0xff)) {
                return 197392;
            }

            int msgFileType = buffer.get() & 0xff;
            int msgFileCRC = buffer.getShort() & 0xffff;

            if (msgFileType != fileInfo.getTypeCode()
                    || msgFileCRC != fileInfo.getCrcValue()) { // 确认发送数据的合法完整性
                return 197380;
            }

            Logger2.info("", " downloadFinishRsp ok");
            reportProgress(100, frameCount, frameCount);

            // With activation, success is signalled only after the activate reply.
            if (needActive) {
                return sendPacket(new ActivatePacket(), DownloadStatus.ACTIVE);
            } else {
                finishSuccess();
                return 0;
            }
        }
    }

    /**
     * 升级包激活命令报文
     */
    private class ActivatePacket implements Packet {
        @Override
        public byte[] encode() {
            ByteBuffer buffer = ModbusBuffers.allocateFrame(100, (byte) fileInfo.getPageCount(), (byte) 4);
            buffer.put((byte) 1);
            buffer.put((byte) fileInfo.getTypeCode());

            return Arrays.copyOf(buffer.array(), buffer.position());
        }

        @Override
        public int decode(byte[] data) {
            ByteBuffer buffer = ModbusBuffers.wrapResponse(data);
            if (0x02 != (buffer.get() & 0xff)) {
                return 197392;
            }

            // The second reply byte is skipped and the third is only logged; finishSuccess follows
            // whatever its value.
            buffer.get();
            int activeRsp = buffer.get();

            Logger2.info("", " downloadActiveRsp ok" + "：" + activeRsp);
            finishSuccess();
            return 0;
        }
    }

}
