package unnamed;

/**
 * Decodes a dynamic Huffman block header as defined by deflate: the counts, the code length code,
 * and the literal/length and distance code lengths. Bits are consumed only after peekBits
 * succeeds, so a false return keeps the state and decode can resume once more input is set.
 */
final class DeflateBlockDecoder {
  
  /**
   * The current state.
   */
  private int state;

  /**
   * The number of Literal/Length codes.
   */
  private int literalCount;
  
  /**
   * The number of distance codes.
   */
  private int distanceCount;

  /**
   * The number of Bit Length codes.
   */
  private int codeLengthCount;

  /**
   * The number of lengths in the lengths array.
   */
  private int totalCount;

  /**
   * The repeat code, used as index into the repeat tables.
   */
  private int repeatCode;

  /**
   * The length bits for the Bit Length huffman tree is first read into
   * this array with the order given by CODE_LENGTH_ORDER.
   *
   * <p>Later on this array is used to create the Bit Length huffman
   * tree.</p>
   */
  private byte[] codeLengths;
  
  /**
   * The lengths of all codes.
   */
  private byte[] lengths;

  /**
   * The code length tree.
   */
  private HuffmanTable codeLengthTable;

  /**
   * The position in the lengths array.
   */
  private int position;

  /**
   * Extra bits to read for each repeat code.
   */
  private static final int[] REPEAT_BITS = { 2, 3, 7 };

  /**
   * Minimum repeat counts for codes 16, 17 and 18. Together with REPEAT_BITS they give ranges of
   * 3-6, 3-10 and 11-138.
   */
  private static final int[] REPEAT_BASE = { 3, 3, 11 };

  /**
   * The last code length read, used for repeats.
   */
  private byte lastLength;
  
  /**
   * The order, in which the Bit Length Huffman codes are technically
   * present in the dynamic huffman block.
   */
  private static final int CODE_LENGTH_ORDER[] = {
    16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
  };
  
  public DeflateBlockDecoder (){}

  /**
   * Decodes the next block header.  You should call setInput, when this
   * function returns false.
   *
   * @return true if the header was successfully decoded, false
   * if more input is needed.
   *
   * @exception InflateException if an illegal code is encountered.
   */
  public boolean decode(BitInputBuffer input) throws InflateException {
    while (true) {
      switch (state) {
        case 0:
          literalCount = input.peekBits(5);
          if (literalCount < 0)
            return false;
          // Five bits give 257 to 288 literal/length codes. The distance count below ranges from 1
          // to 32 and the code length count from 4 to 19.
          literalCount += 257;
          input.skipBits(5);
          state = 1;
          // fall through
        case 1:
          distanceCount = input.peekBits(5);
          if (distanceCount < 0)
            return false;
          distanceCount += 1;
          input.skipBits(5);
          state = 2;
          totalCount = literalCount + distanceCount;
          lengths = new byte[totalCount];
          // fall through
        case 2:
          codeLengthCount = input.peekBits(4);
          if (codeLengthCount < 0)
            return false;
          codeLengthCount += 4;
          input.skipBits(4);
          // Lengths that are not transmitted stay 0, meaning the symbol is unused.
          codeLengths = new byte[19];
          position = 0;
          state = 3;
          // fall through
        case 3:
          while (position < codeLengthCount) {
            int len = input.peekBits(3);
            if (len < 0)
              return false;
            input.skipBits(3);
            codeLengths[CODE_LENGTH_ORDER[position]] = (byte) len;
            position++;
          }
          codeLengthTable = new HuffmanTable(codeLengths);
          codeLengths = null;
          position = 0;
          state = 4;
          // fall through
        case 4:
          while (true) {
            int symbol = codeLengthTable.decodeSymbol(input);
            // A negative symbol means not enough input. Its high bits are set, so it fails this
            // test and is caught below.
            if ((symbol & ~15) == 0) {
              // Normal case: symbol in [0..15]

              lengths[position++] = lastLength = (byte) symbol;
              if (position == totalCount)
                return true;
              continue;
            }
            if (symbol < 0)
              return false;
            // Codes 17 and 18 repeat zero. Code 16 repeats the previous length, so it is invalid
            // as the first length.
            if (symbol >= 17) {
              // repeat zero
              lastLength = 0;
            } else if (position == 0) {
              throw new InflateException();
            }
            repeatCode = symbol - 16;
            state = 5;
            break;
          }

          // fall through
        case 5:

          int bits = REPEAT_BITS[repeatCode];
          int count = input.peekBits(bits);
          if (count < 0)
            return false;
          input.skipBits(bits);
          count += REPEAT_BASE[repeatCode];

          // A repeat that runs past the end of the lengths array means a malformed header.
          if (position + count > totalCount) {
            throw new InflateException();
          }

          while (count-- > 0)
            lengths[position++] = lastLength;

          if (position == totalCount)
            return true;
          state = 4;
      }
    }
  }

  /**
   * Returns the literal/length tree for the current block.
   */
  public HuffmanTable getLiterals() throws InflateException {
    // The first literalCount lengths belong to the literal/length code. The remaining
    // distanceCount lengths belong to the distance code.
    byte[] litlenlens = new byte[literalCount];
    System.arraycopy(lengths, 0, litlenlens, 0, literalCount);
    return new HuffmanTable(litlenlens);
  }

  /**
   * Returns the distance tree for the current block.
   */
  public HuffmanTable getDistances() throws InflateException {
    byte[] distlens = new byte[distanceCount];
    System.arraycopy(lengths, literalCount, distlens, 0, distanceCount);
    return new HuffmanTable(distlens);
  }
}
