/*
 * Gives the program a growable, editable text buffer used to build strings, to parse numbers, hex
 * colours and "x,y,z" vectors, and to compare against plain Strings. The fields data, offset,
 * count and capacity are shared by every method: reads and writes always index from offset, and
 * stop at count. Every write that can lengthen the text first goes through ensureCapacity, which
 * asks Application for a bigger block when count would exceed capacity. The ArrayBuffer methods
 * are the hooks through which the heap reads and sets the block array, its start and its length.
 * Most public names are aliases that forward to a few core methods: set, append, indexOfString,
 * compareTo and release.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Mutable character string whose characters live in the char block heap (type 4) of the
 * Application, like the byte, short and int buffers beside it. The text is
 * <code>data[offset .. offset+count-1]</code>; offset is the start of the block and only the heap
 * moves it. Buffers are taken with create() and handed back with release(), which returns the
 * block to the heap and leaves the buffer empty.
 *
 * Equality and hashing go by content, so buffers serve as hashtable keys. Substrings take a start
 * and a count, not an end index.
 */
public final class CharBuffer implements ArrayBuffer {

    /**
     * A shared zero-length array, so data is never null before the first allocation or after
     * release; capacity is then 0, so the next write allocates.
     */
    private static final char[] NONE = new char[0];

    public char[] data = NONE;
    public int offset;
    public int count;
    /**
     * The block length the heap reports through setLength, not data.length; ensureCapacity
     * compares against this, and count never passes it.
     */
    private int capacity;

    // ----------------------------------------------------------------- creation and release

    public static CharBuffer create() {
        return new CharBuffer();
    }

    /**
     * create(), obtain() and empty() all hand out a fresh buffer with no block; the first write
     * allocates one.
     */
    public static CharBuffer obtain() {
        return new CharBuffer();
    }

    public static CharBuffer empty() {
        return new CharBuffer();
    }

    public static CharBuffer withCapacity(int capacity) {
        CharBuffer buffer = new CharBuffer();
        // Goes through the growth rule, so withCapacity(5) gets a 16-char block, while
        // withCapacity(0) allocates nothing, since 0 is not above capacity 0.
        buffer.ensureCapacity(capacity);
        return buffer;
    }

    /** A buffer holding the text, or null for null. */
    public static CharBuffer of(String text) {
        if (text == null) {
            return null;
        }
        CharBuffer buffer = new CharBuffer();
        buffer.set(text);
        return buffer;
    }

    public static CharBuffer create(String text) {
        return of(text);
    }

    public static CharBuffer ofString(String text) {
        return of(text);
    }

    public static CharBuffer valueOf(String text) {
        return of(text);
    }

    public static CharBuffer wrap(String text) {
        return of(text);
    }

    /**
     * The chars are copied into a new block, so later changes to the caller's array do not reach
     * the buffer.
     */
    public static CharBuffer wrap(char[] chars, int offset, int count) {
        CharBuffer buffer = new CharBuffer();
        buffer.ensureCapacity(count);
        System.arraycopy(chars, offset, buffer.data, buffer.offset, count);
        buffer.count = count;
        return buffer;
    }

    /** A copy of the buffer, or null for null. */
    public static CharBuffer of(CharBuffer source) {
        if (source == null) {
            return null;
        }
        CharBuffer buffer = new CharBuffer();
        buffer.set(source);
        return buffer;
    }

    public static CharBuffer copyOf(CharBuffer source) {
        return of(source);
    }

    public final void release() {
        // The fields are cleared after the block is freed, so a released buffer reads as empty and
        // allocates anew on its next write.
        Application._freeBlock(this);
        data = NONE;
        offset = 0;
        count = 0;
        capacity = 0;
    }

    public final void recycle() {
        release();
    }

    public final void free() {
        release();
    }

    public final void dispose() {
        release();
    }

    private void ensureCapacity(int needed) {
        if (needed > capacity) {
            // Grows by half again, and at least to the needed size and to 16: capacity 16 needing
            // 17 gets 24, capacity 0 needing 3 gets 16, and capacity 24 needing 100 gets 100.
            int size = capacity + (capacity >> 1);
            if (size < needed) {
                size = needed;
            }
            if (size < 16) {
                size = 16;
            }
            Application._allocBlock(this, size, true);
        }
    }

    // ----------------------------------------------------------------- ArrayBuffer

    public final int getIndex() {
        // 4 selects the char heap among the block heaps.
        return 4;
    }

    public final Object getPayload() {
        return data;
    }

    public final void setPayload(Object payload) {
        data = (char[]) payload;
    }

    public final int getArrayOffset() {
        return offset;
    }

    public final void setArrayOffset(int start) {
        offset = start;
    }

    public final int getLength() {
        // The heap sees the block size, not the text length in count.
        return capacity;
    }

    public final void setLength(int length) {
        capacity = length;
    }

    // ----------------------------------------------------------------- setting the content

    public final void set(String text) {
        // Overwrites in place. Unlike set(CharBuffer), a null text is not accepted, because append
        // calls text.length().
        count = 0;
        append(text);
    }

    public final void setText(String text) {
        set(text);
    }

    public final void setString(String text) {
        set(text);
    }

    public final void setPath(String path) {
        set(path);
    }

    public final void setName(String name) {
        set(name);
    }

    /** Copies the text of the source; a null source leaves the buffer empty. */
    public final void set(CharBuffer source) {
        count = 0;
        if (source != null) {
            append(source);
        }
    }

    public final void setFrom(CharBuffer source) {
        set(source);
    }

    public final void copyFrom(CharBuffer source) {
        set(source);
    }

    public final void set(CharBuffer source, int start, int length) {
        // The heap may move blocks while allocating, so the source is read only afterwards.
        ensureCapacity(length);
        // start+length must lie inside the source text. The old content is replaced, whatever its
        // length.
        System.arraycopy(source.data, source.offset + start, data, offset, length);
        count = length;
    }

    /**
     * The race clock builds its text this way: 125 seconds gives setInt(2), then ":0", then
     * append(5), which makes "2:05".
     */
    public final void setInt(int value) {
        set(String.valueOf(value));
    }

    public final void clear() {
        count = 0;
    }

    public final void reset() {
        count = 0;
    }

    /** Searches always start at the beginning, so there is no position to put back. */
    public final void rewind() {
    }

    // ----------------------------------------------------------------- appending and inserting

    public final void append(String text) {
        int length = text.length();
        // Space for the whole result is secured before getChars writes at offset+count.
        ensureCapacity(count + length);
        text.getChars(0, length, data, offset + count);
        count += length;
    }

    public final void append(char c) {
        ensureCapacity(count + 1);
        data[offset + count] = c;
        count++;
    }

    public final void append(CharBuffer source) {
        int length = source.count;
        ensureCapacity(count + length);
        // source.data and source.offset are read after ensureCapacity, as in set(CharBuffer, int,
        // int).
        System.arraycopy(source.data, source.offset, data, offset + count, length);
        count += length;
    }

    public final void appendAll(CharBuffer source) {
        append(source);
    }

    public final void append(int value) {
        append(String.valueOf(value));
    }

    public final void insert(String text, int position) {
        int length = text.length();
        ensureCapacity(count + length);
        // position must be within 0..count. The tail moves right by length before the new text is
        // written, so inserting "b" at 1 in "ac" gives "abc"; arraycopy handles the overlap.
        System.arraycopy(data, offset + position, data, offset + position + length, count - position);
        text.getChars(0, length, data, offset + position);
        count += length;
    }

    // ----------------------------------------------------------------- queries

    public final int length() {
        return count;
    }

    public final char charAt(int index) {
        // index must be below count; only the block array bounds are checked, so higher indexes
        // read leftover block chars.
        return data[offset + index];
    }

    public final void setCharAt(int index, char c) {
        data[offset + index] = c;
    }

    public final int indexOf(char c) {
        for (int i = 0; i < count; i++) {
            if (data[offset + i] == c) {
                return i;
            }
        }
        return -1;
    }

    public final int findChar(char c) {
        return indexOf(c);
    }

    public final int indexOf(String text) {
        return indexOfString(text, 0);
    }

    public final int indexOfStr(String text) {
        return indexOfString(text, 0);
    }

    public final int findName(String text) {
        return indexOfString(text, 0);
    }

    public final boolean hasTag(String text) {
        return indexOfString(text, 0) != -1;
    }

    public final int indexOfString(String text, int from) {
        int length = text.length();
        // A plain scan from from; i stops once the text would run past count. Finding "ca" in
        // "abcabc" returns 2.
        for (int i = from; i + length <= count; i++) {
            int j = 0;
            while (j < length && data[offset + i + j] == text.charAt(j)) {
                j++;
            }
            if (j == length) {
                return i;
            }
        }
        return -1;
    }

    private int indexOf(CharBuffer text, int from) {
        int length = text.count;
        for (int i = from; i + length <= count; i++) {
            int j = 0;
            // Same scan as indexOfString, but it matches another buffer's text; replace uses it.
            while (j < length && data[offset + i + j] == text.data[text.offset + j]) {
                j++;
            }
            if (j == length) {
                return i;
            }
        }
        return -1;
    }

    public final boolean equalsValue(String text) {
        return compareTo(text) == 0;
    }

    public final boolean equalsText(String text) {
        return compareTo(text) == 0;
    }

    public final boolean equalsString(String text) {
        return compareTo(text) == 0;
    }

    public final boolean matchesString(String text) {
        return compareTo(text) == 0;
    }

    /** Equality with the text, ignoring case. */
    public final boolean matchesKeyword(String text) {
        // Different lengths fail at once; the chars are then compared after upper-casing both.
        if (text.length() != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (Character.toUpperCase(data[offset + i]) != Character.toUpperCase(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Compares as String.compareTo does: 0 when equal. */
    public final int compareTo(String text) {
        int length = text.length();
        int n = count < length ? count : length;
        for (int i = 0; i < n; i++) {
            // The first differing char decides, or else the length difference: "btnOk" against
            // "btnOkay" returns 5-7 = -2. equalsString and its aliases test for 0.
            int d = data[offset + i] - text.charAt(i);
            if (d != 0) {
                return d;
            }
        }
        return count - length;
    }

    public final int compareValue(String text) {
        return compareTo(text);
    }

    // ----------------------------------------------------------------- numbers

    /**
     * Reads a decimal number at the start, after blanks and an optional sign, up to the first
     * other character: "50%" gives 50. No digits gives 0.
     */
    public final int toInt() {
        int i = 0;
        // Any char up to ' ' counts as blank, control characters included. "  -42px" gives -42.
        // Digits beyond the int range wrap as int arithmetic does.
        while (i < count && data[offset + i] <= ' ') {
            i++;
        }
        boolean negative = false;
        if (i < count && (data[offset + i] == '-' || data[offset + i] == '+')) {
            negative = data[offset + i] == '-';
            i++;
        }
        int value = 0;
        for (; i < count; i++) {
            int d = data[offset + i] - '0';
            if (d < 0 || d > 9) {
                break;
            }
            value = value * 10 + d;
        }
        return negative ? -value : value;
    }

    public final int parseInt() {
        return toInt();
    }

    /** The number, or the default when the text does not start with one. */
    public final int toIntOr(int defaultValue) {
        int i = 0;
        while (i < count && data[offset + i] <= ' ') {
            i++;
        }
        if (i < count && data[offset + i] == '-') {
            i++;
        }
        // toInt is used only when a digit follows the blanks and an optional '-', so "x1" returns
        // defaultValue.
        if (i < count && data[offset + i] >= '0' && data[offset + i] <= '9') {
            return toInt();
        }
        return defaultValue;
    }

    /** Reads up to 8 hex digits, after an optional "#" or "0x": "ffffffff" gives -1. */
    public final int parseHex() {
        int i = 0;
        while (i < count && data[offset + i] <= ' ') {
            i++;
        }
        if (i < count && data[offset + i] == '#') {
            i++;
        } else if (i + 1 < count && data[offset + i] == '0' && (data[offset + i + 1] == 'x' || data[offset + i + 1] == 'X')) {
            i += 2;
        }
        int value = 0;
        for (; i < count; i++) {
            int d = Character.digit(data[offset + i], 16);
            if (d < 0) {
                break;
            }
            // Each digit shifts the earlier ones left by 4 bits, so only the last 8 digits count:
            // "#1A" gives 26.
            value = (value << 4) | d;
        }
        return value;
    }

    /** Reads "x,y,z" into the vector. */
    public final void parseVector(Vector3 vector) {
        String[] parts = new String[3];
        int start = 0;
        int n = 0;
        // The text needs at least three comma-separated numbers. Parsing stops after the third
        // part, so in "1,2,3,4" the 4 is ignored. With fewer parts, a null reaches
        // Float.parseFloat.
        for (int i = 0; i <= count && n < 3; i++) {
            if (i == count || data[offset + i] == ',') {
                parts[n++] = new String(data, offset + start, i - start).trim();
                start = i + 1;
            }
        }
        vector.x = Float.parseFloat(parts[0]);
        vector.y = Float.parseFloat(parts[1]);
        vector.z = Float.parseFloat(parts[2]);
    }

    // ----------------------------------------------------------------- substrings

    /** A new buffer with count characters from start. */
    public final CharBuffer substring(int start, int length) {
        // start+length must lie inside this text; the new buffer is the caller's to release.
        CharBuffer buffer = withCapacity(length);
        buffer.set(this, start, length);
        return buffer;
    }

    public final CharBuffer substringFrom(int start) {
        return substring(start, count - start);
    }

    // ----------------------------------------------------------------- editing in place

    public final void replace(char from, char to) {
        for (int i = 0; i < count; i++) {
            if (data[offset + i] == from) {
                data[offset + i] = to;
            }
        }
    }

    /** Replaces every occurrence, left to right, in one pass. */
    public final void replace(String from, String to) {
        // Temporary buffers wrap both Strings and are handed back to the heap once the replacing
        // is done.
        CharBuffer f = of(from);
        CharBuffer t = of(to);
        replace(f, t);
        f.release();
        t.release();
    }

    public final void replace(CharBuffer from, CharBuffer to) {
        int at = indexOf(from, 0);
        while (at != -1) {
            int length = from.count;
            int grow = to.count - length;
            ensureCapacity(count + grow);
            // The tail moves by the size difference before the new text is copied in; when to is
            // shorter, grow is negative and no allocation happens.
            System.arraycopy(data, offset + at + length, data, offset + at + to.count, count - at - length);
            System.arraycopy(to.data, to.offset, data, offset + at, to.count);
            count += grow;
            // The search resumes after the inserted text, so it is never scanned again: replacing
            // "a" with "aa" in "aa" gives "aaaa" and ends. "a-b-c" with "-" to ", " gives "a, b,
            // c".
            at = indexOf(from, at + to.count);
        }
    }

    public final void trim() {
        trim(" \t\r\n");
    }

    /** Removes any of the given characters from both ends. */
    public final void trim(String chars) {
        int end = count;
        while (end > 0 && chars.indexOf(data[offset + end - 1]) != -1) {
            end--;
        }
        int start = 0;
        // start is bounded by the already-found end, so text made only of trim chars ends up
        // empty. For " ab\n", end is 3 and start is 1, which leaves "ab".
        while (start < end && chars.indexOf(data[offset + start]) != -1) {
            start++;
        }
        count = end;
        trimStart(start);
    }

    /** Drops n leading characters. */
    public final void trimStart(int n) {
        deleteRange(0, n);
    }

    public final void removeFirst(int n) {
        deleteRange(0, n);
    }

    /** Drops n trailing characters. */
    public final void trimEnd(int n) {
        // n must not exceed count; no check is made.
        count -= n;
    }

    /** Keeps the first n characters. */
    public final void truncate(int n) {
        // Only ever shortens; n at or above count changes nothing.
        if (n < count) {
            count = n;
        }
    }

    public final void deleteRange(int start, int length) {
        // start+length must be within count; the tail moves left over the gap.
        System.arraycopy(data, offset + start + length, data, offset + start, count - start - length);
        count -= length;
    }

    /** Deletes every occurrence of each of the given characters. */
    public final void remove(String chars) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            char c = data[offset + i];
            if (chars.indexOf(c) == -1) {
                // The write index n never passes the read index i, so compacting in place is safe;
                // squeeze turns "a b\tc" into "abc".
                data[offset + n++] = c;
            }
        }
        count = n;
    }

    public final void removeChars(String chars) {
        remove(chars);
    }

    /** Deletes all white space. */
    public final void squeeze() {
        remove(" \t\r\n");
    }

    public final void toUpperCase() {
        for (int i = 0; i < count; i++) {
            data[offset + i] = Character.toUpperCase(data[offset + i]);
        }
    }

    public final void toLowerCase() {
        for (int i = 0; i < count; i++) {
            data[offset + i] = Character.toLowerCase(data[offset + i]);
        }
    }

    // ----------------------------------------------------------------- raw access

    public final Object toCharArray() {
        // The whole block array is returned: the text is only data[offset .. offset+count-1], and
        // the array may be longer.
        return data;
    }

    public final Object getChars() {
        return data;
    }

    public final Object array() {
        return data;
    }

    public final int getStart() {
        return offset;
    }

    public final int getOffset() {
        return offset;
    }

    public final int offset() {
        return offset;
    }

    public final byte[] toBytes() {
        // Encodes with the platform default charset, through String.getBytes().
        return toString().getBytes();
    }

    // ----------------------------------------------------------------- Object

    public final String toString() {
        return new String(data, offset, count);
    }

    public final boolean equals(Object other) {
        if (!(other instanceof CharBuffer)) {
            return false;
        }
        CharBuffer text = (CharBuffer) other;
        // Only the text counts; offset, capacity and the block do not. A String with the same text
        // is not equal; use equalsString for that.
        if (text.count != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (data[offset + i] != text.data[text.offset + i]) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        int hash = 0;
        for (int i = 0; i < count; i++) {
            // The same polynomial as String.hashCode, so a buffer hashes like a String holding its
            // text.
            hash = 31 * hash + data[offset + i];
        }
        return hash;
    }
}
