/*
 * Grey scale instruction: it supplies only the text resource, which ScreenCustomView sets on its
 * inflated text view.
 */
package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;

import com.ixlalor.healthcheck.R;

/**
 * Instruction of the grey scale check.
 */
public class LCDGrayScaleCustomView extends ScreenCustomView {

    public LCDGrayScaleCustomView(Context context) {
        super(context);
    }

    @Override
    protected int getRemindId() {
        return R.string.lcd_gray_scale_check_remind;
    }
}
