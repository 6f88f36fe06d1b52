/*
 * Builds a Modbus write-single-register request from raw bytes: function code 6, the two-byte
 * address and exactly two value bytes.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

import java.util.Arrays;

/**
 * 写单个寄存器
 */
public class WriteSingleCommand extends BaseCommand {

    private int registerAddr;

    private byte [] registerValue;

    public WriteSingleCommand(int registerAddr, byte [] registerValue, String commandName) {
        // 5 is the byte count toBytes writes: one function byte, two address bytes and two value
        // bytes.
        super(5, commandName);
        this.registerAddr = registerAddr;
        this.registerValue = registerValue;
    }

    @Override
    public String toString() {
        return "WriteSingleCommand [funCode=" + 6 + ", registerAddr=" + registerAddr + ", registerValue=" + Arrays.toString(registerValue) + "]";

    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        short sRegisterAddr = (short)registerAddr;
        builder.append((byte) 6);
        builder.append(sRegisterAddr);
        // 写入数据
        builder.append(padArray());
        return builder.toByteArray();
    }

    /**
     * 填充到两个字节
     * @return byte []
     */
    private byte[] padArray() {
        // Takes the first two bytes of registerValue in order and zero-fills any that are missing.
        // {0x12} becomes {0x12, 0x00} and {1,2,3} becomes {1,2}.
        byte [] result = new byte[2];
        int lenght = registerValue.length;
        for (int i = 0; i < result.length; ++i) {
            if ( i < lenght) {
                result[i] = registerValue[i];
            }
        }
        return result;
    }
}
