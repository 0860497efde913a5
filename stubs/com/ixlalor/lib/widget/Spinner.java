/*
 * Stand-in for the vendor UI library's Spinner (com.ixlalor.lib.widget), which can't be had.
 * It is android.widget.Spinner, usable as a layout tag.
 */
package com.ixlalor.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Spinner extends android.widget.Spinner {

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
