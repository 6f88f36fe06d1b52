/*
 * Frames one chunk of a file for download. toBytes writes 0x41, 0x02, a one-byte data length, the
 * file type, a two-byte frame index, a one-byte frame count and then the raw payload. The data
 * constructor derives both lengths from the payload, so the payload must be non-null. The
 * name-only constructor leaves the payload null and the lengths at zero.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 发送下载文件数据
 */
public class FileDownLoadDataCommand extends BaseCommand {

    /**
     * 功能码
     */
    private int funCode;

    /**
     * 子功能码
     */
    private int childCode;

    /**
     * 数据长度
     */
    private int dataLength;

    /**
     * 文件类型
     */
    private int fileType;

    /**
     * 文件帧序号
     */
    private int frameIndex;

    /**
     * 文件帧个数
     */
    private int frameNum;

    /**
     * 传输数据
     */
    private byte[] payload;

    public FileDownLoadDataCommand(int fileType, int frameIndex, int frameNum, byte[] payload) {
        // The base length is the seven header bytes plus the payload; a 200-byte payload gives
        // 207.
        super(payload.length + 7, "FileDownLoadDataCommand");
        // Counts the bytes after the length byte. The file type, the two-byte index and the count
        // make four, so 200 payload bytes give 204.
        this.dataLength = 4 + payload.length;
        this.fileType = fileType;
        this.frameIndex = frameIndex;
        this.frameNum = frameNum;
        this.payload = payload;
    }

    public FileDownLoadDataCommand(String commandName) {
        super(0, commandName);
    }

    public void setFunCode(int funCode) {
        this.funCode = funCode;
    }

    public void setChildCode(int childCode) {
        this.childCode = childCode;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public void setFrameNum(int frameNum) {
        this.frameNum = frameNum;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) 0x41);
        builder.append((byte) 0x02);
        builder.append((byte) dataLength);
        builder.append((byte) fileType);
        // The frame index is sent as two bytes, so indexes up to 65535 arrive unchanged.
        builder.append((short) frameIndex);
        builder.append((byte) frameNum);
        builder.append(payload);
        return builder.toByteArray();
    }
}
