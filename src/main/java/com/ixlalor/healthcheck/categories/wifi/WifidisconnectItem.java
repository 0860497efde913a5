/*
 * Auto check item in the cat_wifi category for issue type 40, built the same way as the other
 * issue items here. onCheck fetches the matching record from the DataParser singleton, fills the
 * inherited counts, timestamps, description and suggestion from it, and always finishes with
 * setResult. An absent record leaves those fields untouched.
 */
package com.ixlalor.healthcheck.categories.wifi;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class WifidisconnectItem extends SysAutoCheckItem {

    DataParser mDataParser;

    public WifidisconnectItem(Context context) {
        super(context);
        KEY = "cat_wifi";
        mDataParser = DataParser.getInstance(mContext);
        issueType = 40;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_WIFI_DISCONNECT).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        if (record != null) {
            // The result is 0 only when the record has no valid occurrences; 2 valid occurrences
            // give 1.
            testResult = (record.getTotalValidCount() == 0) ? 0 : 1;
            groupIndex = 4;
            // Each count is turned into its string form and then parsed back into an int before it
            // is stored.
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_WIFI_DISCONNECT_tip);
        }
        setResult(callback);
    }
}
