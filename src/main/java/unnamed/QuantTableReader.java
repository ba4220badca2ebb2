/*
 * Reads a quantization table segment: a length word, then entries each made of a spec byte (low
 * nibble the table index 0 to 3, high nibble the precision) and 64 values, read as bytes for 8-bit
 * precision and as words otherwise, then passed to JpegDecoder.prescaleBlock. Tables persist per
 * index across calls.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class QuantTableReader {
	
	private int count;
	private int[] bitWidths, used;
	int[][] tables;
	private final JpegDecoder reader;
	
	public QuantTableReader(JpegDecoder reader) {
		
		this.reader = reader;
		bitWidths = new int[4];
		used = new int[4];
		tables = new int[4][64];
		used[0] = 0;
		used[1] = 0;
		used[2] = 0;
		used[3] = 0;
	}
	
	final int read(InputStream stream) throws IOException {
		
		int read = 0;
		count = JpegDecoder.readWord(stream);
		read += 2;
		// The length counts its own two bytes, so a length of 67 holds exactly one 8-bit table (1
		// spec byte plus 64 values).
		while (read < count) {
			int spec = JpegDecoder.readByte(stream);
			read++;
			int index = spec & 15;
			if (index >= tables.length) {
				throw new IOException("Invalid quantization table index: " + index);
			}
			bitWidths[index] = spec >> 4;
			if (bitWidths[index] == 0) {
				bitWidths[index] = 8;
			} else if (bitWidths[index] == 1) {
				bitWidths[index] = 16;
			}
			used[index] = 1;
			if (bitWidths[index] == 8) {
				for (int i = 0; i < 64; i++) {
					tables[index][i] = JpegDecoder.readByte(stream);
					read++;
				}
				JpegDecoder.prescaleBlock(tables[index]);
			} else {
				for (int i = 0; i < 64; i++) {
					tables[index][i] = JpegDecoder.readWord(stream);
					read += 2;
				}
				JpegDecoder.prescaleBlock(tables[index]);
			}
		}
		return 1;
	}
}
