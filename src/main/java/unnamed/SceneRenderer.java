package unnamed;

/**
 * Adds no members of its own to Header.
 */
public final class SceneRenderer extends ImageInfo {
}
