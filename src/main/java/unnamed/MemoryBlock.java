/*
 * Describes a block whose storage Application allocates and frees, and exposes its payload object,
 * offset and length through ArrayBuffer; getIndex() reports the fixed kind 2, and getArrayOffset()
 * returns the index field.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class MemoryBlock
  implements ArrayBuffer
{
  public int index;
  public int size;
  public Object data;
  private int kind = 2;

  public MemoryBlock(int i)
  {
  }

  public final void allocate(int i)
  {
    size = i;
    Application._allocBlock(this, size, false);
  }

  /**
   * Repeated calls free the storage only once.
   */
  public final void free()
  {
    if (data != null)
    {
      Application._freeBlock(this);
      data = null;
    }
  }

  public final int getIndex()
  {
    return kind;
  }

  public final Object getPayload()
  {
    return data;
  }

  public final void setPayload(Object obj)
  {
    data = obj;
  }

  public final int getArrayOffset()
  {
    return index;
  }

  public final void setArrayOffset(int i)
  {
    index = i;
  }

  public final int getLength()
  {
    return size;
  }

  public final void setLength(int i)
  {
    size = i;
  }
}
