/*
 * Reports recorded SIM-card loss events for issue type 29. The shared DataParser record for that
 * type supplies the counts, valid times and description written into inherited fields before
 * setResult reports them.
 */
package com.ixlalor.healthcheck.categories.network;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.SysAutoCheckItem;
import com.ixlalor.healthcheck.util.DataParser;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.Date;

public class LosesimcardItem extends SysAutoCheckItem {
	DataParser mDataParser = null;
	public LosesimcardItem(Context context) {
		super(context);
		KEY = "cat_mobile_network";
		mDataParser = DataParser.getInstance(mContext);
		issueType = 29;
		startTime = new Date(System.currentTimeMillis());
	}

	@Override
	protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.ISSUE_LOSE_SIMCARD).build();
	}

	@Override
	protected void onCheck(ICheckResultCallback callback) {
		// A null record skips the copy, so the fields keep their previous values while the
		// callback still fires.
		DataParser.IssueRecord record = mDataParser.mIssueRecord.get(issueType);
		if (null != record) {
			// A total valid count of 0 maps to 0, and a count of 3, like any non-zero count, maps
			// to 1.
			testResult = record.getTotalValidCount() == 0 ? 0 : 1;
			groupIndex = 9;
			// Each count is read back from its decimal text, so parseInt throws for a value
			// outside int range.
			totalCount = Integer.parseInt(String.valueOf(record.getTotalCount()));
			currentVerCount = Integer.parseInt(String.valueOf(record
							.getCurrentVerCount()));
			lastVerCount = Integer.parseInt(String.valueOf(record.getLastVerCount()));
			totalValidCount = Integer.parseInt(String.valueOf(record
							.getTotalValidCount()));
			timestamp = record.getValidTimeArray();
			issueDesc = record.getValidIssueDesc();
			resultSuggestion  = mContext.getResources().getString(R.string.ISSUE_LOSE_SIMCARD_tip);
		}
		setResult(callback);
	}

}
