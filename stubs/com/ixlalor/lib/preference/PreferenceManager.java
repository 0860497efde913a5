/*
 * Stand-in for the vendor UI library's PreferenceManager (com.ixlalor.lib.preference), which can't
 * be had. It hands on to android.preference.PreferenceManager, so it reads the same default
 * preferences that code writes through the framework class.
 */
package com.ixlalor.lib.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    private PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
