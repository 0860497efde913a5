package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;

import com.ixlalor.healthcheck.R;

/**
 * Manual screen colour check: red, green and blue, in LCDCheckActivity.
 */
public class LCDRGBCheckItem extends ScreenCheckItem {

    public LCDRGBCheckItem(Context context) {
        // Hands its key, title and instruction view to ScreenCheckItem, which returns them
        // unchanged.
        super(context, "item_lcd_rgb", R.string.cat_lcd_rgb_label, LCDRGBCustomView.class);
    }
}
