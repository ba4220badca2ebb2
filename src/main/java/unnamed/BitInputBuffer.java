package unnamed;

/**
 * Input is consumed in 16-bit little-endian pairs. inputEnd - inputPos must stay even, so an odd
 * byte is always moved into bitBuffer first.
 */
final class BitInputBuffer {
  
  /**
   * The buffered input.
   */
  private byte[] input;

  /**
   * The position, where we should take input.
   */
  private int inputPos = 0;

  /**
   * The first position after input, i.e. end of input.
   */
  private int inputEnd = 0;

  /**
   * The buffered bits.  The LSB is first in stream.
   */
  private int bitBuffer = 0;

  /**
   * The number of bits in bitBuffer.  Only the LOWEST bits are valid.
   */
  private int bitCount = 0;

  /**
   * Gets the next n bits.
   *
   * @return the next n bits, or -1 if not enough bits available.
   * The LSB is the first bit in the input stream.
   */
  public final int peekBits(int n) {
    // One refill adds 16 bits, so n must not exceed 16. bitCount is at most 15 here, so the
    // shifted pair still fits in the 32-bit int.
    if (bitCount < n) {
      if (inputPos == inputEnd) // We need more input now
        return -1;

      bitBuffer |= (((input[inputPos++] & 0xff) |
                     ((input[inputPos++] & 0xff) << 8)) << bitCount);
      bitCount += 16;
    }
    return bitBuffer & ((1 << n) - 1);
  }

  /**
   * Drop the next n bits in the input buffer.
   */
  public final void skipBits(int n) {
    // There is no check here. Callers skip only bits they have just peeked.
    bitBuffer >>>= n;
    bitCount -= n;
  }

  /**
   * Gets the number of bits currently available in the input
   * buffer.
   */
  public final int getBitCount() {
    return bitCount;
  }

  /**
   * Gets the number of bytes that can directly be read out
   * of this input buffer.
   */
  public final int getAvailableBytes() {
    // Whole bytes still held in bitBuffer count as available.
    return inputEnd - inputPos + (bitCount >> 3);
  }

  /**
   * Skips to the next byte boundary.
   */
  public final void skipToByteBoundary() {
    bitBuffer >>= (bitCount & 7);
    bitCount &= ~7;
  }

  /**
   * Copies the n next bytes directly from the input stream.
   *
   * <p>The user must ensure, that at least n bytes can really
   * directly be copied.</p>
   *
   * @param array the output buffer to store the bytes
   * @param offset start offset inside array.
   * @param length must be positive.
   * @return the number of bytes copied.
   */
  public final int readBytes(byte array[], int offset, int length) {
    if (length < 0)
      throw new IllegalArgumentException("length negative");

    int count = 0;
    if ((bitCount & 7) != 0) {
      throw new IllegalStateException
        ("Bit buffer is not aligned!");
    } else {
      // Bytes already in bitBuffer are copied first, in stream order.
      while (bitCount > 0 && length > 0) {
        array[offset++] = (byte) bitBuffer;
        bitBuffer >>>= 8;
        bitCount -= 8;
        length--;
        count++;
      }
    }
    if (length == 0)
      return count;
    int avail = inputEnd - inputPos;
    if (length > avail)
      length = avail;
    System.arraycopy(input, inputPos, array, offset, length);
    inputPos += length;

    // inputPos - inputEnd is negative, but & 1 still gives its parity.
    if (((inputPos - inputEnd) & 1) != 0) {
      // Keep the remaining input an even number of bytes
      bitBuffer = (input[inputPos++] & 0xff);
      bitCount = 8;
    }
    return count + length;
  }

  public BitInputBuffer(){}
  
  /**
   * Clears the InputBuffer
   */
  public final void reset() {
    inputEnd = inputPos = 0;
    bitBuffer = bitCount = 0;;
  }

  /**
   * Sets a complete input stream to be read.
   *
   * <p>The current input must be empty.</p>
   *
   * @param input an array containing the input source.  The length of
   * the array might be stored internally, so after this call you
   * cannot write into the array any more.
   *
   * @param offset the start of input in the array.
   *
   * @param length the number of bytes to read.
   *
   * @throws ArrayIndexOutOfBoundsException if offset or length are not
   * valid.
   */
  public final void setInput(byte[] input, int offset, int length) {

    // Bits left in bitBuffer are kept. Only unread bytes make this call fail.
    if (inputPos < inputEnd)
      throw new IllegalStateException
        ("Old input was not completely processed");

    int end = offset + length;

    /* Input is read in pairs of bytes; if length is odd, the first
     * byte goes into the bit buffer.
     */
    if (offset < 0 || offset > end || end > input.length)
      throw new ArrayIndexOutOfBoundsException();

    // The byte is shifted by bitCount so that it follows the bits already buffered.
    if ((length & 1) != 0) {
      /* Now length is even */
      bitBuffer |= (input[offset++] & 0xff) << bitCount;
      bitCount += 8;
    }

    this.input = input;
    this.inputPos = offset;
    this.inputEnd = end;
  }

  public final boolean isExhausted() {
    return inputPos == inputEnd;
  }
}
