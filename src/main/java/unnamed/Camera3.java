package unnamed;

public final class Camera3 {
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public Vector3 up = new Vector3(0.0f, -1.0f, 0.0f);
    public CharBuffer nameTable = CharBuffer.create();

    /**
     * Creates a 320x120 viewport.
     *
     * @param up     the vector representing the upward direction.
     * @param startX the starting x-coordinate.
     * @param startY the starting y-coordinate.
     */
    public Camera3(Vector3 up, int startX, int startY) {
        // Use the default size of 320x120.
        this(up, startX, startY, 320, 120);
    }

    /**
     * Creates a viewport with the given up vector, position and size.
     *
     * @param up     the vector representing the upward direction; it is stored unitized.
     * @param left   the x-coordinate of the viewport.
     * @param top    the y-coordinate of the viewport.
     * @param width  the width of the viewport.
     * @param height the height of the viewport.
     */
    private Camera3(Vector3 up, int left, int top, int width, int height) {
        // The argument is copied into the owned default vector, so later changes to the caller's
        // vector do not reach this viewport.
        this.up.set((ReadOnlyVector3) up);
        // Stored unitized, so any nonzero length given by the caller yields the same direction.
        this.up.normalize();
        viewX = left;
        viewY = top;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Kept as identity hashing, so two viewports with the same name still hash differently.
     */
    public final int hashCode() {
        return super.hashCode();
    }

    public final boolean equals(Object obj) {
        // A String argument is compared against the name, so a viewport can be found by its name
        // in a list of viewports.
        if (obj instanceof String) {
            if (nameTable.compareTo((String) obj) == 0) {
                return true;
            } else {
                return false;
            }
        } else if (this == obj) {
            return true;
        }
        return false;
    }
}
