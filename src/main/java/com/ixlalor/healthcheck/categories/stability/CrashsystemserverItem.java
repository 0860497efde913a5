/*
 * Produces the stability check for the issue type ISSUE_CRASH_SYSTEM_SERVER from the record
 * DataParser holds for it. The constructor binds the shared "cat_stability" key and the issue
 * type. onCheck fetches the record, derives a pass value and copies its statistics before
 * notifying the callback through setResult.
 */
package com.ixlalor.healthcheck.categories.stability;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class CrashsystemserverItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public CrashsystemserverItem(Context context) {
        super(context);
        KEY = "cat_stability";
        // The parser is fetched once here and reused by every onCheck call on this item.
        mDataParser = DataParser.getInstance(mContext);
        issueType = DataParser.ISSUE_CRASH_SYSTEM_SERVER;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_CRASH_SYSTEM_SERVER).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback cb) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            // A total valid count of 0 yields 0 and anything else yields 1; for example, 1 valid
            // occurrence gives 1.
            testResult = record.getTotalValidCount() == 0 ? 0 : 1;
            groupIndex = 3;
            // The String.valueOf round trip converts each getter's value to an int, and it throws
            // NumberFormatException if the text is not an int.
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_CRASH_SYSTEM_SERVER_tip);
        }
        setResult(cb);
    }
}
