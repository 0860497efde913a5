/*
 * Checks that the device can switch WLAN off and on by toggling it through WifiManager and
 * watching the state broadcasts. onCheck reads and records the starting state, registers the
 * receiver, and starts a worker thread that makes the first toggle. The receiver then uses
 * mStateQueue to tell which step it is on and makes the next toggle. The main-looper handler turns
 * a 15 s timeout into ERROR or a finished sequence into NORMAL. Pause, stop and result building
 * all unregister the receiver and clear pending messages, and pause and stop also put WLAN back to
 * the recorded starting state.
 */
package com.ixlalor.healthcheck.categories.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.ArrayList;
import java.util.List;

public class WlanSwitchCheckItem extends AutoCheckItem {
    private WifiManager mWifiManager;
    /**
     * Starting WLAN state that pause and stop restore with setWifiEnabled(mInitState == ENABLED).
     * It stays STATE_INVALID until a settled ENABLED or DISABLED value is seen.
     */
    private int mInitState = InitStateHolder.STATE_INVALID;
    /**
     * Becomes true once the starting state is settled; until then the receiver records incoming
     * states as the starting state instead of advancing the sequence.
     */
    private boolean mInitStateOK;

    private static final String KEY = "item_wlan_switch";
    private static final String TAG = "WlanSwitchCheckItem";

    private static final int MSG_CHECK_TIMEOUT = 1;
    private static final int MSG_CHECK_OK = 2;
    /**
     * Times in milliseconds: 15 s allowed per toggle, 3 s before reporting NORMAL, and 1 s to wait
     * for an unsettled starting state.
     */
    private static final int CHECK_TIMEOUT = 15000;
    private static final int SHOW_RESULT_DELAY = 3000;
    private static final int START_CHECK_DELAY = 1000;
    /**
     * Both flags are read and written only through the synchronized helpers below, because the
     * worker thread, receiver and handler reach them from different threads.
     */
    private boolean mIsCheckPaused;
    private boolean mIsCheckFinished;
    /**
     * The states the check has driven WLAN through, in order; its size and last entry select the
     * next step. It is null after a pause, so the next run starts a new sequence.
     */
    private List<Integer> mStateQueue;
    /**
     * Both the timeout and the success message end up here; once the check is paused or finished
     * they are dropped, so no late result is reported.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isCheckTerminated()) {
                return;
            }
            switch (msg.what) {
                case MSG_CHECK_TIMEOUT:
                    getResultCallback().onResultCallback(CheckItem.ERROR);
                    break;
                case MSG_CHECK_OK:
                    getResultCallback().onResultCallback(CheckItem.NORMAL);
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra gives -1, which falls to the default branch and is ignored.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                ColorLog.d(TAG, "onReceive, wifiState=" + wifiState);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        // Registering for this sticky action delivers the current state at once,
                        // so this first settled broadcast can fix the starting state before the
                        // worker thread reads it.
                        if (!mInitStateOK) {
                            mInitState = wifiState;
                            mInitStateOK = true;
                            InitStateHolder.setWlanState(mInitState);
                        } else if (mStateQueue != null) {
                            // Each settled state cancels the pending timeout; a new timeout is set
                            // only where another toggle is issued.
                            mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                            if (isCheckTerminated()) return;
                            // Third step of a check that started enabled: the queue holds
                            // [ENABLED, DISABLED] and WLAN is back on, so report NORMAL after 3 s.
                            if (mStateQueue.size() == 2
                                    && mStateQueue.get(1) == WifiManager.WIFI_STATE_DISABLED) {
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_OK, SHOW_RESULT_DELAY);
                            } else if (mStateQueue.size() == 1
                                    && mStateQueue.get(0) == WifiManager.WIFI_STATE_DISABLED) {
                                // Second step of a check that started disabled: the queue holds
                                // [DISABLED] and WLAN came on, so record ENABLED and switch it off
                                // again.
                                addToQueue(WifiManager.WIFI_STATE_ENABLED);
                                ColorLog.d(TAG, "2.enable--->disable");
                                mWifiManager.setWifiEnabled(false);
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                            }
                        }
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (!mInitStateOK) {
                            mInitState = wifiState;
                            mInitStateOK = true;
                            InitStateHolder.setWlanState(mInitState);
                        } else if (mStateQueue != null) {
                            mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                            if (isCheckTerminated()) return;
                            if (mStateQueue.size() == 1
                                    && mStateQueue.get(0) == WifiManager.WIFI_STATE_ENABLED) {
                                // Second step of a check that started enabled: the queue holds
                                // [ENABLED] and WLAN went off, so record DISABLED and switch it
                                // back on.
                                addToQueue(WifiManager.WIFI_STATE_DISABLED);
                                ColorLog.d(TAG, "1.disable--->enable");
                                mWifiManager.setWifiEnabled(true);
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                            } else if (mStateQueue.size() == 2
                                    && mStateQueue.get(1) == WifiManager.WIFI_STATE_ENABLED) {
                                // Third step of a check that started disabled: the queue holds
                                // [DISABLED, ENABLED] and WLAN went off again; it is switched on
                                // and NORMAL is reported after 3 s without waiting for the
                                // confirming broadcast.
                                ColorLog.d(TAG, "3.disable--->enable");
                                mWifiManager.setWifiEnabled(true);
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_OK, SHOW_RESULT_DELAY);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private boolean mRegisteredReceiver;

    public WlanSwitchCheckItem(Context context) {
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
        return new StringWrapper.Builder(mContext, R.string.item_wlan_switch).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // Runs only on the first check. A transitional state such as ENABLING leaves mInitStateOK
        // false, so the worker thread waits for it to settle.
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mInitState = mWifiManager.getWifiState();
            if (mInitState == WifiManager.WIFI_STATE_ENABLED
                    || mInitState == WifiManager.WIFI_STATE_DISABLED) {
                mInitStateOK = true;
            }
            if (mInitStateOK) {
                InitStateHolder.setWlanState(mInitState);
            }
        }

        // The receiver is registered before the first toggle so that no transition is missed.
        registerReceiver();
        // The toggling runs on a worker thread so that the one-second settling wait does not block
        // the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mInitStateOK) {
                    ColorLog.d(TAG, "wifi state not settled before checking");
                    try {
                        Thread.sleep(START_CHECK_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!mInitStateOK) { // Waiting a sec...
                        mInitState = mWifiManager.getWifiState();
                        if (mInitState == WifiManager.WIFI_STATE_ENABLED
                                || mInitState == WifiManager.WIFI_STATE_DISABLED) {
                            // Ha-ah, settled
                        } else {
                            // If WLAN is still in a transitional state after the wait, it is
                            // treated as disabled, so the sequence begins by switching WLAN on.
                            mInitState = WifiManager.WIFI_STATE_DISABLED;
                            ColorLog.d(TAG, "wifi state not settled after waiting");
                        }
                        mInitStateOK = true;
                        InitStateHolder.setWlanState(mInitState);
                    }
                }

                // The first toggle flips WLAN to the opposite state and starts the 15 s timeout.
                // From enabled the path is ENABLED, off, on; from disabled it is DISABLED, on,
                // off, on.
                if (mInitState == WifiManager.WIFI_STATE_ENABLED) {
                    addToQueue(WifiManager.WIFI_STATE_ENABLED);
                    ColorLog.d(TAG, "1.enable--->disable");
                    mWifiManager.setWifiEnabled(false);
                    mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                } else if (mInitState == WifiManager.WIFI_STATE_DISABLED) {
                    addToQueue(WifiManager.WIFI_STATE_DISABLED);
                    ColorLog.d(TAG, "2.disable--->enable");
                    mWifiManager.setWifiEnabled(true);
                    mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                }
            }
        }).start();
    }

    @Override
    protected void onStopCheck() {
        // ensureCheckFinished returns false only on its first call, so the teardown and restore
        // run at most once.
        if (ensureCheckFinished()) {
            return;
        }
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        mWifiManager.setWifiEnabled(mInitState == WifiManager.WIFI_STATE_ENABLED);
    }

    @Override
    protected void onPauseCheck() {
        // Clearing the queue here makes a resumed check start again from its first step rather
        // than continue an interrupted sequence.
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        setCheckPaused(true);
        mStateQueue = null;
        mWifiManager.setWifiEnabled(mInitState == WifiManager.WIFI_STATE_ENABLED);
    }

    @Override
    protected void onResumeCheck() {
        // Clearing the paused flag lets the handler and receiver act on events again.
        setCheckPaused(false);
        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        // Removing the receiver and all queued messages prevents a late timeout or success message
        // from producing a second result.
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);

        // An existing mResult is returned unchanged; any result code other than NORMAL or ERROR
        // also falls back to mResult.
        if (mResult != null) {
            return mResult;
        }

        CheckResult checkResult;
        if (result == CheckItem.NORMAL) {
            checkResult = new NormalCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                    R.string.result_positive_label1).build());
            return checkResult;
        } else if (result == CheckItem.ERROR) {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                    R.string.result_negative_label1).build());
            checkResult.setRepairLabel(new StringWrapper.Builder(mContext,
                    R.string.result_repair_label_wlan).build());
            return checkResult;
        }
        return mResult;
    }

    private void registerReceiver() {
        // The flag keeps registration and unregistration paired, because Android throws
        // IllegalArgumentException when a receiver that is not registered is unregistered.
        if (!mRegisteredReceiver) {
            mContext.registerReceiver(mReceiver,
                    new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            mRegisteredReceiver = true;
        }
    }

    private void unregisterReceiver() {
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mRegisteredReceiver = false;
        }
    }

    /**
     * Test-and-set under the object lock, so only the first caller sees false.
     */
    private synchronized boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        }

        mIsCheckFinished = true;
        return false;
    }

    private synchronized boolean isCheckTerminated() {
        return (mIsCheckPaused || mIsCheckFinished);
    }

    private synchronized void setCheckPaused(boolean isCheckPaused) {
        mIsCheckPaused = isCheckPaused;
    }

    private void addToQueue(int state) {
        if (mStateQueue == null) {
            mStateQueue = new ArrayList<Integer>();
        }
        mStateQueue.add(state);
    }

}
