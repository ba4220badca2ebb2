package unnamed;

public interface PointListener
{
	/**
	 * Receives the image size before the first pixel.
	 */
	public void setSize(int width, int height);
	public void setPixel(int x, int y, int argb);
}
