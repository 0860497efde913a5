/*
 * Base activity that fixes the screen to portrait and, on platforms newer than KitKat, lets the
 * window draw system bar backgrounds and sets the action bar title from the launching intent. The
 * home/up button closes the activity instead of navigating to a parent screen. One optional
 * listener is told when the activity is destroyed, after the framework's own teardown has run.
 */
package com.ixlalor.healthcheck.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.ixlalor.healthcheck.util.NavigateUtils;

/**
 * Base activity for the application. Locks the orientation to portrait, lets the window
 * draw the system bar backgrounds and sets up the action bar title.
 */
public class BaseActivity extends Activity {

    /**
     * Holds at most one listener; the setter replaces any earlier one, and null turns the callback
     * off.
     */
    private ActivityDestoryListener mActivityDestoryListener;
    public static final int SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT = 0X00000010;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // KitKat and older return here, so those devices get neither the system bar flag nor the
        // action bar title.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return;
        }
        getWindow().getDecorView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        initActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs only after super.onDestroy(), and only if a listener was set.
        if (mActivityDestoryListener != null) {
          mActivityDestoryListener.onActivityDestory();
        }
    }

    public interface ActivityDestoryListener {
        public void onActivityDestory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The home/up button is handled as a plain close of this screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setActivityDestoryListener(ActivityDestoryListener activityDestoryListener) {
        mActivityDestoryListener = activityDestoryListener;
    }

    private void initActionBar() {
        // The theme may give no action bar, in which case no title is set.
        if (getActionBar() != null) {
            NavigateUtils.setNavigateTitle(this, getActionBar(), getIntent());
        }
    }
}
