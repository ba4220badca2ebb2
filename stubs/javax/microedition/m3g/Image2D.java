/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no package registry
 * serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.m3g;

public class Image2D {

    public static final int ALPHA = 96;
    public static final int RGBA = 100;

    /** The image is not kept. */
    public Image2D(int format, Object image) {
    }

    /** The pixels are not kept. */
    public Image2D(int format, int width, int height, byte[] image) {
    }
}
