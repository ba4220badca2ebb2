/*
 * Keeps up to 32768 bytes of decoded output in a ring buffer so back-references can copy from
 * recent output, and lets the caller drain the oldest bytes. write, copyMatch and readFrom add
 * bytes at writePos and raise filled, drainTo lowers it, and adding past capacity throws.
 */
package unnamed;

/**
 * LZ77 sliding window with circular buffer
 */
final class SlidingWindow {

    private byte[] data;
    private int writePos;
    private int filled;

    public SlidingWindow() {
        this.data = new byte[32768];
        this.writePos = 0;
        this.filled = 0;
    }

    public final void write(int value) {
        // Masking with 32767 wraps the position because the size is a power of two.
        if (this.filled++ == 32768) {
            throw new IllegalStateException("Window full");
        }

        this.data[this.writePos++] = (byte) value;
        this.writePos &= 32767;
    }

    private final void copyOverlapping(int srcPos, int length) {
        while (length-- > 0) {
            this.data[this.writePos++] = this.data[srcPos++];
            this.writePos &= 32767;
            srcPos &= 32767;
        }
    }

    public final void copyMatch(int length, int distance) {
        if ((this.filled += length) > 32768) {
            throw new IllegalStateException("Window full");
        }

        // Example: writePos 10 and distance 20 give source 32758, which wraps, so the byte-by-byte
        // path is taken.
        int srcPos = (this.writePos - distance) & 32767;

        // Check if we can do a simple block copy
        if (srcPos <= 32768 - length && this.writePos < 32768 - length) {
            // A distance shorter than the length means the copy reads bytes it has just written;
            // distance 1 with length 5 repeats one byte five times.
            if (length <= distance) {
                System.arraycopy(this.data, srcPos, this.data, this.writePos, length);
                this.writePos += length;
            } else {
                // Overlapping copy - must do byte by byte
                while (length-- > 0) {
                    this.data[this.writePos++] = this.data[srcPos++];
                }
            }
        } else {
            copyOverlapping(srcPos, length);
        }
    }

    public final int readFrom(BitInputBuffer source, int maxBytes) {
        int bytesToRead = Math.min(Math.min(maxBytes, 32768 - this.filled),
                source.getAvailableBytes());
        int contiguousSpace = 32768 - this.writePos;
        int totalRead;

        if (bytesToRead > contiguousSpace) {
            // Split read across buffer boundary
            totalRead = source.readBytes(this.data, this.writePos, contiguousSpace);
            if (totalRead == contiguousSpace) {
                totalRead += source.readBytes(this.data, 0, bytesToRead - contiguousSpace);
            }
        } else {
            // Single contiguous read
            totalRead = source.readBytes(this.data, this.writePos, bytesToRead);
        }

        this.writePos = (this.writePos + totalRead) & 32767;
        this.filled += totalRead;

        return totalRead;
    }

    public final int freeSpace() {
        return 32768 - this.filled;
    }

    public final int size() {
        return this.filled;
    }

    /**
     * Copies the oldest length bytes, which end at startPos. Example: writePos 100, filled 300,
     * length 250 gives startPos 50; 200 bytes come from the buffer end, then 50 from the start.
     */
    public final int drainTo(byte[] output, int outOffset, int length) {
        int startPos = this.writePos;

        if (length > this.filled) {
            length = this.filled;
        } else {
            startPos = (this.writePos - this.filled + length) & 32767;
        }

        int totalCopied = length;
        int firstPart = length - startPos;

        if (firstPart > 0) {
            System.arraycopy(this.data, 32768 - firstPart, output, outOffset, firstPart);
            outOffset += firstPart;
            length = startPos;
        }

        System.arraycopy(this.data, startPos - length, output, outOffset, length);
        this.filled -= totalCopied;

        if (this.filled < 0) {
            throw new IllegalStateException();
        }

        return totalCopied;
    }

    public final void reset() {
        this.writePos = 0;
        this.filled = 0;
    }
}
