package com.ixlalor.healthcheck.categories.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.view.check.BaseCustomView;

/**
 * The instruction of a screen check; CompleteCheckFragment2 shows the start button below it.
 */
public abstract class ScreenCustomView extends BaseCustomView {

    protected ScreenCustomView(Context context) {
        super(context);
    }

    /** The instruction's text; called from the constructor, so it returns a constant. */
    protected abstract int getRemindId();

    @Override
    protected View initCustomView(View parent) {
        // The layout's root must be a TextView or this cast fails. The root is passed only for
        // layout params.
        TextView remind = (TextView) LayoutInflater.from(mContext)
                .inflate(R.layout.manu_custom_screen_view, this, false);
        // setText(int) resolves a string resource, so getRemindId must return a string id.
        remind.setText(getRemindId());
        return remind;
    }
}
