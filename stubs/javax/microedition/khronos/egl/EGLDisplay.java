/*
 * Stand-in for JSR-239 (Java Binding for OpenGL ES, javax.microedition.khronos), which no package
 * registry serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.khronos.egl;

public abstract class EGLDisplay {
}
