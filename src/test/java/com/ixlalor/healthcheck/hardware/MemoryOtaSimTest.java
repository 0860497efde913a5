/*
 * Tests the memory, OTA and SIM categories of the hardware check. Each test stubs what the check
 * reads through Robolectric shadows: memory info, StatFs for the external storage, a Settings
 * flag, and telephony state and signal. It then runs the flow to its result and reads the stored
 * "type label" pair with HardwareChecks.result. The OTA test also finds the repair button on the
 * result screen and checks which activity its click starts.
 */
package com.ixlalor.healthcheck.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MemoryOtaSimTest {

    @Before
    public void setUp() {
    }

    @Test
    public void memoryShowsAvailableAndTotal() throws Exception {
        Application app = TestSupport.setUpDevice();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3,221,225,472 bytes, that is 3 GiB, which the check prints as "3.00 GB".
        info.availMem = 3L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_memory");
        // 100 GB of 4 KB blocks, 40 GB of them free; the total is shown as the next power of two.
        ShadowStatFs.registerStats(new Environment.UserEnvironment(UserHandle.myUserId())
                .getExternalStorageDirectory(), 26214400, 10485760, 10485760);
        // The storage stats are registered before start(), because the check reads them while it
        // runs.
        flow.start().result();
        // RAM's total is the host's /proc/meminfo.
        assertTrue(HardwareChecks.result("item_memory_ram").matches("0 3\\.00 GB available of [\\d.]+ GB"));
        // The 40 GiB available is printed as "40.0", and the 100 GiB total is rounded up to 128.
        assertEquals("0 40.0 GB available of 128 GB", HardwareChecks.result("item_memory_rom"));
    }

    @Test
    public void otaIsUpToDateWithoutTheUpdateFlag() throws Exception {
        // With no update flag in Settings, the OTA item is Normal with type 0.
        CheckFlow.open("hardware").choose("cat_ota").start().result();
        assertEquals("0 Up to date", HardwareChecks.result("key_ota"));
    }

    @Test
    public void otaWithAnUpdateOffersTheUpdater() throws Exception {
        Application app = TestSupport.setUpDevice();
        // A value of 1 in this Settings.System key makes the OTA item type 2 with a new-version
        // label.
        Settings.System.putInt(app.getContentResolver(), "has_new_version_to_update", 1);
        Activity result = CheckFlow.open("hardware").choose("cat_ota").start().result();
        assertEquals("2 A new version is available", HardwareChecks.result("key_ota"));
        // The button is found through the row titled with the OTA category label.
        TextView update = repairButton(result, app.getString(R.string.cat_ota_label));
        assertEquals(app.getString(R.string.ota_repair_label), update.getText().toString());
        update.performClick();
        // Only the component class name of the started updater is checked.
        Intent updater = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ixlalor.opbackup.CheckUpdateActivity", updater.getComponent().getClassName());
    }

    @Test
    public void simShowsTheInsertedCardWithServiceAndSignal() throws Exception {
        Application app = TestSupport.setUpDevice();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadow = shadowOf(telephony);
        // Two slots, one ready and one absent, give the "1 inserted" result.
        shadow.setPhoneCount(2);
        shadow.setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadow.setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        // The active subscription is on slot 0, the slot marked ready.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        ServiceState service = new ServiceState();
        service.setVoiceRegState(ServiceState.STATE_IN_SERVICE);
        shadow.setServiceState(service);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_sim").start();
        // Waiting until the check has registered its phone-state listener makes sure the signal
        // strength set next is delivered to that listener.
        CheckFlow.runUntil(() -> shadow.getListener() != null, 30_000);
        // LTE at -90 dBm is level 3 of 4.
        shadow.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
                new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(-60, -90, -10, 100, Integer.MAX_VALUE, Integer.MAX_VALUE),
                new CellSignalStrengthNr()));
        flow.result();
        assertEquals("0 1 inserted", HardwareChecks.result("item_sim_insertion"));
        assertEquals("0 In service", HardwareChecks.result("item_sim_has_signal"));
        assertEquals("0 Good", HardwareChecks.result("item_sim_signal_level"));
    }

    /** The repair button of the result screen's row with the given title. */
    private static TextView repairButton(Activity result, String title) {
        // getGroupView with a null convertView inflates each group row fresh. A row matches only
        // if its label view is visible and one of its texts equals the title, and AssertionError
        // is thrown when no row matches.
        ExpandableListView list = result.findViewById(R.id.check_result_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, true, null, list);
            TextView button = row.findViewById(R.id.list_item_result_label);
            if (button != null && button.getVisibility() == View.VISIBLE
                    && TestSupport.texts(row).contains(title)) {
                return button;
            }
        }
        throw new AssertionError("no repair button for " + title);
    }
}
