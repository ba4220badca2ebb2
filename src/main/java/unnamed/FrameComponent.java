package unnamed;

/**
 * One component of a JPEG frame header: its sampling factors and quantization table id.
 */
final class FrameComponent {
	/**
	 * A new component holds zeros until FrameHeaderReader.read fills it by id.
	 */
	int	hSampling;
	int	vSampling;
	int	quantTable;
}
