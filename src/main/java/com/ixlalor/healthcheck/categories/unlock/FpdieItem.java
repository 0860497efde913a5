/*
 * Reports the fingerprint issue record that DataParser holds for ISSUE_FP_DIE as an automatic
 * check in the cat_unlock category. The constructor fixes the issue type and start time. onCheck
 * looks the record up, copies its counts, times and description into the inherited result fields,
 * and then always calls setResult.
 */
package com.ixlalor.healthcheck.categories.unlock;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class FpdieItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public FpdieItem(Context context) {
        super(context);
        KEY = "cat_unlock";
        mDataParser = DataParser.getInstance(mContext);
        issueType = DataParser.ISSUE_FP_DIE;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_FP_DIE).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        // A missing record leaves every result field as the base class left it, yet setResult
        // below still runs, so the callback fires either way.
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            // Zero valid occurrences gives 0 and any other count gives 1.
            testResult = (record.getTotalValidCount() == 0) ? 0 : 1;
            groupIndex = 10;
            // String.valueOf followed by parseInt turns each count into an int; a count outside
            // the int range would throw NumberFormatException.
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_FP_DIE_tip);
        }
        setResult(callback);
    }
}
