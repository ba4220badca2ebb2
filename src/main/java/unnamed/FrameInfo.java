/*
 * Plain holder for an image header: size, color type, bit depth, interlace, filter and compression
 * bytes, palette and data.
 */
package unnamed;

public class FrameInfo
{
  public int width;
  public int height;
  public byte colorType;
  public byte bitDepth;
  public byte interlace;
  public byte filter;
  public byte compression;
  public int paletteSize;
  public byte[][] palette;
  public int size;
  public byte[] data;

  public FrameInfo()
  {
    paletteSize = 0;
    size = 0;
  }
}
