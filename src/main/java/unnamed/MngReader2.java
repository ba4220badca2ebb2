/*
 * Reads an MNG stream chunk by chunk, keeping the stream settings from MHDR and TERM and the
 * current frame settings from FRAM in one shared MngHeader. beginStream must run first, directly
 * or through nextImage; its result comes from the base reader's readNext, and it fills in a
 * default frame when no FRAM chunk was met. nextImage then scans to the next IHDR chunk and
 * returns a linked PngDecoder2 that decodes the embedded image from this reader. getFrameInfo
 * copies the current header into a snapshot that later chunks do not change.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * MNG (Multiple-image Network Graphics) format reader
 */
public final class MngReader2 extends BitStreamReader {

    private static byte[] MNG_SIGNATURE = new byte[]{-118, 77, 78, 71, 13, 10, 26, 10};

    private MngHeader header = new MngHeader();
    /**
     * False until beginStream succeeds; MHDR and TERM chunks are parsed only while it is false.
     */
    private boolean signatureValid = false;
    /**
     * Set only by a FRAM chunk; beginStream reads it to decide whether to install a default frame.
     */
    private boolean frameStarted = false;

    public MngReader2(InputStream input) {
        super(input, MNG_SIGNATURE);
    }

    /**
     * Returns 1 for MEND, 2 for an IHDR or JHDR header, and 0 for every other chunk or a short
     * read. Image headers return before their body is read, so the body stays in the stream for
     * the image decoder.
     */
    public final int nextCode() throws IOException {
        int blockLen = getBlockLength();
        byte[] buffer = getBuffer();

        // Check chunk types
        if (startsWith("MEND", buffer)) {
            return 1;
        }
        if (startsWith("IHDR", buffer)) {
            return 2;
        }
        if (startsWith("JHDR", buffer)) {
            return 2;
        }

        // Read chunk data
        byte[] chunkData = new byte[blockLen];
        if (readBlock(chunkData, blockLen) < blockLen) {
            return 0;
        }

        if (startsWith("FRAM", buffer)) {
            this.frameStarted = true;
            MngHeader frame = this.header;
            // A zero mode byte keeps the current mode; otherwise the old one is saved in
            // previousFrameMode.
            if (blockLen > 0 && chunkData[0] != 0) {
                frame.previousFrameMode = frame.frameMode;
                frame.frameMode = chunkData[0];
            }
            if (blockLen <= 1) {
                frame.frameName = null;
            } else {
                // Frame name runs up to the zero separator
                int nameLength = 0;
                // Example: bytes mode, 'a', 'b', 0 give nameLength 2, with the separator at offset
                // 3.
                for (int pos = 1; pos < blockLen && chunkData[pos] != 0; pos++) {
                    nameLength++;
                }
                // A name over 80 bytes makes the rest of the chunk ignored, leaving the earlier
                // name and change values in place.
                if (nameLength <= 80) {
                    if (nameLength > 0) {
                        frame.frameName = new byte[nameLength];
                        System.arraycopy(chunkData, 1, frame.frameName, 0, nameLength);
                    } else {
                        frame.frameName = null;
                    }
                    // After the name come one zero separator and four change flags; for a 2-byte
                    // name the flags sit at offsets 4 to 7, so at least 8 bytes are needed.
                    if (blockLen >= nameLength + 6) {
                        int pos = nameLength + 2;
                        frame.changeInterval = chunkData[pos];
                        frame.changeTimeout = chunkData[pos + 1];
                        frame.changeClipping = chunkData[pos + 2];
                        frame.changeSyncIds = chunkData[pos + 3];
                        pos += 4;
                        // Each optional field is read only when its flag is set and enough bytes
                        // remain, so a short chunk keeps the earlier value.
                        if (frame.changeInterval != 0 && pos + 4 <= blockLen) {
                            frame.intervalValue = BitStreamReader.readInt(chunkData, pos);
                            pos += 4;
                        }
                        // the timeout (Integer.MAX_VALUE, none, in the default frame)
                        if (frame.changeTimeout != 0 && pos + 4 <= blockLen) {
                            frame.timeoutValue = BitStreamReader.readInt(chunkData, pos);
                            pos += 4;
                        }
                        // the clipping boundaries: their type (1 adds them to the last ones), left, right, top, bottom
                        if (frame.changeClipping != 0 && pos + 17 <= blockLen) {
                            // A delta of 0 replaces the previous bounds outright; the delta byte
                            // plus four 4-byte bounds make the 17 bytes checked above.
                            int delta = chunkData[pos];
                            frame.left = frame.left * delta + BitStreamReader.readInt(chunkData, pos + 1);
                            frame.right = frame.right * delta + BitStreamReader.readInt(chunkData, pos + 5);
                            frame.top = frame.top * delta + BitStreamReader.readInt(chunkData, pos + 9);
                            frame.bottom = frame.bottom * delta + BitStreamReader.readInt(chunkData, pos + 13);
                            pos += 17;
                        }
                        if (frame.changeSyncIds != 0) {
                            int count;
                            // Every remaining whole 4-byte group becomes a sync id; fewer than 4
                            // bytes left clears the list.
                            if ((count = (blockLen - pos) / 4) == 0) {
                                frame.syncIds = null;
                            } else {
                                frame.syncIds = new int[count];
                                for (int i = 0; i < count; i++) {
                                    frame.syncIds[i] = BitStreamReader.readInt(chunkData, pos);
                                    pos += 4;
                                }
                            }
                        }
                    }
                }
            }
        } else if (!this.signatureValid) {
            if (startsWith("MHDR", buffer)) {
                // MHDR carries seven 4-byte fields, hence the 28-byte minimum.
                if (blockLen < 28) {
                    return 0;
                }
                MngHeader frame = this.header;
                frame.frameWidth = BitStreamReader.readInt(chunkData, 0);
                frame.frameHeight = BitStreamReader.readInt(chunkData, 4);
                frame.ticksPerSecond = BitStreamReader.readInt(chunkData, 8);
                frame.nestingDepth = BitStreamReader.readInt(chunkData, 12);
                frame.layerCount = BitStreamReader.readInt(chunkData, 16);
                frame.frameCount = BitStreamReader.readInt(chunkData, 20);
                frame.playTime = BitStreamReader.readInt(chunkData, 24);
            } else if (startsWith("TERM", buffer)) {
                if (blockLen < 1) {
                    return 0;
                }
                MngHeader frame = this.header;
                frame.terminationAction = chunkData[0];
                // Only action 3 carries the extra fields, which need 10 bytes: the action, the
                // after-action, a 4-byte delay and a 4-byte iteration count.
                if (chunkData[0] == 3 && blockLen >= 10) {
                    frame.afterAction = chunkData[1];
                    frame.terminationDelay = BitStreamReader.readInt(chunkData, 2);
                    frame.iterationMax = BitStreamReader.readInt(chunkData, 6);
                }
            }
        }

        return 0;
    }

    /**
     * Arrays are copied so the returned info stays unchanged when later FRAM chunks overwrite the
     * shared header.
     */
    public final ImageInfo getFrameInfo() {
        MngHeader frame = this.header;
        ImageInfo image = new ImageInfo();

        image.frameWidth = frame.frameWidth;
        image.frameHeight = frame.frameHeight;
        image.ticksPerSecond = frame.ticksPerSecond;
        image.nestingDepth = frame.nestingDepth;
        image.layerCount = frame.layerCount;
        image.frameCount = frame.frameCount;
        image.playTime = frame.playTime;
        image.terminationAction = frame.terminationAction;
        image.afterAction = frame.afterAction;
        image.terminationDelay = frame.terminationDelay;
        image.iterationMax = frame.iterationMax;
        image.frameMode = frame.frameMode;

        // Copy frame name
        if (frame.frameName == null) {
            image.frameName = null;
        } else {
            image.frameName = new byte[frame.frameName.length];
            System.arraycopy(frame.frameName, 0, image.frameName, 0, frame.frameName.length);
        }

        // Copy change flags
        image.changeInterval = frame.changeInterval;
        image.changeClipping = frame.changeClipping;
        image.changeTimeout = frame.changeTimeout;
        image.changeSyncIds = frame.changeSyncIds;
        image.intervalValue = frame.intervalValue;
        image.timeoutValue = frame.timeoutValue;
        image.colorDepth = frame.colorDepth;

        // Copy clipping rectangle
        image.left = frame.left;
        image.top = frame.top;
        image.right = frame.right;
        image.bottom = frame.bottom;

        // Copy sync ids
        if (frame.syncIds == null) {
            image.syncIds = null;
        } else {
            image.syncIds = new int[frame.syncIds.length];
            System.arraycopy(frame.syncIds, 0, image.syncIds, 0, frame.syncIds.length);
        }

        image.previousFrameMode = frame.previousFrameMode;

        return image;
    }

    /**
     * Drops any linked image decoder first; frameStarted is cleared before reading so only a FRAM
     * chunk met during this read counts.
     */
    public final boolean beginStream() throws IOException {
        unlink();
        this.frameStarted = false;
        this.signatureValid = readNext();

        if (this.signatureValid && !this.frameStarted) {
            // Create default frame if none exists
            this.header.frameMode = 1;
            this.header.frameName = null;
            this.header.intervalValue = 1;
            this.header.left = 0;
            this.header.top = 0;
            this.header.right = this.header.frameWidth;
            this.header.bottom = this.header.frameHeight;
            this.header.changeClipping = 1;
            this.header.timeoutValue = Integer.MAX_VALUE;
            this.header.syncIds = null;
        }

        return this.signatureValid;
    }

    public final BitStreamReader nextImage() throws IOException {
        unlink();

        // The stream is begun lazily, so a first call works without an explicit beginStream.
        if (!this.signatureValid && !beginStream()) {
            return null;
        }

        // Find next IHDR chunk
        while (!atEnd()) {
            byte[] chunkType = getBuffer();

            if (startsWith("IHDR", chunkType)) {
                // Create PNG decoder for embedded image
                PngDecoder2 pngDecoder = new PngDecoder2(this);
                link(pngDecoder);
                return pngDecoder;
            }

            // Other chunks are passed over one at a time; a failed read or the end of the stream
            // yields null.
            this.frameStarted = false;
            if (!readNext() || atEnd()) {
                return null;
            }
        }

        return null;
    }
}
