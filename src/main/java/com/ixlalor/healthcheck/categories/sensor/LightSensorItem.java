/*
 * Runs a user-judged light sensor check. onCheck registers a light listener, and each reading is
 * pushed to the category manager as custom-view data, which LightSensorCustomView displays. The
 * listener never reports a result and its timeout does nothing, so the result type reaching
 * onCheckResult comes from outside this class. Readings also track whether the lux value ever
 * changed, and this goes into the error result's log map. The listener is released on stop and in
 * the background, and registered again on return to the foreground.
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
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.ICheckDataUpdate;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.HashMap;

public class LightSensorItem extends ManuCheckItem {

    private static final String KEY = "item_sensor_lightsensor";
    public static final String LIGHT_MANU_DATA_RESULT = "light_manu_data_result";

    private SensorCheckHelper mSensorCheckHelper;

    /**
     * First lux reading seen; it is the baseline for change detection.
     */
    private Float mValue = null;
    private static final String DCS_KEY_TYPE = "type";

    /**
     * Once any reading differs from the baseline, mIsChanged stays SENSOR_CHANGED; nothing in the
     * listener sets it back.
     */
    private static final int SENSOR_NO_CHANGED = 0;
    private static final int SENSOR_CHANGED = 1;
    private int mIsChanged = SENSOR_NO_CHANGED;

    public LightSensorItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportByDevice() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.item_lightsensor).build();
    }

    @Override
    protected void onCheck(final ICheckResultCallback resultCallback) {
        mSensorCheckHelper = new SensorCheckHelper(mContext, Sensor.TYPE_LIGHT,
                new SensorCheckHelper.SensorCheckHelperListener() {
                    public void onSensorCheck(SensorEvent event) {
                        float lux = event.values[0];
                        // Example: readings 120, 120, 118 store 120 as the baseline and mark a
                        // change at 118.
                        if (mValue == null) {
                            mValue = lux;
                        } else if (lux != mValue) {
                            mIsChanged = SENSOR_CHANGED;
                        }

                        ManuCheckData checkData = new ManuCheckData();
                        checkData.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
                        checkData.mDataMap = new HashMap<String, Object>();
                        // Sent for every reading, including the first; the cast truncates, so 45.9
                        // lux is sent as 45.
                        checkData.mDataMap.put(LIGHT_MANU_DATA_RESULT, (int)lux);
                        ICheckDataUpdate updater = CheckCategoryManager.getSingelInstance(mContext);
                        updater.onCheckDataUpdate(getCategoryKey(), KEY, checkData);
                    }

                    public void onSensorCheckTimeout() {}
                });

        // With no light sensor, the method returns without reporting any result.
        if (!mSensorCheckHelper.isSensorExist()) {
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
    protected void onChangeToBackground() {
        if (mSensorCheckHelper != null) {
            mSensorCheckHelper.unregistSensor();
        }
    }

    @Override
    protected void onChangeToForeground() {
        if (mSensorCheckHelper != null) {
            mSensorCheckHelper.registSensor();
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
                    new StringWrapper.Builder(mContext, R.string.result_repair_label_sensor3).build());
            // Only the error result gets the log map, and only when the value never changed, so
            // the map holds "type" mapped to "0".
            if (mIsChanged == SENSOR_NO_CHANGED) {
                HashMap<String, String> lightDCSMap = new HashMap<String, String>();
                lightDCSMap.put(DCS_KEY_TYPE, String.valueOf(mIsChanged));
                result.setDCSLogMap(lightDCSMap);
            }
        }
        return result;
    }

    @Override
    public String getCustomViewName() {
        return LightSensorCustomView.class.getName();
    }
}
