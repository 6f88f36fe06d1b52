/*
 * Converts between ints, IPv4 addresses and big-endian byte arrays, and reads unsigned values, raw
 * bytes and ASCII strings from a ByteBuffer, advancing its position as each read consumes bytes.
 */
package com.huawei.util.common;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteUtils {

    // 32位转成4个字节 高位在前
    public static final byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 24) & 0xFF);
        src[1] = (byte) ((value >> 16) & 0xFF);
        src[2] = (byte) ((value >> 8) & 0xFF);
        src[3] = (byte) (value & 0xFF);
        return src;
    }

    // 字符串ip变成转成4个字节 高位在前
    public static byte[] ipToBytes(String ipStr) {
        String[] ip = ipStr.split("\\.");
        byte[] src = new byte[4];
        // Only index 3, the lowest byte, is kept, so "256" wraps to 0; fewer than four
        // dot-separated parts throws ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException.
        src[0] = intToBytes(Integer.parseInt(ip[0]))[3];
        src[1] = intToBytes(Integer.parseInt(ip[1]))[3];
        src[2] = intToBytes(Integer.parseInt(ip[2]))[3];
        src[3] = intToBytes(Integer.parseInt(ip[3]))[3];
        return src;
    }

    // 4字节到字符串
    public static String bytesToIp(byte[] byteArray) {
        // Masking turns signed bytes into 0 to 255, so (byte) 0xC0, which is -64, prints as 192.
        int a = byteArray[0] & 0xFF;
        int b = byteArray[1] & 0xFF;
        int c = byteArray[2] & 0xFF;
        int d = byteArray[3] & 0xFF;
        return a + "." + b + "." + c + "." + d;
    }

    public static int readUnsignedShort(ByteBuffer bytebuffer) {
        // Reads two bytes in the buffer's byte order and advances by two; the mask makes 0xFFFF
        // read as 65535 instead of -1.
        return bytebuffer.getShort() & 0xffff;
    }

    public static int readUnsignedByte(ByteBuffer bytebuffer) {
        return bytebuffer.get() & 0xff;
    }

    public static byte[] readBytes(ByteBuffer bytebuffer, int len, boolean movePos) {
        byte[] bytes = new byte[len];
        bytebuffer.get(bytes, 0, len);
        // Stepping the position back by len leaves the buffer where it started, so the bytes are
        // only peeked.
        if (!movePos) {
            ((Buffer) bytebuffer).position(bytebuffer.position() - len);
        }
        return bytes;
    }

    public static String readString(ByteBuffer bytebuffer, int len) throws UnsupportedEncodingException {
        byte[] result = readBytes(bytebuffer, len, true);
        return new String(result, "ASCII");
    }

}
