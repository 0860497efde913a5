/*
 * Robolectric test of the GPS switch item being interrupted: with Wi-Fi and Bluetooth on,
 * high-accuracy location and a stored backup mode of sensors-only, it starts the connectivity
 * category and waits while the GPS item turns location off and on again. Back is pressed before
 * the item reports; the test expects the backup mode restored to sensors-only and the mode left at
 * high accuracy. It then continues the check through the stop dialog and expects the GPS item to
 * pass with the mode still high accuracy. The radios.answering wrapper is used in the polls while
 * the items run.
 */
package com.ixlalor.healthcheck.connectivity;

import static android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
import static android.provider.Settings.Secure.LOCATION_MODE_OFF;
import static android.provider.Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.QuietLocationSettings.class)
public class GpsSwitchPauseTest {

    @Test
    public void backDuringTheGpsSwitchPutsBackTheLocationModeAndItsBackupModeThenItPasses()
            throws Exception {
        // Wi-Fi on, Bluetooth on and high-accuracy location as the starting state of the radios.
        Radios radios = new Radios(true, true, LOCATION_MODE_HIGH_ACCURACY);
        // The user's backup mode, which differs from the current mode, so its restore is
        // distinguishable.
        Settings.System.putInt(radios.resolver, Radios.BACKUP, LOCATION_MODE_SENSORS_ONLY);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_connectivity").start();
        // The GPS item is the third item of the connectivity category.
        CheckItem gps = Radios.items("cat_connectivity").get(2);

        // The GPS item turns location off (the system keeps high accuracy as the backup mode)
        // and on again; the user presses back before it reports.
        CheckFlow.runUntil(radios.answering(() -> radios.mode() == LOCATION_MODE_OFF), 60_000);
        // Location back at high accuracy means the item has turned it on again but has not yet
        // reported.
        CheckFlow.runUntil(radios.answering(() -> radios.mode() == LOCATION_MODE_HIGH_ACCURACY), 5_000);
        flow.check.onBackPressed();
        // The backup mode is expected to be restored to sensors-only within two seconds of
        // pressing back.
        CheckFlow.runUntil(() -> backup(radios) == LOCATION_MODE_SENSORS_ONLY, 2_000);
        // The location mode the user had also stays restored.
        assertEquals(LOCATION_MODE_HIGH_ACCURACY, radios.mode());

        // The user goes on with the check: the GPS item runs again and passes.
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of the stop dialog goes on with the check, which runs the GPS item
        // again.
        stop.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The check is done once it has started the next activity, the result screen.
        CheckFlow.runUntil(radios.answering(() -> shadowOf(radios.app).peekNextStartedActivity() != null),
                30_000);
        flow.result();
        assertEquals(CheckResult.NORMAL, gps.getCheckResult().getResultType());
        assertEquals(LOCATION_MODE_HIGH_ACCURACY, radios.mode());
    }

    private static int backup(Radios radios) {
        // Returns -1 when no backup mode is stored.
        return Settings.System.getInt(radios.resolver, Radios.BACKUP, -1);
    }
}
