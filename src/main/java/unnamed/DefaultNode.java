package unnamed;

/**
 * Carries no state of its own and only gives the Node base a concrete type.
 */
public final class DefaultNode extends Node {
    // This class is empty and currently does not have any fields or methods.
}
