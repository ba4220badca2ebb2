package unnamed;

/**
 * Result of a screen-space picking (ray-cast) operation.
 *
 * <p>Contains the hit object, the hit position, a vertex position
 * on that object, and the surface normal at the hit point.</p>
 */
public final class PickResult {

    /**
     * The object that was hit by the ray.
     */
    public Object3D hit;

    /**
     * Position of the hit point.
     */
    public Vector3 position = new Vector3();

    /**
     * Position of the nearest vertex to the hit point.
     */
    public Vector3 offset = new Vector3();

    /**
     * Surface normal at the hit point.
     */
    public Vector3 normal = new Vector3();
}
