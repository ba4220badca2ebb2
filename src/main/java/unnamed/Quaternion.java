package unnamed;

/**
 * Rotation quaternion (x, y, z, w) with w the scalar part; a new one is the identity.
 */
public final class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1.0f;

    public final void setIdentity() {
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
        w = 1.0f;
    }

    /**
     * Sets out to the shortest rotation that turns the direction of from onto the direction of
     * to. Neither needs unit length; opposite directions turn half a circle about an axis at
     * right angles to from.
     */
    public static void setFromVectors(Quaternion out, Vector3 from, Vector3 to) {
        float fl = from.length();
        float tl = to.length();
        // A zero-length vector has no direction, so out becomes the identity instead of dividing
        // by zero.
        if (fl == 0.0f || tl == 0.0f) {
            out.setIdentity();
            return;
        }
        float ax = from.x / fl, ay = from.y / fl, az = from.z / fl;
        float bx = to.x / tl, by = to.y / tl, bz = to.z / tl;
        float d = ax * bx + ay * by + az * bz;
        // For nearly opposite directions the cross product vanishes, so an axis is chosen instead;
        // w = 0 is a half turn.
        if (d < -0.999999f) {
            // any axis at right angles to from
            float px = 0.0f, py = az, pz = -ay;
            // When from lies near the x axis (|ax| > 0.9), (0, az, -ay) is near zero, so (-az, 0,
            // ax) is used; both are at right angles to from.
            if (ax * ax > 0.81f) {
                px = -az; py = 0.0f; pz = ax;
            }
            float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
            out.x = px / pl;
            out.y = py / pl;
            out.z = pz / pl;
            out.w = 0.0f;
            return;
        }
        out.x = ay * bz - az * by;
        out.y = az * bx - ax * bz;
        out.z = ax * by - ay * bx;
        // (cross, 1 + cos) normalised is the half-angle quaternion: at right angles it is (axis,
        // 1), which gives w = 0.707 after normalize().
        out.w = 1.0f + d;
        out.normalize();
    }

    /** this = slerp(this, target, t): t = 0 keeps this, 1 reaches target, by the shorter way. */
    public final void slerp(Quaternion target, float t) {
        float tx = target.x, ty = target.y, tz = target.z, tw = target.w;
        float cos = x * tx + y * ty + z * tz + w * tw;
        // q and -q are the same rotation; negating the target when the dot product is negative
        // takes the shorter arc.
        if (cos < 0.0f) {
            cos = -cos;
            tx = -tx; ty = -ty; tz = -tz; tw = -tw;
        }
        float k0 = 1.0f - t;
        float k1 = t;
        // When nearly parallel, sin(angle) nears zero, so the linear weights stay and normalize()
        // restores unit length.
        if (cos < 0.9995f) {
            float angle = MathUtils.acos(cos);
            float sin = (float) Math.sin(angle);
            k0 = (float) Math.sin(k0 * angle) / sin;
            k1 = (float) Math.sin(t * angle) / sin;
        }
        x = k0 * x + k1 * tx;
        y = k0 * y + k1 * ty;
        z = k0 * z + k1 * tz;
        w = k0 * w + k1 * tw;
        normalize();
    }

    private void normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (len > 0.0f) {
            x /= len;
            y /= len;
            z /= len;
            w /= len;
        }
    }
}
