package unnamed;

/**
 * Linear fog of a 3D scene: it starts at start and is full at end (view distances), in color.
 */
public final class FogSettings {
    public int start;
    public int end;
    public int color;

    /**
     * Values are stored as given; start and end are neither ordered nor range-checked.
     */
    public FogSettings(int start, int end, int color) {
        this.start = start;
        this.end = end;
        this.color = color;
    }
}
