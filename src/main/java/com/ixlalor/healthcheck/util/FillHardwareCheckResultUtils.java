/*
 * Maps hardware check item keys to an issue type and a group index using a comma-separated table
 * that the constructor parses into a map. parseHardwareIssue then takes a category, one of its
 * results and an item key. It turns the result type into an upload code, looks up the issue for
 * that key and passes everything to ToJstring.getHwJsonStr to get a JSON string. The parsed map is
 * per instance and is exposed through getIssues.
 */
package com.ixlalor.healthcheck.util;

import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import java.util.HashMap;

public class FillHardwareCheckResultUtils {

/**
 * Keyed by item key; filled once in the constructor and read by parseHardwareIssue.
 */
private HashMap<String,Issue> issues = new HashMap<String,Issue>();

    /**
     * A non-static inner class, so each Issue holds a reference to its enclosing instance; its
     * constructor is package-private.
     */
    public class Issue{

        private String mKey;
        private String mType;
        private String mGroupIndex;



        Issue(String key, String type,String groupIndex){
            mKey = key;
            mType = type;
            mGroupIndex = groupIndex;
        }

        public String getKey() {
            return mKey;
        }

        public String getType() {
            return mType;
        }

        public String getGroupIndex() {
            return mGroupIndex;
        }


    }
    /**
     * Java runs field initializers before the constructor body, so hardwareIssueList is already
     * filled when this loop reads it.
     */
    public FillHardwareCheckResultUtils() {

        for (int index = 0; index < hardwareIssueList.length; index++){
            // Each entry splits into exactly three parts: "item_sim_insertion,10001,1001" gives
            // key item_sim_insertion, type "10001" and group "1001". A repeated key would replace
            // the earlier Issue in the map.
            String[] array = hardwareIssueList[index].split(",");
            String key = array[0];
            String type = array[1];
            String groupIndex = array[2];
            Issue issue = new Issue(key,type,groupIndex);
            this.issues.put(key,issue);
        }
    }
    // Each entry: item key, issue type, group index
    String[] hardwareIssueList = {"item_sim_insertion," + 10001 + ","+1001
            ,"item_sensor_proximitysensor," + 10002 + ","+1002
            ,"item_sensor_lightsensor," + 10003 + ","+1002
            ,"item_sensor_gsensor," + 10004 + ","+1002
            ,"item_sensor_gyroscopesensor," + 10005 + ","+1002
            ,"item_sensor_msensor," + 10006 + ","+1002
            ,"item_wlan_switch," + 10007 + ","+1003
            ,"item_wlan_connect," + 10008 + ","+1003
            ,"item_bluetooth_switch," + 10009 + ","+1003
            ,"item_bluetooth_bond," + 10010 + ","+1003
            ,"item_gps_switch," + 10011 + ","+1003
            ,"item_gps_connect," + 10012 + ","+1003
            ,"item_battery_plug_type," + 10013 + ","+1004
            ,"item_battery_electric_current," + 10014 + ","+1004
            ,"item_battery_voltage," + 10015 + ","+1004
            ,"item_keypad," + 10016 + ","+1005
            ,"item_keypad_three_key," + 10017 + ","+1005
            ,"item_multi_touch," + 10018 + ","+1006
            ,"item_lcd_rgb," + 10019 + ","+1006
            ,"item_lcd_gray_scale," + 10020 + ","+1006
            ,"item_camera_back_preview," + 10021 + ","+1007
            ,"item_camera_flash," + 10022 + ","+1007
            ,"item_camera_back_second_preview," + 10023 + ","+1007
            ,"item_camera_front_preview," + 10024 + ","+1007
            ,"item_speaker," + 10025 + ","+1008
            ,"item_receiver," + 10026 + ","+1008
            ,"item_microphone," + 10027 + ","+1008
            ,"item_headset," + 10028 + ","+1008
            ,"item_vibrate," + 10029 + ","+1009
    };



    public String parseHardwareIssue(CheckCategory category, CheckResult result, String issueKey) {
        // Map result type to upload code: 0 -> 0, 1 -> 2, 3 -> 1, others -> 0
        int testResult = 0;
        // A result type matching none of the three cases keeps the initial 0.
        switch (result.getResultType()) {
            case CheckResult.NORMAL:
                testResult = 0;
                break;
            case CheckResult.SKIP:
                testResult = 2;
                break;
            case CheckResult.ERROR:
                testResult = 1;
                break;
        }

        // The issue is found by the given item key, not by anything inside the result.
        Issue issue = this.issues.get(issueKey);
        String groupIndex = issue.getGroupIndex();
        String issueType = issue.getType();
        // Elapsed time is taken from the whole category, not from the single result.
        int elapseTime = category.getCostTime();
        String resultLabel = result.getResultLabel();
        String repairLabel = result.getRepairLabel();
        // The integer code is turned into a string with ""+ before it is passed on.
        return new ToJstring().getHwJsonStr(""+testResult,groupIndex,issueType,elapseTime,resultLabel,repairLabel);
    }
    /**
     * Returns the live map, so changes made by a caller also change later parseHardwareIssue
     * lookups.
     */
    public HashMap<String,Issue> getIssues(){
        return issues;
    }
}
