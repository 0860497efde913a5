/*
 * Runs an automatic gyroscope check with no user step. onCheck reports ERROR if the helper finds
 * no gyroscope; otherwise it registers the listener, and the first reading decides the result. A
 * reading with all three axes within ±0.7 reports NORMAL. Otherwise the shared SensorUtils
 * dialog-timeout flag, set by GSensorItem, picks type 1 when true and ERROR when false. The
 * helper's timeout reports ERROR, and onCheckResult maps the type to a CheckResult.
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
import com.ixlalor.healthcheck.util.StringWrapper;

public class GyroscopeSensorItem extends AutoCheckItem {

    private static final String KEY = "item_sensor_gyroscopesensor";

    /**
     * Symmetric bound applied to each axis, inclusive at both ends: (0.1, 0.0, -0.3) passes, while
     * (0.9, 0.0, 0.0) fails on x.
     */
    private static final float MAX_LIMIT = 0.7f;
    private static final float MIN_LIMIT = -0.7f;

    private SensorCheckHelper mSensorCheckHelper;

    public GyroscopeSensorItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportByDevice() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.item_gyroscopesensor).build();
    }

    @Override
    protected void onCheck(final ICheckResultCallback resultCallback) {
        mSensorCheckHelper = new SensorCheckHelper(mContext, Sensor.TYPE_GYROSCOPE,
                new SensorCheckHelper.SensorCheckHelperListener() {
                    public void onSensorCheck(SensorEvent event) {
                        float[] values = event.values;
                        if (values[0] >= MIN_LIMIT && values[0] <= MAX_LIMIT
                                && values[1] >= MIN_LIMIT && values[1] <= MAX_LIMIT
                                && values[2] >= MIN_LIMIT && values[2] <= MAX_LIMIT) {
                            resultCallback.onResultCallback(CheckItem.NORMAL);
                        }else if(SensorUtils.getDialogTimeOut()){
                            resultCallback.onResultCallback(1);
                        }else {
                            resultCallback.onResultCallback(CheckItem.ERROR);
                        }
                        // Unregistering after the first reading makes this a single-sample check.
                        mSensorCheckHelper.unregistSensor();
                    }

                    public void onSensorCheckTimeout() {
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
        // other than NORMAL and 1 gives the error result.
        mSensorCheckHelper.unregistSensor();
        if (resultType == CheckItem.NORMAL) {
            result = mSensorCheckHelper.obtainNormalResult();
        } else if (resultType == 1) {
            result = mSensorCheckHelper.obtainSkipResult();
        } else {
            result = mSensorCheckHelper.obtainErrorResult(
                    new StringWrapper.Builder(mContext, R.string.result_negative_label1).build(),
                    new StringWrapper.Builder(mContext, R.string.result_repair_label_sensor1).build());
        }
        return result;
    }
}
