/*
 * Reports recorded no-signal issues for issue type 14. onCheck copies the DataParser record's
 * counts, valid times and description into the inherited fields, then hands off to setResult.
 */
package com.ixlalor.healthcheck.categories.network;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class NosignalItem extends SysAutoCheckItem {

	DataParser mDataParser = null;

	public NosignalItem(Context context) {
		super(context);
		KEY = "cat_mobile_network";
		mDataParser = DataParser.getInstance(mContext);
		issueType = 14;
		startTime = new Date(System.currentTimeMillis());
	}

	@Override
	protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_NO_SIGNAL).build();
	}

	@Override
	protected void onCheck(ICheckResultCallback callback) {
		// When the map holds no record for this type, nothing is copied, but setResult still runs
		// with the current field values.
		DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
		if (null != record) {
			// A non-zero valid count, for example 1, sets the result to 1, and zero sets it to 0.
			testResult = record.getTotalValidCount() == 0 ? 0 : 1;
			groupIndex = 9;
			// The round trip through a string requires every count to fit in an int.
			totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
			currentVerCount = Integer.parseInt(String.valueOf(record
							.getCurrentVerCount()));
			lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
			totalValidCount = Integer.parseInt(String.valueOf(record
							.getTotalValidCount()));
			timestamp = record.getValidTimeArray();
			issueDesc = record.getValidIssueDesc();
			resultSuggestion  = mContext.getResources().getString(R.string.ISSUE_NO_SIGNAL_tip);
		}
		setResult(callback);
	}

}
