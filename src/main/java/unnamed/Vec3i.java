package unnamed;

/**
 * Integer triple, used as a 16.16 fixed-point point or as plain counts.
 */
public final class Vec3i {
    public int x;
    public int y;
    public int z;

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Converts the float vector to 16.16 fixed point. */
    public final void set(Vector3 v) {
        // 1.0 becomes 65536 and 1.5 becomes 98304; the cast truncates toward zero.
        this.x = (int) (v.x * 65536.0f);
        this.y = (int) (v.y * 65536.0f);
        this.z = (int) (v.z * 65536.0f);
    }
}
