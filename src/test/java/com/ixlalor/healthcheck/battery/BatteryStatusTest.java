/*
 * Robolectric test of the battery status screen: it launches the main activity, clicks its battery
 * status entry and builds the started BatteryStatusActivity from that intent. The test then sends
 * two sticky ACTION_BATTERY_CHANGED broadcasts and reads the temperature, status and charger tiles
 * after each. The send helper settles the app so the screen has updated before the tiles are read.
 */
package com.ixlalor.healthcheck.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.view.result.BatteryStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusTest {

    @Test
    public void tilesFollowTheBatteryBroadcasts() throws Exception {
        Activity main = TestSupport.launch();
        main.findViewById(R.id.check_battery_status).performClick();
        // The click only records the started intent, so the test builds the activity from that
        // intent itself.
        Intent next = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(BatteryStatusActivity.class.getName(), next.getComponent().getClassName());
        Activity battery = Robolectric.buildActivity(BatteryStatusActivity.class, next)
                .setup().visible().get();
        ViewGroup tiles = battery.findViewById(R.id.battery_status_content);
        // Five tiles, with the charger tile at index 3, temperature at 1 and status at 2.
        assertEquals(5, tiles.getChildCount());
        assertEquals(battery.getString(R.string.charger_type_label), title(tiles, 3));

        // Temperature is in tenths of a degree: 312 shows as "31.2 ℃".
        send(battery, 312, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, true);
        assertEquals("31.2 ℃", status(tiles, 1));
        assertEquals(battery.getString(R.string.battery_info_status_charging), status(tiles, 2));
        // With the fast-charger flag set, the charger tile reads "yes" even though AC is plugged.
        assertEquals(battery.getString(R.string.fastcharger_yes), status(tiles, 3));

        send(battery, 285, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB, false);
        assertEquals("28.5 ℃", status(tiles, 1));
        assertEquals(battery.getString(R.string.battery_info_status_full), status(tiles, 2));
        // Without the fast flag, the charger tile names the USB plug instead.
        assertEquals(battery.getString(R.string.battery_info_status_charging_usb), status(tiles, 3));
    }

    /**
     * Builds a battery broadcast with the given temperature, status, plug type and the
     * "chargefastcharger" flag, then settles so the receivers have run.
     */
    private static void send(Activity activity, int temperature, int status, int plugged, boolean fast) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra("chargefastcharger", fast);
        // A sticky broadcast also reaches receivers that register after it was sent.
        activity.sendStickyBroadcast(intent);
        TestSupport.settle();
    }

    /**
     * Title text of the tile at index i in the container.
     */
    private static String title(ViewGroup tiles, int i) {
        return ((TextView) tiles.getChildAt(i).findViewById(R.id.dashboard_tile_title)).getText().toString();
    }

    /**
     * Status text of the tile at index i, the value that changes with the broadcasts.
     */
    private static String status(ViewGroup tiles, int i) {
        return ((TextView) tiles.getChildAt(i).findViewById(R.id.dashboard_tile_status)).getText().toString();
    }
}
