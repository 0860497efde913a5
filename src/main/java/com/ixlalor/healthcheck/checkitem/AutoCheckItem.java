/*
 * Base for automatic check items: reports AUTO_CHECK as the type; subclasses supply everything
 * else.
 */
package com.ixlalor.healthcheck.checkitem;

import android.content.Context;

public abstract class AutoCheckItem extends CheckItem {

    public AutoCheckItem(Context context) {
        super(context);
    }

    @Override
    public int getCheckType() {
        return AUTO_CHECK;
    }
}
