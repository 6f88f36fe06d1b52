/*
 * Builds a Modbus write-multiple-registers request: function code 16, the start address, the
 * register count, a byte count of twice the registers, then exactly that many value bytes. The
 * base value 6 + 2 × count equals the total bytes written.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 写请求命令
 */
public class WriteMultipleCommand extends BaseCommand {

    private int registerAddr;

    private int registerValue;
    private int registerCount;
    private byte []values;

    public WriteMultipleCommand(int registerAddr, int registerCount, byte [] values, String commandName) {
        // For 3 registers this gives 12: one function byte, two address bytes, two count bytes,
        // one byte count and six value bytes.
        super(6+registerCount*2, commandName);
        this.registerAddr = registerAddr;
        this.registerCount = registerCount;
        this.values = values;
    }

    @Override
    public String toString() {
        return "WriteCommand [funCode=" + 0x10 + ", registerAddr=" + registerAddr + ", registerValue=" + registerValue + "]";

    }

    @Override
    public byte[] toBytes() {
        ByteBuilder builder = new ByteBuilder();
        short sRegisterAddr = (short)registerAddr;
        short sRegisterCount = (short)registerCount;
        builder.append((byte) 16);
        builder.append(sRegisterAddr);
        builder.append(sRegisterCount);
        // The byte count comes from the short count, so 3 registers give 6.
        builder.append((byte)(sRegisterCount*2));
        builder.append(padArrays());
        return builder.toByteArray();
    }

    /**
     * Copies values into an array of 2 × registerCount bytes, truncating a longer input and
     * zero-filling after a shorter one. A count of 2 with values {1,2,3} gives {1,2,3,0}.
     */
    private byte[] padArrays() {
        byte [] pads = new byte [registerCount*2];
        int srcLength = values.length;
        for (int i = 0; i < pads.length; ++i) {
            if ( i < srcLength ) {
                pads[i] = values[i];
            }
        }
        return pads;
    }


}
