package unnamed;

/**
 * Per-object policy of the software renderer: whether the current triangle is split once more.
 * type is the subdivision depth and the three refs are the triangle's vertices.
 */
public abstract class SceneObject {
    public int type;
    public Vertex materialRef;
    public Vertex meshRef;
    public Vertex textureRef;

    public abstract boolean isVisible();
}
