/*
 * Requests upload data for a file type. toBytes writes 0x41, sub-code 0x06, data length 3, the
 * file type as one byte and the frame count as two bytes, six bytes in all to match the base
 * value.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 文件数据传输命令
 */
public class FileUploadDataCommand extends BaseCommand {

    /**
     * 文件类型
     */
    private int fileType;

    /**
     * 本次请求文件数据中包括的文件帧个数
     */
    private int frameNum;

    public FileUploadDataCommand(String commandName, int fileType , int frameNum) {
        super(6, commandName);

        this.fileType = fileType;
        this.frameNum = frameNum;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) 0x41);
        builder.append((byte) 0x06);
        builder.append((byte) 3);
        builder.append((byte) fileType);
        // Frame counts above 65535 keep only their low 16 bits.
        builder.append((short)frameNum);
        return builder.toByteArray();
    }

    @Override
    public String toString() {
        return "FileUploadDataCommand [dataLength=3, fileType=" + fileType + ", frameNum=" + frameNum +"]";
    }
}
