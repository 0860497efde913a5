/*
 * Stand-in for the vendor UI library's PreferenceFragment (com.ixlalor.lib.preference), which can't
 * be had. It is android.preference.PreferenceFragment: the preference screen, XML preferences,
 * findPreference and the list (the layout's @android:id/list ListView) all come from it.
 */
package com.ixlalor.lib.preference;

public abstract class PreferenceFragment extends android.preference.PreferenceFragment {
}
