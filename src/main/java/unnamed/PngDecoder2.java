/*
 * Reads PNG chunks through BitStreamReader, which is built with the PNG signature, and records the
 * IHDR fields in a FrameInfo. nextCode classifies the current chunk and leaves IDAT data unread,
 * so that unfilterRow can inflate it one scanline at a time across IDAT chunk boundaries.
 * unfilterRow undoes the PNG row filter into decompressed and keeps the result as the previous row
 * for the next call. copyState returns a deep copy of the header.
 */
package unnamed;

import java.io.IOException;

public final class PngDecoder2 extends BitStreamReader
{
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private FrameInfo header;

    public PngDecoder2(MngReader2 reader)
    {
        super(reader, pngSignature);
        header = new FrameInfo();
    }

    /**
     * The palette and data arrays are copied, so later changes to the header do not reach the
     * copy.
     */
    public final FrameInfo copyState()
    {
        FrameInfo copy, src;
        src = header;
        copy = new FrameInfo();
        copy.width = src.width;
        copy.height = src.height;
        copy.colorType = src.colorType;
        copy.bitDepth = src.bitDepth;
        copy.interlace = src.interlace;
        copy.filter = src.filter;
        copy.compression = src.compression;
        copy.paletteSize = src.paletteSize;
        if (src.paletteSize > 0) {
            copy.palette = new byte[3][src.paletteSize];
            for (int i = 0; i < 3; ++i) {
                System.arraycopy(src.palette[i], 0, copy.palette[i], 0, src.paletteSize);
            }
        }
        copy.size = src.size;
        if (src.size > 0) {
            copy.data = new byte[src.data.length];
            System.arraycopy(src.data, 0, copy.data, 0, src.data.length);
        }
        return copy;
    }

    public final boolean hasMoreChunks() throws IOException
    {
        return readNext();
    }

    /**
     * Returns 1 for IEND and 2 for IDAT without reading their payload; any other chunk has its
     * payload read and returns 0, and only IHDR is parsed.
     */
    public final int nextCode() throws IOException
    {
        byte[] chunkType = getBuffer();
        int chunkLength = getBlockLength();
        if (startsWith("IEND", chunkType)) {
            return 1;
        }
        if (startsWith("IDAT", chunkType)) {
            return 2;
        }
        byte[] chunkData = new byte[chunkLength];
        // A short read returns 0 without parsing.
        if (readBlock(chunkData, chunkLength) < chunkLength) {
            return 0;
        }
        if (startsWith("IHDR", chunkType)) {
            FrameInfo src = this.header;
            // IHDR layout: width at byte 0, height at 4, then bit depth, color type, compression,
            // filter and interlace at bytes 8 to 12.
            src.width = BitStreamReader.readInt(chunkData, 0);
            src.height = BitStreamReader.readInt(chunkData, 4);
            src.bitDepth = chunkData[8];
            src.colorType = chunkData[9];
            src.compression = chunkData[10];
            src.filter = chunkData[11];
            src.interlace = chunkData[12];
        }
        return 0;
    }

    /**
     * input holds the filter-type byte followed by one row, so it is one byte longer than
     * decompressed; prevRow holds the previous unfiltered row and buffer receives raw compressed
     * bytes.
     */
    public final void unfilterRow(Inflater inflater, byte[] decompressed, byte[] input, byte[] prevRow, byte[] buffer) throws IOException, InflateException
    {
        int bytesPerRow = decompressed.length;
        int offset = 0;
        // Inflates until input is full, feeding the inflater from the stream whenever it asks for
        // more; a pass that inflates nothing throws.
        while (offset < input.length) {
            int available = input.length - offset;
            int totalRead = 0;
            int read;
            for (; totalRead < available; totalRead += read) {
                if (inflater.needsInput()) {
                    int bytesRead = readBlock(buffer, buffer.length);
                    // the image data may go on in the next IDAT chunk
                    if (bytesRead == 0 && hasMoreChunks() && startsWith("IDAT", getBuffer())) {
                        bytesRead = readBlock(buffer, buffer.length);
                    }
                    if (bytesRead <= 0) {
                        break;
                    }
                    inflater.setInput(buffer, 0, bytesRead);
                }
                read = inflater.read(input, totalRead + offset, available - totalRead);
            }
            if (totalRead > 0) {
                offset += totalRead;
            }
            else {
                throw new IOException("Image data ended");
            }
        }
        byte filterType = input[0];
        // Bytes per pixel are worked out as four samples of bitDepth bits: 8 bits give 4 bytes and
        // 16 bits give 8.
        int bpp = header.bitDepth << 2 >> 3;
        switch (filterType) {
            // Filter types follow the PNG standard: 0 None, 1 Sub, 2 Up, 3 Average, 4 Paeth, with
            // all sums taken mod 256.
            case 0:
                System.arraycopy(input, 1, decompressed, 0, bytesPerRow);
                break;
            case 1:
                for (offset = 0; offset < bpp; ++offset) {
                    decompressed[offset] = input[offset + 1];
                }
                for (offset = bpp; offset < bytesPerRow; ++offset) {
                    decompressed[offset] = (byte)((input[offset + 1] & 0xFF) + (decompressed[offset - bpp] & 0xFF));
                }
                break;
            case 2:
                for (offset = 0; offset < bytesPerRow; ++offset) {
                    decompressed[offset] = (byte)((input[offset + 1] & 0xFF) + (prevRow[offset] & 0xFF));
                }
                break;
            case 3:
                // The first bpp bytes have no left neighbor, which counts as 0; for example left
                // 200 and up 101 average to 150.
                for (offset = 0; offset < bytesPerRow; ++offset) {
                    int leftPixel;
                    if (offset < bpp) {
                        leftPixel = (prevRow[offset] & 0xFF) >>> 1;
                    } else {
                        leftPixel = (decompressed[offset - bpp] & 0xFF) + (prevRow[offset] & 0xFF) >>> 1;
                    }
                    decompressed[offset] = (byte)((input[offset + 1] & 0xFF) + (leftPixel & 0xFF));
                }
                break;
            case 4:
                System.arraycopy(input, 1, decompressed, 0, bytesPerRow);
                for (offset = 0; offset < bytesPerRow; ++offset) {
                    byte predictor;
                    if (offset < bpp) {
                        predictor = prevRow[offset];
                    } else {
                        // Paeth predictor
                        int leftPixel = decompressed[offset - bpp] & 0xFF;
                        int upPixel = prevRow[offset] & 0xFF;
                        int upLeftPixel = prevRow[offset - bpp] & 0xFF;
                        int predictedPixel = leftPixel + upPixel - upLeftPixel;
                        int distanceLeft = predictedPixel - leftPixel;
                        distanceLeft = distanceLeft < 0 ? -distanceLeft : distanceLeft;
                        int distanceUp = predictedPixel - upPixel;
                        distanceUp = distanceUp < 0 ? -distanceUp : distanceUp;
                        int distanceUpLeft = predictedPixel - upLeftPixel;
                        distanceUpLeft = distanceUpLeft < 0 ? -distanceUpLeft : distanceUpLeft;
                        if (distanceLeft <= distanceUp && distanceLeft <= distanceUpLeft) {
                            predictor = (byte)leftPixel;
                        }
                        else if (distanceUp <= distanceUpLeft) {
                            predictor = (byte)upPixel;
                        }
                        else {
                            predictor = (byte)upLeftPixel;
                        }
                    }
                    decompressed[offset] = (byte)((input[offset + 1] & 0xFF) + (predictor & 0xFF));
                }
                break;
            default:
                // An unknown filter type leaves both decompressed and prevRow unchanged.
                return;
        }
        // The unfiltered row becomes the Up reference for the next row.
        System.arraycopy(decompressed, 0, prevRow, 0, bytesPerRow);
    }
}
