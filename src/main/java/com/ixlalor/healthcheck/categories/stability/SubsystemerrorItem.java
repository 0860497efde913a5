/*
 * Provides the stability check for ISSUE_SUBSYSTEM_ERROR, based on the issue record DataParser
 * holds under that type. Construction sets the shared key, the issue type and the start time. A
 * check fetches the record, computes a 0 or 1 result from its valid count, copies its other
 * statistics, and reports through setResult.
 */
package com.ixlalor.healthcheck.categories.stability;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class SubsystemerrorItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public SubsystemerrorItem(Context context) {
        super(context);
        KEY = "cat_stability";
        mDataParser = DataParser.getInstance(mContext);
        issueType = DataParser.ISSUE_SUBSYSTEM_ERROR;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_SUBSYSTEM_ERROR).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback cb) {
        // The lookup returns null when no record exists for this type, and the block below is then
        // skipped.
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            // For example, 2 valid occurrences yield 1, and 0 yields 0.
            testResult = record.getTotalValidCount() == 0 ? 0 : 1;
            groupIndex = 3;
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_SUBSYSTEM_ERROR_tip);
        }
        // The callback is notified whether or not a record was present.
        setResult(cb);
    }
}
