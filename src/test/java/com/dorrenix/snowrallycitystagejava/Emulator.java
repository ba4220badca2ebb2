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

    /** Starts a fresh game with the given App-Arguments (null for none). */
    static void start(String appArguments) throws Exception {
        stop();
        File jad = File.createTempFile("SnowRallyCityStage", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Snow Rally City Stage,,com.dorrenix.snowrallycitystagejava.App\n"
                + "MIDlet-Name: Snow Rally City Stage\nMIDlet-Version: 1.2\nMIDlet-Vendor: Dorrenix\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        if (appArguments != null) {
            out.write("App-Arguments: " + appArguments + "\n");
        }
        out.close();
        Logger.setLocationEnabled(false);
        Headless.main(new String[] { "--rms", "memory", App.class.getName(), "--propertiesjad", jad.getPath() });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Destroys the running game, as the host does on exit. */
    static void stop() throws Exception {
        if (midlet != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            midlet = null;
        }
    }

    /** Runs the public no-argument method of the test object's class inside the running game. */
    static void run(Object test, String method) throws Throwable {
        Class c = midlet.getClass().getClassLoader().loadClass(test.getClass().getName());
        try {
            c.getMethod(method).invoke(c.newInstance());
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
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean met() throws Exception;
    }
}
