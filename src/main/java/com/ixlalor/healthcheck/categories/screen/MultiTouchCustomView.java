/*
 * Multi-touch instruction: it supplies only the text resource that ScreenCustomView sets on its
 * inflated text view.
 */
package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;

import com.ixlalor.healthcheck.R;

/**
 * Instruction of the multi-touch check.
 */
public class MultiTouchCustomView extends ScreenCustomView {

    public MultiTouchCustomView(Context context) {
        super(context);
    }

    @Override
    protected int getRemindId() {
        return R.string.multi_touch_check_remind;
    }
}
