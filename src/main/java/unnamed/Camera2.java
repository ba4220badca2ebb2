package unnamed;

/**
 * Extended camera node.
 */
public final class Camera2 extends Node {
	public float fieldOfView;
	public float nearPlane;
	public float farPlane;

	/**
	 * Creates a new camera node with the given size, setting field of view
	 * and near and far planes to the given values.
	 * 
	 * @param renderConfig
	 *            the camera's renderer configuration
	 * @param w
	 *            the camera width
	 * @param h
	 *            the camera height
	 * @param order
	 *            passed to the node
	 * @param fov
	 *            the camera field of view in degrees
	 * @param near
	 *            the near plane distance
	 * @param far
	 *            the far plane distance
	 */
	public Camera2(final RenderConfig renderConfig, final int w, final int h,
			final int order, final float fov, final float near, final float far) {
		super(renderConfig, order);

		width = w;
		height = h;
		minDimension = Math.min(width, height);
		// Aspect ratio in 22.10 fixed point, for example 320x240 gives 1365, about 1.333 times
		// 1024.
		lodScale = (w << 10) / h;

		setPerspective(fov, near, far);
	}

	public final void reset() {
		super.dispose();
	}

	/**
	 * Sets the camera's perspective projection using the given field of view
	 * and near and far planes.
	 */
	public final void setPerspective(float fov, float near, float far) {
		// A zero or negative field of view is replaced by one degree.
		if (fov <= 0) {
			fov = 1f;
		}

		fieldOfView = fov;
		nearPlane = near;
		farPlane = far;

		// Tangent of half the field of view in 22.10 fixed point, for example 90 degrees gives
		// 1024.
		pixelsPerUnit = (int) ((float) Math.tan(MathUtils.toRadians(fieldOfView) * 0.5f) * 1024f);
	}

}
