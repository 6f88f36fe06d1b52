/*
 * Builds a Modbus write-single-register request: function code 6, then the register address and
 * value as two bytes each. That is five bytes in total, matching the base value.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 写请求命令
 */
public class WriteCommand extends BaseCommand {

    private int registerAddr;

    private int registerValue;

    public WriteCommand(int registerAddr, int registerValue, String commandName) {
        super(5, commandName);
        this.registerAddr = registerAddr;
        this.registerValue = registerValue;
    }

    @Override
    public String toString() {
        return "WriteCommand [funCode=" + 6 + ", registerAddr=" + registerAddr + ", registerValue=" + registerValue + "]";

    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        short sRegisterAddr = (short)registerAddr;
        // Values outside the 16-bit range keep only their low 16 bits; 70000 is sent as 4464.
        short sRegisterValue = (short)registerValue;
        builder.append((byte) 6);
        builder.append(sRegisterAddr);
        builder.append(sRegisterValue);

        return builder.toByteArray();
    }
}
