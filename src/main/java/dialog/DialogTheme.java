package dialog;

public final class DialogTheme {
  /**
   * Assigned once in the static initializer below.
   */
  public static final int THEME;

  static {
    THEME = 2131820668;
  }
}
