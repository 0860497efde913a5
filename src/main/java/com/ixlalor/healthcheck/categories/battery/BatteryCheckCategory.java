/*
 * Builds the battery check category: it starts with a single plug-type check item and, when
 * onCheckResult receives an AC, USB or wireless plug type, appends a current item for that plug
 * type and a voltage item.
 */
package com.ixlalor.healthcheck.categories.battery;

import android.content.Context;
import android.os.BatteryManager;

import com.ixlalor.healthcheck.checkcategory.CheckCategory;

/**
 * Battery check category.
 *
 */
public class BatteryCheckCategory extends CheckCategory implements
        BatteryPlugTypeCheckItem.OnCheckResultListener {

    public BatteryCheckCategory(Context context, String key) {
        super(context, key);
    }

    protected void initCheckItemList(Context context) {
        addCheckItem(new BatteryPlugTypeCheckItem(context, this));
    }

    @Override
    public void onCheckResult(int result) {
        // Any other result, such as an unplugged cable, adds nothing, so only the plug-type item
        // stays in the list.
        if (result == BatteryManager.BATTERY_PLUGGED_AC||result == BatteryManager.BATTERY_PLUGGED_USB|| result == BatteryManager.BATTERY_PLUGGED_WIRELESS){
            addCheckItem(new BatteryCurrentCheckItem(mContext, result));
            addCheckItem(new BatteryVoltageCheckItem(mContext));
        }

    }
}
