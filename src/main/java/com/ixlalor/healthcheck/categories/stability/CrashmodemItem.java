/*
 * Builds a stability check from the DataParser record filed under ISSUE_CRASH_MODEM. onCheck
 * copies that record's total, per-version and valid counts, its valid times and its descriptions
 * into inherited fields and passes them to the callback via setResult. The title and suggestion
 * come from the matching string resources.
 */
package com.ixlalor.healthcheck.categories.stability;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class CrashmodemItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public CrashmodemItem(Context context) {
        super(context);
        KEY = "cat_stability";
        mDataParser = DataParser.getInstance(mContext);
        issueType = DataParser.ISSUE_CRASH_MODEM;
        // startTime records when this item was constructed, not when onCheck later runs.
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_CRASH_MODEM).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback cb) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            // The result is 0 only when getTotalValidCount() is 0; a count of 5 makes it 1.
            testResult = record.getTotalValidCount() == 0 ? 0 : 1;
            groupIndex = 3;
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_CRASH_MODEM_tip);
        }
        // setResult is reached whether or not a record was found.
        setResult(cb);
    }
}
