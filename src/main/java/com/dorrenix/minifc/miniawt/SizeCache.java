/*
 * Copies the current scaled desktop size into private static fields on saveSize.
 */
package com.dorrenix.minifc.miniawt;

public final class SizeCache {
    private static int lastWidth, lastHeight;

    public static void saveSize() {
        lastWidth = Desktop.scaledWidth;
        lastHeight = Desktop.scaledHeight;
    }
}
