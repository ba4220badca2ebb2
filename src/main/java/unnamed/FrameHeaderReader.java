/*
 * Parses a frame header: a length word, a precision byte, height and width words, a component
 * count, then for each component an id byte, a sampling byte and a quantization table byte. Each
 * component is stored at the slot named by its id, and ids outside 0..count throw.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class FrameHeaderReader {
	private final JpegDecoder reader;
	int height, width;
	private int entryCount;
	FrameComponent[] entries;
	
	FrameHeaderReader(JpegDecoder reader) {
		this.reader = reader;
	}

	public final int read(InputStream stream) throws IOException {
		
		int scanLen = JpegDecoder.readWord(stream);
		int precision = JpegDecoder.readByte(stream);
		height = JpegDecoder.readWord(stream);
		width = JpegDecoder.readWord(stream);
		entryCount = JpegDecoder.readByte(stream);
		// One preallocated slot per id from 0 to count, e.g. count 3 gives slots 0 to 3; slots
		// that no id names stay as constructed.
		entries = new FrameComponent[entryCount + 1];
		for (int i = 0; i <= entryCount; i++) {
			entries[i] = new FrameComponent();
		}
		for (int i = 1; i <= entryCount; i++) {
			int index = JpegDecoder.readByte(stream);
			if (index < 0 || index >= entries.length) {
				throw new IOException("Invalid component index: " + index);
			}
			int spec = JpegDecoder.readByte(stream);
			// High nibble goes to hSampling and low nibble to vSampling, both from one byte.
			entries[index].hSampling = spec >> 4;
			entries[index].vSampling = spec & 15;
			entries[index].quantTable = JpegDecoder.readByte(stream);
		}
		return 1;
	}
}
