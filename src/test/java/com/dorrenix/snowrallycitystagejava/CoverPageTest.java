package com.dorrenix.snowrallycitystagejava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.PadButton;
import com.dorrenix.minifc.miniawt.PadController;
import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.Bitmap;
import unnamed.Button;
import unnamed.CharBuffer;
import unnamed.Entity;
import unnamed.FrameTimer;
import unnamed.IntBuffer;
import unnamed.TextRenderer;

public class CoverPageTest {

    @Before
    public void startGame() throws Exception {
        // Every test starts a fresh game with no App-Arguments and no saved records.
        Emulator.start(null);
    }

    @After
    public void stopGame() throws Exception {
        Emulator.stop();
    }

    @Test
    public void theGameStartsOnItsCoverWithTheTrialVersion() throws Throwable {
        Emulator.run(this, "cover");
    }

    public void cover() throws Exception {
        final GenericApp app = (GenericApp) Application.instance;
        // the template says "Version"; the page's onShow puts the version in
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return !"Version".equals(versionText(app));
            }
        }, 10000);
        assertEquals("Version 1.2 (Trial Version)", versionText(app));
    }

    @Test
    public void theGameStartsOnADeviceThatNamesNoPlatform() throws Throwable {
        // Runs with no platform property at all; finally restores it so that later tests see the
        // usual device.
        MIDletSystemProperties.clearProperty("microedition.platform");
        try {
            // Starts again, because the game started in @Before read the property before it was
            // cleared.
            Emulator.start(null);
            Emulator.run(this, "cover");
        } finally {
            MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator");
        }
    }

    @Test
    public void aTouchSlidingFromOneDirectionPadOntoAnotherHoldsOnlyTheNewDirection() throws Throwable {
        Emulator.run(this, "cover");
        // The pad points are worked out inside the game and come back as a plain int[].
        int[] p = (int[]) Emulator.call(this, "pads", null);
        // the handle shows the direction pads
        Emulator.click(p[0], p[1]);
        DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // A raw press, drag and release make one touch that slides from the down pad onto the left
        // pad.
        host.pointerPressed(p[2], p[3]);
        awaitHeld("down");
        host.pointerDragged(p[4], p[5]);
        awaitHeld("left");
        host.pointerReleased(p[4], p[5]);
        awaitHeld("");
    }

    private void awaitHeld(String expected) throws Throwable {
        // Polls every 20 ms for up to 5 seconds, then asserts whatever it last saw.
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(Emulator.call(this, "held", null)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, Emulator.call(this, "held", null));
    }

    /** Screen points of the middle of the pad's handle, its down pad and its left pad. */
    public int[] pads(String unused) {
        PadController pad = Application.desktop.getPadController();
        // Kinds 1, 16 and 2 are looked up in the order the points are returned: handle, down pad,
        // left pad.
        int[] kinds = { 1, 16, 2 }, p = new int[6];
        for (int i = 0; i < 3; i++) {
            PadButton b = pad.findPad(kinds[i]);
            // The Desktop and pad offsets turn the centre of a pad into a screen point.
            p[2 * i] = Desktop.offsetX + pad.x + b.left + b.width / 2;
            p[2 * i + 1] = Desktop.offsetY + pad.y + b.top + b.height / 2;
        }
        return p;
    }

    /** The directions the cover holds down, e.g. "down left". */
    public String held(String unused) {
        int keys = ((GenericApp) Application.instance).page.keyState;
        // Bit 2 of keyState is read as down and bit 4 as left; a bit set on its own gives a single
        // word.
        return (((keys & 2) != 0 ? "down " : "") + ((keys & 4) != 0 ? "left" : "")).trim();
    }

    @Test
    public void wrappedTextStaysInItsBoxAndEachLineIsAlignedOnWhatItShows() throws Throwable {
        Emulator.run(this, "wrappedText");
    }

    public void wrappedText() {
        // the font's text, centred: the first line of a wrapped text sits as that line alone would
        int box = Entity.FONTS[0].stringWidth("aaaa bb") + 2;
        assertEquals(left(drawn(box, "aaaa ")), left(drawn(box, "aaaa bbbb")));

        // a bitmap font of 10-pixel cells in a 71-pixel box
        Bitmap sheet = new Bitmap(160, 10, true);
        sheet.fill(0xFFFFFFFF);
        TextRenderer font = new TextRenderer(sheet, 16, 1, 0, ' ', 0, true);
        Bitmap page = new Bitmap(120, 30, true);
        page.fill(0);
        // a continuation line keeps inside the box
        font.drawWrapped(page, 0, 0, 71, 30, CharBuffer.of("aaaa bbbbbbbb"), 0, 0);
        for (int y = 0; y < 30; y++) {
            // Column 71 is the first column outside the box; it must stay black on all 30 rows.
            assertEquals(0, page.pixels[page.pixelOffset + y * 120 + 71]);
        }
        // centred, the first line "aaaa " (50 pixels) gets half of the 21 left over
        page.fill(0);
        font.drawWrapped(page, 0, 0, 71, 30, CharBuffer.of("aaaa bbbb"), 0, 1);
        // 71 - 50 = 21 pixels are left over and half of that is 10, so column 9 stays empty and
        // column 10 is lit.
        assertEquals(0, page.pixels[page.pixelOffset + 9]);
        assertTrue(page.pixels[page.pixelOffset + 10] != 0);
    }

    /** The text drawn centred in a box of the given width, white on black. */
    static Image drawn(int box, String text) {
        Image image = Image.createImage(box, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, box, 60);
        g.setFont(Entity.FONTS[0]);
        g.setColor(0xFFFFFF);
        IntBuffer.drawString(g, 0, 0, box, 60, text, 1);
        return image;
    }

    /** The leftmost column with a lit pixel in the first line. */
    static int left(Image image) {
        int h = Entity.FONTS[0].getHeight(), w = image.getWidth();
        int[] row = new int[w];
        int left = w;
        for (int y = 0; y < h; y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            // Only columns to the left of the best found so far are scanned.
            for (int x = 0; x < left; x++) {
                if ((row[x] & 0xFFFFFF) != 0) left = x;
            }
        }
        return left;
    }

    @Test
    public void framesArePacedToThirtyTwoASecond() throws Throwable {
        Emulator.run(this, "frames");
    }

    public void frames() {
        long start = System.currentTimeMillis();
        FrameTimer timer = new FrameTimer();
        // 20 frames at 31 ms need at least 620 ms.
        for (int i = 0; i < 20; i++) {
            timer.tick();
        }
        // each short frame takes 31 ms (1000 / 32)
        assertTrue(System.currentTimeMillis() - start >= 20 * 31);
    }

    @Test
    public void aBufferedSceneRepaintedInFullBeforeItsFirstPaint() throws Throwable {
        Emulator.run(this, "bufferedScene");
    }

    public void bufferedScene() throws Exception {
        cover();
        // no background colour or image, hidden when added, so nothing has drawn it yet
        Button scene = new Button(0, 0, 40, 20, -1, null, 0, 0, 0, 0);
        scene.cached = true;
        scene.visible = false;
        ((GenericApp) Application.instance).page.addScene("buffered", scene);
        // Passes as long as repainting a cached scene that was never painted does not throw.
        scene.repaintAll(true);
    }

    static String versionText(GenericApp app) {
        Button scene = app.page == null ? null : (Button) app.page.getScene("sceneGUI");
        Entity text = scene == null ? null : scene.getChild("txtVerion");
        // Anything not yet built reads as the template text, so waitFor keeps polling.
        return text == null ? "Version" : text.getText().toString();
    }
}
