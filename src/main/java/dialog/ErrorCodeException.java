package dialog;

/**
 * Checked exception whose only payload is an integer code. No message or cause is set.
 */
public final class ErrorCodeException
    extends Exception {
  /** The error code carried by this exception. */
  public final int errorCode;

  /** Creates a new ErrorCodeException with the given error code. */
  public ErrorCodeException(int errorCode) {
    this.errorCode = errorCode;
  }
}
