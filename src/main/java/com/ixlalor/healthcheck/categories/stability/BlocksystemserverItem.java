/*
 * Reports one stability check whose outcome comes from the issue record that DataParser keeps
 * under ISSUE_BLOCK_SYSTEM_SERVER. The constructor picks that issue type, onCheck looks the record
 * up and copies its counts, times and descriptions into inherited fields, and setResult hands them
 * to the callback.
 */
package com.ixlalor.healthcheck.categories.stability;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class BlocksystemserverItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public BlocksystemserverItem(Context context) {
        super(context);
        KEY = "cat_stability";
        mDataParser = DataParser.getInstance(mContext);
        // issueType is the key onCheck later uses to read mIssueRecord, so it has to be set before
        // any check runs.
        issueType = DataParser.ISSUE_BLOCK_SYSTEM_SERVER;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_BLOCK_SYSTEM_SERVER).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback cb) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            // A record with zero valid occurrences scores 0 and any other count scores 1; for
            // example, a getTotalValidCount() of 2 gives 1.
            testResult = record.getTotalValidCount() == 0 ? 0 : 1;
            groupIndex = 3;
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_BLOCK_SYSTEM_SERVER_tip);
        }
        setResult(cb);
    }
}
