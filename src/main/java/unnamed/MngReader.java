/*
 * Decodes the images of an animation stream into Bitmaps, reading chunks with MngReader2 and each
 * image's rows through PngDecoder2 and one shared Inflater. With a target bitmap, only the first
 * image is decoded into it; otherwise each image gets a new Bitmap in a cache that takeFrames()
 * hands out. All state is static, so decodes must not overlap.
 */
package unnamed;

import java.io.InputStream;

public final class MngReader
{
  private static Bitmap target;
  private static boolean hasTarget;
  private static ObjectList frameCache;
  private static int frameCount;

  public static void decode(InputStream stream, Bitmap bitmap)
  {
    target = bitmap;
    hasTarget = bitmap != null;
    frameCount = 0;
    if (!hasTarget)
    {
      frameCache = new ObjectList(20, "MngDecoder.frames");
    }
    MngReader2 chunkreader = new MngReader2(stream);
    try
    {
      Inflater inflater = new Inflater();
      chunkreader.verify();
      chunkreader.beginStream();
      ImageInfo streamHeader;
      int width = (streamHeader = chunkreader.getFrameInfo()).frameWidth;
      int height = streamHeader.frameHeight;
      // Every row has four bytes per pixel; rawRow holds one byte more.
      int rowBytes = width << 2;
      byte[] row = new byte[rowBytes];
      byte[] prevRow = new byte[rowBytes];
      byte[] rawRow = new byte[rowBytes + 1];
      byte[] inflateBuffer = new byte[2048];
      frameCount = 0;

      BitStreamReader image = null;
      while ((!chunkreader.atEnd()) && ((image = chunkreader.nextImage()) != null))
      {
        ImageInfo header = chunkreader.getFrameInfo();
        // The delay comes from the stream's tick rate: 100 ticks per second and an interval of 5
        // give 50 ms, stored as 0.05.
        int delay = (int)(1.0F / header.ticksPerSecond * 1000.0F * header.intervalValue);
        Bitmap frame = null;
        frameCount += 1;
        if (!hasTarget)
        {
          frame = new Bitmap(width, height, true);
          frameCache.add(frame);
        }
        else
        {
          target.allocate(width, height, true);
          frame = target;
        }
        frame.frameDelay = (delay * 0.001F);
        frame.alphaBlend = false;
        PngDecoder2 decoder = (PngDecoder2)image;
        decoder.hasMoreChunks();
        // each image's first row is unfiltered against a row of zeros
        for (int z = 0; z < rowBytes; z++)
        {
          prevRow[z] = 0;
        }

        // Color type 6 marks an image with alpha.
        frame.hasAlphaMask = (decoder.copyState().colorType == 6);
        int[] pixels = frame.pixels;
        int rowOffset = frame.pixelOffset;
        for (int y = 0; y < height; y++)
        {
          decoder.unfilterRow(inflater, row, rawRow, prevRow, inflateBuffer);
          int byteIndex = 0;
          int pixelIndex = rowOffset;
          for (int x = 0; x < width; x++)
          {
            // RGBA bytes to ARGB pixel
            int argb = 0;
            // Bytes 10 20 30 FF become 0xFF102030.
            argb |= (row[(byteIndex++)] & 0xFF) << 16;
            argb |= (row[(byteIndex++)] & 0xFF) << 8;
            argb |= (row[(byteIndex++)] & 0xFF);
            argb |= (row[(byteIndex++)] & 0xFF) << 24;
            pixels[(pixelIndex++)] = argb;
          }
          rowOffset += width;
        }
        // Resetting lets the next image start with fresh inflate state.
        inflater.reset();
        if (hasTarget) {
          break;
        }
      }
      chunkreader.closeStream();
      inflater.end();
    }
    catch (Exception exception)
    {
      // a broken stream keeps the frames decoded so far
      exception.printStackTrace();
      try
      {
        stream.close();
      }
      catch (Exception closeError)
      {
      }
    }
  }

  /**
   * Call this once after decode() without a target, because the cache is freed and dropped
   * afterwards. Frames decoded before a failure are included.
   */
  public static Bitmap[] takeFrames()
  {
    Bitmap[] frames = new Bitmap[frameCount];
    for (int i = 0; i < frameCount; i++)
    {
      frames[i] = ((Bitmap)frameCache.get(i));
    }
    frameCache.free();
    frameCache = null;
    return frames;
  }
}
