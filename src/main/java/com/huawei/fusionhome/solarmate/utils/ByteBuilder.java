/*
 * Growable big-endian byte buffer. Each append copies the old contents and the new bytes into a
 * fresh array, and peekHead, pollHead and removeHead read or drop bytes from the front, again by
 * copying. The buffer stays null until the first non-empty append and goes back to null when
 * removeHead drains it, so size() reports 0 in both cases and toByteArray returns null rather than
 * an empty array.
 */
package com.huawei.fusionhome.solarmate.utils;

import java.util.Arrays;

public class ByteBuilder {
    private byte[] buffer = null;

    public ByteBuilder() {
    }

    /**
     * The preallocated zero bytes count toward size(), so appends go after them; new
     * ByteBuilder(4) followed by append((byte) 1) gives size 5.
     */
    public ByteBuilder(int lenght) {
        buffer = new byte[lenght];
    }

    /**
     * A null or empty array, or a len of zero or less, leaves the buffer unchanged; a len larger
     * than b.length is cut down to b.length.
     */
    public void append(byte[] b, int len) {
        if (b == null || b.length <= 0 || len <= 0) {
            return;
        }

        if (b.length < len) {
            len = b.length;
        }
        int capacity = size();
        byte[] replace = new byte[capacity + len];
        if (capacity > 0) {
            System.arraycopy(buffer, 0, replace, 0, capacity);
        }
        System.arraycopy(b, 0, replace, capacity, len);
        this.buffer = replace;
    }

    public void append(byte bype) {
        byte[] b = new byte[]{bype};
        append(b, b.length);
    }

    /**
     * Writes the high byte first, so 0x1234 appends 0x12 then 0x34.
     */
    public void append(short value) {
        byte[] b = new byte[2];
        b[1] = (byte) (value & 0xFF);
        b[0] = (byte) ((value >>> 8) & 0xFF);
        append(b, b.length);
    }

    /**
     * Writes the high byte first, so 0x01020304 appends 01 02 03 04.
     */
    public void append(int value) {
        byte[] b = new byte[4];
        b[3] = (byte) (value & 0xFF);
        b[2] = (byte) ((value >>> 8) & 0xFF);
        b[1] = (byte) ((value >>> 16) & 0xFF);
        b[0] = (byte) ((value >>> 24) & 0xFF);
        append(b, b.length);
    }

    public void append(byte[] b) {
        if (b == null) {
            return;
        }
        append(b, b.length);
    }

    /**
     * peekHead gives null when fewer than len bytes are stored, but removeHead still runs, so
     * asking for 10 of 6 bytes returns null and empties the buffer.
     */
    public byte[] pollHead(int len) {
        byte[] head = peekHead(len);
        removeHead(len);
        return head;
    }

    /**
     * Dropping len or more bytes resets the buffer to null; otherwise the rest is copied to a new
     * array, so 6 bytes minus 2 keeps old bytes 2 to 5.
     */
    public void removeHead(int len) {
        int size = size();
        size = size - len;
        if (size <= 0) {
            this.buffer = null;
            return;
        }
        byte[] b = new byte[size];
        System.arraycopy(this.buffer, len, b, 0, size);
        this.buffer = b;
    }

    /**
     * Returns a copy, so callers can change the result without touching the buffer.
     */
    public byte[] toByteArray() {
        if (this.buffer != null) {
            return Arrays.copyOfRange(this.buffer, 0, this.buffer.length);
        }
        return null;
    }

    public int size() {
        if (this.buffer == null) {
            return 0;
        }
        return this.buffer.length;
    }

    public byte[] peekHead(int len) {
        if (len <= 0 || size() < len) {
            return null;
        }
        byte[] head = new byte[len];
        System.arraycopy(this.buffer, 0, head, 0, len);
        return head;
    }

    @Override
    public String toString() {
        return Arrays.toString(this.buffer);
    }
}
