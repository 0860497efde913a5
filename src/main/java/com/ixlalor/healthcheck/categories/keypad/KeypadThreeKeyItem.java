/*
 * Runs a manual check of a three-position switch and reports each position the user moves it to.
 * onCheck resets the shared drawn-state holder, picks a left or right switch manager from the
 * device name, registers this object as its callback, and builds maps of the positions still to
 * report. Each switch callback turns the mode into a key code and skips it while too few callbacks
 * have arrived, while interception is off, or once the code is drawn or already reported.
 * Otherwise it sends the code to the category manager in a ManuCheckData and removes it from its
 * map, so each position is reported at most once per onCheck. Pause and stop halt the manager,
 * resume restarts it, and onCheckResult halts it and maps the reason to a pass or fail result.
 */
package com.ixlalor.healthcheck.categories.keypad;

import android.content.Context;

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
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.HashMap;

public class KeypadThreeKeyItem
        extends ManuCheckItem
        implements TriKeyRightManager.TriKeyRightSwitchChangedCallback,
        TriKeyLeftManager.TriKeyLeftSwitchChangedCallback {
    private static final String TAG = "KeypadThreeKeyItem";
    private static final String KEY = "item_keypad_three_key";
    /**
     * Callback threshold: the right handler acts only once the counter exceeds 2 (third callback
     * on), the left handler once it reaches 2 (second callback on).
     */
    private static final int COUNT = 2;
    /**
     * These three fields are static, so they are shared by every instance of this item rather than
     * kept per check.
     */
    private static String mCatKey;
    private static int mCallbackCount = 0;
    private static boolean isIntercept = false;
    /**
     * Right-switch positions not yet reported, from key code to position label; entries are
     * removed as they are sent.
     */
    private HashMap<Integer, String> mKeyValues;
    private HashMap<Integer, String> mKeyValuesLeft;
    private TriKeyRightManager mTriKeyRightManager;
    private TriKeyLeftManager mTriKeyLeftManager;
    private static final int KEYCODE_TRIKEY_NORMAL = 1000;
    private static final int KEYCODE_TRIKEY_NORMAL_LEFT = 11000;
    private static final int KEYCODE_TRIKEY_DONTDISTURB = 1001;
    private static final int KEYCODE_TRIKEY_DONTDISTURB_LEFT = 11001;
    private static final int KEYCODE_TRIKEY_MUTE = 1002;
    private static final int KEYCODE_TRIKEY_MUTE_LEFT = 11002;
    public static final String KEY_CODE = "key_code";

    public KeypadThreeKeyItem(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.cat_keypad_three_key_label)
                .build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        // Clears drawn flags left from an earlier run so no position is treated as already drawn.
        KeypadThreeKeyHolder.getSingelInstance().clearAllDrawKeys();
        mCatKey = getCategoryKey();
        String deviceName = DeviceInfoUtils.getPhoneName(mContext);
        // With a null device name neither manager is created, so no switch callbacks arrive and
        // the later null checks skip every start and stop.
        if (deviceName != null) {
            if (deviceName.equals("OnePlus 5T") || deviceName.equals("OnePlus 5")
                    || deviceName.equals("OnePlus 3T") || deviceName.equals("OnePlus 3")) {
                mTriKeyLeftManager = new TriKeyLeftManager();
                mTriKeyLeftManager.setTriKeyLeftSwitchChangedCallback(this);
            } else {
                mTriKeyRightManager = new TriKeyRightManager();
                mTriKeyRightManager.setTriKeyRightSwitchChangedCallback(this);
            }
        }
        // Rebuilds both pending maps so every position can be reported again in this run.
        initHashMap();
        isIntercept = true;
        // Resetting the counter makes the handlers skip the first callbacks after the manager is
        // registered.
        mCallbackCount = 0;
    }

    @Override
    protected void onStopCheck() {
        KeypadThreeKeyHolder.getSingelInstance().clearAllDrawKeys();
        if (mTriKeyRightManager != null) {
            mTriKeyRightManager.Stop();
        }
        if (mTriKeyLeftManager != null) {
            mTriKeyLeftManager.Stop();
        }
        // With isIntercept false both handlers ignore callbacks, although they still increment the
        // counter.
        isIntercept = false;
    }

    @Override
    protected void onResumeCheck() {
        KeypadThreeKeyHolder.getSingelInstance().clearAllDrawKeys();
        if (mTriKeyRightManager != null) {
            // Restarts the manager and registers this object again; the pending maps are not
            // rebuilt, so positions reported before the pause stay removed.
            mTriKeyRightManager.start();
            mTriKeyRightManager.setTriKeyRightSwitchChangedCallback(this);
        }
        if (mTriKeyLeftManager != null) {
            mTriKeyLeftManager.start();
            mTriKeyLeftManager.setTriKeyLeftSwitchChangedCallback(this);
        }
        isIntercept = true;
        // The counter is reset so the first callbacks after the restart are skipped again.
        mCallbackCount = 0;
    }

    @Override
    protected void onPauseCheck() {
        if (mTriKeyRightManager != null) {
            mTriKeyRightManager.Stop();
        }
        if (mTriKeyLeftManager != null) {
            mTriKeyLeftManager.Stop();
        }
        isIntercept = false;
    }

    @Override
    protected void onChangeToForeground() {

    }

    @Override
    protected void onChangeToBackground() {

    }

    @Override
    protected CheckResult onCheckResult(int reason) {
        CheckResult result;
        // Clears the drawn flags and stops both managers before building the result, so no further
        // switch callbacks are handled.
        KeypadThreeKeyHolder.getSingelInstance().clearAllDrawKeys();
        if (mTriKeyRightManager != null) {
            mTriKeyRightManager.Stop();
        }
        if (mTriKeyLeftManager != null) {
            mTriKeyLeftManager.Stop();
        }

        // Only CheckItem.NORMAL gives a pass result; every other reason gives an error result that
        // also carries a repair label.
        if (reason == CheckItem.NORMAL) {
            result = new NormalCheckResult();
            result.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
        } else {
            result = new ErrorCheckResult();
            result.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_negative_label1).build());
            result.setRepairLabel(new StringWrapper.Builder(mContext, R.string.result_repair_label2).build());
        }
        return result;
    }

    @Override
    public String getCustomViewName() {
        // Names the custom view class that renders the ManuCheckData sent by the switch handlers.
        return KeypadThreeKeyCustomView.class.getName();
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

    private void initHashMap() {
        // isSupportByDevice always returns true here, so both maps are always built.
        if (isSupportByDevice()) {
            mKeyValues = new HashMap<Integer, String>();
            int[] KEY_CODES = {KEYCODE_TRIKEY_NORMAL,
                    KEYCODE_TRIKEY_DONTDISTURB, KEYCODE_TRIKEY_MUTE};
            String[] KEY_TYPE = {"normal",
                    "do_not_disturb", "mute"};
            for (int i = 0; i < KEY_CODES.length; i++) {
                // Pairs each code with the label at the same index: 1000 with "normal", 1001 with
                // "do_not_disturb", 1002 with "mute".
                mKeyValues.put(KEY_CODES[i], KEY_TYPE[i]);
            }

            mKeyValuesLeft = new HashMap<Integer, String>();
            int[] KEY_CODES_LEFT = {KEYCODE_TRIKEY_NORMAL_LEFT,
                    KEYCODE_TRIKEY_DONTDISTURB_LEFT, KEYCODE_TRIKEY_MUTE_LEFT};
            String[] KEY_TYPE_LEFT = {"normal",
                    "do_not_disturb", "mute"};
            // The bound comes from KEY_CODES, which has the same length (3) as the left arrays, so
            // all three left codes are added.
            for (int i = 0; i < KEY_CODES.length; i++) {
                mKeyValuesLeft.put(KEY_CODES_LEFT[i], KEY_TYPE_LEFT[i]);
            }
        }
    }

    @Override
    public void onTriKeyRightSwitchChanged(TriKeyRightManager.TriKeyRightMode type) {
        try {
            ColorLog.d(TAG, "onTriKeyRightSwitchChanged:" + type);
            // The counter rises on every callback, including ignored ones. Example: after onCheck
            // the first and second callbacks give 1 and 2, which do not exceed COUNT, so the third
            // callback is the first processed, and only while isIntercept is true.
            mCallbackCount++;
            // the first callbacks after starting are skipped
            if (mCallbackCount > COUNT && isIntercept) {
                int triKeyCode;
                if (type == TriKeyRightManager.TriKeyRightMode.MODE_NORMAL) {
                    triKeyCode = KEYCODE_TRIKEY_NORMAL;
                } else if (type == TriKeyRightManager.TriKeyRightMode.MODE_DO_NOT_DISTURB) {
                    triKeyCode = KEYCODE_TRIKEY_DONTDISTURB;
                } else if (type == TriKeyRightManager.TriKeyRightMode.MODE_MUTE) {
                    triKeyCode = KEYCODE_TRIKEY_MUTE;
                } else {
                    // A mode outside the three known ones is ignored, but it has already been
                    // counted.
                    return;
                }

                // A position already flagged in the shared holder through setDrawKeyCode is not
                // sent again.
                if (KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(triKeyCode)) {
                    return;
                }
                // A code missing from the map has already been reported since the last onCheck, so
                // it is skipped.
                if (mKeyValues.size() <= 0 || !mKeyValues.containsKey(triKeyCode)) {
                    return;
                }
                ColorLog.d(TAG, "TriKeyCode:   " + triKeyCode);
                ManuCheckData data = new ManuCheckData();
                data.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
                data.mDataMap = new HashMap<>();
                // The view reads the position from this map under KEY_CODE as the integer key
                // code.
                data.mDataMap.put(KEY_CODE, triKeyCode);
                ICheckDataUpdate update = CheckCategoryManager.getSingelInstance(mContext);
                update.onCheckDataUpdate(mCatKey, KEY, data);
                // Removing the code ensures the same position is sent at most once until onCheck
                // rebuilds the map.
                mKeyValues.remove(triKeyCode);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onTriKeyLeftSwitchChanged(TriKeyLeftManager.TriKeyLeftMode type) {
        try {
            ColorLog.d(TAG, "onTriKeyLeftSwitchChanged:" + type);
            mCallbackCount++;
            // Example: the first callback after onCheck makes the counter 1, which is below COUNT,
            // so it returns; from the second callback on, positions are processed while
            // isIntercept is true.
            if (mCallbackCount < COUNT || !isIntercept) {
                return;
            } else {
                int triKeyCode;
                if (type == TriKeyLeftManager.TriKeyLeftMode.MODE_NORMAL) {
                    triKeyCode = KEYCODE_TRIKEY_NORMAL_LEFT;
                } else if (type == TriKeyLeftManager.TriKeyLeftMode.MODE_DO_NOT_DISTURB) {
                    triKeyCode = KEYCODE_TRIKEY_DONTDISTURB_LEFT;
                } else if (type == TriKeyLeftManager.TriKeyLeftMode.MODE_MUTE) {
                    triKeyCode = KEYCODE_TRIKEY_MUTE_LEFT;
                } else {
                    return;
                }
                // As on the right side, a drawn position or one already removed from
                // mKeyValuesLeft is skipped, and each left code is sent and then removed once.
                if (KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(triKeyCode)) {
                    return;
                }
                if (mKeyValuesLeft.size() <= 0 || !mKeyValuesLeft.containsKey(triKeyCode)) {
                    return;
                }
                ColorLog.d(TAG, "TriKeyCode:   " + triKeyCode);
                ManuCheckData data = new ManuCheckData();
                data.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
                data.mDataMap = new HashMap<>();
                data.mDataMap.put(KEY_CODE, triKeyCode);
                ICheckDataUpdate update = CheckCategoryManager.getSingelInstance(mContext);
                update.onCheckDataUpdate(mCatKey, KEY, data);
                mKeyValuesLeft.remove(triKeyCode);
            }
        } catch (Exception e) {

        }
    }

}
