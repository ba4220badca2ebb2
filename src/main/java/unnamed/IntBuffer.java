/*
 * Keeps a growable int array in a block that Application allocates, reached through the
 * ArrayBuffer accessors for payload, offset and length, with elements at
 * data[offset..offset+size-1]. The class also carries static MIDP helpers that draw a CharBuffer,
 * wrapping it inside a box.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class IntBuffer implements ArrayBuffer{

    public final void free() {
        if (data != null) {
            size = 0;
            Application._freeBlock(this);
            data = null;
        }
    }
    public final IntBuffer copy() {
        IntBuffer intbuffer = new IntBuffer(size, 50);
        System.arraycopy(data, offset, intbuffer.data, intbuffer.offset, size);
        intbuffer.size = size;
        return intbuffer;
    }

    public final void reset() {
        size = 0;
        // Reallocates only when the capacity differs from the block size given at construction,
        // which brings a grown or trimmed buffer back to that size.
        if (capacity != blockSize) {
            Application._allocBlock(this, blockSize, false);
        }
    }

    public final int get(int i) {
        return data[offset + i];
    }

    public final void add(int i) {
        if (size >= capacity) {
            int j = capacity;
            int k;
            // Grows by growthPercent of the capacity, and by at least one: capacity 10 at 50%
            // becomes 15, while capacity 1 gives 1 + 0 and is bumped to 2.
            if ((k = j + (j * growthPercent) / 100) == j)
            {
                k++;
            }
            Application._allocBlock(this, k, true);
        }
        // data and offset are read after the allocation call, so the write uses whatever storage
        // the setters hold at that point.
        data[offset + size] = i;
        size++;
    }
    public final void trimToSize() {
        if (capacity != size)
        {
            Application._allocBlock(this, size, true);
        }
    }

    public final int getIndex() {
        return 2;
    }

    public final Object getPayload() {
        return data;
    }

    public final void setPayload(Object obj) {
        data = (int[])obj;
    }

    public final int getArrayOffset() {
        return offset;
    }

    public final void setArrayOffset(int i) {
        offset = i;
    }

    public final int getLength() {
        return capacity;
    }

    public final void setLength(int i) {
        capacity = i;
    }

    public IntBuffer(int i, int j) {
        blockSize = i;
        Application._allocBlock(this, i, false);
        growthPercent = j;
    }

    public int data[];

            public int size;
            private int blockSize;
            public int offset;
            private int capacity;
            private int growthPercent;


            public static void drawBuffer(Graphics g, int x, int y, CharBuffer text)
    {

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner of the text.
        g.drawChars((char[]) text.getChars(), text.getOffset(), text.length(), x, y, 20);

    }

            public static void drawString(Graphics g, int x, int y, int cw, int ch, String text, int align)
    {
        CharBuffer str = CharBuffer.wrap(text);
        drawWrappedText(g, x, y, cw, ch, str, align);
        str.free();
    }

    /**
     * Lays text out in a cw by ch box from (x, y), one font height per line, and stops at the end
     * of the text or once y reaches the bottom; align 1 centres each line in its leftover width
     * and align 2 right-aligns it.
     */
    public static void drawWrappedText(Graphics g, int x, int y, int cw, int ch, CharBuffer text, int align)
    {
        Font f = g.getFont();
        int fh = f.getHeight();
        int index = 0;
        int tx = x;
        int bottom = y + ch;
        int length = text.length();
        char string[] = (char[]) text.getChars();
        int o = text.getOffset();
        for(int pos = 0; pos < length; pos++)
        {
            boolean eol = text.charAt(pos) == '\n';
            int width = f.charsWidth(string, o + index, (pos - index) + 1);
            // A run is full at cw - 1 pixels. Example with 10-pixel characters, cw 50 and "ab cd":
            // at 'd' the run is 50 ≥ 49, and the scan back stops at the space, so "ab " is drawn
            // and "cd" goes on the next line.
            boolean wrap = width >= cw - 1;
            if(wrap || pos == length - 1 || eol)
            {
                int epos = pos;
                if(wrap && !eol)
                {
                    // Step back to the last break character of the line
                    for(; pos > index; pos--)
                    {
                        char cc = text.charAt(pos);
                        // A character up to a space, or above '\375', counts as a break and stays
                        // on the current line; the character at index is never tested, and with no
                        // break the overflowing character starts the next line.
                        if(cc <= ' ' || cc > '\375')
                        {
                            pos++;
                            break;
                        }
                    }

                    if(pos == index)
                    {
                        pos = epos;
                    }
                }
                // se is an exclusive end: the final character of the text is included, while
                // otherwise the character at pos begins the next line.
                int se = pos != length - 1 ? pos : pos + 1;
                if(se != index && string[o + index] != '\n')
                {
                    // The leftover width is measured on the drawn segment, not the overflowing run.
                    int rem = cw - f.charsWidth(string, o + index, se - index);
                    if(align == 1)
                    {
                        x += rem >> 1;
                    } else
                    if(align == 2)
                    {
                        x += rem;
                    }
                    g.drawChars(string, o + index, se - index, x, y, 20);
                }
                index = pos;
                if(eol)
                {
                    index++;
                }
                x = tx;
                y += fh;
                if(pos == length - 1 || y >= bottom)
                {
                    break;
                }
            }
        }

    }

    public IntBuffer()
    {
    }

}
