/*
 * Describes one register operation: a start address, a register length and optional value bytes to
 * write. The int constructor picks a 4-byte or 2-byte encoding from the length, the String
 * constructor encodes UTF-8, and the byte-array constructor keeps the array as given. With only
 * address and length, valueBytes stays null.
 */
package com.huawei.fusionhome.solarmate.entity;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 寄存器操作 请求信息实体类; serializable, as register lists travel in intents (TAG 1026).
 */
public class RegisterRequest implements Serializable {
    /**
     * Every constructor overwrites these, so MIN_VALUE is never seen on a constructed object.
     */
    private int registerAddress = Integer.MIN_VALUE;
    private int registerLength = Integer.MIN_VALUE;
    private byte[] valueBytes;

    public RegisterRequest(int registerAddress, int registerLength) {
        this.registerAddress = registerAddress;
        this.registerLength = registerLength;
    }

    public RegisterRequest(int registerAddress, int registerLength, int value) {
        this.registerAddress = registerAddress;
        this.registerLength = registerLength;
        // Length 2 or more gives four bytes from intToBytes; length 1, 0 or negative casts to
        // short first, so 70000 becomes 4464 (70000 - 65536).
        if (registerLength > 1) {
            this.valueBytes = ByteUtils.intToBytes(value);
        } else {
            this.valueBytes = ByteUtils.shortToBytes((short) value);
        }
    }

    public RegisterRequest(int registerAddress, int registerLength, String value) {
        this.registerAddress = registerAddress;
        this.registerLength = registerLength;
        // The encoded byte count is not checked against registerLength.
        this.valueBytes = value.getBytes(Charset.forName("UTF-8"));
    }

    public RegisterRequest(int registerAddress, int registerLength, byte[] valueBytes) {
        this.registerAddress = registerAddress;
        this.registerLength = registerLength;
        // Stored without copying, so later changes to the caller's array show through.
        this.valueBytes = valueBytes;
    }

    @Override
    public String toString() {
        return "registerAddr:" + registerAddress +
                ";registerLength:" + registerLength;
    }

    public int getRegisterLength() {
        return registerLength;
    }

    public int getRegisterAddress() {
        return registerAddress;
    }

    /**
     * Returns a copy, so changing the result leaves the stored bytes untouched; null stays null.
     */
    public byte[] getValueBytes() {
        return valueBytes == null ?
                null : Arrays.copyOfRange(valueBytes, 0, valueBytes.length);
    }
}
