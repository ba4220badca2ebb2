package unnamed;

public final class TriIndex
{
    public short red;
    public short green;
    public short blue;
    public int redScale;
    public int greenScale;
    public int blueScale;
}
