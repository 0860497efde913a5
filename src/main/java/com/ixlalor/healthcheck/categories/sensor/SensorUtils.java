package com.ixlalor.healthcheck.categories.sensor;

/**
 * Shared flag of the sensor items: whether the user let the last sensor dialog time out.
 */
public class SensorUtils {

    /**
     * Volatile, so a value written on one thread is seen by reads on any other thread.
     */
    private static volatile boolean sDialogTimeOut;

    public static void setDialogTimeOut(boolean timeOut) {
        sDialogTimeOut = timeOut;
    }

    public static boolean getDialogTimeOut() {
        return sDialogTimeOut;
    }
}
