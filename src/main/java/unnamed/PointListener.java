package unnamed;

public interface PointListener
{
	/**
	 * Receives a 2D point in integer coordinates.
	 */
	public void onPoint(int x, int y);
	public void onPoint3d(int x, int y, int z);
}
