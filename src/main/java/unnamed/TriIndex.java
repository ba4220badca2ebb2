/*
 * Holds three short indices and an integer normal vector.
 */
package unnamed;

public final class TriIndex
{
    public short v0;
    public short v1;
    public short v2;
    public int normalX;
    public int normalY;
    public int normalZ;
}
