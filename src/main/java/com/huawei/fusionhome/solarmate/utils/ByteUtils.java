package com.huawei.fusionhome.solarmate.utils;

import java.util.Arrays;

/**
 * Byte helpers for the Modbus replies and requests. Register data is big-endian: the first byte is
 * the most significant. intToBytes, ipToBytes and the ByteBuffer readers come from the common
 * ByteUtils this class extends.
 */
public class ByteUtils extends com.huawei.util.common.ByteUtils {

    /**
     * Unsigned, so (byte) 0x86 gives 134 and compares equal to 0x86.
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static int byteToUnsignedInt(byte b) {
        return byteToInt(b);
    }

    /**
     * Reads the whole array as one big-endian number. Up to 3 bytes the result is unsigned (one
     * register of 0xFFFF gives 65535); 4 bytes give a signed int (0xFFFFFFFF is -1); longer arrays
     * keep the last 4 bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Unsigned 16-bit value of the two bytes, high byte first.
     */
    public static int bytesToInt(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static int bytesToInt32(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int toInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int readInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int getInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int fourBytesToInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int fourBytesToValue(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int bytesToIpString(byte[] bytes) {
        return bytesToInt(bytes);
    }

    /**
     * Reads the register data of a whole reply frame, the bytes after its 9-byte header.
     */
    public static int frameToInt(byte[] frame) {
        return bytesToInt(Arrays.copyOfRange(frame, 9, frame.length));
    }

    /**
     * Like bytesToInt, but into a long, so 4 bytes are unsigned: 0xFFFFFFFF gives 4294967295.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Signed 16-bit value of the first two bytes, so 0xFFFE gives -2.
     */
    public static short bytesToShort(byte[] bytes) {
        return bytesToShort(bytes, 0);
    }

    public static short bytesToShort(byte[] bytes, int offset) {
        return (short) bytesToInt(bytes[offset], bytes[offset + 1]);
    }

    public static short bytesToInt16(byte[] bytes) {
        return bytesToShort(bytes);
    }

    public static short toInt16(byte[] bytes) {
        return bytesToShort(bytes);
    }

    public static short toShort(byte[] bytes) {
        return bytesToShort(bytes);
    }

    public static short toShort(byte[] bytes, int offset) {
        return bytesToShort(bytes, offset);
    }

    public static short getShort(byte[] bytes) {
        return bytesToShort(bytes);
    }

    public static short getShort(byte[] bytes, int offset) {
        return bytesToShort(bytes, offset);
    }

    public static short readShort(byte[] bytes) {
        return bytesToShort(bytes);
    }

    public static short readShortAt(byte[] bytes, int offset) {
        return bytesToShort(bytes, offset);
    }

    public static short getShortValue(byte[] bytes) {
        return bytesToShort(bytes);
    }

    public static short bytesToShortValue(byte[] bytes) {
        return bytesToShort(bytes);
    }

    /**
     * Unsigned 16-bit value of the first two bytes, 0 to 65535.
     */
    public static int bytesToUnsignedShort(byte[] bytes) {
        return bytesToUnsignedShort(bytes, 0);
    }

    public static int bytesToUnsignedShort(byte[] bytes, int offset) {
        return bytesToInt(bytes[offset], bytes[offset + 1]);
    }

    public static int getUnsignedShort(byte[] bytes) {
        return bytesToUnsignedShort(bytes);
    }

    public static int toUnsignedShort(byte[] bytes) {
        return bytesToUnsignedShort(bytes);
    }

    /**
     * One register: the low 16 bits, high byte first, so 70000 gives 0x11 0x70.
     */
    public static byte[] shortToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] toBytes(int value) {
        return shortToBytes(value);
    }

    public static byte[] intToShortBytes(int value) {
        return shortToBytes(value);
    }

    public static byte[] intToBytes2(int value) {
        return shortToBytes(value);
    }

    /**
     * Two registers: the low 32 bits as an unsigned value, high byte first, so 4294960000 gives
     * 0xFF 0xFF 0xE3 0x80.
     */
    public static byte[] longToBytes(long value) {
        return intToBytes((int) value);
    }

    /**
     * Lowercase hex, two digits a byte, separated by single spaces: {0x0A, (byte) 0xFF} gives
     * "0a ff", and four 0xFF bytes give "ff ff ff ff". Null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    public static String toHex(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    public static String formatBytes(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    public static String bytesToSpacedHex(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    public static String bytesToString(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    /**
     * Parses hex text as bytesToHexString writes it; the spaces are ignored, so "00 01 00 00"
     * gives 65536.
     */
    public static long hexToLong(String hex) {
        return Long.parseLong(hex.replace(" ", ""), 16);
    }

    /**
     * CRC-16 as used on Modbus RTU (polynomial 0xA001 reflected, start 0xFFFF), 0 to 65535.
     */
    public static int computeCrc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
