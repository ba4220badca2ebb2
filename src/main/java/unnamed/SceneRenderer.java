package unnamed;

/**
 * Adds no members of its own to ImageInfo.
 */
public final class SceneRenderer extends ImageInfo {
}
