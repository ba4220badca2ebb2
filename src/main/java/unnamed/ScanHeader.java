package unnamed;

/**
 * A JPEG scan header: the components of the scan and their count.
 */
final class ScanHeader {

	ScanComponent[]			components;
	/**
	 * A JPEG scan names one to four components.
	 */
	int						componentCount;

	private final JpegDecoder	reader;

	ScanHeader(JpegDecoder r) {
		reader = r;
	}
}
