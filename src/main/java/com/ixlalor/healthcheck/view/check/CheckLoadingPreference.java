/*
 * Preference row that shows either a loading indicator or a result text. setLoadedText stores the
 * text and style and, if the views are set, shows the text in the colour for that style and hides
 * the indicator; reset clears the stored values and switches back to the indicator. The view
 * fields are never assigned in the code shown, so while they are null both methods only update the
 * stored text and style.
 */
package com.ixlalor.healthcheck.view.check;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;

public class CheckLoadingPreference extends Preference {

    /**
     * Package-private view references; every use is null-checked because they are null until
     * assigned.
     */
    TextView mLoadingTextView;
    View mLoadingProgressView;
    View mDivider;
    String mLoadedText;
    int mLoadedTextStyle;
    Context mContext;

    /**
     * Only ERROR and REPAIR get their own colour; NORMAL, SKIP and any unknown value use the
     * default label colour.
     */
    public static final int STYLE_LOADING_TEXT_NORMAL = 0;
    public static final int STYLE_LOADING_TEXT_SKIP = 1;
    public static final int STYLE_LOADING_TEXT_REPAIR = 2;
    public static final int STYLE_LOADING_TEXT_ERROR = 3;

    public CheckLoadingPreference(Context context) {
        this(context, null);
    }

    public CheckLoadingPreference(Context context, AttributeSet attrs) {
        // Uses a theme attribute as the default style, so the theme can restyle every instance of
        // this preference.
        this(context, attrs, R.attr.checkLoadingPreferenceStyle);
    }

    public CheckLoadingPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Attrs and styles go to the preference; no views are bound here, so the view fields stay null
     * until assigned elsewhere.
     */
    public CheckLoadingPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    public void setLoadedText(String text, int style) {
        mLoadedText = text;
        mLoadedTextStyle = style;
        // Each view is checked separately, so the stored text still changes when only one view, or
        // neither, is present.
        if (mLoadingTextView != null) {
            mLoadingTextView.setText(mLoadedText);
            setLoadTextStyle(mLoadingTextView, style);
            mLoadingTextView.setVisibility(View.VISIBLE);
        }
        if (mLoadingProgressView != null) {
            mLoadingProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes setLoadedText: the text becomes null, the style returns to NORMAL, the indicator is
     * shown and the text is hidden.
     */
    public void reset() {
        mLoadedText = null;
        mLoadedTextStyle = STYLE_LOADING_TEXT_NORMAL;
        if (mLoadingProgressView != null) {
            mLoadingProgressView.setVisibility(View.VISIBLE);
        }
        if (mLoadingTextView != null) {
            mLoadingTextView.setVisibility(View.GONE);
        }
    }

    private void setLoadTextStyle(TextView textView, int style) {
        // getColor(int, Theme) needs API 23 or newer; passing a null theme resolves the plain
        // colour resource.
        if (style == STYLE_LOADING_TEXT_ERROR) {
            Resources resources = mContext.getResources();
            textView.setTextColor(resources.getColor(R.color.color_error, null));
        } else if (style == STYLE_LOADING_TEXT_REPAIR) {
            Resources resources = mContext.getResources();
            textView.setTextColor(resources.getColor(R.color.color_repair, null));
        } else {
            Resources resources = mContext.getResources();
            textView.setTextColor(resources.getColor(R.color.result_label_small_text_color, null));
        }
    }

}
