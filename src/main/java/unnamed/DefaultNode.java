/*
 * Node subtype that passes construction to Node and turns setPerspective into a no-op.
 */
package unnamed;

public final class DefaultNode extends Node {
    public DefaultNode(RenderConfig world, int mode) {
        super(world, mode);
    }

    public void setPerspective(float fov, float near, float far) {
    }
}
