/*
 * A growable list of longs that keeps its elements in values from offset up to offset + size.
 * Application._allocBlock provides the storage, and the ArrayBuffer methods let it read and set
 * the array, its start offset and its capacity. add grows the capacity by growthPercent and by at
 * least one slot, and clear goes back to the initial capacity.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class LongList implements ArrayBuffer
{
    public long[] values;
    public int size;
    public int offset;
    private int capacity;
    private int growthPercent;
    private int initialCapacity;

    public LongList(int items, int growthPct)
    {
        this.initialCapacity = items;
        Application._allocBlock(this, items, false);
        this.growthPercent = growthPct;
    }

    public final void clear()
    {
        size = 0;
        if (capacity != initialCapacity) {
            Application._allocBlock(this, initialCapacity, false);
        }
    }

    public final void add(long value)
    {
        if (size >= capacity) {
            int newCap, oldCap;
            // For example a capacity of 10 with 50% growth becomes 15, while a capacity of 1 with
            // 50% growth would stay 1 and is therefore raised to 2.
            if ((newCap = (oldCap = capacity) + oldCap * growthPercent / 100) == oldCap) {
                ++newCap;
            }
            Application._allocBlock(this, newCap, true);
        }
        values[offset + size++] = value;
    }

    /**
     * Shifts the later elements left by one; the index is not range-checked.
     */
    public final void remove(int index)
    {
        System.arraycopy(values, offset + index + 1, values, offset + index, size - (index + 1));
        --size;
    }

    @Override
    public final int getIndex()
    {
        return 1;
    }

    @Override
    public final Object getPayload()
    {
        return values;
    }

    @Override
    public final void setPayload(Object payload)
    {
        values = (long[])payload;
    }

    @Override
    public final int getArrayOffset()
    {
        return offset;
    }

    @Override
    public final void setArrayOffset(int start)
    {
        offset = start;
    }

    @Override
    public final int getLength()
    {
        return capacity;
    }

    @Override
    public final void setLength(int length)
    {
        capacity = length;
    }
}
