/*
 * Fits a reference layout to the screen with a 16.16 scale and centring offsets, turns platform
 * key and pointer callbacks into packed events on the application queue, and paints the listed
 * windows. updateLayout must run before most of the rest: until it sets initialized, input is
 * dropped and paint shows a splash or a fatal error. The dispatch methods remove the centring
 * offsets, let the touch pad claim pointer events first, and route input only to the focused
 * window. repaintAndWait and paint hand off through this object's monitor.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Bitmap;
import unnamed.IntBuffer;
import unnamed.MathUtils;
import unnamed.ObjectList;

/**
 * The context for GUI events dispatching and drawing Windows.
 */
public final class Desktop extends Canvas {
    /**
     * Refreshed from isDoubleBuffered() each time updateLayout runs.
     */
    public static boolean doubleBuffered;

    /** Whether the scaled area fills the whole screen, with no letterbox bars. */
    public static boolean fullScreen;

    /** The back buffer for the whole GUI. */
    public Bitmap buffer;

    /** Windows collection. */
    private ObjectList windows = new ObjectList(4, 50, "Desktop.windows");

    /** Current active Window. */
    private Window focusedWindow = null;

    /** Default background color. */
    private int backgroundColor = -1;

    private static int instanceCount = 0;
    private int lastIndex = 0;
    /**
     * Left and top of the scaled area on the screen, set by updateLayout: paint translates by them
     * and dispatchPointer subtracts them from raw pointer coordinates.
     */
    public static int offsetX;
    public static int offsetY;

    public static int scaledWidth;
    public static int scaledHeight;

    /** Scaling factor, 16.16 fixed point. */
    public static int scale;
    /**
     * Integer scale rounded down, then raised by one when the fraction exceeds a quarter: scale
     * 87381 has fraction 21845, and 21845 * 4 > 65536, so scaleCeil is 2.
     */
    public static int scaleCeil;

    /** Default font. */
    public static Font font;

    /** Whether the layout has been set up. */
    boolean initialized;

    /**
     * When set, a paint before layout shows its text instead of the splash screen.
     */
    static Throwable fatalError;

    /**
     * Loaded by the first splash paint and disposed once updateLayout runs, so it exists only
     * before layout.
     */
    private static Bitmap splashImage;

    /**
     * The thread that built the desktop; repaintAndWait never blocks when called from it.
     */
    private Thread ownerThread;
    /**
     * True from a repaintAndWait request until paint finishes; a request arriving meanwhile only
     * sets repaintPending, which makes that paint draw a second time.
     */
    private boolean repainting;
    private boolean repaintPending;
    /**
     * Read by the next paint: when true, every visible window is drawn with drawInactive.
     */
    private boolean suspended;
    private ObjectList filters = new ObjectList(4, 50, "Desktop.filters");
    /**
     * Made by the first initialized paint through createPad and dropped only by clearPad.
     */
    private PadController padController = null;

    public Desktop() {
        ownerThread = Thread.currentThread();
    }

    /**
     * Compute the 16.16 scale, scaled desktop size and centring offsets from the layout and
     * application sizes. For example, layout 320x240 with application 480x320 is wider than the
     * platform ratio, so it fits height: scale = 87381, scaledWidth = scaleUp(320) = 427,
     * scaledHeight = 320.
     */
    final void updateLayout() {
        int phyWidth = DisplayMetrics.layoutWidth;
        int phyHeight = DisplayMetrics.layoutHeight;

        if (phyWidth == Application.width && phyHeight == Application.height) {
            scale = 65536;
            scaledWidth = phyWidth; scaledHeight = phyHeight;
            offsetX = 0; offsetY = 0;
        } else {
            int width = Application.width;
            int height = Application.height;

            // A 1024x768 application, in either orientation, is laid out as 960x720, which keeps
            // the 4:3 ratio.
            if ((width == 1024 && height == 768) || (width == 768 && height == 1024)) {
                if (width > height) {width = 960; height = 720;}
                else {width = 720; height = 960;}
            }

            // The side that is relatively tighter in the application sets the scale, so the scaled
            // layout fits inside the application area.
            int platformRatio = (phyWidth << 16) / phyHeight;
            int applicationRatio = (width << 16) / height;

            if (applicationRatio == platformRatio) {
                scale = (width << 16) / phyWidth;
                scaledWidth = width; scaledHeight = height;
            } else {
                if (applicationRatio > platformRatio) {
                    scale = (height << 16) / phyHeight;
                    scaledWidth = scaleUp(phyWidth);
                    scaledHeight = height;
                } else {
                    scale = (width << 16) / phyWidth;
                    scaledWidth = width;
                    scaledHeight = scaleUp(phyHeight);
                }
            }

            // Centres the scaled area: with a 480-wide screen and scaledWidth 427, offsetX = (480
            // - 427) >> 1 = 26, and fullScreen below is false.
            offsetX = (PlatformInfo.screenWidth - scaledWidth) >> 1;
            offsetY = (PlatformInfo.screenHeight - scaledHeight) >> 1;
        }
        fullScreen = scaledWidth == Application.width && scaledHeight == Application.height;

        scaleCeil = scale >> 16;
        int mod = scale - (scaleCeil << 16);
        if (((mod << 2) > 65536)) scaleCeil++;

        doubleBuffered = isDoubleBuffered();
        // The buffer carries only dimensions, with no pixel array; its graphics field is filled in
        // by each initialized paint.
        buffer = new Bitmap();
        buffer.pixels = null;
        buffer.width = scaledWidth;
        buffer.height = scaledHeight;
        buffer.pixelCount = scaledWidth * scaledHeight;

        // The splash is not drawn once initialized, so its bitmap is released here.
        if (splashImage != null) {splashImage.dispose(); splashImage = null;}

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        initialized = true;
    }

    /**
     * Returns the Graphics stored by the latest initialized paint; it is null before the first
     * one.
     */
    public final Graphics getGraphics() {
        return buffer.graphics;
    }

    public final Graphics getBufferGraphics() {
        return buffer.graphics;
    }

    /** The native window that EGL draws to: the Graphics of the last initialized paint. */
    public final Object getWindowHandle() {
        return buffer.graphics;
    }

    public static int scaleUp(int value) {
        // Rounds to the nearest value by adding half a unit before the shift: with scale 87381,
        // scaleUp(4) = (349524 + 32768) >> 16 = 5.
        return (scale == 65536) ? value : ((value * scale + 32768) >> 16);
    }

    public static int scale(int value) {
        return scaleUp(value);
    }

    /** The power-of-two size nearest to size, as textures are resized to. */
    public static int toTextureSize(int size) {
        return 1 << MathUtils.nearestLog2(size);
    }

    public static int scaleDown(int value) {
        // Truncates instead of rounding: with scale 87381, scaleDown(427) = 27983872 / 87381 =
        // 320.
        return (scale == 65536) ? value : ((value << 16) / scale);
    }

    /**
     * Stores the real screen size and the adjusted application size.
     */
    static void setRealSize(int width, int height) {
        Application.realWidth = width;
        Application.realHeight = height;

        // Heights just short of 320 or 240 count as full: 240x300 becomes 240x320 and 320x230
        // becomes 320x240, while 240x292 stays. The real size above keeps the unadjusted values.
        if ((width == 240 && height < 320 && height > 292)) height = 320;
        else if ((width == 320 && height < 240 && height > 212)) height = 240;

        Application.width = width;
        Application.height = height;
        PlatformInfo.screenWidth = width;
        PlatformInfo.screenHeight = height;
    }

    protected final void sizeChanged(int width, int height) {
        setRealSize(width, height);

        // Before updateLayout, only the size is recorded.
        if (initialized) {
            // paused if the screen orientation was switched
            if (Application.paused = Application.initialized && width != height && Application.lastWidth == height && Application.lastHeight == width) {
                Application.speaker.pause();
                notifyWindows(false);
            } else {
                notifyWindows(true);
                Application.speaker.resume();
            }
        }
    }

    public final void addWindow(Window container, String title) {
        // A duplicate add is ignored, so onOpen runs once per window. onOpen runs after the add,
        // so indexOf and requestRepaint already find the window.
        if (windows.contains(container)) return;
        container.title.setText(title);
        windows.add(container);
        container.onOpen();
    }

    final Window getWindow(int i) {
        return (Window) windows.get(i);
    }

    final int indexOf(Window container) {
        return windows.indexOf(container);
    }

    public final void setFocusedWindow(Window container) {
        // Windows that were never added are ignored, so focus only points at a listed window.
        if (!windows.contains(container)) return;

        focusedWindow = container;
    }

    /**
     * Gives the input focus to a window on the desktop and enables its input again. Whether it is
     * active stays with the caller.
     */
    public final void setCurrent(Window container) {
        // inputEnabled is set even when the window is not listed and focus stays where it was.
        container.inputEnabled = true;
        setFocusedWindow(container);
    }

    /**
     * Releases the pad's held buttons and drops queued input, when a screen is left.
     */
    public final void reset() {
        if (padController != null) padController.setActive(padController.active);
        Application.clearAllEvents();
    }

    /** Queues a key event as if the key had been pressed (1) or released (0). */
    public final void sendKey(int action, int code) {
        Application.eventQueue.push(EventQueue.packEvent(1, action, code));
    }

    // event type 1: key, action 1 = pressed, 0 = released
    protected final void keyPressed(int code) {
        // Input is dropped before updateLayout and while paused, so nothing from an orientation
        // pause reaches windows later.
        if (!initialized || Application.paused) return;

        Application.eventQueue.push(EventQueue.packEvent(1, 1, code));
    }

    protected final void keyReleased(int code) {
        if (!initialized || Application.paused) return;

        Application.eventQueue.push(EventQueue.packEvent(1, 0, code));
    }

    // event type 2: pointer, action 1 = pressed, 0 = released, 3 = dragged
    protected final void pointerPressed(int x, int y) {
        if (!initialized || Application.paused) return;

        // Raw screen x goes in the high 16 bits and y in the low 16 bits; EventThread splits them
        // with >> 16 and & 0xFFFF. For x = 100 and y = 200, the parameter is 0x006400C8.
        Application.eventQueue.push(EventQueue.packEvent(2, 1, (x << 16) | y));
    }

    protected final void pointerReleased(int x, int y) {
        if (!initialized || Application.paused) return;

        Application.eventQueue.push(EventQueue.packEvent(2, 0, (x << 16) | y));
    }

    protected final void pointerDragged(int x, int y) {
        if (!initialized || Application.paused) return;

        Application.eventQueue.push(EventQueue.packEvent(2, 3, (x << 16) | y));
    }

    public final void dispatchKey(int action, int keyCode) {
        // handle focused window
        if (focusedWindow != null && focusedWindow.visible && focusedWindow.inputEnabled) {
            focusedWindow.onKey(action, keyCode);
            // focusedWindow is read again after onKey, so the key listener is the one of whichever
            // window is focused when onKey returns.
            if (focusedWindow != null && focusedWindow.keyListener != null) focusedWindow.keyListener.onKey(action, keyCode);
        }
    }

    public final void dispatchPointer(int action, int x, int y) {
        x = x - offsetX;
        y = y - offsetY;

        // The bounds include scaledWidth and scaledHeight themselves. With offsetX 26, a touch at
        // screen x 20 becomes -6 and is dropped.
        if (x < 0 || x > scaledWidth) return; // ignore miss fire
        if (y < 0 || y > scaledHeight) return; // ignore miss fire

        // the touch pad consumes the event first
        PadController pad = padController;
        if (pad != null && pad.active) {
            // A true result from the pad stops dispatch.
            if (pad.handleTouch(action, x, y)) return;
        }

        // handle focused window
        if (focusedWindow != null && focusedWindow.visible && focusedWindow.inputEnabled) {
            // translate to window coordinates
            x -= focusedWindow.left; y -= focusedWindow.top;
            // Upper bounds are exclusive here: a window at left 10 with width 100 accepts desktop
            // x 10 to 109.
            if (x >= 0 && x < focusedWindow.width && y >= 0 && y < focusedWindow.height) {
                // Order per hit: onPointer, then the selection listener, then onAction with the same
                // action.
                focusedWindow.onPointer(action, x, y);

                if (focusedWindow != null && focusedWindow.selectionListener != null) focusedWindow.selectionListener.onSelect(action);
                if (focusedWindow != null) focusedWindow.onAction(action);
            }
        }
    }

    /**
     * Passes the same flag to setSuspended on every listed window, in the order they were added.
     */
    final void notifyWindows(boolean state) {
        Window win;
        for (int i = 0, len = windows.size; i < len; ++i) {
            win = (Window) windows.get(i);
            win.setSuspended(state);
        }
    }
    
    public final void hideNotify() {
        // Sound follows visibility only on platform 1 and only after layout.
        if (PlatformInfo.platform == 1 && initialized)
            Application.speaker.pause();
    }

    public final void showNotify() {
        if (PlatformInfo.platform == 1 && initialized)
            Application.speaker.resume();
    }

    final boolean hasActiveWindow() {
        for (int i = 0, len = windows.size; i < len; ++i) {
            Window w = (Window) windows.get(i);
            if (w != null && w.visible && w.active) return true;
        }

        return false;
    }

    public final void repaintAndWait(boolean suspended) {
        // The flag is stored even when this call only marks a pending repaint, so the latest
        // caller decides how the next paint draws.
        this.suspended = suspended;
        if (repainting) {
            repaintPending = true;
        } else {
            repainting = true;

            Thread current = Thread.currentThread();
            repaint();

            synchronized (this) {
                // Threads other than the owner block until paint clears repainting and notifies.
                // The check runs under the monitor that paint holds, so a paint that has already
                // finished is seen and no wakeup is missed. An exiting application skips the wait.
                if (current != ownerThread) {
                    // wait until paint has run
                    if (repainting && !Application._isExiting) {
                        try {
                            wait();
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        synchronized (this) {
            // Runs under the monitor that repaintAndWait waits on; a repaint requested during this
            // paint is drawn once more before a waiter is woken.
            paintDesktop(g);

            repainting = false;
            if (repaintPending) {
                repaintPending = false;
                paintDesktop(g);
            }

            // Wakes one thread waiting in repaintAndWait.
            notify();
        }
    }

    private void paintDesktop(Graphics g) {
        // Before layout, draws over the whole canvas size rather than the scaled area.
        if (!initialized) {
            final int width = getWidth(), height = getHeight();

            g.setFont(font != null ? font : Font.getDefaultFont());

            if (fatalError == null) {
                String image = "/dorrenix.gif";

                // Loaded once; a missing resource leaves it null, and the text is drawn without an
                // image.
                if (splashImage == null) {
                    if (Application.checkResourceExistence(image))
                        splashImage = Bitmap.loadImage(image);
                    else splashImage = null;
                }
                if (font == null) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);

                int fHeight = font.getHeight();

                // The image is centred horizontally, with its bottom edge fHeight + 16 pixels
                // above the middle of the screen.
                if (splashImage != null) splashImage.paint(g, (width - splashImage.width) >> 1, (height >> 1) - splashImage.height - fHeight - 16);

                final String slogon = "Sample Studio(R)";
                final int stringWidth = font.stringWidth(slogon);

                final int x = (width - stringWidth) >> 1, y = (height - fHeight) >> 1;

                g.setColor(0x000000);
                g.drawString(slogon, x, y - 20, Graphics.LEFT | Graphics.TOP);

                g.setColor(0x808080);

                String platformText = "Java: " + (PlatformInfo.platformName != null ? PlatformInfo.platformName : "generic");
                g.drawString(platformText, 2, height - (fHeight + 8), Graphics.LEFT | Graphics.TOP);
            } else {
                // Memory figures are added only for OutOfMemoryError, and the execution context on
                // a new line; the text is drawn in red within 5-pixel margins.
                String message = fatalError.toString();

                if (fatalError instanceof OutOfMemoryError) {
                    int used = Application.getUsedMemory();
                    int total = Application.getTotalMemory();

                    message += "\nMemory Used:" + used + "k, Total:" + total + "k";
                }

                if (Application._executionContext != null)
                    message += "\n" + Application._executionContext;

                int x = 5, y = 5, w = width - 10, h = height - 10;
                g.setColor(0xFFFFFF); g.fillRect(0, 0, width, height);

                g.setColor(0xFF0000);

                IntBuffer.drawString(g, x, y, w, h, message, 0);
            }
        } else {
            // check application state
            if (Application.paused) {
                // Fills a max by max square so both orientations are covered, then wraps the
                // notice in a column min pixels wide and 150 tall, inset 8 pixels. The return
                // skips all windows.
                final int width = scaledWidth, height = scaledHeight;
                final int min = Math.min(width, height);
                final int max = Math.max(width, height);
                String message = "APPLICATION PAUSED\n\nThis application does not support dynamic screen orientation switching. Please switch the screen orientation back to continue the application.";

                g.setColor(0);
                g.fillRect(0, 0, max, max);
                int minX = 0, minY = 0, minW = min, minH = min;
                minX += 8; minW -= 16;
                minY += 8;
                minH = 150;
                g.setColor(0xFFFFFF);
                g.setFont(font);
                IntBuffer.drawString(g, minX, minY, minW, minH, message, 0);

                return;
            }

            // draws the entire canvas
            boolean suspend = this.suspended;
            // Stored before createPad, whose null check keeps the pad from being made until this
            // point.
            buffer.graphics = g;
            // The touch pad is created on the first initialized paint; AppStarter waits for it.
            createPad(0, 0, 0, 0, -1);

            // Windows draw in scaled-area coordinates; the translation is undone before the
            // borders, which use screen coordinates.
            g.translate(offsetX, offsetY);

            if (backgroundColor != -1) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, scaledWidth, scaledHeight);
            }

            Window window;

            // Windows draw in the order they were added, so later windows paint over earlier ones.
            for (int i = 0, len = windows.size; i < len; ++i) {
                window = (Window) windows.get(i);
                if (window.visible) {
                    if (suspend || Application._pausedInBackground || !window.active) {
                        window.drawInactive();
                    } else {
                        window.drawActive();
                    }
                }
            }

            // The pad's buttons are only painted when double buffered.
            if (doubleBuffered && padController != null && padController.active) padController.notifyPads();
            g.translate(-offsetX, -offsetY);
            g.setColor(0);
            // black out the borders around the scaled area
            final int ox = offsetX, oy = offsetY, sw = scaledWidth, sh = scaledHeight, width = Application.width, height = Application.height;
            // Black bars fill the screen outside the scaled area, and each far-side bar starts one
            // pixel inside it. On a 480x320 screen with offsetX 26 and scaledWidth 427, the bars
            // cover x 0 to 25 and 452 to 479.
            if (sh < height) {g.fillRect(0, 0, width, oy); g.fillRect(0, oy + sh - 1, width, height - (oy + sh) + 1);}
            if (sw < width) {g.fillRect(0, 0, ox, height); g.fillRect(ox + sw - 1, 0, width - (ox + sw) + 1, height);}
        }
    }

    public final void createPad(int unused1, int unused2, int unused3, int offsetY, int unused4) {
        // Does nothing before the first initialized paint, or while a pad exists.
        if (buffer.graphics == null || padController != null) return;

        // Of the arguments, only offsetY reaches the new PadController, which is made active at
        // once.
        padController = new PadController(0x808080, 0xFF0000, 0, offsetY, 0xFFDF, -1);
        padController.setActive(true);
    }

    public final void clearPad() {
        if (padController == null) return;

        // With the reference dropped, the next initialized paint makes a new pad through
        // createPad.
        padController = null;
    }

    public final PadController getPadController() {
        return padController;
    }
}
