/*
 * Turns the DataParser issue record stored under ISSUE_CRASH_APP into a stability check result.
 * Construction fixes the category key, the issue type and the start time. onCheck reads the
 * record, fills the inherited result fields from it, then reports through setResult.
 */
package com.ixlalor.healthcheck.categories.stability;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class CrashappItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public CrashappItem(Context context) {
        super(context);
        KEY = "cat_stability";
        mDataParser = DataParser.getInstance(mContext);
        issueType = DataParser.ISSUE_CRASH_APP;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_CRASH_APP).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback cb) {
        // When mIssueRecord has nothing for this type, the block is skipped but setResult still
        // runs, so the callback gets the fields as they stood before.
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            testResult = record.getTotalValidCount() == 0 ? 0 : 1;
            groupIndex = 3;
            // Each count is turned into text and parsed back to an int; a value outside int range
            // would throw NumberFormatException here.
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_CRASH_APP_tip);
        }
        setResult(cb);
    }
}
