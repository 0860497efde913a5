/*
 * Keeps process-wide static copies of connectivity states recorded before checks change them; the
 * GPS check stores its starting location mode and backup mode here for later restoring.
 */
package com.ixlalor.healthcheck.categories.connectivity;

public class InitStateHolder {
    /**
     * Initial value of every slot, meaning nothing has been recorded yet.
     */
    public static final int STATE_INVALID = -1;

    private static int sWlanState = STATE_INVALID;
    private static int sBluetoothState = STATE_INVALID;
    private static int sGpsState = STATE_INVALID;
    private static int sGpsBackupState = STATE_INVALID;

    public static void setWlanState(int state) {
        sWlanState = state;
    }

    public static int getWlanState() {
        return sWlanState;
    }

    public static void setBluetoothState(int state) {
        sBluetoothState = state;
    }

    public static int getBluetoothState() {
        return sBluetoothState;
    }

    public static void setGpsState(int state) {
        sGpsState = state;
    }

    public static int getGpsState() {
        return sGpsState;
    }

    public static void setGpsBackupState(int state) {
        sGpsBackupState = state;
    }

    public static int getGpsBackupState() {
        return sGpsBackupState;
    }
}
