/*
 * String ring buffer whose array uses the same clamp as the capacity, so every index fits.
 */
package com.huawei.fusionhome.solarmate.logging;

public class StringRingBuffer extends RingBuffer<String> {
    public StringRingBuffer(int capacity) {
        super(capacity, new String[MathUtils.clamp(10, 100000, capacity)]);
    }

    public String[] snapshot() {
        // Returns a new array holding the buffered strings, oldest first.
        return this.copyTo(new String[this.size()]);
    }
}
