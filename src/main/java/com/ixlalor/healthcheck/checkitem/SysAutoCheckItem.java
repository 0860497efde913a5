/*
 * An automatic check item that turns its protected result fields into an upload record. setResult
 * maps testResult to a label and reports NORMAL or ERROR through the callback. The callback then
 * reaches onCheckResult, which computes elapsed seconds from startTime, picks a Normal, Error or
 * Skip result, and attaches the string built by ToJstring.getSysJsonStr from all the fields.
 */
package com.ixlalor.healthcheck.checkitem;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.checkresult.SkipCheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.util.ToJstring;

import java.util.ArrayList;
import java.util.Date;

public class SysAutoCheckItem extends AutoCheckItem {

	protected String KEY = "";

    // for upload results.
    protected int testResult;
    protected int groupIndex;
    protected int issueType;
    protected Date startTime;
    protected int elapseTime;
    protected int totalValidCount;
    protected int currentVerCount;
    protected int lastVerCount;
    protected int totalCount;
    protected ArrayList<String> timestamp = new ArrayList<String>();
    protected ArrayList<String> issueDesc = new ArrayList<String>();

    protected String resultLabel;
    protected String resultSuggestion;


	public SysAutoCheckItem(Context context) {
        super(context);
	}

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

	@Override
	protected StringWrapper getTitleWrapper() {
		return null;
	}

    @Override
    protected void onCheck(final ICheckResultCallback resultCallback) {

    }

	@Override
    protected void onStopCheck() {
	}

    /**
     * Only 0 and 1 are handled. 0 clears the suggestion, sets the positive label and reports
     * NORMAL. 1 sets the negative label and reports ERROR, keeping any suggestion already set. Any
     * other value sends no callback.
     */
    protected void setResult(final ICheckResultCallback resultCallback) {
        if (testResult == 0) {
            resultSuggestion = "";
            resultLabel = mContext.getResources().getString(R.string.result_positive_label1);
            resultCallback.onResultCallback(NORMAL);
        } else if (testResult == 1) {
            resultLabel = mContext.getResources().getString(R.string.result_negative_label1);
            resultCallback.onResultCallback(ERROR);
        }
    }

    /**
     * Creates a NormalCheckResult when none is held yet, then sets the pass label on whichever
     * result is held.
     */
    public void setCheckResultLabel() {
        if (mResult == null) {
            mResult = new NormalCheckResult();
        }
		mResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.software_check_result_pass)
                .build());
    }

	@Override
	protected CheckResult onCheckResult(int resultCode) {
        // startTime must already be set. Seconds are truncated, so a start 2500 ms earlier gives
        // 2.
        Date currentTime = new Date(System.currentTimeMillis());
        // elapsed time in seconds
        elapseTime = (int)((currentTime.getTime() - startTime.getTime()) / 1000);
        CheckResult resultData;
        if (resultCode == NORMAL) {
            resultData = new NormalCheckResult();
            resultData.setResultLabel(new StringWrapper.Builder(mContext, R.string.software_check_result_pass).build());
        } else if (resultCode == ERROR) {
            resultData = new ErrorCheckResult();
            resultData.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_negative_label1).build());
        } else {
            resultData = new SkipCheckResult(mContext);
        }
        // The upload string uses resultLabel from setResult, not the label set on resultData
        // above.
        resultData.setUploadedCheckResults(new ToJstring().getSysJsonStr(testResult, groupIndex, issueType, elapseTime, totalCount,
                currentVerCount, lastVerCount, totalValidCount, timestamp, issueDesc, resultLabel, resultSuggestion));
		return resultData;
	}

}
