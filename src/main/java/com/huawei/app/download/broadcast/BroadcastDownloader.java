/*
 * Sends one file as a windowed broadcast over Modbus, driven by packet responses. startDownload
 * loads the data, splits it into frames and sends a start packet. StartCallback.decode then calls
 * sendWindow, which sends up to windowSize frames without reply and then a check packet.
 * CheckFrameCallback either moves to the next window or resends the frames its bitmap marks as
 * lost. Once every frame is out, a finish packet is sent, and its decode ends the download. All
 * counters live on the one shared instance and are cleared by reset.
 */
package com.huawei.app.download.broadcast;

import android.os.Handler;

import com.huawei.app.download.base.DownloadCallback;
import com.huawei.app.download.base.DownloadTask.DownloadStatus;
import com.huawei.app.download.base.FileInfo;
import com.huawei.app.core.protocol.modbus.ModbusBuffers;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.util.log.Logger2;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BroadcastDownloader extends CommandSender {
    /**
     * 单例
     */
    private static BroadcastDownloader instance;
    /**
     * Whole file content from FileInfo.loadFileData; each frame is copied out of it by offset.
     */
    private byte[] fileBytes = null;
    /**
     * Index of the next frame sendWindow will send; it equals totalFrames once every frame has
     * gone out.
     */
    private int currentFrame = 0;

    // 设定值
    private int frameSize = 0;
    private int windowSize = 0;
    private int frameTimeout = 0;

    // 根据读取的文件数据计算的值
    private int totalFrames = 0;
    /**
     * Length of the final frame; it equals frameSize when the file length divides evenly.
     */
    private int lastFrameLength = 0;

    // CheckFrame命令窗口计数
    private int windowCount = 0;
    /**
     * Set when the start response asks to cancel; FinishCallback then returns an error code
     * instead of finishing successfully.
     */
    private boolean cancelled = false;

    /**
     * 获取BroadcastDownloader单例对象
     */
    public static BroadcastDownloader getInstance() {
        if (instance == null) {
            instance = new BroadcastDownloader();
        }
        return instance;
    }

    /**
     * init
     *
     * @param handler handler
     * @param protocol protocol
     */
    public void init(Handler handler, ModbusProtocol protocol) {
        // reset clears the counters before the handler and transport are replaced.
        reset();
        this.ownerHandler = handler;
        this.transport = protocol;
    }

    @Override
    protected void reset() {
        fileBytes = null;
        currentFrame = 0;

        frameSize = 0;
        windowSize = 0;
        totalFrames = 0;
        lastFrameLength = 0;
        windowCount = 0;
        cancelled = false;

        setStopped(false);
        super.reset();
    }

    /**
     * startDownload
     *
     * @param fileInfo fileInfo
     * @param cancel   cancel
     * @param listener listener
     */
    public int startDownload(FileInfo fileInfo, boolean cancel, DownloadCallback listener) {

        // A download already in progress is rejected. The error goes to this caller's listener,
        // and the running download keeps its status and listener.
        if (!checkStatus(DownloadStatus.IDLE)) {
            listener.postError(197376, 0);
            return -1;
        }
        // reset comes first because it clears the counters that the code below fills in.
        reset();

        this.fileInfo = fileInfo;
        this.frameSize = this.fileInfo.getFrameSize();
        this.windowSize = this.fileInfo.getWindowSize();
        this.frameTimeout = this.fileInfo.getFrameTimeout();
        setListener(listener);
        this.fileBytes = this.fileInfo.loadFileData();
        // Content shorter than the declared length fails at once; an unreadable file yields an
        // empty array and ends here whenever the length is nonzero.
        if (this.fileBytes == null || this.fileBytes.length < this.fileInfo.getFileLength()) {
            this.finishWithError(197382);
            return -1;
        }

        // Example: fileLength 1000 and frameSize 128 give 7 full frames and a remainder of 104, so
        // totalFrames becomes 8 and lastFrameLength 104, while 1024 gives exactly 8 frames of 128.
        // A frameSize of 0 throws ArithmeticException here.
        int frameNum = this.fileInfo.getFileLength() / this.frameSize;
        int lastLength = this.fileInfo.getFileLength() % this.frameSize;

        if (lastLength == 0) {
            this.totalFrames = frameNum;
            this.lastFrameLength = this.frameSize;
        } else {
            this.totalFrames = ++frameNum;
            this.lastFrameLength = lastLength;
        }

        Logger2.info("", "start broadcast download file, " + this.fileInfo.toString());

        // The rest of the download is started from StartCallback.decode.
        return sendPacket(new StartCallback(), DownloadStatus.START);
    }

    public void cancel() {
        // Only sets the stop flag, which sendWindow checks, so stopping takes effect at the next
        // window.
        setStopped(true);
    }

    private void sendWindow() {
        if (isStopped()) {
            return;
        }

        // Reached when a clean check follows the last window: every frame has been sent, so the
        // finish packet goes out instead of another window.
        if (currentFrame == this.totalFrames) {
            sendPacket(new FinishCallback(), DownloadStatus.FINISH);
            return;
        }
        int iSlideWinNum = 0;

        // Example: with windowSize 8 and totalFrames 20, the windows send frames 0-7, 8-15 and
        // 16-19, each followed by a check packet.
        while ((iSlideWinNum < this.windowSize) && (currentFrame < this.totalFrames)) {
            sendFrame(currentFrame, DownloadStatus.SEND_DATA);

            // Progress is computed before currentFrame advances, so it stays under 100; e.g. frame
            // 7 of 8 reports 87, and FinishCallback reports the final 100.
            this.reportProgress(currentFrame * 100 / this.totalFrames, currentFrame, this.totalFrames);

            iSlideWinNum++;
            currentFrame++;
        }
        sendPacket(new CheckFrameCallback(), DownloadStatus.CHECK_FRAME);
    }

    private void sendFrame(int frameNo, DownloadStatus status) {

        int iCurPackageLen = 0;
        byte[] frameData;
        // The last frame's copy ends at fileLength, so it is lastFrameLength bytes long; every
        // other frame covers exactly frameSize bytes from frameSize*frameNo.
        if (frameNo == (this.totalFrames - 1)) {
            iCurPackageLen = this.lastFrameLength;
            frameData = Arrays.copyOfRange(this.fileBytes, this.frameSize * frameNo, this.fileInfo.getFileLength());
        } else {
            iCurPackageLen = this.frameSize;
            frameData = Arrays.copyOfRange(this.fileBytes, this.frameSize * frameNo, this.frameSize * (frameNo + 1));
        }
        Logger2.info("", " broadcastFileData: frameIndex=" + frameNo + " mTotalFrameNum=" + this.totalFrames
                + " curFrameLen=" + iCurPackageLen);

        // The body is a length field of 5 plus the data size (type byte, 2-byte frame number and
        // 2-byte data length), followed by the data; e.g. 104 data bytes put 109 in the length
        // field.
        ByteBuffer byteBuffer = ModbusBuffers.allocateFrame(16 + iCurPackageLen, (byte) 0, (byte) 34);
        byteBuffer.putShort((short) (5 + iCurPackageLen));
        byteBuffer.put((byte) (this.fileInfo.getTypeCode()));
        byteBuffer.putShort((short) frameNo);
        byteBuffer.putShort((short) iCurPackageLen);
        byteBuffer.put(frameData);
        // Only the bytes up to the buffer position are sent, not the whole allocated array.
        byte[] tmp = Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        // The status is set just before sending, so it reads SEND_DATA or RESEND_DATA as the
        // caller chose.
        setStatus(status);
        this.transport.sendNoReply(tmp, this.frameTimeout, null);
    }

    /**
     * check frame
     */
    private class CheckFrameCallback implements Packet {
        @Override
        public byte[] encode() {
            ByteBuffer byteBuffer = ModbusBuffers.allocateFrame(100, (byte) 1, (byte) 0x16);
            byteBuffer.put((byte) 0x00); // subCmd
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        }

        @Override
        public int decode(byte[] response) {
            ByteBuffer bytebuffer = ModbusBuffers.wrapResponse(response);
            // A byte count of exactly 3 means the window arrived complete; a larger count carries
            // a bitmap of lost frames in the extra bytes; a smaller one is rejected.
            int byteCount = bytebuffer.get() & 0xff;
            if (3 > byteCount) {
                return 197392;
            }

            int respCode = bytebuffer.get() & 0xff;
            int frameNum = bytebuffer.getShort() & 0xff;

            if (3 == byteCount) {
                // 该窗未丢失，发下一窗
                windowCount++;
                sendWindow();
                return 0;
            }

            // 有丢帧，按位图重发
            byte[] missSegs = new byte[windowSize / 8];
            int missLength = byteCount - 3;
            if (missLength > missSegs.length || missLength > bytebuffer.remaining()) {
                return 197392;
            }
            bytebuffer.get(missSegs, 0, missLength);

            List<Integer> idxList = findLostFrames(missSegs);

            for (Integer idx : idxList) {
                // 进行重发
                Logger2.info("", "Resend，mSlideWinCount=" + windowCount + ",Index：" + idx);
                // Lost indices are relative to the window, so the absolute frame is
                // windowCount*windowSize + idx. An index past the file end stops the loop; e.g.
                // with totalFrames 20, windowSize 8 and windowCount 2, bit 5 would point at frame
                // 21.
                if (windowCount * windowSize + idx >= totalFrames) {
                    break;
                }
                sendFrame((windowCount * windowSize + idx), DownloadStatus.RESEND_DATA);
            }

            // A new check follows the resends; windowCount stays the same until a clean 3-byte
            // answer moves on.
            sendPacket(new CheckFrameCallback(), DownloadStatus.CHECK_FRAME);

            Logger2.info("", " CheckFrameNo: respCode=" + respCode + ",frameNum=" + frameNum);
            return 0;
        }

        /**
         * Reads the bits most significant first, e.g. byte 0x41 at position 1 yields frames 9 and
         * 15.
         */
        private List<Integer> findLostFrames(byte[] responseData) {
            List<Integer> idxList = new ArrayList<>();
            for (int i = 0; i < responseData.length; i++) {
                byte seg = responseData[i];
                for (int j = 0; j <= 7; j++) {
                    byte tag = (byte) ((byte) (1 << (7 - j)) & seg);
                    if (tag != 0) {
                        idxList.add(i * 8 + j);
                    }
                }
            }
            return idxList;
        }
    }

    /**
     * finish frame
     */
    private class FinishCallback implements Packet {
        @Override
        public byte[] encode() {
            ByteBuffer bytebuffer = ModbusBuffers.allocateFrame(100, (byte) 1, (byte) 0x13);
            bytebuffer.put((byte) 3); // subCmd
            bytebuffer.put((byte) fileInfo.getTypeCode()); // Page Type
            bytebuffer.putShort((short) fileInfo.getCrcValue()); // Page CRC
            return Arrays.copyOf(bytebuffer.array(), bytebuffer.position());
        }

        @Override
        public int decode(byte[] response) {
            ByteBuffer bytebuffer = ModbusBuffers.wrapResponse(response);

            int byteCount = bytebuffer.get() & 0xff;
            // The finish answer must announce exactly 8 bytes; only the response code and the CRC
            // are read from it.
            if (8 != byteCount) {
                return 197392;
            }
            int respCode = bytebuffer.getShort() & 0xffff;
            int respFileCrc = bytebuffer.getShort() & 0xffff;
            Logger2.info("", " Finish: respCode=" + respCode + " respFileCrc=" + respFileCrc);
            if (respCode != 0) {
                return 197380;
            }
            reportProgress(100, totalFrames, totalFrames);
            // Progress 100 is reported before the cancel check, so a cancelled download still
            // shows full progress before its error code is returned.
            if (cancelled) {
                return 197381;
            }

            finishSuccess();
            return 0;
        }
    }

    /**
     * start frame
     */
    private class StartCallback implements Packet {
        @Override
        public byte[] encode() {
            // A null version throws NullPointerException here, because its length drives both the
            // length byte and the payload.
            String soft = fileInfo.getSoftwareVersion();
            ByteBuffer byteBuffer = ModbusBuffers.allocateFrame(100, (byte) 1, (byte) 0x11);
            // 17 covers the fixed fields that follow: type 1, equipment 2, version length 1, file
            // length 4, frame size 1, CRC 2 and three 2-byte values.
            byteBuffer.put((byte) (17 + soft.length())); // 指定长度跟随随后的数据变长
            byteBuffer.put((byte) fileInfo.getTypeCode()); // Page Type
            byteBuffer.putShort((short) fileInfo.getEquipmentType()); // 设备类型
            byteBuffer.put((byte) (soft.length())); // 软件版本长度
            byteBuffer.put(soft.getBytes(Charset.defaultCharset())); // 软件版本
            byteBuffer.putInt(fileInfo.getFileLength()); // 文件长度
            // The frame size goes out as one byte here and as two bytes at the end of the packet.
            byteBuffer.put((byte) frameSize); // 帧大小
            // getCrcValue may read and checksum the file when no CRC was provided; only its low 16
            // bits are sent.
            byteBuffer.putShort((short) fileInfo.getCrcValue()); // 文件CRC
            byteBuffer.putShort((short) 1);
            byteBuffer.putShort((short) 2);
            byteBuffer.putShort((short) frameSize);
            return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        }

        @Override
        public int decode(byte[] response) {
            ByteBuffer bytebuffer = ModbusBuffers.wrapResponse(response);

            int byteCount = bytebuffer.get() & 0xff;
            if (6 != byteCount) {
                return 197392;
            }
            int respCode = bytebuffer.getShort() & 0xffff;
            Logger2.info("", " Start: respCode=" + respCode);
            // Code 0 starts sending; 3 marks the download cancelled and goes straight to the
            // finish packet; 2 and any other value return an error code.
            if (respCode == 0) {
                // 开始发送数据
                sendWindow();
                return 0;
            } else if (2 == respCode) {
                return 197381;
            } else if (3 == respCode) {
                cancelled = true;
                sendPacket(new FinishCallback(), DownloadStatus.FINISH);
                return 0;
            }

            return 197378;
        }
    }
}
