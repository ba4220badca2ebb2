/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no package registry
 * serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.m3g;

/** Base of the index buffers that Graphics3D.render takes. */
public abstract class IndexBuffer {
}
