package com.ixlalor.healthcheck.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import dalvik.system.VMRuntime;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MemoryOtaSimTest {

    @Test
    public void memoryShowsAvailableAndTotal() throws Exception {
        Application app = TestSupport.setUpDevice();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 3L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        // 100 GB of 4 KB blocks, 40 GB of them free; the total is shown as the next power of two.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 26214400, 10485760, 10485760);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_memory").start();
        flow.result();
        System.out.println("DBG " + HardwareChecks.result("item_memory_ram") + "|" + HardwareChecks.result("item_memory_rom"));
        // RAM's total is the host's /proc/meminfo.
        assertTrue(HardwareChecks.result("item_memory_ram").matches("0 3\\.0 GB available of [\\d.]+ GB"));
        assertEquals("0 40.0 GB available of 128 GB", HardwareChecks.result("item_memory_rom"));
    }

    @Test
    public void otaIsUpToDateWithoutTheUpdateFlag() throws Exception {
        CheckFlow.open("hardware").choose("cat_ota").start().result();
        assertEquals("0 Up to date", HardwareChecks.result("key_ota"));
    }

    @Test
    public void otaWithAnUpdateOffersTheUpdater() throws Exception {
        Application app = TestSupport.setUpDevice();
        Settings.System.putInt(app.getContentResolver(), "has_new_version_to_update", 1);
        Activity result = CheckFlow.open("hardware").choose("cat_ota").start().result();
        assertEquals("2 A new version is available", HardwareChecks.result("key_ota"));
        System.out.println("DBG " + TestSupport.texts(result.getWindow().getDecorView()));
        View update = find(result.getWindow().getDecorView(), app.getString(R.string.ota_repair_label));
        assertNotNull(update);
        update.performClick();
        Intent updater = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ixlalor.opbackup.CheckUpdateActivity", updater.getComponent().getClassName());
    }

    @Test
    public void simShowsTheInsertedCardWithServiceAndSignal() throws Exception {
        Application app = TestSupport.setUpDevice();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadow = shadowOf(telephony);
        shadow.setPhoneCount(2);
        shadow.setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadow.setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        ServiceState service = new ServiceState();
        service.setVoiceRegState(ServiceState.STATE_IN_SERVICE);
        shadow.setServiceState(service);
        // The app targets API 27 (its manifest), which the phone's runtime would apply.
        int target = VMRuntime.getRuntime().getTargetSdkVersion();
        System.out.println("DBG target " + target + " " + app.getApplicationInfo().targetSdkVersion);
        VMRuntime.getRuntime().setTargetSdkVersion(app.getApplicationInfo().targetSdkVersion);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_sim").start();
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

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
