/*
 * Stand-in for the vendor UI library's OPPreference (com.ixlalor.lib.widget.preference), which can't
 * be had. It is a library Preference (an android.preference.Preference) with the default layout.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.ixlalor.lib.preference.Preference;

public class OPPreference extends Preference {

    public OPPreference(Context context) {
        super(context);
    }

    public OPPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
