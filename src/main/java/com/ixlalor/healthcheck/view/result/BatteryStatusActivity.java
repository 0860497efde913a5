/*
 * Shows a screen of battery tiles that is built once in onCreate and then kept current by a
 * battery broadcast receiver, registered only between onResume and onPause. initLayout adds five
 * tiles to the content container, and updateTileView fills each one. Capacity and health are read
 * once at build time. Temperature, charge status and charger type are repainted from
 * ACTION_BATTERY_CHANGED intents. The receiver writes into tile fields that initLayout assigns, so
 * the layout must exist before the first broadcast arrives.
 */
package com.ixlalor.healthcheck.view.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.util.DeviceInfoUtils;
import com.ixlalor.healthcheck.view.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BatteryStatusActivity extends BaseActivity {

    private final static String TAG = "BatteryStatusActivityTAG";
    /**
     * Sentinel for updateTileView: instead of loading a resource, it clears the image and
     * background; every tile built here passes it.
     */
    private final static int NO_ICON_ID = -1;

    private Context mContext;
    private static String statusString = "";
    private DashboardTileView temperatureTileView, chargeStatusTileView, chargerTypeTileView;

    /**
     * Last plug type and fast charge flag applied to the charger type tile; the receiver compares
     * new values against these so it repaints only on change.
     */
    private int mPlugType = 0;
    private boolean mIsFastCharger = false;

    /**
     * Read on each broadcast when it exists; a first line of "1" counts as fast charging.
     */
    private static final String CHARGE_TYPE = "/sys/class/power_supply/battery/fastchg_status";

    private IntentFilter mBatteryFilter = null;
    private ViewGroup mBatteryStatusContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_status_layout);
        mContext = getApplicationContext();
        mBatteryStatusContent = findViewById(R.id.battery_status_content);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The filter holds only ACTION_BATTERY_CHANGED and is built once, then reused by every
        // onResume registration.
        mBatteryFilter = new IntentFilter();
        mBatteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        initLayout();
    }
    @Override
    public void onResume(){
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once and fills the live tiles without waiting for a change.
        registerReceiver(mBatteryStatusReceiver, mBatteryFilter);
    }
    @Override
    public void onPause(){
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mBatteryStatusReceiver);
    }

    private void initLayout() {

        /**
         *  battery capacity
         */
        String title = mContext.getResources().getString(R.string.battery_capacity_label);
        // Read once here; no later code updates the capacity tile.
        String summary = DeviceInfoUtils.getBatteryCapacity() + " mAh";
        DashboardTileView capacityTileView = new DashboardTileView(mContext);
        updateTileView(title, summary, NO_ICON_ID,
                capacityTileView.getImageView(), capacityTileView.getTitleTextView(),
                capacityTileView.getStatusTextView());
        capacityTileView.setDividerVisibility(false);
        mBatteryStatusContent.addView(capacityTileView);


        /**
         *  battery temperature
         */
        title = mContext.getResources().getString(R.string.battery_temperature_label);
        // Initial value only; the receiver overwrites it with the intent's temperature extra.
        summary = DeviceInfoUtils.getBatteryTemperature() + " ℃";
        temperatureTileView = new DashboardTileView(mContext);
        updateTileView(title, summary, NO_ICON_ID,
                temperatureTileView.getImageView(), temperatureTileView.getTitleTextView(),
                temperatureTileView.getStatusTextView());
        temperatureTileView.setDividerVisibility(false);
        mBatteryStatusContent.addView(temperatureTileView);

        /**
         *  charge status
         */
        title = mContext.getResources().getString(R.string.charge_status_label);
        // May already hold text from an earlier instance, because statusString is static.
        summary = statusString;
        chargeStatusTileView = new DashboardTileView(mContext);
        updateTileView(title, summary, NO_ICON_ID,
                chargeStatusTileView.getImageView(), chargeStatusTileView.getTitleTextView(),
                chargeStatusTileView.getStatusTextView());
        chargeStatusTileView.setDividerVisibility(false);
        mBatteryStatusContent.addView(chargeStatusTileView);

        /**
         *  charge type
         */
        title = mContext.getResources().getString(R.string.charger_type_label);
        // Stays blank until the receiver sees a plug type or fast charge flag different from the
        // initial 0 and false.
        summary = "";
        chargerTypeTileView = new DashboardTileView(mContext);
        updateTileView(title, summary, NO_ICON_ID,
                chargerTypeTileView.getImageView(), chargerTypeTileView.getTitleTextView(),
                chargerTypeTileView.getStatusTextView());
        chargerTypeTileView.setDividerVisibility(false);
        mBatteryStatusContent.addView(chargerTypeTileView);

        /**
         *  battery status
         */
        title = mContext.getResources().getString(R.string.battery_status_label);

        // A value of -1 means no health data. From 80 up the battery counts as healthy, so 92
        // gives the healthy text with "(92%)" and 79 gives the serious loss text with "(79%)".
        int batteryStatus = DeviceInfoUtils.getBatteryStatus();
        if (batteryStatus == -1) {
            summary = getString(R.string.no_battery_health_data_tip);
        } else {
            if (batteryStatus >= 80) {
                summary = getString(R.string.battery_status_healthy) + " (" + batteryStatus + "%)";
            } else {
                summary = getString(R.string.battery_status_serious_loss) + " (" + batteryStatus + "%)";
            }
        }
        DashboardTileView batteryStatusTileView = new DashboardTileView(mContext);
        updateTileView(title, summary, NO_ICON_ID,
                batteryStatusTileView.getImageView(), batteryStatusTileView.getTitleTextView(),
                batteryStatusTileView.getStatusTextView());
        batteryStatusTileView.setDividerVisibility(false);
        mBatteryStatusContent.addView(batteryStatusTileView);

    }

    private void updateTileView(String title, String summary, int iconId,
                                ImageView icon, TextView titleView, TextView statusView) {
        if (iconId != NO_ICON_ID) {
            icon.setImageResource(iconId);
        } else {
            icon.setImageDrawable(null);
            icon.setBackground(null);
        }

        titleView.setText(title);

        // A null summary hides the status view; an empty string keeps it visible but blank, as the
        // charger type tile starts.
        if (summary != null) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(summary);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow is enabled in onCreate; finishing returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    BroadcastReceiver mBatteryStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // The extra is in tenths of a degree, so 325 shows as "32.5 ℃"; a missing extra gives
            // 0 and shows "0.0 ℃".
            temperatureTileView.getStatusTextView().setText((double) temperature / 10 + " ℃");
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);

            String statusText;

            // Any other value, including the BATTERY_STATUS_UNKNOWN default for a missing extra,
            // falls to the unknown text.
            if (status == BatteryManager.BATTERY_STATUS_FULL) {
                statusText = getString(R.string.battery_info_status_full);
            } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                statusText = getString(R.string.battery_info_status_charging);
            } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                statusText = getString(R.string.battery_info_status_discharging);
            } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                statusText = getString(R.string.battery_info_status_not_charging);
            } else {
                statusText = getString(R.string.battery_info_status_unknown);
            }
            // statusString is static, so it outlives this activity; a new instance starts with the
            // last text seen and only a changed status repaints the charge status tile.
            if (chargeStatusTileView != null && !statusString.equals(statusText)) {
                statusString = statusText;
                chargeStatusTileView.getStatusTextView().setText(statusString);
            }

            // 0 means running on battery; otherwise it holds a plug source constant such as AC,
            // USB or wireless.
            int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            boolean isFastchargerTmp = intent.getBooleanExtra("chargefastcharger",false);
            // When the sysfs file exists, it overrides the intent extra; a failed or empty read
            // returns null, which is not "1", so the flag becomes false.
            if (new File(CHARGE_TYPE).exists()) {
                String fastChargeStatus = readStringFromFile(CHARGE_TYPE);
                isFastchargerTmp = "1".equals(fastChargeStatus);
            }

            // Guards the charger type updates when the tile has not been created.
            if (chargerTypeTileView == null) {
                return;
            }
            // mPlugType starts at 0 and mIsFastCharger at false, so an unplugged first broadcast
            // changes nothing and the charger type tile keeps the empty text set in initLayout.
            if(isFastchargerTmp!=mIsFastCharger || mPlugType!=plugType){
                mIsFastCharger = isFastchargerTmp;
                mPlugType = plugType;
                // The checks go in order: 0 clears the text, wireless gets its own label, every
                // other non-AC source is labelled as USB charging, and only AC is split by the
                // fast charge flag. For example, AC with the file reading "1" shows the
                // fastcharger_yes text.
                if(mPlugType == 0){
                    chargerTypeTileView.getStatusTextView().setText("");
                }else if(mPlugType == BatteryManager.BATTERY_PLUGGED_WIRELESS){
                    chargerTypeTileView.getStatusTextView().setText(getString(R.string.wireless_charging));
                }else if(mPlugType != BatteryManager.BATTERY_PLUGGED_AC ){
                    chargerTypeTileView.getStatusTextView().setText(getString(R.string.battery_info_status_charging_usb));
                }else{
                    if (mIsFastCharger) {
                        chargerTypeTileView.getStatusTextView().setText(getString(R.string.fastcharger_yes));
                    } else {
                        chargerTypeTileView.getStatusTextView().setText(getString(R.string.fastcharger_no));
                    }
                }
            }
        }
    };

    /**
     * Returns only the first line, without its line terminator, or null for an empty file or on
     * IOException; the reader is closed in finally whether or not the read succeeded.
     */
    private String readStringFromFile(String filePath) {
        String fileContent = null;
        File file = new File(filePath);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            fileContent = reader.readLine();
        } catch (IOException e) {
            Log.e(TAG, "readFileByLines io exception:" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "readFileByLines io close exception :" + e.getMessage());
                }
            }
        }
        return fileContent;
    }

}
