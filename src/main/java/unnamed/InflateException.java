package unnamed;

/**
 * Thrown if an inflated stream contains an error.
 */
public final class InflateException extends Exception {

  /**
   * Creates a new Exception.
   */
  public InflateException() {
    // Thrown by DeflateBlockDecoder for an invalid repeat or a length overflow.
    super();
  }

  /**
   * Creates a new InflateException with the given message.
   * @param message the message.
   */
  public InflateException(String message) {
    super(message);
  }
}
