package com.ixlalor.healthcheck.categories.keypad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UEventObserver;
import android.util.Slog;

import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * Left-side twin of TriKeyRightManager. The left slider is a switch-class device: its position
 * (1 normal, 2 do not disturb, 3 mute) is read from its state file, and its uevents carry the new
 * position as SWITCH_STATE. Each position is reported to one callback on the handler's thread.
 */
final public class TriKeyLeftManager {

    public enum TriKeyLeftMode {
        MODE_UNKNOWN,
        MODE_MUTE,
        MODE_DO_NOT_DISTURB,
        MODE_NORMAL;

        public static TriKeyLeftMode getTriKeyLeftMode(int iTriKeyLeftMode) {
            switch (iTriKeyLeftMode) {
                case 1:
                    return MODE_NORMAL;
                case 2:
                    return MODE_DO_NOT_DISTURB;
                case 3:
                    return MODE_MUTE;
                // Any other state, such as 0 or 4, becomes MODE_UNKNOWN.
                default:
                    return MODE_UNKNOWN;
            }
        }
    }

    private static final String TAG = "TriKeyLeftManager";
    private static final String NAME_TRI_KEY = "tri-state-key";
    /**
     * The uevent match string. The current position is read from STATE_PATH instead.
     */
    private static final String DEV_PATH = "/devices/virtual/switch/" + NAME_TRI_KEY;
    private static final String STATE_PATH = "/sys/class/switch/" + NAME_TRI_KEY + "/state";
    private static final int MSG_NEW_SWITCHTYPE = 1;

    private final TriKeySwitchObserver mObserver = new TriKeySwitchObserver();
    private boolean mObserving;
    private TriKeyLeftSwitchChangedCallback mTriKeyLeftSwitchChangedCallback;

    public interface TriKeyLeftSwitchChangedCallback {
        void onTriKeyLeftSwitchChanged(TriKeyLeftMode newMode);
    }

    public void setTriKeyLeftSwitchChangedCallback(
            TriKeyLeftSwitchChangedCallback triKeyLeftSwitchChangedCallback) {
        mTriKeyLeftSwitchChangedCallback = triKeyLeftSwitchChangedCallback;
    }

    /**
     * Like the right-side manager, the handler binds to the looper of the constructing thread, and
     * the constructor reports the current position at once.
     */
    final private Handler mHandler = new Handler(Looper.myLooper(), null, true) {
        @Override
        public void handleMessage(Message msg) {
            // The constructor's initial report is posted as a message, not delivered at once. A
            // callback set on the same thread right after construction still receives it; one set
            // later than that misses it.
            if (msg.what == MSG_NEW_SWITCHTYPE && mTriKeyLeftSwitchChangedCallback != null) {
                mTriKeyLeftSwitchChangedCallback.onTriKeyLeftSwitchChanged(
                        TriKeyLeftMode.getTriKeyLeftMode(msg.arg1));
            }
        }
    };

    public TriKeyLeftManager() {
        // Field initializers, mHandler included, run before this body, so start() can post
        // messages.
        start();
    }

    /**
     * Reads the current position and starts observing, once, when the device has the switch.
     */
    public void start() {
        try {
            char[] buffer = new char[1024];
            FileReader file = new FileReader(STATE_PATH);
            // read returns -1 on an empty file; the resulting exception is logged, just like a
            // non-numeric state, and observing still starts.
            int len = file.read(buffer, 0, 1024);
            file.close();
            update(Integer.parseInt(new String(buffer, 0, len).trim()));
        } catch (FileNotFoundException e) {
            Slog.w(TAG, STATE_PATH + " not found: this kernel has no left tri-state key");
            // Without the state file nothing is reported and no uevents are observed.
            return;
        } catch (Exception e) {
            Slog.e(TAG, "", e);
        }
        // Repeated calls re-read and report the position, but the observer is registered only
        // once.
        if (!mObserving) {
            mObserver.startObserving("DEVPATH=" + DEV_PATH);
            mObserving = true;
        }
    }

    public void Stop() {
        // Only stops uevents; the position is not read again until start.
        if (mObserving) {
            mObserver.stopObserving();
            mObserving = false;
        }
    }

    private void update(int state) {
        // The raw state rides in arg1 and is turned into a mode on the handler's thread.
        mHandler.obtainMessage(MSG_NEW_SWITCHTYPE, state, 0).sendToTarget();
    }

    private class TriKeySwitchObserver extends UEventObserver {
        @Override
        public void onUEvent(UEventObserver.UEvent event) {
            // Runs on the observer's thread; update hands the state over to the handler.
            Slog.v(TAG, "TriKeySwitch UEVENT: " + event.toString());
            if (!NAME_TRI_KEY.equals(event.get("SWITCH_NAME"))) {
                return;
            }
            try {
                // A missing SWITCH_STATE also lands in the catch, since parseInt(null) throws
                // NumberFormatException.
                update(Integer.parseInt(event.get("SWITCH_STATE")));
            } catch (NumberFormatException e) {
                Slog.e(TAG, "", e);
            }
        }
    }
}
