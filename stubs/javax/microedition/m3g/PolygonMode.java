/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no package registry
 * serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.m3g;

public class PolygonMode {

    public static final int CULL_NONE = 162;

    public void setWinding(int mode) {
    }

    public void setCulling(int mode) {
    }

    public void setShading(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
