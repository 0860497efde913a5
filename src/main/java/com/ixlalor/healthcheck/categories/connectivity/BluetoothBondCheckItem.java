/*
 * Runs a manual check that passes as soon as the Bluetooth adapter has at least one bonded device.
 * onCheck waits one second on a worker thread, then either reports NORMAL or registers a Bluetooth
 * receiver and posts a switch-on or pairing dialog and a 30-second timeout to a main-thread
 * handler. The receivers, dialog buttons and handler messages all end in a result callback: NORMAL
 * when a bond appears, a skip when the user declines, a timeout otherwise. Paused and finished
 * flags, read under a lock, keep late callbacks from acting. Both onStopCheck and onCheckResult
 * remove messages, receivers and dialogs and restore the Bluetooth state held in InitStateHolder.
 */
package com.ixlalor.healthcheck.categories.connectivity;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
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
import java.util.Set;

import main.java.com.oneplus.healthcheck.util.CustomDialog;

public class BluetoothBondCheckItem extends ManuCheckItem {
    private static final String TAG = "BluetoothBondCheckItem";
    private static final String KEY = "item_bluetooth_bond";
    private static final String WIRELESS_SETTINGS_APP = "com.android.settings";
    /**
     * The older app-change action is used up to API 25 and the newer one from API 26;
     * registerAppChangeReceiver picks one by SDK level.
     */
    private static final String ACTION_ROM_APP_CHANGE = "android.intent.action.OEM_ROM_APP_CHANGE";
    private static final String ACTION_ROM_APP_CHANGE_NEW = "oem.intent.action.ROM_APP_CHANGE";
    private static final int MSG_SHOW_SWITCH_DIALOG = 1;
    private static final int MSG_DISMISS_SWITCH_DIALOG = 2;
    private static final int MSG_SHOW_BOND_DIALOG = 3;
    private static final int MSG_DISMISS_BOND_DIALOG = 4;
    private static final int MSG_CHECK_TIMEOUT = 5;
    /**
     * Auto-dismiss delay for each dialog. For the pairing dialog, this delay also ends the check
     * as a timeout.
     */
    private static final int DISMISS_DIALOG_TIMEOUT = 15 * 1000; // 15s
    /**
     * Overall timeout, counted from the moment a dialog is scheduled in onCheck, not from when it
     * appears.
     */
    private static final int CHECK_TIMEOUT = 30 * 1000; // 30s

    private BluetoothAdapter mBluetoothAdapter;
    private CustomDialog mBondDialog;
    private OPAlertDialog mSwitchDialog;
    /**
     * Set once by ensureCheckFinished and never cleared in this class, so a stopped check stays
     * stopped.
     */
    private boolean mIsCheckFinished;
    private boolean mRegisteredBluetoothReceiver;
    private boolean mRegisteredAppChangeReceiver;
    private boolean mIsCheckPaused;
    /**
     * These two flags are only ever set to true, so each dialog appears at most once for an
     * instance of this item.
     */
    private boolean mHasShownSwitchDialogOnce;
    private boolean mHasShownBondDialogOnce;
    /**
     * Foreground packages seen during the check, seeded with this app's package;
     * checkResumeCheckActivity scans it to decide whether to return to the check screen.
     */
    private List<String> mAppTraceQueue = new ArrayList<>();

    /**
     * Bound to the main looper so that dialogs posted from the worker thread in onCheck are built
     * and shown on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after a pause or a finish are dropped, which keeps a stale
            // timeout from reporting a second result.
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
                case MSG_SHOW_BOND_DIALOG:
                    showBondDialog();
                    break;
                // Both cases end the check as a skipped TIMEOUT. With the pairing dialog shown at
                // 0s, its dismissal at 15s ends the check, and the 30s timeout is removed with the
                // other messages. With only the switch dialog shown, the 15s message just hides
                // it, and the check ends at 30s.
                case MSG_DISMISS_BOND_DIALOG: // fall through
                case MSG_CHECK_TIMEOUT:
                    if (msg.what == MSG_DISMISS_BOND_DIALOG) {
                        dismissBondDialog();
                    }
                    mHandler.removeCallbacksAndMessages(null);
                    DCSUtils.nearmeStaticOnCommonCheckTimeout(mContext, getKey());
                    setSkipCheckResult();
                    getResultCallback().onResultCallback(CheckItem.TIMEOUT);
                    // Shows a toast if this app is in front. If Settings is in front, the user is
                    // brought back to the check screen instead.
                    String frontApp = getForegroundApp();
                    ColorLog.d(TAG, "MSG_CHECK_TIMEOUT, frontApp=" + frontApp);
                    if (TextUtils.equals(frontApp, "com.ixlalor.healthcheck")) {
                        Toast.makeText(mContext, R.string.check_timeout_toast_tip, Toast.LENGTH_SHORT)
                                .show();
                    } else if (TextUtils.equals(frontApp, WIRELESS_SETTINGS_APP)) {
                        checkResumeCheckActivity();
                    }
                // The timeout case falls through here, and this case only breaks.
                default:
                    break;
            }
        }
    };

    /**
     * Registered only when no bond existed after the initial delay in onCheck, and unregistered on
     * pause, stop and result.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (isCheckTerminated()) {
                    return;
                }

                // Adapter state changes are acted on only while this app is in front, so no dialog
                // is raised while the user is inside another app such as Settings.
                String frontApp = getForegroundApp();
                if (!TextUtils.equals(frontApp, context.getPackageName())) {
                    return;
                }
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                ColorLog.d(TAG, "ACTION_STATE_CHANGED, state=" + state);
                // Turning the adapter off cancels a queued pairing dialog and asks to switch it on
                // again. Turning it on either passes at once, if a device is already bonded, or
                // asks the user to pair.
                if (state == BluetoothAdapter.STATE_OFF) {
                    mHandler.removeMessages(MSG_SHOW_BOND_DIALOG);
                    dismissBondDialog();
                    showSwitchDialog();
                } else if (state == BluetoothAdapter.STATE_ON) {
                    mHandler.removeMessages(MSG_SHOW_SWITCH_DIALOG);
                    dismissSwitchDialog();
                    if (isBluetoothBonded()) {
                        getResultCallback().onResultCallback(CheckItem.NORMAL);
                    } else {
                        showBondDialog();
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Bond changes are handled even while Settings is in front, so pairing there ends
                // the check.
                BluetoothDevice device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    ColorLog.d(TAG, "device = null");
                    return;
                }
                int bondedState = device.getBondState();
                // Any device reaching BOND_BONDED passes the check; removing all messages cancels
                // both the dialog dismissal and the overall timeout.
                if (bondedState == BluetoothDevice.BOND_BONDED) {
                    if (isCheckTerminated()) {
                        return;
                    }

                    mHandler.removeCallbacksAndMessages(null);
                    getResultCallback().onResultCallback(CheckItem.NORMAL);

                    String frontApp = getForegroundApp();
                    ColorLog.d(TAG, "bluetooth bonded, frontApp=" + frontApp);
                    if (TextUtils.equals(frontApp, WIRELESS_SETTINGS_APP)) {
                        checkResumeCheckActivity();
                    }
                }
            }
        }
    };

    /**
     * Records the package that is actually in front, read through getForegroundApp rather than
     * from the extras, whenever either extra names a package.
     */
    private BroadcastReceiver mAppChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ROM_APP_CHANGE.equals(intent.getAction())
                || ACTION_ROM_APP_CHANGE_NEW.equals(intent.getAction())) {
                String prePkg = intent.getStringExtra("pre_app_pkgname");
                String nextPkg = intent.getStringExtra("next_app_pkgname");
                ColorLog.d(TAG, "ACTION_ROM_APP_CHANGE, prePkg=" + prePkg +
                        ", nextPkg=" + nextPkg);
                if (!TextUtils.isEmpty(prePkg) || !TextUtils.isEmpty(nextPkg)) {
                    String frontApp = getForegroundApp();
                    ColorLog.d(TAG, "ACTION_ROM_APP_CHANGE, frontApp=" + frontApp);
                    mAppTraceQueue.add(frontApp);
                }
            }
        }
    };

    public BluetoothBondCheckItem(Context context) {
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
        return new StringWrapper.Builder(mContext, R.string.item_bluetooth_bond).build();
    }

    /**
     * The adapter is fetched and the trace seeded only on the first run; later runs reuse both,
     * and the app-change receiver is registered only once because of its flag.
     */
    @Override
    protected void onCheck(final ICheckResultCallback resultCallback) {
        if (mBluetoothAdapter == null) {
            BluetoothManager bm = (BluetoothManager) mContext.
                    getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bm.getAdapter();
            mAppTraceQueue.add("com.ixlalor.healthcheck");
        }
        registerAppChangeReceiver();
        // The wait and the bond query run off the main thread, and UI work goes back through
        // mHandler. An interrupt only cuts the wait short.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait a moment before reading the bonded devices
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isBluetoothBonded()) {
                    if (isCheckTerminated()) {
                        return;
                    }
                    getResultCallback().onResultCallback(CheckItem.NORMAL);
                } else {
                    registerBluetoothReceiver();
                    boolean bluetoothEnabled = mBluetoothAdapter.isEnabled();
                    ColorLog.d(TAG, "onCheck, bluetoothEnabled=" + bluetoothEnabled);
                    if (bluetoothEnabled) {
                        if (isCheckTerminated()) {
                            return;
                        }

                        // Removing first keeps two show messages from being queued. The dialog
                        // itself also refuses to show a second time.
                        mHandler.removeMessages(MSG_SHOW_BOND_DIALOG);
                        mHandler.sendEmptyMessage(MSG_SHOW_BOND_DIALOG);
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                    } else {
                        if (isCheckTerminated()) {
                            return;
                        }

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
        // Only the first call tears down; because ensureCheckFinished also marks the check
        // finished, later handler and receiver callbacks return early.
        if (ensureCheckFinished()) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        unregisterBluetoothReceiver();
        unregisterAppChangeReceiver();
        dismissBondDialog();
        dismissSwitchDialog();
        restoreBluetoothState();
    }

    @Override
    protected void onPauseCheck() {
        // Cancels the dialog timers and the overall timeout and stops Bluetooth events. The
        // app-change receiver stays registered, so foreground changes made while paused are still
        // traced.
        mHandler.removeCallbacksAndMessages(null);
        unregisterBluetoothReceiver();
        setCheckPaused(true);
    }

    @Override
    protected void onResumeCheck() {
        setCheckPaused(false);
        super.onResumeCheck();
    }

    /**
     * Runs the same teardown as onStopCheck but leaves the finished flag unset. A stored mResult
     * wins; otherwise NORMAL gets a fresh positive result, and any other code returns null.
     */
    @Override
    protected CheckResult onCheckResult(int result) {
        mHandler.removeCallbacksAndMessages(null);
        unregisterBluetoothReceiver();
        unregisterAppChangeReceiver();
        dismissBondDialog();
        dismissSwitchDialog();
        restoreBluetoothState();
        if (mResult != null) {
            return mResult;
        } else if (result == CheckItem.NORMAL) {
            CheckResult checkResult = new NormalCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string
                                                                               .result_positive_label1).build());
            return checkResult;
        }
        return mResult;
    }

    private void restoreBluetoothState() {
        // STATE_INVALID means no state was saved. A saved STATE_ON enables the adapter, and any
        // other saved state disables it.
        int initState = InitStateHolder.getBluetoothState();
        if (initState != InitStateHolder.STATE_INVALID) {
            // The adapter may not exist yet if the check ended before onCheck ran.
            if (mBluetoothAdapter == null) {
                BluetoothManager bm = (BluetoothManager) mContext.
                        getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bm.getAdapter();
            }
            if (initState == BluetoothAdapter.STATE_ON) {
                mBluetoothAdapter.enable();
            } else {
                mBluetoothAdapter.disable();
            }
            // Clearing the saved state makes the restore happen once, even though both onStopCheck
            // and onCheckResult call it.
            InitStateHolder.setBluetoothState(InitStateHolder.STATE_INVALID);
        }
    }


    private void registerBluetoothReceiver() {
        // The flag keeps the receiver from being registered twice; it also means
        // unregisterReceiver is never called on an unregistered receiver, which Android rejects
        // with IllegalArgumentException.
        if (!mRegisteredBluetoothReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothReceiver, filter);
            mRegisteredBluetoothReceiver = true;
            ColorLog.d(TAG, "registerBluetoothReceiver");
        }
    }

    private void unregisterBluetoothReceiver() {
        if (mRegisteredBluetoothReceiver) {
            mContext.unregisterReceiver(mBluetoothReceiver);
            mRegisteredBluetoothReceiver = false;
            ColorLog.d(TAG, "unregisterBluetoothReceiver");
        }
    }

    private void registerAppChangeReceiver() {
        if (!mRegisteredAppChangeReceiver) {
            IntentFilter filter = new IntentFilter();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                filter.addAction(ACTION_ROM_APP_CHANGE);
            } else {
                // for android O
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
     * Test-and-set under the object lock: only the first caller gets false and goes on to tear
     * down.
     */
    private synchronized boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        }
        mIsCheckFinished = true;
        return false;
    }

    /**
     * Synchronized because the worker thread, the receivers and the handler all read these flags.
     */
    private synchronized boolean isCheckTerminated() {
        return mIsCheckPaused || mIsCheckFinished;
    }

    private synchronized void setCheckPaused(boolean isCheckPaused) {
        mIsCheckPaused = isCheckPaused;
    }

    /**
     * The dialog is shown only once, only while this item is the current category's current item,
     * and only over a live activity.
     */
    private void showSwitchDialog() {
        if (mHasShownSwitchDialogOnce) {
            return;
        }
        if (!isCheckingCurrentItem()) {
            return;
        }
        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        OPAlertDialog.Builder builder = new OPAlertDialog.Builder(activity);
        builder.setTitle(R.string.bluetooth_switch_dialog_message)
                .setPositiveButton(mContext.
                        getString(R.string.bluetooth_switch_dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Enabling is asynchronous; the outcome arrives as
                                // ACTION_STATE_CHANGED in mBluetoothReceiver, which then passes
                                // the check or shows the pairing dialog.
                                mBluetoothAdapter.enable(); // async call
                            }
                        })
                .setNegativeButton(mContext.
                        getString(R.string.bluetooth_switch_dialog_negative_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DCSUtils.nearmeStaticOnCommonSkipCheck(mContext, getKey());
                                // Teardown runs before the skip result is set and reported, so no
                                // timer or receiver can report again afterwards.
                                onStopCheck();
                                setSkipCheckResult();
                                getResultCallback().onResultCallback(1);
                            }
                        });
        builder.setCancelable(false);
        mSwitchDialog = builder.create();
        // Dismisses the dialog if the activity it belongs to is destroyed.
        if (activity instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity) activity;
            ba.setActivityDestoryListener(new BaseActivity.ActivityDestoryListener() {
                @Override
                public void onActivityDestory() {
                    dismissSwitchDialog();
                }
            });
        }
        mSwitchDialog.show();
        mHasShownSwitchDialogOnce = true;
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_SWITCH_DIALOG, DISMISS_DIALOG_TIMEOUT);
        // Showing one dialog closes the other, so at most one is visible.
        dismissBondDialog();
    }

    private void dismissSwitchDialog() {
        if (mSwitchDialog != null && mSwitchDialog.isShowing()) {
            mSwitchDialog.dismiss();
            mSwitchDialog = null;
        }
    }

    private void showBondDialog() {
        if (mHasShownBondDialogOnce) {
            return;
        }
        if (!isCheckingCurrentItem()) {
            return;
        }
        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setMessage(R.string.bluetooth_bond_dialog_message)
                .setNegativeButton(mContext.
                                getString(R.string.bluetooth_bond_dialog_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                intent.putExtra("navigate_parent_package", mContext.getPackageName());
                                intent.putExtra("navigate_title_id", R.string.complete_check);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                                                                         .FLAG_ACTIVITY_CLEAR_TASK);
                                intent.setPackage(WIRELESS_SETTINGS_APP);
                                try {
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                mHandler.removeMessages(MSG_DISMISS_BOND_DIALOG);
                            }
                        })
                .setPositiveButton(mContext
                                .getString(R.string.bluetooth_bond_dialog_negative_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DCSUtils.nearmeStaticOnCommonSkipCheck(mContext, getKey());
                                onStopCheck();
                                setSkipCheckResult();
                                getResultCallback().onResultCallback(1);
                            }
                        });
        builder.setCancelable(false);
        mBondDialog = builder.create();
        if (activity instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity) activity;
            ba.setActivityDestoryListener(new BaseActivity.ActivityDestoryListener() {
                @Override
                public void onActivityDestory() {
                    dismissBondDialog();
                }
            });
        }
        mBondDialog.show();
        mHasShownBondDialogOnce = true;
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_BOND_DIALOG, DISMISS_DIALOG_TIMEOUT);
        dismissSwitchDialog();
    }

    /**
     * Clearing the reference after dismissal turns repeated calls into no-ops.
     */
    private void dismissBondDialog() {
        if (mBondDialog != null && mBondDialog.isShowing()) {
            mBondDialog.dismiss();
            mBondDialog = null;
        }
    }

    /**
     * Returns to CompleteCheckActivity only if every traced package is this app or Settings. A
     * trace of this app then Settings resumes; one that also holds any third package does not. An
     * empty entry, recorded when the foreground lookup failed, also blocks it.
     */
    private void checkResumeCheckActivity() {
        // if app has jump to other app(except wireless), we should not bring the check activity back to top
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

    private boolean isCheckingCurrentItem() {
        CheckCategory category = CheckCategoryManager.getSingelInstance(
                                                             mContext).getCurrentCheckCategory();
        // Compared by identity, so only this exact instance counts as the running item.
        return category != null && category.getCurrentCheckItem() == this;
    }

    private boolean isBluetoothBonded() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Any single bonded device is enough; a null set counts as not bonded.
        return pairedDevices != null && !pairedDevices.isEmpty();
    }

    private String getForegroundApp() {
        String foregroundApp = "";
        try {
            ActivityManager activityManager = (ActivityManager) mContext.
                    getSystemService(Context.ACTIVITY_SERVICE);
            // Reads the top activity of the most recent task. An empty list makes get(0) throw,
            // which is caught, so the method returns an empty string whenever the lookup fails or
            // yields nothing.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                    .getRunningTasks(1);
            ComponentName cn = null;
            if (runningTaskInfos != null) {
                cn = runningTaskInfos.get(0).topActivity;
            }

            if (cn != null) {
                foregroundApp = cn.getPackageName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return foregroundApp;
    }
}
