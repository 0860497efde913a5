/*
 * The row's view is a bare View whose background is the theme's list divider drawable. Its minimum
 * height is one dp, rounded to pixels and at least one pixel. It is neither selectable nor
 * persisted, so it takes no clicks and writes no value.
 */
package com.ixlalor.healthcheck.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.lib.preference.Preference;

/**
 * A divider line between preference rows. It cannot be selected and shows no title or summary.
 */
public class OPPreferenceDivider extends Preference {

    public OPPreferenceDivider(Context context) {
        super(context);
        setSelectable(false);
        setPersistent(false);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View divider = new View(getContext());
        // Reads the theme's listDivider drawable; the TypedArray is recycled right after use.
        TypedArray a = getContext().obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        divider.setBackground(a.getDrawable(0));
        a.recycle();
        // For example, a density of 2.75 rounds to 3 px, and 0.75 rounds to 1.
        divider.setMinimumHeight(Math.max(1, Math.round(getContext().getResources().getDisplayMetrics().density)));
        return divider;
    }
}
