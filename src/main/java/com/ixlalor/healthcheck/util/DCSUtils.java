/*
 * Builds analytics events for a health-check flow. Each public helper pairs a fixed event ID with
 * a string-to-string map of parameters. Every overload and helper ends up in the four-argument
 * nearmeStaticOnCommon. Check-item reports combine the item key, result type and cost time with
 * any extra entries from the result's own log map. Start-check reports join the selected keys into
 * one comma-separated category string. The class keeps no mutable state, so the helpers may be
 * called in any order.
 */
package com.ixlalor.healthcheck.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DCSUtils {

    private static final String TAG = "DCSUtils";

    private static final boolean ENABLE = true;
    private static final boolean LOG_ENABLE = false;

    /**
     * The values 1 and 2 use separate bits, so ALL_MARK_CHECK_FLAG (3) is their bitwise OR; a flag
     * like these reaches the start-check event as its "type" parameter.
     */
    public static final int ALL_AUTO_MARK_CHECK_FLAG = 1;
    public static final int ALL_MANU_MARK_CHECK_FLAG = 2;
    public static final int ALL_MARK_CHECK_FLAG = 3;

    private static final String APP_CODE = "20135";

    private static final String EVENT_ENTER_MAIN = "event_enter_main";
    private static final String EVENT_ENTER_CHECK = "event_enter_check";
    private static final String EVENT_ENTER_HISTORY = "event_enter_history";
    private static final String EVENT_START_CHECK = "event_start_check";
    private static final String EVENT_CHECK_ITEM = "event_check_item";
    private static final String EVENT_HISTORY_ITEM = "event_history_item";
    private static final String EVENT_FINISH_CHECK = "event_finish_check";
    private static final String EVENT_CHANGE_BACKGROUND = "event_change_bg";
    private static final String EVENT_CHANGE_FOREGROUND = "event_change_fg";
    private static final String EVENT_PAUSE_CHECK = "event_pause_check";
    private static final String EVENT_STOP_CHECK = "event_stop_check";
    private static final String EVENT_SKIP_CHECK = "event_skip_check";
    private static final String EVENT_CHECK_TIMEOUT = "event_check_timeout";

    /**
     * Parameter names shared by the event maps: item-level events carry KEY_ITEM_ID, start-check
     * carries KEY_TYPE and KEY_CATEGORY, and history clicks carry KEY_CLICK_POS.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_ITEM_ID = "item_id";
    private static final String KEY_RESULT = "result";
    private static final String KEY_COST = "cost";
    private static final String KEY_CLICK_POS = "click_pos";
    private static final String KEY_ENTRY = "entry";

    public static final String AFTER_SALE_READ = "after_sale_read";

    /**
     * The shorter overloads fill in a null parameter map and updateNow = false before delegating
     * to the four-argument form.
     */
    public static void nearmeStaticOnCommon(Context context, String eventID) {
        nearmeStaticOnCommon(context, eventID, null, false);
    }

    public static void nearmeStaticOnCommon(Context context, String eventID, Map logMap) {
        nearmeStaticOnCommon(context, eventID, logMap, false);
    }

    public static void nearmeStaticOnCommon(Context context, String eventID, boolean updateNow) {
        nearmeStaticOnCommon(context, eventID, null, updateNow);
    }

    public static void nearmeStaticOnCommon(Context context, String eventID, Map logMap, boolean updateNow) {
    }

    /**
     * Validates in order: item, then its key, then its result. The first missing piece logs an
     * error and drops the event, so no partial payload is ever built.
     */
    public static void nearmeStaticOnCommonCheckItem(Context context, CheckItem item, long costTime) {
        if (item == null) {
            ColorLog.e(TAG, "nearmeStaticOnCommonCheckItem failed, item is null");
            return;
        }

        String itemKey = item.getKey();
        if (TextUtils.isEmpty(itemKey)) {
            ColorLog.e(TAG, "nearmeStaticOnCommonCheckItem failed, itemKey is null");
            return;
        }
        CheckResult result = item.getCheckResult();
        if (result == null) {
            ColorLog.e(TAG, "nearmeStaticOnCommonCheckItem failed, item:" + itemKey + " result is null");
            return;
        }
        // The result may add its own diagnostic pairs, which are merged below after the fixed
        // fields.
        HashMap<String, String> logMap = result.getDCSLogMap();
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ITEM_ID, itemKey);
        map.put(KEY_RESULT, String.valueOf(result.getResultType()));
        map.put(KEY_COST, String.valueOf(costTime));
        // putAll runs last, so a log-map entry named "item_id", "result" or "cost" replaces the
        // value set just above; e.g. a log entry cost=5 would override a measured costTime of
        // 1200.
        if (logMap != null && logMap.size() > 0) {
            map.putAll(logMap);
        }
        nearmeStaticOnCommon(context, EVENT_CHECK_ITEM, map);
    }

    /**
     * Joins the keys with commas: ["item_speaker","item_vibrate"] first builds
     * "item_speaker,item_vibrate," and the trailing comma is then trimmed. The flag is sent as its
     * decimal string under "type".
     */
    public static void nearmeStaticOnCommonStartCheck(Context context, int markedFlag, ArrayList<String> keys) {
        // A null or empty key list sends no start event at all.
        if (keys == null || keys.size() == 0) {
            ColorLog.e(TAG, "nearmeStaticOnCommonStartCheck failed, keys is empty!");
            return;
        }
        StringBuilder keysBuilder = new StringBuilder();
        for (String key : keys) {
            keysBuilder.append(key).append(",");
        }
        // The guard needs more than one character before trimming; a single empty key leaves the
        // builder as "," of length 1, which is sent as is.
        if (keysBuilder.length() > 1) {
            keysBuilder.setLength(keysBuilder.length() - 1);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_TYPE, String.valueOf(markedFlag));
        map.put(KEY_CATEGORY, keysBuilder.toString());
        nearmeStaticOnCommon(context, EVENT_START_CHECK, map);
    }

    public static void nearmeStaticOnCommonEnterMain(Context context) {
        nearmeStaticOnCommon(context, EVENT_ENTER_MAIN, null);
    }

    public static void nearmeStaticOnCommonEnterCheck(Context context) {
        nearmeStaticOnCommon(context, EVENT_ENTER_CHECK, null);
    }

    public static void nearmeStaticOnCommonEnterHistory(Context context) {
        nearmeStaticOnCommon(context, EVENT_ENTER_HISTORY, null);
    }

    /**
     * The id is sent as a decimal string under click_pos.
     */
    public static void nearmeStaticOnCommonHistoryItem(Context context, long id) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_CLICK_POS, String.valueOf(id));
        nearmeStaticOnCommon(context, EVENT_HISTORY_ITEM, map);
    }

    public static void nearmeStaticOnCommonFinishCheck(Context context) {
        nearmeStaticOnCommon(context, EVENT_FINISH_CHECK, null);
    }

    /**
     * itemId is stored without a check; HashMap accepts a null value, so a null id still produces
     * an event.
     */
    public static void nearmeStaticOnCommonChangeBackground(Context context, String itemId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ITEM_ID, itemId);
        nearmeStaticOnCommon(context, EVENT_CHANGE_BACKGROUND, map);
    }

    public static void nearmeStaticOnCommonChangeForeground(Context context, String itemId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ITEM_ID, itemId);
        nearmeStaticOnCommon(context, EVENT_CHANGE_FOREGROUND, map);
    }

    /**
     * Same event as the two-argument overload, plus the entry number as a decimal string under
     * "entry".
     */
    public static void nearmeStaticOnCommonChangeForeground(Context context, String itemId, int entry) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ITEM_ID, itemId);
        map.put(KEY_ENTRY, String.valueOf(entry));
        nearmeStaticOnCommon(context, EVENT_CHANGE_FOREGROUND, map);
    }

    public static void nearmeStaticOnCommonPauseCheck(Context context, String itemId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ITEM_ID, itemId);
        nearmeStaticOnCommon(context, EVENT_PAUSE_CHECK, map);
    }

    public static void nearmeStaticOnCommonStopCheck(Context context, String itemId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ITEM_ID, itemId);
        nearmeStaticOnCommon(context, EVENT_STOP_CHECK, map);
    }

    public static void nearmeStaticOnCommonSkipCheck(Context context, String itemId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ITEM_ID, itemId);
        nearmeStaticOnCommon(context, EVENT_SKIP_CHECK, map);
    }

    public static void nearmeStaticOnCommonCheckTimeout(Context context, String itemId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ITEM_ID, itemId);
        nearmeStaticOnCommon(context, EVENT_CHECK_TIMEOUT, map);
    }


}
