package com.dorrenix.minifc.miniawt;

/**
 * Receives the new width and height after a resize.
 */
public interface ResizeListener {
    void onResize(int w, int h);
}
