package com.dorrenix.minifc.miniawt;

/**
 * updateLayout compares the physical size against the application size.
 */
public final class DisplayMetrics {
    /** Physical window width. */
    public static int physicalWidth, physicalHeight;

    /** Full window width. */
    public static int fullWidth, fullHeight;
}
