package com.ixlalor.healthcheck.categories.keypad;

import android.view.KeyEvent;

/**
 * Process-wide record of which keys have already been reported during the current keypad check:
 * home, menu or app switch (one key), back, power and the two volume keys.
 */
public class KeypadHolder {
    private boolean mDrawHome;
    private boolean mDrawMenu;
    private boolean mDrawBack;
    private boolean mDrawPower;
    private boolean mDrawVolumeUp;
    private boolean mDrawVolumeDown;
    private static volatile KeypadHolder sKeypadHolder = null;

    /**
     * Created on the first call. The marks last for the whole process until clearAllDrawKeys.
     */
    public static KeypadHolder getSingelInstance() {
        if (sKeypadHolder == null) {
            sKeypadHolder = new KeypadHolder();
        }
        return sKeypadHolder;
    }

    private KeypadHolder() {
        // A new holder starts with every key unseen.
        clearAllDrawKeys();
    }

    /**
     * Returns whether the given key was already marked. Menu and app switch read the same mark;
     * any other key code reads as false.
     */
    public boolean getDrawKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return mDrawHome;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                return mDrawMenu;
            case KeyEvent.KEYCODE_BACK:
                return mDrawBack;
            case KeyEvent.KEYCODE_POWER:
                return mDrawPower;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return mDrawVolumeUp;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return mDrawVolumeDown;
        }
        return false;
    }

    /**
     * Marks a key as seen. Unknown key codes are ignored.
     */
    public void setDrawKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                // Marks are only ever set here, so repeated presses of a key leave it true.
                mDrawHome = true;
                break;
            case KeyEvent.KEYCODE_MENU:
            // Marking either key makes both KEYCODE_MENU and KEYCODE_APP_SWITCH read as seen.
            case KeyEvent.KEYCODE_APP_SWITCH:
                mDrawMenu = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                mDrawBack = true;
                break;
            case KeyEvent.KEYCODE_POWER:
                mDrawPower = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                mDrawVolumeUp = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mDrawVolumeDown = true;
                break;
        }
    }

    /**
     * Resets every key to unseen.
     */
    public void clearAllDrawKeys() {
        // The only reset. Because the holder is process-wide, a new check keeps the previous
        // check's marks until this is called.
        mDrawHome = false;
        mDrawMenu = false;
        mDrawBack = false;
        mDrawPower = false;
        mDrawVolumeUp = false;
        mDrawVolumeDown = false;
    }

}
