package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.ManuCheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;

/**
 * Manual screen colour check: red, green and blue. The custom view's start button opens
 * LCDCheckActivity, whose answer is this item's result (0 pass, any other value fail).
 */
public class LCDRGBCheckItem extends ManuCheckItem {

    private static final String KEY = "item_lcd_rgb";

    public LCDRGBCheckItem(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.cat_lcd_rgb_label).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        // Nothing to start: the check runs in LCDCheckActivity.
    }

    @Override
    protected void onStopCheck() {
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        CheckResult checkResult;
        if (result == 0) {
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
        return LCDRGBCustomView.class.getName();
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }
}
