package unnamed;

/**
 * Inflates a zlib stream (a two-byte header, deflate blocks, an Adler-32 trailer) as PNG image
 * data holds it. Input is handed over with setInput whenever needsInput is true; read returns
 * the bytes inflated so far, 0 when more input is needed.
 */
public final class Inflater {

    /**
     * decode resumes in the stored state, so each state consumes bits only after peekBits shows
     * they are all there. A negative peek means waiting for more input.
     */
    private static final int HEADER = 0;
    private static final int BLOCK = 1;
    private static final int STORED_LENGTH = 2;
    private static final int STORED_COMPLEMENT = 3;
    private static final int STORED = 4;
    private static final int DYNAMIC_HEADER = 5;
    private static final int SYMBOL = 6;
    private static final int LENGTH_BITS = 7;
    private static final int DISTANCE = 8;
    private static final int DISTANCE_BITS = 9;
    private static final int CHECKSUM = 10;
    private static final int FINISHED = 11;

    /** Match lengths for length codes 257..285, and their extra bits. */
    private static final int[] LENGTH_BASE = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258
    };
    /**
     * Example: code 265 is index 8, base 11 plus 1 extra bit, so length 11 or 12. Code 285 is
     * exactly 258.
     */
    private static final int[] LENGTH_EXTRA = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0
    };

    /** Distances for distance codes 0..29, and their extra bits. */
    private static final int[] DISTANCE_BASE = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };
    /**
     * Code 29 reaches 24577 + 8191 = 32768, the largest distance.
     */
    private static final int[] DISTANCE_EXTRA = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };

    private BitInputBuffer input = new BitInputBuffer();
    private SlidingWindow window = new SlidingWindow();
    private Adler32Digest adler = new Adler32Digest();
    private DeflateBlockDecoder dynamicHeader;
    private HuffmanTable literals;
    private HuffmanTable distances;
    private int state = HEADER;
    private boolean lastBlock;
    private int storedLength;
    /**
     * Holds the length index, then the distance code, across calls that stop for input.
     */
    private int code;
    private int length;
    /**
     * Built up over calls, one byte per step, until checksumBytes reaches 4.
     */
    private int checksum;
    private int checksumBytes;

    public Inflater() {
    }

    public final boolean needsInput() {
        return input.isExhausted();
    }

    public final void setInput(byte[] buffer, int offset, int count) {
        input.setInput(buffer, offset, count);
    }

    /**
     * Inflates up to count bytes into buffer.
     *
     * @return the number of bytes written, 0 if more input is needed first.
     * @throws InflateException if the data is not a valid zlib stream, or more data is asked for
     * after the stream ended.
     */
    public final int read(byte[] buffer, int offset, int count) throws InflateException {
        int total = 0;
        while (count > 0) {
            // The window is drained before each decode, so decode starts with free space. Adler-32
            // covers exactly the bytes handed out.
            int n = window.drainTo(buffer, offset, count);
            adler.update(buffer, offset, n);
            offset += n;
            count -= n;
            total += n;
            if (count == 0 || !decode()) {
                break;
            }
        }
        // The last bytes are returned normally; only a later call that gets nothing throws.
        if (total == 0 && state == FINISHED) {
            throw new InflateException("Stream ended");
        }
        return total;
    }

    /**
     * Prepares for a new stream.
     */
    public final void reset() {
        // lastBlock, storedLength, code and length are not cleared; each is written before it is
        // read in the next stream.
        input.reset();
        window.reset();
        adler.reset();
        dynamicHeader = null;
        literals = null;
        distances = null;
        state = HEADER;
        checksum = 0;
        checksumBytes = 0;
    }

    /**
     * Frees the buffers; the inflater is not used afterwards.
     */
    public final void end() {
        // Any later call except end fails with a NullPointerException.
        input = null;
        window = null;
        adler = null;
        dynamicHeader = null;
        literals = null;
        distances = null;
    }

    /**
     * Decodes until the window is nearly full.
     *
     * @return false if more input is needed or the stream has ended.
     */
    private boolean decode() throws InflateException {
        int bits;
        switch (state) {
            case HEADER:
                // CMF in the low byte, FLG in the high byte
                if ((bits = input.peekBits(16)) < 0) {
                    return false;
                }
                input.skipBits(16);
                // Bits arrive least significant first, so CMF is the low byte. This requires
                // method 8, CMF * 256 + FLG divisible by 31, and no preset dictionary. Example:
                // 0x78 0x9C gives 0x789C = 30876 = 31 * 996.
                if ((bits & 0x0f) != 8 || ((bits & 0xff) << 8 | bits >> 8) % 31 != 0 || (bits & 0x2000) != 0) {
                    throw new InflateException("Bad zlib header");
                }
                state = BLOCK;
                return true;

            case BLOCK:
                if ((bits = input.peekBits(3)) < 0) {
                    return false;
                }
                input.skipBits(3);
                // Bit 0 is the final-block flag and bits 1 and 2 are the block type; type 3 is
                // rejected.
                lastBlock = (bits & 1) != 0;
                switch (bits >> 1) {
                    case 0:
                        // LEN and NLEN of a stored block start on a byte boundary.
                        input.skipToByteBoundary();
                        state = STORED_LENGTH;
                        break;
                    case 1:
                        literals = HuffmanTable.fixedLiterals;
                        distances = HuffmanTable.fixedDistances;
                        state = SYMBOL;
                        break;
                    case 2:
                        dynamicHeader = new DeflateBlockDecoder();
                        state = DYNAMIC_HEADER;
                        break;
                    default:
                        throw new InflateException("Bad block type");
                }
                return true;

            case STORED_LENGTH:
                if ((storedLength = input.peekBits(16)) < 0) {
                    return false;
                }
                input.skipBits(16);
                state = STORED_COMPLEMENT;
                return true;

            case STORED_COMPLEMENT:
                if ((bits = input.peekBits(16)) < 0) {
                    return false;
                }
                input.skipBits(16);
                // NLEN must be the one's complement of LEN: LEN 5 needs NLEN 0xFFFA.
                if ((storedLength ^ 0xffff) != bits) {
                    throw new InflateException("Bad stored block length");
                }
                state = STORED;
                return true;

            case STORED:
                // The window is empty here: read drains it before each decode.
                if (storedLength > 0) {
                    // Copies at most storedLength bytes, fewer when the window fills or the input
                    // runs out.
                    storedLength -= window.readFrom(input, storedLength);
                    // true lets read drain a full window and call again; false asks for input.
                    if (storedLength > 0) {
                        // stopped by a full window or by the end of the input
                        return window.freeSpace() == 0;
                    }
                }
                state = lastBlock ? CHECKSUM : BLOCK;
                return true;

            case DYNAMIC_HEADER:
                // The block decoder keeps its own progress, so a short input resumes here.
                if (!dynamicHeader.decode(input)) {
                    return false;
                }
                literals = dynamicHeader.getLiterals();
                distances = dynamicHeader.getDistances();
                dynamicHeader = null;
                state = SYMBOL;
                return true;

            case SYMBOL:
            case LENGTH_BITS:
            case DISTANCE:
            case DISTANCE_BITS:
                return decodeHuffman();

            case CHECKSUM:
                // Adler-32 of the output, most significant byte first; all output has been read
                // by now, since read drains the window before each decode
                input.skipToByteBoundary();
                while (checksumBytes < 4) {
                    if ((bits = input.peekBits(8)) < 0) {
                        return false;
                    }
                    input.skipBits(8);
                    // Most significant byte first: bytes 12 34 56 78 give 0x12345678.
                    checksum = checksum << 8 | bits;
                    checksumBytes++;
                }
                if ((int) adler.getValue() != checksum) {
                    throw new InflateException("Bad checksum");
                }
                state = FINISHED;
                // Returns false so read stops; the next read that gets no bytes throws.
                return false;

            default:
                return false;
        }
    }

    /**
     * The loop stops with fewer than 258 bytes free and returns true, so read drains the window
     * before the next match.
     */
    private boolean decodeHuffman() throws InflateException {
        int bits;
        // A literal takes one byte of the window and a match at most 258.
        while (window.freeSpace() >= 258) {
            switch (state) {
                case SYMBOL:
                    // A negative symbol means too little input; state stays SYMBOL so the symbol
                    // is decoded again later.
                    if ((code = literals.decodeSymbol(input)) < 0) {
                        return false;
                    }
                    if (code < 256) {
                        window.write(code);
                        break;
                    }
                    if (code == 256) {
                        literals = null;
                        distances = null;
                        state = lastBlock ? CHECKSUM : BLOCK;
                        return true;
                    }
                    // Codes 286 and 287 give index 29 or 30 and are rejected.
                    if ((code -= 257) >= LENGTH_BASE.length) {
                        throw new InflateException("Bad length code");
                    }
                    // State is set before each further read, so a stop for input resumes at that
                    // step without decoding the earlier symbol twice.
                    state = LENGTH_BITS;
                    // fall through
                case LENGTH_BITS:
                    bits = 0;
                    // peekBits is skipped when no extra bits follow, and bits stays 0.
                    if (LENGTH_EXTRA[code] > 0 && (bits = input.peekBits(LENGTH_EXTRA[code])) < 0) {
                        return false;
                    }
                    input.skipBits(LENGTH_EXTRA[code]);
                    length = LENGTH_BASE[code] + bits;
                    state = DISTANCE;
                    // fall through
                case DISTANCE:
                    // code now holds the distance code; the match length is kept in length.
                    if ((code = distances.decodeSymbol(input)) < 0) {
                        return false;
                    }
                    // Distance codes 30 and 31 are rejected.
                    if (code >= DISTANCE_BASE.length) {
                        throw new InflateException("Bad distance code");
                    }
                    state = DISTANCE_BITS;
                    // fall through
                case DISTANCE_BITS:
                    bits = 0;
                    if (DISTANCE_EXTRA[code] > 0 && (bits = input.peekBits(DISTANCE_EXTRA[code])) < 0) {
                        return false;
                    }
                    input.skipBits(DISTANCE_EXTRA[code]);
                    window.copyMatch(length, DISTANCE_BASE[code] + bits);
                    state = SYMBOL;
                    break;
            }
        }
        return true;
    }
}
