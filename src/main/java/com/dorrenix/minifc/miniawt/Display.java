package com.dorrenix.minifc.miniawt;

/**
 * Scales lengths given for the reference layout to desktop pixels, as Desktop does.
 */
public final class Display {
    /**
     * Always gives the same result as Desktop.scaleUp for the same value.
     */
    public static int scale(int value) {
        return Desktop.scaleUp(value);
    }
}
