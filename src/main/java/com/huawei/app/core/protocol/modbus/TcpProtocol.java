/*
 * Wraps Modbus requests in a 6-byte big-endian header: a 2-byte serial number, two zero bytes and
 * the 2-byte payload length. onRequestStarted picks the serial before each new request, buildFrame
 * adds the header, and parseFrame accepts only replies with that serial whose declared length fits
 * in the received bytes. Address and command checks are then left to matchResponse.
 */
package com.huawei.app.core.protocol.modbus;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * tcp model.
 */
public class TcpProtocol extends ModbusProtocol
{
    /**
     * Counts 1, 2, … 999, then wraps to 0 for ordinary requests. Ack-required requests copy it
     * from their own payload.
     */
    private int serialNo;

    public TcpProtocol()
    {
        super("Modbus Tcp");
    }

    @Override
    protected byte[] parseFrame(ByteBuffer receiveData, int skip)
    {
        final int TCP_HEADER_LENGTH = 6;
        if (receiveData.capacity() < skip + TCP_HEADER_LENGTH)
        {
            logOnce(String.format("frame len too short %d", receiveData.capacity() - skip));
            return new byte[0];
        }
        // Both fields are read as unsigned 16-bit values, so 0xFFFF gives 65535, not -1.
        int serialNo = receiveData.getShort(0 + skip) & 0xFFFF;
        int dataLength = receiveData.getShort(4 + skip) & 0xFFFF;

        if (serialNo != this.serialNo)
        {
            logOnce(String.format("serial no not match %d vs %d", serialNo, this.serialNo));
            return new byte[0];
        }

        // A frame that is not complete yet returns empty, and receiveBuffer keeps the bytes for
        // the next chunk.
        if (receiveData.capacity() < skip + TCP_HEADER_LENGTH + dataLength)
        {
            logOnce(String.format("data len err %d vs %d", receiveData.capacity() - skip - TCP_HEADER_LENGTH, dataLength));
            return new byte[0];
        }

        Integer[] frameLength = new Integer[1];

        // Ack-required payloads already start with the header, so the address is compared at
        // payload offset 6 and the header is kept in the returned frame.
        int preLength = true == currentRequest.isAckRequired() ? TCP_HEADER_LENGTH : 0;

        if (true == matchResponse(currentRequest, receiveData, skip + TCP_HEADER_LENGTH, preLength, frameLength))
        {
            // With skip 0, 15 bytes and no ack, matchResponse gives 15 - 6 = 9 and the 9 bytes
            // after the header are copied. With ack, all 15 bytes from offset 0 are copied.
            byte[] frame = new byte[frameLength[0] + preLength];
            // include the tcp header in the frame when acknowledgement is required.
            ((Buffer) receiveData).position(skip + TCP_HEADER_LENGTH - preLength);
            receiveData.get(frame, 0, frameLength[0] + preLength);
            return frame;
        }

        return new byte[0];
    }

    @Override
    protected byte[] buildFrame()
    {
        if (true == currentRequest.isAckRequired())
        {
            // payload already carries the tcp header.
            return currentRequest.getPayload();
        }
        else
        {
            int length = currentRequest.getPayload().length;
            ByteBuffer buffer = ByteBuffer.allocate(6 + length);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.putShort((short) serialNo);
            buffer.putShort((short) 0);
            // The payload length is cast to short, so only its low 16 bits are sent.
            buffer.putShort((short) length);
            buffer.put(currentRequest.getPayload());
            return buffer.array();
        }
    }

    protected void nextSerialNo()
    {
        this.serialNo = (this.serialNo + 1) % 1000;
    }

    /**
     * Not called on resends, so every retry carries the same serial and still matches a late
     * reply.
     */
    @Override
    protected void onRequestStarted()
    {
        // keep the serial no carried by the payload.
        if (true == currentRequest.isAckRequired())
        {
            ByteBuffer buffer = ByteBuffer.wrap(currentRequest.getPayload());
            buffer.order(ByteOrder.BIG_ENDIAN);
            // The first two payload bytes, read big-endian, become the serial, so such payloads
            // need at least two bytes.
            serialNo = buffer.getShort() & 0xFFFF;
        }
        else
        {
            nextSerialNo();
        }
    }
}
