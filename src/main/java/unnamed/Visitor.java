/*
 * Callback receiving an entity with parent data, sibling position and weight.
 */
package unnamed;

public interface Visitor
{
	public abstract boolean accept(Entity n, Object parentInfo,
							    boolean isFirst, int childIndex, int childCount,
							    float parentWeight, boolean isLast);
}
