/*
 * Stand-in for the vendor UI library's PreferenceCategory (com.ixlalor.lib.preference), which can't
 * be had. It is android.preference.PreferenceCategory.
 */
package com.ixlalor.lib.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceCategory extends android.preference.PreferenceCategory {

    public PreferenceCategory(Context context) {
        super(context);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
