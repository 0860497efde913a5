/*
 * Stand-in for the vendor UI library's OPButton (com.ixlalor.lib.widget.button), which can't be had.
 * It is android.widget.Button, usable as a layout tag.
 */
package com.ixlalor.lib.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class OPButton extends Button {

    public OPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
