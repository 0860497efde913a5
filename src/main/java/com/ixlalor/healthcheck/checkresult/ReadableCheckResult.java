/*
 * Check result built directly from a type code and two plain strings, with no StringWrapper or
 * string id involved.
 */
package com.ixlalor.healthcheck.checkresult;

public class ReadableCheckResult extends CheckResult {

    private String mResultLabel;
    private String mRepairLabel;
    private int mResultType;

    public ReadableCheckResult(int resultType, String resultMsg, String repairLabel) {
        mResultType = resultType;
        mResultLabel = resultMsg;
        mRepairLabel = repairLabel;
    }

    @Override
    public int getResultType() {
        return mResultType;
    }

    /**
     * Returns the string passed to the constructor; setResultLabel and setRepairLabel do not
     * change what these two getters return.
     */
    @Override
    public String getResultLabel() {
        return mResultLabel;
    }

    @Override
    public String getRepairLabel() {
        return mRepairLabel;
    }
}
