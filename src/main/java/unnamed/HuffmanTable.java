/*
 * Builds a two-level decode table from code lengths and decodes symbols from a BitInputBuffer with
 * it. The first 512 entries are indexed by the next 9 input bits, and longer codes go through a
 * sub-table named by a negative first-level entry. Two shared tables hold the fixed literal/length
 * and distance codes of DEFLATE.
 */
package unnamed;

public final class HuffmanTable
{
  /**
   * Entry layout: symbol << 4 | code length, so symbol 65 of length 8 is 1048; pointer entries are
   * -start << 4 | sub-table bits.
   */
  private short[] table;
  public static HuffmanTable fixedLiterals;
  public static HuffmanTable fixedDistances;

  static
  {
    try
    {
      byte[] literalLengths = new byte[288];
      int i;
      for (i = 0; i < 144; literalLengths[(i++)] = 8);
      for (; i < 256; literalLengths[(i++)] = 9);
      for (; i < 280; literalLengths[(i++)] = 7);
      for (; i < 288; literalLengths[(i++)] = 8);
      fixedLiterals = new HuffmanTable(literalLengths);
      byte[] distanceLengths = new byte[32];
      for (i = 0; i < 32; distanceLengths[(i++)] = 5);
      fixedDistances = new HuffmanTable(distanceLengths);
    }
    catch (InflateException e)
    {
      e.printStackTrace();
    }
  }

  public HuffmanTable(byte[] lengths)
    throws InflateException
  {
    build(lengths);
  }

  /**
   * Swaps the order of the four nibbles of the low 16 bits and maps each nibble through the
   * 16-entry table.
   */
  private static short reverseBits(int i)
  {
    int j = "\000\b\004\f\002\n\006\016\001\t\005\r\003\013\007\017".charAt(i & 0xF) << 12 | "\000\b\004\f\002\n\006\016\001\t\005\r\003\013\007\017".charAt(i >> 4 & 0xF) << 8 | "\000\b\004\f\002\n\006\016\001\t\005\r\003\013\007\017".charAt(i >> 8 & 0xF) << 4 | "\000\b\004\f\002\n\006\016\001\t\005\r\003\013\007\017".charAt(i >> 12);
    return (short)j;
  }

  private void build(byte[] lengths)
    throws InflateException
  {
    int[] counts = new int[16];
    int[] codes = new int[16];
    for (int i = 0; i < lengths.length; i++)
    {
      byte length;
      if ((length = lengths[i]) > 0) counts[length]++;

    }

    int j = 0;
    int k = 512;
    for (int l = 1; l <= 15; l++)
    {
      codes[l] = j;
      // Each length-l code takes 2^(16-l) of a space of 65536, so two 1-bit codes fill it exactly.
      j += (counts[l] << 16 - l);
      if (l >= 10)
      {
        k += ((j & 0x1FF80) - (codes[l] & 0x1FF80) >> 16 - l);
      }
    }
    // Lengths that under- or overfill the code space are rejected.
    if (j != 65536)
      throw new InflateException("");
    table = new short[k];

    // entries of the first 512 slots that point to second-level tables for codes longer than 9 bits
    int j1 = 512;
    for (int k1 = 15; k1 >= 10; k1--)
    {
      int i1 = j & 0x1FF80;
      for (int code = (j -= (counts[k1] << 16 - k1)) & 0x1FF80; code < i1; code += 128)
      {
        table[reverseBits(code)] = (short)(-j1 << 4 | k1);
        j1 += (1 << k1 - 9);
      }
    }
    for (int i2 = 0; i2 < lengths.length; i2++)
    {
      byte length;
      if ((length = lengths[i2]) != 0)
      {
        int l1;
        int j2 = reverseBits(l1 = codes[length]);
        // A short code is copied to every 9-bit index whose low bits equal the code, so the unused
        // high bits do not matter.
        if (length <= 9) do
          {
            table[j2] = (short)(i2 << 4 | length);
          }
          while ((j2 += (1 << length)) < 512);
        else
        {
          short entry = table[(j2 & 0x1FF)];
          int k2 = 1 << (entry & 0xF);
          int l2 = -(entry >> 4);
          do
          {
            table[(l2 | j2 >> 9)] = (short)(i2 << 4 | length);
          }
          while ((j2 += (1 << length)) < k2);
        }
        // Next code of this length in canonical order.
        codes[length] = (l1 + (1 << 16 - length));
      }
    }
  }

  public final int decodeSymbol(BitInputBuffer bits)
  {
    int j;
    // A negative peek falls through to the end, which uses only the bits left.
    if ((j = bits.peekBits(9)) >= 0)
    {
      short entry;
      if ((entry = table[j]) >= 0)
      {
        bits.skipBits(entry & 0xF);
        return entry >> 4;
      }

      int l = -(entry >> 4);
      int i1;
      if ((i1 = bits.peekBits(entry & 0xF)) >= 0)
      {
        short subEntry = table[(l | i1 >> 9)];
        bits.skipBits(subEntry & 0xF);
        return subEntry >> 4;
      }

      int j1 = bits.getBitCount();
      int k1 = bits.peekBits(j1);
      short subEntry;
      // With too few bits, only a code that fits in them decodes; otherwise the result is -1.
      if (((subEntry = table[(l | k1 >> 9)]) & 0xF) <= j1)
      {
        bits.skipBits(subEntry & 0xF);
        return subEntry >> 4;
      }

      return -1;
    }

    int i = bits.getBitCount();
    int k = bits.peekBits(i);
    short entry;
    if (((entry = table[k]) < 0) || ((entry & 0xF) > i)) return -1;
    bits.skipBits(entry & 0xF);
    return entry >> 4;
  }
}
