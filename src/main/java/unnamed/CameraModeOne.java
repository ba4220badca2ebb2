package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * The M3G camera. It sits at the origin and the view matrix moves the scene, so its projection
 * also turns the engine's +z-forward view space into the -z-forward space M3G expects.
 */
public final class CameraModeOne extends Node {
    public Camera camera = new Camera();
    public float fov;
    public float near;
    public float far;
    private Matrix4 projection = new Matrix4();
    private Matrix4 flip = new Matrix4();
    private Transform projectionTransform = new Transform();

    public CameraModeOne(RenderConfig world, int width, int height, int id, float fov, float near, float far) {
        super(world, id);
        // Width and height are set before setPerspective, which reads them for the aspect ratio.
        this.width = width;
        this.height = height;
        // Aspect ratio in 1/1024 steps: 320 by 240 gives 1365.
        lodScale = (width << 10) / height;
        setPerspective(fov, near, far);
    }

    public final void setPerspective(float fov, float near, float far) {
        // A non-positive field of view falls back to 1 degree, as in the other cameras.
        if (fov <= 0) {
            fov = 1;
        }
        this.fov = fov;
        this.near = near;
        this.far = far;
        // Tangent of half the field of view in 1/1024 steps: 90 degrees gives 1024.
        pixelsPerUnit = (int) ((float) Math.tan(MathUtils.toRadians(fov) * 0.5f) * 1024f);
        projection.setPerspective(fov, (float) width / height, near, far);
        flip.setScale(1.0f, 1.0f, -1.0f);
        projection.multiply(flip);
        TextureRenderer.setMatrix(projectionTransform, projection);
        camera.setGeneric(projectionTransform);
    }
}
