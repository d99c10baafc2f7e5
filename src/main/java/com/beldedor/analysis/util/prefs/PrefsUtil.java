/*
 * Reads and writes strings and longs in the private SharedPreferences file "beldedor_analysis".
 * init must run before any get or put, and isReady tells whether it has.
 */
package com.beldedor.analysis.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences file.
 */
public class PrefsUtil {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("beldedor_analysis", Context.MODE_PRIVATE);
    }

    public static boolean isReady() {
        return prefs != null;
    }

    public static String getString(String key) {
        // A missing key reads as "" here and as 0 in getLong.
        return prefs.getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background; the value is readable at once.
        prefs.edit().putString(key, value).apply();
    }

    public static long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
