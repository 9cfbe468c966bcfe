/*
 * Stores two app-wide boolean flags, hasData and isRN15Active, in the default shared preferences.
 * The public getters and setters go through two private helpers. The getters return false when a
 * key was never written. Saves use apply, so they are written to disk asynchronously while later
 * reads in the same process already see the new value.
 */
package com.solberix.optimus;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class PreferenceWrapper {

    private static final String HAS_DATA = "hasData";
    private static final String RN15_ON = "isRN15Active";

    private static void saveBoolean(Context context, String key, boolean b) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, b).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean bDefault) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, bDefault);
    }

    public static boolean getHasData(Context context) {
        return getBoolean(context, HAS_DATA, false);
    }

    public static void setHasData(Context context, boolean b) {
        saveBoolean(context, HAS_DATA, b);
    }

    public static boolean getIsRN15Active(Context context) {
        return getBoolean(context, RN15_ON, false);
    }

    public static void setIsRN15Active(Context context, boolean b) {
        saveBoolean(context, RN15_ON, b);
    }
}
