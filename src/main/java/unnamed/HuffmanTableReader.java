/*
 * Parses one Huffman table segment from the stream and then builds the decoder's lookup tables.
 * Each definition is a header byte (low nibble slot, high nibble class), sixteen per-length
 * counts, and then the symbol values. Definitions repeat until the segment length is consumed. The
 * defined flags are kept between calls, so each call rebuilds every table defined so far.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Huffman table segment and builds the decoder's lookup tables.
 */
final class HuffmanTableReader {

	private int			length;
	private int[][][][]	tables;

	private int[][][]	tableLengths;
	private int[][]		tableFlags;
	private int[]		slotUsed;

	private final JpegDecoder	reader;

	public HuffmanTableReader(JpegDecoder r) {
		reader = r;

		tableFlags = new int[4][2];
		slotUsed = new int[4];
		tableLengths = new int[4][2][16];
		tables = new int[4][2][16][200];

		tableFlags[0][0] = 0;
		tableFlags[1][0] = 0;
		tableFlags[2][0] = 0;
		tableFlags[3][0] = 0;
		tableFlags[0][1] = 0;
		tableFlags[1][1] = 0;
		tableFlags[2][1] = 0;
		tableFlags[3][1] = 0;
		slotUsed[0] = 0;
		slotUsed[1] = 0;
		slotUsed[2] = 0;
		slotUsed[3] = 0;
	}

	final int decode(InputStream dataStream) throws IOException {
		int bytesRead;

		// The length word counts its own two bytes, so bytesRead starts at 2.
		length = JpegDecoder.readWord(dataStream);
		bytesRead = 2;

		while (bytesRead < length) {
			int slot;
			int type;
			int temp;

			temp = (int) JpegDecoder.readByte(dataStream);
			bytesRead++;

			slot = (temp & 0x0f);
			type = (temp >> 4);

			// Accepts slots 0 to 3 and classes 0 to 1. Header 0x11, for example, gives slot 1,
			// class 1.
			if (slot < 0 || slot >= slotUsed.length || type < 0
					|| type >= tableFlags[slot].length) {
				throw new IOException("Invalid Huffman table header");
			}

			slotUsed[slot] = 1;
			tableFlags[slot][type] = 1;

			for (int k = 0; k < 16; k++) {
				tableLengths[slot][type][k] = (int) (JpegDecoder.readByte(dataStream));

				// A count above 200 would overrun that length's symbol row.
				if (tableLengths[slot][type][k] > tables[slot][type][k].length) {
					throw new IOException("Invalid Huffman table length");
				}

				bytesRead++;
			}

			for (int k = 0; k < 16; k++) {
				for (int l = 0; l < tableLengths[slot][type][k]; l++) {
					tables[slot][type][k][l] = (int) (JpegDecoder.readByte(dataStream));
					bytesRead++;
				}
			}
		}

		for (int i = 0; i < 4; i++) {
			for (int c = 0; c < 2; c++) {
				if (tableFlags[i][c] != 0) {
					JpegDecoder.buildHuffmanLookup(JpegDecoder.getHuffmanLookup(reader)[i][c],
							tableLengths[i][c], tables[i][c]);
				}
			}
		}

		// Returns 1 whenever no IOException was thrown.
		return (1);
	}

}
