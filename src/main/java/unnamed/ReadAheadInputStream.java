/*
 * Buffers reads from a wrapped stream in an array that starts at 2048 bytes and supports mark and
 * reset. When a mark is set, the buffer keeps the marked bytes by shifting them to the front or by
 * growing up to the mark limit. read into an array goes on filling while the wrapped stream
 * reports bytes available. close releases the stream and the buffer, after which the reading
 * methods throw.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ReadAheadInputStream extends InputStream
{
    private static int DEFAULT_BUFFER_SIZE = 2048;
    private InputStream in;
    private byte[] buf;
    private int count;
    private int pos;
    private int markPos = -1;
    private int markLimit;

    private void ensureOpen() throws IOException
    {
        if (in == null) {
            throw new IOException("Stream closed");
        }
    }

    public ReadAheadInputStream(InputStream in)
    {
        this(in, DEFAULT_BUFFER_SIZE);
    }

    private ReadAheadInputStream(InputStream in, int size)
    {
        this.in = in;
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        buf = new byte[size];
    }

    /**
     * Without a mark the buffer is reused from its start. With a mark and a full buffer, marked
     * bytes are shifted to the front, or the mark is dropped once the buffer reaches the limit, or
     * the buffer doubles up to the limit: position 2048, mark 0 and limit 5000 give 4096 bytes.
     */
    private void fill() throws IOException
    {
        if (markPos < 0) {
            pos = 0;
        } else if (pos >= buf.length) {
            if (markPos > 0) {
                int sz = pos - markPos;
                System.arraycopy(buf, markPos, buf, 0, sz);
                pos = sz;
                markPos = 0;
            } else if (buf.length >= markLimit) {
                markPos = -1;
                pos = 0;
            } else {
                int nsz = pos << 1;
                if (nsz > markLimit) {
                    nsz = markLimit;
                }
                byte[] nbuf = new byte[nsz];
                System.arraycopy(buf, 0, nbuf, 0, pos);
                buf = nbuf;
            }
        }
        // count stays at pos when the wrapped stream returns nothing, so callers see no new data.
        count = pos;
        int n = in.read(buf, pos, buf.length - pos);
        if (n > 0) {
            count = n + pos;
        }
    }

    public final int read() throws IOException
    {
        ensureOpen();
        if (pos >= count) {
            fill();
            if (pos >= count) {
                return -1;
            }
        }
        return buf[pos++] & 0xff;
    }

    private int readBuffered(byte[] b, int off, int len) throws IOException
    {
        int avail = count - pos;
        if (avail <= 0) {
            // A large request with nothing buffered and no mark goes straight into the caller's
            // array, skipping the copy.
            if (len >= buf.length && markPos < 0) {
                return in.read(b, off, len);
            }
            fill();
            avail = count - pos;
            if (avail <= 0) {
                return -1;
            }
        }
        int cnt = avail < len ? avail : len;
        System.arraycopy(buf, pos, b, off, cnt);
        pos += cnt;
        return cnt;
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        ensureOpen();
        // The OR is negative if any of the values is negative, which also catches an overflowing
        // off + len.
        if ((off | len | off + len | b.length - (off + len)) < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int n = readBuffered(b, off, len);
        if (n <= 0) {
            return n;
        }
        // Stops early rather than block once the wrapped stream reports nothing more available.
        while (n < len && in.available() > 0) {
            int new_n = readBuffered(b, off + n, len - n);
            if (new_n <= 0) {
                break;
            }
            n += new_n;
        }
        return n;
    }

    public final long skip(long n) throws IOException
    {
        ensureOpen();
        if (n <= 0L) {
            return 0L;
        }
        // Skips only within the buffer, or passes the skip to the wrapped stream when nothing is
        // buffered and no mark is set.
        long avail = count - pos;
        if (avail <= 0L) {
            if (markPos < 0) {
                return in.skip(n);
            }
            fill();
            avail = count - pos;
            if (avail <= 0L) {
                return 0L;
            }
        }
        long skipped = avail < n ? avail : n;
        pos = (int)(pos + skipped);
        return skipped;
    }

    public final int available() throws IOException
    {
        ensureOpen();
        return count - pos + in.available();
    }

    public final void mark(int readLimit)
    {
        markLimit = readLimit;
        markPos = pos;
    }

    public final void reset() throws IOException
    {
        ensureOpen();
        if (markPos < 0) {
            throw new IOException("Resetting to invalid mark");
        }
        pos = markPos;
    }

    public final boolean markSupported()
    {
        return true;
    }

    public final void close() throws IOException
    {
        if (in == null) {
            return;
        }
        in.close();
        in = null;
        buf = null;
    }
}
