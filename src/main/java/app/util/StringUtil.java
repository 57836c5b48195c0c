/*
 * Left-pads strings to a minimum length.
 */
package app.util;

public class StringUtil {
    /**
     * Null counts as empty; for example, ("7", "0", 2) gives "07".
     */
    public static String padLeft(String str, String chars, int maxLength){
        if (str == null){
            str = "";
        }

        String result = str;

        while(result.length() < maxLength){
            result = chars + result;
        }

        return result;
    }
}
