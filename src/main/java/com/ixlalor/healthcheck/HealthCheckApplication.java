/*
 * Registers one shared ActivityCache for the lifecycle callbacks of every activity in the app, so
 * other code can ask for the activity in front without holding a reference to it. The cache reacts
 * only to create, resume and destroy; every other callback is empty.
 */
package com.ixlalor.healthcheck;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * The application: keeps track of the activity in front through the activity lifecycle callbacks.
 */
public class HealthCheckApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(ActivityCache.getInstance());
    }

    /**
     * Holds the app's current activity: the last one created or resumed that is not yet destroyed.
     */
    public static class ActivityCache implements ActivityLifecycleCallbacks {
        private static final ActivityCache sInstance = new ActivityCache();
        /**
         * Weak, so the cache never keeps an activity alive; it starts empty, so getCurrentActivity
         * returns null before the first activity is created.
         */
        private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

        public static ActivityCache getInstance() {
            return sInstance;
        }

        public Activity getCurrentActivity() {
            return mCurrentActivity.get();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mCurrentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the tracked activity clears the cache. Example: A is created, then B is created
            // (current is B); destroying A leaves B, while destroying B leaves null until A is
            // resumed.
            if (mCurrentActivity.get() == activity) {
                mCurrentActivity.clear();
            }
        }
    }
}
