/*
 * Stand-in for JSR-239 (Java Binding for OpenGL ES, javax.microedition.khronos), which no package
 * registry serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    /** There is no EGL here, so this gives null: the OpenGL ES path cannot run on the stand-in. */
    public static EGL getEGL() {
        return null;
    }

    public abstract GL getGL();
}
