package unnamed;

/**
 * Adler-32 checksum with s1 in the low 16 bits and s2 in the high 16 bits, starting from 1 as the
 * standard requires.
 */
public final class Adler32Digest {

    private int state;

    public Adler32Digest() {
        this.state = 1;
    }

    /**
     * Resets the checksum to its initial value
     */
    public final void reset() {
        this.state = 1;
    }

    /**
     * Updates the checksum with the bytes from the specified array
     */
    public final void update(byte[] bytes, int offset, int length) {
        int s1 = this.state & 0xffff;
        int s2 = this.state >>> 16;
        while (length > 0) {
            // 3800-byte blocks keep s2 below 2^31 before the modulo: at most 65520 * 3801 + 255 *
            // 3800 * 3801 / 2, about 2.09e9.
            int k = 3800;
            if (k > length) {
                k = length;
            }
            length -= k;
            while (--k >= 0) {
                s1 += bytes[offset++] & 0xff;
                s2 += s1;
            }
            // 65521 is the largest prime below 65536.
            s1 %= 65521;
            s2 %= 65521;
        }
        this.state = s2 << 16 | s1;
    }

    /**
     * Returns the current checksum value
     */
    public final long getValue() {
        // Masked to an unsigned value because s2 << 16 can set the sign bit.
        return this.state & 0xffffffffL;
    }

}
