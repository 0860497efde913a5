/*
 * Models the outcome of one health check. Subclasses fix the result type through getResultType,
 * while this base class holds the label shown for the result, the label for its repair, an upload
 * string and a string map. The label setters take a StringWrapper, keep both its text and its
 * string id, and return this so calls can be chained. toString joins the class name, a type name
 * and both labels for logging.
 */
package com.ixlalor.healthcheck.checkresult;

import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.HashMap;

public abstract class CheckResult {

    /**
     * Result type codes returned by getResultType; toString maps any other value to unknow.
     */
    public static final int NORMAL = 0;
    public static final int SKIP = 1;
    public static final int REPAIR = 2;
    public static final int ERROR = 3;

    private String mUploadedCheckResults;
    private String mResultLabel;
    private String mResultLabelStrId;
    private String mRepairLabel;
    private String mRepairLabelStrId;
    private HashMap<String, String> mDCSLogMap;
    private String mUpLoadResultValue = null;


    public abstract int getResultType();

    public String getUploadedCheckResults() {
        return mUploadedCheckResults;
    }

    public void setUploadedCheckResults(String uploadedCheckResults) {
        mUploadedCheckResults = uploadedCheckResults;
    }

    public String getResultLabel() {
        return mResultLabel;
    }

    public String getResultLabelStrId() {
        return mResultLabelStrId;
    }


    /**
     * A null wrapper stores empty strings for both the text and the id, so the getters return ""
     * rather than null; otherwise both come from the wrapper.
     */
    public CheckResult setResultLabel(StringWrapper resultLabel) {
        if (resultLabel == null) {
            mResultLabel = "";
            mResultLabelStrId = "";
        } else {
            mResultLabel = resultLabel.toString();
            mResultLabelStrId = resultLabel.toStringId();
        }
        return this;
    }

    public String getUploadResultValue() {
        return mUpLoadResultValue;
    }

    public HashMap<String, String> getDCSLogMap() {
        return mDCSLogMap;
    }

    /**
     * Keeps the given map reference as is and returns this for chaining.
     */
    public CheckResult setDCSLogMap(HashMap<String, String> maps) {
        mDCSLogMap = maps;
        return this;
    }


    public String getRepairLabel() {
        return mRepairLabel;
    }

    public String getRepairLabelStrId() {
        return mRepairLabelStrId;
    }

    public CheckResult setRepairLabel(StringWrapper repairLabel) {
        if (repairLabel == null) {
            mRepairLabel = "";
            mRepairLabelStrId = "";
        } else {
            mRepairLabel = repairLabel.toString();
            mRepairLabelStrId = repairLabel.toStringId();
        }
        return this;
    }

    /**
     * For a SkipCheckResult whose repair label was never set, this yields "CheckResult:
     * SkipCheckResult; skip; " followed by the result label and then "; null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CheckResult: ");
        sb.append(getClass().getSimpleName());
        sb.append("; ");

        switch (getResultType()) {
            case NORMAL:
                sb.append("normal; ");
                break;
            case SKIP:
                sb.append("skip; ");
                break;
            case REPAIR:
                sb.append("error_repair; ");
                break;
            case ERROR:
                sb.append("error_no_repair; ");
                break;
            default:
                sb.append("unknow; ");
                break;
        }
        sb.append(mResultLabel);
        sb.append("; ");
        sb.append(mRepairLabel);
        return sb.toString();
    }
}
