/*
 * Stand-in for the vendor UI library's Preference (com.ixlalor.lib.preference), which can't be had.
 * It is an android.preference.Preference whose change listener receives this library Preference.
 */
package com.ixlalor.lib.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends android.preference.Preference {

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public Preference(Context context) {
        super(context);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Framework callChangeListener calls reach the listener with this Preference. */
    public void setOnPreferenceChangeListener(final OnPreferenceChangeListener listener) {
        super.setOnPreferenceChangeListener(listener == null ? null
                : new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.preference.Preference preference,
                            Object newValue) {
                        return listener.onPreferenceChange(Preference.this, newValue);
                    }
                });
    }
}
