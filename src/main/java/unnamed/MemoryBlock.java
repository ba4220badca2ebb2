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

  public final void free()
  {
    if (data != null)
    {
      Application._freeBlock(this);
      data = null;
    }
  }

  public final int getKind()
  {
    return kind;
  }

  public final Object getData()
  {
    return data;
  }

  public final void setData(Object obj)
  {
    data = obj;
  }

  public final int getIndex()
  {
    return index;
  }

  public final void setIndex(int i)
  {
    index = i;
  }

  public final int getSize()
  {
    return size;
  }

  public final void setSize(int i)
  {
    size = i;
  }
}
