/*
 * Reports the fingerprint issue record that DataParser holds for ISSUE_FP_HW_ERROR as an automatic
 * check in the cat_unlock category. onCheck reads the record for the issue type set in the
 * constructor and fills the inherited count, time, description and suggestion fields. It then
 * hands them to setResult, whether or not a record was found.
 */
package com.ixlalor.healthcheck.categories.unlock;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class FphwerrorItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public FphwerrorItem(Context context) {
        super(context);
        KEY = "cat_unlock";
        mDataParser = DataParser.getInstance(mContext);
        issueType = DataParser.ISSUE_FP_HW_ERROR;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_FP_HW_ERROR).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        // Without a record no field is touched, but setResult is still reached, so the callback is
        // notified in both cases.
        if (record != null) {
            // The result is 0 when there are no valid occurrences and 1 for any positive count.
            testResult = (record.getTotalValidCount() == 0) ? 0 : 1;
            groupIndex = 10;
            // Each count goes through String.valueOf and Integer.parseInt; a value that does not
            // fit an int throws NumberFormatException.
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_FP_HW_ERROR_tip);
        }
        setResult(callback);
    }
}
