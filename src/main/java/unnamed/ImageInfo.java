package unnamed;

/**
 * Plain field holder with no behaviour; palette and data stay null until assigned.
 */
public class ImageInfo {
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int width;
   public int height;
   public int imageX;
   public int imageY;
   public int logicalWidth;
   public int logicalHeight;
   public int[] palette;
   public byte colorDepth;
   public byte sortFlag;
   public byte red;
   public byte green;
   public byte blue;
   public byte alpha;
   public int flags;
   public byte disposalMethod;
   public byte transparentIndex;
   public int delay;
   public int loopCount;
   public byte interlaced;
   public byte[] data;
   public int paletteSize;
   public int paletteOffset;
}
