/*
 * Writes pixels into a shared Bitmap: setSize allocates it and marks it not blank, and setPixel
 * stores z at pixelOffset + x + y * width.
 */
package unnamed;

final class BufferWriter implements PointListener {
    private final Bitmap buffer;

    BufferWriter(Bitmap bitmap) {
        buffer = bitmap;
    }

    public final void setSize(int x, int y) {
        buffer.allocate(x, y, true);
        buffer.blank = false;
    }

    public final void setPixel(int x, int y, int z) {
        buffer.pixels[buffer.pixelOffset + x + y * buffer.width] = z;
    }
}
