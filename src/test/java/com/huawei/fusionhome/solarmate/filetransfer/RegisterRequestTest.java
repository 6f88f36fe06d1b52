/*
 * Runs RegisterRequest end to end over the app's Modbus TCP protocol, with the transport replaced
 * by an in-memory device. Each frame written is recorded in sent, answered by answer from the
 * registers map, and the reply is posted back to the protocol's receiver. execute runs the request
 * on a worker thread while the test idles the main looper, then checks the frame's MBAP header and
 * returns the parsed response. Only 30070 is held at first, so any other address gets exception
 * 02, and writes update the map.
 */
package com.huawei.fusionhome.solarmate.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.link.DataChannel;
import com.huawei.link.DataReceiver;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.link.socket.SocketHolder;
import com.huawei.fusionhome.solarmate.protocol.command.BaseCommand;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteCommand;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.utils.AbnormalTable;
import com.huawei.fusionhome.solarmate.utils.SequenceGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Register requests of the command service, sent over the app's Modbus TCP protocol to a device
 * that answers from its register memory (exception 02 for an address it does not hold).
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterRequestTest {
    /**
     * The device's memory; 30070 is reset to 0x002A before each test and changed by write
     * commands.
     */
    private final Map<Integer, Short> registers = new HashMap<>();
    /**
     * Every frame the protocol writes, in order; execute checks the last one.
     */
    private final List<byte[]> sent = new ArrayList<>();

    @Before
    public void attachDevice() {
        registers.put(30070, (short) 0x002A);
        // Replaces the transport on the app's shared protocol instance, so every request in these
        // tests reaches this fake.
        SolarApplication.getInstance().getModbusProtocol().setTransport(new DataChannel() {
            private DataReceiver receiver;

            @Override
            public void setDataReceiver(DataReceiver r) {
                // The protocol hands over its receiver when the transport is set, and write relies
                // on it being there.
                receiver = r;
            }

            @Override
            public int write(byte[] frame) {
                sent.add(frame);
                final byte[] reply = answer(frame);
                // The reply is posted rather than delivered inside write, so it arrives only after
                // write has returned.
                receiver.post(() -> receiver.onReceive(reply));
                return 0;
            }
        });
    }

    /** MBAP header echoed (transaction id, protocol 0, unit), then the PDU or an exception. */
    private byte[] answer(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame);
        short tid = in.getShort(0);
        // Byte 7 is the function code and bytes 8-9 are the register address, after the 6-byte
        // MBAP head and the unit byte.
        int fc = frame[7];
        int addr = in.getShort(8) & 0xFFFF;
        byte[] pdu;
        if (!registers.containsKey(addr)) {
            // For an unknown address the reply is the function code with its top bit set plus
            // exception 02, for example 0x83 for a read and 0x86 for a write.
            pdu = new byte[]{(byte) (fc | 0x80), 2};
        } else if (fc == 3) {
            // The read reply is code 3, byte count 2 for one register, then the value, for example
            // 03 02 00 2A for 30070.
            pdu = ByteBuffer.allocate(4).put((byte) 3).put((byte) 2).putShort(registers.get(addr)).array();
        } else {
            // Any other frame for a held address is treated as a single write: the value in bytes
            // 10-11 is stored and the five PDU bytes (code, address, value) are echoed back.
            registers.put(addr, in.getShort(10));
            pdu = new byte[5];
            System.arraycopy(frame, 7, pdu, 0, 5);
        }
        // The length field counts the unit byte plus the PDU. For a read reply that is 1+4=5, and
        // the whole frame is 11 bytes.
        return ByteBuffer.allocate(7 + pdu.length).putShort(tid).putShort((short) 0)
                .putShort((short) (pdu.length + 1)).put(frame[6]).put(pdu).array();
    }

    private Response execute(BaseCommand command) throws Exception {
        // Takes one number from the shared sequence and expects the request to use the next one
        // modulo 1000; if this call returns 999, the transaction id should be 0.
        int expectedTid = (SequenceGenerator.getInstance().nextSequence() + 1) % 1000;
        final RegisterRequest request = new RegisterRequest(RuntimeEnvironment.getApplication(),
                new SocketHolder().getSocket(), command, new TcpHeadCommand(7, 0), 2);
        // The request blocks while it waits for its reply, so it runs on its own thread.
        Thread worker = new Thread(request::execute);
        worker.start();
        while (worker.isAlive()) {
            // Idling the main looper between 10 ms joins runs work posted there while the worker
            // waits.
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        byte[] frame = sent.get(sent.size() - 1);
        ByteBuffer head = ByteBuffer.wrap(frame);
        assertEquals(expectedTid, head.getShort(0));
        assertEquals(0, head.getShort(2));
        // The MBAP length covers everything after the first six header bytes.
        assertEquals(frame.length - 6, head.getShort(4));
        return request.getResponse();
    }

    @Test
    public void readFrameKeepsTransactionIdAndDecodesValueOrException() throws Exception {
        ReadSingleRegisterResponse ok = (ReadSingleRegisterResponse) execute(new ReadCommand(30070, 1, "readCommand"));
        // Bytes 6-11 of the first frame are unit 0, function 3, address 0x7576 (30070) and
        // quantity 1.
        assertArrayEquals(new byte[]{0, 3, 0x75, 0x76, 0, 1}, Arrays.copyOfRange(sent.get(0), 6, 12));
        assertTrue(ok.isResolveOk());
        assertArrayEquals(new byte[]{0, 0x2A}, ok.getValue());

        ReadSingleRegisterResponse error = (ReadSingleRegisterResponse) execute(new ReadCommand(30071, 1, "readCommand"));
        assertFalse(error.isResolveOk());
        // Byte 7 of the raw reply is the exception code 0x83, which is 3 | 0x80.
        assertEquals((byte) 0x83, error.getReceiveMsg()[7]);
        assertEquals(AbnormalTable.describeError(2), error.getDesp());
    }

    @Test
    public void writeFrameEchoedOrRejectedWithException() throws Exception {
        WriteSingleRegisterResponse ok = (WriteSingleRegisterResponse) execute(new WriteCommand(30070, 7, "writeCommand"));
        assertTrue(ok.isResolveOk());
        // The response reports the register address as hex text.
        assertEquals(Integer.toHexString(30070), ok.getRegisterAddr());
        // The fake device has stored the written value.
        assertEquals(7, (short) registers.get(30070));

        // 40000 is not held, so the write is rejected with 0x86, which is 6 | 0x80.
        WriteSingleRegisterResponse error = (WriteSingleRegisterResponse) execute(new WriteCommand(40000, 7, "writeCommand"));
        assertFalse(error.isResolveOk());
        assertEquals((byte) 0x86, error.getReceiveMsg()[7]);
        assertEquals(AbnormalTable.describeError(2), error.getDesp());
    }
}
