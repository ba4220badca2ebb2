package unnamed;

/**
 * Result of a screen-space picking (ray-cast) operation.
 *
 * <p>Contains the hit object, the hit position, the surface normal
 * at the hit point, and the vector from the hit point to the ray start.</p>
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
     * Surface normal at the hit point.
     */
    public Vector3 surfaceNormal = new Vector3();

    /**
     * Vector from the hit point to the ray start.
     */
    public Vector3 toStart = new Vector3();
}
