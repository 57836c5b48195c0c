/*
 * Static wrappers over the context's default SharedPreferences. Each call looks the preferences up
 * again. Each write opens its own editor and commits it synchronously, so a put or remove is saved
 * before the method returns.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public final class PrefUtil {

    public static Map<String, ?> getAll(Context context) {
        return getPrefs(context).getAll();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    /**
     * An absent key returns 0, so a missing value and a stored zero look the same; use
     * getIntOrDefault when they must be told apart.
     */
    public static int getInt(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    public static int getIntOrDefault(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    /**
     * Returns the commit result, unlike the put methods.
     */
    public static boolean remove(Context context, String key) {
        return getPrefs(context).edit().remove(key).commit();
    }

    /**
     * Returns the argument rather than the commit result, so a caller can store and use a value in
     * one expression.
     */
    public static boolean putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
        return value;
    }

    public static int putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
        return value;
    }

    public static long putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
        return value;
    }

    public static String putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
        return value;
    }
}
