/*
 * Holds one app-wide SharedPreferences, the default one for the given context, behind static typed
 * getters and putters. init must run before any other call, but only getPreferences checks this
 * and throws. Each put opens its own editor and finishes it with apply().
 */
package sim.hidevpn.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Settings {
    private static SharedPreferences preferences;

    public static SharedPreferences getPreferences() {
        if (preferences == null) {
            throw new RuntimeException("Settings not initialized, please call Settings.init() first");
        }
        return preferences;
    }

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void incrementCount(String name) {
        // A missing key counts as 0, so the first call stores 1. The read and the write are
        // separate calls rather than one edit.
        int count = getInt(name, 0);
        putInt(name, count + 1);
    }

    public static void putInt(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getInt right after this sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
