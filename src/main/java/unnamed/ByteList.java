/*
 * A growable byte list whose storage is assigned through Application._allocBlock. It implements
 * ArrayBuffer, so that storage can sit at an offset inside a shared array.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * 动态字节<byte>列表
 * 
 */
public final class ByteList implements ArrayBuffer {

	public byte[] data;
	public int offset;
	public int size;
	public int capacity;
	private int growPercent;

	public ByteList(int capacity_, int growRate) {
		Application._allocBlock(this, capacity_, false);
		growPercent = growRate;
	}

	public final void add(byte value) {
		// Growth example: capacity 64 at 50 percent gives 96; capacity 1 gives 1, which is bumped
		// to 2.
		if (size >= capacity) {
			// 扩充容量
			int newLimit = capacity + ((capacity * growPercent) / 100);
			// 增量为 0 时至少加 1
			if (newLimit == capacity) newLimit++;
			// 调整之 -> 复制数据
			Application._allocBlock(this, newLimit, true);
		}
		// 写入数据
		data[offset + size] = value;
		size++;
	}

	/**
	 * 5 matches the byte code in BlockHeap.createArray.
	 */
	public final int getIndex() {
		return 5;
	}

	public final Object getPayload() {
		return data;
	}

	public final void setPayload(Object p) {
		data = (byte[])p;
	}

	public final int getArrayOffset() {
		return offset;
	}

	public final void setArrayOffset(int idx) {
		offset = idx;
	}

	/**
	 * Reports capacity, not size.
	 */
	public final int getLength() {
		return capacity;
	}

	public final void setLength(int len) {
		capacity = len;
	}

}
