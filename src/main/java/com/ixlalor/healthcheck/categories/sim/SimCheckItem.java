/*
 * Counts inserted SIM cards and gathers each one's service and signal level, blocking the calling
 * thread until the readings arrive. onCheck records a SimInfo per phone slot and marks the
 * inserted ones. For each slot with a usable subscription id, it then builds and registers a
 * PhoneStateListener on a private HandlerThread. Two CountDownLatch phases make onCheck wait,
 * first for the listeners to exist and then for one service report and one signal report from
 * each. Listener callbacks update the shared SimCheckData under mLock, and onCheckResult finally
 * hands the data and a log map to the listener before labelling the result with the inserted
 * count.
 */
package com.ixlalor.healthcheck.categories.sim;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SimCheckItem extends AutoCheckItem {
    private static final String DCS_KEY_SIM_NUM = "sim_num";
    /**
     * Delay in milliseconds before each task posted to the handler thread runs.
     */
    private static final long DELAY_TIME = 50;
    private static final String KEY = "item_sim_insertion";
    /**
     * Result code sent when the handler thread yields no looper; onCheckResult then skips the
     * listener but still counts inserted SIMs.
     */
    private static final int SKIP_INFO_RESULT = 6;
    private static final String TAG = "SimCheckItem";
    private SimCheckData mCheckData;
    /**
     * Used for two waits in turn: one count while the listeners are built, then two counts per
     * listener while readings arrive.
     */
    private CountDownLatch mCountDownLatch;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Filled on the handler thread, registered by RegisterListenersRunnable and emptied by
     * clearPhoneStateListeners.
     */
    private List<MyPhoneStateListener> mListenerList;
    /**
     * Serialises the listener callbacks' updates to the shared SimInfo entries and to their done
     * flags.
     */
    private Object mLock = new Object();
    private OnCheckResultListener mOnCheckResultListener;
    private TelephonyManager mTm;

    /**
     * Posted to the handler so that registration runs on the handler thread, after the listeners
     * were built there.
     */
    class RegisterListenersRunnable implements Runnable {
        public void run() {
            if (SimCheckItem.this.mListenerList != null && !SimCheckItem.this.mListenerList.isEmpty()) {
                for (MyPhoneStateListener listener : SimCheckItem.this.mListenerList) {
                    SimCheckItem.this.registerPhoneStateListener(listener);
                }
            }
        }
    }

    /**
     * Called at most once per item, from onCheckResult, before sim_num is added to the same log
     * map.
     */
    interface OnCheckResultListener {
        void onCheckResult(SimCheckData simCheckData, HashMap<String, String> logMap);
    }

    /**
     * Bound to one slot's subscription id. Each flag lets the listener count down the latch at
     * most once per kind, so it adds at most two counts, matching the two per listener that the
     * second latch waits for.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        private boolean mServiceDone;
        private boolean mSignalDone;
        private int mSlotId;

        public MyPhoneStateListener(int slotId, int subId) {
            super(Integer.valueOf(subId));
            this.mSlotId = slotId;
        }

        /**
         * Finds the slot's SimInfo by a linear scan and returns if there is none; only the first
         * service report is used, and later ones are logged and dropped.
         */
        public void onServiceStateChanged(ServiceState serviceState) {
            SimCheckData.SimInfo simInfo;
            synchronized (SimCheckItem.this.mLock) {
                List<SimCheckData.SimInfo> simInfoList = SimCheckItem.this.mCheckData.getSimInfoList();
                if (simInfoList != null && !simInfoList.isEmpty()) {
                    Iterator<SimCheckData.SimInfo> it = simInfoList.iterator();
                    do {
                        if (it.hasNext()) {
                            simInfo = it.next();
                        } else {
                            return;
                        }
                    } while (simInfo.getSlotId() != this.mSlotId);
                    if (this.mServiceDone) {
                        ColorLog.d(SimCheckItem.TAG, "slot" + this.mSlotId + " has set ServiceState");
                        return;
                    }
                    this.mServiceDone = true;
                    boolean hasService = SimCheckHelper.hasService(SimCheckItem.this.mContext, this.mSlotId, serviceState);
                    ColorLog.d(SimCheckItem.TAG, "onServiceStateChanged, mSlotId=" + this.mSlotId + ", hasService=" + hasService);
                    simInfo.setHasService(hasService);
                    // Each counted report also sends NORMAL through getResultCallback; on the
                    // listener path, onCheck makes no callback of its own.
                    if (SimCheckItem.this.mCountDownLatch != null) {
                        SimCheckItem.this.mCountDownLatch.countDown();
                        SimCheckItem.this.getResultCallback().onResultCallback(CheckItem.NORMAL);
                    }
                }
            }
        }

        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            synchronized (SimCheckItem.this.mLock) {
                int signalLevel = SimCheckHelper.getoneplusLevel(signalStrength);
                // A failed reading sets no level. It is still counted once (the else below), so a
                // slot whose readings keep failing does not hold the latch for ever.
                if (signalLevel != -1) {
                    List<SimCheckData.SimInfo> simInfoList = SimCheckItem.this.mCheckData.getSimInfoList();
                    if (simInfoList != null && !simInfoList.isEmpty()) {
                        Iterator<SimCheckData.SimInfo> it = simInfoList.iterator();
                        SimCheckData.SimInfo simInfo;
                        do {
                            if (it.hasNext()) {
                                simInfo = it.next();
                            } else {
                                return;
                            }
                        } while (simInfo.getSlotId() != this.mSlotId);
                        // Once the flag is set, by a valid reading or a failed one, later readings
                        // are dropped, so a slot whose first reading failed keeps level 0.
                        if (this.mSignalDone) {
                            ColorLog.d(SimCheckItem.TAG, "slot" + this.mSlotId + " has set SignalStrength");
                            return;
                        }
                        this.mSignalDone = true;
                        ColorLog.d(SimCheckItem.TAG, "onSignalStrengthsChanged, mSlotId=" + this.mSlotId + ", signalLevel=" + signalLevel);
                        simInfo.setSignalLevel(signalLevel);
                        if (SimCheckItem.this.mCountDownLatch != null) {
                            SimCheckItem.this.mCountDownLatch.countDown();
                            SimCheckItem.this.getResultCallback().onResultCallback(CheckItem.NORMAL);
                        }
                    }
                } else if (!this.mSignalDone) {
                    this.mSignalDone = true;
                    if (SimCheckItem.this.mCountDownLatch != null) {
                        SimCheckItem.this.mCountDownLatch.countDown();
                        SimCheckItem.this.getResultCallback().onResultCallback(CheckItem.NORMAL);
                    }
                }
            }
        }
    }

    /**
     * Without a listener, onCheckResult only builds the count label and the log entry.
     */
    public SimCheckItem(Context context) {
        this(context, null);
    }

    public SimCheckItem(Context context, OnCheckResultListener onCheckResultListener) {
        super(context);
        this.mOnCheckResultListener = onCheckResultListener;
    }

    private void registerPhoneStateListener(PhoneStateListener listener) {
        // service state and signal strength updates
        this.mTm.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * LISTEN_NONE stops each listener's updates; the list is then emptied so that a later check
     * builds fresh listeners.
     */
    private void clearPhoneStateListeners() {
        if (this.mListenerList != null && !this.mListenerList.isEmpty()) {
            for (MyPhoneStateListener listener : this.mListenerList) {
                this.mTm.listen(listener, PhoneStateListener.LISTEN_NONE);
            }
            this.mListenerList.clear();
        }
    }

    public String getKey() {
        return KEY;
    }

    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(this.mContext, R.string.sim_insertion_title).build();
    }

    /**
     * Runs on the caller's thread and blocks it until every listened slot has reported service and
     * signal, or until an interrupt ends a wait.
     */
    protected void onCheck(ICheckResultCallback callback) {
        List<SimCheckData.SimInfo> list = null;
        this.mTm = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneCount = this.mTm.getPhoneCount();
        for (int i = 0; i < phoneCount; i++) {
            SimCheckData.SimInfo simInfo = new SimCheckData.SimInfo(i);
            if (this.mCheckData == null) {
                this.mCheckData = new SimCheckData();
            }
            this.mCheckData.addSimInfo(simInfo);
            int state = this.mTm.getSimState(i);
            ColorLog.d(TAG, "slotId=" + i + ", state=" + state);
            // Only READY, or NOT_READY with the SIM present, marks a slot inserted. Unknown,
            // absent and locked SIMs stay not inserted, so a PIN-locked card is not counted.
            switch (state) {
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    ColorLog.d(TAG, "SIM" + (i + 1) + " unknown state");
                    break;
                case TelephonyManager.SIM_STATE_ABSENT:
                    ColorLog.d(TAG, "SIM" + (i + 1) + " is not inserted");
                    break;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    ColorLog.d(TAG, "SIM" + (i + 1) + " is locked");
                    break;
                case TelephonyManager.SIM_STATE_READY:
                case TelephonyManager.SIM_STATE_NOT_READY:
                    // NOT_READY counts only when isSimInserted finds the slot not absent; READY
                    // passes straight through.
                    if (state == TelephonyManager.SIM_STATE_NOT_READY && !SimCheckHelper.isSimInserted(this.mContext, i)) {
                        break;
                    }
                    simInfo.setInserted(true);
                    // Takes the first usable sub id from the slot's list. If none is usable, the
                    // slot stays inserted but gets no listener, so its service stays false and its
                    // level stays 0.
                    int[] subIds = SimCheckHelper.getSubIdBySlot(i);
                    boolean usable = false;
                    int length = subIds.length;
                    int index = 0;
                    int subId = 0;
                    while (index < length) {
                        int candidate = subIds[index];
                        usable = SimCheckHelper.isUsableSubIdValue(candidate);
                        if (usable) {
                            subId = candidate;
                            break;
                        }
                        index++;
                    }
                    ColorLog.d(TAG, "onCheck, slotId=" + i + ", usable=" + usable);
                    if (usable) {
                        // One handler thread serves all slots. If its looper is null the check
                        // ends early with SKIP_INFO_RESULT, and mCheckData then holds only the
                        // slots up to this one.
                        if (this.mHandlerThread == null) {
                            this.mHandlerThread = new HandlerThread("handler");
                            this.mHandlerThread.start();
                            Looper looper = this.mHandlerThread.getLooper();
                            if (looper == null) {
                                callback.onResultCallback(SKIP_INFO_RESULT);
                                return;
                            }
                            this.mHandler = new Handler(looper);
                        }
                        simInfo.setSubId(subId);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(simInfo);
                    }
                    break;
                default:
                    break;
            }
        }
        if (list != null) {
            if (!list.isEmpty()) {
                // The posted task works on its own copy of the usable slots.
                final List<SimCheckData.SimInfo> simInfoList = new ArrayList<>(list);
                // The latch is made before posting, so the task always finds it.
                this.mCountDownLatch = new CountDownLatch(1);
                // Phase one: after the delay, the task builds one listener per usable slot on the
                // handler thread and releases the latch. onCheck waits for that before sizing the
                // second latch from the listener count.
                this.mHandler.postDelayed(new Runnable() {
                    public void run() {
                        for (SimCheckData.SimInfo info : simInfoList) {
                            if (SimCheckItem.this.mListenerList == null) {
                                SimCheckItem.this.mListenerList = new ArrayList<>();
                            }
                            SimCheckItem.this.mListenerList.add(new MyPhoneStateListener(info.getSlotId(), info.getSubId()));
                        }
                        if (SimCheckItem.this.mCountDownLatch != null) {
                            SimCheckItem.this.mCountDownLatch.countDown();
                        }
                    }
                }, DELAY_TIME);
                try {
                    this.mCountDownLatch.await();
                    this.mCountDownLatch = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (this.mListenerList != null) {
            if (!this.mListenerList.isEmpty()) {
                // each listener reports both service state and signal strength
                this.mCountDownLatch = new CountDownLatch(this.mListenerList.size() * 2);
                // Phase two: two usable slots give a latch of four, which falls to zero once each
                // slot's first service report and first signal report have arrived.
                this.mHandler.postDelayed(new RegisterListenersRunnable(), DELAY_TIME);
                try {
                    this.mCountDownLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The thread is stopped and the listeners unregistered only after all readings are
                // in.
                if (this.mHandlerThread != null) {
                    this.mHandlerThread.quit();
                }
                clearPhoneStateListeners();
                return;
            }
        }
        // Reached when no listener was built, for example when no slot had a usable sub id; NORMAL
        // is then reported at once.
        callback.onResultCallback(CheckItem.NORMAL);
    }

    protected void onStopCheck() {
    }

    /**
     * The listener is cleared after its one call, so a repeated result call adds no further
     * display items. Example: slots marked inserted and not inserted give a label and a sim_num of
     * 1.
     */
    protected CheckResult onCheckResult(int resultCode) {
        ColorLog.d(TAG, "onCheckResult, mCheckData=" + this.mCheckData);
        HashMap<String, String> logMap = new HashMap<>();
        if (!(this.mOnCheckResultListener == null || resultCode == SKIP_INFO_RESULT)) {
            this.mOnCheckResultListener.onCheckResult(this.mCheckData, logMap);
            this.mOnCheckResultListener = null;
        }
        int simCount = 0;
        List<SimCheckData.SimInfo> simInfoList = this.mCheckData != null ? this.mCheckData.getSimInfoList() : null;
        if (simInfoList != null) {
            for (SimCheckData.SimInfo simInfo : simInfoList) {
                if (simInfo != null) {
                    if (simInfo.isInserted()) {
                        simCount++;
                    }
                }
            }
        }
        CheckResult result = new NormalCheckResult();
        StringWrapper.Builder builder = new StringWrapper.Builder(this.mContext, R.string.sim_insertion_result);
        builder.addIntParam(simCount);
        result.setResultLabel(builder.build());
        logMap.put(DCS_KEY_SIM_NUM, String.valueOf(simCount));
        result.setDCSLogMap(logMap);
        return result;
    }

    public boolean isSupportByDevice() {
        return true;
    }
}
