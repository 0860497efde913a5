/*
 * Holds a check item's key, display name and type exactly as given to the constructor, without
 * running any check: onCheck and onStopCheck do nothing, and onCheckResult yields null.
 */
package com.ixlalor.healthcheck.checkitem;

import android.content.Context;

import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;

public class ReadableCheckItem extends CheckItem {

    private String mItemKey;
    private int mItemType;
    private String mItemName;

    public ReadableCheckItem(Context context, int itemType, String itemKey, String itemName) {
        super(context);
        mItemType = itemType;
        mItemKey = itemKey;
        mItemName = itemName;
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

    @Override
    public String getKey() {
        return mItemKey;
    }

    /**
     * Returns the constructor's name directly, bypassing the base class's title caching and
     * wrapper lookup.
     */
    @Override
    public String getTitle() {
        return mItemName;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return null;
    }

    @Override
    public int getCheckType() {
        // Returns whatever type was passed in; it is not checked against AUTO_CHECK or MANU_CHECK.
        return mItemType;
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {

    }

    @Override
    protected void onStopCheck() {
    }

    @Override
    protected CheckResult onCheckResult(int resultCode) {
        return null;
    }
}
