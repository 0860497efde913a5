/*
 * Repairable result for a pending update. Its three labels come from string resources, and repair
 * opens a fixed update activity in another package and then reports the outcome as unknown.
 */
package com.ixlalor.healthcheck.categories.ota;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkresult.IRepairCallback;
import com.ixlalor.healthcheck.checkresult.RepairCheckResult;

public class OTARepairResult extends RepairCheckResult {

    public OTARepairResult(Context context) {
        super(context);
    }

    @Override
    public String getRepairLabel(Context context) {
        return context.getResources().getString(R.string.ota_repair_label);
    }

    @Override
    public String getNonRepairLabel(Context context) {
        return context.getResources().getString(R.string.ota_non_repair_label);
    }

    @Override
    public String getHasRepairedLabel(Context context) {
        return context.getResources().getString(R.string.ota_has_repair_label);
    }

    @Override
    protected void onRepair(IRepairCallback callback) {
        Intent intent = new Intent();
        // The explicit component means only that package's activity can be started. If it is not
        // installed, the exception is printed and the method carries on.
        intent.setComponent(new ComponentName("com.ixlalor.opbackup",
                    "com.ixlalor.opbackup.CheckUpdateActivity"));
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // the update itself is handled by the OTA app
        callback.onRepairCallback(RESULT_UNKNOW_REPAIR);
    }
}
