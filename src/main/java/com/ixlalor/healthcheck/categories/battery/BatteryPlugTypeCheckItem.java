/*
 * A manual check item that finds out whether a charger is attached and whether it is AC, USB or
 * wireless. onCheck shows a tip dialog and reads the three sources through BatteryUtil. If any
 * source is online it reports success at once. Otherwise it posts MSG_NOT_PLUGGED to the
 * main-thread handler, which registers an ACTION_BATTERY_CHANGED receiver and starts a 30-second
 * timeout. Success can then be reported by the receiver, the dialog button or onResumeCheck; the
 * timeout reports CheckItem.TIMEOUT instead. Pause and resume add up the waiting time so the
 * timeout counts only time spent outside a pause, and onCheckResult turns the three plug flags
 * into the result label, a DCS type code and an optional listener callback.
 */
package com.ixlalor.healthcheck.categories.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.ixlalor.healthcheck.HealthCheckApplication;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.ManuCheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.view.BaseActivity;

import java.util.HashMap;

import main.java.com.oneplus.healthcheck.util.CustomDialogSingle;

public class BatteryPlugTypeCheckItem extends ManuCheckItem {

    private static final String TAG = "BatteryPlugTypeCheckItem";

    private static final String DCS_KEY_TYPE = "type";

    /**
     * Total waiting budget in milliseconds, summed across pause and resume through mTimeOutMillis.
     */
    private static final int PLUG_TIMEOUT_MILLIS = 30 * 1000;
    private static final int MSG_NOT_PLUGGED = 1;
    private static final int MSG_PLUG_TIMEOUT = 2;

    private static final int CHECK_SUCCESS = 0;
    private static final int CHECK_ERROR = -1;

    private static final String TYPE_AC = "0";
    private static final String TYPE_USB = "1";
    private static final String TYPE_WIRELESS = "2";

    private static final String KEY = "item_battery_plug_type";

    /**
     * Set from BatteryUtil reads or from the receiver; onCheckResult reads them to pick the label,
     * the DCS code and the listener code.
     */
    private boolean mIsAcPlugged;
    private boolean mIsUsbPlugged;
    private boolean mIsWirelessPlugged;

    /**
     * Set in onCheck and cleared only in onStopCheck, so a second onCheck before a stop returns
     * early without showing another dialog.
     */
    private boolean mIsChecking;
    /**
     * Keeps registration to one at a time; Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    private boolean mRegisteredReceiver;
    private CustomDialogSingle mPlugTipDialog;

    /**
     * Serializes onStopCheck, the timeout message and broadcast handling, so a stop cannot
     * interleave with a late result or timeout.
     */
    private Object mLock = new Object();

    private OnCheckResultListener mOnCheckResultListener;

    /**
     * Waiting time already spent before the last pause, in milliseconds.
     */
    private long mTimeOutMillis = 0;
    /**
     * elapsedRealtime when the timer was last started or resumed; 0 means no timer has been
     * started yet.
     */
    private long mPreTimeOutMillis = 0;

    interface OnCheckResultListener {
        void onCheckResult(int plugType);
    }

    public BatteryPlugTypeCheckItem(Context context) {
        super(context);
    }

    public BatteryPlugTypeCheckItem(Context context, OnCheckResultListener listener) {
        super(context);
        mOnCheckResultListener = listener;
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
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.item_plug_type).build();
    }

    @Override
    protected boolean onAutoCheckInBackground() {
        // Background pass succeeds when any one of the three sources reads as online.
        return BatteryUtil.isAcPlugged() || BatteryUtil.isUsbPlugged() || BatteryUtil.isWirelessPlugged();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // A repeated call while a check is running is ignored.
        if (mIsChecking) {
            ColorLog.d(TAG, "mIsChecking=" + mIsChecking);
            return;
        }

        // The dialog is shown even when a charger is already connected. In that case the plugged
        // branch below dismisses it and reports the charger at once, as a resume does.
        showPlugTipDialog();

        mIsChecking = true;
        mIsAcPlugged = BatteryUtil.isAcPlugged();
        mIsUsbPlugged = BatteryUtil.isUsbPlugged();
        mIsWirelessPlugged = BatteryUtil.isWirelessPlugged();
        ColorLog.d(TAG, "check plug type, mIsAcPlugged=" + mIsAcPlugged
                + ", mIsUsbPlugged=" + mIsUsbPlugged
                + ", mIsWirelessPlugged=" + mIsWirelessPlugged);
        if (mIsAcPlugged || mIsUsbPlugged || mIsWirelessPlugged) {
            dismissPlugTipDialog();
            getResultCallback().onResultCallback(CHECK_SUCCESS);
        } else {
            // 未插入充电器时监听电池广播并开始超时计时
            mMainHandler.sendEmptyMessage(MSG_NOT_PLUGGED);
        }
    }

    @Override
    protected void onStopCheck() {
        // Both pending messages are removed so that no timeout or registration runs after the
        // stop.
        synchronized (mLock) {
            if (mMainHandler != null) {
                if (mMainHandler.hasMessages(MSG_NOT_PLUGGED)) {
                    mMainHandler.removeMessages(MSG_NOT_PLUGGED);
                }
                if (mMainHandler.hasMessages(MSG_PLUG_TIMEOUT)) {
                    mMainHandler.removeMessages(MSG_PLUG_TIMEOUT);
                }
            }

            mIsChecking = false;
            dismissPlugTipDialog();
            unregisterReceiver();
        }
    }

    @Override
    protected void onResumeCheck() {
        // Plug state may have changed while paused, so it is read again. Success is posted rather
        // than called directly, so it is delivered on the main thread.
        mIsAcPlugged = BatteryUtil.isAcPlugged();
        mIsUsbPlugged = BatteryUtil.isUsbPlugged();
        mIsWirelessPlugged = BatteryUtil.isWirelessPlugged();
        if (mIsAcPlugged || mIsUsbPlugged || mIsWirelessPlugged) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getResultCallback().onResultCallback(CHECK_SUCCESS);
                }
            });
        } else {
            registerReceiver();
            // Resumes only a timer that was started and still has time left. Example: a pause
            // after 12 s leaves mTimeOutMillis at 12000, so the timeout is rescheduled for 18000
            // ms. The start mark is reset so the next pause adds only the new span.
            if (mPreTimeOutMillis > 0 && mTimeOutMillis < PLUG_TIMEOUT_MILLIS) {
                mMainHandler.removeMessages(MSG_PLUG_TIMEOUT);
                mMainHandler.sendEmptyMessageDelayed(MSG_PLUG_TIMEOUT,
                        PLUG_TIMEOUT_MILLIS - mTimeOutMillis);
                mPreTimeOutMillis = SystemClock.elapsedRealtime();
            }
        }
    }

    @Override
    protected void onPauseCheck() {
        unregisterReceiver();
        if (mPreTimeOutMillis > 0) {
            // Adds the span since the last start or resume to the total.
            mTimeOutMillis += SystemClock.elapsedRealtime() - mPreTimeOutMillis;
            // When the total has already reached 30 s, the pending timeout is left in the queue so
            // it can still fire.
            if (mTimeOutMillis < PLUG_TIMEOUT_MILLIS && mMainHandler.hasMessages(
                    MSG_PLUG_TIMEOUT)) {
                mMainHandler.removeMessages(MSG_PLUG_TIMEOUT);
            }
        }
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        if (mOnCheckResultListener != null) {
            // Listener codes are the BatteryManager BATTERY_PLUGGED_* values. Wireless wins when
            // several flags are set. The listener fires at most once and is then cleared.
            int plugType = -1;
            if (mIsWirelessPlugged) {
                plugType = BatteryManager.BATTERY_PLUGGED_WIRELESS;
            } else if (mIsAcPlugged) {
                plugType = BatteryManager.BATTERY_PLUGGED_AC;
            } else if (mIsUsbPlugged) {
                plugType = BatteryManager.BATTERY_PLUGGED_USB;
            }
            mOnCheckResultListener.onCheckResult(plugType);
            mOnCheckResultListener = null;
        }

        // Receiver and timeout are cleared on every result, before the early return, so a late
        // timeout cannot fire after a result. When mResult is already set, it is returned
        // unchanged.
        unregisterReceiver();
        mMainHandler.removeMessages(MSG_PLUG_TIMEOUT);
        if (mResult != null) {
            return mResult;
        }

        CheckResult checkResult;
        // Only CHECK_SUCCESS gives a normal result; any other code gives the error label.
        if (result == CHECK_SUCCESS) {
            int labelResId;
            if (mIsWirelessPlugged) {
                labelResId = R.string.wireless_charging;
            } else if (mIsAcPlugged) {
                labelResId = R.string.battery_charger_ac;
            } else {
                labelResId = R.string.battery_charger_usb;
            }
            checkResult = new NormalCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext, labelResId).build());

            // collect plug type
            HashMap<String, String> dcsMap = new HashMap<>();
            // Uses the same priority as the label. Example: AC and USB both true gives "0".
            dcsMap.put(DCS_KEY_TYPE, mIsWirelessPlugged ? TYPE_WIRELESS : mIsAcPlugged ? TYPE_AC : TYPE_USB);
            checkResult.setDCSLogMap(dcsMap);
        } else {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                    R.string.result_negative_label1).build());
        }
        return checkResult;
    }

    /**
     * Returns without a dialog when there is no live current activity. The check still goes on
     * through the receiver and the timeout.
     */
    private void showPlugTipDialog() {
        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        CustomDialogSingle.Builder builder = new CustomDialogSingle.Builder(activity);
        builder.setTitle(mContext.getString(R.string.battery_plug_dialog_title))
                .setPositiveButton(mContext.getString(R.string.battery_plug_dialog_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button closes the dialog and reads the plug state again. If
                                // nothing is plugged in yet, the wait goes on through the receiver
                                // and the timeout.
                                dialog.dismiss();
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIsAcPlugged = BatteryUtil.isAcPlugged();
                                        mIsUsbPlugged = BatteryUtil.isUsbPlugged();
                                        mIsWirelessPlugged = BatteryUtil.isWirelessPlugged();
                                        if (mIsAcPlugged || mIsUsbPlugged || mIsWirelessPlugged) {
                                            getResultCallback().onResultCallback(CHECK_SUCCESS);
                                        }
                                    }
                                });
                            }
                        });
        // The dialog cannot be cancelled, so only the button or dismissPlugTipDialog closes it.
        builder.setCancelable(false);
        mPlugTipDialog = builder.create();
        // Dismisses the dialog when the hosting activity is destroyed.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setActivityDestoryListener(new BaseActivity.ActivityDestoryListener() {
                @Override
                public void onActivityDestory() {
                    dismissPlugTipDialog();
                }
            });
        }
        mPlugTipDialog.show();
    }

    private void dismissPlugTipDialog() {
        // The reference is cleared only while the dialog is showing; a dialog that was already
        // hidden keeps its reference.
        if (mPlugTipDialog != null && mPlugTipDialog.isShowing()) {
            mPlugTipDialog.dismiss();
            mPlugTipDialog = null;
        }
    }

    /**
     * Bound to the main looper, so registration and the timeout run on the main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOT_PLUGGED:
                    registerReceiver();
                    // The timeout is scheduled first, then the timing fields are reset for a fresh
                    // 30-second wait.
                    sendEmptyMessageDelayed(MSG_PLUG_TIMEOUT, PLUG_TIMEOUT_MILLIS);
                    mTimeOutMillis = 0;
                    mPreTimeOutMillis = SystemClock.elapsedRealtime();
                    break;

                case MSG_PLUG_TIMEOUT:
                    synchronized (mLock) {
                        dismissPlugTipDialog();
                        unregisterReceiver();
                        Toast.makeText(mContext, R.string.check_timeout_toast_tip,Toast.LENGTH_SHORT).show();
                        DCSUtils.nearmeStaticOnCommonCheckTimeout(mContext, getKey());
                        // The result is marked as skipped before TIMEOUT is reported.
                        setSkipCheckResult();
                        getResultCallback().onResultCallback(CheckItem.TIMEOUT);
                    }
                    break;
            }
        }
    };

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the current state arrives just after
     * registration as well as on later changes.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                synchronized (mLock) {
                    int chargeType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    ColorLog.d(TAG, "ACTION_BATTERY_CHANGED, plugType=" + chargeType
                            + ", status="+ status);
                    // A known plug type sets only its own flag and leaves the others unchanged.
                    // Any other value, including -1 when the extra is missing, clears all three
                    // flags.
                    switch (chargeType) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            mIsAcPlugged = true;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            mIsUsbPlugged = true;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            mIsWirelessPlugged = true;
                            break;
                        default:
                            mIsAcPlugged = false;
                            mIsUsbPlugged = false;
                            mIsWirelessPlugged = false;
                            break;
                    }
                    if (mIsAcPlugged || mIsUsbPlugged || mIsWirelessPlugged) {
                        dismissPlugTipDialog();
                        getResultCallback().onResultCallback(CHECK_SUCCESS);
                    }
                }
            }
        }
    };

    private void registerReceiver() {
        if (!mRegisteredReceiver) {
            mContext.registerReceiver(mReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mRegisteredReceiver = true;
        }
    }

    private void unregisterReceiver() {
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mRegisteredReceiver = false;
        }
    }
}
