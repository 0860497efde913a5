/*
 * Each method passes tag and message straight to the android.util.Log method of the same level.
 */
package com.ixlalor.healthcheck.util;

import android.util.Log;

/**
 * The app's log calls, handed on to android.util.Log.
 */
public class ColorLog {

    /**
     * Each method returns whatever Log returns, the number of bytes written.
     */
    public static int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }
}
