package unnamed;

/**
 * Groups three integer indices.
 */
final class Extent3 {
	int	xIndex;
	int	yIndex;
	int	zIndex;
}
