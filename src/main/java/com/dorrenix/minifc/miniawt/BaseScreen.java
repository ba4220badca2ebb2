package com.dorrenix.minifc.miniawt;

/**
 * A full-screen Window for a scene screen. It keeps the screen geometry and state its subclasses
 * read, and hands the Desktop's drawing, input and suspend hooks to the screen's own handlers.
 */
public abstract class BaseScreen extends Window {
    public boolean initialized;
    public boolean useLanguageTable;
    public boolean inputBlocked;
    public boolean pulseEnabled = true;

    /** Position and size of the screen on the desktop, and the origin its scenes draw from. */
    public int screenX, screenY, screenWidth, screenHeight;
    public int originX, originY;

    /**
     * Puts the window on the desktop at the scaled desktop size and takes over its geometry.
     */
    public void init() {
        // maximize() must run first: it sets left, top, width and height, which are copied below.
        maximize();
        screenX = left; screenY = top;
        screenWidth = width; screenHeight = height;
        // The origin starts at the screen's own top-left corner, so scenes draw from where the
        // screen sits.
        originX = left; originY = top;
        initialized = true;
    }

    /**
     * Called once after construction: the screen is set up and made active.
     */
    public void initialize() {
        init();
        activate();
    }

    /**
     * Repaints the desktop at once; the caller blocks unless it is the desktop's owner thread.
     */
    public void refresh() {
        repaint();
    }

    public void restoreState() {
        // This only sets the flag; no method in this class clears it again.
        inputBlocked = true;
    }

    public abstract void updateFrame();

    public abstract void paintProgress();

    public abstract void handleKey(int action, int key);

    public abstract void handlePointer(int action, int x, int y);

    public abstract void handleAction(int action);

    public abstract void setActive(boolean active);

    /**
     * An active screen draws a full frame; an inactive one only paints progress.
     */
    public void drawActive() {
        updateFrame();
    }

    public void drawInactive() {
        paintProgress();
    }

    /** The Desktop passes key events here as (action, key code). */
    public void onKey(int action, int keyCode) {
        handleKey(action, keyCode);
    }

    public void onPointer(int action, int x, int y) {
        handlePointer(action, x, y);
    }

    public void onAction(int action) {
        handleAction(action);
    }

    /** The Desktop passes false on pause and true on resume. */
    public void setSuspended(boolean active) {
        setActive(active);
    }
}
