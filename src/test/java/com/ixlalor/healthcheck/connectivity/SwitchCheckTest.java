/*
 * Runs the hardware check's connectivity category with Wi-Fi, Bluetooth and high-accuracy location
 * on. Each radio change the items make is answered with the broadcast the system would send. The
 * test expects every item to pass and each radio to end where it started.
 */
package com.ixlalor.healthcheck.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.QuietLocationSettings.class)
public class SwitchCheckTest {

    @Test
    public void eachRadioSwitchedOffAndBackOnPassesItsItem() throws Exception {
        // All three radios start on. Radios only notices a switch made by an item on its next
        // answer() call, and broadcasts it then.
        Radios radios = new Radios(true, true, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_connectivity").start();
        List<CheckItem> items = Radios.items("cat_connectivity");

        // On each poll the answering supplier first sends the broadcasts for radios that changed
        // since the last poll, then checks whether any activity has been started.
        CheckFlow.runUntil(radios.answering(() -> shadowOf(radios.app).peekNextStartedActivity() != null),
                60_000);
        flow.result();
        for (CheckItem item : items) {
            // The item key is the assertion message, so a failure names the item that did not
            // pass.
            assertEquals(item.getKey(), CheckResult.NORMAL, item.getCheckResult().getResultType());
        }
        // Each radio is back on afterwards, so an item that switched one off also switched it
        // back.
        assertEquals(WifiManager.WIFI_STATE_ENABLED, radios.wifi.getWifiState());
        assertEquals(BluetoothAdapter.STATE_ON, radios.bluetooth.getState());
        // Location returns to high accuracy, the mode it had before it was turned off.
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, radios.mode());
    }
}
