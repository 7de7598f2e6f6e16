/*
 * Stateless helpers for logging errors, joining strings, saving a preference and naming adjustment
 * types.
 */
package util;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * The app's static log, string and preference helper.
 */
public final class AppLog {

    private AppLog() {
    }

    /** Logs prefix + the exception's message under tag. */
    public static void logException(Throwable e, StringBuilder prefix, String tag) {
        prefix.append(e.getMessage());
        Log.e(tag, prefix.toString());
    }

    /** Logs message + value under tag. */
    public static void logValue(String message, int value, String tag) {
        Log.e(tag, message + value);
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        // apply writes the change in the background and does not report failure.
        prefs.edit().putBoolean(key, value).apply();
    }

    /** prefix + value */
    public static String concat(int value, String prefix) {
        return prefix + value;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends to the caller's builder as well as returning its text.
     */
    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static StringBuilder builder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /** The label of an adjustment type: 1 UOM, 2 QTY, 3 PRICE. */
    public static String typeLabel(int type) {
        // Any other type, including 0, gives an empty string.
        switch (type) {
            case 1:
                return "UOM";
            case 2:
                return "QTY";
            case 3:
                return "PRICE";
            default:
                return "";
        }
    }
}
