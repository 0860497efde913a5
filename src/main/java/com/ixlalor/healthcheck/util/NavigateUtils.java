/*
 * Sets up action bar up-navigation and titles, and looks up an activity's manifest label resource.
 * The intent-based title is resolved in order: a "type" extra of software or hardware selects a
 * built-in scan title. Otherwise an int string-resource id in the NAVIGATE_UP_TITLE_TEXT extra is
 * looked up, either in this app or in the package named by NAVIGATE_UP_PACKAGE. When no title is
 * found, the up button is turned off again.
 */
package com.ixlalor.healthcheck.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixlalor.healthcheck.R;

public class NavigateUtils {
    private static final String TAG = "NavigateUtils";

    public static final String NAVIGATE_UP_PACKAGE = "navigate_parent_package";
    public static final String NAVIGATE_UP_TITLE_TEXT = "navigate_title_text";
    public static final String NAVIGATE_UP_TITLE_ID = "navigate_title_id";

    /**
     * Returns -1 when the package manager cannot find the activity; ActivityInfo.labelRes is 0
     * when the manifest gives no label resource.
     */
    public static int getLabelRes(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        ActivityInfo info = null;
        try {
            info = packageManager.getActivityInfo(
                    activity.getComponentName(), 0 /* no flags */);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (info != null) ? info.labelRes : -1;
    }

    public static void setNavigateTitle(Context context, ActionBar actionBar, Intent intent) {
        if (intent == null || actionBar == null) {
            ColorLog.i(TAG, "intent or action bar is null");
            return;
        }
        // Up is enabled before the title is known; the else branch below turns it off again if
        // nothing resolves.
        actionBar.setDisplayHomeAsUpEnabled(true);
        String contentDescripton = null;
        String checkType = intent.getStringExtra("type");
        if ("software".equals(checkType)) {
            contentDescripton = context.getResources().getString(R.string.software_scan_title);
        }
        if ("hardware".equals(checkType)) {
            contentDescripton = context.getResources().getString(R.string.hardware_scan_title);
        }
        // The id-based lookup runs only when the "type" extra matched neither known value.
        if (TextUtils.isEmpty(contentDescripton)) {
            contentDescripton = getContentDescriptonById(context, intent);
        }
        if (!TextUtils.isEmpty(contentDescripton)) {
            actionBar.setTitle(contentDescripton);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public static void setNavigateTitle(Context context, ActionBar actionBar, int resId) {
        if (actionBar == null) {
            ColorLog.i(TAG, "action bar is null");
            return;
        }
        // A resId of 0 means no title, and the up button is turned off.
        if (resId != 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String contentDescripton = context.getResources().getString(resId);
            if (!TextUtils.isEmpty(contentDescripton)) {
            }
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public static void setNavigateTitle(ActionBar actionBar, String contentDescripton) {
        if (actionBar == null) {
            ColorLog.i(TAG, "action bar is null");
            return;
        }

        // Only a non-empty text turns the up button on.
        if (!TextUtils.isEmpty(contentDescripton)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Example: id 0 gives null; a nonzero id with no package extra, or with this app's own
     * package, is read from local resources. Any other package goes through createPackageContext.
     * Any exception, such as an unknown package or a missing resource, is printed, and the method
     * falls through to null.
     */
    private static String getContentDescriptonById(Context context, Intent intent) {
        if (context == null || intent == null) {
            return null;
        }
        // getIntExtra returns 0 when the extra is absent, which counts as no title.
        int id = intent.getIntExtra(NAVIGATE_UP_TITLE_TEXT, 0);
        ColorLog.d(TAG, "getContentDescriptonById: id = " + id);
        if (id != 0) {
            try {
                String packageName = intent.getStringExtra(NAVIGATE_UP_PACKAGE);
                if (TextUtils.isEmpty(packageName) || packageName.equals(context.getPackageName())) {
                    return context.getResources().getString(id);
                } else {
                    Context parentContext = context.createPackageContext(packageName, 0);
                    if (parentContext != null) {
                        return parentContext.getResources().getString(id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


}
