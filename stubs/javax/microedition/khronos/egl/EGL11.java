/*
 * Stand-in for JSR-239 (Java Binding for OpenGL ES, javax.microedition.khronos), which no package
 * registry serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.khronos.egl;

public interface EGL11 extends EGL10 {

    int EGL_CONTEXT_LOST = 0x300E;
}
