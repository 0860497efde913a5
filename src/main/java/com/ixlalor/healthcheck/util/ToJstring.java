/*
 * Serializes check results into JSON object strings. One method takes numeric fields and two
 * string lists; the other takes string fields and fills in fixed zero counts. Each returns an
 * empty string if building the JSON throws.
 */
package com.ixlalor.healthcheck.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToJstring {
    /**
     * The two lists become JSON arrays, kept in their given order, under timestamp and issueDesc;
     * the other values are stored as passed, with the counts as numbers.
     */
    public String getSysJsonStr(int testResult, int groupIndex, int issueType, int elapseTime,
                             int totalCount, int currentVerCount, int lastVerCount, int totalValidCount,
                             ArrayList<String> timestamp, ArrayList<String> issueDesc, String resultLabel,String resultSuggestion) {
        JSONObject js = new JSONObject();
        String jsonStr = "";
        JSONArray timestampArray = new JSONArray(timestamp);
        JSONArray issueDescArray = new JSONArray(issueDesc);
        try {
            js.put("testResult", testResult);
            js.put("groupIndex", groupIndex);
            js.put("issueType", issueType);
            js.put("elapseTime", elapseTime);
            js.put("totalCount", totalCount);
            js.put("currentVerCount", currentVerCount);
            js.put("lastVerCount", lastVerCount);
            js.put("totalValidCount", totalValidCount);
            js.put("timestamp",timestampArray);
            js.put("issueDesc",issueDescArray);
            js.put("resultLabel", resultLabel);
            js.put("resultSuggestion", resultSuggestion);

            jsonStr = js.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * Null strings are replaced with empty ones, so every key is present. The four count keys are
     * always the string "0" and isSelected is "1", stored as strings unlike the integers in
     * getSysJsonStr, while elapseTime stays a number.
     */
    public String getHwJsonStr(String testResult, String groupIndex, String issueType, int elapseTime,
                                String resultLabel, String resultSuggestion) {
        JSONObject js = new JSONObject();
        String jsonStr = "";
        try {
            js.put("testResult", testResult == null ? "" : testResult);
            js.put("groupIndex", groupIndex == null ? "" : groupIndex);
            js.put("issueType", issueType == null ? "" : issueType);
            js.put("elapseTime", elapseTime);
            js.put("totalCount", "0");
            js.put("currentVerCount", "0");
            js.put("lastVerCount", "0");
            js.put("totalValidCount", "0");
            js.put("resultLabel", resultLabel == null ? "" : resultLabel);
            js.put("resultSuggestion", resultSuggestion == null ? "" : resultSuggestion);
            js.put("isSelected", "1");

            jsonStr = js.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }
}
