package unnamed;

/**
 * Diffuse and specular light colours for a 64 by 64 grid of surface normals, indexed by
 * x + 32 + (y + 32) * 64.
 */
public final class ColorBuffer {
    /**
     * 64 * 64 = 4096 entries; x = y = -32 lands on index 0.
     */
    public int[] diffuseTable = new int[4096];
    public int[] specularTable = new int[4096];
}
