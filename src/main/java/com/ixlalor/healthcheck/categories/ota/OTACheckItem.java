/*
 * Checks whether a system update is pending. onCheck turns a system setting into a code and hands
 * it to the callback, and onCheckResult maps that code to a normal, repairable or skipped result.
 */
package com.ixlalor.healthcheck.categories.ota;

import android.content.Context;
import android.provider.Settings;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.checkresult.SkipCheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;

public class OTACheckItem extends AutoCheckItem {

    private static final String KEY = "key_ota";
    private static final String TAG = "OTACheckItem";
    /**
     * This is the Settings.System key read by onCheck; a missing entry counts as 0, which means no
     * update.
     */
    private static final String HAS_NEW_VERSION_TO_UPDATE = "has_new_version_to_update";
    private static final int HAS_NEW_VERSION = 1;
    private static final int LASTEST_VERSION = 0;
    private static final int NO_NETWORK = 2;

    public OTACheckItem(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.cat_ota_label).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        // Only exactly 0 means the latest version; for example, a stored 1 or 3 both give
        // HAS_NEW_VERSION.
        boolean isLastestVersion = Settings.System.getInt(mContext.getContentResolver(), HAS_NEW_VERSION_TO_UPDATE, 0) == 0;
        int result = isLastestVersion ? LASTEST_VERSION : HAS_NEW_VERSION;
        // The code passed on is 0 or 1, so onCheck never yields NO_NETWORK.
        callback.onResultCallback(result);
    }

    @Override
    protected void onStopCheck() {
    }

    @Override
    protected CheckResult onCheckResult(int checkCode) {
        CheckResult otaResult;
        // Code 0 gives a plain result, and 1 gives a repairable one that opens the update screen.
        // Any other code falls through to the skipped, no-network result.
        if (checkCode == LASTEST_VERSION) {
            otaResult = new NormalCheckResult();
            otaResult.setResultLabel(new StringWrapper.Builder(mContext,
                        R.string.result_ota_latest_version).build());
        } else if (checkCode == HAS_NEW_VERSION) {
            otaResult = new OTARepairResult(mContext);
            otaResult.setResultLabel(new StringWrapper.Builder(mContext,
                        R.string.result_ota_need_update).build());
        } else {
            otaResult = new SkipCheckResult(mContext);
            otaResult.setResultLabel(new StringWrapper.Builder(mContext,
                        R.string.result_ota_not_network).build());
        }
        return otaResult;
    }

    @Override
    public boolean isSupportByDevice() {
        return OTAUtils.isSupportOtaCheck(mContext);
    }
}
