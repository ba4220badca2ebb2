/*
 * Decodes a GIF stream into ARGB Bitmaps, keeping every piece of decoder state in static fields,
 * so only one decode can run at a time. decode reads the header and the global color table, then
 * walks the blocks. A graphic control extension sets the disposal, transparency and delay for the
 * next image, and other extensions are skipped. Each image descriptor is LZW-decoded into a
 * temporary index buffer, laid over the previous frame according to that frame's disposal, and
 * mapped through the active color table. With an output bitmap only the first image is decoded
 * into it; without one, each frame becomes a new Bitmap in a list that getFrames hands out and
 * then frees.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GifDecoder
{
    private static Bitmap canvas;
    private static boolean hasCanvas;
    private static int screenWidth;
    private static int screenHeight;
    private static int bgColorIndex;
    private static int bgColor;
    /**
     * Transparency, transparent index and delay are set only by the latest graphic control
     * extension, so their values carry over to later images until another extension replaces them.
     */
    private static boolean hasTransparency = false;
    private static int transparentIndex;
    private static int frameDelay = 0;
    /**
     * Background color captured when the previous frame finished; the next frame uses it to fill
     * the old frame's rectangle under disposal 2.
     */
    private static int disposalBgColor;
    private static InputStream input;
    /**
     * 0 while decoding succeeds, 1 after bad data or an IOException, 2 when decode was given a
     * null stream.
     */
    private static int errorState;
    private static boolean hasGlobalColorTable;
    private static int globalColorTableSize;
    /**
     * 256 entries is the largest table the 3-bit size field allows (2 << 7).
     */
    private static int[] globalColorTable = new int[256];
    /**
     * Set to null after each frame and allocated again when the next image brings its own local
     * table.
     */
    private static int[] localColorTable = new int[256];
    private static int[] activeColorTable;
    private static boolean hasLocalColorTable;
    private static int localColorTableSize;
    private static int frameX;
    private static int frameY;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Rectangle of the previous frame, kept so its disposal can be applied before the next frame
     * is drawn.
     */
    private static int prevFrameX;
    private static int prevFrameY;
    private static int prevFrameWidth;
    private static int prevFrameHeight;
    private static Bitmap currentFrame;
    private static Bitmap previousFrame;
    /**
     * A sub-block's size is a single byte, so no sub-block is longer than 255 bytes.
     */
    private static byte[] blockBuffer = new byte[256];
    /**
     * Size byte of the last sub-block read by readDataBlock: 0 at a terminator, -1 at end of
     * stream.
     */
    private static int blockSize = 0;
    private static int disposalMethod = 0;
    /**
     * Disposal of the frame already drawn; it is applied when the next frame is composed.
     */
    private static int prevDisposalMethod = 0;
    private static ObjectList frames;
    private static int frameCount;
    /**
     * LZW work tables; decode allocates them on entry, reads them as int arrays through data and
     * index, and frees them before returning.
     */
    private static MemoryBlock prefixTable = new MemoryBlock(2);
    private static MemoryBlock suffixTable = new MemoryBlock(2);
    private static MemoryBlock pixelStack = new MemoryBlock(2);
    private static MemoryBlock pixelBuffer = new MemoryBlock(2);

    /**
     * Decodes the first image into output, or every image into a new list when output is null, and
     * closes the stream in both cases.
     */
    public static void decode(InputStream in, Bitmap output)
    {
        // GIF codes are at most 12 bits wide, so the prefix and suffix tables need 4096 entries.
        prefixTable.allocate(4096);
        suffixTable.allocate(4096);
        pixelStack.allocate(4097);
        disposalMethod = 0;
        prevDisposalMethod = 0;
        canvas = output;
        hasCanvas = output != null;
        errorState = 0;
        frameCount = 0;
        if (!hasCanvas) {
            frames = new ObjectList(20, "GifDecoder.frames");
        }
        if (in != null) {
            input = in;
            try {
                int c1 = input.read();
                int c2 = input.read();
                int c3 = input.read();
                // "GIF" signature
                if (c1 == 0x47 && c2 == 0x49 && c3 == 0x46) {
                    // Skips the three version bytes after the signature.
                    input.read();
                    input.read();
                    input.read();
                    // Logical screen size, little-endian.
                    screenWidth = (readShort());
                    screenHeight = (readShort());
                    int packedField = input.read();
                    hasGlobalColorTable = ((packedField & 0x80) != 0);
                    // The low 3 bits give the table size as 2 << n, so n = 0 gives 2 entries and n
                    // = 7 gives 256.
                    globalColorTableSize = (2 << (packedField & 0x07));
                    bgColorIndex = input.read();
                    // Skips the pixel aspect ratio byte.
                    input.read();
                    // read() returns -1 at end of stream and readShort then returns -1 as well, so
                    // a truncated header shows up as a negative value; the product is checked as a
                    // long so that width times height cannot overflow an int.
                    if (screenWidth < 0 || screenHeight < 0 || bgColorIndex < 0
                            || (long)screenWidth * screenHeight > Integer.MAX_VALUE) {
                        errorState = 1;
                    }
                    if (hasGlobalColorTable && errorState == 0) {
                        readColorTable(globalColorTable, globalColorTableSize);
                        bgColor = globalColorTable[bgColorIndex];
                    }
                } else {
                    errorState = 1;
                }
                if (errorState == 0) {
                    boolean finished = false;
                    while (!finished && errorState == 0) {
                        // 33 starts an extension, 44 an image descriptor and 59 the trailer; end
                        // of stream (-1) and any other byte fall to the error case.
                        int blockType = input.read();
                        switch (blockType) {
                            case 0:
                                break;
                            case 33:
                                int label = input.read();
                                switch (label) {
                                    // Graphic control extension: block size byte, packed field,
                                    // delay, transparent index and terminator, always read as
                                    // fixed bytes.
                                    case 249:
                                        input.read();
                                        int gcePackedField = input.read();
                                        // Disposal sits in bits 2 to 4; 0 (unspecified) is handled
                                        // as 1, so the previous frame stays as the base.
                                        disposalMethod = (gcePackedField & 0x1C) >> 2;
                                        if (disposalMethod == 0) {
                                            disposalMethod = 1;
                                        }
                                        hasTransparency = ((gcePackedField & 1) != 0);
                                        // The delay arrives in hundredths of a second and is
                                        // stored in milliseconds; for example 10 becomes 100.
                                        frameDelay = readShort() * 10;
                                        transparentIndex = input.read();
                                        input.read();
                                        break;
                                    case 255:
                                        // Application extension: the first sub-block is read on
                                        // its own, then the rest are skipped up to the terminator.
                                        readDataBlock();
                                        skipSubBlocks();
                                        break;
                                    default:
                                        skipSubBlocks();
                                        break;
                                }
                                break;
                            case 44:
                                // With a target canvas only the first frame is decoded
                                if (!hasCanvas || frameCount == 0) {
                                    frameX = readShort();
                                    frameY = readShort();
                                    frameWidth = readShort();
                                    frameHeight = readShort();
                                    int localPackedField = input.read();
                                    // Negative values come from reads past the end of the stream.
                                    if (frameX < 0 || frameY < 0 || frameWidth < 0 || frameHeight < 0
                                            || (long)frameWidth * frameHeight > Integer.MAX_VALUE
                                            || localPackedField < 0
                                            || (hasTransparency && transparentIndex < 0)) {
                                        errorState = 1;
                                        break;
                                    }
                                    hasLocalColorTable = ((localPackedField & 0x80) != 0);
                                    localColorTableSize = (2 << (localPackedField & 0x07));
                                    if (hasLocalColorTable) {
                                        if (localColorTable == null) {
                                            localColorTable = new int[256];
                                        }
                                        readColorTable(localColorTable, localColorTableSize);
                                        activeColorTable = localColorTable;
                                    } else {
                                        activeColorTable = globalColorTable;
                                        // Without a local table, a background index equal to the
                                        // transparent index makes the background fully
                                        // transparent.
                                        if (bgColorIndex == transparentIndex) {
                                            bgColor = 0;
                                        }
                                    }
                                    // The transparent entry loses its alpha byte while this frame
                                    // is drawn; savedColor holds the original so it can be put
                                    // back afterwards and reported as the frame's transparent
                                    // color.
                                    int savedColor = 0;
                                    if (hasTransparency) {
                                        savedColor = activeColorTable[transparentIndex];
                                        activeColorTable[transparentIndex] &= 0xffffff;
                                    }
                                    if (activeColorTable == null) {
                                        errorState = 1;
                                    }
                                    if (errorState == 0) {
                                        // Every frame gets its own full-screen bitmap in the frame
                                        // list; with a canvas, the canvas is resized to the screen
                                        // and drawn into directly.
                                        if (!hasCanvas) {
                                            currentFrame = new Bitmap(screenWidth, screenHeight, true);
                                            frames.add(currentFrame);
                                        } else {
                                            canvas.allocate(screenWidth, screenHeight, true);
                                            currentFrame = canvas;
                                        }
                                        // One color index per pixel of the frame rectangle, in
                                        // stream order.
                                        pixelBuffer.allocate(frameWidth * frameHeight);
                                        int[] outPixels = currentFrame.pixels;
                                        int outOffset = currentFrame.pixelOffset;
                                        int[] dataBuffer = (int[])pixelBuffer.data;
                                        int bufferIndex = pixelBuffer.index;
                                        int localIndex = 0;
                                        int pixelCount = frameWidth * frameHeight;
                                        // LZW minimum code size; values above 8 cannot index a
                                        // 256-entry color table and are rejected.
                                        int initialCodeSize = input.read();
                                        if (initialCodeSize < 0 || initialCodeSize > 8) {
                                            pixelBuffer.free();
                                            errorState = 1;
                                            break;
                                        }
                                        // For a minimum code size of 8, the clear code is 256, the
                                        // end code 257 and the first free code 258, and codes
                                        // start 9 bits wide with mask 511.
                                        int clearCode = 1 << initialCodeSize;
                                        int endCode = clearCode + 1;
                                        int nextAvail = clearCode + 2;
                                        int oldCode = -1;
                                        int codeSize = initialCodeSize + 1;
                                        int codeMask = (1 << codeSize) - 1;
                                        int[] prefix2 = (int[])prefixTable.data;
                                        int prefixIndex = prefixTable.index;
                                        int[] suffix = (int[])suffixTable.data;
                                        int suffixIndex = suffixTable.index;
                                        int[] stack = (int[])pixelStack.data;
                                        int stackIndex = pixelStack.index;
                                        MathUtils.fill(prefix2, prefixIndex, clearCode, 0);
                                        // Root codes decode to themselves.
                                        for (int i = 0; i < clearCode; ++i) {
                                            suffix[suffixIndex + i] = i;
                                        }
                                        int blockIndex = 0;
                                        int stackPointer = 0;
                                        int firstChar = 0;
                                        int bytesRead = 0;
                                        int bitPos = 0;
                                        int byteBlock = 0;
                                        int outIndex = 0;
                                        // LZW decode of the image data into color indices
                                        while (outIndex < pixelCount) {
                                            if (stackPointer == 0) {
                                                // Bits are gathered least-significant-first one byte
                                                // at a time, and a new sub-block is read once the
                                                // current one is used up.
                                                if (bitPos < codeSize) {
                                                    if (bytesRead == 0) {
                                                        bytesRead = readDataBlock();
                                                        // A terminator or end of stream stops decoding; any
                                                        // pixels not yet decoded are zero-filled below.
                                                        if (bytesRead <= 0) {
                                                            break;
                                                        }
                                                        blockIndex = 0;
                                                    }
                                                    byteBlock += ((0xff & blockBuffer[blockIndex]) << bitPos);
                                                    bitPos += 8;
                                                    ++blockIndex;
                                                    --bytesRead;
                                                    continue;
                                                }
                                                int code2 = byteBlock & codeMask;
                                                byteBlock >>= codeSize;
                                                bitPos -= codeSize;
                                                // A code above the next free slot cannot be decoded,
                                                // and the end code finishes the image.
                                                if (code2 > nextAvail || code2 == endCode) {
                                                    break;
                                                }
                                                // The clear code resets the code width and discards
                                                // every learned entry.
                                                if (code2 == clearCode) {
                                                    codeSize = initialCodeSize + 1;
                                                    codeMask = (1 << codeSize) - 1;
                                                    nextAvail = clearCode + 2;
                                                    oldCode = -1;
                                                    continue;
                                                }
                                                // The first code after a clear is always a root, so
                                                // it is emitted directly and starts the next entry.
                                                if (oldCode == -1) {
                                                    stack[stackIndex + stackPointer++] = suffix[suffixIndex + code2];
                                                    oldCode = code2;
                                                    firstChar = code2;
                                                    continue;
                                                }
                                                int tempExpand = code2;
                                                // A code that is not yet in the table stands for the
                                                // previous string plus its own first pixel, so
                                                // firstChar is pushed and the previous code is
                                                // expanded.
                                                if (code2 == nextAvail) {
                                                    stack[stackIndex + stackPointer++] = firstChar;
                                                    code2 = oldCode;
                                                }
                                                // Follows the prefix chain back to a root, pushing
                                                // each suffix so the pixels come off the stack in
                                                // order.
                                                while (code2 > clearCode) {
                                                    stack[stackIndex + stackPointer++] = suffix[suffixIndex + code2];
                                                    code2 = prefix2[prefixIndex + code2];
                                                }
                                                firstChar = suffix[suffixIndex + code2];
                                                // With 4096 entries the table is full and decoding
                                                // stops.
                                                if (nextAvail >= 4096) {
                                                    break;
                                                }
                                                stack[stackIndex + stackPointer++] = firstChar;
                                                // The new entry is the previous string followed by
                                                // the first pixel of the current one.
                                                prefix2[prefixIndex + nextAvail] = oldCode;
                                                suffix[suffixIndex + nextAvail] = firstChar;
                                                ++nextAvail;
                                                // The width grows when the next free code reaches a
                                                // power of two: at 512 with mask 511, 512 & 511 is
                                                // 0, so the width becomes 10 and the mask 1023; the
                                                // test on 4096 keeps codes at 12 bits at most.
                                                if ((nextAvail & codeMask) == 0 && nextAvail < 4096) {
                                                    ++codeSize;
                                                    codeMask += nextAvail;
                                                }
                                                // The next entry extends the code as it was
                                                // received, not the expanded copy.
                                                oldCode = tempExpand;
                                            }
                                            --stackPointer;
                                            dataBuffer[bufferIndex + localIndex++] = stack[stackIndex + stackPointer];
                                            ++outIndex;
                                        }
                                        // Zero-fills the indices that truncated data left
                                        // undecoded.
                                        int fillIndex = bufferIndex + localIndex;
                                        int fillEnd = bufferIndex + pixelCount;
                                        while (fillIndex < fillEnd) {
                                            dataBuffer[fillIndex++] = 0;
                                        }
                                        // sub-blocks that ran out before the last pixel had their terminator read already
                                        if (outIndex == pixelCount || blockSize != 0) {
                                            skipSubBlocks();
                                        }
                                        if (errorState == 0) {
                                            ++frameCount;
                                            // Milliseconds become seconds, so 100 ms gives 0.1.
                                            currentFrame.frameDelay = frameDelay * 0.001F;
                                            currentFrame.alphaBlend = hasTransparency;
                                            currentFrame.transparentColor = hasTransparency ? savedColor & 0xffffff : -1;
                                            currentFrame.fill(0);
                                            // Apply the previous frame's disposal before drawing this one
                                            if (prevDisposalMethod > 0) {
                                                if (prevDisposalMethod == 3) {
                                                    int restoreIndex = frameCount - 2;
                                                    if (restoreIndex > 0) {
                                                        previousFrame = (Bitmap)frames.get(restoreIndex - 1);
                                                    } else {
                                                        previousFrame = null;
                                                    }
                                                }
                                                if (previousFrame != null) {
                                                    System.arraycopy(previousFrame.pixels, previousFrame.pixelOffset, outPixels, outOffset, screenWidth * screenHeight);
                                                    if (prevDisposalMethod == 2) {
                                                        if (hasTransparency) {
                                                            // With transparency the old rectangle becomes clear;
                                                            // without it, the rectangle is filled with the
                                                            // background saved from the previous frame.
                                                            currentFrame.clearRegion(0, prevFrameX, prevFrameY, prevFrameWidth, prevFrameHeight);
                                                        } else {
                                                            currentFrame.fillRect(disposalBgColor, prevFrameX, prevFrameY, prevFrameWidth, prevFrameHeight);
                                                        }
                                                    }
                                                }
                                            }
                                            for (int row = 0; row < frameHeight; ++row) {
                                                // Bit 6 of the descriptor marks an interlaced image,
                                                // whose stream rows are mapped to their screen rows;
                                                // rows below the screen are dropped.
                                                int y = ((localPackedField & 0x40) != 0 ? interlacedRow(row, frameHeight) : row) + frameY;
                                                if (y < screenHeight) {
                                                    int lineStart = y * screenWidth;
                                                    int dest = lineStart + frameX;
                                                    int destEnd = dest + frameWidth;
                                                    // Clips at the right edge: on a 100-pixel screen a
                                                    // frame at x 90 that is 20 wide writes only 10
                                                    // pixels.
                                                    if (lineStart + screenWidth < destEnd) {
                                                        destEnd = lineStart + screenWidth;
                                                    }
                                                    // The index buffer is in stream order, so the source
                                                    // row is the loop row, not the screen row.
                                                    int src = row * frameWidth;
                                                    while (dest < destEnd) {
                                                        int colorIndex = dataBuffer[bufferIndex + src++];
                                                        outPixels[outOffset + dest++] = activeColorTable[colorIndex];
                                                    }
                                                }
                                            }
                                            if (hasTransparency) {
                                                activeColorTable[transparentIndex] = savedColor;
                                            }
                                            // Saves this frame's disposal and rectangle so they
                                            // can be applied when the next frame is composed.
                                            prevDisposalMethod = disposalMethod;
                                            prevFrameX = frameX;
                                            prevFrameY = frameY;
                                            prevFrameWidth = frameWidth;
                                            prevFrameHeight = frameHeight;
                                            previousFrame = currentFrame;
                                            disposalBgColor = bgColor;
                                            localColorTable = null;
                                            pixelBuffer.free();
                                        }
                                    }
                                    break;
                                }
                                finished = true;
                                break;
                            case 59:
                                finished = true;
                                break;
                            default:
                                errorState = 1;
                                break;
                        }
                    }
                }
                input.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                errorState = 1;
                try {
                    input.close();
                } catch (IOException closeError) {
                }
            }
        } else {
            errorState = 2;
        }
        // The work buffers are released on every path, whether decoding succeeded or failed.
        pixelBuffer.free();
        prefixTable.free();
        suffixTable.free();
        pixelStack.free();
    }

    /**
     * Copies the first frameCount entries of the list built by decode, then frees the list and
     * sets it to null.
     */
    public static Bitmap[] getFrames()
    {
        Bitmap[] result = new Bitmap[frameCount];
        for (int i = 0; i < frameCount; ++i) {
            result[i] = (Bitmap)frames.get(i);
        }
        frames.free();
        frames = null;
        return result;
    }

    /**
     * Reads one sub-block into blockBuffer and returns how many bytes arrived: 0 for a terminator
     * or end of stream, and an error is recorded when the data is shorter than its size byte.
     */
    private static int readDataBlock() throws IOException
    {
        blockSize = input.read();
        int totalRead = 0;
        if (blockSize > 0) {
            while (totalRead < blockSize) {
                int bytesRead = input.read(blockBuffer, totalRead, blockSize - totalRead);
                if (bytesRead == -1) {
                    break;
                }
                totalRead += bytesRead;
            }
            if (totalRead < blockSize) {
                errorState = 1;
            }
        }
        return totalRead;
    }

    /**
     * Turns RGB triplets into opaque ARGB; for example bytes FF 80 00 give 0xFFFF8000.
     */
    private static void readColorTable(int[] table, int size) throws IOException
    {
        for (int i = 0; i < size; ++i) {
            int r = input.read();
            int g = input.read();
            int b = input.read();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
    }

    // Rows of an interlaced image come in four passes: every 8th row from 0, every 8th from 4,
    // every 4th from 2, then every 2nd from 1.
    private static int interlacedRow(int row, int height)
    {
        // For a height of 10 the passes hold rows 0 and 8, then 4, then 2 and 6, then 1, 3, 5, 7
        // and 9; stream row 5 therefore maps to screen row 1.
        int n = (height + 7) / 8;
        if (row < n) {
            return row * 8;
        }
        row -= n;
        n = (height + 3) / 8;
        if (row < n) {
            return row * 8 + 4;
        }
        row -= n;
        n = (height + 1) / 4;
        if (row < n) {
            return row * 4 + 2;
        }
        return (row - n) * 2 + 1;
    }

    /**
     * Little-endian: bytes 0x40 0x01 give 320, and at end of stream the result is -1.
     */
    private static int readShort() throws IOException
    {
        return input.read() | (input.read() << 8);
    }

    /**
     * Reads and discards sub-blocks until a terminator, end of stream or an error.
     */
    private static void skipSubBlocks() throws IOException
    {
        do {
            readDataBlock();
        } while (blockSize > 0 && errorState == 0);
    }
}
