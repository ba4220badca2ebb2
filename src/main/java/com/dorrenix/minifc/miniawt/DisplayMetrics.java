package com.dorrenix.minifc.miniawt;

/**
 * updateLayout compares the layout size against the application size.
 */
public final class DisplayMetrics {
    /** Size of the reference layout for this screen shape: 240x320, 320x240, 240x400 and so on. */
    public static int layoutWidth, layoutHeight;

    /**
     * orientation: 2 landscape, 0 portrait, 1 square. aspect: 2 square, 1 wide (long side over
     * short side at least 1.4999, 480x320 excepted), 0 otherwise.
     */
    public static int orientation, aspect;
}
