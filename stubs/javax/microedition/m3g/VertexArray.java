/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no package registry
 * serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.m3g;

public class VertexArray {

    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    /**
     * Keeps nothing, unlike M3G, which copies the values in.
     */
    public void set(int firstVertex, int numVertices, short[] values) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }
}
