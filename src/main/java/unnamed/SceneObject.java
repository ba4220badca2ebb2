package unnamed;

/**
 * Per-object policy of the software renderer: whether the current triangle is split once more.
 * type is the subdivision depth and v0, v1 and v2 are the triangle's vertices.
 */
public abstract class SceneObject {
    public int type;
    public Vertex v0;
    public Vertex v1;
    public Vertex v2;

    /**
     * Answers for the current v0, v1, v2 at depth type; true splits the triangle once more.
     */
    public abstract boolean isVisible();
}
