/*
 * Builds the request that opens a file download, announcing the file type, the total file length
 * and the frame length. toBytes writes the fixed codes 0x41 and 0x01 and a fixed data length of 6,
 * not the funCode, childCode and dataLength fields. toString is the only place those three fields
 * appear. Their setters therefore change the logged text but not the bytes sent.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 该命令用于从机发送下载文件请求
 */
public class FileDownLoadStartCommand extends BaseCommand {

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


    private int fileType;

    /**
     * 文件长度
     */
    private int fileLength;

    /**
     * 帧长度
     */
    private int frameLength;

    /**
     * The length argument becomes fileLength; the funCode, childCode and dataLength fields stay
     * zero here.
     */
    public FileDownLoadStartCommand(int fileType, int length, int frameLength) {
        super(9, "FileDownLoadStartCommand");
        this.fileLength = length;
        this.fileType = fileType;
        this.frameLength = frameLength;
    }

    public FileDownLoadStartCommand(String commandName) {
        super(9, commandName);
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

    /**
     * Returns the int as stored, which differs from the byte sent whenever it exceeds 255.
     */
    public int getFrameLength() {
        return frameLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }

    @Override
    public String toString() {
        return "FileDownLoadStartCommand [funCode=" + funCode + ", childCode=" + childCode + ", dataLength=" + dataLength
                + ", fileType=" + fileType + ", fileLength=" + fileLength + ", frameLength=" + frameLength + "]";
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) 0x41);
        builder.append((byte) 0x01);
        // The data length is a constant, so it does not vary with fileLength or frameLength.
        builder.append((byte) 6);
        builder.append((byte) this.fileType);
        builder.append(fileLength);
        // Frame length is sent as one byte, so only values 0 to 255 arrive unchanged; 256 would be
        // sent as 0.
        builder.append((byte) frameLength);
        return builder.toByteArray();
    }

}
