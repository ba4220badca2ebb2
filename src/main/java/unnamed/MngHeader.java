package unnamed;

/**
 * Image header of the MNG reader; it adds no members of its own to ImageInfo.
 */
public final class MngHeader extends ImageInfo {
}
