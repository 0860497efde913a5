/*
 * Holds the button of a contact row so DataAdapter can reuse it when recycling views.
 */
package com.ixlalor.healthcheck.contact;

import android.widget.Button;

public class ViewHolder {
    Button btn;
}
