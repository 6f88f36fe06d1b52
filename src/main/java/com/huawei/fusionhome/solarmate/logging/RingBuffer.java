/*
 * Keeps the last capacity items in a circular array. add advances head and writes there,
 * overwriting the oldest slot once the array is full. count keeps growing past capacity while
 * size() reports at most capacity. copyTo walks backward from head to rebuild the oldest-to-newest
 * order. add, clear, copyTo and previousIndex lock on RingBuffer.class, shared by every instance,
 * while nextIndex and size lock on the instance.
 */
package com.huawei.fusionhome.solarmate.logging;

public abstract class RingBuffer<T> {
    private final int capacity;
    private final T[] buffer;
    private int head = 0;
    private int count = 0;

    public RingBuffer(int capacity, T[] buffer) {
        // Clamped to 10 to 100000; the array passed in must be at least this long, or add will
        // index past its end.
        this.capacity = MathUtils.clamp(10, 100000, capacity);
        this.buffer = buffer;
    }

    public void add(T t) {
        synchronized(RingBuffer.class) {
            // While count is 0, nextIndex returns 0, so the first item lands in slot 0. With
            // capacity 20 the 21st item wraps back to slot 0, replacing the oldest.
            this.head = this.nextIndex(this.head);
            this.buffer[this.head] = t;
            ++this.count;
        }
    }

    public void clear() {
        synchronized(RingBuffer.class) {
            // Slots are not nulled, so old references stay in the array until overwritten.
            this.head = 0;
            this.count = 0;
        }
    }

    // Fills output from newest (last slot) to oldest (first slot).
    protected T[] copyTo(T[] output) {
        synchronized(RingBuffer.class) {
            int length = this.size();
            // An output array whose length differs from size() is returned untouched.
            if (output != null && output.length == length) {
                int index = this.head;
                if (length <= 0) {
                    return output;
                }

                int i = length - 1;
                for (; i >= 0; --i) {
                    output[i] = this.buffer[index];
                    index = this.previousIndex(index);
                }

                return output;
            }
            return output;
        }
    }

    protected int previousIndex(int original) {
        synchronized(RingBuffer.class) {
            return this.count > 0 ? (original - 1 + this.capacity) % this.capacity : 0;
        }
    }

    protected synchronized int nextIndex(int original) {
        return this.count > 0 ? (original + 1) % this.capacity : 0;
    }

    public synchronized int size() {
        return this.count > this.capacity ? this.capacity : this.count;
    }
}
