package unnamed;

/**
 * Draws a Context's content each frame. mode is 0 for software pixels, 1 for M3G (or lcdui
 * Graphics) and 2 for OpenGL ES.
 */
public abstract class RenderObject {
    public int mode;
    /** flips on every frame that advances time */
    public boolean blinkOn;

    protected RenderObject(int mode) {
        this.mode = mode;
    }

    public abstract void render(float time);

    /**
     * The base class holds nothing to free, so this does nothing.
     */
    public void dispose() {
    }
}
