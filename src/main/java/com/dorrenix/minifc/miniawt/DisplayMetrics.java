package com.dorrenix.minifc.miniawt;

/**
 * updateLayout compares the physical size against the application size.
 */
public final class DisplayMetrics {
    /** Physical window width. */
    public static int physicalWidth, physicalHeight;

    /**
     * orientation: 2 landscape, 0 portrait, 1 square. aspect: 2 square, 1 wide (long side over
     * short side at least 1.4999, 480x320 excepted), 0 otherwise.
     */
    public static int orientation, aspect;
}
