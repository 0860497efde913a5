/*
 * Reports recorded dropped-call issues for issue type 65. onCheck looks up that type in the shared
 * DataParser map, copies the record's counts, valid times and description into inherited fields,
 * and then calls setResult.
 */
package com.ixlalor.healthcheck.categories.network;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class DropcallmoItem extends SysAutoCheckItem {

	DataParser mDataParser = null;

	public DropcallmoItem(Context context) {
		super(context);
		KEY = "cat_mobile_network";
		mDataParser = DataParser.getInstance(mContext);
		issueType = 65;
		startTime = new Date(System.currentTimeMillis());
	}

	@Override
	protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_DROP_CALL_MO).build();
	}

	@Override
	protected void onCheck(ICheckResultCallback callback) {
		// If the map has no entry for this type, the fields are left as set before and setResult
		// is still called.
		DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
		if (null != record) {
			// Only the valid count decides the result: a count of 0 gives 0, and any other count
			// gives 1.
			testResult = record.getTotalValidCount() == 0 ? 0 : 1;
			groupIndex = 9;
			// Converting through String.valueOf and parseInt means each value must fit in an int.
			totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
			currentVerCount = Integer.parseInt(String.valueOf(record
							.getCurrentVerCount()));
			lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
			totalValidCount = Integer.parseInt(String.valueOf(record
							.getTotalValidCount()));
			timestamp = record.getValidTimeArray();
			issueDesc = record.getValidIssueDesc();
			resultSuggestion  = mContext.getResources().getString(R.string.ISSUE_DROP_CALL_MO_tip);
		}
		setResult(callback);
	}

}
