/*
 * Adds a manual item to the software scan's cat_unlock category, starts the check and marks the
 * app as in the background. It then expects a notification in place of the item starting. Building
 * the check screen from the notification's intent must start the waiting item and clear the
 * notification. Answering through the manager's current callback then lets the check finish, open
 * the result screen and leave one more data row.
 */
package com.ixlalor.healthcheck.engine;

import static com.ixlalor.healthcheck.engine.EngineTestSupport.column;
import static com.ixlalor.healthcheck.engine.EngineTestSupport.waitFor;
import static com.ixlalor.healthcheck.util.Constants.CHECK_DATA_URI;
import static com.ixlalor.healthcheck.util.Constants.CHECK_EVENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.ManuCheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;
import com.ixlalor.healthcheck.view.result.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

/** A manual item comes up while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class ManualCheckNotificationTest {

    /** A manual item that waits for the user's answer, put in through CheckCategory.addCheckItem. */
    static class WaitingItem extends ManuCheckItem {
        /**
         * onCheck writes this and the test's waitFor polls read it; volatile keeps the write
         * visible across threads.
         */
        volatile boolean started;

        WaitingItem(Context context) {
            super(context);
        }

        @Override
        public String getKey() {
            // The item has a key of its own, so it adds a row beside cat_unlock's own items.
            return "manual_item";
        }

        @Override
        public boolean isSupportByDevice() {
            return true;
        }

        @Override
        protected StringWrapper getTitleWrapper() {
            return null;
        }

        @Override
        protected void onCheck(ICheckResultCallback callback) {
            // This only records the call and sends no result. The check stays on this item until
            // the test answers.
            started = true;
        }

        @Override
        protected void onStopCheck() {
        }

        @Override
        protected CheckResult onCheckResult(int resultCode) {
            // Any result code gives a normal result.
            return new NormalCheckResult();
        }
    }

    @Test
    public void notificationBringsBackTheCheckScreenOnTheRunningCheck() {
        Application app = TestSupport.setUpDevice();
        CheckCategoryFactory.getSingelInstance(app, "software");
        CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(app);
        // With two categories, the manual item added to the second comes after cat_wifi's items.
        manager.initCheckCategories(Arrays.asList("cat_wifi", "cat_unlock"));
        WaitingItem manual = new WaitingItem(app);
        // The item is added after initCheckCategories, so the category exists, and before the
        // check starts.
        manager.getCheckCategory("cat_unlock").addCheckItem(manual);
        manager.onCheckDataInitFinished();
        manager.startCheck();
        // The user leaves the app (the check screen's onStop) before the manual item's turn.
        manager.setIsAppBackground(true);

        ShadowNotificationManager notifications =
                shadowOf(app.getSystemService(NotificationManager.class));
        // A single notification appears while the manual item has still not started.
        waitFor(() -> notifications.size() == 1);
        assertFalse(manual.started);
        Intent back = shadowOf(notifications.getAllNotifications().get(0).contentIntent)
                .getSavedIntent();
        // The notification's content intent leads to CompleteCheckActivity.
        assertEquals(CompleteCheckActivity.class.getName(), back.getComponent().getClassName());

        // The user taps it; the check screen is gone, so a new one reads has_started_service.
        Robolectric.buildActivity(CompleteCheckActivity.class, back).setup();
        // The new check screen must make the running check start the waiting item.
        waitFor(() -> manual.started);
        // The notification is gone once the item runs.
        assertEquals(0, notifications.size());

        // The check screen's answer button, then the check runs on to the result screen.
        manager.getCurrentItemResultCallback().onResultCallback(CheckItem.NORMAL);
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the array holds it for the
        // assertion.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ResultActivity.class.getName(), next[0].getComponent().getClassName());
        String id = String.valueOf(manager.getCheckId());
        assertEquals(Arrays.asList(id), column(CHECK_EVENT_URI, "check_id", "check_state=2"));
        // There are five rows: cat_wifi's two, cat_unlock's two and the manual item's.
        assertEquals(Arrays.asList("cat_wifi", "cat_wifi", "cat_unlock", "cat_unlock", "cat_unlock"),
                column(CHECK_DATA_URI, "category_key", "check_id = ?", id));
    }
}
