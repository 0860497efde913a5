/*
 * Base for manual check items: reports MANU_CHECK and returns false from onAutoCheckInBackground,
 * so canAutoCheckInBackground is false.
 */
package com.ixlalor.healthcheck.checkitem;

import android.content.Context;

public abstract class ManuCheckItem extends CheckItem {

    public ManuCheckItem(Context context) {
        super(context);
    }

    @Override
    protected boolean onAutoCheckInBackground() {
        return false;
    }

    @Override
    public int getCheckType() {
        return MANU_CHECK;
    }
}
