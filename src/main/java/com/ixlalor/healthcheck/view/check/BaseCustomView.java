/*
 * Base for compound views: the constructor inflates a shared frame layout into this
 * RelativeLayout, then asks the subclass for one content view and adds it to the frame's inner
 * container group. update() is an empty hook that subclasses override to show manual check data.
 */
package com.ixlalor.healthcheck.view.check;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixlalor.healthcheck.R;

public abstract class BaseCustomView extends RelativeLayout {

    protected Context mContext;
    protected ViewGroup mCustomViewGroup;

    public BaseCustomView(Context context) {
        this(context, null);
    }

    public BaseCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCustomView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public BaseCustomView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mContext = context;
        // Passing this as the root attaches the inflated frame directly to this layout.
        LayoutInflater.from(context).inflate(R.layout.base_custom_view, this);
        mCustomViewGroup = findViewById(R.id.custom_view_group);
        // This is called from the constructor, so subclass field initialisers have not run yet;
        // returning null leaves the container empty.
        View customView = initCustomView(this);
        if (customView != null) {
            mCustomViewGroup.addView(customView);
        }
    }

    protected abstract View initCustomView(View view);

    /**
     * Empty by default; subclasses override it to show the data.
     */
    public void update(ManuCheckData manuResultData) {
    }

}
