/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no package registry
 * serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer {

    private VertexArray normals;

    /**
     * Ignores its arguments, unlike M3G, which stores them.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public VertexArray getNormals() {
        return normals;
    }

    public void setDefaultColor(int argb) {
    }
}
