/*
 * Null checks that return the value, so a check can sit inside an assignment. checkNotNull puts
 * the message's string form into the exception, which is "null" when the message itself is null.
 */
package checks;

/**
 * Argument checks that fail early with a NullPointerException.
 */
public class Preconditions {

    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }

    public static <T> T requireNonNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
