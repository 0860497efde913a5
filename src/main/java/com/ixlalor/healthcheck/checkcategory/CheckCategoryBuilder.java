/*
 * Collects check items, given either directly or by class name and created by reflection, and
 * wraps them in a category. Short class names are completed with the app's package, and a named
 * class needs a public constructor taking only a Context. Failures are logged and skipped, so the
 * chained calls keep going. build() puts the items into a CommonCheckCategory, while build(String)
 * creates the named category reflectively and appends the items after whatever its own
 * initialisation added.
 */
package com.ixlalor.healthcheck.checkcategory;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.util.ColorLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class CheckCategoryBuilder {

    private static final String TAG = "CheckCategoryBuilder";

    private Context mContext;
    private String mKey;

    private ArrayList<CheckItem> mCheckItemList = new ArrayList<CheckItem>();

    public CheckCategoryBuilder(Context context, String key) {
        mContext = context;
        mKey = key;
    }

    public CheckCategoryBuilder addCheckItem(CheckItem checkItem) {
        // Stored as given, even null; the category's addCheckItems later drops null and
        // unavailable items.
        mCheckItemList.add(checkItem);
        return this;
    }

    public CheckCategoryBuilder addCheckItem(String className) {
        if (TextUtils.isEmpty(className)) {
            ColorLog.e(TAG, "item className is null!!");
            return this;
        }
        CheckItem checkItem = null;

        // Short names are made full: ".wifi.X" becomes "com.ixlalor.healthcheck.wifi.X" and
        // "wifi.X" gets the dot added.
        if (!className.contains("com.ixlalor.healthcheck")) {
            if (className.startsWith(".")) {
                className = "com.ixlalor.healthcheck".concat(className);
            } else {
                className = "com.ixlalor.healthcheck.".concat(className);
            }
        }
        try {
            Class<?> checkItemClass = Class.forName(className);
            Class<?>[] types = new Class<?>[] {Context.class};
            Constructor<?> construct = checkItemClass.getConstructor(types);
            Object[] args = new Object[] {mContext};
            // A Looper is prepared for the calling thread only if it has none, since
            // Looper.prepare throws when one already exists; the new instance is then built on
            // this thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            checkItem = (CheckItem) construct.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
            ColorLog.e(TAG, "item: " + className + " e=" + e.toString());
        }
        if (checkItem != null) {
            mCheckItemList.add(checkItem);
        } else {
            ColorLog.e(TAG, "item is null, not add");
        }
        return this;
    }

    public CheckCategory build() {
        // An empty builder still yields a category; it just has no items.
        CheckCategory category = new CommonCheckCategory(mContext, mKey);

        category.addCheckItems(mCheckItemList);
        return category;
    }

    /**
     * The named class needs a public constructor taking (Context, String). On an empty name or any
     * reflection failure this returns null and the collected items are not used.
     */
    public CheckCategory build(String className) {
        CheckCategory category = null;
        if (TextUtils.isEmpty(className)) {
            ColorLog.e(TAG, "category className is null!!");
            return category;
        }

        // Names are completed the same way as item names: ".a.B" becomes
        // "com.ixlalor.healthcheck.a.B" and "a.B" gets the dot added. A name that already contains
        // the package anywhere is left as it is.
        if (!className.contains("com.ixlalor.healthcheck")) {
            if (className.startsWith(".")) {
                className = "com.ixlalor.healthcheck".concat(className);
            } else {
                className = "com.ixlalor.healthcheck.".concat(className);
            }
        }
        try {
            Class<?> categoryClass = Class.forName(className);
            Class<?>[] types = new Class<?>[] {Context.class, String.class};
            Constructor<?> construct = categoryClass.getConstructor(types);
            Object[] args = new Object[] {mContext, mKey};
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            category = (CheckCategory) construct.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
            ColorLog.e(TAG, "category: " + className + " e=" + e.toString());
        }
        if (category != null) {
            category.addCheckItems(mCheckItemList);
        }
        return category;
    }
}
