/*
 * Reports how often the 4G-unavailable issue was recorded. It reads the shared DataParser record
 * for this item's issue type and copies its counts, times and description into the inherited
 * fields, and setResult then reports them.
 */
package com.ixlalor.healthcheck.categories.network;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class Cannotuse4gnetworkItem extends SysAutoCheckItem {

	DataParser mDataParser = null;

	public Cannotuse4gnetworkItem(Context context) {
		super(context);
		KEY = "cat_mobile_network";
		mDataParser = DataParser.getInstance(mContext);
		issueType = 73;
		startTime = new Date(System.currentTimeMillis());
	}

	@Override
	protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_CANNOT_USE_4G_NETWORK).build();
	}

	@Override
	protected void onCheck(ICheckResultCallback callback) {
		// The lookup is keyed by issueType. With no record, the inherited fields keep their
		// earlier values and setResult still runs.
		DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
		if (null != record) {
			// Any valid occurrence flags the item: a total valid count of 0 gives 0, and a count
			// of 2 gives 1.
			testResult = record.getTotalValidCount() == 0 ? 0 : 1;
			groupIndex = 9;
			// Each count goes through its decimal text, so parseInt throws if the value does not
			// fit in an int.
			totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
			currentVerCount = Integer.parseInt(String.valueOf(record
							.getCurrentVerCount()));
			lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
			totalValidCount = Integer.parseInt(String.valueOf(record
							.getTotalValidCount()));
			timestamp = record.getValidTimeArray();
			issueDesc = record.getValidIssueDesc();
			resultSuggestion  = mContext.getResources().getString(R.string.ISSUE_CANNOT_USE_4G_NETWORK_tip);
		}
		setResult(callback);
	}

}
