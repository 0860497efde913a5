package com.ixlalor.healthcheck;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.CheckDataHolder;

import dalvik.system.VMRuntime;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

/** What the phone would have, and the launcher's part, for the tests and the start. */
public final class TestSupport {
    /**
     * Both SIM slots report this IMEI; public so tests can compare the app's output with it.
     */
    public static final String IMEI = "490154203237518";

    private TestSupport() {
    }

    /**
     * A new process for the app, and the device facts a phone supplies and the host does not:
     * IMEI, device name, build id, storage.
     */
    public static Application setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // No singleton keeps an earlier test's application, as in a new process.
        ReflectionHelpers.setStaticField(CheckCategoryFactory.class, "sCheckCategoryFactory", null);
        ReflectionHelpers.setStaticField(CheckCategoryManager.class, "sCheckCategoryManager", null);
        ReflectionHelpers.setStaticField(CheckDataHolder.class, "sCheckDataHolder", null);
        // The phone's runtime applies the manifest's target SDK to the app's process.
        VMRuntime.getRuntime().setTargetSdkVersion(app.getApplicationInfo().targetSdkVersion);
        // Reading the IMEI requires this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setImei(0, IMEI);
        shadowOf(telephony).setImei(1, IMEI);
        Settings.Secure.putString(app.getContentResolver(), "oneplus_device_name", "Test Phone");
        ShadowSystemProperties.override("ro.build.display.full_id", "HealthCheck_11.0.0");
        ShadowSystemProperties.override("ro.boot.prmfc", "0");
        ShadowSystemProperties.override("ro.boot.prmuc", "0");
        File sdcard = ShadowEnvironment.addExternalDir("sdcard");
        // 128 GB of 4 KB blocks, 80 GB of them free.
        ShadowStatFs.registerStats(sdcard, 33554432, 20971520, 20971520);
        return app;
    }

    /** Starts the activity that the manifest marks MAIN/LAUNCHER, as the launcher would. */
    public static Activity launch() throws Exception {
        Application app = setUpDevice();
        // Null when the manifest has no MAIN/LAUNCHER activity, which then fails on the next line.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, intent).setup().visible();
        // Lets work the activity started in the background finish before the caller looks at its
        // views.
        settle();
        return controller.get();
    }

    /** Lets background tasks finish and the main looper run what they post. */
    public static void settle() {
        // 30 rounds of 10 ms give background threads about 0.3 s of real time; the clock does not
        // move, so delayed posts stay queued.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last pass for whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every visible TextView below the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** The texts of every group and child row that the result screen's list shows, one row each. */
    public static List<String> resultRows(Activity result) {
        ExpandableListView list = result.findViewById(R.id.check_result_list);
        // 10_000 is looper clock time; see runUntil for the real-time limit.
        CheckFlow.runUntil(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0, 10_000);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // toString() turns each row's texts into one "[a, b]" string; a null convertView makes
            // the adapter build a fresh row.
            rows.add(texts(adapter.getGroupView(g, true, null, list)).toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add(texts(adapter.getChildView(g, c, c == 0, null, list)).toString());
            }
        }
        return rows;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
