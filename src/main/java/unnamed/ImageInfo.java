/*
 * Plain record of public fields with no behaviour of its own; code that fills it writes the fields
 * directly, and readers take them as they are.
 */
package unnamed;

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
   /**
    * Java bytes are signed, so a byte field holding a value above 127 reads as negative unless it
    * is masked with & 255.
    */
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
   /**
    * The array fields stay null until something assigns them.
    */
   public byte[] data;
   public int paletteSize;
   public int paletteOffset;
   public int frameWidth;
   public int frameHeight;
   public int ticksPerSecond;
   public int nestingDepth;
   public int layerCount;
   public int frameCount;
   public int playTime;
   public byte terminationAction;
   public byte afterAction;
   public int terminationDelay;
   public int iterationMax;
   public byte frameMode;
   public byte previousFrameMode;
   public byte[] frameName;
   public byte changeInterval;
   public byte changeClipping;
   public byte changeTimeout;
   public byte changeSyncIds;
   public int intervalValue;
   public int timeoutValue;
   public int[] syncIds;
}
