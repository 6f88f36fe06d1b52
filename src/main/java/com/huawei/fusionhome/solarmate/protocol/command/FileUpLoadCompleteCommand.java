/*
 * Builds the four-byte upload-completion request: 0x41, sub-code 0x0c, a data length of 1 and the
 * file type as one byte.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

public class FileUpLoadCompleteCommand extends BaseCommand {

    /**
     * 文件类型
     */
    private int fileType;

    /**
     * The 4 matches the bytes toBytes writes, and the name is passed through for response lookup.
     */
    public FileUpLoadCompleteCommand(String commandName, int fileType) {
        super(4, commandName);
        this.fileType = fileType;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) 0x41);
        builder.append((byte) 0x0c);
        builder.append((byte) 0x01);
        builder.append((byte) fileType);
        return builder.toByteArray();
    }

    @Override
    public String toString() {
        return "FileUpLoadCompleteCommand [dataLength=1" + ", fileType=" + fileType +"]";
    }
}
