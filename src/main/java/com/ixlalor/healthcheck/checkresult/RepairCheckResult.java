/*
 * Base for check results that can be repaired: a subclass implements onRepair and reports back
 * through the callback it is given. repair stores the caller's callback and hands onRepair one
 * shared wrapper. The wrapper checks the code, records it in mRepairedType, writes it into the
 * latest repair-state check event through the content resolver, and then delivers it to the
 * caller's callback on the main thread. The label getters read string resources from the given
 * Context.
 */
package com.ixlalor.healthcheck.checkresult;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.Constants;

public abstract class RepairCheckResult extends CheckResult {

    /**
     * Repair outcome codes; the wrapper callback rewrites any other code to RESULT_UNKNOW_REPAIR.
     */
    public static final int RESULT_NON_REPAIR = 0;
    public static final int RESULT_HAS_REPAIR = 1;
    public static final int RESULT_UNKNOW_REPAIR = 2;
    private static final String TAG = "RepairCheckResult";
    protected int mRepairedType = RESULT_NON_REPAIR;
    protected Context mContext;
    protected IRepairCallback mRepairCallback;
    protected IRepairCallback mRepairCallbackWrapper;

    public RepairCheckResult(Context context) {
        super();
        mContext = context;
    }

    @Override
    public int getResultType() {
        return REPAIR;
    }

    public int getRepairedType() {
        return mRepairedType;
    }

    public void setRepairedType(int repairedType) {
        mRepairedType = repairedType;
    }

    /**
     * The caller's callback must be stored before onRepair runs, because the wrapper reads
     * mRepairCallback only when it delivers the result; a later repair call replaces it for any
     * delivery not yet run.
     */
    public void repair(IRepairCallback repairCallback) {
        mRepairCallback = repairCallback;
        onRepair(obtainRepairCallback());
    }

    public String getRepairLabel(Context context) {
        return context.getResources().getString(R.string.result_to_repair);
    }

    public String getNonRepairLabel(Context context) {
        return context.getResources().getString(R.string.result_not_repaired);
    }

    public String getHasRepairedLabel(Context context) {
        return context.getResources().getString(R.string.result_repaired);
    }

    /**
     * Returns the same wrapper that repair uses; if repair was never called, a report still
     * updates the state and the database but reaches no caller.
     */
    public IRepairCallback getRepairCallback() {
        return obtainRepairCallback();
    }
    protected abstract void onRepair(IRepairCallback callback);

    private IRepairCallback obtainRepairCallback() {
        if (mRepairCallbackWrapper == null) {
            mRepairCallbackWrapper = new IRepairCallback() {
                @Override
                public void onRepairCallback(int repairType) {
                    // For example, a code of 5 is logged and then stored and delivered as
                    // RESULT_UNKNOW_REPAIR, which is 2.
                    if (repairType != RESULT_HAS_REPAIR && repairType != RESULT_NON_REPAIR
                            && repairType != RESULT_UNKNOW_REPAIR) {
                        ColorLog.w(TAG, "onRepairCallback repairType is invalid:" + repairType);
                        repairType = RESULT_UNKNOW_REPAIR;
                    }
                    RepairCheckResult.this.setRepairedType(repairType);
                    ContentValues cv = new ContentValues();
                    cv.put("is_repaired", repairType);
                    // Mark the latest check event in repair state with the repair result
                    mContext.getContentResolver().update(
                            Constants.CHECK_DATA_URI,
                            cv,
                            "check_id = (select max(check_id) from check_event_table where check_state=2)",
                            null);
                    // The state update and the database write run on the reporting thread, while
                    // the caller's callback is posted to the main looper.
                    Handler mainHandler = new Handler(mContext.getMainLooper());
                    final int repairTypeTemp = repairType;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mRepairCallback != null) {
                                mRepairCallback.onRepairCallback(repairTypeTemp);
                            }
                        }
                    });
                }
            };
        }
        return mRepairCallbackWrapper;
    }
}
