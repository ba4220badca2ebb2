package com.dorrenix.snowrallycitystagejava;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.snowrallycommon.GamePage;
import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.Button;
import unnamed.Entity;

/**
 * The menu pages as a player uses them from the cover, with the pointer and the keys. The test sends taps and keys
 * as the host does and reads the running game's state through the public one-argument methods at the end, which
 * run inside the game (Emulator.call).
 */
public class MenuPagesTest {

    @Before
    public void startGame() throws Throwable {
        // Without App-Arguments the game opens on the cover, so every test starts there once the
        // cover is loaded.
        Emulator.start(null);
        await("cover.txt", "template", null);
    }

    @After
    public void stopGame() throws Exception {
        Emulator.stop();
    }

    @Test
    public void eachLinkOfTheCoverOpensItsPageAndBackLeadsHome() throws Throwable {
        // Each pair is a link of the cover and the template it opens. Every one of these pages,
        // back.txt included, leads to the cover again through its own lnkBack.
        String[][] links = { { "lnkPlay", "VehicleMenu.txt" }, { "lnkPlayer", "PlayerMenu.txt" },
                { "lnkScores", "scoreboard.txt" }, { "lnkSettings", "gsetting.txt" },
                { "lnkIntro", "intro.txt" }, { "lnkBack", "back.txt" } };
        for (int i = 0; i < links.length; i++) {
            go(links[i][0], links[i][1]);
            go("lnkBack", "cover.txt");
        }
        // by keys: the focus starts on Play, DOWN moves it to Player, FIRE follows the link
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        await("PlayerMenu.txt", "template", null);
        // Montreal is track 0 and shows "locked": the trial starts no track but Vancouver.
        await("0 Montreal /scenes/Montreal.gif locked", "track", null);
        await("0 Cheetah /vehicle/Cheetah.gif", "vehicle", null);
        go("lnkBack", "cover.txt");
        // the scoreboard names the current track over its table
        go("lnkScores", "scoreboard.txt");
        await("Montreal", "text", "sptScoreTitle");
    }

    @Test
    public void theChangeButtonsStepTrackAndVehicleRoundBothWaysAndOnlyVancouverStartsInTheTrial() throws Throwable {
        go("lnkPlay", "VehicleMenu.txt");
        await("0 Montreal /scenes/Montreal.gif locked", "track", null);
        // Up steps the track number back and wraps from 0 to 2. Down steps it on and wraps from 2
        // to 0, so the round here is 0, 1, 2.
        tap("btnChangeTrackUp");
        await("2 Vancouver /scenes/Vancouver.gif open", "track", null);
        tap("btnChangeTrackDown");
        await("0 Montreal /scenes/Montreal.gif locked", "track", null);
        tap("btnChangeTrackDown");
        await("1 Toronto /scenes/Toronto.gif locked", "track", null);

        // The vehicles wrap the same way: Up from 0 gives 7, and Down from 7 gives 0 again.
        tap("btnChangeVehicleUp");
        await("7 Thunder /vehicle/Thunder.gif", "vehicle", null);
        tap("btnChangeVehicleDown");
        await("0 Cheetah /vehicle/Cheetah.gif", "vehicle", null);
        // the tap left the focus on ">": FIRE steps on
        Emulator.key(Emulator.FIRE);
        await("1 Goshawk /vehicle/Goshawk.gif", "vehicle", null);
    }

    @Test
    public void theNameTypedOnTheKeyboardAndTheSelectionsAreKeptOnReturnAndAfterARestart() throws Throwable {
        go("lnkPlay", "VehicleMenu.txt");
        tap("txtPlayerName");
        await("true", "padOpen", null);
        tap("btnClear_INPUTPAD");
        // letters from the keyboard, lower case as a PC keyboard sends them, and a key of the pad itself
        Emulator.key('a');
        Emulator.key('c');
        Emulator.key('e');
        tap("key_2_INPUTPAD");
        // The edit box collects the keyboard letters and the pad key in the order they came.
        await("ace3", "text", "btnEditbox_INPUTPAD");
        tap("btnOk_INPUTPAD");
        await("false", "padOpen", null);
        await("ace3", "text", "txtPlayerName");
        // an empty name is refused (allowEmpty:FALSE): the last one stays
        tap("txtPlayerName");
        await("true", "padOpen", null);
        tap("btnClear_INPUTPAD");
        tap("btnOk_INPUTPAD");
        await("false", "padOpen", null);
        // The expected name is the old one, so there is no change to wait for. The value is read
        // once, after the pad has closed.
        assertEquals("ace3", Emulator.call(this, "text", "txtPlayerName"));

        tap("btnChangeTrackUp");
        tap("btnChangeVehicleUp");
        await("7 Thunder /vehicle/Thunder.gif", "vehicle", null);
        go("lnkBack", "cover.txt");
        go("lnkPlay", "VehicleMenu.txt");
        assertKept();
        // A restart must bring back the name, track and vehicle, not just a return from the cover.
        Emulator.restart();
        await("cover.txt", "template", null);
        go("lnkPlay", "VehicleMenu.txt");
        assertKept();
    }

    private void assertKept() throws Throwable {
        await("ace3", "text", "txtPlayerName");
        await("2 Vancouver /scenes/Vancouver.gif open", "track", null);
        await("7 Thunder /vehicle/Thunder.gif", "vehicle", null);
    }

    @Test
    public void theSoundSettingIsAppliedOnLeavingAndReadAgainAtTheNextStart() throws Throwable {
        await("true", "sound", null);
        go("lnkSettings", "gsetting.txt");
        tap("chkSoundOff");
        // "0 1" means On is unchecked and Off is checked.
        await("0 1", "status", "chkSoundOn chkSoundOff");
        // Ticking the box alone does not switch the sound. The setting takes effect only when the
        // page is left.
        assertEquals("true", Emulator.call(this, "sound", null));
        go("lnkBack", "cover.txt");
        await("false", "sound", null);

        Emulator.restart();
        await("cover.txt", "template", null);
        await("false", "sound", null);
        go("lnkSettings", "gsetting.txt");
        await("0 1", "status", "chkSoundOn chkSoundOff");
        // and back on, by keys: UP moves the focus from Off to On, FIRE checks it
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        await("1 0", "status", "chkSoundOn chkSoundOff");
        go("lnkBack", "cover.txt");
        await("true", "sound", null);
    }

    @Test
    public void theIntroMoviesFollowEachOther() throws Throwable {
        go("lnkIntro", "intro.txt");
        await("/gui/movie0.gif", "movie", null);
        await("/gui/movie1.gif", "movie", null);
        await("/gui/movie2.gif", "movie", null);
        // After the third movie the page starts again at movie0.
        await("/gui/movie0.gif", "movie", null);
    }

    // ---- sent from the test, as the host sends it

    /** Taps the middle of the named sprite. */
    private void tap(String sprite) throws Throwable {
        // The point is worked out inside the game, then clicked as the host would click it.
        int[] p = (int[]) Emulator.call(this, "centre", sprite);
        Emulator.click(p[0], p[1]);
        // the event thread handles the tap before the next one is sent
        Thread.sleep(150);
    }

    /** Taps a link and waits until its page is loaded and shown. */
    private void go(String link, String template) throws Throwable {
        tap(link);
        await(template, "template", null);
    }

    /** Waits until the game's method gives the expected value. */
    private void await(String expected, String method, String argument) throws Throwable {
        // This allows ten seconds. On timeout, assertEquals fails and reports the expected value
        // against the last value read.
        long end = System.currentTimeMillis() + 10000;
        Object value;
        while (!expected.equals(value = Emulator.call(this, method, argument))) {
            if (System.currentTimeMillis() > end) {
                assertEquals(expected, value);
            }
            Thread.sleep(20);
        }
        // Only a page load needs the extra wait. Other values are read as soon as they match.
        if (method.equals("template")) {
            // the load ends by dropping the events queued during it
            Thread.sleep(300);
        }
    }

    // ---- read inside the game

    static GenericApp app() {
        return (GenericApp) Application.instance;
    }

    static GamePage page() {
        return app().page;
    }

    public String template(String unused) {
        // This is null while no page is set, so await keeps polling instead of failing.
        return page() == null ? null : page().getTemplateName();
    }

    public String text(String sprite) {
        Entity e = page().findSprite(sprite);
        return e == null ? null : e.getText().toString();
    }

    /** The screen point in the middle of the sprite. */
    public int[] centre(String sprite) {
        Entity e = page().findSprite(sprite);
        Button scene = (Button) e.owner;
        // The screen point is the sum of the desktop, page, scene (the sprite's owner) and sprite
        // offsets, plus half the sprite's size. A sprite 40 wide at posX 10 gives 30 beyond the
        // scene's offset.
        return new int[] { Desktop.offsetX + page().screenX + scene.offsetX + e.posX + e.width / 2,
                Desktop.offsetY + page().screenY + scene.offsetY + e.posY + e.height / 2 };
    }

    /** Track number, name and preview, and whether the trial lets it start (btnStartGame shown, no blinker). */
    public String track(String unused) {
        boolean start = page().findSprite("btnStartGame").visible;
        boolean unavailable = page().findSprite("sptUnavailable").visible;
        // A mixed state (start shown with the blinker, or neither) gives no suffix, so no await
        // for "open" or "locked" can pass on it.
        return app().trackNo + " " + text("txtTrackName") + " " + page().findSprite("sptTrackPreview").image.resource
                + (start && !unavailable ? " open" : !start && unavailable ? " locked" : "");
    }

    public String vehicle(String unused) {
        return app().vehicleNo + " " + text("txtVehicleName") + " "
                + page().findSprite("sptVehiclePreview").image.resource;
    }

    public String padOpen(String unused) {
        Entity ok = page().findSprite("btnOk_INPUTPAD");
        // The pad counts as open when the owner scene of its OK button is visible. A page without
        // the pad gives "false".
        return String.valueOf(ok != null && ((Button) ok.owner).visible);
    }

    /** The status of each named sprite, e.g. "1 0" for two checkboxes. */
    public String status(String sprites) {
        // This expects exactly two names split by the first blank. Any further blank stays part of
        // the second name.
        int blank = sprites.indexOf(' ');
        return page().findSprite(sprites.substring(0, blank)).status + " "
                + page().findSprite(sprites.substring(blank + 1)).status;
    }

    /** Whether sounds play (the switch the setting turns). */
    public String sound(String unused) throws Exception {
        // The field is read by reflection because it is not accessible here. It is static, so no
        // instance is passed.
        Field f = Class.forName("unnamed.AudioPlayer").getDeclaredField("enabled");
        f.setAccessible(true);
        return String.valueOf(f.getBoolean(null));
    }

    public String movie(String unused) {
        Entity e = page().findSprite("sptMovie");
        // read while the event thread may be swapping the movies
        Object movie = e == null || e.image == null ? null : e.image.resource;
        return movie == null ? null : movie.toString();
    }
}
