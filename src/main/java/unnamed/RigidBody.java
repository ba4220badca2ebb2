package unnamed;

public final class RigidBody {



    private Group3D owner;
    public float forwardSpeed;
    private float fallSpeed;
    public float gravity;
    private float friction;
    public boolean clamped;
    /** True while the body is in the air, despite the name: CarDriver sets it above the ground. */
    public boolean onGround;
    private boolean resting;
    private float pendingForce;
    private float pendingTorque;
    public float steerAngle;
    public float speedLimit;
    public float damping;
    public float impactForce;
    public Vector3 normal = new Vector3();
    public Vector3 velocity = new Vector3();
    public Vector3 position = new Vector3();
    public Matrix4 transform = new Matrix4();
    private boolean lastOnGround;
    private boolean moved;
    private static Vector3 tmpVector = new Vector3();
    private static Matrix4 tmpTransform = new Matrix4();

    static {
        new Quaternion();
    }

    public RigidBody() {
        speedLimit = 100000000.0F;
        damping = 0.5F;
    }

    public final void init(Group3D pivot, float speed0, Matrix4 pos) {
        forwardSpeed = speed0;
        fallSpeed = 0.0F;
        gravity = 9.8F;
        friction = 5F;
        pendingForce = 0.0F;
        pendingTorque = 0.0F;
        steerAngle = 0.0F;
        onGround = true;
        lastOnGround = false;
        resting = false;
        moved = false;
        clamped = false;
        owner = pivot;
        pos.getTranslation(tmpVector);
        // velocity is seeded with the start position, and updateTransform places the body at
        // velocity, so it acts as a position.
        velocity.set(tmpVector.x, tmpVector.y, tmpVector.z);
        position.set(tmpVector.x, tmpVector.y, tmpVector.z);
        transform.set(pos);
        normal.set(0.0F, 0.0F, 1.0F);
        transform.transformVector(normal);
    }

    public final void step(float dtime) {
        float gain = 0.5F;
        // Forward force is reduced as the direction tilts up: with normal.y of 1 it is halved.
        float mod = (1.0F - gain * normal.y);
        float force = forwardSpeed * mod * dtime;
        tmpVector.set(0.0F, 0.0F, 1.0F);
        transform.transformVector(tmpVector);
        float spd = Math.abs(forwardSpeed);
        if (!onGround && speedLimit > 0.0F && spd > speedLimit)
        {
            // Above the speed limit on the ground, the direction is shortened to between 0.03 and 1
            // of its length.
            float factor = speedLimit * dtime / (spd * damping);
            float factorClamped = MathUtils.clamp(factor, 0.03F, 1.0F);
            normal.setScaled(factorClamped, tmpVector);
            impactForce = Vector3.dot(normal, tmpVector);
            clamped = true;
        } else
        {
            normal.set((ReadOnlyVector3) tmpVector);
            clamped = false;
        }
        tmpVector.set(normal.x * force, normal.y * force, normal.z * force);
        velocity.add(tmpVector);
        if (onGround)
        {
            // Fall speed restarts from zero on the first step in the air after being on the ground.
            if (!lastOnGround)
            {
                fallSpeed = 0.0F;
            }
            // Gravity is applied only while onGround is true, that is in the air.
            fallSpeed += gravity * dtime;
            velocity.y += -fallSpeed * dtime;
        }
        lastOnGround = onGround;
        moved = false;
    }

    public final void updateTransform(float dtime) {
        transform.setTranslationFrom(velocity);
        if (steerAngle != 0.0F) {
            tmpTransform.makeRotationY(steerAngle * dtime);
            transform.multiply(tmpTransform);
        }
        owner.orientation.set(transform);
    }


}
