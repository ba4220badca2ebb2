package unnamed;

/**
 * A group holding one textured quad of half-size radius*width by radius*height: orientation 1
 * lies flat in the XZ plane (a shadow), any other value stands upright in the XY plane (a chip
 * or billboard). mirror flips the texture horizontally.
 */
public class Quad3D extends Group3D {
    private Material2 material;

    public Quad3D(float radius, int width, int height, int orientation, Bitmap2 texture, Bitmap2 alpha) {
        this(radius, width, height, orientation, texture, alpha, false);
    }

    public Quad3D(float radius, int width, int height, int orientation, Bitmap2 texture, Bitmap2 alpha, boolean mirror) {
        // Half-extents: radius 0.01 with 60 x 55 gives 0.6 by 0.55.
        float w = radius * width;
        float h = radius * height;
        material = new Material2();
        material.diffuseMap = texture;
        material.activeMap = alpha;
        // The mirror flag is kept in the material's transparent field.
        material.transparent = mirror;
        // Only a quad without an alpha map resolves its texture here.
        if (alpha == null) {
            material.resolveTexture();
        }
        addMaterial("quad", material);

        Object3D quad = new Object3D();
        quad.skinInfo = material;
        // Corners counter-clockwise from bottom left; v runs down the image.
        if (orientation == 1) {
            quad.addVertexWithUv(-w, 0.0f, -h, (short) 0, (short) 256);
            quad.addVertexWithUv(w, 0.0f, -h, (short) 256, (short) 256);
            quad.addVertexWithUv(w, 0.0f, h, (short) 256, (short) 0);
            quad.addVertexWithUv(-w, 0.0f, h, (short) 0, (short) 0);
        } else {
            quad.addVertexWithUv(-w, -h, 0.0f, (short) 0, (short) 256);
            quad.addVertexWithUv(w, -h, 0.0f, (short) 256, (short) 256);
            quad.addVertexWithUv(w, h, 0.0f, (short) 256, (short) 0);
            quad.addVertexWithUv(-w, h, 0.0f, (short) 0, (short) 0);
        }
        // Both triangles share the diagonal from corner 0 to corner 2 and keep the
        // counter-clockwise order.
        quad.addIndices(0, 1, 2);
        quad.addIndices(0, 2, 3);
        addObject("quad", quad);
        quad.finishBuild(true);
        // The larger half-extent, 0.6 for the example above.
        size2 = Math.max(w, h);
    }

    public final Material2 getQuadMaterial() {
        return material;
    }
}
