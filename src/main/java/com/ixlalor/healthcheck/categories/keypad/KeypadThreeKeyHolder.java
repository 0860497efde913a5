/*
 * Tracks which positions of a three-position switch, on a right or a left switch, have already
 * been drawn, using one boolean flag per position keyed by six integer key codes. Callers share
 * the one instance returned by getSingelInstance. They mark a position with setDrawKeyCode, query
 * it with getDrawKeyCode and reset every flag with clearAllDrawKeys. The codes in the 1000 range
 * are the right-switch positions and those in the 11000 range the left-switch ones; they must
 * match the codes the check item sends.
 */
package com.ixlalor.healthcheck.categories.keypad;

public class KeypadThreeKeyHolder {
    private static final int KEYCODE_TRIKEY_MUTE = 1002;
    private static final int KEYCODE_TRIKEY_NORMAL = 1000;
    private static final int KEYCODE_TRIKEY_NORMAL_LEFT = 11000;
    private static final int KEYCODE_TRIKEY_MUTE_LEFT = 11002;
    private static final int KEYCODE_TRIKEY_DONTDISTURB = 1001;
    private static final int KEYCODE_TRIKEY_DONTDISTURB_LEFT = 11001;
    private boolean mDrawThreeKeyNormal;
    private boolean mDrawThreeKeyMute;
    private boolean mDrawThreeKeyNoDisturb;
    private boolean mDrawThreeKeyNormalLeft;
    private boolean mDrawThreeKeyMuteLeft;
    private boolean mDrawThreeKeyNoDisturbLeft;
    /**
     * The shared instance, created on the first getSingelInstance call and reused afterwards.
     */
    private static volatile KeypadThreeKeyHolder sKeypadThreeKeyHolder = null;

    /**
     * Creates the instance lazily on the first call; every later call returns that same object, so
     * flags set through one caller are seen by all others.
     */
    public static KeypadThreeKeyHolder getSingelInstance() {
        if (sKeypadThreeKeyHolder == null) {
            sKeypadThreeKeyHolder = new KeypadThreeKeyHolder();
        }
        return sKeypadThreeKeyHolder;
    }

    private KeypadThreeKeyHolder() {
        mDrawThreeKeyNormal = false;
        mDrawThreeKeyMute = false;
        mDrawThreeKeyNoDisturb = false;
        mDrawThreeKeyNormalLeft = false;
        mDrawThreeKeyMuteLeft = false;
        mDrawThreeKeyNoDisturbLeft = false;
    }

    /**
     * A code outside the six constants falls through to the final return, so it always reads as
     * not drawn.
     */
    public boolean getDrawKeyCode(int keyCode) {
        switch (keyCode) {
            case KEYCODE_TRIKEY_NORMAL:
                return mDrawThreeKeyNormal;
            case KEYCODE_TRIKEY_MUTE:
                return mDrawThreeKeyMute;
            case KEYCODE_TRIKEY_DONTDISTURB:
                return mDrawThreeKeyNoDisturb;
            case KEYCODE_TRIKEY_NORMAL_LEFT:
                return mDrawThreeKeyNormalLeft;
            case KEYCODE_TRIKEY_MUTE_LEFT:
                return mDrawThreeKeyMuteLeft;
            case KEYCODE_TRIKEY_DONTDISTURB_LEFT:
                return mDrawThreeKeyNoDisturbLeft;
        }
        return false;
    }

    /**
     * This only ever sets a flag to true, and unknown codes are ignored; a flag stays set until
     * clearAllDrawKeys runs.
     */
    public void setDrawKeyCode(int keyCode) {
        switch (keyCode) {
            case KEYCODE_TRIKEY_NORMAL:
                mDrawThreeKeyNormal = true;
                break;
            case KEYCODE_TRIKEY_MUTE:
                mDrawThreeKeyMute = true;
                break;
            case KEYCODE_TRIKEY_DONTDISTURB:
                mDrawThreeKeyNoDisturb = true;
                break;
            case KEYCODE_TRIKEY_NORMAL_LEFT:
                mDrawThreeKeyNormalLeft = true;
                break;
            case KEYCODE_TRIKEY_MUTE_LEFT:
                mDrawThreeKeyMuteLeft = true;
                break;
            case KEYCODE_TRIKEY_DONTDISTURB_LEFT:
                mDrawThreeKeyNoDisturbLeft = true;
                break;
        }
    }

    /**
     * Resets all six flags to the state the constructor creates, so every position counts as not
     * drawn again.
     */
    public void clearAllDrawKeys() {
        mDrawThreeKeyNormal = false;
        mDrawThreeKeyMute = false;
        mDrawThreeKeyNoDisturb = false;
        mDrawThreeKeyNormalLeft = false;
        mDrawThreeKeyMuteLeft = false;
        mDrawThreeKeyNoDisturbLeft = false;
    }

}
