/*
 * Base of the manual screen items. Subclasses hand their key, title string id and instruction view
 * class to the constructor, and the key, title and custom view name are answered from those fixed
 * values. onCheck starts nothing, and onCheckResult turns the code reported for the item into a
 * result object with labels.
 */
package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.ManuCheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.view.check.BaseCustomView;

/**
 * A manual screen check. Its custom view's start button opens the screen's check activity, whose
 * answer is this item's result (0 pass, any other value fail).
 */
public abstract class ScreenCheckItem extends ManuCheckItem {

    private final String mKey;
    private final int mTitleId;
    /**
     * Class of the instruction view; only its name leaves this class, through getCustomViewName.
     */
    private final Class<? extends BaseCustomView> mCustomView;

    protected ScreenCheckItem(Context context, String key, int titleId,
            Class<? extends BaseCustomView> customView) {
        super(context);
        mKey = key;
        mTitleId = titleId;
        mCustomView = customView;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, mTitleId).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        // Nothing to start: the check runs in the screen's check activity.
    }

    @Override
    protected void onStopCheck() {
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        CheckResult checkResult;
        // Example: CheckItem.NORMAL gives a normal result with the positive label, while
        // CheckItem.ERROR or any other code gives an error result with the negative and repair
        // labels.
        if (result == CheckItem.NORMAL) {
            checkResult = new NormalCheckResult();
            checkResult.setResultLabel(
                    new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
        } else {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(
                    new StringWrapper.Builder(mContext, R.string.result_negative_label1).build());
            checkResult.setRepairLabel(
                    new StringWrapper.Builder(mContext, R.string.result_repair_label2).build());
        }
        return checkResult;
    }

    @Override
    public String getCustomViewName() {
        // The fully qualified name, e.g.
        // com.ixlalor.healthcheck.categories.screen.MultiTouchCustomView for the multi-touch item.
        return mCustomView.getName();
    }

    @Override
    public boolean isSupportByDevice() {
        // Every screen item counts as supported, whatever the device.
        return true;
    }
}
