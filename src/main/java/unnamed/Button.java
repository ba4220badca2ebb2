/*
 * Holds a button's geometry, content bitmap, color and packed draw position, and keys child
 * entities by identifier through the inherited element store; changing the selection can ask the
 * parent canvas to repaint.
 */
package unnamed;

public final class Button extends Context
{
  public int state = 0;
  public Entity selected;
  public int depth = 5;
  public int selectedIndex = 0;
  public Clippable prev;
  public Clippable next;
  public Clippable firstChild;
  public Clippable lastChild;
  int packedPos;
  int color = 0xFFFF00;

  public Button(int x, int y, int width, int height, int style, Bitmap2 bitmap, int color, int drawX, int drawY, int state)
  {
    type = 0;
    this.offsetX = x;
    this.offsetY = y;
    this.width = width;
    this.height = height;
    this.backColor = style;

    this.content = bitmap;
    selected = null;
    this.state = state;
    visible = true;
    depth = 5;
    selectedIndex = 0;
    prev = null;
    next = null;
    firstChild = null;
    lastChild = null;

    this.color = color;
    // both coordinates offset by 10000 and packed into one int
    this.packedPos = (10000 + drawX << 16 | 10000 + drawY);
    overlay = new ComponentPainter(this);
  }

  public final void update()
  {
    super.repaint();
  }

  public final void addChild(String identifier, Entity entity)
  {
    addElement(identifier, entity);
  }

  public final Entity getChild(String identifier)
  {
    return (Entity)getElement(identifier);
  }

  /**
   * A canvas already marked dirty is not asked again.
   */
  public final void setSelected(Entity entity, boolean repaint)
  {
    selected = entity;
    if (repaint)
    {
      SceneCanvas current;
      if ((current = parent).dirty) return;
      current.requestRepaint();
    }
  }
}
