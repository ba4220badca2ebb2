package unnamed;

/**
 * Vertex of the software renderer. Object3D fills the object-space position (16.16), the
 * texture coordinates (16.16) and the normal; TerrainRenderer adds the view-space position
 * (16.16), the screen position, the integer depth, the clip bits and the lighting coordinates
 * that RenderTarget and the SceneObject policies read.
 */
public final class Vertex {
    public int x, y, z;
    public int u, v;
    public int nx, ny, nz;
    /**
     * vx, vy and vz hold values only once clip has bit 64 set; level is the integer part of vz, so
     * 3.5 in 16.16 gives 3.
     */
    public int vx, vy, vz;
    /** screen pixel position */
    public int posX, posY;
    /** vz >> 16 */
    public int level;
    /** 1 left, 2 right, 4 top, 8 bottom, 16 before near, 32 past far, 64 view coordinates set */
    public int clip;
    /** lighting table coordinates, 0..254 */
    public int lightU, lightV;
}
