/*
 * Groups the SIM checks: it holds one SimCheckItem and, when that item reports its per-slot data,
 * turns each inserted slot into display-only items that are appended to the category. A slot with
 * service yields a has-signal item answered yes plus a signal-strength item. A slot without
 * service yields only a has-signal item answered no. The same pass writes the slots' signal levels
 * into the log map that the item later attaches to its own result.
 */
package com.ixlalor.healthcheck.categories.sim;

import android.content.Context;
import android.text.TextUtils;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimCheckCategory extends CheckCategory implements SimCheckItem.OnCheckResultListener {
    private static final String DCS_KEY_SIM_SIGNAL = "sim_signal";
    private static final String KEY_HAS_SIGNAL = "item_sim_has_signal";
    private static final String KEY_SIGNAL_LEVEL = "item_sim_signal_level";
    /**
     * Substring of the item keys that obtainSimKey suffixes with the slot number, so both key
     * constants must contain it.
     */
    private static final String SUB_KEY = "item_sim";
    private SimCheckItem mSimCheckItem;

    public SimCheckCategory(Context context, String key) {
        super(context, key);
    }

    protected void initCheckItemList(Context context) {
        // The category passes itself as the item's result listener, which is how onCheckResult
        // below gets called.
        this.mSimCheckItem = new SimCheckItem(context, this);
        addCheckItem(this.mSimCheckItem);
    }

    /**
     * Null data, a null or empty slot list, or a list with no inserted slot leads to no
     * addCheckItems call.
     */
    public void onCheckResult(SimCheckData checkData, HashMap<String, String> logMap) {
        if (checkData != null) {
            List<SimCheckData.SimInfo> simInfoList = checkData.getSimInfoList();
            if (simInfoList != null && !simInfoList.isEmpty()) {
                ArrayList<CheckItem> displayItems = generateDisplayItems(simInfoList, logMap);
                if (displayItems != null && !displayItems.isEmpty()) {
                    addCheckItems(displayItems);
                }
            }
        }
    }

    /**
     * With one slot the items keep the bare keys and an empty title parameter. With several slots,
     * each slot index gets its own key and the 1-based slot number as its title parameter, so
     * entries for different slots never share a key.
     */
    private ArrayList<CheckItem> generateDisplayItems(List<SimCheckData.SimInfo> simInfoList, HashMap<String, String> logMap) {
        ArrayList<CheckItem> displayItems = new ArrayList<>();
        int count = simInfoList.size();
        SimCheckData.SimInfo simInfo;
        StringWrapper.Builder builder;
        StringBuilder signalBuilder = new StringBuilder();
        if (count == 1) {
            simInfo = simInfoList.get(0);
            if (simInfo.isInserted()) {
                // The log string gets the slot's level when it has service and 0 when it does not;
                // slots that are not inserted add nothing.
                if (simInfo.hasService()) {
                    signalBuilder.append(String.valueOf(simInfo.getSignalLevel()));
                    displayItems.add(new DisplayCheckItem(this.mContext, KEY_HAS_SIGNAL, R.string.sim_has_signal_title, "", new NormalCheckResult().setResultLabel(new StringWrapper.Builder(this.mContext, R.string.sim_has_signal_result_yes).build())));
                    builder = new StringWrapper.Builder(this.mContext, R.array.sim_signal_strength_levels);
                    // The strength label is an entry of a string array picked by level minus one,
                    // so level 4 selects entry 3.
                    builder.addIntParam(getSignalStrengthIndex(simInfo.getSignalLevel()));
                    displayItems.add(new DisplayCheckItem(this.mContext, KEY_SIGNAL_LEVEL, R.string.sim_signal_strength, "", new NormalCheckResult().setResultLabel(builder.build())));
                } else {
                    signalBuilder.append(0);
                    displayItems.add(new DisplayCheckItem(this.mContext, KEY_HAS_SIGNAL, R.string.sim_has_signal_title, "", new NormalCheckResult().setResultLabel(new StringWrapper.Builder(this.mContext, R.string.sim_has_signal_result_no).build())));
                }
            }
        } else {
            // Slots that are not inserted are skipped entirely, so with slot 0 empty and slot 1 at
            // level 2 the log value is just 2 and the items use the item_sim2 keys with title
            // parameter 2.
            int index = 0;
            while (index < count) {
                simInfo = simInfoList.get(index);
                if (simInfo.isInserted()) {
                    if (simInfo.hasService()) {
                        signalBuilder.append(simInfo.getSignalLevel()).append(",");
                        displayItems.add(new DisplayCheckItem(this.mContext, obtainSimKey(KEY_HAS_SIGNAL, index), R.string.sim_has_signal_title, String.valueOf(index + 1), new NormalCheckResult().setResultLabel(new StringWrapper.Builder(this.mContext, R.string.sim_has_signal_result_yes).build())));
                        StringWrapper.Builder signalStrengthBuilder = new StringWrapper.Builder(this.mContext, R.array.sim_signal_strength_levels);
                        signalStrengthBuilder.addIntParam(getSignalStrengthIndex(simInfo.getSignalLevel()));
                        displayItems.add(new DisplayCheckItem(this.mContext, obtainSimKey(KEY_SIGNAL_LEVEL, index), R.string.sim_signal_strength, String.valueOf(index + 1), new NormalCheckResult().setResultLabel(signalStrengthBuilder.build())));
                    } else {
                        signalBuilder.append(0).append(",");
                        displayItems.add(new DisplayCheckItem(this.mContext, obtainSimKey(KEY_HAS_SIGNAL, index), R.string.sim_has_signal_title, String.valueOf(index + 1), new NormalCheckResult().setResultLabel(new StringWrapper.Builder(this.mContext, R.string.sim_has_signal_result_no).build())));
                    }
                }
                index++;
            }
        }
        // Every multi-slot entry ends with a comma, which is cut off here: a slot at level 3 and a
        // slot without service build 3,0, which is stored as 3,0.
        if (signalBuilder.length() > 0) {
            String signal = signalBuilder.toString();
            if (signal.endsWith(",")) {
                signal = signal.substring(0, signal.length() - 1);
            }
            if (!TextUtils.isEmpty(signal)) {
                logMap.put(DCS_KEY_SIM_SIGNAL, signal);
            }
        }
        return displayItems;
    }

    /**
     * Turns a 1-based level into a 0-based array position: 1 becomes 0.
     */
    private int getSignalStrengthIndex(int level) {
        return level - 1;
    }

    /**
     * Slot 0 keeps the base key; later slots get their number after the first item_sim, so index 1
     * turns item_sim_has_signal into item_sim2_has_signal.
     */
    private String obtainSimKey(String itemKey, int index) {
        if (index <= 0) {
            return itemKey;
        }
        return itemKey.replaceFirst(SUB_KEY, SUB_KEY + (index + 1));
    }
}
