/*
 * Turns the DataParser record for ISSUE_OTA_FAIL into a stability check result. The constructor
 * fixes the "cat_stability" key, the issue type and the start time. onCheck looks up the record,
 * and when one exists it fills the result, counts, times, descriptions and suggestion before
 * setResult delivers them to the callback.
 */
package com.ixlalor.healthcheck.categories.stability;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class OtafailItem extends SysAutoCheckItem {
    DataParser mDataParser;

    public OtafailItem(Context context) {
        super(context);
        KEY = "cat_stability";
        mDataParser = DataParser.getInstance(mContext);
        issueType = DataParser.ISSUE_OTA_FAIL;
        startTime = new Date(System.currentTimeMillis());
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_OTA_FAIL).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback cb) {
        DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
        // Without a record, none of the fields below are assigned for this check.
        if (record != null) {
            // A total valid count of 0 maps to 0, and any other count, such as 3, maps to 1.
            testResult = record.getTotalValidCount() == 0 ? 0 : 1;
            groupIndex = 3;
            totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
            currentVerCount = Integer.parseInt(String.valueOf(record.getCurrentVerCount()));
            lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
            totalValidCount = Integer.parseInt(String.valueOf(record.getTotalValidCount()));
            timestamp = record.getValidTimeArray();
            issueDesc = record.getValidIssueDesc();
            // The suggestion string comes from the resource matching this issue type.
            resultSuggestion = mContext.getResources().getString(R.string.ISSUE_OTA_FAIL_tip);
        }
        setResult(cb);
    }
}
