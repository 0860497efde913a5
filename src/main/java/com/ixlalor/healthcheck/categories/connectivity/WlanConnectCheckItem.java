/*
 * Runs a manual Wi-Fi connection check that passes at once when the active network is Wi-Fi and
 * otherwise walks the user through dialogs to turn Wi-Fi on and join a network. onCheck starts a
 * worker thread that decides the first step, and UI work is posted to a main-looper Handler. Two
 * broadcast receivers move the flow on: one reacts to Wi-Fi state and connection changes, the
 * other records which app is in front so the check can return to its own screen. Shared flags stop
 * work once the check is paused or finished, and every ending path tears down receivers and
 * dialogs and restores the saved Wi-Fi state.
 */
package com.ixlalor.healthcheck.categories.connectivity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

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
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;
import com.ixlalor.lib.app.OPAlertDialog;

import java.util.ArrayList;
import java.util.List;

import main.java.com.oneplus.healthcheck.util.CustomDialog;

/**
 * Each dialog is shown at most once per instance, and the check ends in one of three ways: a Wi-Fi
 * connection (NORMAL), a skip button, or a timeout.
 */
public class WlanConnectCheckItem extends ManuCheckItem {

    private static final String TAG = "WlanConnectCheckItem";

    private static final String KEY = "item_wlan_connect";

    /**
     * The ROM reports foreground app changes under the first action up to API 25 (N_MR1) and under
     * the second action after that; registerAppChangeReceiver listens for only the one that
     * matches the device.
     */
    private static final String ACTION_ROM_APP_CHANGE = "android.intent.action.OEM_ROM_APP_CHANGE";
    private static final String ACTION_ROM_APP_CHANGE_NEW = "oem.intent.action.ROM_APP_CHANGE";
    private static final String WIRELESS_SETTINGS_APP = "com.android.settings";

    /**
     * Handler message codes; 1 and 3 show a dialog, 2 only hides the switch dialog, while 4 and 5
     * both end the check as a timeout.
     */
    private static final int MSG_SHOW_SWITCH_DIALOG = 1;
    private static final int MSG_DISMISS_SWITCH_DIALOG = 2;
    private static final int MSG_SHOW_CONNECT_DIALOG = 3;
    private static final int MSG_DISMISS_CONNECT_DIALOG = 4;
    private static final int MSG_CHECK_TIMEOUT = 5;

    //handle check result in 30 seconds
    private static final int CHECK_TIMEOUT = 30 * 1000;

    //dismiss dialog in 15 seconds
    private static final int DISMISS_DIALOG_TIMEOUT = 15 * 1000;


    private OPAlertDialog mSwitchDialog;
    private CustomDialog mConnectDialog;
    private WifiManager mWifiManager;

    /**
     * Set when a dialog is shown and tested at the top of each show method, so repeated broadcasts
     * or messages cannot pop the same dialog a second time.
     */
    private boolean mHasShownSwitchDialogOnce;
    private boolean mHasShownConnectDialogOnce;
    private boolean mRegisteredWifiReceiver;
    private boolean mRegisteredAppChangeReceiver;
    /**
     * Read by the worker thread, the receivers and the Handler, so access goes through the
     * synchronized helpers below rather than directly.
     */
    private boolean mIsCheckFinished;
    private boolean mIsCheckPaused;

    /**
     * Foreground package seen at each app change, seeded with this app's package on the first
     * check; checkResumeCheckActivity scans it to decide whether the user only moved between this
     * app and Settings.
     */
    private List<String> mAppTraceQueue = new ArrayList<>();

    /**
     * Runs on the main looper so dialogs and toasts are created on the UI thread even though
     * onCheck posts from a worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after a pause or finish are dropped, so a late timeout cannot
            // report a result for a stopped check.
            if (isCheckTerminated()) return;

            switch (msg.what) {
                case MSG_SHOW_SWITCH_DIALOG:
                    showSwitchDialog();
                    break;
                case MSG_DISMISS_SWITCH_DIALOG:
                    dismissSwitchDialog();
                    break;
                case MSG_SHOW_CONNECT_DIALOG:
                    showConnectDialog();
                    break;
                case MSG_DISMISS_CONNECT_DIALOG:
                case MSG_CHECK_TIMEOUT:
                    // Both codes end the check as a timeout; only the connect-dialog code also has
                    // a dialog to close. Example: Wi-Fi off at start gives a switch dialog at 0 s
                    // and a timeout at 30 s; tapping enable at 5 s shows the connect dialog, whose
                    // 15 s dismiss fires at about 20 s and ends the check first.
                    if (msg.what == MSG_DISMISS_CONNECT_DIALOG) {
                        dismissConnectDialog();
                    }

                    // Clears the other pending ending message, such as the 30 s timeout, so that
                    // only one TIMEOUT result is reported.
                    mHandler.removeCallbacksAndMessages(null);
                    DCSUtils.nearmeStaticOnCommonCheckTimeout(mContext, getKey());
                    setSkipCheckResult();
                    getResultCallback().onResultCallback(CheckItem.TIMEOUT);

                    // If this app is in front, a toast explains the timeout; if Settings is in
                    // front, the user is brought back to the completion screen.
                    String frontApp = getForegroundApp();
                    ColorLog.d(TAG, "MSG_CHECK_TIMEOUT, frontApp="+frontApp);
                    if (TextUtils.equals(frontApp, "com.ixlalor.healthcheck")) {
                        Toast.makeText(mContext, R.string.check_timeout_toast_tip, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(frontApp, WIRELESS_SETTINGS_APP)) {
                        checkResumeCheckActivity();
                    }

                    break;
            }
        }
    };

    /**
     * Only registered while the check waits for the user, from the worker thread in onCheck.
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                if (isCheckTerminated()) return;

                String frontApp = getForegroundApp();
                // State changes are ignored while another app, such as Settings, is in front, so
                // the dialogs only appear over this app.
                if (!TextUtils.equals(frontApp, context.getPackageName())) {
                    return;
                }

                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                ColorLog.d(TAG, "WIFI_STATE_CHANGED_ACTION, wifiState=" + wifiState);

                // Wi-Fi turned off swaps the connect dialog for the switch dialog; Wi-Fi turned on
                // does the reverse, removing any queued show message first so that a late message
                // cannot reopen the other dialog.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    mHandler.removeMessages(MSG_SHOW_CONNECT_DIALOG);
                    dismissConnectDialog();
                    showSwitchDialog();
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    mHandler.removeMessages(MSG_SHOW_SWITCH_DIALOG);
                    dismissSwitchDialog();
                    showConnectDialog();
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // Connection success has no foreground check, so joining a network from inside
                // Settings still passes the check.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) {
                    ColorLog.d(TAG, "NETWORK_STATE_CHANGED_ACTION, networkInfo = null");
                    return;
                }
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED
                        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (isCheckTerminated()) return;

                    // Drops the pending timeout and dialog-dismiss messages before reporting
                    // NORMAL so that no later TIMEOUT follows.
                    mHandler.removeCallbacksAndMessages(null);
                    getResultCallback().onResultCallback(CheckItem.NORMAL);

                    String frontApp = getForegroundApp();
                    ColorLog.d(TAG, "wifi connected, frontApp=" + frontApp);
                    if (TextUtils.equals(frontApp, WIRELESS_SETTINGS_APP)) {
                        checkResumeCheckActivity();
                    }

                }
            }
        }
    };

    /**
     * Stays registered through a pause and is removed only by onStopCheck or onCheckResult.
     */
    private BroadcastReceiver mAppChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ROM_APP_CHANGE.equals(intent.getAction())
                    || ACTION_ROM_APP_CHANGE_NEW.equals(intent.getAction())) {
                String prePkg = intent.getStringExtra("pre_app_pkgname");
                String nextPkg = intent.getStringExtra("next_app_pkgname");
                ColorLog.d(TAG, "ACTION_ROM_APP_CHANGE, prePkg="+prePkg+", nextPkg="+nextPkg);

                // An event carrying neither package name adds nothing to the trace.
                if (TextUtils.isEmpty(prePkg) && TextUtils.isEmpty(nextPkg)) {
                    return;
                }

                String frontApp = getForegroundApp();
                ColorLog.d(TAG, "ACTION_ROM_APP_CHANGE, frontApp="+frontApp);
                // Records the package that getForegroundApp reads after the event, not the package
                // names carried by the intent.
                mAppTraceQueue.add(frontApp);
            }
        }
    };

    public WlanConnectCheckItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.item_wlan_connection).build();
    }

    @Override
    protected void onCheck(final ICheckResultCallback resultCallback) {

        // A null manager marks the first check on this instance, so this app's package is added to
        // the trace only once.
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mAppTraceQueue.add("com.ixlalor.healthcheck");
        }

        registerAppChangeReceiver();

        // The connectivity query runs off the main thread; the Handler carries every dialog step
        // back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isWifiConnected(mContext)) {
                    if (isCheckTerminated()) return;
                    getResultCallback().onResultCallback(CheckItem.NORMAL);
                } else {
                    registerWifiReceiver();

                    // Wi-Fi that is on but not the active network leads to the connect dialog;
                    // Wi-Fi that is off leads to the switch dialog. Either path starts the 30 s
                    // (30 * 1000 ms) overall timeout.
                    if (mWifiManager.isWifiEnabled()) {
                        if (isCheckTerminated()) return;
                        mHandler.removeMessages(MSG_SHOW_CONNECT_DIALOG);
                        mHandler.sendEmptyMessage(MSG_SHOW_CONNECT_DIALOG);
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                    } else {
                        if (isCheckTerminated()) return;
                        mHandler.removeMessages(MSG_SHOW_SWITCH_DIALOG);
                        mHandler.sendEmptyMessage(MSG_SHOW_SWITCH_DIALOG);
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onStopCheck() {
        // ensureCheckFinished makes this teardown run once; a second stop, for example from a skip
        // button after an earlier stop, returns here.
        if (ensureCheckFinished()) return;
        mHandler.removeCallbacksAndMessages(null);
        unregisterWifiReceiver();
        unregisterAppChangeReceiver();
        dismissConnectDialog();
        dismissSwitchDialog();
        restoreWlanState();
    }

    @Override
    protected void onPauseCheck() {
        // Pausing drops every pending dialog and timeout message and stops Wi-Fi callbacks, but it
        // does not mark the check finished.
        mHandler.removeCallbacksAndMessages(null);
        unregisterWifiReceiver();
        setCheckPaused(true);
    }

    @Override
    protected void onResumeCheck() {
        // Clears the pause flag before the parent resume logic so that any new messages or
        // broadcasts it leads to are not dropped by isCheckTerminated.
        setCheckPaused(false);
        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        // Each result passes through the same teardown as a stop, so receivers, dialogs and the
        // saved Wi-Fi state are cleaned up whichever way the check ended.
        mHandler.removeCallbacksAndMessages(null);
        unregisterWifiReceiver();
        unregisterAppChangeReceiver();
        dismissConnectDialog();
        dismissSwitchDialog();
        restoreWlanState();

        // A result already stored, for example by setSkipCheckResult on the skip and timeout
        // paths, takes precedence over the result code.
        if (mResult != null) {
            return mResult;
        }

        if (result == CheckItem.NORMAL) {
            CheckResult checkResult = new NormalCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
            return checkResult;
        }

        // Any other code returns mResult as it is, which is null at this point.
        return mResult;
    }

    /**
     * The saved state is applied only when it holds a real value, then reset to STATE_INVALID, so
     * a second call makes no further Wi-Fi change.
     */
    private void restoreWlanState() {
        int initState = InitStateHolder.getWlanState();
        if (initState != InitStateHolder.STATE_INVALID) {
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            }

            // Wi-Fi is switched on only when the saved state equals WIFI_STATE_ENABLED; any other
            // saved value switches it off.
            mWifiManager.setWifiEnabled(initState == WifiManager.WIFI_STATE_ENABLED);
            InitStateHolder.setWlanState(InitStateHolder.STATE_INVALID);
        }
    }

    private void registerWifiReceiver() {
        // The flag guards against a double registration, and in the unregister method it prevents
        // unregisterReceiver being called for a receiver that is not registered, which throws
        // IllegalArgumentException.
        if (!mRegisteredWifiReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mWifiReceiver, filter);
            mRegisteredWifiReceiver = true;
        }
    }

    private void unregisterWifiReceiver() {
        if (mRegisteredWifiReceiver) {
            mContext.unregisterReceiver(mWifiReceiver);
            mRegisteredWifiReceiver = false;
        }
    }

    private void registerAppChangeReceiver() {
        if (!mRegisteredAppChangeReceiver) {
            IntentFilter filter = new IntentFilter();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                filter.addAction(ACTION_ROM_APP_CHANGE);
            } else {
                filter.addAction(ACTION_ROM_APP_CHANGE_NEW);
            }
            mContext.registerReceiver(mAppChangeReceiver, filter);
            mRegisteredAppChangeReceiver = true;
        }
    }

    private void unregisterAppChangeReceiver() {
        if (mRegisteredAppChangeReceiver) {
            mContext.unregisterReceiver(mAppChangeReceiver);
            mRegisteredAppChangeReceiver = false;
        }
    }

    /**
     * Atomic test-and-set: the first caller gets false and marks the check finished, and every
     * later caller gets true.
     */
    private synchronized boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        }
        mIsCheckFinished = true;
        return false;
    }

    /**
     * Paused or finished both count as terminated; the worker thread, the receivers and the
     * Handler test this before acting.
     */
    private synchronized boolean isCheckTerminated() {
        return mIsCheckPaused || mIsCheckFinished;
    }

    private synchronized void setCheckPaused(boolean isCheckPaused) {
        mIsCheckPaused = isCheckPaused;
    }

    /**
     * Asks the user to turn Wi-Fi on, over whichever activity is currently resumed.
     */
    private void showSwitchDialog() {
        if (mHasShownSwitchDialogOnce) return;

        // Skips the dialog when the manager has moved on to another item, so a stale message
        // cannot prompt for a check that is not running.
        if (!isCheckingCurrentItem()) {
            return;
        }

        HealthCheckApplication.ActivityCache activityStack =
                HealthCheckApplication.ActivityCache.getInstance();
        Activity curResumeActivity = activityStack.getCurrentActivity();
        // A dialog needs a live activity window, so nothing is shown while no activity is resumed
        // or the current one is closing.
        if (curResumeActivity == null || curResumeActivity.isFinishing()
                || curResumeActivity.isDestroyed()) {
            return;
        }

        OPAlertDialog.Builder builder = new OPAlertDialog.Builder(curResumeActivity);
        builder.setTitle(R.string.wlan_switch_dialog_message)
                .setPositiveButton(mContext.getString(R.string.wlan_switch_dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Turning Wi-Fi on triggers WIFI_STATE_CHANGED, and the receiver
                                // then replaces this dialog with the connect dialog.
                                mWifiManager.setWifiEnabled(true);
                            }
                        })
                .setNegativeButton(mContext.getString(R.string.wlan_switch_dialog_negative_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Skip path: stop first so receivers and messages are cleared,
                                // then store the skip result and report code 1.
                                DCSUtils.nearmeStaticOnCommonSkipCheck(mContext, getKey());
                                onStopCheck();
                                setSkipCheckResult();
                                getResultCallback().onResultCallback(1);
                            }
                        });
        // Not cancelable, so the user must choose a button or wait for the 15 s dismiss.
        builder.setCancelable(false);
        mSwitchDialog = builder.create();

        // Closes the dialog when its host activity is destroyed, so no dialog remains bound to a
        // dead window.
        if (curResumeActivity instanceof BaseActivity) {
            ((BaseActivity) curResumeActivity).setActivityDestoryListener(
                new BaseActivity.ActivityDestoryListener() {
                    @Override
                    public void onActivityDestory() {
                        dismissSwitchDialog();
                    }
                });
        }

        mSwitchDialog.show();
        mHasShownSwitchDialogOnce = true;

        //dismiss dialog after 15 seconds
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_SWITCH_DIALOG, DISMISS_DIALOG_TIMEOUT);
        // Only one of the two dialogs is visible at a time.
        dismissConnectDialog();
    }

    /**
     * The reference is cleared only after a visible dialog is dismissed.
     */
    private void dismissSwitchDialog() {
        if (mSwitchDialog != null && mSwitchDialog.isShowing()) {
            mSwitchDialog.dismiss();
            mSwitchDialog = null;
        }
    }

    /**
     * Asks the user to join a Wi-Fi network, using the same guards as showSwitchDialog.
     */
    private void showConnectDialog() {
        if (mHasShownConnectDialogOnce) return;

        if (!isCheckingCurrentItem()) {
            return;
        }

        HealthCheckApplication.ActivityCache activityStack =
                HealthCheckApplication.ActivityCache.getInstance();
        Activity curResumeActivity = activityStack.getCurrentActivity();
        if (curResumeActivity == null || curResumeActivity.isFinishing()
                || curResumeActivity.isDestroyed()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(curResumeActivity);
        builder.setMessage(R.string.wlan_connect_dialog_message)
                .setNegativeButton(mContext.getString(R.string.wlan_connect_dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens the Wi-Fi page of the Settings app in a new, cleared task
                                // and passes this app's package and a title for the way back.
                                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                                intent.putExtra("navigate_parent_package", mContext.getPackageName());
                                intent.putExtra("navigate_title_id", R.string.complete_check);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.setPackage(WIRELESS_SETTINGS_APP);
                                try {
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                // Cancels the 15 s dismiss, which would otherwise end the check
                                // while the user is still in Settings; the 30 s timeout still
                                // applies.
                                mHandler.removeMessages(MSG_DISMISS_CONNECT_DIALOG);
                            }
                        })
                .setPositiveButton(mContext.getString(R.string.wlan_connect_dialog_negative_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same skip sequence as the switch dialog's skip button.
                                DCSUtils.nearmeStaticOnCommonSkipCheck(mContext, getKey());
                                onStopCheck();
                                setSkipCheckResult();
                                getResultCallback().onResultCallback(1);
                            }
                        });

        builder.setCancelable(false);
        mConnectDialog = builder.create();
        if (curResumeActivity instanceof BaseActivity) {
            ((BaseActivity) curResumeActivity).setActivityDestoryListener(
                new BaseActivity.ActivityDestoryListener() {
                    @Override
                    public void onActivityDestory() {
                        dismissConnectDialog();
                    }
                });
        }

        mConnectDialog.show();
        mHasShownConnectDialogOnce = true;

        //dismiss dialog after 15 seconds
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONNECT_DIALOG, DISMISS_DIALOG_TIMEOUT);
        dismissSwitchDialog();
    }

    private void dismissConnectDialog() {
        if (mConnectDialog != null && mConnectDialog.isShowing()) {
            mConnectDialog.dismiss();
            mConnectDialog = null;
        }
    }

    /**
     * Returns to the completion screen only when every recorded foreground package is this app or
     * Settings. Example: [healthcheck, settings] starts CompleteCheckActivity, while [healthcheck,
     * settings, another app] starts nothing.
     */
    private void checkResumeCheckActivity() {
        boolean notJumpOtherApp = true;
        for (String pkg : mAppTraceQueue) {
            if (!TextUtils.equals(pkg, "com.ixlalor.healthcheck")
                    && !TextUtils.equals(pkg, WIRELESS_SETTINGS_APP)) {
                notJumpOtherApp = false;
                break;
            }
        }

        if (notJumpOtherApp) {
            Intent intent = new Intent(mContext, CompleteCheckActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * True only when the manager's current category exists and its current item is this instance.
     */
    private boolean isCheckingCurrentItem() {
        CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(mContext);
        CheckCategory category = manager.getCurrentCheckCategory();
        if (category != null) {
            if (category.getCurrentCheckItem() == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes when the active network's type is Wi-Fi and fails when there is no active network.
     */
    private static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Reads the package of the top activity in the most recent task; any failure, including an
     * empty task list, is logged and leaves the initial empty name.
     */
    private String getForegroundApp() {
        ComponentName cn = null;
        String foregroundApp = "";
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
            if (runningTaskInfos != null) {
                cn = runningTaskInfos.get(0).topActivity;
            }
            if (cn != null) {
                foregroundApp = cn.getPackageName();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return foregroundApp;
    }
}
