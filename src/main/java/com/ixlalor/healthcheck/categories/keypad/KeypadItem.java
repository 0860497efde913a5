/*
 * Runs a manual keypad check in which the user presses hardware keys and each press is reported as
 * check data. Starting, resuming or returning to the foreground first calls lockKeyMode, which
 * broadcasts a key lock mode and, on three listed phone names, saves and clears two system
 * settings. It then calls registInterceptor, which wraps the window callback of the current
 * CompleteCheckActivity. Stopping, pausing, going to the background or producing a result reverses
 * this in the same order: unlock, restore the saved settings after a delay, and undo the wrapper.
 * The wrapper turns each completed key press into a ManuCheckData sent to CheckCategoryManager,
 * skipping keys that KeypadHolder already marks. Static state holds the phone name, the saved
 * settings and the single interceptor instance.
 */
package com.ixlalor.healthcheck.categories.keypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowCallbackWrapper;

import com.ixlalor.healthcheck.HealthCheckApplication;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.ManuCheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.ICheckDataUpdate;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.DeviceInfoUtils;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.HashMap;

public class KeypadItem extends ManuCheckItem {

    private static final String TAG = "KeypadItem";
    private static final String KEY = "item_keypad";

    /**
     * Every lock and unlock broadcast carries a mode under KEY_LOCK_MODE and this app's process
     * name under KEY_PROCESS_NAME.
     */
    private static final String ACTION_MODE_LOCK = "com.oem.intent.action.KEY_LOCK_MODE";
    private static final String KEY_LOCK_MODE = "KeyLockMode";
    private static final String KEY_PROCESS_NAME = "ProcessName";

    /**
     * Map key under which a pressed key code travels in ManuCheckData;
     * KeypadThreeKeyCustomView.update reads it back as an Integer.
     */
    public static final String KEY_CODE = "key_code";

    /**
     * Modes sent with the broadcast: NORMAL on unlock, POWER_HOME for the three listed phone
     * names, and POWER for any other name.
     */
    private static final int KEY_LOCK_MODE_NORMAL = 0x00;
    private static final int KEY_LOCK_MODE_POWER = 0x01;
    private static final int KEY_LOCK_MODE_POWER_HOME = 0x02;

    private static final long DELAY_TIME = 1000;

    /**
     * Created in onCheck on the calling thread's Looper and used only by resumeNavKeyStatus. An
     * unlock path that finds saved settings therefore needs onCheck to have run first.
     */
    private Handler mHandler;
    /**
     * The pending retry of registInterceptor and the handler it waits on; unregistInterceptor
     * removes it.
     */
    private Handler mRegistHandler;
    private Runnable mRegistRunnable;
    /**
     * Set by lockKeyMode and read by the key wrapper. Every start path calls lockKeyMode before
     * registInterceptor, so it is set before the wrapper sees any key.
     */
    private static String phoneName;

    /**
     * Saved values of the two system settings. lockKeyMode saves them, unless a saved value is
     * still waiting to be written back, and sets the settings to 0; resumeNavKeyStatus writes the
     * saved values back. Being static, they are shared by every instance.
     */
    public static int BUTTONS_SHOW_ON_SCREEN_NAVKEYS=0;
    private static int OEM_ACC_KEY_LOCK_MODE=0;

    public KeypadItem(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.cat_keypad_label).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        // Marks left from an earlier run would matter twice: the wrapper consumes marked keys
        // without reporting them, and KeypadImageView draws a circle for each.
        KeypadHolder.getSingelInstance().clearAllDrawKeys();
        // Only runs the delayed restores posted by resumeNavKeyStatus; handleMessage adds nothing
        // to the default.
        this.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        // lockKeyMode goes first because it sets phoneName, which the wrapper installed next reads
        // on every key.
        lockKeyMode();
        registInterceptor();
    }

    @Override
    protected void onStopCheck() {
        KeypadHolder.getSingelInstance().clearAllDrawKeys();
        unLockKeyMode();
        unregistInterceptor();
    }

    @Override
    protected void onResumeCheck() {
        // Unlike onCheck, this keeps the KeypadHolder marks, so keys pressed before a pause still
        // count as done.
        lockKeyMode();
        registInterceptor();
    }

    @Override
    protected void onPauseCheck() {
        // KeypadHolder marks are not cleared here, unlike onStopCheck, so a later onResumeCheck
        // carries on from them.
        unLockKeyMode();
        unregistInterceptor();
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        KeypadHolder.getSingelInstance().clearAllDrawKeys();
        unLockKeyMode();
        unregistInterceptor();
        CheckResult checkResult;
        // Only CheckItem.NORMAL gives a positive result. Any other value gives an error result
        // that also carries a repair label.
        if (result == CheckItem.NORMAL) {
            checkResult = new NormalCheckResult();
            checkResult.setResultLabel(
                    new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
        } else {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(
                    new StringWrapper.Builder(mContext, R.string.result_negative_label1).build());
            checkResult.setRepairLabel(
                    new StringWrapper.Builder(mContext, R.string.result_repair_label2).build());
        }
        return checkResult;
    }

    @Override
    protected void onChangeToForeground() {
        lockKeyMode();
        registInterceptor();
    }

    @Override
    protected void onChangeToBackground() {
        unLockKeyMode();
        unregistInterceptor();
    }

    private void lockKeyMode() {
        final Intent intent_mode = new Intent(ACTION_MODE_LOCK);
        // Refreshed on every lock, so the static copy used by the wrapper follows the current
        // name. A null name falls into the else branch.
        phoneName = DeviceInfoUtils.getPhoneName(mContext);
        if (phoneName != null && (phoneName.equals("OnePlus 5") ||
                phoneName.equals("OnePlus 3T") || phoneName.equals("OnePlus 3"))) {

            // A saved value not yet written back is kept, as the setting reads 0 until then.
            if (BUTTONS_SHOW_ON_SCREEN_NAVKEYS == 0) {
                BUTTONS_SHOW_ON_SCREEN_NAVKEYS = Settings.System.getInt(mContext.getContentResolver(),
                        "buttons_show_on_screen_navkeys", 0);
            }
            if (OEM_ACC_KEY_LOCK_MODE == 0) {
                OEM_ACC_KEY_LOCK_MODE = Settings.System.getInt(mContext.getContentResolver(),
                        "oem_acc_key_lock_mode", 0 );
            }
            // For example, navkeys saved as 1 and lock mode saved as 0 writes only navkeys back to
            // 0, then sleeps 500 ms on the calling thread. With both saved as 0, nothing is
            // written and there is no sleep.
            if (BUTTONS_SHOW_ON_SCREEN_NAVKEYS != 0 || OEM_ACC_KEY_LOCK_MODE != 0) {
                if (BUTTONS_SHOW_ON_SCREEN_NAVKEYS != 0) {
                    // A failed write is logged and ignored. The saved value stays non-zero, so
                    // resumeNavKeyStatus still writes it back later.
                    try {
                        Settings.System.putInt(mContext.getContentResolver(),
                                "buttons_show_on_screen_navkeys", 0);
                    } catch (Throwable e) {
                        ColorLog.w(TAG, "Error disableImmersiveModeConfirmationm, " + e.getMessage());
                    }
                }
                if (OEM_ACC_KEY_LOCK_MODE != 0) {
                    try {
                        Settings.System.putInt(mContext.getContentResolver(),
                                "oem_acc_key_lock_mode", 0);
                    } catch (Throwable e) {
                        ColorLog.w(TAG, "Error disableImmersiveModeConfirmationm, " + e.getMessage());
                    }
                }
                SystemClock.sleep(500);
            }
            intent_mode.putExtra(KEY_LOCK_MODE, KEY_LOCK_MODE_POWER_HOME);
        } else {
            intent_mode.putExtra(KEY_LOCK_MODE, KEY_LOCK_MODE_POWER);
        }
        intent_mode.putExtra(KEY_PROCESS_NAME, "com.ixlalor.healthcheck");
        mContext.sendBroadcast(intent_mode);
    }

    /**
     * Every device gets the NORMAL mode, whichever mode lockKeyMode sent. The restore of saved
     * settings follows and is itself delayed.
     */
    private void unLockKeyMode() {
        final Intent intent_mode = new Intent(ACTION_MODE_LOCK);
        intent_mode.putExtra(KEY_LOCK_MODE, KEY_LOCK_MODE_NORMAL);
        intent_mode.putExtra(KEY_PROCESS_NAME, "com.ixlalor.healthcheck");
        mContext.sendBroadcast(intent_mode);
        resumeNavKeyStatus();
    }

    /**
     * Wraps the window callback only when the current activity is a live CompleteCheckActivity. If
     * another activity is in front, it retries every DELAY_TIME ms until CompleteCheckActivity
     * appears or unregistInterceptor removes the retry. When no activity is known, it gives up.
     */
    private void registInterceptor() {
        Activity activity = HealthCheckApplication.ActivityCache.getInstance()
                .getCurrentActivity();
        if (activity != null && activity instanceof CompleteCheckActivity && !activity.isFinishing()
                && !activity.isDestroyed()) {
            // getSingelInstance binds to this activity only if no interceptor exists yet; an
            // existing one keeps the window it was built with.
            AppCompatActivityKeyInterceptor.getSingelInstance(activity, mContext, getCategoryKey())
                    .intercept();
        } else if (activity != null && !(activity instanceof CompleteCheckActivity)) {
            // A CompleteCheckActivity that is finishing or destroyed matches neither branch, so
            // nothing is wrapped and no retry is scheduled. Each retry posts on a new Handler and
            // replaces mRegistHandler and mRegistRunnable, so only the latest pending retry can be
            // removed. The runnable logs the activity that was current when it was scheduled.
            mRegistHandler = new Handler();
            mRegistHandler.postDelayed(mRegistRunnable = new Runnable() {

                @Override
                public void run() {
                    ColorLog.w(TAG, "registInterceptor delayed: activity now is "
                            + activity.getLocalClassName());
                    registInterceptor();
                }
            }, DELAY_TIME);
        }
    }

    private void unregistInterceptor() {
        if (mRegistHandler != null) {
            // Removing the pending retry first stops it from wrapping a window again after this
            // call.
            mRegistHandler.removeCallbacks(mRegistRunnable);
        }
        Activity activity = HealthCheckApplication.ActivityCache.getInstance()
                .getCurrentActivity();
        // unIntercept also clears the singleton, so the next registInterceptor builds a new one
        // for whichever activity is current then. With no live activity the existing one is
        // undone on its own window.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // If no interceptor exists yet, getSingelInstance builds one for the current activity
            // only so that unIntercept can run and clear it.
            AppCompatActivityKeyInterceptor.getSingelInstance(activity, mContext, getCategoryKey())
                    .unIntercept();
        } else if (AppCompatActivityKeyInterceptor.sAppCompatActivityKeyInterceptor != null) {
            AppCompatActivityKeyInterceptor.sAppCompatActivityKeyInterceptor.unIntercept();
        }
    }

    private void resumeNavKeyStatus() {
        // Each saved setting is written back 250 ms later on mHandler and then reset to 0, which
        // lets the next lockKeyMode read a fresh value. A saved 0 means there is nothing to
        // restore.
        if (BUTTONS_SHOW_ON_SCREEN_NAVKEYS != 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Settings.System.putInt(mContext.getContentResolver(),
                            "buttons_show_on_screen_navkeys", BUTTONS_SHOW_ON_SCREEN_NAVKEYS);
                    BUTTONS_SHOW_ON_SCREEN_NAVKEYS=0;
                }
            }, 250);
        }
        if (OEM_ACC_KEY_LOCK_MODE != 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Settings.System.putInt(mContext.getContentResolver(),
                            "oem_acc_key_lock_mode", OEM_ACC_KEY_LOCK_MODE);
                    OEM_ACC_KEY_LOCK_MODE=0;
            }
            }, 250);
        }
    }

    /**
     * Holds one activity window and the callback that window had at construction, and swaps the
     * window's callback for a wrapper. Only one instance exists at a time, through
     * sAppCompatActivityKeyInterceptor, which clear resets.
     */
    private static class AppCompatActivityKeyInterceptor {

        private static final String FIELD_NAME_WINDOW = "mWindow";
        private static final String FIELD_NAME_DELEGATE = "mDelegate";

        private static volatile AppCompatActivityKeyInterceptor sAppCompatActivityKeyInterceptor =
                null;
        private Window mWindow;
        private Window.Callback mOriginalWindowCallback;

        private Context mContext;
        private String mCatKey;
        /**
         * Code of the last key-down seen; -1 means none since construction or clear.
         */
        private int mCurrentCode = -1;

        public static AppCompatActivityKeyInterceptor getSingelInstance(Activity activity,
                Context context, String catKey) {
            if (sAppCompatActivityKeyInterceptor == null) {
                sAppCompatActivityKeyInterceptor = new AppCompatActivityKeyInterceptor(activity,
                        context, catKey);
            }
            return sAppCompatActivityKeyInterceptor;
        }

        private AppCompatActivityKeyInterceptor(Activity activity, Context context,
                String catKey) {
            Window window = activity.getWindow();
            // Every later wrapper forwards to the callback captured here, so repeated intercept
            // calls replace the wrapper instead of nesting wrappers.
            mOriginalWindowCallback = window.getCallback();
            mWindow = window;

            mContext = context;
            mCatKey = catKey;
        }

        public void intercept() {
            try {
                if (mWindow != null && mOriginalWindowCallback != null) {
                    mWindow.setCallback(
                            new AppCompatWindowCallbackCustom(mOriginalWindowCallback, true));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void unIntercept() {
            try {
                if (mWindow != null && mOriginalWindowCallback != null) {
                    // Installs a wrapper with interception off, which forwards every event to the
                    // original callback, then drops this instance through clear.
                    mWindow.setCallback(
                            new AppCompatWindowCallbackCustom(mOriginalWindowCallback, false));
                }
                clear();
            } catch (Exception e) {
                // The exception is printed and swallowed. If it is thrown before clear, the
                // instance stays registered.
                e.printStackTrace();
            }
        }

        private void clear() {
            mWindow = null;
            mCurrentCode = -1;

            mContext = null;
            mCatKey = null;

            mOriginalWindowCallback = null;
            sAppCompatActivityKeyInterceptor = null;
        }

        private class AppCompatWindowCallbackCustom extends WindowCallbackWrapper {

            /**
             * When false, dispatchKeyEvent forwards every event unchanged.
             */
            private boolean mIntercept;

            public AppCompatWindowCallbackCustom(Window.Callback wrapped, boolean intercept) {
                super(wrapped);
                mIntercept = intercept;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                int keyCode = event.getKeyCode();
                int action = event.getAction();

                if (mIntercept) {
                    // A key already marked in KeypadHolder is consumed, both down and up, and not
                    // reported again.
                    if (KeypadHolder.getSingelInstance().getDrawKeyCode(keyCode)) {
                        return true;
                    } else if (!(phoneName != null && (phoneName.equals("OnePlus 5") ||
                            phoneName.equals("OnePlus 3T") || phoneName.equals("OnePlus 3"))) &&
                            (keyCode == KeyEvent.KEYCODE_BACK ||
                            keyCode == KeyEvent.KEYCODE_MENU ||
                            keyCode == KeyEvent.KEYCODE_APP_SWITCH ||
                            keyCode == KeyEvent.KEYCODE_HOME)) {
                        // Navigation keys pass through on devices with on-screen navigation
                        return super.dispatchKeyEvent(event);
                    } else {
                        // For example, a volume-up down stores its code, and the matching up
                        // reports it once; a volume-up down followed by a volume-down up reports
                        // nothing. Both down and up are consumed here, so the activity does not
                        // receive them.
                        if (action == KeyEvent.ACTION_DOWN) {
                            mCurrentCode = keyCode;
                        }

                        if (action == KeyEvent.ACTION_UP) {
                            if (mCurrentCode == keyCode) {
                                ManuCheckData data = new ManuCheckData();
                                data.mType = ManuCheckData.TYPE_CUSTOM_VIEW;

                                HashMap<String, Object> dataMap = new HashMap<>();
                                dataMap.put(KEY_CODE, keyCode);
                                data.mDataMap = dataMap;

                                ICheckDataUpdate callback =
                                        CheckCategoryManager.getSingelInstance(mContext);
                                callback.onCheckDataUpdate(mCatKey, KEY, data);
                            }
                        }
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            }

        }

    }

    @Override
    public String getCustomViewName() {
        return KeypadCustomView.class.getName();
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

}
