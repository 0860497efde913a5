package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.view.check.BaseCustomView;

/**
 * Instruction of the screen colour check; CompleteCheckFragment2 shows the start button below it.
 */
public class LCDRGBCustomView extends BaseCustomView {

    public LCDRGBCustomView(Context context) {
        super(context);
    }

    @Override
    protected View initCustomView(View parent) {
        TextView remind = (TextView) LayoutInflater.from(mContext)
                .inflate(R.layout.manu_custom_screen_view, this, false);
        remind.setText(R.string.lcd_rgb_check_remind);
        return remind;
    }
}
