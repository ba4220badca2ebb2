/*
 * Acts as the MIDlet base for a full-screen Desktop and holds all shared runtime state in static
 * fields. The constructor picks a platform code from the lowercased "microedition.platform"
 * property. The first startApp sizes the block heaps, derives orientation, aspect and layout size,
 * and then hands off to onCreate. A later startApp starts or resumes the EventThread, which
 * pauseApp, resumeApp and destroyApp control. ArrayBuffer storage is served from per-index
 * BlockHeaps where one exists, or from plain arrays. A single pending task slot is filled by
 * callSerially and drained by runScheduledTask.
 */
package com.dorrenix.minifc.miniawt;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Accelerometer;
import unnamed.ArrayBuffer;
import unnamed.Bitmap;
import unnamed.BlockHeap;
import unnamed.CharBuffer;
import unnamed.SoundRegistry;
import unnamed.MathUtils;
import unnamed.ObjectList;
import unnamed.PersistentProperties;
import unnamed.StringUtil;
import unnamed.TextScrambler;

public class Application extends MIDlet {
    public static boolean userInputEnabled = true;

    public static boolean restartable;
    public static Application instance;
    public static boolean initialized;
    public static int width;
    public static int height;
    public static int realWidth;
    public static int realHeight;
    public static Desktop desktop;
    public static int powerSavingLevel;
    public static SoundRegistry speaker;
    public static PersistentProperties languageTable;
    public static SizeCache sizeCache;
    public static Accelerometer accelerometer;
    public static boolean _pausedInBackground;
    public static boolean _isExiting;
    public static String _executionContext;
    static boolean paused;
    static int lastWidth;
    static int lastHeight;
    static EventQueue eventQueue;
    static BlockHeap[] heaps;
    /**
     * Holds one task only: each callSerially call replaces whatever was pending, and
     * runScheduledTask is the only place it runs.
     */
    private static Runnable scheduledTask = null;
    private static boolean runOnce = true;
    private static String scheduledTaskContext;
    private static int[] reservedSizes = new int[3];
    private static EventThread eventThread;
    /**
     * Zoom level from the constructor. A negative value becomes 400. Platform code 2 forces it to
     * 0, which sends Bitmap allocations to plain arrays and leaves heap 2 at its base size.
     */
    private static int scale;

    /**
     * Identity pass-throughs: they return their argument unchanged, with no translation.
     */
    public static String _TEXT(String text) {
        return text;
    }

    public static char _TEXT(char character) {
        return character;
    }

    /**
     * Returns the language table entry for key, or defv when there is no table or the entry is
     * empty.
     */
    public static String LT_TEXT(String key, String defv) {
        return getTextFromLT(key, defv);
    }

    public Application() {
        this(-1);
    }

    /**
     * Creates a new instance of <code>Application</code>.
     * @see javax.microedition.midlet.MIDlet
     */
    public Application(int zoomLevel) {
        // instance is published before createApp, so preCreate overrides can already reach it
        // through the static field.
        instance = this;
        heaps = new BlockHeap[6];
        scale = zoomLevel;

        // Only negative values are replaced, so an explicit 0 stays 0.
        if (zoomLevel < 0) {
            scale = 400;
        }

        // The desktop has to exist before createApp, because createApp makes it the current
        // Displayable and switches it to full-screen mode.
        desktop = new Desktop();
        createApp();

        // The size is read after createApp has set full-screen mode, so PlatformInfo records the
        // full-screen size.
        int exWidth = desktop.getWidth();
        int exHeight = desktop.getHeight();

        PlatformInfo.screenWidth = exWidth;
        PlatformInfo.screenHeight = exHeight;
        PlatformInfo.platformName = System.getProperty("microedition.platform");
        PlatformInfo.enabled = true;

        // Lowercasing makes the substring checks below case-insensitive, and a null platform name
        // becomes an empty string that falls through to code 8.
        if (PlatformInfo.platformName != null) {
            PlatformInfo.platformName = PlatformInfo.platformName.toLowerCase();
        }

        String platformName = PlatformInfo.platformName != null ? PlatformInfo.platformName : "";

        // The first match wins, so a name containing both "nokia" and "samsung" gets code 1.
        if (platformName.indexOf("nokia") != -1) {
            PlatformInfo.platform = 1;
        } else if (platformName.indexOf("ericsson") != -1) {
            PlatformInfo.platform = 2;
        } else if (platformName.indexOf("intent") != -1) {
            PlatformInfo.platform = 5;
        } else if (platformName.indexOf("rim") != -1 || platformName.indexOf("blackberry") != -1) {
            PlatformInfo.platform = 4;
        } else if (platformName.indexOf("lg-") != -1) {
            PlatformInfo.platform = 10;
        } else if (platformName.indexOf("gt-") != -1 || platformName.indexOf("sgh-") != -1 || platformName.indexOf("sph-") != -1 || platformName.indexOf("sch-") != -1 || platformName.indexOf("samsung") != -1) {
            PlatformInfo.platform = 11;
        } else if (platformName.indexOf("sunmicrosystems") != -1) {
            PlatformInfo.platform = 7;
        } else {
            PlatformInfo.platform = 8;
        }

        try {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
        } catch (ClassNotFoundException ex) {
        }
    }

    public void update() {
        desktop.repaintAndWait(true);
    }

    public static void clearAllEvents() {
        eventQueue.clear();
    }

    public static void callSerially(Runnable runnable, String title) {
        callSerially(runnable, title, true);
    }

    /**
     * With atOnce true the task is cleared after one run; with false it runs again on every
     * runScheduledTask call until cancelScheduledTask or a new callSerially.
     */
    public static void callSerially(Runnable runnable, String title, boolean atOnce) {
        scheduledTask = runnable;
        runOnce = atOnce;
        scheduledTaskContext = title;
    }

    public static void cancelScheduledTask() {
        scheduledTask = null;
    }

    public static String getScheduledTaskContext() {
        return scheduledTaskContext;
    }

    public final void createApp() {
        preCreate();
        Display.getDisplay(this).setCurrent(desktop);
        desktop.setFullScreenMode(true);
    }

    /**
     * Once the desktop is initialized, a call returns early: the first such call starts the event
     * thread, and every later one resumes it. The setup path below ends by calling startApp again,
     * and it relies on the desktop being initialized by then.
     */
    public final void startApp() {
        _isExiting = false;

        if (desktop.initialized) {
            if (eventThread == null) {
                eventThread = new EventThread();
                eventThread.start();
            } else {
                resumeApp();
            }

            return;
        }

        // getApplicationName returns this value, so it stays null until the first startApp.
        TextScrambler.key = instance.getAppProperty("MIDlet-Name");
        desktop.repaintAndWait(true);
        sizeCache = new SizeCache();
        eventQueue = new EventQueue();
        speaker = new SoundRegistry();

        // Block heaps are built only for platform codes other than 1, 10, 7 and 8; on those
        // platforms every _allocBlock call falls back to plain arrays.
        if (PlatformInfo.platform != 1 && PlatformInfo.platform != 10 && PlatformInfo.platform != 7 && PlatformInfo.platform != 8) {
            // Sizes are in kilobytes per heap index, and a zero entry leaves that slot null.
            int[] heapSize = new int[]{ 16, 0, 64, 0, 32, 0 };

            if (PlatformInfo.platform == 2) {
                scale = 0;
            }

            // Heap 2 grows with zoom and screen width. For example, scale 400 and width 240 give
            // 400*240/176 = 545, so heap 2 gets 64+545 = 609 KB.
            heapSize[2] += scale * desktop.getWidth() / 176;

            for (int i = 0; i < 5; i++) {
                if (heapSize[i] > 0) {
                    // The kilobyte count is turned into bytes by << 10 and then shifted right by
                    // the index's TYPE_SIZES entry. For example, 16 KB gives 16384, and a shift of
                    // 2 turns that into 4096.
                    heaps[i] = new BlockHeap(this, i, heapSize[i] << 10 >> BlockHeap.TYPE_SIZES[i]);
                }
            }
        }

        try {
            int exWidth = desktop.getWidth();
            int exHeight = desktop.getHeight();

            // The real size is set when no size is known yet, or when the display has grown past
            // the stored width or height.
            if (width == 0 || height == 0 || exWidth > width || exHeight > height) {
                Desktop.setRealSize(exWidth, exHeight);
            }

            // orientation: 2 for landscape, 0 for portrait, 1 for square.
            if (Application.width > Application.height) {
                DisplayMetrics.orientation = 2;
            } else if (Application.width < Application.height) {
                DisplayMetrics.orientation = 0;
            } else {
                DisplayMetrics.orientation = 1;
            }

            if (DisplayMetrics.orientation == 1) {
                DisplayMetrics.aspect = 2;
            } else {
                // Orientation comes from Application.width and height, but the aspect ratio uses
                // the PlatformInfo screen size.
                int ratio = 0;
                int x = Math.max(PlatformInfo.screenWidth, PlatformInfo.screenHeight);
                int y = Math.min(PlatformInfo.screenWidth, PlatformInfo.screenHeight);

                // The ratio is long side over short side in ten-thousandths. For example, 400x240
                // gives 16666, which is at least 14999 and so gives aspect 1, while 320x240 gives
                // 13333 and so gives aspect 0.
                ratio = x * 10000 / y;

                if (ratio >= 14999) {
                    DisplayMetrics.aspect = 1;
                } else {
                    DisplayMetrics.aspect = 0;
                }

                // 480x320 gives exactly 15000, which would pass the threshold, so it is forced
                // back to aspect 0.
                if (x == 480 && y == 320) {
                    DisplayMetrics.aspect = 0;
                }
            }

            // A square screen always has aspect 2, so the aspect-1 branch below only sees portrait
            // (240x400) or landscape (400x240).
            if (DisplayMetrics.aspect != 1) {
                if (DisplayMetrics.orientation == 1) {
                    if (PlatformInfo.screenWidth > 280) {
                        DisplayMetrics.layoutWidth = 320;
                        DisplayMetrics.layoutHeight = 320;
                    } else {
                        DisplayMetrics.layoutWidth = 240;
                        DisplayMetrics.layoutHeight = 240;
                    }

                } else if (DisplayMetrics.orientation == 0) {
                    DisplayMetrics.layoutWidth = 240;
                    DisplayMetrics.layoutHeight = 320;
                } else {
                    DisplayMetrics.layoutWidth = 320;
                    DisplayMetrics.layoutHeight = 240;
                }

            } else if (DisplayMetrics.orientation == 0) {
                DisplayMetrics.layoutWidth = 240;
                DisplayMetrics.layoutHeight = 400;
            } else {
                DisplayMetrics.layoutWidth = 400;
                DisplayMetrics.layoutHeight = 240;
            }

            desktop.updateLayout();
            SizeCache.saveSize();
            desktop.repaintAndWait(true);

            // Without graphics, setup is handed to AppStarter. Otherwise onCreate runs here, and
            // the recursive startApp takes the early branch.
            if (desktop.buffer.graphics == null) {
                new AppStarter(this).start();
            } else {
                onCreate();
                startApp();
            }

        } catch (Throwable ex) {
            // Any failure during setup shows the error screen and ends the MIDlet; the lines after
            // the try still run once handleFatalError returns.
            handleFatalError(ex);
        }

        lastWidth = Application.width;
        lastHeight = Application.height;
        initialized = true;
    }

    public final void pauseApp() {
        // The guard makes pausing idempotent and ignores pause requests that arrive before the
        // event thread exists.
        if (!desktop.initialized || eventThread == null || _pausedInBackground) {
            return;
        }

        _pausedInBackground = true;
        eventThread.pause();
        speaker.pause();
        desktop.notifyWindows(false);
    }

    public final void resumeApp() {
        // Resume only undoes a pause that actually happened, and it restores in the reverse order
        // of pauseApp.
        if (!desktop.initialized || !_pausedInBackground) {
            return;
        }

        desktop.notifyWindows(true);
        speaker.resume();
        eventThread.unpause();
        _pausedInBackground = false;
    }

    public final void destroyApp(boolean unconditionalExit) {
        // _isExiting is set first. pauseApp then stops the thread and the sound unless already
        // paused, and only after that is onTerminate called.
        _isExiting = true;
        pauseApp();
        speaker.stop();
        onTerminate();
        // The event thread then leaves its loop, and a wait for a paint that will not come ends.
        if (eventThread != null) eventThread.quit();
        // Wakes every thread blocked in wait() on the desktop monitor.
        synchronized (desktop) {desktop.notifyAll();}
        instance.notifyDestroyed();
    }

    public void preCreate() {
    }

    public void onCreate() {
    }

    public void onTerminate() {
    }

    public static void exit() {
        instance.destroyApp(true);
    }

    public static final String getApplicationName() {
        return TextScrambler.key;
    }

    public static final String getResourcePath() {
        return "/";
    }

    public static final void resourceNotFoundException(String name) {
        String message = "Error: Can not find resource: '" + name + "'";
        // No exception propagates: throwException prints a stack trace and returns to the caller.
        throwException(message);
    }

    public static final String getCommandLine() {
        return getCommandLineArguments();
    }

    public static final String getCommandLineArguments() {
        return instance.getAppProperty("App-Arguments");
    }

    public static final void print(String object) {
        System.out.print(object);
    }

    public static final void println(String object) {
        System.out.println(object);
    }

    public static final void eventLog(String object) {
    }

    public static boolean isConsoleAvailable() {
        return false;
    }

    private static void handleFatalError(Throwable lastError) {
        // Clearing initialized and setting fatalError before the repaint means the next paint runs
        // with the error recorded and no buffer.
        desktop.initialized = false;
        Desktop.fatalError = lastError;
        if (desktop.buffer != null) desktop.buffer.dispose();
        desktop.buffer = null;
        desktop.repaintAndWait(true);
        lastError.printStackTrace();

        // Keep the error screen visible for four seconds before exiting
        long startTimeStamp = System.currentTimeMillis();

        // The loop spins on the calling thread for 4000 ms, and destroyApp is called only
        // afterwards.
        for (long currentTimeStamp = System.currentTimeMillis(); currentTimeStamp - startTimeStamp < 4000L; currentTimeStamp = System.currentTimeMillis()) {
        }

        instance.destroyApp(true);
    }

    public static void _clearXBuffer() {
        // Only heap indexes 0 to 4 are compacted; null slots are skipped.
        for (int i = 0; i < 5; i++) {
            BlockHeap heap = heaps[i];

            if (heap != null) {
                heap.compact();
            }
        }
    }

    /**
     * A buffer goes to the heap for its index unless that heap is missing, it is an ObjectList
     * whose label contains "XBufHeap.", or it is a Bitmap while scale is 0. In those cases it gets
     * a fresh array from BlockHeap.createArray.
     */
    public static void _allocBlock(ArrayBuffer buffer, int accuracyOrTotal, boolean retain) {
        int heapIndex = buffer.getIndex();
        boolean success = heaps[heapIndex] != null;

        if (buffer instanceof ObjectList) {
            String label = ((ObjectList) buffer).label;

            if (label != null && label.indexOf("XBufHeap.") != -1) {
                success = false;
            }
        } else if (buffer instanceof Bitmap) {
            if (scale == 0) {
                success = false;
            }
        }

        if (success) {
            heaps[heapIndex].allocate(buffer, accuracyOrTotal, retain);
        } else {
            Object payload = BlockHeap.createArray(heapIndex, accuracyOrTotal);

            // With retain, min(new size, old length) elements are copied from the old offset.
            // Growing from 10 to 20 copies 10, and shrinking to 4 copies 4.
            if (retain) {
                int start = buffer.getArrayOffset();
                int length = buffer.getLength();
                System.arraycopy(buffer.getPayload(), start, payload, 0, Math.min(accuracyOrTotal, length));
            }

            // The fallback array is owned by this buffer alone, so its offset resets to 0 and its
            // length equals the requested size.
            buffer.setArrayOffset(0);
            buffer.setLength(accuracyOrTotal);
            buffer.setPayload(payload);
        }
    }

    public static void _freeBlock(ArrayBuffer buffer) {
        int heapIndex = buffer.getIndex();

        if (heaps[heapIndex] != null) {
            Object payload = buffer.getPayload();

            // Release happens only when the payload is the heap's shared data array. Fallback
            // arrays from _allocBlock are left to the garbage collector.
            if (payload == heaps[heapIndex].data) {
                heaps[heapIndex].release(buffer);
            }
        }
    }

    public static void setLanguageTable(String bundleLocation, String resourcePath) {
        // Nothing changes when the resource is missing, so an existing table stays loaded. A
        // present resource clears and reuses the current table.
        if (checkResourceExistence(bundleLocation, resourcePath)) {
            if (languageTable != null) {
                languageTable.clear();
            } else {
                languageTable = new PersistentProperties();
            }

            languageTable.load(bundleLocation, resourcePath, (ObjectList) null);
        }
    }

    public static String getTextFromLT(String key, String defv) {
        if (languageTable == null) {
            return defv;
        }

        // The temporary CharBuffers are released only after toString, because the lookup may
        // return char_defv itself.
        CharBuffer char_key = CharBuffer.of(key);
        CharBuffer char_defv = CharBuffer.of(defv);
        String returns = getTextFromLT(char_key, char_defv).toString();

        char_key.release();
        char_defv.release();
        return returns;
    }

    public static CharBuffer getTextFromLT(CharBuffer key, CharBuffer defv) {
        if (languageTable == null) {
            return defv;
        }

        CharBuffer returns = (CharBuffer) languageTable.get(key);

        // An empty translation counts as missing, so the default is returned.
        if (returns != null && returns.length() != 0) {
            return returns;
        }

        return defv;
    }

    public static void openAccelerometer() {
        accelerometer = new Accelerometer();
    }

    public static void closeAccelerometer() {
        if (accelerometer != null) {
            accelerometer = null;
        }
    }

    public static void printStackTrace() {
        try {
            throw new Exception();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void throwException(String message) {
        try {
            throw new Exception(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void gc() {
        System.gc();
    }

    public static int getTotalMemory() {
        // Byte counts are cast to int and then shifted right by 10, giving kilobytes.
        int totalMemory = (int) Runtime.getRuntime().totalMemory();
        return totalMemory >> 10;
    }

    public static int getFreeMemory() {
        int freeMemory = (int) Runtime.getRuntime().freeMemory();
        return freeMemory >> 10;
    }

    public static int getUsedMemory() {
        Runtime engine = Runtime.getRuntime();
        // Used memory is total minus free in bytes, converted to kilobytes.
        int used = (int) engine.totalMemory() - (int) engine.freeMemory();
        return used >> 10;
    }

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
        }
    }

    public static InputStream getResourceAsStream(String name) {
        // A leading slash is added because getResourceAsStream resolves names without one relative
        // to the package of the class it is called on.
        if (name.charAt(0) != '/') {
            name = '/' + name;
        }

        Class base = Thread.currentThread().getClass();
        return base.getResourceAsStream(name);
    }

    public static boolean checkResourceExistence(String resourcePath, String basename) {
        String filename = StringUtil.normalizePath(resourcePath, basename);
        return checkResourceExistence(filename);
    }

    public static boolean checkResourceExistence(String path) {
        // Existence is tested by opening the stream and closing it at once; a failed close is
        // printed but still counts as found.
        InputStream inStream = getResourceAsStream(path);

        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return true;
        }

        return false;
    }

    public static void restart(String jadPath) {
    }

    public static void shellExecute(String method, String name) {
    }

    public static void shellExecute(String method, String name, String parameter) {
    }

    static void throttle() {
        // While backgrounded, paused or without an active window, the loop sleeps 50 ms and skips
        // painting.
        if (_pausedInBackground || paused || !desktop.hasActiveWindow()) {
            long wakeTimeStamp = 50L;

            try {
                Thread.sleep(wakeTimeStamp);
            } catch (InterruptedException ex) {
            }

            return;
        }

        desktop.repaintAndWait(false);
        // The delay is 1 + 10 * level, with the level clamped to 0..100. Level 0 gives 1 ms, 5
        // gives 51 ms, and 200 gives 1001 ms.
        long wakeTimeStamp = 1 + 10 * MathUtils.clamp(powerSavingLevel, 0, 100);

        try {
            Thread.sleep(wakeTimeStamp);
        } catch (InterruptedException ex) {
        }
    }

    static void runScheduledTask() {
        if (scheduledTask != null) {
            // The task runs on the caller's thread. If it throws, the slot is not cleared, even
            // when runOnce is set.
            scheduledTask.run();

            if (runOnce) {
                scheduledTask = null;
            }
        }
    }

    static void reportError(Throwable lastError) {
        handleFatalError(lastError);
    }
}
