/*
 * Runs an automatic magnetic field check that passes once the reading has changed enough times.
 * onCheck resets the baseline and the counter, reports ERROR if the helper finds no magnetic
 * sensor, and otherwise registers the listener. Each reading is compared with the previous one,
 * and the third change reports NORMAL and unregisters. The helper's timeout reports ERROR, and
 * onCheckResult maps the type to a CheckResult.
 */
package com.ixlalor.healthcheck.categories.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.StringWrapper;

public class MSensorItem extends AutoCheckItem {

    private static final String KEY = "item_sensor_msensor";
    private static final String TAG = "MSensorItem";
    /**
     * Per-axis tolerance: two readings count as equal only when every axis differs by less than
     * this.
     */
    private static final float MIN_SENSOR_VALUE = 0.0000001f;
    /**
     * Number of changed readings needed to pass: readings A, A, B, C, D count changes at B, C and
     * D, so D reports NORMAL.
     */
    private static final int PASS_COUNT = 3;
    
    private SensorCheckHelper mSensorCheckHelper;  
    private float[] mValues;
    private int mPassCount = 0;
    
    public MSensorItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportByDevice() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.item_msensor).build();
    }

    @Override
    protected void onCheck( final ICheckResultCallback resultCallback) {
        // Each run starts with no baseline and no counted changes.
        mValues = null;
        mPassCount = 0;
        mSensorCheckHelper = new SensorCheckHelper(mContext, Sensor.TYPE_MAGNETIC_FIELD,
                new SensorCheckHelper.SensorCheckHelperListener() {
                public void onSensorCheck(SensorEvent event) {
                    float[] values = event.values;
                    if (mValues == null) {
                        // The first reading becomes its own baseline, so it never counts as a
                        // change; the copy keeps the stored values apart from the event's array.
                        mValues = values.clone();
                    }
                    // count readings that differ from the previous one
                    if (!isValuesEquals(mValues, values)) {
                        mPassCount++;
                    }

                    // The baseline moves to each new reading, so changes are counted between
                    // neighbouring readings, not against the first one.
                    mValues = values.clone();
                    if (mPassCount >= PASS_COUNT) {
                        resultCallback.onResultCallback(CheckItem.NORMAL);
                        mSensorCheckHelper.unregistSensor();
                    }
                }

                public void onSensorCheckTimeout() {
                    ColorLog.w(TAG,"check sensor:MSensor timeout! set Error Result!");
                    resultCallback.onResultCallback(CheckItem.ERROR);
                    mSensorCheckHelper.unregistSensor();
                }
        });

        if (!mSensorCheckHelper.isSensorExist()) {
            resultCallback.onResultCallback(CheckItem.ERROR);
            return;
        }
        mSensorCheckHelper.registSensor();
    }

    @Override
    protected void onStopCheck() {
        if (mSensorCheckHelper != null) {
            mSensorCheckHelper.unregistSensor();
        }
    }

    @Override
    protected CheckResult onCheckResult(int resultType) {
        CheckResult result;
        // Stops readings before the result is built; type 1 gives the skip result, and anything
        // other than NORMAL and 1 gives the error result with the general repair label.
        mSensorCheckHelper.unregistSensor();
        if (resultType == CheckItem.NORMAL) {
            result = mSensorCheckHelper.obtainNormalResult();
        } else if (resultType == 1) {
            result = mSensorCheckHelper.obtainSkipResult();
        } else {
            result = mSensorCheckHelper.obtainErrorResult(
                    new StringWrapper.Builder(mContext, R.string.result_negative_label1).build(),
                    new StringWrapper.Builder(mContext, R.string.result_repair_label1).build());
        }
        return result;
    }

    
    /**
     * Uses absolute differences on all three axes, so swapping the two arrays does not change the
     * answer.
     */
    private boolean isValuesEquals(float[] newValues, float[] oldValues) {
        return Math.abs(newValues[0] - oldValues[0]) < MIN_SENSOR_VALUE
                && Math.abs(newValues[1] - oldValues[1]) < MIN_SENSOR_VALUE
                && Math.abs(newValues[2] - oldValues[2]) < MIN_SENSOR_VALUE;
    }
}
