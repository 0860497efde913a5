/*
 * Runs a manual GPS check. It forces location mode to sensors-only and listens for location-mode
 * changes. If location is on, it waits for satellite status and reports NORMAL as soon as any
 * satellite has a signal-to-noise ratio above zero. A main-looper Handler drives the timing: if no
 * satellite arrives within 20 s, a suggestion dialog appears, and 5 s later (or at once if it
 * could not be shown) the timeout path records a skip result and reports TIMEOUT. If location is
 * off, a switch dialog asks the user to enable it. The paused and finished flags silence handler
 * messages and listener and receiver callbacks, and stop and result handling undo listeners,
 * dialogs and the forced mode.
 */
package com.ixlalor.healthcheck.categories.connectivity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.ixlalor.healthcheck.HealthCheckApplication;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.ManuCheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.view.BaseActivity;
import com.ixlalor.lib.app.OPAlertDialog;

import java.util.Iterator;
import java.util.List;

import main.java.com.oneplus.healthcheck.util.CustomDialogSingle;

public class GpsConnectCheckItem extends ManuCheckItem {

    private final static String KEY = "item_gps_connect";

    private final static String TAG = "GpsConnectCheckItem";

    /**
     * Time in ms the suggest dialog stays up before MSG_CHECK_TIMEOUT fires, so the user can read
     * it before the item times out.
     */
    private static final int SHOW_RESULT_DELAY = 5000;

    /**
     * 20 s, used three ways: the wait for satellites before the suggest dialog, the overall
     * timeout when location starts off, and the auto-dismiss of the switch dialog.
     */
    private static final int CHECK_TIMEOUT = 20000;

    /**
     * Message codes handled only by mHandler, and therefore only on the main looper.
     */
    private static final int MSG_SHOW_SWITCH_DIALOG = 1;

    private static final int MSG_DISMISS_SWITCH_DIALOG = 2;

    private static final int MSG_SHOW_SUGGEST_DIALOG = 3;

    private static final int MSG_DISMISS_SUGGEST_DIALOG = 4;

    private static final int MSG_CHECK_TIMEOUT = 5;

    private LocationManager mLocationManager;

    /**
     * Set once by ensureCheckFinished and read by isCheckTerminated; both are synchronized, so the
     * flag is only touched under this object's lock.
     */
    private boolean mIsCheckFinished;

    /**
     * Written by onPauseCheck and onResumeCheck through setCheckPaused.
     */
    private boolean mIsCheckPaused;

    /**
     * Makes addLocationListener and removeLocationListener idempotent, so stop, pause and result
     * handling can each run the same cleanup without double removal.
     */
    private boolean mRegisteredListener;

    /**
     * Same role for the mode-change receiver: register and unregister only act when this flag says
     * they should.
     */
    private boolean mRegisteredReceiver;

    /**
     * Nothing here resets this flag, so the switch dialog appears at most once per instance of
     * this item.
     */
    private boolean mHasShownSwitchDialogOnce;

    private OPAlertDialog mSwitchDialog;

    private CustomDialogSingle mSuggestDialog;

    /**
     * Bound to the main looper so the dialogs are created and shown on the UI thread whatever
     * thread posts the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after a pause or finish are dropped here rather than acting on
            // a stopped check.
            if (isCheckTerminated()) {
                return;
            }
            switch (msg.what) {
                case MSG_SHOW_SWITCH_DIALOG:
                    showSwitchDialog();
                    break;
                case MSG_DISMISS_SWITCH_DIALOG:
                    dismissSwitchDialog();
                    break;
                case MSG_SHOW_SUGGEST_DIALOG:
                    boolean showed = showSuggestDialog();
                    // All pending messages are cleared so exactly one timeout remains. If the
                    // dialog could not be shown (another item is current, or no live activity),
                    // the delay is 0 and the item times out at once.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT,
                            showed ? SHOW_RESULT_DELAY : 0);
                    break;
                case MSG_DISMISS_SUGGEST_DIALOG:
                    dismissSuggestDialog();
                    break;
                case MSG_CHECK_TIMEOUT:
                    // Timeout path: the event goes to DCSUtils, a skip result is stored, then
                    // TIMEOUT goes to the result callback.
                    DCSUtils.nearmeStaticOnCommonCheckTimeout(mContext,getKey());
                    setSkipCheckResult();
                    getResultCallback().onResultCallback(CheckItem.TIMEOUT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only logs. Registering it through requestLocationUpdates is what asks the GPS provider for
     * fixes; the pass decision is made in mGpsListener.
     */
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            ColorLog.d(TAG, "onStatusChanged, provider=" + provider
                    + ", status=" + status
                    + ", extras=" + extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            ColorLog.d(TAG, "onProviderEnabled, provider=" + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            ColorLog.d(TAG, "onProviderDisabled, provider=" + provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            ColorLog.d(TAG, "onLocationChanged, location=" + location);
        }
    };

    private GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            ColorLog.d(TAG, "onGpsStatusChanged, event=" + event);
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // 统计有信号的卫星数量，只要有一颗即视为检测通过
                    int fixCount = 0;
                    // With a null argument a new GpsStatus is filled on each event, so the count
                    // reflects only the latest satellite snapshot.
                    GpsStatus gs = mLocationManager.getGpsStatus(null);
                    Iterator<GpsSatellite> sit = gs.getSatellites().iterator();
                    while (sit.hasNext()) {
                        GpsSatellite satellite = sit.next();
                        // Any SNR above zero counts as a signal. For example, SNRs of 0, 0 and
                        // 23.5 give fixCount 1, which is enough to pass.
                        if (satellite.getSnr() > 0) {
                            fixCount++;
                        }
                    }
                    ColorLog.d(TAG, "satellite count=" + fixCount);
                    // Counting and logging happen first; only the report is suppressed once the
                    // check is paused or finished.
                    if (isCheckTerminated()) {
                        return;
                    }
                    if (fixCount > 0) {
                        // Clearing the queue drops the pending suggest or timeout message, so
                        // TIMEOUT cannot follow this NORMAL report.
                        mHandler.removeCallbacksAndMessages(null);
                        getResultCallback().onResultCallback(CheckItem.NORMAL);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
                if (isCheckTerminated()) {
                    return;
                }
                // Mode changes are acted on only while this app's package is the top task. A
                // failed lookup returns "", which never matches, so the change is ignored.
                String foregroundPkg = getForegroundApp();
                if (!TextUtils.equals(foregroundPkg, context.getPackageName())) {
                    return;
                }
                int mode = getLocationMode();
                ColorLog.d(TAG, "onReceive, mode=" + mode);
                // Only LOCATION_MODE_OFF counts as off, as in isGpsEnabled, and -1 means the setting
                // could not be read, so that case is ignored.
                if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                    // Location went off: offer the switch dialog (a no-op if it was already shown
                    // once) and stop listening for satellites.
                    showSwitchDialog();
                    removeLocationListener();
                } else if (mode != -1) {
                    // Location came back on: cancel a queued switch dialog, close an open one and
                    // start listening. A timeout already scheduled stays queued.
                    mHandler.removeMessages(MSG_SHOW_SWITCH_DIALOG);
                    dismissSwitchDialog();
                    addLocationListener();
                }
            }
        }
    };

    public GpsConnectCheckItem(Context appContext) {
        super(appContext);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

    @Override
    public StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.item_gps_connect).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        if (mLocationManager == null) {
            // Created lazily on the first run and reused after that.
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        //强制打开定位（仅设备模式），否则无法启动 GPS
        setLocationMode(Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        // Registered before the mode is read, so a later toggle of location is still caught. The
        // read on the next line happens right after the forced write; if the write did not take
        // effect, the switch-dialog branch runs.
        registerReceiver();
        boolean isEnabled = isGpsEnabled();
        ColorLog.d(TAG, "onCheck, isEnabled=" + isEnabled);
        if (isEnabled) {
            if (isCheckTerminated()) {
                return;
            }
            // 添加监听器进行监听，如果 20s 内没有收到卫星信号则弹出提示
            addLocationListener();
            // Drops messages left from an earlier run or pause, so only one 20 s suggest timer
            // exists.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_SUGGEST_DIALOG, CHECK_TIMEOUT);
        } else {
            if (isCheckTerminated()) {
                return;
            }
            // Location is off: show the switch dialog right away and time the item out after 20 s
            // unless the receiver sees location turned on.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(MSG_SHOW_SWITCH_DIALOG);
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
        }
    }

    @Override
    protected void onStopCheck() {
        // The first call marks the check finished and runs the cleanup; any later call returns
        // here and skips it.
        if (ensureCheckFinished()) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        removeLocationListener();
        unregisterReceiver();
        dismissSuggestDialog();
        dismissSwitchDialog();
        // Undoes the location mode forced in onCheck, using the saved values.
        restoreGpsState();
    }

    @Override
    protected void onPauseCheck() {
        // Pausing clears timers, listener and receiver but leaves dialogs open and the forced
        // location mode in place.
        mHandler.removeCallbacksAndMessages(null);
        removeLocationListener();
        unregisterReceiver();
        setCheckPaused(true);
    }

    @Override
    protected void onResumeCheck() {
        // The pause flag is cleared first, so isCheckTerminated no longer blocks work started from
        // super.onResumeCheck.
        setCheckPaused(false);
        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int resultCode) {
        // Same cleanup as onStopCheck, but it does not mark the check finished and is not limited
        // to one run.
        mHandler.removeCallbacksAndMessages(null);
        removeLocationListener();
        unregisterReceiver();
        dismissSuggestDialog();
        dismissSwitchDialog();
        restoreGpsState();
        // A result already held in mResult takes precedence over resultCode.
        if (mResult != null) {
            return mResult;
        }
        // 检测通过时返回正常结果
        if (resultCode == CheckItem.NORMAL) {
            CheckResult result = new NormalCheckResult();
            result.setResultLabel(
                    new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
            return result;
        }
        return mResult;
    }

    private void restoreGpsState() {
        // STATE_INVALID means nothing was saved. After applying a saved value it is reset to
        // STATE_INVALID, so the second caller of this method (stop after result, or the reverse)
        // does not apply it again.
        int stateFromHolder = InitStateHolder.getGpsState();
        if (stateFromHolder != InitStateHolder.STATE_INVALID) {
            setLocationMode(stateFromHolder);
            InitStateHolder.setGpsState(InitStateHolder.STATE_INVALID);
        }
        int backupStateFromHolder = InitStateHolder.getGpsBackupState();
        if (backupStateFromHolder != InitStateHolder.STATE_INVALID) {
            // The backup value goes to the Settings.System key "location_mode_backup".
            setLocationBackupMode(backupStateFromHolder);
            InitStateHolder.setGpsBackupState(InitStateHolder.STATE_INVALID);
        }
    }

    private void addLocationListener() {
        if (!mRegisteredListener) {
            try {
                // If fine-location permission is missing, it is granted to the named package
                // before updates are requested, since the GPS request needs it.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    mContext.getPackageManager().grantRuntimePermission(
                            "com.ixlalor.healthcheck", Manifest.permission.ACCESS_FINE_LOCATION, UserHandle.CURRENT);
                }
                // A minimum time of 0 and a minimum distance of 0 ask for every update, delivered
                // on the main looper.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        0, 0f, mLocationListener, Looper.getMainLooper());
                mLocationManager.addGpsStatusListener(mGpsListener);
                mRegisteredListener = true;
                ColorLog.d(TAG, "addLocationListener");
            } catch (Exception e) {
                // Any exception leaves the flag false, so a later call, for example from the
                // mode-change receiver, tries again.
                e.printStackTrace();
                mRegisteredListener = false;
            }
        }
    }

    private void removeLocationListener() {
        if (mRegisteredListener) {
            try {
                mLocationManager.removeGpsStatusListener(mGpsListener);
                mLocationManager.removeUpdates(mLocationListener);
                mRegisteredListener = false;
                ColorLog.d(TAG, "removeLocationListener");
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException is caught; in that case the flag stays true.
                e.printStackTrace();
            }
        }
    }

    private void registerReceiver() {
        if (!mRegisteredReceiver) {
            mContext.registerReceiver(mReceiver,
                    new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
            mRegisteredReceiver = true;
            ColorLog.d(TAG, "registerReceiver");
        }
    }

    private void unregisterReceiver() {
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mRegisteredReceiver = false;
            ColorLog.d(TAG, "unregisterReceiver");
        }
    }

    /**
     * Test-and-set under the lock: the first caller gets false and goes on, and every later caller
     * gets true.
     */
    private synchronized boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        }
        mIsCheckFinished = true;
        return false;
    }

    private synchronized boolean isCheckTerminated() {
        // 此方法用来检测是否停止(包括暂停和结束)
        return mIsCheckPaused || mIsCheckFinished;
    }

    private synchronized void setCheckPaused(boolean isPaused) {
        mIsCheckPaused = isPaused;
    }

    private void showSwitchDialog() {
        // 如果已经显示了就不再显示
        if (mHasShownSwitchDialogOnce) {
            // Combined with mHasShownSwitchDialogOnce never being reset, this limits the dialog to
            // a single appearance.
            return;
        }
        // 只弹出正在检测项目本身的弹窗
        if (!isCheckingCurrentItem()) {
            return;
        }
        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
        // A dialog needs a live activity window, so a finishing or destroyed activity is skipped.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        OPAlertDialog.Builder builder = new OPAlertDialog.Builder(activity);
        // The positive button rewrites the mode to sensors-only, which raises MODE_CHANGED_ACTION.
        // mReceiver then closes this dialog and starts listening.
        builder.setTitle(R.string.gps_switch_dialog_message)
                .setPositiveButton(mContext.getString(R.string.gps_switch_dialog_positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setLocationMode(Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.gps_switch_dialog_negative_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order matters: onStopCheck marks the check finished and cleans up before
                        // the skip result is stored and reported, so queued messages are dropped
                        // afterwards.
                        DCSUtils.nearmeStaticOnCommonSkipCheck(mContext, getKey());
                        onStopCheck();
                        setSkipCheckResult();
                        getResultCallback().onResultCallback(1);
                    }
                });
        // Not cancelable, so the dialog closes only through a button, the 20 s dismiss message, or
        // the activity being destroyed.
        builder.setCancelable(false);
        mSwitchDialog = builder.create();
        // If the hosting activity is destroyed, the dialog is dismissed along with it.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setActivityDestoryListener(new BaseActivity.ActivityDestoryListener() {
                @Override
                public void onActivityDestory() {
                    dismissSwitchDialog();
                }
            });
        }
        mSwitchDialog.show();
        mHasShownSwitchDialogOnce = true;
        // Auto-dismiss after 20 s; the item's result is still decided by the separate timeout or
        // satellite events.
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_SWITCH_DIALOG, CHECK_TIMEOUT);
    }

    private void dismissSwitchDialog() {
        if (mSwitchDialog != null && mSwitchDialog.isShowing()) {
            mSwitchDialog.dismiss();
            mSwitchDialog = null;
        }
    }

    /**
     * Returns true only when the dialog was really shown; MSG_SHOW_SUGGEST_DIALOG uses this to
     * pick a 5 s or 0 ms timeout.
     */
    private boolean showSuggestDialog() {
        // 只弹出正在检测项目本身的弹窗
        if (!isCheckingCurrentItem()) {
            return false;
        }
        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        CustomDialogSingle.Builder builder = new CustomDialogSingle.Builder(activity);
        builder.setTitle(R.string.gps_connect_dialog_message)
                .setPositiveButton(mContext.getString(R.string.gps_connect_dialog_positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button ends the wait at once by replacing the pending delayed
                        // timeout with an immediate one.
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.sendEmptyMessage(MSG_CHECK_TIMEOUT);
                    }
                });
        builder.setCancelable(false);
        mSuggestDialog = builder.create();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setActivityDestoryListener(new BaseActivity.ActivityDestoryListener() {
                @Override
                public void onActivityDestory() {
                    dismissSuggestDialog();
                }
            });
        }
        mSuggestDialog.show();
        // The suggest dialog takes over from any switch dialog still open.
        dismissSwitchDialog();
        return true;
    }

    private void dismissSuggestDialog() {
        if (mSuggestDialog != null && mSuggestDialog.isShowing()) {
            mSuggestDialog.dismiss();
            // Cleared only after a real dismiss, so a dialog that is not showing keeps its
            // reference.
            mSuggestDialog = null;
        }
    }

    /**
     * Compared by identity with the current category's current item; false when there is no
     * current category.
     */
    private boolean isCheckingCurrentItem() {
        boolean isCheckingItem = false;
        CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(mContext);
        CheckCategory currentCategory = manager.getCurrentCheckCategory();
        if (currentCategory != null) {
            if (currentCategory.getCurrentCheckItem() == this) {
                isCheckingItem = true;
            }
        }
        return isCheckingItem;
    }

    private boolean isGpsEnabled() {
        int mode = getLocationMode();
        // -1 is the default passed to getInt, meaning the setting could not be read. Any other
        // non-off mode, such as LOCATION_MODE_SENSORS_ONLY, counts as enabled.
        return (mode != -1 && mode != Settings.Secure.LOCATION_MODE_OFF);
    }

    private int getLocationMode() {
        int mode = Settings.Secure.getInt(mContext.getContentResolver(),
                Settings.Secure.LOCATION_MODE, -1);
        ColorLog.d(TAG, "getLocationMode, mode=" + mode);
        return mode;
    }

    private void setLocationMode(int mode) {
        // Writing Settings.Secure requires WRITE_SECURE_SETTINGS. This write has no error
        // handling, so a failure propagates to the caller.
        Settings.Secure.putInt(mContext.getContentResolver(),
                Settings.Secure.LOCATION_MODE, mode);
    }

    private void setLocationBackupMode(int mode) {
        try {
            // Failures are caught and only logged, so restoring the backup mode never interrupts
            // cleanup.
            Settings.System.putInt(mContext.getContentResolver(),
                    "location_mode_backup", mode);
        } catch (Throwable t) {
            ColorLog.w(TAG, "Error disableImmersiveModeConfirmationm, " + t.getMessage());
        }
    }

    private String getForegroundApp() {
        ComponentName cn = null;
        String packageName = "";
        try {
            final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for just the top task; its top activity's package is returned. On any exception
            // the result stays "".
            final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            cn = tasks != null ? tasks.get(0).topActivity : null;
            packageName = cn != null? cn.getPackageName():"";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }
}
