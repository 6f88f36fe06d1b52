package com.huawei.fusionhome.solarmate.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    private static final byte[] FF2 = {(byte) 0xFF, (byte) 0xFE};
    private static final byte[] FF4 = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    @Test
    public void signedAndUnsignedReads() {
        assertEquals(0x86, ByteUtils.byteToInt((byte) 0x86));
        assertEquals(-2, ByteUtils.bytesToShort(FF2));
        assertEquals(65534, ByteUtils.bytesToUnsignedShort(FF2));
        assertEquals(65534, ByteUtils.bytesToInt(FF2));
        assertEquals(0xB834, ByteUtils.bytesToInt((byte) 0xB8, (byte) 0x34));
        assertEquals(-1, ByteUtils.bytesToInt(FF4));
        assertEquals(4294967295L, ByteUtils.bytesToLong(FF4));
    }

    @Test
    public void bigEndianAtOffsets() {
        byte[] b = {1, 2, 3, 4};
        assertEquals(0x01020304, ByteUtils.bytesToInt(b));
        assertEquals(0x0304, ByteUtils.bytesToShort(b, 2));
        assertEquals(0x0304, ByteUtils.bytesToUnsignedShort(b, 2));
        assertArrayEquals(b, ByteUtils.intToBytes(0x01020304));
    }

    @Test
    public void writesKeepTheRegisterWidth() {
        assertArrayEquals(new byte[]{0x11, 0x70}, ByteUtils.shortToBytes(70000));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE}, ByteUtils.shortToBytes(-2));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xE3, (byte) 0x80},
                ByteUtils.longToBytes(4294960000L));
    }

    @Test
    public void hexTextIsLowercaseAndSpaced() {
        assertEquals("ff ff ff ff", ByteUtils.bytesToHexString(FF4));
        assertEquals("0a ff", ByteUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", ByteUtils.toHexString(null));
        assertEquals(4294967295L, ByteUtils.hexToLong(ByteUtils.bytesToHexString(FF4)));
    }
}
