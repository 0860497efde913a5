/*
 * Grey scale screen item: it supplies only its key, title and instruction view, and
 * ScreenCheckItem does the rest, including the result labels.
 */
package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;

import com.ixlalor.healthcheck.R;

/**
 * Manual screen grey scale check, in LCDCheckActivity.
 */
public class LCDGrayScaleCheckItem extends ScreenCheckItem {

    public LCDGrayScaleCheckItem(Context context) {
        super(context, "item_lcd_gray_scale", R.string.cat_lcd_gray_scale_label, LCDGrayScaleCustomView.class);
    }
}
