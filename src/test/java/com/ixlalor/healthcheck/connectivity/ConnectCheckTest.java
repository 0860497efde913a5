package com.ixlalor.healthcheck.connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radios.QuietLocationSettings.class, Radios.LegacyGpsStatus.class})
public class ConnectCheckTest {
    // Package every settings intent the items start must be addressed to.
    private static final String SETTINGS = "com.android.settings";

    @Test
    public void connectedBondedAndLocatedPassAndTheRadiosEndOffAsTheyStarted() throws Exception {
        // All three radios start off; the last three asserts check that they end that way.
        Radios radios = new Radios(false, false, Settings.Secure.LOCATION_MODE_OFF);
        CheckFlow flow = CheckFlow.open("hardware")
                .choose("cat_connectivity", "cat_connectivity_connect").start();
        // Every switch and connect item must end NORMAL.
        List<CheckItem> items = new ArrayList<>(Radios.items("cat_connectivity"));
        items.addAll(Radios.items("cat_connectivity_connect"));

        // The switch items leave the radios on for the connect items; the first manual item asks
        // the user to start.
        AlertDialog dialog = radios.dialogAfter(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Wi-Fi is on but not connected: the user goes to the Wi-Fi settings and connects there.
        dialog = radios.dialogAfter(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("android.settings.WIFI_SETTINGS", inSettings(radios).getAction());
        // Made the active network and also broadcast, so the item can see the connection either
        // way.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(radios.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        radios.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        backToCheck(radios);

        // Bluetooth is on but nothing is paired: the user pairs a device in the settings.
        dialog = radios.dialogAfter(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, inSettings(radios).getAction());
        BluetoothDevice device = radios.bluetooth.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Both the bond state and the adapter's bonded set are set before the bond broadcast.
        shadowOf(radios.bluetooth).setBondedDevices(Collections.singleton(device));
        radios.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        backToCheck(radios);

        // The GPS item turns location on itself and passes on the first satellite in view.
        CheckFlow.runUntil(radios.answering(Radios.LegacyGpsStatus::satelliteInView), 30_000);
        // Waits until the flow starts its next activity after the last item, then reads the
        // results.
        CheckFlow.runUntil(radios.answering(() -> shadowOf(radios.app).peekNextStartedActivity() != null),
                30_000);
        flow.result();
        for (CheckItem item : items) {
            assertEquals(item.getKey(), CheckResult.NORMAL, item.getCheckResult().getResultType());
        }
        assertEquals(WifiManager.WIFI_STATE_DISABLED, radios.wifi.getWifiState());
        assertEquals(BluetoothAdapter.STATE_OFF, radios.bluetooth.getState());
        assertEquals(Settings.Secure.LOCATION_MODE_OFF, radios.mode());
    }

    /** The settings screen the item opened comes up on top of the check. */
    private static Intent inSettings(Radios radios) {
        TestSupport.settle();
        Intent intent = shadowOf(radios.app).getNextStartedActivity();
        // Settings is opened by package, so the intent must name the settings app.
        assertEquals(SETTINGS, intent.getPackage());
        radios.onTop(SETTINGS);
        return intent;
    }

    /** The item calls the check screen back; being singleTask, the running one comes to the top. */
    private static void backToCheck(Radios radios) {
        CheckFlow.runUntil(radios.answering(() -> shadowOf(radios.app).peekNextStartedActivity() != null),
                10_000);
        // The item must bring the check screen back after the user has been in settings.
        assertEquals(CompleteCheckActivity.class.getName(),
                shadowOf(radios.app).getNextStartedActivity().getComponent().getClassName());
        radios.onTop(radios.app.getPackageName());
    }
}
