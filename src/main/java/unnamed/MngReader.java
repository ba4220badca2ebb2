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
      int i = (streamHeader = chunkreader.getFrameInfo()).frameWidth;
      int j = streamHeader.frameHeight;
      int k = i << 2;
      byte[] row = new byte[k];
      byte[] prevRow = new byte[k];
      byte[] rawRow = new byte[k + 1];
      byte[] inflateBuffer = new byte[2048];
      frameCount = 0;

      BitStreamReader image = null;
      while ((!chunkreader.atEnd()) && ((image = chunkreader.nextImage()) != null))
      {
        ImageInfo header = chunkreader.getFrameInfo();
        int l = (int)(1.0F / header.ticksPerSecond * 1000.0F * header.intervalValue);
        Bitmap frame = null;
        frameCount += 1;
        if (!hasTarget)
        {
          frame = new Bitmap(i, j, true);
          frameCache.add(frame);
        }
        else
        {
          target.allocate(i, j, true);
          frame = target;
        }
        frame.frameDelay = (l * 0.001F);
        frame.alphaBlend = false;
        PngDecoder2 decoder = (PngDecoder2)image;
        decoder.hasMoreChunks();
        // each image's first row is unfiltered against a row of zeros
        for (int z = 0; z < k; z++)
        {
          prevRow[z] = 0;
        }

        frame.hasAlphaMask = (decoder.copyState().colorType == 6);
        int[] pixels = frame.pixels;
        int rowOffset = frame.pixelOffset;
        for (int j1 = 0; j1 < j; j1++)
        {
          decoder.unfilterRow(inflater, row, rawRow, prevRow, inflateBuffer);
          int k1 = 0;
          int l1 = rowOffset;
          for (int i2 = 0; i2 < i; i2++)
          {
            // RGBA bytes to ARGB pixel
            int j2 = 0;
            j2 |= (row[(k1++)] & 0xFF) << 16;
            j2 |= (row[(k1++)] & 0xFF) << 8;
            j2 |= (row[(k1++)] & 0xFF);
            j2 |= (row[(k1++)] & 0xFF) << 24;
            pixels[(l1++)] = j2;
          }
          rowOffset += i;
        }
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
