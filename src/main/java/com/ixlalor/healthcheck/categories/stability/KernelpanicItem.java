/*
 * Derives a stability check result from the DataParser issue record for ISSUE_KERNEL_PANIC. The
 * item is set up with its category key, issue type and creation time. On each check it reads the
 * record, copies its counts, valid times and descriptions into inherited fields, and then calls
 * setResult.
 */
package com.ixlalor.healthcheck.categories.stability;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class KernelpanicItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public KernelpanicItem(Context context) {
        super(context);
        KEY = "cat_stability";
        mDataParser = DataParser.getInstance(mContext);
        issueType = DataParser.ISSUE_KERNEL_PANIC;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_KERNEL_PANIC).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback cb) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        // A missing record leaves testResult, groupIndex and the counts untouched before setResult
        // reports them.
        if (record != null) {
            // The result is 1 as soon as at least one valid occurrence exists; a count of 0 gives
            // 0.
            testResult = record.getTotalValidCount() == 0 ? 0 : 1;
            groupIndex = 3;
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            // The suggestion text is loaded only when a record exists.
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_KERNEL_PANIC_tip);
        }
        setResult(cb);
    }
}
