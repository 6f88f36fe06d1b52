/*
 * Serializable triple of a register address, a register count and value bytes, fixed at
 * construction.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.io.Serializable;
import java.util.Arrays;

public class RegisterValueItem implements Serializable {

    private int registerAddress;//寄存器地址
    private int registerCount;//值的个数
    private byte[] valueBytes;//值

    public RegisterValueItem(int registerAddress, int registerCount, byte[] valueBytes) {
        this.registerAddress = registerAddress;
        this.registerCount = registerCount;
        // Kept by reference: later changes to the caller's array show through, while changes to an
        // array returned by the getter do not.
        this.valueBytes = valueBytes;
    }

    public int getRegisterAddress() {
        return registerAddress;
    }

    public int getRegisterCount() {
        return registerCount;
    }

    public byte[] getValueBytes() {
        return valueBytes == null ?
                null : Arrays.copyOfRange(valueBytes, 0, valueBytes.length);
    }


    /**
     * Prints the value bytes in full, under the label RegisterNumValueItem.
     */
    @Override
    public String toString() {
        return "RegisterNumValueItem{" +
                "registerAddr=" + registerAddress +
                ", registerNum=" + registerCount +
                ", valueBytes=" + Arrays.toString(valueBytes) +
                '}';
    }

}
