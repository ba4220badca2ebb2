package unnamed;

/**
 * Interface for objects that are updated every frame.
 */
public interface Animatable {

    /**
     * Updates the state for the current frame.
     */

    void update();

    /**
     * Returns true once this object is finished.
     */

    boolean isDone();

}
