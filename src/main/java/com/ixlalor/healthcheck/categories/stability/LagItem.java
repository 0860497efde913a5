/*
 * Reports the stability check for ISSUE_LAG, using the record DataParser keeps under that type.
 * Construction stores the parser, the issue type and the start time. onCheck turns the record's
 * valid count into a 0 or 1 result, copies the remaining statistics, and passes everything to the
 * callback via setResult.
 */
package com.ixlalor.healthcheck.categories.stability;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class LagItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public LagItem(Context context) {
        super(context);
        KEY = "cat_stability";
        mDataParser = DataParser.getInstance(mContext);
        // This constant selects which entry of mIssueRecord onCheck reads.
        issueType = DataParser.ISSUE_LAG;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_LAG).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback cb) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            // For example, 4 valid occurrences give 1, while 0 gives 0.
            testResult = record.getTotalValidCount() == 0 ? 0 : 1;
            groupIndex = 3;
            // These parseInt calls throw NumberFormatException when a count's text form lies
            // outside int range.
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_LAG_tip);
        }
        // This runs even when no record was found, so the callback is still invoked.
        setResult(cb);
    }
}
