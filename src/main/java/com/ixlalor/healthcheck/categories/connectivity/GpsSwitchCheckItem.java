/*
 * Exercises the device's location switch by writing the secure location mode off and on and
 * following the mode-change broadcasts that result. onCheck records the starting mode and backup
 * mode, then a worker thread makes the first toggle and arms a 15-second timeout. The broadcast
 * receiver makes the second toggle and, once both transitions are seen, posts a success message 3
 * seconds later. mStateQueue holds the states requested so far, and the receiver matches against
 * it to choose the next step. The main-thread handler turns a timeout into an ERROR callback and
 * success into a NORMAL one, while pause and stop unregister the receiver, drop pending messages
 * and write the starting modes back.
 */
package com.ixlalor.healthcheck.categories.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Check GPS switch by toggling the location mode and waiting for the mode change broadcasts.
 */
public class GpsSwitchCheckItem extends AutoCheckItem {
    private static final String TAG = "GpsSwitchCheckItem";
    private static final String KEY = "item_gps_switch";

    private static final int GPS_STATE_OFF = 0;
    private static final int GPS_STATE_ON = 1;

    /**
     * Handler message codes; while MSG_CHECK_TIMEOUT is pending, a toggle's broadcast is still
     * awaited.
     */
    private static final int MSG_CHECK_TIMEOUT = 0x01;
    private static final int MSG_CHECK_OK = 0x02;

    /**
     * Delays in milliseconds: the wait for an unreadable start mode, the time each toggle has to
     * be broadcast, and the pause before success is reported.
     */
    private static final int START_CHECK_DELAY = 1 * 1000;
    private static final int CHECK_TIMEOUT = 15 * 1000;
    private static final int SHOW_RESULT_DELAY = 3 * 1000;

    /**
     * Location mode read before the first toggle; when restoring, any value other than
     * GPS_STATE_OFF is treated as on.
     */
    private int mInitState = InitStateHolder.STATE_INVALID;
    private boolean mInitStateOK;
    /**
     * States requested in order, e.g. [ON] after the first disable and [ON, OFF] after the
     * re-enable; it is null before the first toggle and after a pause, which makes the receiver
     * ignore broadcasts.
     */
    private List<Integer> mStateQueue;
    private boolean mRegisteredReceiver;
    private boolean mIsCheckStarted;
    private boolean mIsCheckPaused;
    private boolean mIsCheckFinished;

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages can already be queued when a pause or finish happens, so they are dropped
            // here instead of reported.
            if (isCheckTerminated()) {
                return;
            }

            switch (msg.what) {
                case MSG_CHECK_TIMEOUT:
                    // A timeout is reported as ERROR, which onCheckResult maps to an error result.
                    getResultCallback().onResultCallback(CheckItem.ERROR);
                    break;
                case MSG_CHECK_OK:
                    getResultCallback().onResultCallback(CheckItem.NORMAL);
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
                return;
            }

            // The broadcast is not used for the mode, so the current secure setting is read again.
            final int mode = getLocationMode();
            ColorLog.d(TAG, "onReceive, mode=" + mode);
            switch (mode) {
                // -1 means the setting could not be read, so this broadcast changes nothing.
                case -1:
                    break;

                case Settings.Secure.LOCATION_MODE_OFF:
                    // A broadcast that arrives before the start mode is known settles it instead
                    // of advancing the check; the worker thread reads mInitStateOK again after its
                    // 1-second sleep.
                    if (!mInitStateOK) {
                        mInitState = mode;
                        mInitStateOK = true;
                        InitStateHolder.setGpsState(mInitState);
                        return;
                    }

                    if (mStateQueue == null) {
                        return;
                    }

                    // A matching broadcast cancels the pending timeout before it is decided
                    // whether another toggle follows.
                    mHandler.removeMessages(MSG_CHECK_TIMEOUT);

                    if (isCheckTerminated()) {
                        return;
                    }

                    // Start was on: the queue is [ON] and this off broadcast confirms the disable,
                    // so OFF is recorded and location is switched back on under a new timeout.
                    if (mStateQueue.size() == 1 && mStateQueue.get(0) == GPS_STATE_ON) {
                        addToQueue(GPS_STATE_OFF);
                        ColorLog.d(TAG, "1.disable--->enable");
                        setGpsEnabled(true);
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);

                    } else if (mStateQueue.size() == 2 && mStateQueue.get(1) == GPS_STATE_ON) {
                        // The queue is [OFF, ON] and this off broadcast confirms the second
                        // toggle, so location is enabled and success is posted after 3 seconds.
                        ColorLog.d(TAG, "3.disable--->enable");
                        setGpsEnabled(true);
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_OK, SHOW_RESULT_DELAY);
                    }
                    break;

                default:
                    if (!mInitStateOK) {
                        mInitState = mode;
                        mInitStateOK = true;
                        InitStateHolder.setGpsState(mInitState);
                        return;
                    }

                    if (mStateQueue == null) {
                        return;
                    }

                    mHandler.removeMessages(MSG_CHECK_TIMEOUT);

                    if (isCheckTerminated()) {
                        return;
                    }

                    // Start was on and the queue is [ON, OFF]: this on broadcast completes the
                    // round trip, so success is posted after 3 seconds.
                    if (mStateQueue.size() == 2 && mStateQueue.get(1) == GPS_STATE_OFF) {
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_OK, SHOW_RESULT_DELAY);

                    } else if (mStateQueue.size() == 1 && mStateQueue.get(0) == GPS_STATE_OFF) {
                        // Start was off: the queue is [OFF] and this on broadcast confirms the
                        // enable, so ON is recorded and location is switched off under a new
                        // timeout.
                        addToQueue(GPS_STATE_ON);
                        ColorLog.d(TAG, "2.enable--->disable");
                        setGpsEnabled(false);
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                    }
                    break;
            }
        }
    };

    public GpsSwitchCheckItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.item_gps_switch).build();
    }

    @Override
    protected void onCheck(final ICheckResultCallback resultCallback) {
        // The start mode is captured only on the first call, so a later call, such as one after a
        // pause restored the settings, reuses the mode recorded then.
        if (!mIsCheckStarted) {
            mIsCheckStarted = true;

            mInitState = getLocationMode();
            if (mInitState != InitStateHolder.STATE_INVALID) {
                mInitStateOK = true;
            }

            if (mInitStateOK) {
                InitStateHolder.setGpsState(mInitState);
            }

            // Saved so that pause and stop can write the backup mode back.
            InitStateHolder.setGpsBackupState(getLocationBackupMode());
        }

        registerReceiver();

        // The first toggle runs off the calling thread because it may sleep for 1 second while
        // waiting for the start mode.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mInitStateOK) {
                    ColorLog.d(TAG, "gps state not settled before checking");
                    try {
                        Thread.sleep(START_CHECK_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (!mInitStateOK) {
                        mInitState = getLocationMode();
                        // If the mode is still unreadable after the wait, the start is taken as
                        // off, so the check begins by enabling.
                        if (mInitState == InitStateHolder.STATE_INVALID) {
                            mInitState = GPS_STATE_OFF;
                            ColorLog.d(TAG, "gps state not settled after waiting");
                        }

                        mInitStateOK = true;
                        InitStateHolder.setGpsState(mInitState);
                    }
                }

                // Each branch seeds the queue with the start state and makes the opposite toggle;
                // the receiver drives the remaining steps.
                if (mInitState == GPS_STATE_OFF) {
                    addToQueue(GPS_STATE_OFF);
                    ColorLog.d(TAG, "2.disable--->enable");
                    setGpsEnabled(true);

                    // Removing first leaves a single timeout pending even if onCheck runs again.
                    mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                } else {
                    addToQueue(GPS_STATE_ON);
                    ColorLog.d(TAG, "1.enable--->disable");
                    setGpsEnabled(false);

                    mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                }
            }
        }).start();
    }

    @Override
    protected void onStopCheck() {
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);

        // Only the first stop restores the settings; ensureCheckFinished makes every later call
        // return here.
        if (ensureCheckFinished()) {
            return;
        }

        // Restore gps state
        setGpsEnabled(mInitState != GPS_STATE_OFF);
        setLocationBackupMode(InitStateHolder.getGpsBackupState());
    }

    @Override
    protected void onPauseCheck() {
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        setCheckPaused(true);
        // With the queue cleared, broadcasts caused by the restore below return before doing
        // anything.
        mStateQueue = null;

        // Restore to the initial state
        setGpsEnabled(mInitState != GPS_STATE_OFF);
        setLocationBackupMode(InitStateHolder.getGpsBackupState());
    }

    @Override
    protected void onResumeCheck() {
        setCheckPaused(false);
        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        // Result already set, reuse it
        if (mResult != null) {
            return mResult;
        }

        CheckResult checkResult = null;
        if (result == CheckItem.NORMAL) {
            checkResult = new NormalCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
        } else if (result == CheckItem.ERROR) {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_negative_label1).build());
            checkResult.setRepairLabel(new StringWrapper.Builder(mContext, R.string.result_repair_label_gps).build());
        } else {
            // Any other code falls back to mResult, which was already found null above, so null is
            // returned.
            checkResult = mResult;
        }

        return checkResult;
    }

    private void registerReceiver() {
        // The flag keeps register and unregister paired, since unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        if (!mRegisteredReceiver) {
            mContext.registerReceiver(mReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
            mRegisteredReceiver = true;
        }
    }

    private void unregisterReceiver() {
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mRegisteredReceiver = false;
        }
    }

    /**
     * Test-and-set under the object lock: it returns false on the first call and true on every
     * later one.
     */
    private synchronized boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        }

        mIsCheckFinished = true;
        return false;
    }

    /**
     * Reads both flags under the lock that ensureCheckFinished and setCheckPaused also take.
     */
    private synchronized boolean isCheckTerminated() {
        return mIsCheckPaused || mIsCheckFinished;
    }

    private synchronized void setCheckPaused(boolean paused) {
        mIsCheckPaused = paused;
    }

    private void addToQueue(int state) {
        if (mStateQueue == null) {
            mStateQueue = new ArrayList<Integer>();
        }
        mStateQueue.add(state);
    }

    /**
     * -1 is returned when the setting is absent; it equals InitStateHolder.STATE_INVALID, which
     * onCheck compares against.
     */
    private int getLocationMode() {
        int mode = Settings.Secure.getInt(mContext.getContentResolver(),
                Settings.Secure.LOCATION_MODE, -1);
        ColorLog.d(TAG, "getLocationMode, mode=" + mode);
        return mode;
    }

    private int getLocationBackupMode() {
        int backupMode = Settings.System.getInt(mContext.getContentResolver(),
                "location_mode_backup", -1);
        ColorLog.d(TAG, "getLocationBackupMode, backupMode=" + backupMode);
        return backupMode;
    }

    /**
     * A missing setting (-1) counts as disabled, as does LOCATION_MODE_OFF.
     */
    private boolean isGpsEnabled() {
        final int mode = getLocationMode();
        return mode != -1 && mode != Settings.Secure.LOCATION_MODE_OFF;
    }

    private void setGpsEnabled(boolean enable) {
        // Enabling writes the saved backup mode, or high accuracy when none is stored, so the
        // earlier on-mode is reused rather than a fixed one.
        if (enable) {
            final int backupMode = Settings.System.getInt(mContext.getContentResolver(),
                    "location_mode_backup", Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            Settings.Secure.putInt(mContext.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, backupMode);
        } else {
            Settings.Secure.putInt(mContext.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    private void setLocationBackupMode(int mode) {
        // Failures are logged rather than thrown, so a pause or stop still completes.
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    "location_mode_backup", mode);
        } catch (Throwable t) {
            ColorLog.w(TAG, "Error setLocationBackupMode, " + t.getMessage());
        }
    }
}
