package com.huawei.app.core.protocol.modbus;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * allocate frame memory for sending packet, and wrap response data.
 */
public class ModbusBuffers {
    /**
     * Writes slaveAddress, 65, subCommand and leaves the position at 3, so later puts follow the
     * header.
     */
    public static ByteBuffer allocateFrame(int bufferSize, byte slaveAddress, byte subCommand){
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(slaveAddress);
        buffer.put((byte) 65);
        buffer.put(subCommand);
        return buffer;
    }

    /**
     * Needs at least 3 bytes, or position throws IllegalArgumentException.
     */
    public static ByteBuffer wrapResponse(byte[] data){
        ByteBuffer buffer =  ByteBuffer.wrap(data);
        // 3: skip first 3 bytes before real data message.
        ((Buffer) buffer).position(3);
        return buffer;
    }
}
