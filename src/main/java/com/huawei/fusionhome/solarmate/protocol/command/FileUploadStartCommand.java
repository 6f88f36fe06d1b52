/*
 * Builds the request that starts an upload: 0x41, sub-code 0x05, a one-byte data length, the file
 * type byte and, when present, the bytes of a CustomData block. A null data object is allowed and
 * adds nothing, so both lengths drop to their minimum.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.protocol.command2.CustomData;
import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

public class FileUploadStartCommand extends BaseCommand {

    private int dataLength;

    private int fileType;

    private CustomData data;

    public FileUploadStartCommand(String commandName, int fileType, CustomData data) {
        // Both lengths include the optional data. If getLength returns 3, the base value is 7 and
        // the data length is 4; with null data they are 4 and 1.
        super(4 + (data == null ? 0 : data.getLength()), commandName);
        this.dataLength = 1 + (data == null ? 0 : data.getLength());
        this.fileType = fileType;
        this.data = data;
    }

    public int getFileType() {
        return fileType;
    }

    @Override
    public byte[] toBytes() {
        byte dataLength = (byte) this.dataLength;
        byte fileType = (byte) this.fileType;
        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) 0x41);
        builder.append((byte) 0x05);
        builder.append(dataLength);
        builder.append(fileType);
        // Skipping the append for null keeps the output at exactly the four header bytes.
        if(data != null) {
            builder.append(data.toBytes());
        }
        return builder.toByteArray();
    }

    @Override
    public String toString() {
        return "FileUploadStartCommand [dataLength=" + dataLength + ", fileType=" + fileType + ", data=" + data + "]";
    }
}
