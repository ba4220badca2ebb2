package com.dorrenix.snowrallycitystagejava;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs the game in MicroEmulator's headless host inside the test JVM, as the README starts it, and runs
 * test bodies in the MIDlet's own class loader so that they see the running game's state.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static MIDlet midlet;

    private static String arguments;

    /** The host keeps its record stores under user.home; the tests keep theirs apart. */
    private static final File HOME = System.getProperty("snowrally.test.home") != null
            ? new File(System.getProperty("snowrally.test.home"))
            : new File(System.getProperty("java.io.tmpdir"), "snowrally-test-" + System.currentTimeMillis());

    static {
        // Test bodies run by run() load this class again in the game's class loader: keep one home.
        System.setProperty("snowrally.test.home", HOME.getPath());
        // This is set before any launch, so the host puts its record stores under HOME.
        System.setProperty("user.home", HOME.getPath());
    }

    /** Starts a fresh game, with no saved records, with the given App-Arguments (null for none). */
    static void start(String appArguments) throws Exception {
        // Only one game runs at a time; deleting HOME drops the records of earlier tests.
        stop();
        delete(HOME);
        arguments = appArguments;
        launch();
    }

    /** Ends the game and starts it again, keeping what it saved. */
    static void restart() throws Exception {
        stop();
        launch();
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    private static void launch() throws Exception {
        String appArguments = arguments;
        // A new JAD is written on every launch; restart reuses the arguments kept by the last
        // start.
        File jad = File.createTempFile("SnowRallyCityStage", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Snow Rally City Stage,,com.dorrenix.snowrallycitystagejava.App\n"
                + "MIDlet-Name: Snow Rally City Stage\nMIDlet-Version: 1.2\nMIDlet-Vendor: Dorrenix\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        // With null the App-Arguments line is left out, so the game sees no arguments.
        if (appArguments != null) {
            out.write("App-Arguments: " + appArguments + "\n");
        }
        out.close();
        Logger.setLocationEnabled(false);
        // "--rms file" keeps record stores as files, which is what delete(HOME) clears and what
        // restart keeps.
        Headless.main(new String[] { "--rms", "file", App.class.getName(), "--propertiesjad", jad.getPath() });
        // run() and call() load the test classes through this MIDlet's class loader.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Destroys the running game, as the host does on exit. */
    static void stop() throws Exception {
        // a game that has ended itself (its exit button) has no context left to destroy
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            // With true the MIDlet may not refuse to be destroyed.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        // Cleared so that a second stop(), as start() makes after @After, does nothing.
        midlet = null;
    }

    /** Runs the public no-argument method of the test object's class inside the running game. */
    static void run(Object test, String method) throws Throwable {
        // Loaded again in the game's loader, the class sees the game's statics; a fresh instance
        // is made for each call, so fields do not carry over between calls.
        Class c = midlet.getClass().getClassLoader().loadClass(test.getClass().getName());
        try {
            c.getMethod(method).invoke(c.newInstance());
        } catch (InvocationTargetException e) {
            // Rethrows the body's own exception, so assertion failures show as themselves.
            throw e.getCause();
        }
    }

    /**
     * Runs the public one-String-argument method of the test object's class inside the running game and returns
     * its result (use JDK types, e.g. String or int[], as the game's classes are not the test's).
     */
    static Object call(Object test, String method, String argument) throws Throwable {
        Class c = midlet.getClass().getClassLoader().loadClass(test.getClass().getName());
        try {
            return c.getMethod(method, String.class).invoke(c.newInstance(), argument);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Presses and releases a key, as the host delivers it. */
    static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Taps the screen at the given point, as the host delivers it. */
    static void click(int x, int y) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
    }

    /** Waits for the event thread to handle what was sent, up to the given time. */
    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that is already met returns at
        // once.
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes a timeout fail the test like an assert.
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean met() throws Exception;
    }
}
