/*
 * Runs a user-started accelerometer check. onCheck reports ERROR if the helper finds no
 * accelerometer; otherwise it shows a timeout dialog, and only the dialog's positive button
 * registers the sensor listener. The first reading then decides NORMAL or ERROR, and the helper's
 * own timeout reports ERROR. A dialog timeout reports TIMEOUT and raises the shared SensorUtils
 * dialog-timeout flag that GyroscopeSensorItem reads. onStopCheck releases the listener and the
 * dialog, and onCheckResult turns the reported type into a CheckResult through the same helper.
 */
package com.ixlalor.healthcheck.categories.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.ManuCheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.StringWrapper;

public class GSensorItem extends ManuCheckItem {

    private static final String KEY = "item_sensor_gsensor";

    private static final String TAG = "GSensorItem";
    /**
     * Inclusive per-axis bounds: x and y must stay within ±2.94, and z must lie between 6.86 and
     * 12.74. So (0.3, -0.5, 9.8) passes, while (0.3, -0.5, 5.0) fails on z.
     */
    private static final float X_LIMIT_MAX = 2.94f;
    private static final float X_LIMIT_MIN = -2.94f;
    private static final float Y_LIMIT_MAX = 2.94f;
    private static final float Y_LIMIT_MIN = -2.94f;
    private static final float Z_LIMIT_MAX = 12.74f;
    private static final float Z_LIMIT_MIN = 6.86f;


    /**
     * Created anew by each onCheck; onCheckResult relies on it, so onCheckResult is only valid
     * after onCheck has run.
     */
    private SensorCheckHelper mSensorCheckHelper;

    private SensorTimeoutDialog mSensorTimeoutDialog;

    public GSensorItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportByDevice() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.item_gsensor).build();
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.item_gsensor);
    }

    @Override
    protected void onCheck(final ICheckResultCallback resultCallback) {
        mSensorCheckHelper = new SensorCheckHelper(mContext, Sensor.TYPE_ACCELEROMETER,
                new SensorCheckHelper.SensorCheckHelperListener() {
                    // Only the first delivered reading is judged: all six bounds are checked, and
                    // the listener is unregistered right after reporting.
                    public void onSensorCheck(SensorEvent event) {
                        float[] values = event.values;
                        if (values[0] >= X_LIMIT_MIN && values[0] <= X_LIMIT_MAX
                                && values[1] >= Y_LIMIT_MIN && values[1] <= Y_LIMIT_MAX
                                && values[2] >= Z_LIMIT_MIN && values[2] <= Z_LIMIT_MAX) {
                            resultCallback.onResultCallback(CheckItem.NORMAL);
                        } else {
                            resultCallback.onResultCallback(CheckItem.ERROR);
                        }
                        mSensorCheckHelper.unregistSensor();
                    }

                    public void onSensorCheckTimeout() {
                        ColorLog.w(TAG,"check sensor:Gsensor timeout! set Error Result!");
                        resultCallback.onResultCallback(CheckItem.ERROR);
                        mSensorCheckHelper.unregistSensor();
                    }
                });

        if (!mSensorCheckHelper.isSensorExist()) {
            resultCallback.onResultCallback(CheckItem.ERROR);
            return;
        }

        // The sensor is not registered here; registration waits for the dialog's positive button,
        // so no reading is taken until the user confirms.
        mSensorTimeoutDialog = new SensorTimeoutDialog(mContext,
                new SensorTimeoutDialog.ISensorTimeoutDialogListener() {
                    public void onClickPositiveButton() {
                        mSensorCheckHelper.registSensor();
                    }

                    // Reports TIMEOUT and sets the shared flag to true, which makes
                    // GyroscopeSensorItem report type 1 instead of ERROR for an out-of-range
                    // reading.
                    public void onTimeout() {
                        resultCallback.onResultCallback(CheckItem.TIMEOUT);
                        SensorUtils.setDialogTimeOut(true);
                    }
                });
        mSensorTimeoutDialog.showDialog(
                mContext.getString(R.string.sensor_check_dialog_title1),
                mContext.getString(R.string.sensor_check_dialog_message1),
                mContext.getString(R.string.sensor_check_dialog_button));
        // Cleared once the dialog is shown, so a flag left true by an earlier timeout does not
        // carry into this run.
        SensorUtils.setDialogTimeOut(false);
    }

    @Override
    protected void onStopCheck() {
		if (mSensorCheckHelper != null) {
            mSensorCheckHelper.unregistSensor();
        }
        if(mSensorTimeoutDialog != null) {
            mSensorTimeoutDialog.dismissDialog();
        }
    }

    @Override
    protected CheckResult onCheckResult(int resultType) {
        CheckResult result;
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
