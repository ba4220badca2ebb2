package unnamed;

/**
 * Interface for objects that have visibility and enabled state.
 */
public interface Clippable {

    /**
     * Returns true if the object is visible.
     */

    boolean isVisible();

    /**
     * Returns true if the object is enabled.
     */

    boolean isEnabled();

}
