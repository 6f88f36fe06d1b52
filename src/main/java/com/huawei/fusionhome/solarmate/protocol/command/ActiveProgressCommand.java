/*
 * Builds a four-byte request of function code, sub-code, data length and file type, each cast to
 * one byte. The int constructor presets 0x41 and 0x04 with the field's default data length of one.
 * The name-only constructor leaves function code, sub-code and file type at zero until the setters
 * fill them.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 激活进度查询
 */
public class ActiveProgressCommand extends BaseCommand {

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
    private int dataLength = 1;

    private int fileType;

    /**
     * The 4 passed to the base class equals the number of bytes toBytes writes.
     */
    public ActiveProgressCommand(int fileType) {
        super(4, "ActiveProgressCommand");
        this.fileType = fileType;
        funCode = 0x41;
        childCode = 0x04;
    }

    public ActiveProgressCommand(String commandName) {
        super(4, commandName);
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

    @Override
    public String toString() {
        return "FileDownLoadActiveCommand [funCode=" + funCode + ", childCode=" + childCode + ", dataLength=" + dataLength
                + ", fileType=" + fileType + "]";
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        // Each int is cast to a byte, so only its low eight bits are sent; a fileType of 0x105
        // goes out as 0x05.
        builder.append((byte) funCode);
        builder.append((byte) childCode);
        builder.append((byte) dataLength);
        builder.append((byte) fileType);
        return builder.toByteArray();
    }

}
