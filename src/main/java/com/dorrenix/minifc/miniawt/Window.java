/*
 * Serves as the base class for desktop windows, with empty hooks for subclasses to override.
 * Desktop calls drawActive or drawInactive while painting, onKey, onPointer and onAction for input
 * that reaches the focused window, and setSuspended on every window when the size changes.
 * maximize sizes the window to the scaled area and adds it. requestRepaint queues a type 3 event
 * that carries the window's index.
 */
package com.dorrenix.minifc.miniawt;

import unnamed.CharBuffer;
import unnamed.FrameTimer;

/**
 * Window.
 */
public class Window {
    /** Layout info. */
    public int left, top;
    public int width, height;

    /** Common attributes. */
    public boolean visible = true;
    public boolean inputEnabled = true;

    /** Listeners. */
    public CharBuffer title = CharBuffer.create();
    public SelectionListener selectionListener;
    public KeyListener keyListener;

    public FrameTimer frameTimer = new FrameTimer();

    public boolean active;

    public void onOpen() {
        return;
    }

    public void drawActive() {
        return;
    }

    public final void activate() {
        active = true;
        frameTimer.reset();
    }

    public final void maximize() {
        final String title = "";
        Desktop desktop = Application.desktop;
        final int width = Desktop.scaledWidth;
        final int height = Desktop.scaledHeight;
        Window window = this;

        // Before updateLayout, the window is neither resized nor added.
        if (desktop.initialized) {
            window.left = 0; window.top = 0;
            window.width = width; window.height = height;
            desktop.addWindow(window, title);
        }
    }

    public static void repaint() {
        Desktop desktop = Application.desktop;
        // Passes true, so every window is drawn with drawInactive on this repaint.
        if (desktop != null) desktop.repaintAndWait(true);
    }

    public void drawInactive() {
        return;
    }

    public final void requestRepaint() {
        Desktop sysdt = Application.desktop;
        int win = sysdt.indexOf(this);
        // A window that is not on the desktop queues nothing.
        if (win == -1) return;
        // event type 3: repaint
        Application.eventQueue.push(EventQueue.packEvent(3, 0, win));
    }

    public void onKey(int action, int keyCode) {
        return;
    }

    public void onPointer(int action, int x, int y) {
        return;
    }

    public void onAction(int action) {
        return;
    }

    public void setSuspended(boolean suspended) {
        return;
    }
}
