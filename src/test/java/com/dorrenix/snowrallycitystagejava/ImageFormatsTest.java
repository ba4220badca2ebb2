package com.dorrenix.snowrallycitystagejava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.Bitmap;
import unnamed.Bitmap2;
import unnamed.BitmapCache;
import unnamed.ImageInfo;
import unnamed.MngReader;
import unnamed.MngReader2;

/**
 * Each image format the game reads, loaded by resource path through the texture cache the GUI uses
 * (BitmapCache, Bitmap2, Bitmap.loadImage/loadFrames) inside the running MIDlet. The files in
 * src/test/resources/codec/ were made for this test; the comments give the pixels written into them.
 * The MNG cases on a buffered stream and on chunk headers call the MNG readers as Bitmap does.
 */
public class ImageFormatsTest {

    @BeforeClass
    public static void startGame() throws Throwable {
        Emulator.start(null);
        // the bodies share the parsers' buffers with the start-up's loading: let it end first
        Emulator.run(new LifeCycleTest(), "cover");
    }

    @AfterClass
    public static void stopGame() throws Exception {
        Emulator.stop();
    }

    // a decoder that loops on a stream it misreads fails instead of hanging the build
    @Test(timeout = 20000)
    public void gifAnimationAndTransparency() throws Throwable {
        Emulator.run(this, "gif");
    }

    @Test(timeout = 20000)
    public void baselineJpeg() throws Throwable {
        Emulator.run(this, "jpeg");
    }

    @Test(timeout = 20000)
    public void pngWithTransparentPalette() throws Throwable {
        Emulator.run(this, "png");
    }

    @Test(timeout = 20000)
    public void mngAnimation() throws Throwable {
        Emulator.run(this, "mng");
    }

    @Test(timeout = 20000)
    public void mngThroughASmallBuffer() throws Throwable {
        Emulator.run(this, "mngBuffered");
    }

    @Test(timeout = 20000)
    public void mngFrameDefinitions() throws Throwable {
        Emulator.run(this, "mngHeaders");
    }

    @Test(timeout = 20000)
    public void cutFilesEnd() throws Throwable {
        Emulator.run(this, "cutFiles");
    }

    /** Red, green, blue, white: the global colour table of anim.gif. */
    static final int[] RGBW = { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff };

    public void gif() {
        // anim.gif: 5x8 screen, three frames, each "do not dispose", with a looping extension.
        // Frame 0: interlaced, delay 10/100 s, pixel (x,y) = RGBW[(x+y)%4].
        // Frame 1: delay 20, RGBW[(x+y+1)%4]. Frame 2: delay 30, only a white 3x2 block at (1,2).
        Bitmap2 anim = new BitmapCache().load("/codec/", "anim.gif", false);
        assertEquals(3, anim.frameCount);
        for (int k = 0; k < 3; k++) {
            Bitmap frame = anim.frames[k];
            // The delay is read in seconds: frame k was written with 10*(k+1) hundredths, so 0.1,
            // 0.2 and 0.3.
            assertEquals(0.1f * (k + 1), frame.frameDelay, 1e-4f);
            assertEquals(-1, frame.transparentColor);
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 5; x++) {
                    boolean block = k == 2 && x >= 1 && x <= 3 && y >= 2 && y <= 3;
                    // "Do not dispose" leaves frame 1 under frame 2, so outside the white block
                    // frame 2 shows frame 1's offset of 1. For example, (0,0) of frame 2 is
                    // RGBW[1], green.
                    int color = RGBW[block ? 3 : (x + y + (k == 0 ? 0 : 1)) % 4];
                    assertPixel(frame, x, y, 0xff000000 | color, 0);
                }
            }
        }

        // trans.gif: 4x3, colours green (the transparent index 0), orange, sky blue, white;
        // pixel (x,y) = index (x+y)%4.
        int[] colors = { 0x00ff00, 0xff8000, 0x0080ff, 0xffffff };
        Bitmap2 still = new BitmapCache().load("/codec/", "trans.gif", false);
        assertEquals(1, still.frameCount);
        Bitmap bitmap = still.frame;
        assertTrue(bitmap.alphaBlend);
        assertEquals(0x00ff00, bitmap.transparentColor);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                int index = (x + y) % 4;
                // The transparent index is expected as 0, so assertPixel compares only its alpha
                // and not the green behind it.
                assertPixel(bitmap, x, y, index == 0 ? 0 : 0xff000000 | colors[index], 0);
            }
        }
    }

    public void jpeg() {
        // quads.jpg: 32x32 baseline, YCbCr 4:2:0, quality 100, with the Huffman tables placed before
        // the frame header. Four flat 16x16 quadrants (the last MCU is one of them).
        int[] quadrants = { 0xc03020, 0x20a040, 0x3060c0, 0xe0e0e0 };
        Bitmap bitmap = new BitmapCache().load("/codec/", "quads.jpg", false).frame;
        assertEquals(32, bitmap.width);
        assertEquals(32, bitmap.height);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Quadrant index: (20,5) gives 5/16*2 + 20/16 = 0 + 1, green. The tolerance of 4
                // per channel allows for the YCbCr round trip even at quality 100.
                assertPixel(bitmap, x, y, 0xff000000 | quadrants[y / 16 * 2 + x / 16], 4);
            }
        }
    }

    public void png() {
        // key.png: 4x3, colour type 3, palette green, red, blue, white; tRNS gives green alpha 0
        // and red alpha 0x80; pixel (x,y) = index (x+y)%4.
        int[] argb = { 0, 0x80ff0000, 0xff0000ff, 0xffffffff };
        Bitmap bitmap = new BitmapCache().load("/codec/", "key.png", false).frame;
        assertEquals(4, bitmap.width);
        assertEquals(3, bitmap.height);
        assertTrue(bitmap.alphaBlend);
        assertFalse(bitmap.hasAlphaMask);
        assertEquals(0x00ff00, bitmap.transparentColor);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                assertPixel(bitmap, x, y, argb[(x + y) % 4], 0);
            }
        }
    }

    public void mng() {
        // frames.mng: MHDR 4x5 at 100 ticks per second; two frames, each a FRAM with an interval of
        // 25 and 50 ticks, then an 8-bit RGBA image. Pixel (x,y) of frame k: red x*60+k*10,
        // green y*50, blue 200-x*40, alpha 0x40 where (x+y+k)%3 == 0, else 0xff. Row y of frame k
        // is filtered with type (y+2k)%5, and frame 1's data is split over two IDAT chunks.
        Bitmap2 anim = new BitmapCache().load("/codec/", "frames.mng", false);
        assertEquals(2, anim.frameCount);
        for (int k = 0; k < 2; k++) {
            Bitmap frame = anim.frames[k];
            // The intervals are ticks at 100 per second: 25 and 50 ticks give 0.25 s and 0.5 s.
            assertEquals(0.25f * (k + 1), frame.frameDelay, 1e-4f);
            assertTrue(frame.hasAlphaMask);
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 4; x++) {
                    assertPixel(frame, x, y, mngPixel(k, x, y), 0);
                }
            }
        }
    }

    static int mngPixel(int k, int x, int y) {
        int alpha = (x + y + k) % 3 == 0 ? 0x40 : 0xff;
        // For k=0, x=0, y=0 this is 0x400000c8. Every channel stays within a byte: red reaches at
        // most 3*60+10 = 190, green 4*50 = 200, and blue falls to no less than 200-120 = 80.
        return alpha << 24 | (x * 60 + k * 10) << 16 | y * 50 << 8 | 200 - x * 40;
    }

    public void mngBuffered() {
        // frames.mng read through a 16-byte buffer, whose skip stops short at the buffer's end
        MngReader.decode(new BufferedInputStream(Application.getResourceAsStream("/codec/frames.mng"), 16), null);
        // The frames are taken after the decode has returned, from the reader's own store rather
        // than from a Bitmap2.
        Bitmap[] frames = MngReader.takeFrames();
        assertEquals(2, frames.length);
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < 20; i++) {
                // i runs over the 4x5 = 20 pixels, x = i%4 and y = i/4.
                assertPixel(frames[k], i % 4, i / 4, mngPixel(k, i % 4, i / 4), 0);
            }
        }
    }

    public void mngHeaders() throws IOException {
        // 4x5 with no FRAM before the first image: the default frame clips to the whole image
        ImageInfo info = beginMng(null);
        assertArrayEquals(new int[] { 0, 0, 4, 5 }, new int[] { info.left, info.top, info.right, info.bottom });
        // a FRAM that sets the delay (25), the timeout (1000), an absolute clipping box (left 1, right 3,
        // top 0, bottom 4) and one sync id (7)
        info = beginMng(new byte[] { 1, 0, 2, 2, 2, 2, 0, 0, 0, 25, 0, 0, 3, -24,
            0, 0, 0, 0, 1, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 7 });
        // The timeout 1000 is the bytes 3, -24 read big-endian: 3*256 + 0xe8.
        assertEquals(25, info.intervalValue);
        assertArrayEquals(new int[] { 1, 0, 3, 4 }, new int[] { info.left, info.top, info.right, info.bottom });
        assertArrayEquals(new int[] { 7 }, info.syncIds);
        // a PNG is no MNG
        try {
            new MngReader2(Application.getResourceAsStream("/codec/key.png")).verify();
            fail("key.png taken for an MNG");
        } catch (IOException expected) {
        }
    }

    /** Begins an MNG of an MHDR (4x5, 100 ticks per second), a FRAM of the given data if any, and MEND. */
    static ImageInfo beginMng(byte[] fram) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // MHDR's length 28 is the three ints written here plus 16 more bytes. Those 16 and the
        // 4-byte CRC are the 20 zeros below.
        out.write(new byte[] { -118, 'M', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 28, 'M', 'H', 'D', 'R',
            0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0, 100 });
        out.write(new byte[20]); // the rest of MHDR, and its CRC (not checked)
        if (fram != null) {
            // A chunk is its data length, its type, its data and a CRC, which is written as 0.
            out.writeInt(fram.length);
            out.writeBytes("FRAM");
            out.write(fram);
            out.writeInt(0);
        }
        // MEND has no data, so its length is 0.
        out.writeInt(0);
        out.writeBytes("MEND");
        out.writeInt(0);
        MngReader2 reader = new MngReader2(new ByteArrayInputStream(bytes.toByteArray()));
        // The PNG case below shows verify throwing IOException on a file that is no MNG.
        reader.verify();
        reader.beginStream();
        return reader.getFrameInfo();
    }

    public void cutFiles() {
        // a decoder that reads on past the end of a cut file stops there
        // nosof.jpg: the first 20 bytes of quads.jpg (its start and JFIF segment), no frame header
        assertEquals(0, new BitmapCache().load("/codec/", "nosof.jpg", false).frame.width);
        // noscan.jpg: its start and its frame header (32x32), no scan
        assertEquals(32, new BitmapCache().load("/codec/", "noscan.jpg", false).frame.width);
        // cut.mng: frames.mng cut in the image data of frame 1; frame 0 stays whole
        Bitmap2 cut = new BitmapCache().load("/codec/", "cut.mng", false);
        // Both frames are still counted although frame 1's data ends early; only frame 0's pixels
        // are compared.
        assertEquals(2, cut.frameCount);
        for (int i = 0; i < 20; i++) {
            assertPixel(cut.frame, i % 4, i / 4, mngPixel(0, i % 4, i / 4), 0);
        }
    }

    /** Compares every channel within the tolerance; of a fully transparent pixel only the alpha. */
    static void assertPixel(Bitmap bitmap, int x, int y, int expected, int tolerance) {
        // Pixels are row-major from pixelOffset, with the width as the row stride.
        int actual = bitmap.pixels[bitmap.pixelOffset + x + y * bitmap.width];
        // A fully transparent pixel is checked on one channel, shift 24, which is its alpha.
        int channels = expected >>> 24 == 0 ? 1 : 4;
        for (int c = 0; c < channels; c++) {
            int shift = 24 - c * 8;
            if (Math.abs((actual >>> shift & 0xff) - (expected >>> shift & 0xff)) > tolerance) {
                throw new AssertionError("pixel " + x + "," + y + " of " + bitmap.path + ": expected "
                        + Integer.toHexString(expected) + ", got " + Integer.toHexString(actual));
            }
        }
    }
}
