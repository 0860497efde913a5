/*
 * Registers and unregisters this package with a platform whitelist service for a timed protection
 * stage, calling a hidden class through reflection only when the device reports the matching
 * system feature. Each call builds a fresh instance through the class's Context constructor, and
 * any failure is logged rather than thrown.
 */
package com.ixlalor.healthcheck.util;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SelfProtectUtils {
    private static final String TAG = "SelfProtectUtils";

    private static final String FEATURE_SELF_PROTECT = "oneplus.selfprotect.support";
    private static final String CLASS_NAME = "android.app.OneplusWhiteListManager";
    private static final String METHOD_ADD_STAGE = "addStageProtectInfo";
    private static final String METHOD_REMOVE_STAGE = "removeStageProtectInfo";
    // 10min
    private static final long SELF_PROCTECT_TIME_OUT = 10 * 60 * 1000L;

    /**
     * Passes the package name and the timeout in milliseconds, 10 * 60 * 1000 = 600000, to the add
     * method looked up by its (String, long) signature.
     */
    public static void addSelfProctect(Context ctx) {
        if (hasSelfProctectFeature(ctx)) {
            try {
                Class<?> cls =Class.forName(CLASS_NAME);
                Constructor<?> constructor = cls.getConstructor(Context.class);
                constructor.setAccessible(true);
                Object object = constructor.newInstance(ctx);
                Method method = cls.getMethod(METHOD_ADD_STAGE, String.class, long.class);
                method.invoke(object, "com.ixlalor.healthcheck", SELF_PROCTECT_TIME_OUT);
            } catch (Exception e) {
                ColorLog.e(TAG, "addSelfProctect Exception: " + e.toString());
            }
        }
    }

    /**
     * Undoes addSelfProctect for the same package name; the remove method takes only the name.
     */
    public static void removeSelfProctect(Context ctx) {
        if (hasSelfProctectFeature(ctx)) {
            try {
                Class<?> cls =Class.forName(CLASS_NAME);
                Constructor<?> constructor = cls.getConstructor(Context.class);
                constructor.setAccessible(true);
                Object object = constructor.newInstance(ctx);
                Method method = cls.getMethod(METHOD_REMOVE_STAGE, String.class);
                method.invoke(object, "com.ixlalor.healthcheck");
            } catch (Exception e) {
                ColorLog.e(TAG, "removeSelfProctect() Exception: " + e.toString());
            }
        }
    }

    /**
     * Treats an exception from the package manager as the feature being absent, so both callers
     * then do nothing.
     */
    private static boolean hasSelfProctectFeature(Context context) {
        boolean hasFeature = false;
        try {
            hasFeature = context.getPackageManager().hasSystemFeature(FEATURE_SELF_PROTECT);
        } catch (Exception e) {
            ColorLog.e(TAG, "hasSelfProtectFeature() Exception: " + e.toString());
        }

        ColorLog.v(TAG, "hasSelfProtectFeature() return: " + hasFeature);
        return hasFeature;
    }
}
