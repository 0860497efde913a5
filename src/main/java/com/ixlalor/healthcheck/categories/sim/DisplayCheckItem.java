/*
 * Wraps a result that is already known as a check item that does no checking of its own: onCheck
 * reports NORMAL at once and onCheckResult hands back the result given to the constructor.
 */
package com.ixlalor.healthcheck.categories.sim;

import android.content.Context;

import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;

public class DisplayCheckItem extends AutoCheckItem {
    private String mKey;
    private int mTitleId;
    private String mTitleParam;

    public DisplayCheckItem(Context context, String key, int titleId, String param, CheckResult result) {
        super(context);
        this.mKey = key;
        this.mTitleId = titleId;
        this.mTitleParam = param;
        this.mResult = result;
    }

    public String getKey() {
        return this.mKey;
    }

    /**
     * The title resource is formatted with the one string parameter, which SimCheckCategory passes
     * as an empty string or as a 1-based slot number.
     */
    protected StringWrapper getTitleWrapper() {
        StringWrapper.Builder builder = new StringWrapper.Builder(this.mContext, this.mTitleId);
        builder.addStrParam(this.mTitleParam);
        return builder.build();
    }

    protected void onCheck(ICheckResultCallback callback) {
        callback.onResultCallback(CheckItem.NORMAL);
    }

    protected void onStopCheck() {
    }

    /**
     * The code is ignored, so the label never depends on how the check ended.
     */
    protected CheckResult onCheckResult(int resultCode) {
        return this.mResult;
    }

    public boolean isSupportByDevice() {
        return true;
    }

    public boolean needUpdateDCS() {
        return false;
    }
}
