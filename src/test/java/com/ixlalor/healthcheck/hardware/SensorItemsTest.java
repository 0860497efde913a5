/*
 * Tests the sensor items of the hardware check. HardwareChecks adds shadow sensors and their
 * features, waits until the check registers a listener, and then delivers readings. For the
 * compass, the test gives readings that change, that repeat, or that split across a pause, and
 * checks when the item passes. The gravity and light items are checked only after their dialog or
 * the user's answer.
 */
package com.ixlalor.healthcheck.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SensorItemsTest {

    @Before
    public void setUp() {
    }

    @Test
    public void compassAndGyroscopePassOnGoodReadings() throws Exception {
        // addSensor registers the sensor with the shadow SensorManager and also turns on the
        // matching system feature.
        Sensor compass = HardwareChecks.addSensor(Sensor.TYPE_MAGNETIC_FIELD, PackageManager.FEATURE_SENSOR_COMPASS);
        Sensor gyroscope = HardwareChecks.addSensor(Sensor.TYPE_GYROSCOPE, PackageManager.FEATURE_SENSOR_GYROSCOPE);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_sensor").start();
        // Each reading differs from the one before in one value, giving three changes; as the
        // later test shows, two changes are one short of a pass.
        HardwareChecks.send(compass, new float[] {20, 5, -40}, new float[] {21, 5, -40},
                new float[] {21, 6, -40}, new float[] {21, 6, -41});
        // One gyroscope reading with small rates is enough for a Normal result.
        HardwareChecks.send(gyroscope, new float[] {0.01f, -0.02f, 0.5f});
        flow.result();
        assertEquals("0 Normal", HardwareChecks.result("item_sensor_msensor"));
        assertEquals("0 Normal", HardwareChecks.result("item_sensor_gyroscopesensor"));
    }

    @Test
    public void missingCompassAndTurningGyroscopeAreErrors() throws Exception {
        // Only the compass feature is declared and no sensor is added, so the compass item is
        // Abnormal.
        HardwareChecks.addFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        Sensor gyroscope = HardwareChecks.addSensor(Sensor.TYPE_GYROSCOPE, PackageManager.FEATURE_SENSOR_GYROSCOPE);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_sensor").start();
        // A reading of 0.8 on one axis ends Abnormal, where the earlier reading of 0.5 on another
        // axis passed.
        HardwareChecks.send(gyroscope, new float[] {0.8f, 0, 0});
        flow.result();
        assertEquals("3 Abnormal", HardwareChecks.result("item_sensor_msensor"));
        assertEquals("3 Abnormal", HardwareChecks.result("item_sensor_gyroscopesensor"));
    }

    @Test
    public void compassWithAConstantReadingTimesOut() throws Exception {
        Sensor compass = HardwareChecks.addSensor(Sensor.TYPE_MAGNETIC_FIELD, PackageManager.FEATURE_SENSOR_COMPASS);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_sensor").start();
        // Two identical readings give no change at all, so the item ends Abnormal.
        HardwareChecks.send(compass, new float[] {20, 5, -40}, new float[] {20, 5, -40});
        flow.result();
        assertEquals("3 Abnormal", HardwareChecks.result("item_sensor_msensor"));
    }

    @Test
    public void compassRunAgainAfterAPauseCountsOnlyItsOwnReadings() throws Exception {
        Sensor compass = HardwareChecks.addSensor(Sensor.TYPE_MAGNETIC_FIELD, PackageManager.FEATURE_SENSOR_COMPASS);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_sensor").start();
        // Two changes, one short of a pass; then the user presses back and goes on with the check.
        HardwareChecks.send(compass, new float[] {20, 5, -40}, new float[] {21, 5, -40},
                new float[] {21, 6, -40});
        // Pressing back unregisters the listeners, and the test waits for that before dismissing
        // the dialog with the negative button so the check goes on.
        flow.check.onBackPressed();
        CheckFlow.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(SensorManager.class)).getListeners().isEmpty(), 10_000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The run again sees the compass stuck at one reading.
        HardwareChecks.send(compass, new float[] {30, 7, -42}, new float[] {30, 7, -42});
        flow.result();
        assertEquals("3 Abnormal", HardwareChecks.result("item_sensor_msensor"));
    }

    @Test
    public void gravitySensorIsReadAfterTheDialog() throws Exception {
        Sensor accelerometer = HardwareChecks.addSensor(Sensor.TYPE_ACCELEROMETER,
                PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_gsensor").start();
        // The gravity item first shows a dialog; the accelerometer listener is registered only
        // after the positive button, so send() would otherwise wait.
        CheckFlow.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 30_000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HardwareChecks.send(accelerometer, new float[] {0.1f, -0.2f, 9.8f});
        flow.result();
        assertEquals("0 Normal", HardwareChecks.result("item_sensor_gsensor"));
    }

    @Test
    public void lightSensorShowsTheLiveLevelAndTakesTheAnswer() throws Exception {
        Sensor light = HardwareChecks.addSensor(Sensor.TYPE_LIGHT, PackageManager.FEATURE_SENSOR_LIGHT);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_lightsensor").start();
        // Two light readings arrive; the screen must show the last one, 35.2, without its
        // decimals.
        HardwareChecks.send(light, new float[] {120.7f}, new float[] {35.2f});
        CheckFlow.runUntil(() -> {
            TextView value = flow.check.findViewById(R.id.check_status_value);
            return value != null && "35".contentEquals(value.getText());
        }, 10_000);
        // The user confirms the level shown, which is stored as Normal.
        flow.answer(true);
        flow.result();
        assertEquals("0 Normal", HardwareChecks.result("item_sensor_lightsensor"));
    }
}
