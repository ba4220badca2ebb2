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
  public int offset;
  public byte[][] palette;
  public int size;
  public byte[] data;

  public FrameInfo()
  {
    offset = 0;
    size = 0;
  }
}
