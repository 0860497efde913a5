/*
 * Reports RAM usage as a check item that always passes. onCheck collects available and total
 * memory as strings and reports NORMAL at once; onCheckResult later turns them into the displayed
 * label and a log map entry under "size". On confidential builds both values come from dedicated
 * DeviceInfoUtils methods and the total is shown as given. Otherwise both are numeric strings
 * formatted with size units.
 */
package com.ixlalor.healthcheck.categories.memory;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.AutoCheckItem;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.DeviceInfoUtils;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.HashMap;

public class RamCheckItem extends AutoCheckItem {
    private static final String KEY = "item_memory_ram";
    private static final String DCS_KEY_SIZE = "size";

    /**
     * Set by onCheck and read by onCheckResult, so onCheckResult relies on onCheck having run
     * first. They hold plain numbers or, on confidential builds, text from DeviceInfoUtils.
     */
    private String mTotalSize;
    private String mAvailSize;

    public RamCheckItem(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.memory_ram_usage_title).build();
    }


    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // The confidential branch needs the context for the total but not for the available size;
        // the other branch stores raw longs as decimal strings.
        if (DeviceInfoUtils.isConfidentialVersion()) {
            mTotalSize =  DeviceInfoUtils.getRAMTotalSize(mContext);
            mAvailSize = DeviceInfoUtils.getConfidentialRamAvailSize();
        } else {
            mTotalSize = String.valueOf(DeviceInfoUtils.getTotalMemoryInLong());
            mAvailSize = String.valueOf(DeviceInfoUtils.getAvailableMemorySizeInLong(mContext));
        }
        // The result is always NORMAL and is reported synchronously, so the check cannot fail and
        // onStopCheck has nothing to cancel.
        resultCallback.onResultCallback(CheckItem.NORMAL);
    }

    @Override
    protected void onStopCheck() {

    }

    @Override
    protected CheckResult onCheckResult(int result) {
        CheckResult checkResult = new NormalCheckResult();
        // The label and the uploaded string use the same resource: the label keeps raw parameters
        // for the wrapper to format, while uploadValue is formatted here with English units.
        StringWrapper.Builder resultWrapperBuilder =
                new StringWrapper.Builder(mContext, R.string.memory_avail_total);
        resultWrapperBuilder.addSizeStrParam(mAvailSize);
        String uploadValue;
        if (DeviceInfoUtils.isConfidentialVersion()) {
            resultWrapperBuilder.addStrParam(mTotalSize);
            uploadValue = mContext.getString(R.string.memory_avail_total,
                    getSizeWithUnit(mAvailSize),
                    mTotalSize);
        } else {
            resultWrapperBuilder.addSizeStrParam(mTotalSize);
            uploadValue = mContext.getString(R.string.memory_avail_total,
                    getSizeWithUnit(mAvailSize),
                    getSizeWithUnitForTotal(mTotalSize));
        }
        checkResult.setResultLabel(resultWrapperBuilder.build());
        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(DCS_KEY_SIZE, uploadValue);
        checkResult.setDCSLogMap(logMap);
        return checkResult;
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

    /**
     * Returns the input unchanged when it does not parse as a long or parses to 0, so confidential
     * text passes through as is; any other number is formatted in English.
     */
    private String getSizeWithUnit(String size) {
        long sizeInLong = 0;
        try {
            sizeInLong = Long.parseLong(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sizeInLong == 0) {
            return size;
        } else {
            return DeviceInfoUtils.formatFileSizeInEnglish(sizeInLong);
        }
    }

    /**
     * Divides the total by 1000 before formatMemoryDisplay, so "8000000000" becomes 8000000. A
     * total below 1000 drops to 0 and, like unparseable text, is returned unchanged.
     */
    private String getSizeWithUnitForTotal(String size) {
        long sizeInLong = 0;
        try {
            sizeInLong = (Long.parseLong(size)) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sizeInLong == 0) {
            return size;
        } else {
            return DeviceInfoUtils.formatMemoryDisplay(sizeInLong);
        }
    }
}
