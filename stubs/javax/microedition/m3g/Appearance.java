/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no package registry
 * serves. It holds only what the game calls and draws nothing.
 */
package javax.microedition.m3g;

public class Appearance {

    public void setMaterial(Material material) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setFog(Fog fog) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
