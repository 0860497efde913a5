/*
 * Turns a stored issue record into an automatic check result. The constructor sets the category
 * key and issue type, records the start time and takes the shared DataParser. onCheck looks that
 * issue type up in the parser's record map and copies its counts, valid timestamps and description
 * into inherited result fields. It then reports through setResult.
 */
package com.ixlalor.healthcheck.categories.bluetooth;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class BtpairfailedItem extends SysAutoCheckItem {

    DataParser mDataParser;

    public BtpairfailedItem(Context context) {
        super(context);
        KEY = "cat_bluetooth";
        mDataParser = DataParser.getInstance(mContext);
        issueType = 45;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_BT_PAIR_FAILED).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // When no record exists for this issue type, the result fields keep their current values,
        // but setResult still runs, so the callback is always answered.
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            // Reports 0 only when the record has no valid occurrences; a total valid count of 3,
            // for example, gives 1.
            testResult = (record.getTotalValidCount() == 0 ? 0 : 1) ;

            groupIndex = 5;
            // Each count is turned into text and parsed back to an int; text that is not a plain
            // int, such as a value beyond int range, makes parseInt throw NumberFormatException.
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();

            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_BT_PAIR_FAILED_tip);
        }
        setResult(resultCallback);
    }

}
