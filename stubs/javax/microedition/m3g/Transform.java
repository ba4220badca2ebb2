/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no package registry
 * serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.m3g;

public class Transform {

    /** Takes 16 values in row-major order. */
    public void set(float[] matrix) {
    }

    public void setIdentity() {
    }

    public void postMultiply(Transform transform) {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postScale(float sx, float sy, float sz) {
    }
}
