package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Fabric's Crashlytics, which no registry serves: it keeps the keys that the app
 * sets for crash reports and writes them, and the exceptions it is handed, to the Android log
 * instead of sending them to a reporting service.
 */
public final class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new TreeMap<>();

    private Crashlytics() {
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
        Log.i(TAG, key + " = " + value);
    }

    public static void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public static synchronized void logException(Throwable throwable) {
        Log.e(TAG, "keys " + keys, throwable);
    }
}
