/*
 * Multi-touch screen item: it supplies only its key, title and instruction view to
 * ScreenCheckItem.
 */
package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;

import com.ixlalor.healthcheck.R;

/**
 * Manual multi-touch check, in MultiTouchCheckActivity.
 */
public class MultiTouchCheckItem extends ScreenCheckItem {

    public MultiTouchCheckItem(Context context) {
        super(context, "item_multi_touch", R.string.cat_multi_touch_label, MultiTouchCustomView.class);
    }
}
