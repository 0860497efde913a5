/*
 * Concrete category with no built-in items, filled only through addCheckItem or addCheckItems, as
 * CheckCategoryBuilder.build does.
 */
package com.ixlalor.healthcheck.checkcategory;

import android.content.Context;

public class CommonCheckCategory extends CheckCategory {

    public CommonCheckCategory(Context context, String key) {
        super(context, key);
    }

    @Override
    protected void initCheckItemList(Context context) {

    }
}
