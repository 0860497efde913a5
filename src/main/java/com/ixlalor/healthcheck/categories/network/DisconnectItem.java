/*
 * Reports recorded network disconnects by copying the shared DataParser record for issue type 13
 * into the inherited result fields. The record's counts, valid times and description fill those
 * fields, and setResult then publishes them.
 */
package com.ixlalor.healthcheck.categories.network;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class DisconnectItem extends SysAutoCheckItem {

	DataParser mDataParser = null;
	public DisconnectItem(Context context) {
		super(context);
		KEY = "cat_mobile_network";
		mDataParser = DataParser.getInstance(mContext);
		issueType = 13;
		startTime = new Date(System.currentTimeMillis());
	}

	@Override
	protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_NETWORK_DISCONNECT).build();
	}

	@Override
	protected void onCheck(ICheckResultCallback callback) {
		// A missing record leaves every inherited field unchanged, but the callback is still
		// reached through setResult.
		DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
		if (null != record) {
			// The result is 1 as soon as one valid occurrence exists; for example, a count of 5
			// gives 1 and 0 gives 0.
			testResult = record.getTotalValidCount() == 0 ? 0 : 1;
			groupIndex = 9;
			// Values are parsed back from their string form, so each one must fit in an int.
			totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
			currentVerCount = Integer.parseInt(String.valueOf(record
							.getCurrentVerCount()));
			lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
			totalValidCount = Integer.parseInt(String.valueOf(record
							.getTotalValidCount()));
			timestamp = record.getValidTimeArray();
			issueDesc = record.getValidIssueDesc();
			resultSuggestion  = mContext.getResources().getString(R.string.ISSUE_NETWORK_DISCONNECT_tip);
		}
		setResult(callback);
	}

}
