/*
 * Builds the six-byte notice that a file download is complete: function code, sub-code, data
 * length and file type as single bytes, then the file CRC as two bytes. Function code 0x41 and
 * sub-code 0x03 come from field initialisers, so both constructors start from them. The
 * two-argument constructor sets the data length to three, counting the file type and the two CRC
 * bytes. The name-only constructor leaves data length, file type and CRC at zero until they are
 * set.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 文件下载完成通知从机
 */
public class FileDownLoadFinishCommand extends BaseCommand {

    /**
     * 功能码
     */
    private int funCode = 0x41;

    /**
     * 子功能码
     */
    private int childCode = 0x03;

    /**
     * 数据长度
     */
    private int dataLength;

    /**
     * 文件类型
     */
    private int fileType;

    /**
     * 文件CRC校验 2字节
     */
    private int fileCrc;

    public FileDownLoadFinishCommand(int fileType, int fileCrc) {
        super(6, "FileDownLoadFinishCommand");
        this.fileType = fileType;
        this.fileCrc = fileCrc;
        dataLength = 3;
    }

    public FileDownLoadFinishCommand(String commandName) {
        super(6, commandName);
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

    public void setFileCrc(int fileCrc) {
        this.fileCrc = fileCrc;
    }

    @Override
    public String toString() {
        return "FileDownLoadFinishCommand [funCode=" + funCode + ", childCode=" + childCode + ", dataLength=" + dataLength
                + ", fileType=" + fileType + ", fileCRC=" + fileCrc + "]";
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) funCode);
        builder.append((byte) childCode);
        builder.append((byte) dataLength);
        builder.append((byte) fileType);
        // Only the low 16 bits of fileCrc are sent; 0x1ABCD goes out as 0xABCD.
        builder.append((short) fileCrc);
        return builder.toByteArray();
    }
}
