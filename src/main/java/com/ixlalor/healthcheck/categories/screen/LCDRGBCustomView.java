/*
 * Red, green and blue instruction: it supplies only the text resource that ScreenCustomView shows.
 */
package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;

import com.ixlalor.healthcheck.R;

/**
 * Instruction of the screen colour check.
 */
public class LCDRGBCustomView extends ScreenCustomView {

    public LCDRGBCustomView(Context context) {
        super(context);
    }

    @Override
    protected int getRemindId() {
        return R.string.lcd_rgb_check_remind;
    }
}
