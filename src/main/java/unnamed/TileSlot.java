package unnamed;

/**
 * Holds a JPEG decoder with an item array and an index into it.
 */
final class TileSlot {

	IntTriple[]				items;
	int						index;

	private final JpegDecoder	reader;

	TileSlot(JpegDecoder r) {
		reader = r;
	}
}
