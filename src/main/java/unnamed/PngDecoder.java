package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * PNG files are decoded by the platform; this class only reads what the platform image does not
 * tell: whether the file has transparency.
 */
public final class PngDecoder {

    /**
     * Decodes a whole PNG file and closes the stream.
     */
    public static Image decodeImage(InputStream in) throws IOException {
        try {
            return Image.createImage(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the chunks before the image data and closes the stream. A file with an alpha channel
     * sets hasAlphaMask; a tRNS chunk sets alphaBlend and, where it names a fully transparent
     * colour or palette entry, transparentColor (RGB, no alpha bits).
     */
    public static void readChunks(Bitmap bitmap, DataInputStream in) throws IOException {
        try {
            // Skips the 8-byte PNG signature; the chunks follow it.
            in.skipBytes(8);
            int bitDepth = 8;
            int colorType = 0;
            byte[] palette = null;
            while (true) {
                int length = in.readInt();
                int type = in.readInt();
                // Only chunks before the first IDAT are read; PNG places IHDR, PLTE and tRNS
                // there, so the pixel data itself is never read.
                if (type == 0x49444154 || type == 0x49454e44) {
                    // IDAT, IEND
                    break;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                // Skips the 4-byte CRC after the chunk data; it is not checked.
                in.skipBytes(4);
                if (type == 0x49484452) {
                    // IHDR
                    bitDepth = data[8];
                    colorType = data[9];
                    // Colour types 4 (grey with alpha) and 6 (RGB with alpha) carry an alpha
                    // channel.
                    if (colorType == 4 || colorType == 6) {
                        bitmap.hasAlphaMask = true;
                    }
                } else if (type == 0x504c5445) {
                    // PLTE
                    palette = data;
                } else if (type == 0x74524e53) {
                    // tRNS
                    bitmap.alphaBlend = true;
                    // For a palette image tRNS holds one alpha byte per palette entry; the first
                    // entry with alpha 0 gives the colour, and entries beyond the palette are not
                    // looked at.
                    if (colorType == 3) {
                        for (int i = 0; i < length && palette != null && i * 3 + 2 < palette.length; i++) {
                            if (data[i] == 0) {
                                bitmap.transparentColor = (palette[i * 3] & 0xff) << 16 | (palette[i * 3 + 1] & 0xff) << 8 | (palette[i * 3 + 2] & 0xff);
                                break;
                            }
                        }
                    } else if (colorType == 0 && length >= 2) {
                        // Grey (type 0) needs 2 bytes and RGB (type 2) needs 6; a shorter tRNS
                        // only sets alphaBlend.
                        int grey = sample(data, 0, bitDepth);
                        bitmap.transparentColor = grey << 16 | grey << 8 | grey;
                    } else if (colorType == 2 && length >= 6) {
                        bitmap.transparentColor = sample(data, 0, bitDepth) << 16 | sample(data, 2, bitDepth) << 8 | sample(data, 4, bitDepth);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * A two-byte tRNS sample scaled to 0..255 as the decoded image holds it.
     */
    private static int sample(byte[] data, int offset, int bitDepth) {
        int value = (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
        if (bitDepth == 16) {
            return value >> 8;
        }
        // A 4-bit sample of 5 gives 5 * 255 / 15 = 85; at 16 bits the high byte is kept, so 0xABCD
        // gives 0xAB.
        return value * 255 / ((1 << bitDepth) - 1);
    }
}
