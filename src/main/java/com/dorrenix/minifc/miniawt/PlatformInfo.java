package com.dorrenix.minifc.miniawt;

public final class PlatformInfo {
    /** Current executing platform. */
    public static int platform;

    /** Name of the current platform. */
    public static String platformName;

    /** Screen size of the platform. */
    public static int screenWidth, screenHeight;

    public static boolean enabled;
}
