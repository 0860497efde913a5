/*
 * Runs a failing hardware check and a clean software check through CheckCategoryManager, then
 * opens the history list from the main screen. It checks the order of the rows and their labels,
 * that clicking a row opens its result, that sliding a row open and deleting it removes only that
 * check's rows, and that the empty history starts a new check. Robolectric does not launch
 * activities on its own, so each started intent is read back and built by hand. A touch drag
 * drives the row slide.
 */
package com.ixlalor.healthcheck.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.support.widget.ColorSlideView;
import com.ixlalor.healthcheck.util.Constants;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;
import com.ixlalor.healthcheck.view.result.ResultActivity;
import com.ixlalor.healthcheck.view.result.ResultListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheckHistoryTest {

    @Test
    public void historyListsOpensDeletesAndStartsACheck() throws Exception {
        Application app = TestSupport.setUpDevice();
        // The compass is there but gives no readings.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        Activity main = TestSupport.launch();
        // A hardware check whose sensors are missing (error), then a clean software scan.
        int older = runCheck(app, "hardware", "cat_sensor");
        int newer = runCheck(app, "software", "cat_wifi");

        main.findViewById(R.id.action_check_history).performClick();
        Activity history = startNext(ResultListActivity.class);
        ListView list = history.findViewById(R.id.result_list);
        // The list is filled by a background task (its first date format loads ICU: slow here).
        CheckFlow.runUntil(() -> list.getChildCount() > 0 || sleep(), 60_000);
        // The newest check comes first, so row 0 is the software scan and row 1 the failed
        // hardware check.
        assertEquals(2, list.getChildCount());
        assertTrue(title(list, 0).endsWith(" " + app.getString(R.string.software_scan_title)));
        assertEquals(app.getString(R.string.result_list_normal_label), label(list, 0));
        assertTrue(title(list, 1).endsWith(" " + app.getString(R.string.hardware_scan_title)));
        assertEquals(app.getString(R.string.result_list_error_label), label(list, 1));

        // Clicking row 1 starts ResultActivity with the older check's id; -1 would mean the extra
        // is missing.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(older, open.getIntExtra("check_id", -1));

        ColorSlideView row = (ColorSlideView) list.getChildAt(0);
        // A full slide scrolls the row exactly by the delete button's width.
        slideOpen(row);
        assertEquals(row.findViewById(R.id.color_slide_delete).getWidth(), row.getSlideViewScrollX());
        row.findViewById(R.id.color_slide_delete).performClick();
        TestSupport.settle();
        // Deleting removes the newer check's event and data rows but keeps the older check's data.
        assertEquals(0, rows(app, Constants.CHECK_EVENT_URI, newer));
        assertEquals(0, rows(app, Constants.CHECK_DATA_URI, newer));
        assertTrue(rows(app, Constants.CHECK_DATA_URI, older) > 0);
        assertEquals(1, list.getChildCount());

        // Deleting the last one leaves the empty history, whose button starts a check.
        row = (ColorSlideView) list.getChildAt(0);
        slideOpen(row);
        row.findViewById(R.id.color_slide_delete).performClick();
        TestSupport.settle();
        assertEquals(0, rows(app, Constants.CHECK_EVENT_URI, older));
        assertEquals(View.VISIBLE, history.findViewById(R.id.no_data_view).getVisibility());
        // The empty-history button starts the check screen, and its marked keys include both a
        // software and a hardware category.
        history.findViewById(R.id.no_data_to_start_check).performClick();
        Intent check = startedIntent();
        assertEquals(CompleteCheckActivity.class.getName(), check.getComponent().getClassName());
        assertTrue(check.getStringArrayListExtra("mark_cat_keys").containsAll(
                Arrays.asList("cat_stability", "cat_sensor")));
    }

    /** Runs one check to its end the way CompleteCheckActivity and CheckService drive the manager. */
    private static int runCheck(Application app, String type, String... keys)
            throws InterruptedException {
        // The steps follow the order the check screens use: reset, build the factory for the type,
        // init the categories, set the marked flag (1 for software, 2 for hardware), signal
        // data-init done, then start.
        CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(app);
        manager.reset();
        CheckCategoryFactory.getSingelInstance(app, type);
        manager.initCheckCategories(Arrays.asList(keys));
        manager.setMarkedFlag(type.equals("software") ? 1 : 2);
        manager.onCheckDataInitFinished();
        Thread[] checkThread = new Thread[1];
        // The finish listener records the thread it runs on, which is the check's thread.
        manager.registCheckFinishListener(() -> checkThread[0] = Thread.currentThread());
        manager.startCheck();
        CheckFlow.runUntil(() -> checkThread[0] != null, 60_000);
        // The check's thread quits after its listeners; the next check starts a new one.
        checkThread[0].join(10_000);
        return manager.getCheckId();
    }

    /**
     * Reads the intent recorded by the last click, asserts its target, and builds, shows and
     * settles that activity.
     */
    private static Activity startNext(Class<? extends Activity> expected) throws Exception {
        Intent intent = startedIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent)
                .setup().visible().get();
        TestSupport.settle();
        return activity;
    }

    /**
     * Settling first lets any queued startActivity call be recorded before it is read.
     */
    private static Intent startedIntent() {
        TestSupport.settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A horizontal drag to the left across the row, as a finger does, then lets the slide run. */
    private static void slideOpen(ColorSlideView row) {
        // The drag starts 10 px inside the right edge, halfway down the row, in the list's
        // coordinates.
        int y = row.getHeight() / 2;
        int x = row.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        ListView list = (ListView) row.getParent();
        float top = row.getTop() + y;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, top, 0));
        // Ten moves of 40 px, 10 ms apart, carry the finger 400 px left, and the up event at x -
        // 400 after 120 ms ends the drag there.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x - i * 40, top, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, top, 0));
        // The slide finishes in its Scroller, so the test waits up to 2 seconds for it before
        // settling.
        CheckFlow.runUntil(() -> row.getScroll().isFinished(), 2_000);
        TestSupport.settle();
    }

    /**
     * Always returns false after a 50 ms pause, and keeps the interrupt flag if the sleep is cut
     * short.
     */
    private static boolean sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    private static String title(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.list_item_title)).getText().toString();
    }

    private static String label(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.list_item_result_label)).getText().toString();
    }

    /**
     * Counts the rows of the given table that belong to one check id; the null projection asks for
     * every column.
     */
    private static int rows(Application app, android.net.Uri uri, int checkId) {
        try (Cursor c = app.getContentResolver().query(uri, null, "check_id = ?",
                new String[] {Integer.toString(checkId)}, null)) {
            return c.getCount();
        }
    }
}
