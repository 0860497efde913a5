package com.ixlalor.healthcheck.hardware;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.util.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The device's sensors, and the results the hardware check stored, for the hardware item tests. */
final class HardwareChecks {

    private HardwareChecks() {
    }

    /** Gives the device a sensor of the type, with the feature that goes with it. */
    static Sensor addSensor(int type, String feature) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensorManager().addSensor(sensor);
        // Both the sensor and its feature are added. addFeature alone gives a device that declares
        // a sensor it doesn't have.
        addFeature(feature);
        return sensor;
    }

    /**
     * Declares the feature without adding a sensor.
     */
    static void addFeature(String feature) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
    }

    /** Waits until the check listens to the sensor, then delivers one reading per values array. */
    static void send(Sensor sensor, float[]... readings) {
        ShadowSensorManager manager = sensorManager();
        // Readings sent before the check registers would reach no listener. The wait is up to 30
        // s.
        CheckFlow.runUntil(() -> listener(manager, sensor) != null, 30_000);
        for (float[] values : readings) {
            // Readings go in the given order, one event each.
            manager.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
        }
    }

    /**
     * The first listener registered for this sensor, or null when none is.
     */
    private static SensorEventListener listener(ShadowSensorManager manager, Sensor sensor) {
        for (SensorEventListener listener : manager.getListeners()) {
            if (manager.hasListener(listener, sensor)) {
                return listener;
            }
        }
        return null;
    }

    private static ShadowSensorManager sensorManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    /** "type label" of the item's row in the newest finished check. */
    static String result(String itemKey) {
        // check_state=2 limits this to finished checks. Only the first matching row is read, e.g.
        // "0 Normal". With no row the test fails, naming the item.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Constants.CHECK_DATA_URI, new String[] {"result_type", "result_label"},
                "item_key = ? and check_id = (select max(check_id) from check_event_table"
                        + " where check_state=2)", new String[] {itemKey}, null)) {
            assertTrue("no result for " + itemKey, c.moveToFirst());
            return c.getInt(0) + " " + c.getString(1);
        }
    }
}
