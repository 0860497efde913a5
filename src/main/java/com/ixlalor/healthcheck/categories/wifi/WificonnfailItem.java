/*
 * Auto check item in the cat_wifi category that turns a pre-parsed issue record into a check
 * result. The constructor takes the shared DataParser and fixes issue type 38 and the start time.
 * onCheck then looks up that type's record, copies its counts, valid timestamps and description
 * into the inherited result fields, and hands them on through setResult.
 */
package com.ixlalor.healthcheck.categories.wifi;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class WificonnfailItem extends SysAutoCheckItem {

    DataParser mDataParser;

    public WificonnfailItem(Context context) {
        super(context);
        KEY = "cat_wifi";
        mDataParser = DataParser.getInstance(mContext);
        issueType = 38;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_WIFI_CONN_FAIL).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        // Without a record for this type the inherited fields keep their earlier values, but
        // setResult is still called, so the callback is reached either way.
        if (record != null) {
            // Any valid occurrence gives 1; for example, 3 valid occurrences give 1 and 0 give 0.
            testResult = (record.getTotalValidCount() == 0) ? 0 : 1;
            groupIndex = 4;
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_WIFI_CONN_FAIL_tip);
        }
        setResult(callback);
    }
}
