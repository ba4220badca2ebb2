package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class TableHeaderReader {
	private final JpegDecoder reader;
	int width, height;
	private int entryCount;
	Extent3[] entries;
	
	TableHeaderReader(JpegDecoder reader) {
		this.reader = reader;
	}

	public final int read(InputStream stream) throws IOException {
		
		int scanLen = JpegDecoder.readWord(stream);
		int precision = JpegDecoder.readByte(stream);
		width = JpegDecoder.readWord(stream);
		height = JpegDecoder.readWord(stream);
		entryCount = JpegDecoder.readByte(stream);
		// Slot 0 is allocated but left unused because component ids are used directly as indices;
		// ids above entryCount are rejected.
		entries = new Extent3[entryCount + 1];
		for (int i = 0; i <= entryCount; i++) {
			entries[i] = new Extent3();
		}
		for (int i = 1; i <= entryCount; i++) {
			int index = JpegDecoder.readByte(stream);
			if (index < 0 || index >= entries.length) {
				throw new IOException("Invalid component index: " + index);
			}
			int spec = JpegDecoder.readByte(stream);
			// High nibble goes to xIndex and low nibble to yIndex, both from one byte.
			entries[index].xIndex = spec >> 4;
			entries[index].yIndex = spec & 15;
			entries[index].zIndex = JpegDecoder.readByte(stream);
		}
		return 1;
	}
}
