/*
 * Growable array of shorts whose storage is allocated by handing the buffer to
 * Application._allocBlock; the ArrayBuffer accessors expose data, offset and capacity as payload,
 * array offset and length.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class ShortArrayBuffer implements ArrayBuffer {
    public short[] data;
    public int size;
    public int offset;
    public int capacity;
    private int growthPercent;

    public ShortArrayBuffer(int initialCapacity, int growthPercent) {
        Application._allocBlock(this, initialCapacity, false);
        this.growthPercent = 50;
    }

    // Adds a value to the end of the array
    public final void add(short value) {
        // Growth is 50 percent of the old capacity, rounded down: 10 grows to 15, but 1 gives 1 +
        // 0, so the increment to 2 makes sure the buffer still grows.
        if (size >= capacity) {
            ShortArrayBuffer self = this;
            int oldCapacity = capacity;
            int newCapacity = oldCapacity + oldCapacity * self.growthPercent / 100;
            if (newCapacity == oldCapacity)
                ++newCapacity;
            Application._allocBlock(self, newCapacity, true);
        }
        // Values are stored relative to offset, so the first one sits at data[offset].
        data[offset + size] = value;
        ++size;
    }

    public final int getIndex() {
        return 3;
    }

    public final Object getPayload() {
        return data;
    }

    public final void setPayload(Object data) {
        this.data = (short[]) data;
    }

    public final int getArrayOffset() {
        return offset;
    }

    public final void setArrayOffset(int offset) {
        this.offset = offset;
    }

    public final int getLength() {
        return capacity;
    }

    public final void setLength(int capacity) {
        this.capacity = capacity;
    }
}
