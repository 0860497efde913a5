/*
 * The owner registers with registSensor, which starts listening and schedules one timeout on the
 * main looper. Each reading goes to the listener only while the helper is registered.
 * unregistSensor cancels the pending timeout and stops listening. Readings do not cancel the
 * timeout, so the owner must unregister once it has a verdict, or onSensorCheckTimeout still
 * fires. The mRegistered flag is shared by the sensor callbacks, the timeout runnable and both
 * register calls, and it is read and written under this object's monitor.
 */
package com.ixlalor.healthcheck.categories.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.checkresult.SkipCheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;

/**
 * Listens to one sensor for a sensor item: hands each reading to the item, reports a timeout when
 * no verdict came within {@link #TIMEOUT} ms of registering, and builds the item's results.
 */
public class SensorCheckHelper implements SensorEventListener {

    /**
     * Counted once from registSensor and not from the last reading, so a steady stream of readings
     * does not push it back.
     */
    private static final long TIMEOUT = 5000;

    public interface SensorCheckHelperListener {
        void onSensorCheck(SensorEvent event);

        void onSensorCheckTimeout();
    }

    private final Context mContext;
    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final SensorCheckHelperListener mListener;
    /**
     * Bound to the main looper, so the timeout runs on the main thread whichever thread called
     * registSensor.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True between registSensor and unregistSensor; it gates both readings and the timeout.
     */
    private boolean mRegistered;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            // The flag is read under the monitor, but the listener is called after the lock is
            // released.
            synchronized (SensorCheckHelper.this) {
                if (!mRegistered) {
                    return;
                }
            }
            mListener.onSensorCheckTimeout();
        }
    };

    public SensorCheckHelper(Context context, int sensorType, SensorCheckHelperListener listener) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no SensorManager or the device has no sensor of this type; then
        // registSensor does nothing and no timeout is ever scheduled.
        mSensor = mSensorManager != null ? mSensorManager.getDefaultSensor(sensorType) : null;
        mListener = listener;
    }

    public boolean isSensorExist() {
        return mSensor != null;
    }

    public synchronized void registSensor() {
        // A second call while registered does nothing, so at most one timeout is pending.
        if (mRegistered || mSensor == null) {
            return;
        }
        mRegistered = true;
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mHandler.postDelayed(mTimeout, TIMEOUT);
    }

    public synchronized void unregistSensor() {
        // The pending timeout is removed before the state check, so calling this on an
        // unregistered helper still cancels it.
        mHandler.removeCallbacks(mTimeout);
        if (!mRegistered) {
            return;
        }
        mRegistered = false;
        mSensorManager.unregisterListener(this, mSensor);
    }

    public CheckResult obtainNormalResult() {
        CheckResult result = new NormalCheckResult();
        // Every normal result gets the same positive label, whichever sensor was checked.
        result.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
        return result;
    }

    public CheckResult obtainSkipResult() {
        return new SkipCheckResult(mContext);
    }

    /**
     * The caller supplies both labels; they are stored as given.
     */
    public CheckResult obtainErrorResult(StringWrapper resultLabel, StringWrapper repairLabel) {
        CheckResult result = new ErrorCheckResult();
        result.setResultLabel(resultLabel);
        result.setRepairLabel(repairLabel);
        return result;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            // Readings that are still queued after unregistSensor are dropped here.
            if (!mRegistered) {
                return;
            }
        }
        mListener.onSensorCheck(event);
    }

    /**
     * Accuracy changes play no part in the check.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
