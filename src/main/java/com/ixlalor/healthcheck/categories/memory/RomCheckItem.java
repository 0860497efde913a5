/*
 * Reports storage usage as a check item that always passes, with the same flow as the RAM item.
 * onCheck collects available and total sizes as strings and reports NORMAL. onCheckResult then
 * builds the label and a "size" log entry, showing the total as given on confidential builds and
 * formatted with units otherwise.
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

public class RomCheckItem extends AutoCheckItem {
    private static final String KEY = "item_memory_rom";
    private static final String DCS_KEY_SIZE = "size";

    private String mTotalSize;
    private String mAvailSize;

    public RomCheckItem(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.memory_rom_usage_title).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // Index 1 of the array serves as the total and index 0 as the available size. On
        // confidential builds the total is first formatted with formatFileSize and then passed to
        // getConfidentialRomSize, and the available size does not use the array.
        long[] sdcardSize = DeviceInfoUtils.getSdcardInfoSize();
        if (DeviceInfoUtils.isConfidentialVersion()) {
            mTotalSize =  DeviceInfoUtils.getConfidentialRomSize(DeviceInfoUtils.formatFileSize(mContext, sdcardSize[1]));
            mAvailSize = DeviceInfoUtils.getConfidentialRomAvailSize();
        } else {
            mTotalSize = String.valueOf(sdcardSize[1]);
            mAvailSize = String.valueOf(sdcardSize[0]);
        }
        // Always NORMAL and reported synchronously, so onStopCheck has nothing to stop.
        resultCallback.onResultCallback(CheckItem.NORMAL);
    }

    @Override
    protected void onStopCheck() {

    }

    @Override
    protected CheckResult onCheckResult(int result) {
        CheckResult checkResult = new NormalCheckResult();
        StringWrapper.Builder resultWrapperBuilder =
                new StringWrapper.Builder(mContext, R.string.memory_avail_total);
        resultWrapperBuilder.addSizeStrParam(mAvailSize);
        String uploadValue;
        // Unlike the RAM item, the non-confidential total goes through getSizeWithUnit with no
        // division by 1000, so both sizes share one formatter.
        if (DeviceInfoUtils.isConfidentialVersion()) {
            resultWrapperBuilder.addStrParam(mTotalSize);
            uploadValue = mContext.getString(R.string.memory_avail_total,
                    getSizeWithUnit(mAvailSize),
                    mTotalSize);
        } else {
            resultWrapperBuilder.addSizeStrParam(mTotalSize);
            uploadValue = mContext.getString(R.string.memory_avail_total,
                    getSizeWithUnit(mAvailSize),
                    getSizeWithUnit(mTotalSize));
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
     * Returns the input unchanged when it is unparseable or parses to 0, which lets formatted
     * confidential text through; any other value, such as "64000000000", is formatted by
     * formatFileSizeInEnglish.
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
}
