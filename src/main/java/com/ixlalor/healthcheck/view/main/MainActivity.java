/*
 * Launcher activity that places a MainFragment in the window's content area when it is first
 * created.
 */
package com.ixlalor.healthcheck.view.main;

import android.os.Bundle;

import com.ixlalor.healthcheck.view.BaseActivity;

/**
 * The launcher activity: hosts the main screen's fragment.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped after recreation, since the fragment manager restores the earlier fragment and a
        // new replace would throw it and its state away.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainFragment()).commit();
        }
    }
}
