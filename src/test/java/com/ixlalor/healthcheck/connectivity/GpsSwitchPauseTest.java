package com.ixlalor.healthcheck.connectivity;

import static android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
import static android.provider.Settings.Secure.LOCATION_MODE_OFF;
import static android.provider.Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.Settings;

import com.ixlalor.healthcheck.CheckFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.QuietLocationSettings.class)
public class GpsSwitchPauseTest {

    @Test
    public void backDuringTheGpsSwitchPutsBackTheLocationModeAndItsSavedBackupMode() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Radios radios = new Radios(true, true, LOCATION_MODE_HIGH_ACCURACY);
        Settings.System.putInt(radios.resolver, Radios.BACKUP, LOCATION_MODE_SENSORS_ONLY);
        CheckFlow flow = Radios.start("cat_connectivity");

        // The GPS item turns location off; the system keeps the mode it had as the backup mode
        // before the broadcast just queued reaches the item, which then turns location back on.
        CheckFlow.runUntil(radios.answering(() -> radios.mode() == LOCATION_MODE_OFF), 60_000);
        Settings.System.putInt(radios.resolver, Radios.BACKUP, LOCATION_MODE_HIGH_ACCURACY);
        CheckFlow.runUntil(() -> radios.mode() == LOCATION_MODE_HIGH_ACCURACY, 5_000);

        // The user presses back before the item reports: the check pauses, then the user exits.
        flow.check.onBackPressed();
        CheckFlow.runUntil(() -> backup(radios) == LOCATION_MODE_SENSORS_ONLY, 5_000);
        assertEquals(LOCATION_MODE_HIGH_ACCURACY, radios.mode());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CheckFlow.runUntil(() -> flow.check.isFinishing(), 5_000);
        assertTrue(radios.wifi.isWifiEnabled());
        assertTrue(radios.bluetooth.isEnabled());
        assertEquals(LOCATION_MODE_HIGH_ACCURACY, radios.mode());
        assertEquals(LOCATION_MODE_SENSORS_ONLY, backup(radios));
    }

    private static int backup(Radios radios) {
        return Settings.System.getInt(radios.resolver, Radios.BACKUP, -1);
    }
}
