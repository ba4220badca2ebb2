package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * Inflate of zlib streams written by java.util.zip.Deflater, fed and read in small pieces as
 * PngDecoder2 feeds it IDAT data and reads it row by row.
 */
public class InflaterTest {

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws Exception {
        // words from a small vocabulary: matches at distances up to the whole 32K window
        Random random = new Random(3);
        String[] words = { "snow ", "rally ", "city ", "stage ", "car ", "road ", "ice " };
        StringBuffer text = new StringBuffer();
        while (text.length() < 100000) {
            text.append(words[random.nextInt(words.length)]);
            if (random.nextInt(50) == 0) {
                // Numbers now and then break up the repeated words.
                text.append(random.nextInt());
            }
        }
        byte[] large = text.toString().getBytes("US-ASCII");

        // level 0 stores (a stored block holds at most 65535 bytes, so two of them here)
        assertInflates(large, new Deflater(0), 0);
        // a short input is cheapest with the fixed code
        assertInflates("rally rally rally car".getBytes("US-ASCII"), new Deflater(9), 1);
        // a long one gets its own codes
        assertInflates(large, new Deflater(9), 2);
    }

    @Test
    public void aCorruptChecksumIsAnError() throws Exception {
        byte[] data = "snow rally city stage snow rally".getBytes("US-ASCII");
        byte[] stream = deflate(data, new Deflater());
        // Reading past the end of an intact stream reports that the stream ended.
        assertEquals("Stream ended", endOfStream(data, stream));
        // The last four bytes of a zlib stream hold the Adler-32 checksum, so flipping a bit there
        // leaves the data intact but makes the check fail.
        stream[stream.length - 1] ^= 1;
        assertEquals("Bad checksum", endOfStream(data, stream));
    }

    private static void assertInflates(byte[] data, Deflater deflater, int firstBlockType) throws Exception {
        byte[] stream = deflate(data, deflater);
        // the block type is in bits 1-2 after the two-byte zlib header
        assertEquals(firstBlockType, stream[2] >> 1 & 3);
        Inflater inflater = new Inflater();
        int in = 0;
        byte[] out = new byte[data.length];
        for (int done = 0; done < data.length;) {
            if (inflater.needsInput()) {
                // The odd sizes, 61 in and 777 out, make pieces end in the middle of codes and
                // blocks.
                int count = Math.min(61, stream.length - in);
                // This stops the loop if the inflater asks for more input than the stream has.
                assertTrue("input used up after " + done + " bytes", count > 0);
                inflater.setInput(stream, in, count);
                in += count;
            }
            done += inflater.read(out, done, Math.min(777, data.length - done));
        }
        assertArrayEquals(data, out);
    }

    /** Inflates the whole stream, then reads once more: the message of the exception that ends it. */
    private static String endOfStream(byte[] data, byte[] stream) {
        Inflater inflater = new Inflater();
        inflater.setInput(stream, 0, stream.length);
        byte[] out = new byte[data.length];
        try {
            assertEquals(data.length, inflater.read(out, 0, data.length));
            assertArrayEquals(data, out);
            inflater.read(out, 0, 1);
        } catch (InflateException e) {
            return e.getMessage();
        }
        fail("read past the end without an error");
        return null;
    }

    private static byte[] deflate(byte[] data, Deflater deflater) {
        deflater.setInput(data);
        deflater.finish();
        // Level 0 output is bigger than its input because of the block and zlib headers, so the
        // buffer needs room beyond data.length.
        byte[] buffer = new byte[data.length + 1000];
        int length = 0;
        while (!deflater.finished()) {
            length += deflater.deflate(buffer, length, buffer.length - length);
        }
        byte[] stream = new byte[length];
        System.arraycopy(buffer, 0, stream, 0, length);
        return stream;
    }
}
