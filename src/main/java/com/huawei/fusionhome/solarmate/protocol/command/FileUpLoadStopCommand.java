/*
 * Builds a two-byte request of 0x41 and 0x0c with no data after them.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

public class FileUpLoadStopCommand extends BaseCommand {

    /**
     * The base value is fixed at 2, the number of bytes toBytes writes, whatever funCode is
     * passed.
     */
    public FileUpLoadStopCommand(int funCode, String commandName) {
        super(2, commandName);
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        builder.append((byte) 0x41);
        builder.append((byte) 0x0c);
        return builder.toByteArray();
    }

    @Override
    public String toString() {
        return "FileUpLoadStopCommand [dataLength=1]";
    }
}
