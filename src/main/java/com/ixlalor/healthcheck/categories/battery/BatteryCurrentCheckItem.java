/*
 * Checks whether the device is really charging for the plug type given at construction, on a
 * background thread. For AC it reads the battery current_now file, divides by 1000 and polls until
 * a negative reading of at least MIN_CHARGING_CURRENT in size appears. For USB or wireless it only
 * asks BatteryUtil for charging or full status, before and after a fixed wait. While waiting, a
 * battery-changed receiver ends the check as skipped if the cable is pulled. onCheckResult turns
 * the stored fields into a normal or error result, and lock-guarded paused and finished flags stop
 * late reports.
 */
package com.ixlalor.healthcheck.categories.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.io.File;
import java.util.HashMap;

/**
 * Battery current status check item class.
 *
 */
public class BatteryCurrentCheckItem extends AutoCheckItem {

    private static final String TAG = "BatteryCurrentCheckItem";
    private static final String KEY = "item_battery_electric_current";
    /**
     * Read only on the AC path; each value is divided by 1000 and only its sign and magnitude are
     * used.
     */
    private static final String BATTERY_CURRENT_PATH =
            "/sys/class" + File.separator + "power_supply/battery/current_now";

    private static final String WIRELESS_CURRENT_PATH =
            "/sys/class" + File.separator + "power_supply/wireless/current_now";

    /**
     * Set only by the plug-type constructor; it stays null with the one-argument constructor or an
     * unknown plug type.
     */
    private StringWrapper mTitleWrapper;

    /**
     * Stored by the worker thread so the receiver and onStopCheck can report through the same
     * callback; null until that thread has run.
     */
    private ICheckResultCallback mResultCallback;
    /**
     * Registered only while a check is waiting. On each battery-changed broadcast it updates the
     * plug flags and, once no supported plug type is reported, ends the check as skipped.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing extra yields -1, which falls to the default case and clears all three
                // flags.
                int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                Log.d(TAG, "ACTION_BATTERY_CHANGED, plugType=" + plugType);

                // Each plugged case sets only its own flag; only the default case clears them all.
                switch (plugType) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        mIsAcPlugged = true;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        mIsUsbPlugged = true;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        mIsWirelessPlugged = true;
                        break;
                    default:
                        mIsAcPlugged = false;
                        mIsUsbPlugged = false;
                        mIsWirelessPlugged = false;
                        break;
                }
                // Still plugged in, so the worker keeps polling and nothing is reported here.
                if (plugType == BatteryManager.BATTERY_PLUGGED_AC
                        || plugType == BatteryManager.BATTERY_PLUGGED_USB
                        || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    return;
                }
                // While paused, an unplug changes the flags but is not reported.
                if (isCheckPaused()) {
                    return;
                }
                // Sets the finished flag on first use, so a later broadcast or onStopCheck returns
                // here, and the worker sees isCheckTerminated and returns without reporting.
                if (ensureCheckFinished()) {
                    return;
                }

                DCSUtils.nearmeStaticOnCommonSkipCheck(mContext, getKey());
                setSkipCheckResult();
                mResultCallback.onResultCallback(1);
                Toast.makeText(mContext, R.string.cable_unplugged_toast_tip,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Shared by the worker thread, the receiver and the lifecycle callbacks, so they are read and
     * written only inside synchronized methods or a synchronized(this) block.
     */
    private boolean mIsCheckFinished;
    private boolean mIsCheckPaused;

    /**
     * AC result text: the magnitude of the reading divided by 1000, FULL_CHARGING_CURRENT when
     * full, or null when no usable reading was found; empty or null makes onCheckResult return an
     * error.
     */
    private String mCurrentSize;
    /**
     * Value written to the log map: the AC reading, or FULL_STATUS or CHARGING_STATUS as text for
     * USB and wireless.
     */
    private String mCurrentSizeForUpLoad;
    /**
     * Used only for USB and wireless; it stays INVALID_STATUS unless BatteryUtil reports charging
     * or full.
     */
    private int mChargeStatus = INVALID_STATUS;

    /**
     * Keeps registration to one at a time; Context.unregisterReceiver throws for a receiver that
     * is not registered.
     */
    private boolean mRegisteredReceiver;

    /**
     * Plugged
     */
    private boolean mIsAcPlugged;
    private boolean mIsUsbPlugged;
    private boolean mIsWirelessPlugged;

    /**
     * Log map keys set in onCheckResult: size for AC, status for USB and wireless.
     */
    private static final String DCS_KEY_SIZE = "size";
    private static final String DCS_KEY_STATUS = "status";

    /**
     * Leaves every plug flag false and the title null, so onCheck takes the skip branch.
     */
    public BatteryCurrentCheckItem(Context context) {
        super(context);
    }

    /**
     * Constructor
     */
    public BatteryCurrentCheckItem(Context context, int plugType) {
        super(context);
        // AC uses the current title; USB and wireless share the charge-status title because only
        // their status is checked.
        if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
            mIsAcPlugged = true;
            mTitleWrapper = new StringWrapper.Builder(mContext, R.string.item_current).build();
        } else if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
            mIsUsbPlugged = true;
            mTitleWrapper = new StringWrapper.Builder(mContext, R.string.item_charge_status)
                    .build();
        } else if (plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            mIsWirelessPlugged = true;
            mTitleWrapper = new StringWrapper.Builder(mContext, R.string.item_charge_status)
                    .build();
        }
    }
    
    public boolean isSupportByDevice() {
        return true;
    }

    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return mTitleWrapper;
    }

    @Override
    protected void onCheck(final ICheckResultCallback resultCallback) {
        // The waits take several seconds, so they run off the caller's thread, and every report
        // below is preceded by an isCheckTerminated test so that a pause or stop suppresses it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Saved first so the receiver and onStopCheck report through the same callback.
                mResultCallback = resultCallback;
                boolean isFullStatus = BatteryUtil.isFullStatus();
                Log.d(TAG, "check current, mIsAcPlugged=" + mIsAcPlugged
                        + ", mIsUsbPlugged=" + mIsUsbPlugged
                        + ", mIsWirelessPlugged=" + mIsWirelessPlugged
                        + ", isFullStatus=" + isFullStatus);

                if (mIsAcPlugged) {
                    if (!isFullStatus) {
                        // Example: a reading of -1500000 becomes -1500, is stored as "1500" and,
                        // being negative with a magnitude of at least 100, is reported at once.
                        mCurrentSize = BatteryUtil.readFileText(BATTERY_CURRENT_PATH, true);
                        Log.d(TAG, "1.mCurrentSize=" + mCurrentSize + ", item=" + this);
                        int currentSize = 0;
                        try {
                            // Integer division truncates toward zero. On a parse failure
                            // currentSize stays 0 and mCurrentSize keeps the raw text, which sends
                            // the check into the waiting path.
                            currentSize = Integer.parseInt(mCurrentSize) / 1000;
                            mCurrentSize = String.valueOf(Math.abs(currentSize));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        if (currentSize < 0 && Math.abs(currentSize) >= MIN_CHARGING_CURRENT) {
                            mCurrentSizeForUpLoad = mCurrentSize;
                            if (isCheckTerminated()) {
                                return;
                            }
                            resultCallback.onResultCallback(CheckItem.NORMAL);
                            return;
                        }
                        // Not charging yet, so listen for unplugging during the waits below.
                        registerReceiver();
                        // Wait to check
                        for (int i = 0; i < MAX_SLEEP_COUNT_AC; i++) {
                            // Fixed wait of MAX_SLEEP_COUNT_AC × QUERY_INTERVAL = 10 × 500 ms = 5
                            // s before polling; an interrupt only cuts one sleep short.
                            try {
                                Thread.sleep(QUERY_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (isCheckTerminated()) {
                                return;
                            }
                        }
                        // Query charging status
                        int count = 0;
                        // Polls at most MAX_QUERY_COUNT_AC times, another 5 s, until a charging
                        // reading appears or the battery reports full.
                        while ((currentSize >= 0 || Math.abs(currentSize) < MIN_CHARGING_CURRENT)
                                && count < MAX_QUERY_COUNT_AC) {
                            try {
                                Thread.sleep(QUERY_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (isCheckTerminated()) {
                                return;
                            }

                            count++;
                            // A full battery counts as normal, with FULL_CHARGING_CURRENT as the
                            // shown value.
                            if (BatteryUtil.isFullStatus()) {
                                mCurrentSize = String.valueOf(FULL_CHARGING_CURRENT);
                                if (isCheckTerminated()) {
                                    return;
                                }
                                resultCallback.onResultCallback(CheckItem.NORMAL);
                                return;
                            }
                            mCurrentSize = BatteryUtil.readFileText(BATTERY_CURRENT_PATH, true);
                            Log.d(TAG, "2.mCurrentSize=" + mCurrentSize+ ", item=" + this);
                            currentSize = 0;
                            try {
                                currentSize = Integer.parseInt(mCurrentSize) / 1000;
                                mCurrentSize = String.valueOf(Math.abs(currentSize));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Zero or positive readings, or those below INVALID_CHARGING_CURRENT
                            // in size, are cleared, so running out of polls leaves null and an
                            // error. Sizes 20 to 99 are kept without ending the loop: a last
                            // reading of -50 leaves "50", shown as a normal result.
                            if ((currentSize >= 0) || (Math.abs(currentSize) < INVALID_CHARGING_CURRENT)) {
                                mCurrentSize = null;
                            } else if (currentSize < 0 && Math.abs(currentSize) >= MIN_CHARGING_CURRENT) {
                                break;
                            }
                        }
                        // Only a non-empty final reading goes into the log value.
                        if (!TextUtils.isEmpty(mCurrentSize)) {
                            mCurrentSizeForUpLoad = mCurrentSize;
                        }

                    } else {
                        // Full from the start: no reading is taken, and the report comes from the
                        // common step at the end.
                        mCurrentSize = String.valueOf(FULL_CHARGING_CURRENT);
                    }
                } else if (mIsUsbPlugged) {
                    // USB reports status only. Full or charging at the start ends the check as
                    // normal; otherwise it waits MAX_CHECK_COUNT_USB × QUERY_INTERVAL = 12 × 500
                    // ms = 6 s and asks once more.
                    if (isFullStatus) {
                        mChargeStatus = FULL_STATUS;
                        mCurrentSizeForUpLoad = String.valueOf(FULL_STATUS);
                    } else {
                        boolean isChargingStatus = BatteryUtil.isChargingStatus();
                        if (isChargingStatus) {
                            mChargeStatus = CHARGING_STATUS;
                            mCurrentSizeForUpLoad = String.valueOf(CHARGING_STATUS);

                            if (isCheckTerminated()) {
                                return;
                            }
                            resultCallback.onResultCallback(CheckItem.NORMAL);
                            return;
                        }
                        registerReceiver();
                        // Query charging status
                        for (int i = 0; i < MAX_CHECK_COUNT_USB; i++) {
                            try {
                                Thread.sleep(QUERY_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isCheckTerminated()) {
                                return;
                            }
                        }
                        isFullStatus = BatteryUtil.isFullStatus();
                        if (isFullStatus) {
                            mChargeStatus = FULL_STATUS;
                            mCurrentSizeForUpLoad = String.valueOf(FULL_STATUS);
                            if (isCheckTerminated()) {
                                return;
                            }
                            resultCallback.onResultCallback(CheckItem.NORMAL);
                            return;
                        }
                        isChargingStatus = BatteryUtil.isChargingStatus();
                        // Still neither full nor charging leaves INVALID_STATUS, which
                        // onCheckResult turns into an error even though the callback below reports
                        // NORMAL.
                        mChargeStatus = isChargingStatus ? CHARGING_STATUS : INVALID_STATUS;
                        if (mChargeStatus != INVALID_STATUS) {
                            mCurrentSizeForUpLoad = String.valueOf(CHARGING_STATUS);
                        }
                    }
                } else if (mIsWirelessPlugged) {
                    // Wireless follows the same steps as USB, including the MAX_CHECK_COUNT_USB
                    // wait.
                    if (isFullStatus) {
                        mChargeStatus = FULL_STATUS;
                        mCurrentSizeForUpLoad = String.valueOf(FULL_STATUS);
                    } else {
                        boolean isChargingStatus = BatteryUtil.isChargingStatus();
                        if (isChargingStatus) {
                            mChargeStatus = CHARGING_STATUS;
                            mCurrentSizeForUpLoad = String.valueOf(CHARGING_STATUS);

                            if (isCheckTerminated()) {
                                return;
                            }
                            resultCallback.onResultCallback(CheckItem.NORMAL);
                            return;
                        }
                        registerReceiver();
                        // Query charging status
                        for (int i = 0; i < MAX_CHECK_COUNT_USB; i++) {
                            try {
                                Thread.sleep(QUERY_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isCheckTerminated()) {
                                return;
                            }
                        }
                        isFullStatus = BatteryUtil.isFullStatus();
                        if (isFullStatus) {
                            mChargeStatus = FULL_STATUS;
                            mCurrentSizeForUpLoad = String.valueOf(FULL_STATUS);
                            if (isCheckTerminated()) {
                                return;
                            }
                            resultCallback.onResultCallback(CheckItem.NORMAL);
                            return;
                        }
                        isChargingStatus = BatteryUtil.isChargingStatus();
                        mChargeStatus = isChargingStatus ? CHARGING_STATUS : INVALID_STATUS;
                        if (mChargeStatus != INVALID_STATUS) {
                            mCurrentSizeForUpLoad = String.valueOf(CHARGING_STATUS);
                        }
                    }
                } else {
                    // No plug flag is set, so the item is marked skipped and still reported
                    // through the common callback below.
                    setSkipCheckResult();
                }

                // Common exit for every path that did not return early.
                if (isCheckTerminated()) {
                    return;
                }
                resultCallback.onResultCallback(CheckItem.NORMAL);
            }
        }).start();
    }

    @Override
    protected void onStopCheck() {
        // Unregisters first so no further broadcasts arrive. If the receiver or an earlier stop
        // already finished the check, nothing more is reported; otherwise the item is marked
        // skipped and reported once, if the worker has stored a callback.
        unregisterReceiver();
        if (ensureCheckFinished()) {
            return;
        }
        setSkipCheckResult();
        if (mResultCallback != null) {
            mResultCallback.onResultCallback(CheckItem.NORMAL);
        }
    }

    @Override
    protected void onPauseCheck() {
        // Clears the collected values and the finished flag so that a resumed check starts fresh;
        // the worker stops at its next isCheckTerminated test because paused is now true.
        setCheckPaused(true);
        mCurrentSize = null;
        mChargeStatus = INVALID_STATUS;
        mCurrentSizeForUpLoad = null;
        synchronized (this) {
            mIsCheckFinished = false;
        }
    }

    @Override
    protected void onResumeCheck() {
        // Paused is cleared first so isCheckTerminated no longer returns true once the base class
        // resumes.
        setCheckPaused(false);
        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int checkCondition) {
        // The check is over, so stop listening. A non-null mResult takes precedence over the
        // collected fields.
        unregisterReceiver();
        CheckResult checkResult = null;
        if (mResult != null) {
            return mResult;
        }

        // AC: an empty or null current means no usable reading and gives an error with a
        // low-current repair label; otherwise the value is shown and logged under size.
        if (mIsAcPlugged) {
            if (TextUtils.isEmpty(mCurrentSize)) {
                checkResult = new ErrorCheckResult();

                checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                        R.string.result_negative_label1).build());
                checkResult.setRepairLabel(new StringWrapper.Builder(mContext,
                        R.string.battery_low_charge_current).build());
            } else {
                checkResult = new NormalCheckResult();
                StringWrapper.Builder strWrapperBuilder = new StringWrapper.Builder(mContext,
                        R.string.battery_crrent_size);
                strWrapperBuilder.addNumStrParam(mCurrentSize);
                checkResult.setResultLabel(strWrapperBuilder.build());

                HashMap<String, String> logMap = new HashMap<String, String>();
                logMap.put(DCS_KEY_SIZE, mCurrentSizeForUpLoad);
                checkResult.setDCSLogMap(logMap);
            }
        } else if (mIsUsbPlugged) {
            // INVALID_STATUS means neither charging nor full was seen, giving an error with an
            // unknown-status repair label.
            if (mChargeStatus == INVALID_STATUS) {
                checkResult = new ErrorCheckResult();

                checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                        R.string.result_negative_label1).build());
                checkResult.setRepairLabel(new StringWrapper.Builder(mContext,
                        R.string.battery_unknown_charge_status).build());
            } else {
                checkResult = new NormalCheckResult();

                if (mChargeStatus == CHARGING_STATUS) {
                    checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                            R.string.battery_status_charging).build());
                } else {
                    checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                            R.string.battery_status_full).build());
                }

                HashMap<String, String> logMap = new HashMap<String, String>();
                logMap.put(DCS_KEY_STATUS, mCurrentSizeForUpLoad);
                checkResult.setDCSLogMap(logMap);
            }
        } else if (mIsWirelessPlugged) {
            // Wireless builds its result exactly as USB does.
            if (mChargeStatus == INVALID_STATUS) {
                checkResult = new ErrorCheckResult();

                checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                        R.string.result_negative_label1).build());
                checkResult.setRepairLabel(new StringWrapper.Builder(mContext,
                        R.string.battery_unknown_charge_status).build());
            } else {
                checkResult = new NormalCheckResult();

                if (mChargeStatus == CHARGING_STATUS) {
                    checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                            R.string.battery_status_charging).build());
                } else {
                    checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                            R.string.battery_status_full).build());
                }

                HashMap<String, String> logMap = new HashMap<String, String>();
                logMap.put(DCS_KEY_STATUS, mCurrentSizeForUpLoad);
                checkResult.setDCSLogMap(logMap);
            }
        }

        // With no plug flag set, checkResult stays null and the method falls back to mResult.
        if (checkResult != null) {
            return checkResult;
        }

        return mResult;
    }

    /**
     * Test-and-set under the lock. Only the first caller after construction or a reset in
     * onPauseCheck gets false; every later caller gets true.
     */
    private synchronized boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        }
        mIsCheckFinished = true;
        return false;
    }

    /**
     * True once the check is paused or finished; the worker tests it after each sleep and before
     * each report.
     */
    private synchronized boolean isCheckTerminated() {
        return mIsCheckPaused || mIsCheckFinished;
    }

    private synchronized boolean isCheckPaused() {
        return mIsCheckPaused;
    }

    private synchronized void setCheckPaused(boolean checkPaused) {
        mIsCheckPaused = checkPaused;
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is also handed the current
     * battery state right after registering.
     */
    private void registerReceiver() {
        if (!mRegisteredReceiver) {
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mRegisteredReceiver = true;
        }
    }

    /**
     * Does nothing if the receiver is not registered, so it can be called from both onStopCheck
     * and onCheckResult.
     */
    private void unregisterReceiver() {
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mRegisteredReceiver = false;
        }
    }

    // Max query count for checking AC charging status
    private static final int MAX_QUERY_COUNT_AC = 10;
    // Max sleep count for checking AC charging status
    private static final int MAX_SLEEP_COUNT_AC = 10;
    // Max query count for checking USB charging status
    private static final int MAX_CHECK_COUNT_USB = 12;
    // Interval time (ms)
    private static final int QUERY_INTERVAL = 500;
    // The minimum charging current.
    private static final int MIN_CHARGING_CURRENT = 100;
    // current < 20, mark invalid.
    private static final int INVALID_CHARGING_CURRENT = 20;

    // Invalid charging status
    private static final int INVALID_STATUS = -1;
    // Charing status
    private static final int CHARGING_STATUS = 0;
    // Full charing status
    private static final int FULL_STATUS = 1;

    /**
     * Shown in place of a current when the battery is already full.
     */
    private static final int FULL_CHARGING_CURRENT = 0;
}
