package unnamed;

/**
 * A vertex position (16.16) for the sort that finds duplicate vertices.
 */
public final class SortEntry {
    public int x;
    public int y;
    public int z;

    /**
     * Entries with equal x, y and z are the same vertex position.
     */
    public SortEntry(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
