/*
 * Builds a perspective camera node. The constructor stores the viewport size and derives a minimum
 * dimension and a fixed-point aspect value, then calls setPerspective. That method builds a
 * projection matrix with a negated z axis and loads it as the GL projection matrix.
 */
package unnamed;

import javax.microedition.khronos.opengles.GL10;

public final class PerspectiveCamera extends Node {
	public float fov;
	public float near;
	public float far;
	private Matrix4 projectionMatrix = new Matrix4();
	private Matrix4 viewMatrix 		 = new Matrix4();

	public PerspectiveCamera(final RenderConfig context, final int width, final int height, final int id, final float fov, final float near, final float far) {
		super(context, id);

		this.width = width; this.height = height;
		minDimension = Math.min(this.width, this.height);
		// Aspect ratio scaled by 1024, e.g. 320x240 gives 327680/240 = 1365; a zero height throws
		// ArithmeticException.
		lodScale = (width << 10) / height;
		
		GlUtil.setViewport(this.world);

		setPerspective(fov, near, far);
	}

	/**
	 * Dispose node.
	 */
	public final void dispose() {
		super.dispose();
	}
	

	public final void setPerspective(float fov, final float near, final float far) {
		// A non-positive field of view becomes 1, so the tangent below stays positive.
		if (fov <= 0) fov = 1;
		this.fov = fov; this.near = near; this.far = far;
		
		// Half-angle tangent in 1/1024 units, e.g. a fov of 90 gives tan(45°)·1024 = 1024.
		pixelsPerUnit = (int) (((float) Math.tan(MathUtils.toRadians(this.fov) * 0.5f) * 1024f));
		
		final GlRenderer pipeline = (GlRenderer) world.overlay;
		projectionMatrix.setPerspective(this.fov, (float) world.width / world.height, this.near, this.far);
		
		viewMatrix.setIdentity();
		// Negating z flips depth direction once the scale is multiplied into the projection.
		viewMatrix.setScale(1.0f, 1.0f, -1.0f);
		projectionMatrix.multiply(viewMatrix);
		
		// The pipeline is made current before switching to GL_PROJECTION and loading the matrix.
		pipeline.makeCurrent();
		pipeline.gl.glMatrixMode(GL10.GL_PROJECTION);
		GlUtil.loadMatrix(projectionMatrix);
	}
	
}
