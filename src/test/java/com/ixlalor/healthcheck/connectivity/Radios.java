package com.ixlalor.healthcheck.connectivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's Wi-Fi, Bluetooth and location for the connectivity tests: their start state, and
 * the broadcasts the system sends when one of them changes (the shadows send none).
 */
final class Radios {
    /**
     * The System setting where answer() keeps the location mode that was in force before location
     * went off.
     */
    static final String BACKUP = "location_mode_backup";

    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();
    final WifiManager wifi = app.getSystemService(WifiManager.class);
    final BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * The states last answered. answer() broadcasts only when a current state differs from its
     * recorded one.
     */
    private int wifiSeen;
    private int bluetoothSeen;
    private int modeSeen;

    /**
     * The start state is recorded as already seen, so setting it up sends no broadcast on the
     * first answer().
     */
    Radios(boolean wifiOn, boolean bluetoothOn, int locationMode) {
        wifi.setWifiEnabled(wifiOn);
        if (bluetoothOn) {
            bluetooth.enable();
        } else {
            bluetooth.disable();
        }
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, locationMode);
        wifiSeen = wifi.getWifiState();
        bluetoothSeen = bluetooth.getState();
        modeSeen = mode();
    }

    int mode() {
        // -1 when the setting was never written.
        return Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE, -1);
    }

    /** Does what the system does for each radio that changed since the last look. */
    void answer() {
        if (wifi.getWifiState() != wifiSeen) {
            wifiSeen = wifi.getWifiState();
            // The new state is both recorded and sent, so a second call with no change sends
            // nothing.
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, wifiSeen));
        }
        if (bluetooth.getState() != bluetoothSeen) {
            bluetoothSeen = bluetooth.getState();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, bluetoothSeen));
        }
        if (mode() != modeSeen) {
            // Turning location off keeps the mode it had as the mode to turn it on with.
            if (mode() == Settings.Secure.LOCATION_MODE_OFF) {
                Settings.System.putInt(resolver, BACKUP, modeSeen);
            }
            // The mode is recorded only after the backup is written, because the backup must hold
            // the mode from before the change.
            modeSeen = mode();
            app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        }
    }

    /** The condition, with the system answering the radios' changes while it is awaited. */
    BooleanSupplier answering(BooleanSupplier done) {
        return () -> {
            // The system's answer comes before the condition, so the condition sees the state
            // after the reply to the latest change.
            answer();
            return done.getAsBoolean();
        };
    }

    /** The app whose task the system reports on top (the items ask for it). */
    void onTop(String packageName) {
        // Replaces the whole task list with this one task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getSystemService(ActivityManager.class))
                .setTasks(Collections.singletonList(task));
    }

    /** Waits, answering the radios, for a dialog other than the given one to show. */
    AlertDialog dialogAfter(AlertDialog previous) {
        CheckFlow.runUntil(answering(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog stays the old one until another is built, so identity tells a new
            // one apart. isShowing leaves out one that was built and not yet shown, or was already
            // dismissed.
            return dialog != null && dialog != previous && dialog.isShowing();
        }), 60_000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The items of a category of the running check (the check service builds them). */
    static List<CheckItem> items(String category) {
        CheckCategoryManager manager =
                CheckCategoryManager.getSingelInstance(RuntimeEnvironment.getApplication());
        // The category exists only once the check service has built it, so it is polled for up to
        // 10 s before its item list is read.
        CheckFlow.runUntil(() -> manager.getCheckCategory(category) != null, 10_000);
        return manager.getCheckCategory(category).getCheckItemList();
    }

    /**
     * The location service: it keeps the mode written to the settings and, as the other radios'
     * shadows do, leaves the MODE_CHANGED broadcast to {@link #answer()} (Robolectric's shadow
     * would send it at once from the writing thread).
     */
    @Implements(Settings.Secure.class)
    public static class QuietLocationSettings extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static boolean putInt(ContentResolver resolver, String name, int value) {
            // Going through putString keeps the value readable by getInt and passes by the
            // shadow's own putInt.
            return putString(resolver, name, String.valueOf(value));
        }
    }

    /**
     * GPS status as the platform gives it to an app that targets API 27 (Robolectric's shadow
     * refuses the GpsStatus calls above API 30, as the platform does only for newer targets).
     */
    @Implements(LocationManager.class)
    public static class LegacyGpsStatus extends ShadowLocationManager {
        private GpsStatus.Listener listener;
        /**
         * Starts with no satellites, so getGpsStatus reports none until satelliteInView().
         */
        private GnssStatus status = new GnssStatus.Builder().build();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener statusListener) {
            // Only one listener is kept. A second add replaces the first.
            listener = statusListener;
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener statusListener) {
            // Clears the listener whichever one is passed.
            listener = null;
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus reuse) {
            // The reuse argument is ignored. Each call builds a new GpsStatus from the current
            // status.
            return GpsStatus.create(status, 0);
        }

        /** One GPS satellite with a signal comes into view; false while nobody listens. */
        static boolean satelliteInView() {
            LegacyGpsStatus shadow = Shadow.extract(
                    RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
            if (shadow.listener == null) {
                return false;
            }
            // The satellite has ephemeris and almanac and is used in the fix, with no carrier
            // frequency or baseband signal.
            shadow.status = new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7,
                    32f, 45f, 120f, true, true, true, false, 0f, false, 0f).build();
            // The listener is called at once on the calling thread.
            shadow.listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            return true;
        }
    }
}
