/*
 * Reads a stream of blocks, each an 8-byte header (a big-endian length and a 4-byte tag), a
 * payload and a 4-byte trailer. One head reader owns the InputStream and all block state. A reader
 * linked to it decides in nextCode() what happens to each block, and it reads the payload through
 * readBlock(), getBlockLength() and getBuffer(), which all use the head's state. verify() consumes
 * and checks the leading signature before any block is read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitStreamReader
{
  private byte[] signature;
  private InputStream input;
  private boolean sawEnd;
  private int blockLength;
  private byte[] headerBuffer;
  private byte[] trailerBuffer;
  /**
   * A remaining count equal to a nonzero blockLength marks the current block as untouched.
   */
  private int remaining;
  /**
   * Set by code 2, so the block's leftovers are skipped at the next readNext() call instead of at
   * once.
   */
  private boolean skipPending;
  private BitStreamReader chainHead;
  private BitStreamReader chainNext;

  protected BitStreamReader(InputStream stream, byte[] signature)
  {
    init();
    input = stream;
    this.signature = signature;
  }

  /**
   * The new reader has no stream of its own; the parent becomes its head.
   */
  protected BitStreamReader(BitStreamReader parent, byte[] signature)
  {
    init();
    parent.link(this);
    this.signature = signature;
  }

  private void init()
  {
    signature = null;
    sawEnd = false;
    blockLength = 0;
    headerBuffer = new byte[4];
    trailerBuffer = new byte[4];
    remaining = 0;
    skipPending = false;
    chainHead = this;
    chainNext = this;
  }

  /**
   * Only a head can link, and any reader linked before is detached first.
   */
  protected final void link(BitStreamReader that)
  {
    if (chainHead != this) return;
    if (chainNext != this)
    {
      unlink();
    }
    that.chainHead = this;
    chainNext = that;
  }

  protected final void unlink()
  {
    if (chainHead != this) return;
    chainNext.chainHead = chainNext;
    chainNext = this;
  }

  public abstract int nextCode()
    throws IOException;

  /**
   * Codes from nextCode(): 0 skips the block and reads on, 1 skips it and marks the linked reader
   * ended, 2 defers the skip, and 3 stops with false. Any other value returns true and keeps the
   * block.
   */
  public final boolean readNext()
    throws IOException
  {
    // all reading goes through the reader at the head of the chain
    BitStreamReader head = this;
    while (head.chainHead != head)
    {
      head = head.chainHead;
    }
    while (head.input.available() > 0)
    {
      if (head.skipPending)
      {
        if ((head.remaining != head.blockLength) || (head.blockLength == 0))
        {
          if (head.remaining > 0)
          {
            skipFully(head.input, head.remaining);
            head.remaining = 0;
          }
          skipFully(head.input, head.trailerBuffer.length);
        }
        head.skipPending = false;
      }
      // An untouched nonempty block keeps its header, so it is offered again.
      if ((head.remaining != head.blockLength) || (head.blockLength == 0))
      {
        byte[] blockHeader = new byte[8];
        if (head.input.read(blockHeader, 0, 8) < 8) return false;
        head.blockLength = readInt(blockHeader, 0);
        System.arraycopy(blockHeader, 4, head.headerBuffer, 0, head.headerBuffer.length);
        head.remaining = head.blockLength;
      }
      int i;
      if (((i = head.chainNext.nextCode()) == 0) || (i == 1))
      {
        skipFully(head.input, head.remaining);
        head.remaining = 0;
        skipFully(head.input, head.trailerBuffer.length);
      }
      if (i == 1) head.chainNext.sawEnd = true;
      if (i == 2) head.skipPending = true;
      if (i == 3) break;
      if (i != 0) return true;
    }
    return false;
  }

  public final void verify()
    throws IOException
  {
    if (!matchesSignature(input))
    {
      closeStream();
      throw new IOException("Bad signature");
    }
  }

  public final void closeStream()
    throws IOException
  {
    input.close();
    input = null;
    sawEnd = false;
    blockLength = 0;
    headerBuffer = new byte[4];
    trailerBuffer = new byte[4];
    remaining = 0;
    skipPending = false;
  }

  public final boolean atEnd()
    throws IOException
  {
    // Code 1 sets sawEnd on the linked reader, so only that reader reports it; a stream with no
    // bytes available counts as ended too.
    if ((sawEnd) || (chainHead.input.available() <= 0))
      return true;
    return false;
  }

  protected final int getBlockLength()
  {
    return chainHead.blockLength;
  }

  protected final byte[] getBuffer()
  {
    return chainHead.headerBuffer;
  }

  /**
   * Reads at most i bytes and never past the payload: remaining 100 and i 2048 asks for 100. A
   * result of -1 means no bytes are available, and 0 means the payload is used up.
   */
  protected final int readBlock(byte[] buffer, int i)
    throws IOException
  {
    if (chainHead.input.available() <= 0)
    {
      return -1;
    }
    if (chainHead.remaining <= 0)
    {
      return 0;
    }
    int j = 0;
    if (i < chainHead.remaining) j = chainHead.input.read(buffer, 0, i);
    else j = chainHead.input.read(buffer, 0, chainHead.remaining);

    if (j > 0) chainHead.remaining -= j;

    return j;
  }

  // skip may stop short of the count, at the end of a buffer for one
  private static void skipFully(InputStream stream, long count)
    throws IOException
  {
    while (count > 0)
    {
      long skipped = stream.skip(count);
      if (skipped <= 0)
      {
        // skip made no progress, so read one byte instead; the end of the stream stops skipping
        // early.
        if (stream.read() < 0) return;
        skipped = 1;
      }
      count -= skipped;
    }
  }

  private boolean matchesSignature(InputStream stream)
  {
    byte[] bytes = new byte[signature.length];
    try
    {
      if (stream.read(bytes, 0, signature.length) < signature.length) return false;

    } catch (Exception exception) {
      exception.printStackTrace();
      return false;
    }
    return arraysEqual(bytes, 0, signature, 0, signature.length);
  }

  /**
   * s is encoded with the platform default charset, and only 4 bytes are compared.
   */
  protected static boolean startsWith(String s, byte[] bytes)
  {
    return arraysEqual(bytes, 0, s.getBytes(), 0, 4);
  }

  private static boolean arraysEqual(byte[] first, int i, byte[] second, int j, int k)
  {
    for (int l = 0; l < k; l++)
    {
      if (first[l] != second[l])
        return false;
    }
    return true;
  }

  /**
   * Big-endian: bytes 00 00 01 02 at i give 258.
   */
  public static int readInt(byte[] bytes, int i)
  {
    int j = 0;
    for (int k = 0; k < 4; k++)
    {
      j = j << 8 | bytes[(k + i)] & 0xFF;
    }
    return j;
  }
}
