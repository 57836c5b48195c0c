/*
 * Holds a single theme resource id as a compile-time constant.
 */
package dialog;

public final class DialogTheme {
  public static final int THEME = 2131820668;
}
