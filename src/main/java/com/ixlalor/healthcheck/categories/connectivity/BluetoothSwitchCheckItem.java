/*
 * Tests the Bluetooth radio by switching it off and on and waiting for the adapter to report each
 * new state. It reports a normal result if the switches complete and an error if any step takes
 * too long. onCheck records the starting state, registers a state-change receiver and, on a worker
 * thread, makes the first switch. The receiver then makes each later switch, and mStateQueue holds
 * the states already passed. Each step arms a timeout on the main-looper handler that reports
 * ERROR, while the last step queues a delayed NORMAL instead. The starting state is also stored in
 * InitStateHolder so that pausing or stopping can put the radio back.
 */
package com.ixlalor.healthcheck.categories.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class BluetoothSwitchCheckItem extends AutoCheckItem {
    private static final String TAG = "BluetoothSwitchCheckItem";

    /**
     * Message codes for mHandler; only the timeout path produces ERROR.
     */
    private static final int MSG_CHECK_TIMEOUT = 1;
    private static final int MSG_CHECK_OK = 2;

    private static final String KEY = "item_bluetooth_switch";

    /**
     * Delays in milliseconds: 1 s for a transient starting state to settle, 3 s before reporting
     * success, and 15 s before a pending switch counts as failed.
     */
    private static final int START_CHECK_DELAY = 1 * 1000;
    private static final int SHOW_RESULT_DELAY = 3 * 1000;
    private static final int CHECK_TIMEOUT = 15 * 1000;

    /**
     * Tracks registration so both helpers can be called repeatedly; Android throws
     * IllegalArgumentException when asked to unregister a receiver that is not registered.
     */
    private boolean mRegisteredReceiver;

    /**
     * Set once the starting state is known to be ON or OFF. Until then, the next ON or OFF
     * broadcast is taken as the starting state rather than as a step of the sequence.
     */
    private boolean mInitStateOK;
    /**
     * The handler, the receiver and the worker thread all consult these flags, and they are only
     * touched through the synchronized helpers below.
     */
    private boolean mIsCheckPaused;
    private boolean mIsCheckFinished;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Null until the first switch, and reset to null on pause. Size 1 means one switch has been
     * made, and size 2 means two.
     */
    private List<Integer> mStateQueue;
    private int mInitState = InitStateHolder.STATE_INVALID;

    /**
     * Runs on the main looper, so results are delivered on the main thread whichever thread
     * scheduled the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages already queued when the check was paused or finished are dropped here
            // instead of being reported.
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

    // Drives the on/off/on (or off/on/off) toggle sequence; mStateQueue records the states already passed.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra gives -1, which matches neither ON nor OFF. Such broadcasts are
                // ignored, as are intermediate states such as turning on.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                ColorLog.d(TAG, "onReceive, state=" + state);

                if (state == BluetoothAdapter.STATE_ON) {
                    ColorLog.d(TAG, "receive STATE_ON, mInitStateOK=" + mInitStateOK
                            + ", mStateQueue=" + mStateQueue);
                    // A check started while the radio was changing state takes the first settled
                    // state as its starting state. The first switch itself is still made by the
                    // worker thread in onCheck.
                    if (!mInitStateOK) {
                        mInitState = state;
                        mInitStateOK = true;
                        InitStateHolder.setBluetoothState(mInitState);
                        return;
                    }
                    if (mStateQueue != null) {
                        // Any settled state cancels the pending timeout before the next step is
                        // chosen. If no step follows, no new timeout is armed.
                        mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                        if (isCheckTerminated()) {
                            return;
                        }
                        // Starting from ON, the queue is [ON, OFF] here, so this ON completes the
                        // ON, OFF, ON sequence and success is reported after 3 s.
                        if (mStateQueue.size() == 2) {
                            if (mStateQueue.get(1) == BluetoothAdapter.STATE_OFF) {
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_OK, SHOW_RESULT_DELAY);
                            }
                        } else if (mStateQueue.size() == 1) {
                            // Starting from OFF, the queue is [OFF], so this ON is the result of
                            // the first switch. Record it and turn the radio off again under a new
                            // 15 s timeout.
                            if (mStateQueue.get(0) == BluetoothAdapter.STATE_OFF) {
                                addToQueue(BluetoothAdapter.STATE_ON);
                                ColorLog.d(TAG, "2.enable--->disable");
                                mBluetoothAdapter.disable();
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                            }
                        }
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    if (!mInitStateOK) {
                        mInitState = state;
                        mInitStateOK = true;
                        InitStateHolder.setBluetoothState(mInitState);
                        return;
                    }
                    if (mStateQueue != null) {
                        mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                        if (isCheckTerminated()) {
                            return;
                        }
                        if (mStateQueue.size() == 1) {
                            // Starting from ON, the queue is [ON]. The radio has gone off, so
                            // record OFF and turn it back on under a new timeout.
                            if (mStateQueue.get(0) == BluetoothAdapter.STATE_ON) {
                                addToQueue(BluetoothAdapter.STATE_OFF);
                                ColorLog.d(TAG, "1.disable--->enable");
                                mBluetoothAdapter.enable();
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                            }
                        } else if (mStateQueue.size() == 2) {
                            // Starting from OFF, the queue is [OFF, ON], so the second switch has
                            // completed. The radio is enabled once more and success is queued
                            // after 3 s, with no further timeout.
                            if (mStateQueue.get(1) == BluetoothAdapter.STATE_ON) {
                                ColorLog.d(TAG, "3.disable--->enable");
                                mBluetoothAdapter.enable();
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK_OK, SHOW_RESULT_DELAY);
                            }
                        }
                    }
                }
            }
        }
    };

    public BluetoothSwitchCheckItem(Context context) {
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
        return new StringWrapper.Builder(mContext, R.string.item_bluetooth_switch).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // The adapter and starting state are read only on the first run; later runs reuse
        // mInitState.
        if (mBluetoothAdapter == null) {
            BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bm.getAdapter();
            mInitState = mBluetoothAdapter.getState();
            // Only a settled state counts. A transient state leaves mInitStateOK false, so the
            // receiver or the worker thread settles it.
            if (mInitState == BluetoothAdapter.STATE_ON
                    || mInitState == BluetoothAdapter.STATE_OFF) {
                mInitStateOK = true;
            }
            if (mInitStateOK) {
                InitStateHolder.setBluetoothState(mInitState);
            }
        }

        registerReceiver();

        // A worker thread keeps the one-second wait below off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mInitStateOK) {
                    ColorLog.d(TAG, "bluetooth state not settled before checking");
                    try {
                        Thread.sleep(START_CHECK_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // If the state is still unsettled after 1 s, read the adapter directly. If it
                    // is still changing, treat it as OFF so the sequence begins by enabling.
                    if (!mInitStateOK) {
                        mInitState = mBluetoothAdapter.getState();
                        if (mInitState != BluetoothAdapter.STATE_ON
                                && mInitState != BluetoothAdapter.STATE_OFF) {
                            mInitState = BluetoothAdapter.STATE_OFF;
                            ColorLog.d(TAG, "bluetooth state not settled after waiting");
                        }
                        mInitStateOK = true;
                        InitStateHolder.setBluetoothState(mInitState);
                    }
                }

                // The first switch goes opposite to the starting state. The queue entry is added
                // before the call so the receiver sees size 1 when the resulting broadcast
                // arrives.
                if (mInitState == BluetoothAdapter.STATE_ON) {
                    addToQueue(BluetoothAdapter.STATE_ON);
                    ColorLog.d(TAG, "1.enable--->disable");
                    mBluetoothAdapter.disable();
                    // Removing first leaves at most one timeout pending.
                    mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                } else if (mInitState == BluetoothAdapter.STATE_OFF) {
                    addToQueue(BluetoothAdapter.STATE_OFF);
                    ColorLog.d(TAG, "2.disable--->enable");
                    mBluetoothAdapter.enable();
                    mHandler.removeMessages(MSG_CHECK_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, CHECK_TIMEOUT);
                }
            }
        }).start();
    }

    @Override
    protected void onStopCheck() {
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        // The first call marks the check finished and restores the starting radio state. Later
        // calls return after only unregistering and clearing messages.
        if (ensureCheckFinished()) {
            return;
        }
        if (InitStateHolder.getBluetoothState() == BluetoothAdapter.STATE_ON) {
            mBluetoothAdapter.enable();
        } else {
            mBluetoothAdapter.disable();
        }
    }

    @Override
    protected void onPauseCheck() {
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        setCheckPaused(true);
        // Dropping the queue lets the next onCheck rebuild the sequence from the restored state.
        mStateQueue = null;
        if (InitStateHolder.getBluetoothState() == BluetoothAdapter.STATE_ON) {
            mBluetoothAdapter.enable();
        } else {
            mBluetoothAdapter.disable();
        }
    }

    @Override
    protected void onResumeCheck() {
        // The pause flag is cleared before the superclass resumes, so the handler and receiver act
        // on the new run.
        setCheckPaused(false);

        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        CheckResult checkResult = null;

        // Once a result is being built, no further broadcast or pending message can trigger
        // another callback.
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);

        // A result already held in mResult takes precedence. Otherwise, codes other than NORMAL
        // and ERROR give null.
        if (mResult != null) {
            checkResult = mResult;
        } else if (result == CheckItem.NORMAL) {
            checkResult = new NormalCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
        } else if (result == CheckItem.ERROR) {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_negative_label1).build());
            checkResult.setRepairLabel(new StringWrapper.Builder(mContext, R.string.result_repair_label_bluetooth).build());
        }
        return checkResult;
    }

    private void registerReceiver() {
        if (!mRegisteredReceiver) {
            mContext.registerReceiver(mReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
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
        return mIsCheckPaused || mIsCheckFinished;
    }

    private synchronized void setCheckPaused(boolean isCheckPaused) {
        mIsCheckPaused = isCheckPaused;
    }

    /**
     * Creates the list lazily, since pause sets it back to null.
     */
    private void addToQueue(int state) {
        if (mStateQueue == null) {
            mStateQueue = new ArrayList<>();
        }
        mStateQueue.add(state);
    }
}
