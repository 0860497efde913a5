/*
 * Robolectric tests of the battery category and two of its items when the test environment has no
 * charger files, driving them with ACTION_BATTERY_CHANGED broadcasts instead. The category starts
 * with only the plug-type item; onCheckResult with a plug type appends the current and voltage
 * items, and -1 leaves the list unchanged. An item waiting for a charger registers a battery
 * receiver, which each test waits for before sending the broadcast and then idles the main looper
 * so the receiver runs. The helpers list registered receivers and item keys.
 */
package com.ixlalor.healthcheck.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.categories.battery.BatteryCheckCategory;
import com.ixlalor.healthcheck.categories.battery.BatteryCurrentCheckItem;
import com.ixlalor.healthcheck.categories.battery.BatteryPlugTypeCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.SkipCheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The battery category without the device's power-supply files: BatteryUtil reads them at fixed
 * paths, so the items find no charger there and the tests give them the battery broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryCheckCategoryTest {

    @Test
    public void chargerReportedByThePlugItemAddsCurrentAndVoltageItems() {
        Application app = RuntimeEnvironment.getApplication();
        // A new category holds only the plug-type item until a charger is reported.
        BatteryCheckCategory category = new BatteryCheckCategory(app, "cat_battery");
        assertEquals(Collections.singletonList("item_battery_plug_type"), keys(category));

        // What the plug-type item's listener passes on when no charger was seen.
        category.onCheckResult(-1);
        assertEquals(Collections.singletonList("item_battery_plug_type"), keys(category));

        // A real plug type appends the current and voltage items after the plug-type item, in that
        // order.
        category.onCheckResult(BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(Arrays.asList("item_battery_plug_type", "item_battery_electric_current",
                "item_battery_voltage"), keys(category));
        // The AC plug type leads the current item to measure the current.
        assertEquals(app.getString(R.string.item_current),
                category.getCheckItem("item_battery_electric_current").getTitle());
    }

    @Test
    public void chargerUnpluggedDuringTheCurrentCheckSkipsIt() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryCurrentCheckItem item = new BatteryCurrentCheckItem(app,
                BatteryManager.BATTERY_PLUGGED_USB);
        // USB is the plug type the item was built for; the test then unplugs the charger while the
        // item is waiting for charging.
        item.check();
        // Not charging by the (absent) status file: the item waits for the charge to start.
        CheckFlow.runUntil(() -> batteryReceiverRegistered(app), 5_000);

        // EXTRA_PLUGGED of 0 means no charger is plugged, which the waiting item takes as the
        // cable being pulled.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Broadcast receivers run on the main looper, so it has to be idled before the item has
        // reacted.
        shadowOf(Looper.getMainLooper()).idle();

        // The pulled cable skips the item instead of failing it, and a toast tells the user why.
        assertTrue(item.getCheckResult() instanceof SkipCheckResult);
        assertEquals(app.getString(R.string.cable_unplugged_toast_tip),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chargerPluggedDuringThePlugTypeCheckPassesIt() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryPlugTypeCheckItem item = new BatteryPlugTypeCheckItem(app);
        item.check();
        // No charger by the (absent) power-supply files: the item waits for one.
        CheckFlow.runUntil(() -> batteryReceiverRegistered(app), 5_000);

        // An AC charger arriving while the item waits gives it a plug type to report.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(Looper.getMainLooper()).idle();

        // The result label names the charger type, here AC.
        assertEquals(CheckResult.NORMAL, item.getCheckResult().getResultType());
        assertEquals(app.getString(R.string.battery_charger_ac),
                item.getCheckResult().getResultLabel());
    }

    /**
     * Returns true once any receiver is registered for ACTION_BATTERY_CHANGED, the sign that an
     * item has started waiting for a broadcast; false when there is none.
     */
    private static boolean batteryReceiverRegistered(Application app) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Item keys in the category's list order, so the assertions check both membership and order.
     */
    private static List<String> keys(BatteryCheckCategory category) {
        List<String> keys = new ArrayList<>();
        for (CheckItem item : category.getCheckItemList()) {
            keys.add(item.getKey());
        }
        return keys;
    }
}
