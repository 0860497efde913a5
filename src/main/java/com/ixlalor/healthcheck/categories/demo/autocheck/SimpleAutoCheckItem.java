/*
 * Demo automatic check item that always passes: onCheck reports NORMAL to the callback at once,
 * and onCheckResult turns any code into a normal result with the first positive label.
 */
package com.ixlalor.healthcheck.categories.demo.autocheck;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;

/**
 * The demo category's automatic item: it passes at once, like the category's inline item.
 */
public class SimpleAutoCheckItem extends AutoCheckItem {

    public SimpleAutoCheckItem(Context context) {
        super(context);
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // The result reaches the callback before onCheck returns.
        resultCallback.onResultCallback(CheckItem.NORMAL);
    }

    @Override
    protected void onStopCheck() {
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        // The result code is not read, so even a code other than NORMAL gives a normal result.
        CheckResult checkResult = new NormalCheckResult();
        checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
        return checkResult;
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

    @Override
    public String getKey() {
        return "item_auto_simple";
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.demo_autocheck_item).build();
    }
}
