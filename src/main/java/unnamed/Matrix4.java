package unnamed;

/**
 * 4x4 float matrix for column vectors: mRC is row R, column C, and the translation sits in m03,
 * m13 and m23. A new matrix is the identity. Products may name this matrix as either factor.
 */
public final class Matrix4 {
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public Matrix4() {
        setIdentity();
    }

    public final void set(Matrix4 m) {
        m00 = m.m00; m01 = m.m01; m02 = m.m02; m03 = m.m03;
        m10 = m.m10; m11 = m.m11; m12 = m.m12; m13 = m.m13;
        m20 = m.m20; m21 = m.m21; m22 = m.m22; m23 = m.m23;
        m30 = m.m30; m31 = m.m31; m32 = m.m32; m33 = m.m33;
    }

    public final void setIdentity() {
        m00 = 1.0f; m01 = 0.0f; m02 = 0.0f; m03 = 0.0f;
        m10 = 0.0f; m11 = 1.0f; m12 = 0.0f; m13 = 0.0f;
        m20 = 0.0f; m21 = 0.0f; m22 = 1.0f; m23 = 0.0f;
        m30 = 0.0f; m31 = 0.0f; m32 = 0.0f; m33 = 1.0f;
    }

    /** this = this * m */
    public final void multiply(Matrix4 m) {
        // A point is transformed by m first, then by the transform already held.
        setProduct(this, m);
    }

    /** this = a * b */
    public final void multiply(Matrix4 a, Matrix4 b) {
        setProduct(a, b);
    }

    /** this = a * b, reading both factors before writing, so a or b may be this. */
    public final void setProduct(Matrix4 a, Matrix4 b) {
        // All 16 results go into locals before any field is written, so a, b and this may be the
        // same matrix.
        float r00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20 + a.m03 * b.m30;
        float r01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21 + a.m03 * b.m31;
        float r02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22 + a.m03 * b.m32;
        float r03 = a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + a.m03 * b.m33;
        float r10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20 + a.m13 * b.m30;
        float r11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21 + a.m13 * b.m31;
        float r12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22 + a.m13 * b.m32;
        float r13 = a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + a.m13 * b.m33;
        float r20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20 + a.m23 * b.m30;
        float r21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21 + a.m23 * b.m31;
        float r22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22 + a.m23 * b.m32;
        float r23 = a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + a.m23 * b.m33;
        float r30 = a.m30 * b.m00 + a.m31 * b.m10 + a.m32 * b.m20 + a.m33 * b.m30;
        float r31 = a.m30 * b.m01 + a.m31 * b.m11 + a.m32 * b.m21 + a.m33 * b.m31;
        float r32 = a.m30 * b.m02 + a.m31 * b.m12 + a.m32 * b.m22 + a.m33 * b.m32;
        float r33 = a.m30 * b.m03 + a.m31 * b.m13 + a.m32 * b.m23 + a.m33 * b.m33;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
        m30 = r30; m31 = r31; m32 = r32; m33 = r33;
    }

    /** this = m * this: m is applied after the transform already held here. */
    public final void applyTransform(Matrix4 m) {
        setProduct(m, this);
    }

    /** Takes the rotation and the translation of m, with (0, 0, 0, 1) as the bottom row. */
    public final void setRotation(Matrix4 m) {
        // Rotation and translation are both copied, so only the bottom row can differ from m.
        copyRotation(m);
        m03 = m.m03; m13 = m.m13; m23 = m.m23;
        m30 = 0.0f; m31 = 0.0f; m32 = 0.0f; m33 = 1.0f;
    }

    /** The pure rotation of the unit quaternion q, with no translation. */
    public final void setRotation(Quaternion q) {
        // q must be unit length, or the block is not a rotation. Example: q = (0, 0, 0.7071,
        // 0.7071) gives m00 = 0, m01 = -1 and m10 = 1, the same as makeRotationZ of a quarter
        // turn.
        float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        // Clears the translation and the bottom row; the rotation block is overwritten next.
        setIdentity();
        m00 = 1.0f - 2.0f * (yy + zz); m01 = 2.0f * (xy - wz); m02 = 2.0f * (xz + wy);
        m10 = 2.0f * (xy + wz); m11 = 1.0f - 2.0f * (xx + zz); m12 = 2.0f * (yz - wx);
        m20 = 2.0f * (xz - wy); m21 = 2.0f * (yz + wx); m22 = 1.0f - 2.0f * (xx + yy);
    }

    /** Copies the 3x3 rotation block of m and keeps this translation. */
    public final void copyRotation(Matrix4 m) {
        m00 = m.m00; m01 = m.m01; m02 = m.m02;
        m10 = m.m10; m11 = m.m11; m12 = m.m12;
        m20 = m.m20; m21 = m.m21; m22 = m.m22;
    }

    /** Sets the 3x3 rotation block to the identity and keeps the translation. */
    public final void resetRotation() {
        m00 = 1.0f; m01 = 0.0f; m02 = 0.0f;
        m10 = 0.0f; m11 = 1.0f; m12 = 0.0f;
        m20 = 0.0f; m21 = 0.0f; m22 = 1.0f;
    }

    /** v = R * v, the rotation block only. */
    public final void transformVector(Vector3 v) {
        // All components are read first, so the new x does not feed into y and z.
        float x = v.x, y = v.y, z = v.z;
        v.x = m00 * x + m01 * y + m02 * z;
        v.y = m10 * x + m11 * y + m12 * z;
        v.z = m20 * x + m21 * y + m22 * z;
    }

    /** v = M * (v, 1) */
    public final void transformPoint(Vector3 v) {
        transformPointTo(v, v);
    }

    /** out = M * (in, 1); out may be in. */
    public final void transformPointTo(Vector3 in, Vector3 out) {
        // Read into locals first, so out may be in.
        float x = in.x, y = in.y, z = in.z;
        out.x = m00 * x + m01 * y + m02 * z + m03;
        out.y = m10 * x + m11 * y + m12 * z + m13;
        out.z = m20 * x + m21 * y + m22 * z + m23;
    }

    public final void getTranslation(Vector3 out) {
        out.set(m03, m13, m23);
    }

    public final void setTranslation(float x, float y, float z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    public final void setTranslationFrom(Vector3 v) {
        setTranslation(v.x, v.y, v.z);
    }

    public final void makeTranslation(float x, float y, float z) {
        setIdentity();
        setTranslation(x, y, z);
    }

    /** Rotations by angle radians, counter-clockwise when the axis points at the viewer. */
    public final void makeRotationX(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        setIdentity();
        // Example: an angle of pi / 2 sends +y to +z.
        m11 = c; m12 = -s;
        m21 = s; m22 = c;
    }

    public final void makeRotationY(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        setIdentity();
        // Example: an angle of pi / 2 sends +z to +x.
        m00 = c; m02 = s;
        m20 = -s; m22 = c;
    }

    public final void makeRotationZ(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        setIdentity();
        // Example: an angle of pi / 2 sends +x to +y.
        m00 = c; m01 = -s;
        m10 = s; m11 = c;
    }

    /** Scale matrix diag(sx, sy, sz, 1). */
    public final void setScale(float sx, float sy, float sz) {
        // Resets the rest, so any earlier rotation or translation is lost.
        setIdentity();
        m00 = sx;
        m11 = sy;
        m22 = sz;
    }

    /**
     * View space has +z from eye toward target, +y up and +x = up x forward. With inverse false
     * this is the world-to-view matrix; with inverse true it is its inverse, view to world.
     */
    public final void setLookAt(Vector3 eye, Vector3 target, Vector3 up, boolean inverse) {
        float fx = target.x - eye.x, fy = target.y - eye.y, fz = target.z - eye.z;
        float len = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        // When eye equals target, len is 0, the division is skipped and forward stays zero, giving
        // a degenerate matrix.
        if (len > 0.0f) {
            fx /= len; fy /= len; fz /= len;
        }
        // side = up x forward. It is zero, and left unscaled, when up is parallel to the view
        // direction.
        float sx = up.y * fz - up.z * fy, sy = up.z * fx - up.x * fz, sz = up.x * fy - up.y * fx;
        len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (len > 0.0f) {
            sx /= len; sy /= len; sz /= len;
        }
        // up' = forward x side is already unit length, because forward and side are perpendicular
        // unit vectors.
        float ux = fy * sz - fz * sy, uy = fz * sx - fx * sz, uz = fx * sy - fy * sx;
        setIdentity();
        // Example: eye at the origin, target (0, 0, 1) and up (0, 1, 0) give the identity either
        // way.
        if (inverse) {
            m00 = sx; m01 = ux; m02 = fx; m03 = eye.x;
            m10 = sy; m11 = uy; m12 = fy; m13 = eye.y;
            m20 = sz; m21 = uz; m22 = fz; m23 = eye.z;
        } else {
            // The rows are the axes, and the translation is minus their dot products with eye, so
            // eye maps to the origin.
            m00 = sx; m01 = sy; m02 = sz; m03 = -(sx * eye.x + sy * eye.y + sz * eye.z);
            m10 = ux; m11 = uy; m12 = uz; m13 = -(ux * eye.x + uy * eye.y + uz * eye.z);
            m20 = fx; m21 = fy; m22 = fz; m23 = -(fx * eye.x + fy * eye.y + fz * eye.z);
        }
    }

    /** GL-style perspective projection; the vertical field of view is in degrees. */
    public final void setPerspective(float fov, float aspect, float near, float far) {
        // f = 1 / tan(fov / 2): an fov of 90 gives f = 1.
        float f = 1.0f / (float) Math.tan(MathUtils.toRadians(fov) * 0.5f);
        setIdentity();
        m00 = f / aspect;
        m11 = f;
        // After the divide by w, z = -near maps to -1 and z = -far maps to +1; near must differ
        // from far.
        m22 = (far + near) / (near - far);
        m23 = 2.0f * far * near / (near - far);
        // w = -z, so points must have negative z to lie in front.
        m32 = -1.0f;
        m33 = 0.0f;
    }
}
