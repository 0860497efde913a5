/*
 * Checks whether the charging input voltage is adequate. It reads sysfs power-supply nodes on a
 * background thread and reports a numeric result code, which onCheckResult later turns into a
 * CheckResult. onCheck skips when no charger is plugged, fails fast when the notify code is
 * flagged over or low, and otherwise compares the wired or wireless charging reading against a
 * floor derived from the battery voltage. If the reading is not above that floor, it registers a
 * battery-changed receiver, waits about five seconds, then polls up to ten more times. The
 * receiver, onStopCheck and onPauseCheck share the synchronized paused and finished flags with the
 * polling thread, which stops reporting once either flag is set.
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
import com.ixlalor.healthcheck.checkresult.SkipCheckResult;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class BatteryVoltageCheckItem extends AutoCheckItem {
    private static final String TAG = "BatteryVoltageCheckItem";

    /**
     * Returned by getKey and passed to the DCS skip log when the receiver sees the cable removed.
     */
    private static final String KEY = "item_battery_voltage";

    /**
     * Notify codes are compared as text against the notify_code node: "2" reports ERROR_OVER and
     * "4" reports ERROR_LOW.
     */
    private static final int CHARGER_OVER_VOLTAGE = 2;

    private static final int CHARGER_LOW_VOLTAGE = 4;

    /**
     * Ten sleeps of QUERY_INTERVAL give a five-second settling wait before polling starts.
     */
    private static final int MAX_SLEEP_COUNT = 10;

    private static final int QUERY_INTERVAL = 500;

    /**
     * Floor and ceiling (MIN_CHARGING_VOLTAGE) for the threshold in getMinChargingVoltage, so the
     * threshold always lies in 1000..3700.
     */
    private static final int MIN_CHARGING_VOLTAGE_LIMIT = 1000;

    private static final int MAX_QUERY_COUNT = 10;

    /**
     * Result codes sent to the callback and decoded in onCheckResult; code 1 is used separately
     * for a skip.
     */
    private static final int ERROR_OVER = 5;

    private static final int ERROR_LOW = 6;

    private static final int THOUSAND_NUM = 1000;

    /**
     * Divisor that turns a raw charging reading into the number shown in mVoltageSize.
     */
    private static final float THOUSAND_NUM_FLOAT = 1000f;

    private static final int MIN_CHARGING_VOLTAGE = 3700;

    private static final String CHARGING_VOLTAGE_PATH = "/sys/class" + File.separator + "power_supply/battery/charge_now";

    private static final String VOLTAGE_NOW_PATH = "/sys/class" + File.separator + "power_supply/battery/voltage_now";
    private static final String WIRELESS_VOLTAGE_NOW_PATH = "/sys/class" + File.separator + "power_supply/wireless/voltage_now";

    private static final String NOTIFY_CODE_PATH = "/sys/class" + File.separator + "power_supply/battery/notify_code";

    /**
     * Keys of the DCS log map built in onCheckResult.
     */
    private static final String DCS_KEY_SIZE = "size";

    private static final String DCS_KEY_TYPE = "type";


    /**
     * Saved by the worker thread so the receiver can report a skip through the same callback.
     */
    private ICheckResultCallback mResultCallback;

    /**
     * Formatted charging reading, written by the voltage readers, shown in the normal result label
     * and logged under "size"; cleared on pause.
     */
    private String mVoltageSize;

    /**
     * Last raw notify_code text, logged under "type"; cleared on pause.
     */
    private String mVoltageNotifyCode;

    /**
     * Reports a skip if the charger is removed while the worker is waiting on a low reading.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Gives -1 when the extra is absent; any value other than the three plugged types,
                // including 0, counts as unplugged.
                int type = intent.getIntExtra("plugged", -1);
                Log.d(TAG, "ACTION_BATTERY_CHANGED, plugType=" + type);
                if (type != BatteryManager.BATTERY_PLUGGED_AC
                        && type != BatteryManager.BATTERY_PLUGGED_USB
                        && type != BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    if (isCheckPaused()) {
                        return;
                    }

                    // ensureCheckFinished claims the finish under the lock, so a repeated
                    // broadcast or one after stop reports nothing. Setting the flag also makes the
                    // worker's isCheckTerminated true, so the worker exits without a second
                    // report.
                    if (ensureCheckFinished()) {
                        return;
                    }

                    DCSUtils.nearmeStaticOnCommonSkipCheck(mContext, getKey());
                    // Code 1 becomes a SkipCheckResult in onCheckResult.
                    mResultCallback.onResultCallback(1);
                    Toast.makeText(mContext, R.string.cable_unplugged_toast_tip,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private boolean mIsCheckFinished;

    private boolean mIsCheckPaused;

    private boolean mRegisteredReceiver;

    public BatteryVoltageCheckItem(Context context) {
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
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.item_voltage).build();
    }

    @Override
    protected void onCheck(final ICheckResultCallback resultCallback) {
        // Sysfs reads and up to twenty half-second sleeps (about ten seconds) run off the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mResultCallback = resultCallback;
                boolean isAcCharging = BatteryUtil.isAcPlugged();
                boolean isUsbCharging = BatteryUtil.isUsbPlugged();
                boolean isWirelessCharging = BatteryUtil.isWirelessPlugged();
                Log.d(TAG, "check voltage, isAcPlugged=" + isAcCharging
                        + ", isUsbPlugged=" + isUsbCharging
                        + ", isWirelessPlugged=" + isWirelessCharging);
                // With no charger attached, the check skips with code 1 before reading any node.
                if (!(isAcCharging || isUsbCharging || isWirelessCharging)) {
                    resultCallback.onResultCallback(1);
                    return;
                }

                mVoltageNotifyCode = BatteryUtil.readFileText(NOTIFY_CODE_PATH, true);
                if (TextUtils.equals(mVoltageNotifyCode, String.valueOf(CHARGER_OVER_VOLTAGE))) {
                    // Each report is guarded so nothing is sent once the check is paused or
                    // stopped.
                    if (!isCheckTerminated()) {
                        resultCallback.onResultCallback(ERROR_OVER);
                    }
                    return;
                }
                if (TextUtils.equals(mVoltageNotifyCode, String.valueOf(CHARGER_LOW_VOLTAGE))) {
                    if (!isCheckTerminated()) {
                        resultCallback.onResultCallback(ERROR_LOW);
                    }
                    return;
                }

                // For example, a voltage_now reading of "3850000" becomes 3850 and is capped to
                // 3700; "3500000" gives 3500; a null read gives 0, raised to 1000.
                int minChargeVoltage = getMinChargingVoltage();
                int chargingVoltage = 0;
                if (isWirelessCharging) {
                    chargingVoltage = getWirelessChargingVoltage();
                } else {
                    chargingVoltage = getChargingVoltage();
                }
                Log.d(TAG, "1.chargingVoltage=" + chargingVoltage + ", minVoltage=" + minChargeVoltage);
                // Strictly greater. An equal reading falls through, skips the polling loop because
                // its condition uses <, and ends NORMAL at the >= check after the five-second
                // wait.
                if (chargingVoltage > minChargeVoltage) {
                    if (!isCheckTerminated()) {
                        resultCallback.onResultCallback(CheckItem.NORMAL);
                    }
                    return;
                }

                //Register receiver when charging voltage too low
                registerReceiver();

                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver registered just
                // above gets the current plug state at once and can catch an unplugged cable
                // during this wait.
                for (int i = 0; i < MAX_SLEEP_COUNT; i++) {
                    try {
                        Thread.sleep(QUERY_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isCheckTerminated()) {
                        return;
                    }
                }

                // At most ten more readings, about five seconds, until the reading reaches the
                // floor.
                int queryCount = 0;
                while (chargingVoltage < minChargeVoltage && queryCount < MAX_QUERY_COUNT) {
                    try {
                        Thread.sleep(QUERY_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isCheckTerminated()) {
                        return;
                    }

                    queryCount++;
                    mVoltageNotifyCode = BatteryUtil.readFileText(NOTIFY_CODE_PATH, true);
                    if (TextUtils.equals(mVoltageNotifyCode, String.valueOf(CHARGER_OVER_VOLTAGE))) {
                        if (!isCheckTerminated()) {
                            resultCallback.onResultCallback(ERROR_OVER);
                        }
                        return;
                    }
                    if (TextUtils.equals(mVoltageNotifyCode, String.valueOf(CHARGER_LOW_VOLTAGE))) {
                        if (!isCheckTerminated()) {
                            resultCallback.onResultCallback(ERROR_LOW);
                        }
                        return;
                    }

                    // The floor is re-derived each round from a fresh battery reading rather than
                    // kept from the first pass.
                    minChargeVoltage = getMinChargingVoltage();
                    // The same node as the first reading is re-read: wireless or wired.
                    chargingVoltage = isWirelessCharging ? getWirelessChargingVoltage()
                            : getChargingVoltage();
                    Log.d(TAG, "2.chargingVoltage=" + chargingVoltage + ", minVoltage=" + minChargeVoltage);
                }

                // Still below the floor after ten readings, the check reports ERROR_LOW.
                if (chargingVoltage >= minChargeVoltage) {
                    if (!isCheckTerminated()) {
                        resultCallback.onResultCallback(CheckItem.NORMAL);
                    }
                } else {
                    if (!isCheckTerminated()) {
                        resultCallback.onResultCallback(ERROR_LOW);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onStopCheck() {
        // The receiver is removed and the finished flag set, so both the worker and the receiver
        // stop reporting.
        unregisterReceiver();
        synchronized (this) {
            mIsCheckFinished = true;
        }
    }

    @Override
    protected void onPauseCheck() {
        setCheckPaused(true);
        // Pausing clears the stored readings and resets finished, so a resumed run starts clean;
        // the paused flag keeps the worker and receiver silent until then.
        mVoltageSize = null;
        mVoltageNotifyCode = null;
        synchronized (this) {
            mIsCheckFinished = false;
        }
    }

    @Override
    protected void onResumeCheck() {
        // The paused flag is cleared before the superclass resume runs; while it is set,
        // isCheckTerminated reports true.
        setCheckPaused(false);
        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        // Runs on every result path; the mRegisteredReceiver guard makes it a no-op when the
        // receiver was never registered.
        unregisterReceiver();

        // A result already held in the superclass field is returned unchanged.
        if (mResult != null) {
            return mResult;
        }

        Log.d(TAG, "mVoltageSize=" + mVoltageSize + ", mVoltageNotifyCode=" + mVoltageNotifyCode);
        // Empty or null values become "0", so the label and the DCS map never get null, as when a
        // skip happens before any reading.
        if (TextUtils.isEmpty(mVoltageSize)) {
            mVoltageSize = "0";
        }
        if (TextUtils.isEmpty(mVoltageNotifyCode)) {
            mVoltageNotifyCode = "0";
        }

        CheckResult checkResult;
        if (result == ERROR_OVER) {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                    R.string.result_negative_label1).build());
            checkResult.setRepairLabel(new StringWrapper.Builder(mContext,
                    R.string.battery_over_charge_voltage).build());
        } else if (result == ERROR_LOW) {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                    R.string.result_negative_label1).build());
            checkResult.setRepairLabel(new StringWrapper.Builder(mContext,
                    R.string.battery_low_charge_voltage).build());
        } else if (result == 1) {
            checkResult = new SkipCheckResult(mContext);
        } else {
            checkResult = new NormalCheckResult();
            StringWrapper.Builder strWrapperBuilder = new StringWrapper.Builder(mContext, R.string.battery_voltage_size);
            strWrapperBuilder.addNumStrParam(mVoltageSize);
            checkResult.setResultLabel(strWrapperBuilder.build());
        }

        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(DCS_KEY_SIZE, mVoltageSize);
        logMap.put(DCS_KEY_TYPE, mVoltageNotifyCode);
        checkResult.setDCSLogMap(logMap);
        return checkResult;
    }

    /**
     * Test and set under one lock, so only the first caller gets false and goes on to report.
     */
    private synchronized boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        } else {
            mIsCheckFinished = true;
            return false;
        }
    }

    /**
     * The worker treats either a pause or a finish as a reason to stop reporting.
     */
    private synchronized boolean isCheckTerminated() {
        return mIsCheckPaused || mIsCheckFinished;
    }

    private synchronized boolean isCheckPaused() {
        return mIsCheckPaused;
    }

    private synchronized void setCheckPaused(boolean paused) {
        mIsCheckPaused = paused;
    }

    private void registerReceiver() {
        // The flag prevents registering the same receiver twice when the low-voltage path is
        // reached again.
        if (!mRegisteredReceiver) {
            mContext.registerReceiver(mReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mRegisteredReceiver = true;
        }
    }

    private void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards this call.
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mRegisteredReceiver = false;
        }
    }

    private int getMinChargingVoltage() {
        String voltageString = BatteryUtil.readFileText(VOLTAGE_NOW_PATH, true);
        int voltage = 0;
        try {
            // A null read gives 0, which the floor then raises to 1000.
            voltage = voltageString != null ? Integer.parseInt(voltageString) : 0;
            voltage /= THOUSAND_NUM;
            voltage = voltage > MIN_CHARGING_VOLTAGE_LIMIT ? voltage : MIN_CHARGING_VOLTAGE_LIMIT;
            voltage = voltage < MIN_CHARGING_VOLTAGE ? voltage : MIN_CHARGING_VOLTAGE;
        } catch (NumberFormatException e) {
            // Unparseable text goes straight to the 3700 ceiling.
            voltage = MIN_CHARGING_VOLTAGE;
            e.printStackTrace();
        }
        return voltage;
    }

    private int getChargingVoltage() {
        // The raw reading is used unscaled, unlike the floor. Null or bad text gives 0, which is
        // never above the floor of at least 1000, so a failed read leads to polling and ERROR_LOW
        // unless a later read recovers.
        String voltageString = BatteryUtil.readFileText(CHARGING_VOLTAGE_PATH, true);
        int voltage = 0;
        try {
            voltage = voltageString != null ? Integer.parseInt(voltageString) : 0;
        } catch (NumberFormatException e) {
            voltage = 0;
            e.printStackTrace();
        }
        // For example, a reading of 4200 is passed to the format resource as 4.2f.
        mVoltageSize = String.format(Locale.US, mContext.getString(R.string.battery_voltage_format),
                (float) voltage / THOUSAND_NUM_FLOAT);
        return voltage;
    }

    private int getWirelessChargingVoltage() {
        // Same as getChargingVoltage but reads the wireless supply node.
        String voltageString = BatteryUtil.readFileText(WIRELESS_VOLTAGE_NOW_PATH, true);
        int voltage = 0;
        try {
            voltage = voltageString != null ? Integer.parseInt(voltageString) : 0;
        } catch (NumberFormatException e) {
            voltage = 0;
            e.printStackTrace();
        }
        mVoltageSize = String.format(Locale.US, mContext.getString(R.string.battery_voltage_format),
                (float) voltage / THOUSAND_NUM_FLOAT);
        return voltage;
    }
}
