/*
 * Hands out ranges of one shared typed array to ArrayBuffer objects, and gives a buffer its own
 * array when no free range fits. Free ranges live in freeList as packed longs, with the start in
 * the high 32 bits and the length in the low 32 bits, and freeBytes holds their total. allocate
 * frees the buffer's old range, takes a fitting range (compacting first if the total would
 * suffice) and copies the old contents across. release returns a range, and compact slides used
 * ranges to the front.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * 块堆（Block Heap）
 *
 * 在一段连续数组中为 ArrayBuffer 分配空间，空间不足时改用独立数组
 */
public final class BlockHeap {

	/** 各数组类型的名称 */
	public static final String[] TYPE_NAMES = {"Obj", "Long", "Int", "Short", "Char", "Byte"};
	/** 各数组类型元素字节数的位移量 */
	public static final int[] TYPE_SIZES = {2, 3, 2, 1, 1, 0};

	/**
	 * 空闲内存块LongList: long brks[i].low=块大小 long
	 * brks[i].high=块起始索引
	 */
	private LongList freeList;
	/** 当前占用的内存块 ArrayBuffer<br> 对象,会在compact时按ArrayOffset升序排列 */
	private ObjectList usedBlocks;
	/** 空闲空间总量 */
	private int freeBytes;
	/** 触发腾挪小块的最小请求大小 (为 0 时不腾挪) */
	private int evictThreshold;
	/** 原始数据块 byte[] int[] short[] char[] long[] 或 Object[] */
	public Object data;
	/** 原始Array大小 */
	public int blockSize;
	/** 原始Array类型 */
	public int blockType;
	private long lastBlock = 0L;

	/**
	 * 构造内存堆
	 *
	 * @param holder 未使用 <br>
	 * @param type   数组类型 <br>
	 * @param block  堆大小 <br>
	 */
	public BlockHeap(Application holder, int type, int block) {
		// The holder argument is ignored.
		this(type, block, 0);
	}

	/**
	 * Starts with the whole array as one free range from index 0. evictThreshold 0 turns off the
	 * moving-out of small blocks in allocate.
	 */
	private BlockHeap(int type, int block, int none) {
		blockType = type;
		blockSize = block;
		evictThreshold = 0;
		data = createArray(blockType, blockSize);
		freeList = new LongList(64, 50);
		usedBlocks = new ObjectList(64, 50, "XBufHeap.usedBlocks");
		addFree(0, blockSize);
	}

	/**
	 * Type codes follow TYPE_NAMES order: 0 Object, 1 long, 2 int, 3 short, 4 char, 5 byte; any
	 * other code returns null.
	 */
	public static Object createArray(int type, int length) {
		Object obj = null;
		switch (type) {
		case 5:
			obj = new byte[length];
		break;
		case 3:
			obj = new short[length];
		break;
		case 4:
			obj = new char[length];
		break;
		case 2:
			obj = new int[length];
		break;
		case 1:
			obj = new long[length];
		break;
		case 0:
			obj = new Object[length];
		break;
		}
		return obj;
	}
	
	/**
	 * 在包内申请新的空间
	 *
	 * @param buffer ArrayBuffer对象
	 * @param newLength  大小
	 * @param copy   是否复制原有数据
	 */
	public final void allocate(ArrayBuffer buffer, int newLength, boolean copy) {
		// brk stays 0 (no range found) when the free list is empty, which sends the buffer to its
		// own array below.
		long brk = 0;
		// 大小向上对齐到 16
		int sz =  (15 + newLength) >> 4 << 4;
		// 查找空闲空间
		if (freeList.size != 0) {
			// Rounding example: newLength 20 gives (15 + 20) >> 4 << 4 = 32, so the search asks
			// for at least 32 slots.
			brk = findFreeBlock(sz);
			if (brk == 0) {
				// 尝试压缩后重新寻找空闲块
				if ((freeBytes >= sz)) {
					// Free space can add up to sz while being spread over ranges that are each too
					// small; compaction merges it into one range before the second search.
					compact(); brk = findFreeBlock(sz);
				}
				if (brk == 0) {
					// 请求过小时不腾挪
					if ((evictThreshold <= 0) || (sz < evictThreshold)) brk = 0L;
					else {
						// 还缺少的空间
						int needed = sz - (freeList.size == 0 ? 0 : (int) (freeList.values[0]));
						// Walks used blocks in list order, summing the lengths of those shorter
						// than half of sz until the sum covers needed; last marks where that
						// happened.
						int count = usedBlocks.size;
						Object[] blocks = usedBlocks.elements;
						int total = 0;
						boolean enough = false;
						int last = 0;
						int half = sz >> 1;
						for (int i = 0; i < count; i++) {
							last = i;
							int len = ((ArrayBuffer) blocks[i]).getLength();
							if (len < half && (total += len) >= needed) {
								enough = true;
								break;
							}
						}
						if (enough) {
							// 将小块移出堆外
							for (int i = last; i >= 0; i--) {
								// Each block from last down to the first gets its own array
								// holding a copy of its elements and leaves usedBlocks; compact
								// then gathers what stays.
								ArrayBuffer orig = (ArrayBuffer) blocks[i];
								int off = orig.getArrayOffset();
								int len = orig.getLength();
								orig.setArrayOffset(0);
								orig.setPayload(createArray(blockType, len));
								System.arraycopy(data, off, orig.getPayload(), 0, len);
								// 块转入空闲
								addFree(orig.getArrayOffset(), orig.getLength());
								removeUsed(orig, true);
							}
							compact();
						}
						brk = findFreeBlock(sz);
					}
				}
			}
		}
		// buffer 原有的数据
		Object items = buffer.getPayload();
		// Read after any compaction above, since compaction can move this buffer's offset.
		int low = buffer.getArrayOffset();
		int length = buffer.getLength();
		// 原数据是否位于堆内
		int ms = items != null && items == data ? 1 : 0;
		// The old range is released before the new one is taken; its elements stay in place until
		// the copy below, and brk was already chosen from other ranges.
		if (ms != 0) addFree(low, length);		
	
		if (brk != 0) {
			// A buffer already in the heap stays in usedBlocks, so it is added only when it
			// arrives from its own array.
			if (ms == 0) usedBlocks.add(buffer);
			// 从空闲列表中移除选中的块
			long[] values = freeList.values;
			// The chosen range is found again by its packed value and removed, and its full length
			// is taken off freeBytes.
			for (int i = 0, size = freeList.size, offset = freeList.offset; i < size; i++) {
				if (values[offset++] == brk) {
					freeList.remove(i);
					freeBytes -= (int) brk;
					break;
				}
			}
			// Leftover is measured from newLength, not the rounded sz: a 48-slot range at 64 given
			// newLength 20 occupies 64..83 and returns 28 slots from 84.
			int start = (int) (brk >> 32);
			// 计算碎片空间
			int rmisz = (int) brk - newLength;
			// 存在碎片空间
			if (rmisz > 0) {
				addFree(start + newLength, rmisz);
			}
			buffer.setPayload(this.data);
			buffer.setArrayOffset(start);
			} else {
				// The buffer leaves usedBlocks without clearing, because its old elements are
				// still copied out below.
				if (ms != 0) removeUsed(buffer, false);
				buffer.setPayload(createArray(blockType, newLength));
				buffer.setArrayOffset(0);
				}
			
		buffer.setLength(newLength);
		// 写回数据
		if (items != null) {
			if (copy) {
				// Copies the shorter of the old and new lengths, so shrinking truncates.
				System.arraycopy(items, low, buffer.getPayload(),
						buffer.getArrayOffset(), Math.min(length, newLength));
			}
			if (blockType == 0) {
				// For Object arrays the old slots are set to null so moved references are not held
				// twice.
				MathUtils.fill((Object[]) items, low, length, null);
				}
			}
		}

	/**
	 * 在包内试图释放指定的资源
	 *
	 * @param buffer ArrayBuffer对象
	 */
	public final void release(ArrayBuffer buffer) {
		Object[] items = usedBlocks.elements;
		for (int i = 0, mcp = usedBlocks.size; i < mcp; i++) {
			ArrayBuffer uab = (ArrayBuffer) items[i];
			if (uab == buffer) {
				addFree(uab.getArrayOffset(), uab.getLength());
				removeUsed(uab, true);
				break;
			}
		}
	}

	/**
	 * 从列表尾部开始查找足够大的空闲块
	 *
	 * @param sz
	 * @return 内存块
	 */
	private long findFreeBlock(int sz) {
		long larger = 0;
		// Returns the whole packed entry of the last listed range whose length is at least sz, or
		// 0 when none fits.
		long[] items = freeList.values;
		for (int i = freeList.size - 1; i >= 0;
			i--) {
			if ((int) (larger = items[i]) >= sz) return larger;
		}
		// 未找到可用的
		return 0;
	}

	/**
	 * 整理内存堆：将使用中的块移到堆首，合并空闲空间
	 */
	public final void compact() {

		// With fewer than two free ranges there is nothing to merge.
		if (freeList.size < 2) return;
		
		int size = usedBlocks.size;
		// 没有使用的块  == 释放所有空间
		if (size == 0) {
			clearFree();
			addFree(0, blockSize);
			return;
		}
		// 从小到大索引排序以实现 堆空间复制
		Object[] items = usedBlocks.elements;
		// With ascending offsets each block moves only downward and lands below every block not
		// yet moved, so no block is overwritten before it is copied.
		sortBlocks(items, usedBlocks.offset, usedBlocks.offset + size - 1);
		
		int high = 0;
		// 循环执行复制
		for (int i = 0; i < size; i++) {
			ArrayBuffer uab = (ArrayBuffer) items[i];
			int src_offset = uab.getArrayOffset();
			int src_len = uab.getLength();
			// 复制堆块到合适的地方
			if ((src_offset != high)) {
				System.arraycopy(data, src_offset, data, high, src_len);
				uab.setArrayOffset(high);
			}
			// 记录
			high += src_len;
		}
	
		// 最后一块空闲空间在用完成列表后
		clearFree();
		// Everything past the last packed block becomes one free range, and freeBytes is rebuilt
		// from it.
		addFree(high, blockSize - high);
	}

	/**
	 * 移除已使用过的块
	 *
	 * @param z          需要移除的引用块 <br>
	 * @param clearBlock 是否清除数据
	 */
	private void removeUsed(Object z, boolean clearBlock) {
		Object[] items = usedBlocks.elements;
		for (int i = 0, size = usedBlocks.size, offset = usedBlocks.offset; i < size; i++) {
			Object obj = items[offset++];
			if (z == obj) {
				usedBlocks.removeAt(i);
				if (clearBlock) {
					if (blockType == 0) {
						MathUtils.fill((Object[]) ((ArrayBuffer) z).getPayload(),
								((ArrayBuffer) z).getArrayOffset(),
								((ArrayBuffer) z).getLength(), null);
					}
				}
				return;
			}
		}

	}

	/**
	 * 添加至空闲列表和统计中
	 *
	 * @param low  起始索引
	 * @param size 大小
	 */
	private void addFree(int low, int size) {
		// Example: low 64 and size 48 pack to (64 << 32) | 48.
		long info = ((long) low << 32) | size;
		freeList.add(info);
		freeBytes += size;
	}

	/**
	 * 复位空闲列表，从新来过
	 */
	private void clearFree() {
		freeList.clear();
		freeBytes = 0;
	}

	/**
	 * 将{ArrayBuffer}按{arrayOffset}快速排序
	 *
	 * @param blocks 数据堆
	 * @param low   开始索引
	 * @param high  结束索引（包括）
	 */
	private void sortBlocks(Object[] blocks, int low, int high) {
		while (true) {
			int i = low, j = high;
			// The pivot is the mean of the offsets at both ends, not an element; the left part
			// recurses and the right part loops by moving low to i.
			int middle = (((ArrayBuffer) blocks[low]).getArrayOffset() + ((ArrayBuffer) blocks[high]).getArrayOffset()) >> 1;
			while (true) {
				while (((ArrayBuffer) blocks[i]).getArrayOffset() < middle) i++;
				while (((ArrayBuffer) blocks[j]).getArrayOffset() > middle) j--;
				if (i <= j) {
					Object tmpUAB = blocks[i];
					blocks[i] = blocks[j];
					blocks[j] = tmpUAB;
					i++;j--;
				}
				if (j < i) break;
			}
			if (low < j) sortBlocks(blocks, low, j);
			if (high > i) {
				low = i;
			} else {
				return;
			}
		}
	}

}
