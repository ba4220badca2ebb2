/*
 * Drives the game's MIDlet through pause, resume, screen turns, replayed sounds and exit, and
 * checks each effect from inside the game. Each test starts the emulator, optionally with a
 * start-up action, then alternates host-side calls (pauseApp, startApp, destroyApp, keys, clicks)
 * with Emulator.run or Emulator.call of a public method of this class, which runs in the game and
 * reads its page, music and key state through the static helpers at the end. The static width and
 * height are set by musicPlays and must be set before sameOrientation or turned runs.
 */
package com.dorrenix.snowrallycitystagejava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.snowrallycommon.GamePage;
import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.AudioPlayer;
import unnamed.Entity;

/**
 * Pause, resume, the orientation pause and exit, as the host drives the MIDlet and as the player leaves
 * it. The host's calls are made here; what the game did is checked inside it (Emulator.run).
 */
public class LifeCycleTest {

    @After
    public void stopGame() throws Exception {
        // Each test calls Emulator.start itself, so stopping after each one gives the next a new
        // MIDlet.
        Emulator.stop();
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess();
    }

    @Test
    public void aPauseStopsTheEventThreadAndTheSoundAndAResumeBringsThemBack() throws Throwable {
        Emulator.start("Action=gotoPage,templateName=back.txt");
        Emulator.run(this, "musicPlays");
        // The pause comes straight from the host side through MIDletAccess, as a device would send
        // it, not through any page of the game.
        host().pauseApp();
        // a key pressed while paused waits in the queue until the event thread runs again
        Emulator.key('#');
        // The wait gives a wrongly running event thread time to handle the key, so that keyCode 0
        // in musicAndKeysWait shows the key was held, not merely late.
        Thread.sleep(300);
        Emulator.run(this, "musicAndKeysWait");
        host().startApp();
        Emulator.run(this, "musicAndKeysGoOn");
    }

    public void musicPlays() throws Exception {
        waitForPage("back.txt");
        // Kept so that sameOrientation can resend the starting size and turned can send it
        // swapped.
        width = Application.width;
        height = Application.height;
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return music().isPlaying();
            }
        });
    }

    public void musicAndKeysWait() {
        assertFalse(music().isPlaying());
        assertEquals(0, page().keyCode);
    }

    public void musicAndKeysGoOn() throws Exception {
        assertTrue(music().isPlaying());
        waitForKey('#');
    }

    @Test
    public void turningTheScreenPausesTheGameUntilItIsTurnedBack() throws Throwable {
        Emulator.start("Action=gotoPage,templateName=back.txt");
        Emulator.run(this, "musicPlays");
        // a size change that keeps the orientation does not pause
        Emulator.run(this, "sameOrientation");
        // Handling '#' first leaves keyCode at a known value, so keyCode still '#' after the turn
        // shows that the '*' sent during it was held.
        Emulator.key('#');
        Emulator.run(this, "keyHashHandled");
        // Swapping width and height changes the orientation, which is what pauses the game.
        Emulator.run(this, "turned");
        Emulator.key('*');
        Thread.sleep(300);
        Emulator.run(this, "musicAndKeysPaused");
        // Resending the starting size turns the screen back; the held '*' then reaches the page,
        // which musicAndKeysGoOnAfterTurn waits for.
        Emulator.run(this, "sameOrientation");
        Emulator.key('*');
        Emulator.run(this, "musicAndKeysGoOnAfterTurn");
    }

    public void sameOrientation() throws Exception {
        sizeChanged(width, height);
    }

    public void turned() throws Exception {
        sizeChanged(height, width);
    }

    public void keyHashHandled() throws Exception {
        waitForKey('#');
    }

    public void musicAndKeysPaused() {
        assertFalse(music().isPlaying());
        assertEquals('#', page().keyCode);
    }

    public void musicAndKeysGoOnAfterTurn() throws Exception {
        assertTrue(music().isPlaying());
        waitForKey('*');
    }

    @Test
    public void aSoundThatIsNotPreloadedKeepsItsOnePlayerWhilePlayedAgainAndKeepsLooping() throws Throwable {
        Emulator.start(null);
        Emulator.run(this, "soundsNotPreloaded");
    }

    public void soundsNotPreloaded() throws Exception {
        AudioPlayer once = new AudioPlayer("/gui/brake.wav", false);
        once.play();
        // The private player field is read by reflection so that its identity can be compared
        // between the two plays.
        Object first = player(once);
        once.play();
        assertSame(first, player(once));
        once.dispose();

        AudioPlayer looped = new AudioPlayer("/gui/brake.wav", false);
        looped.loop();
        // a device posts the end of the media at each pass of a loop
        looped.playerUpdate((Player) player(looped), PlayerListener.END_OF_MEDIA, null);
        assertTrue(looped.isPlaying());
        looped.dispose();
    }

    static Object player(AudioPlayer sound) throws Exception {
        Field f = AudioPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return f.get(sound);
    }

    @Test
    public void theCoversExitButtonEndsTheMidletAndItsThreads() throws Throwable {
        Emulator.start(null);
        // exitButton runs inside the game and its int array comes back here; the null becomes its
        // unused argument.
        int[] xy = (int[]) Emulator.call(this, "exitButton", null);
        Emulator.click(xy[0], xy[1]);
        Emulator.run(this, "gameThreadsEnd");
    }

    public int[] exitButton(String unused) throws Exception {
        waitForPage("cover.txt");
        Entity e = page().findSprite("btnExit");
        unnamed.Button scene = (unnamed.Button) e.owner;
        // Screen point of the button's middle: desktop offset, page screen position, owning
        // scene's offset, sprite position, plus half the sprite's size; with every offset 0, posX
        // 10 and width 20 this gives x 20.
        return new int[] { Desktop.offsetX + page().screenX + scene.offsetX + e.posX + e.width / 2,
                Desktop.offsetY + page().screenY + scene.offsetY + e.posY + e.height / 2 };
    }

    @Test
    public void theHostsDestroyEndsThePausedMidletAndItsThreads() throws Throwable {
        Emulator.start(null);
        Emulator.run(this, "cover");
        host().pauseApp();
        host().destroyApp(true);
        Emulator.run(this, "gameThreadsEnd");
    }

    public void cover() throws Exception {
        waitForPage("cover.txt");
    }

    @Test
    public void aDestroyWhileTheMidletStartsEndsItsThreadsToo() throws Throwable {
        Emulator.start(null);
        // No wait for the cover here, so the destroy can arrive while the start-up thread is still
        // running.
        host().destroyApp(true);
        Emulator.run(this, "gameThreadsEnd");
    }

    /** Every thread of the game (its event thread, its start-up thread) ends. */
    public void gameThreadsEnd() throws Exception {
        // Eight spare slots leave room for threads started between activeCount and enumerate,
        // since enumerate drops any that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            // A thread counts as the game's only when its class comes from the game's class
            // loader; JUnit's and the emulator's own threads are skipped.
            if (threads[i].getClass().getClassLoader() == Application.class.getClassLoader()) {
                // The join waits up to five seconds, so a thread that is just ending does not fail
                // the check.
                threads[i].join(5000);
                assertFalse(threads[i].getClass().getName() + " still runs", threads[i].isAlive());
            }
        }
    }

    // ---- inside the game

    /** The screen's size at the start. */
    static int width, height;

    static GamePage page() {
        return ((GenericApp) Application.instance).page;
    }

    static AudioPlayer music() {
        return page().getSound("titleMusic");
    }

    static void waitUntil(Emulator.Condition c) throws Exception {
        // Ten seconds covers page loads and the music starting before the wait gives up.
        Emulator.waitFor(c, 10000);
    }

    static void waitForPage(final String template) throws Exception {
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return page() != null && template.equals(page().getTemplateName());
            }
        });
        // the load ends by dropping the events queued during it
        Thread.sleep(300);
    }

    static void waitForKey(final int key) throws Exception {
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return page().keyCode == key;
            }
        });
    }

    /** Tells the desktop the screen's new size, as the host does when the screen turns. */
    static void sizeChanged(int width, int height) throws Exception {
        // sizeChanged is not public, so it is reached by reflection and invoked on the running
        // desktop as the host would call it.
        Method m = Desktop.class.getDeclaredMethod("sizeChanged", new Class[] { int.class, int.class });
        m.setAccessible(true);
        m.invoke(Application.desktop, new Object[] { new Integer(width), new Integer(height) });
    }
}
