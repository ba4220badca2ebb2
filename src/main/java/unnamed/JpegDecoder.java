/*
 * Decodes a JPEG byte stream and passes each pixel to a PointListener as an ARGB int. decode walks
 * the marker segments and hands table and frame parsing to the reader objects held in fields. At
 * each scan it binds per-component quantization and Huffman lookups. It then alternates
 * decodeScanBlocks, which Huffman-decodes, dequantizes and inverse-transforms one MCU into
 * blockData, with emitPixels, which converts that MCU from YCbCr to RGB at posX/posY. The bit
 * reader state lives in two one-element arrays passed between readHuffmanSymbol and
 * receiveAndExtend, plus the pendingMarker fields, so a marker met inside entropy data surfaces as
 * a code of 0xff00 or more.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class JpegDecoder {

    private int componentCount; // component count, set in scan
    private int[][] componentQuant = new int[10][]; // per-component quantization table, set in scan
    private int[][] dcTables = new int[10][]; // per-component DC lookup, set in scan
    private int[][] acTables = new int[10][]; // per-component AC lookup, set in scan
    private int[] blockCount = new int[10]; // blocks per component, set in scan
    private int hSamples;     // set in scan
    private int vSamples;     // set in scan
    private int width;
    private int height;
    private int pendingMarker;    // marker byte read after 0xff
    private int hasPendingMarker = 0; // 8 while a marker is pending, else 0
    private int restartInterval = 0;
    private int[][][] blockData = new int[10][4][64]; // 10 comp. * 4 blocks * 64 samples
    private int posX = 0;
    private int posY = 0;
    private int passCount = 0;
    /**
     * Scratch for one block's dequantized coefficients, shared by all blocks and cleared before
     * each one.
     */
    private int[] coefficients = new int[64];

    /**
     * Reads the segment length word, discards it and returns the word after it; decode also calls
     * it to consume the two-word number-of-lines segment.
     */
    private static int readRestartInterval(InputStream jpegStream) throws IOException {
        readUint16(jpegStream);
        return readUint16(jpegStream);
    }

    /**
     * The length word counts its own two bytes, so length minus two bytes are appended, one char
     * per byte; a -1 from end of stream is appended as char 0xffff.
     */
    private static String readComment(InputStream jpegStream) throws IOException {
        int markerLength = 0;

        StringBuffer buffer = new StringBuffer();
        int segmentLength = readUint16(jpegStream);
        markerLength += 2;

        while (markerLength < segmentLength) {
            markerLength++;
            buffer.append((char) jpegStream.read());
        }

        return buffer.toString();
    }

    /**
     * Counts the same way as readComment but discards the bytes; returns the declared length,
     * which decode ignores.
     */
    private static int skipSegment(InputStream jpegStream) throws IOException {
        int remaining = 0;
        int segmentLength = readUint16(jpegStream);
        remaining += 2;

        while (remaining < segmentLength) {
            remaining++;
            jpegStream.read();
        }

        return segmentLength;
    }

    /**
     * Big-endian, high byte first. At end of stream both reads give -1, and (-1 << 8) | -1 is -1,
     * which is what the case -1 branches in decode match.
     */
    private static int readUint16(InputStream stream) throws IOException {
        return (stream.read() << 8) | stream.read();
    }

    /**
     * Package-visible wrappers around the private byte and word readers.
     */
    static int readWord(InputStream s) throws IOException {
        return readUint16(s);
    }

    static int readByte(InputStream s) throws IOException {
        return s.read();
    }


    /**
     * offsetBuf[0] holds unread bits, and previousResetBuf[0] counts those lying below the 8-bit
     * window being looked up. A lookup entry holds the symbol in bits 0-7 and the code length from
     * bit 8 up; with the top bit set, its low byte is a second-level page number. Returns the
     * symbol, or 0xff00 plus the marker byte once decoding reaches the 0xff that came before a
     * marker.
     */
    private int readHuffmanSymbol(int[] lookup, int[] offsetBuf, int[] previousResetBuf, InputStream jpegStream) throws IOException {
        // With fewer than 8 spare bits a whole byte is shifted in, so buffer >> count still gives
        // a full 8-bit window; otherwise that window is already buffered and only the count drops
        // by 8.
        if (previousResetBuf[0] < 8) {
            offsetBuf[0] <<= 8;
            int nextByte;
            // A 0xff followed by 0 is a stuffed data byte: the zero is dropped and 0xff kept. A
            // nonzero follower is a marker; it is saved, hasPendingMarker becomes 8, and the 0xff
            // is still shifted in as padding.
            if ((nextByte = jpegStream.read()) == 0xff)
                if ((pendingMarker = jpegStream.read()) != 0)
                    hasPendingMarker = 8;
            offsetBuf[0] |= nextByte;
        } else {
            previousResetBuf[0] -= 8;
        }
        int symbol;
        if (((symbol = lookup[offsetBuf[0] >> previousResetBuf[0]]) & 1 << 31) != 0) {
            if (hasPendingMarker != 0) {
                hasPendingMarker = 0;
                return pendingMarker | 0xff00;
            } else {
                // Long code: the first 8 bits only chose the page, so they are masked off and the
                // count bits below them kept. A new byte then gives the index page*256 plus the
                // next 8 bits, and the count rises by 8 to cover that byte.
                offsetBuf[0] &= 65535 >> 16 - previousResetBuf[0];
                offsetBuf[0] <<= 8;
                int nextByte2;
                if ((nextByte2 = jpegStream.read()) == 0xff)
                    if ((pendingMarker = jpegStream.read()) != 0)
                        hasPendingMarker = 8;
                offsetBuf[0] |= nextByte2;
                symbol = lookup[(((symbol & 0xff) << 8) + (offsetBuf[0] >> previousResetBuf[0]))];
                previousResetBuf[0] += 8;
            }
        }
        // Unused window bits go back to the count. A 3-bit code with 2 spare bits leaves 2 + 8 - 3
        // = 7 unread; for a 12-bit code, a count of p + 8 after the page step becomes p + 4.
        previousResetBuf[0] += 8 - (symbol >> 8);
        // While a marker is pending, the lowest 8 buffered bits are the 0xff padding. If fewer
        // than 8 bits remain, the code reached into the padding, so the marker is reported instead
        // of the symbol.
        if (previousResetBuf[0] < hasPendingMarker) {
            hasPendingMarker = 0;
            return pendingMarker | 0xff00;
        }
        // Keeps only the unread low bits, so later shifts never see bits already consumed.
        offsetBuf[0] &= 65535 >> 16 - previousResetBuf[0];
        return symbol & 255;
    }

    /**
     * Reads a bits-wide value from the same buffer and sign-extends it as JPEG does: values below
     * 2^(bits-1) become negative. With bits 3, raw 2 gives 2 - 8 + 1 = -5 and raw 5 stays 5; bits
     * 0 reads nothing and returns 0.
     */
    private int receiveAndExtend(InputStream jpegStream, int bits, int[] offsetBuf, int[] previousResetBuf) throws IOException {
        if (bits == 0)
            return 0;
        // A negative count means too few bits are buffered; below, up to two bytes are shifted in,
        // each raising the count by 8.
        previousResetBuf[0] -= bits;
        if (previousResetBuf[0] >= 0) {
            if (previousResetBuf[0] < hasPendingMarker) {
                hasPendingMarker = 0;
                // On reaching the padding before a marker, the marker code shifted left by 8 is
                // returned in place of the value, and the pending flag is cleared.
                return (pendingMarker | 0xff00) << 8;
            } else {
                int valSum = offsetBuf[0] >> previousResetBuf[0];
                offsetBuf[0] &= 65535 >> 16 - previousResetBuf[0];
                if (valSum < 1 << bits - 1)
                    valSum += (-1 << bits) + 1;
                return valSum;
            }
        } else {
            offsetBuf[0] <<= 8;
            int nextByte3;
            if ((nextByte3 = jpegStream.read()) == 255)
                if ((pendingMarker = jpegStream.read()) != 0)
                    hasPendingMarker = 8;
            offsetBuf[0] |= nextByte3;
            previousResetBuf[0] += 8;
            // One byte was not enough, because bits exceeded the buffered bits by more than 8. A
            // second byte is read unless a marker has already ended the data.
            if (previousResetBuf[0] < 0) {
                if (hasPendingMarker != 0) {
                    hasPendingMarker = 0;
                    return (0xff00 | pendingMarker) << 8;
                }
                offsetBuf[0] <<= 8;
                int nextByte4;
                if ((nextByte4 = jpegStream.read()) == 255)
                    if ((pendingMarker = jpegStream.read()) != 0)
                        hasPendingMarker = 8;
                offsetBuf[0] |= nextByte4;
                previousResetBuf[0] += 8;
            }
            if (previousResetBuf[0] < hasPendingMarker) {
                hasPendingMarker = 0;
                return (0xff00 | pendingMarker) << 8;
            }
            int valSum = offsetBuf[0] >> previousResetBuf[0];
            offsetBuf[0] &= 65535 >> 16 - previousResetBuf[0];
            if (valSum < 1 << bits - 1)
                valSum += (-1 << bits) + 1;
            return valSum;
        }
    }

    /**
     * Plots one MCU: hSamples x vSamples luma blocks from blockData[0], in the order
     * decodeScanBlocks filled them, against the single chroma block of components 1 and 2.
     * posX/posY arrive at the MCU's top-left pixel and leave at the next MCU's, wrapping to the
     * next MCU row at the image width. Pixels past width or height are not plotted but still
     * advance the position.
     */
    private void emitPixels(PointListener plotSink) {
        int blockOffset = 0;
        int[] plane1 = blockData[1][0];
        int[] plane2 = blockData[2][0];

        passCount++;

        for (int vBlock = 0; vBlock < vSamples; ++vBlock) {
            for (int hBlock = 0; hBlock < hSamples; ++hBlock) {
                // Under subsampling each luma block covers part of the chroma block: block column
                // 1 starts at chroma column 4, block row 1 at chroma row 4, which is offset 32.
                int planeRow = vBlock << 5;
                int planeColStart = hBlock << 2;
                int planeCol = planeColStart;

                for (int sample = 0; sample < 64; ++sample) {
                    if (posX < width && posY < height) {
                        int px = posX;
                        int py = posY;
                        // Luma gets +128 to undo the level shift; chroma samples are used centred
                        // on zero, as the transform produced them.
                        int sampleY = blockData[0][blockOffset][sample] + 128;
                        int cb = plane1[planeRow + planeCol];
                        int cr = plane2[planeRow + planeCol];

                        int t1 = cb;
                        int yClam = sampleY;
                        if (sampleY < 0) {
                            yClam = 0;
                        }

                        // Fixed-point JFIF factors scaled by 65536: 116130 ≈ 1.772, 22554 ≈ 0.344,
                        // 46802 ≈ 0.714, 91881 ≈ 1.402. Each channel is clamped to 0..255. With Y
                        // 100, Cb 0 and Cr 20, r = 100 + 28 = 128 and g = 100 - 14 = 86.
                        int b = yClam + (t1 * 116130 >> 16);
                        if (b < 0) {
                            b = 0;
                        } else if (b > 255) {
                            b = 255;
                        }

                        int g = yClam - (t1 * 22554 + cr * 46802 >> 16);
                        if (g < 0) {
                            g = 0;
                        } else if (g > 255) {
                            g = 255;
                        }

                        int r = yClam + (cr * 91881 >> 16);
                        if (r < 0) {
                            r = 0;
                        } else if (r > 255) {
                            r = 255;
                        }

                        plotSink.setPixel(px, py, 0xff000000 |
                                (r << 16) + (g << 8) + b);
                    }

                    // The chroma column advances every hSamples pixels, so with hSamples 2 one
                    // 8-pixel block row reads 4 chroma samples. This depends on each block
                    // starting at an x that is a multiple of 8.
                    posX++;
                    if (posX % hSamples == 0) {
                        ++planeCol;
                    }
                    // At the end of a block row, move down one row and back 8 pixels, and restart
                    // the chroma column. The chroma row, 8 entries wide, advances every vSamples
                    // pixel rows.
                    if (posX % 8 == 0) {
                        ++posY;
                        posX -= 8;
                        planeCol = planeColStart;
                        if (posY % vSamples == 0) {
                            planeRow += 8;
                        }
                    }
                }
                // Next block to the right: 8 pixels over and back up 8 rows.
                blockOffset++;
                posX += 8;
                posY -= 8;
            }
            // Next row of blocks: back to the MCU's left edge and 8 rows down.
            posX -= hSamples << 3;
            posY += 8;
        }

        // On to the next MCU: right by the MCU width and back to its top; past the image width, go
        // to column 0 of the next MCU row.
        posX += hSamples << 3;
        posY -= vSamples << 3;
        if (posX >= width) {
            posY += vSamples << 3;
            posX = 0;
        }
    }

    // decodes one MCU into blockData; returns 0, or a marker code (>= 0xff00) met in the data
    private int decodeScanBlocks(InputStream jpegStream, int[] predictors, int[] offsetBuf, int[] previousResetBuf) throws IOException {
        // Handles each scan component in turn, blockCount[ci] blocks each. predictors carry each
        // component's DC value across MCUs until decode resets them for a new restart interval.
        for (int ci = 0; ci < componentCount; ++ci) {
            int[] qt = componentQuant[ci];
            int[] ac = acTables[ci];
            int[] dc = dcTables[ci];
            for (int block = 0; block < blockCount[ci]; block += 1) {
                int n;
                // Zeroed first, because only the coded AC terms are written below.
                for (int index = 0; index < coefficients.length; ++index)
                    coefficients[index] = 0;

                n = readHuffmanSymbol(dc, offsetBuf, previousResetBuf, jpegStream);
                // readHuffmanSymbol reports markers as 65280 (0xff00) or more, above any 8-bit
                // symbol.
                if (n >= 65280) {
                    return n;
                }
                predictors[ci] += receiveAndExtend(jpegStream, n, offsetBuf, previousResetBuf);
                // The DC symbol is a bit count; the extended difference is added to the predictor,
                // and the result is dequantized with qt[0].
                coefficients[0] = predictors[ci] * qt[0];
                int k = 1;
                while (k < 64) {
                    n = readHuffmanSymbol(ac, offsetBuf, previousResetBuf, jpegStream);
                    if (n >= 65280)
                        return n;
                    // The AC symbol's high nibble is a zero run and its low nibble a bit size.
                    // Size 0 with run 15 skips 16 positions (15, then one more), and run 0 with
                    // size 0 ends the block. Otherwise the value goes to naturalOrder[k], scaled
                    // by qt[k], so qt is indexed by scan position.
                    k += n >> 4;
                    if ((n & 0xf) == 0) {
                        if (n >> 4 != 0)
                            k++;
                        else
                            break;
                    } else {
                        coefficients[naturalOrder[k]] = receiveAndExtend(jpegStream, n & 0xf, offsetBuf, previousResetBuf) * qt[k];
                        k++;
                    }
                }

                // inverse DCT: columns into tms, then rows into the block
                int[] out = blockData[ci][block];
                // Fresh 8x8 intermediate for each block.
                int[][] tms = new int[8][8];
                int outPtr = 0;
                // Column pass: coefficient col + 8*r is row r of column col.
                for (int col = 0; col < 8; ++col) {
                    int in0 = this.coefficients[col];
                    int in1 = this.coefficients[col + 8];
                    int diff23 = this.coefficients[col + 16] - this.coefficients[col + 24];
                    int sum23 = this.coefficients[col + 24] + this.coefficients[col + 16];
                    int diff47 = this.coefficients[col + 32] - this.coefficients[col + 56];
                    int diff56 = this.coefficients[col + 40] - this.coefficients[col + 48];
                    int sum56 = this.coefficients[col + 40] + this.coefficients[col + 48];
                    int sum47 = this.coefficients[col + 32] + this.coefficients[col + 56];
                    int oddDiff = sum56 - sum47;
                    int oddSum = sum56 + sum47;
                    int odd0 = -diff47 * 480 - diff56 * 192;
                    int odd1 = oddDiff * 384;
                    int odd2 = diff56 * 480 - diff47 * 192;
                    int odd3 = oddSum << 8;
                    int even0 = in0 << 8;
                    int even1 = in1 << 8;
                    int even2 = diff23 * 384;
                    int even3 = sum23 << 8;
                    int evenSum = even0 + even1;
                    int evenDiff = even0 - even1;
                    int evenCross = even2 - even3;
                    int tmp0 = evenSum + even3;
                    int tmp1 = evenDiff + evenCross;
                    int tmp2 = evenDiff - evenCross;
                    int tmp3 = evenSum - even3;
                    int tmp4 = odd2 - odd0 - odd1 - odd3;
                    int tmp5 = odd1 - odd2 + odd3;
                    int tmp6 = odd2 - odd3;
                    int tmp7 = odd3;
                    // + binds tighter than >>, so each output is (sum + 4096) >> 13, rounded to
                    // nearest at the 13-bit fixed-point shift.
                    tms[0][col] = tmp0 + tmp7 + 4096 >> 13;
                    tms[1][col] = tmp1 + tmp6 + 4096 >> 13;
                    tms[2][col] = tmp2 + tmp5 + 4096 >> 13;
                    tms[3][col] = tmp3 + tmp4 + 4096 >> 13;
                    tms[4][col] = tmp3 - tmp4 + 4096 >> 13;
                    tms[5][col] = tmp2 - tmp5 + 4096 >> 13;
                    tms[6][col] = tmp1 - tmp6 + 4096 >> 13;
                    tms[7][col] = tmp0 - tmp7 + 4096 >> 13;
                }
                // Row pass: the same butterfly runs over each row of tms and writes the block in
                // row-major order into blockData[ci][block].
                for (int row = 0; row < 8; ++row) {
                    int in0 = tms[row][0];
                    int in1 = tms[row][1];
                    int diff23 = tms[row][2] - tms[row][3];
                    int sum23 = tms[row][3] + tms[row][2];
                    int diff47 = tms[row][4] - tms[row][7];
                    int diff56 = tms[row][5] - tms[row][6];
                    int sum56 = tms[row][5] + tms[row][6];
                    int sum47 = tms[row][4] + tms[row][7];
                    int oddDiff = sum56 - sum47;
                    int oddSum = sum56 + sum47;
                    int odd0 = -diff47 * 480 - diff56 * 192;
                    int odd1 = oddDiff * 384;
                    int odd2 = diff56 * 480 - diff47 * 192;
                    int odd3 = oddSum << 8;
                    int even0 = in0 << 8;
                    int even1 = in1 << 8;
                    int even2 = diff23 * 384;
                    int even3 = sum23 << 8;
                    int evenSum = even0 + even1;
                    int evenDiff = even0 - even1;
                    int evenCross = even2 - even3;
                    int tmp0 = evenSum + even3;
                    int tmp1 = evenDiff + evenCross;
                    int tmp2 = evenDiff - evenCross;
                    int tmp3 = evenSum - even3;
                    int tmp4 = odd2 - odd0 - odd1 - odd3;
                    int tmp5 = odd1 - odd2 + odd3;
                    int tmp6 = odd2 - odd3;
                    int tmp7 = odd3;
                    out[outPtr++] = tmp0 + tmp7 + 4096 >> 13;
                    out[outPtr++] = tmp1 + tmp6 + 4096 >> 13;
                    out[outPtr++] = tmp2 + tmp5 + 4096 >> 13;
                    out[outPtr++] = tmp3 + tmp4 + 4096 >> 13;
                    out[outPtr++] = tmp3 - tmp4 + 4096 >> 13;
                    out[outPtr++] = tmp2 - tmp5 + 4096 >> 13;
                    out[outPtr++] = tmp1 - tmp6 + 4096 >> 13;
                    out[outPtr++] = tmp0 - tmp7 + 4096 >> 13;
                }
            }
        }
        // 0 means the whole MCU was decoded without meeting a marker.
        return 0;
    }

    /**
     * Decodes a whole image. It returns silently on a null stream, a wrong first word, an
     * out-of-range table index, component count or sampling factor, or end of stream; an
     * IOException is printed. Position and pass counters are reset here, but Huffman tables and
     * restartInterval from an earlier image are not.
     */
    public final void decode(InputStream jpegStream, PointListener plotSink) {
        int count = 0;
        int marker = 0;
        // One DC predictor per component slot, matching the 10 slots of the per-component arrays.
        int[] predictors = new int[10];
        if (jpegStream == null) {
            return;
        }

        posX = 0;
        posY = 0;
        passCount = 0;

        try {
            marker = readUint16(jpegStream);

            // The first word must be 0xffd8; anything else ends decoding with no output.
            if (marker != 0xffd8) {
                return;
            }
            // read segments up to the frame header
            for (marker = readUint16(jpegStream); (marker >> 4) != 0xffc || marker == 65476 || marker == 65484;
                      marker = readUint16(jpegStream)) {
                switch (marker) {
                    case 65499: // quantization table header
                        quantTables.read(jpegStream);
                        break;
                    case 65476: // huffman table header
                        huffmanTables.decode(jpegStream);
                        break;
                    case 65501: // restart interval header
                        restartInterval = readRestartInterval(jpegStream);
                        break;

                    case 65534: // comment header
                        readComment(jpegStream);
                        break;
                    case 65504:
                    case 65505:
                    case 65506:
                    case 65507:
                    case 65508:
                    case 65509:
                    case 65510:
                    case 65511:
                    case 65512:
                    case 65513:
                    case 65514:
                    case 65515:
                    case 65516:
                    case 65517:
                    case 65518:
                    case 65519:
                        // application segment - skip to next
                        skipSegment(jpegStream);
                        break;
                    case -1: // end of the stream
                    case 65484:
                        return;
                }
            }

            // frame header, then segments and scans
            frameHeader.read(jpegStream);
            marker = readUint16(jpegStream);
            // setSize is called once, with the frame's dimensions, before any pixel is plotted.
            plotSink.setSize(frameHeader.width, frameHeader.height);

            while (true) {
                // Any marker other than 65498 is a segment between scans; after it is handled, the
                // next word is read and the loop tests again.
                if (marker != 65498) {
                    switch (marker) {
                        case 65501: // restart interval header
                            restartInterval = readRestartInterval(jpegStream);
                            break;
                        case 65476: // huffman table header
                            huffmanTables.decode(jpegStream);
                            break;
                        case 65484:
                        case 65499: // quantization table header
                            quantTables.read(jpegStream);
                            break;
                        case 65534: // comment header
                            readComment(jpegStream);
                            break;
                        case 65504:
                        case 65505:
                        case 65506:
                        case 65507:
                        case 65508:
                        case 65509:
                        case 65510:
                        case 65511:
                        case 65512:
                        case 65513:
                        case 65514:
                        case 65515:
                        case 65516:
                        case 65517:
                        case 65518:
                        case 65519:
                            // application segment - skip to next
                            skipSegment(jpegStream);
                            break;
                        case -1: // end of the stream
                            return;
                    }

                    marker = readUint16(jpegStream);
                    continue;
                }

                // scan header
                readUint16(jpegStream);
                this.scanHeader.componentCount = readByte(jpegStream);
                this.scanHeader.components = new ScanComponent[this.scanHeader.componentCount];
                for (int index = 0; index < this.scanHeader.componentCount; ++index) {
                    this.scanHeader.components[index] = new ScanComponent();
                    this.scanHeader.components[index].componentId = readByte(jpegStream);
                    int by = readByte(jpegStream);
                    this.scanHeader.components[index].dcTable = (by >> 4);
                    this.scanHeader.components[index].acTable = (by & 0xf);
                }
                // The three bytes that end the scan header are read and discarded.
                readByte(jpegStream);
                readByte(jpegStream);
                readByte(jpegStream);

                this.componentCount = scanHeader.componentCount;
                // The per-component arrays have 10 slots each.
                if (componentCount > componentQuant.length) {
                    return;
                }
                for (int i = 0; i < componentCount; i += 1) {
                    // A component id is used directly as an index into frameHeader.entries.
                    int ci = scanHeader.components[i].componentId;
                    if (ci >= frameHeader.entries.length
                            || frameHeader.entries[ci].quantTable >= quantTables.tables.length
                            || this.scanHeader.components[i].dcTable >= huffmanLookup.length
                            || this.scanHeader.components[i].acTable >= huffmanLookup.length) {
                        return;
                    }
                    componentQuant[i] = quantTables.tables[frameHeader.entries[ci].quantTable];
                    // Blocks per MCU for this component: sampling 2x2 gives 4, which is all that
                    // blockData's 4 slots per component hold.
                    blockCount[i] = frameHeader.entries[ci].vSampling * frameHeader.entries[ci].hSampling;
                    if (blockCount[i] > blockData[i].length) {
                        return;
                    }
                    // huffmanLookup[id][0] holds a DC table and [id][1] an AC table.
                    dcTables[i] = huffmanLookup[this.scanHeader.components[i].dcTable][0];
                    acTables[i] = huffmanLookup[this.scanHeader.components[i].acTable][1];
                }
                if (frameHeader.entries.length < 2) {
                    return;
                }
                // emitPixels lays out the MCU from entries[1]'s sampling factors, each limited to
                // 1 or 2, so an MCU is 8 or 16 pixels wide and high.
                hSamples = frameHeader.entries[1].hSampling;
                vSamples = frameHeader.entries[1].vSampling;
                if (hSamples < 1 || hSamples > 2 || vSamples < 1 || vSamples > 2) {
                    return;
                }
                width = frameHeader.width;
                height = frameHeader.height;
                // Counts scans; a number-of-lines segment is accepted only after the first.
                ++count;
                // One pass per restart interval: the bit buffer and all predictors start from
                // zero.
                do {
                    int[] offsetBuf = new int[1];
                    int[] previousResetBuf = new int[1];
                    offsetBuf[0] = 0;
                    previousResetBuf[0] = 0;
                    for (int l = 0; l < 10; l += 1) {
                        predictors[l] = 0;
                    }
                    // Without restart intervals, MCUs are decoded until a marker surfaces. The MCU
                    // that returned the marker is not plotted, and break leaves the do-while with
                    // that marker.
                    if (restartInterval == 0) {
                        marker = decodeScanBlocks(jpegStream, predictors, offsetBuf, previousResetBuf);
                        while (marker == 0) {
                            emitPixels(plotSink);
                            marker = decodeScanBlocks(jpegStream, predictors, offsetBuf, previousResetBuf);
                        }
                        break;
                    }
                    // With restart intervals, up to restartInterval MCUs are decoded. Each is
                    // plotted at once, including the one during which a marker surfaced.
                    for (int l = 0; l < restartInterval; l += 1) {
                        marker = decodeScanBlocks(jpegStream, predictors, offsetBuf, previousResetBuf);
                        emitPixels(plotSink);
                        if (marker != 0) {
                            break;
                        }
                    }
                    // After a full interval, the next marker is either the one pending in the bit
                    // reader or the next word in the stream.
                    if (marker == 0) {
                        if (hasPendingMarker != 0) {
                            marker = (0xff00 | pendingMarker);
                            hasPendingMarker = 0;
                        } else {
                            marker = readUint16(jpegStream);
                        }
                    }
                } while (marker >= 65488 && marker <= 65495); // restart markers

                // number-of-lines segment after the first scan
                if (marker == 65500 && count == 1) {
                    // Consumes the segment's length and its two-byte value; the value is dropped.
                    readRestartInterval(jpegStream);
                    marker = readUint16(jpegStream);
                }

                // end of image
                if (marker == 65497) {
                    // The stream is closed only on this path. Any other marker goes round the
                    // while loop again, where a further 65498 starts another scan.
                    jpegStream.close();
                    return;
                }
            }
        } catch (IOException ex) {
            // Any IOException, including one from close, stops decoding; pixels already plotted
            // stay plotted.
            ex.printStackTrace();
        }
    }

    /**
     * Multiplies each of the 64 entries, addressed through zigzagOrder, by a factor picked by its
     * column (first loop) and again by one picked by its row (second loop), then shifts right by
     * 6, in place. For example, the entry at zigzagOrder[0] with value 1 becomes 1 * 90 * 90 =
     * 8100, and 8100 >> 6 = 126.
     */
    static void prescaleBlock(int[] s) {
        for (int col = 0; col < 8; ++col) {
            s[zigzagOrder[col]] = s[zigzagOrder[col]] * 90;
            s[zigzagOrder[col + 32]] = s[zigzagOrder[col + 32]] * 90;
            s[zigzagOrder[col + 16]] = s[zigzagOrder[col + 16]] * 118;
            s[zigzagOrder[col + 48]] = s[zigzagOrder[col + 48]] * 49;
            s[zigzagOrder[col + 40]] = s[zigzagOrder[col + 40]] * 71;
            s[zigzagOrder[col + 8]] = s[zigzagOrder[col + 8]] * 126;
            s[zigzagOrder[col + 56]] = s[zigzagOrder[col + 56]] * 25;
            s[zigzagOrder[col + 24]] = s[zigzagOrder[col + 24]] * 106;
        }
        for (int row = 0; row < 8; ++row) {
            s[zigzagOrder[0 + (row << 3)]] = s[zigzagOrder[0 + (row << 3)]] * 90;
            s[zigzagOrder[4 + (row << 3)]] = s[zigzagOrder[4 + (row << 3)]] * 90;
            s[zigzagOrder[2 + (row << 3)]] = s[zigzagOrder[2 + (row << 3)]] * 118;
            s[zigzagOrder[6 + (row << 3)]] = s[zigzagOrder[6 + (row << 3)]] * 49;
            s[zigzagOrder[5 + (row << 3)]] = s[zigzagOrder[5 + (row << 3)]] * 71;
            s[zigzagOrder[1 + (row << 3)]] = s[zigzagOrder[1 + (row << 3)]] * 126;
            s[zigzagOrder[7 + (row << 3)]] = s[zigzagOrder[7 + (row << 3)]] * 25;
            s[zigzagOrder[3 + (row << 3)]] = s[zigzagOrder[3 + (row << 3)]] * 106;
        }
        for (int i = 0; i < 64; ++i) {
            s[i] = (s[i] >> 6);
        }
    }


    /**
     * Maps scan position k to the coefficients index that decodeScanBlocks writes; the inverse
     * transform reads coefficients as eight rows of eight.
     */
    private static final int[] naturalOrder = new int[]{
            0, 5, 40, 16, 45, 2, 7, 42,
            21, 56, 8, 61, 18, 47, 1, 4,
            41, 23, 58, 13, 32, 24, 37, 10,
            63, 17, 44, 3, 6, 43, 20, 57,
            15, 34, 29, 48, 53, 26, 39, 9,
            60, 19, 46, 22, 59, 12, 33, 31,
            50, 55, 25, 36, 11, 62, 14, 35,
            28, 49, 52, 27, 38, 30, 51, 54
    };
    /**
     * Index mapping over 64 entries, used only by prescaleBlock.
     */
    private static final int[] zigzagOrder = new int[]{
            0, 1, 5, 6, 14, 15, 27, 28,
            2, 4, 7, 13, 16, 26, 29, 42,
            3, 8, 12, 17, 25, 30, 41, 43,
            9, 11, 18, 24, 31, 40, 44, 53,
            10, 19, 23, 32, 39, 45, 52, 54,
            20, 22, 33, 38, 46, 51, 55, 60,
            21, 34, 37, 47, 50, 56, 59, 61,
            35, 36, 48, 49, 57, 58, 62, 63
    };
    private FrameHeaderReader frameHeader = new FrameHeaderReader(this);
    private ScanHeader scanHeader = new ScanHeader(this);
    private QuantTableReader quantTables = new QuantTableReader(this);
    private HuffmanTableReader huffmanTables = new HuffmanTableReader(this);
    /**
     * Huffman lookups indexed [table id 0..3][0 for DC, 1 for AC]. Each has 2560 entries: ten
     * 256-entry pages, the first-level page plus nine second-level pages that buildHuffmanLookup
     * fills.
     */
    private int[][][] huffmanLookup = new int[4][2][2560];

    // codes of up to 8 bits fill the first 256 entries directly; longer codes go to
    // second-level pages, which the first-level entries point to with the top bit set
    static void buildHuffmanLookup(int outLookup[], int lead[], int[][] codes) {
        // lead[n] is the number of codes of length n+1, and codes[n] holds their symbols in
        // canonical order. A code of length L fills 256 >> L consecutive entries, so any 8-bit
        // window starting with it finds it; two 2-bit codes take entries 0-63 and 64-127.
        int index = 0;
        int length = 0;
        while (length < 8) {
            int code = 0;
            while (code < lead[length]) {
                int fill = 0;
                while (fill < 256 >> length + 1) {
                    outLookup[index] = codes[length][code] | (length + 1 << 8);
                    ++index;
                    ++fill;
                }
                ++code;
            }
            ++length;
        }
        // Each remaining first-level entry points to its own page, numbered upward from 1, in the
        // order the long codes' 8-bit prefixes follow.
        int page = 1;
        while (index < 256) {
            outLookup[index] = ((1 << 31) | page);
            ++page;
            ++index;
        }
        int pageIndex = 1;
        int offset = 0;
        int longLength = 8;
        while (longLength < 16) {
            int longCode = 0;
            while (longCode < lead[longLength]) {
                int longFill = 0;
                // Within a page, a code of length longLength + 1 fills 256 >> (longLength - 7)
                // entries: 128 for 9 bits, 1 for 16. A new page starts once 256 entries are
                // filled.
                while (longFill < 256 >> longLength - 7) {
                    outLookup[(pageIndex << 8) + offset] = codes[longLength][longCode] | (longLength + 1 << 8);
                    ++offset;
                    ++longFill;
                }
                if (offset >= 256) {
                    offset = 0;
                    ++pageIndex;
                }
                ++longCode;
            }
            ++longLength;
        }
    }

    /**
     * Gives package code the array that decode indexes by table id.
     */
    static int[][][] getHuffmanLookup(JpegDecoder jpegDecoder) {
        return jpegDecoder.huffmanLookup;
    }

}
