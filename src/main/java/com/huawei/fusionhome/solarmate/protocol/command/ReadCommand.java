/*
 * Builds a Modbus read-registers request: function code 3, the start address as two bytes and the
 * register count as two bytes. That is five bytes, matching the base value.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * read 读请求命令
 *
 */
public class ReadCommand extends BaseCommand {

    private int registerAddr;

    private int registerNum;

    public ReadCommand(int registerAddr, int registerNum, String commandName) {
        super(5, commandName);
        this.registerAddr = registerAddr;
        this.registerNum = registerNum;
    }

    @Override
    public String toString() {
        // The value printed as length is the base value, 5 for every instance.
        return "ReadCommand [funCode=" + 3 + ", registerAddr=" + registerAddr + ", registerNum=" + registerNum + ", length=" + super.getFunCode() + "]";
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        // Addresses above 65535 keep only their low 16 bits, and the short type selects the
        // two-byte append.
        short startAddr = (short)registerAddr;
        builder.append((byte) 3);
        builder.append(startAddr);
        builder.append((short) registerNum);
        return builder.toByteArray();
    }
}
