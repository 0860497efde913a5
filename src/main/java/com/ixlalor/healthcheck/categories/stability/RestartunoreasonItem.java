/*
 * Builds the stability check for ISSUE_RESTART_UNKNOWN_REASON out of the record DataParser stores
 * for that type. The item records its category key, issue type and creation time on construction.
 * onCheck copies the record's counts, valid times and description into inherited fields and
 * finishes by calling setResult with the callback.
 */
package com.ixlalor.healthcheck.categories.stability;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class RestartunoreasonItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public RestartunoreasonItem(Context context) {
        super(context);
        KEY = "cat_stability";
        mDataParser = DataParser.getInstance(mContext);
        // onCheck uses this key to read mIssueRecord; changing it changes which record is
        // reported.
        issueType = DataParser.ISSUE_RESTART_UNKNOWN_REASON;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_RESTART_UNKNOWN_REASON).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback cb) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            // A valid count of 0 gives 0, and a count of 1 or more gives 1.
            testResult = record.getTotalValidCount() == 0 ? 0 : 1;
            groupIndex = 3;
            // Each getter value goes through String.valueOf and is parsed back; text beyond int
            // range makes parseInt throw.
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_RESTART_UNKNOWN_REASON_tip);
        }
        setResult(cb);
    }
}
