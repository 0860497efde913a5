/*
 * Drives a software scan straight through CheckCategoryManager. It loads the factory for the check
 * type, inits the chosen categories, marks data init finished, registers a finish listener and
 * starts. Then waitFor moves the main looper on until the listener fires. Results are read back
 * from the app's provider through column(), whose rows come in check_id order. Each case then
 * checks the event row and the per-item data rows the run left.
 */
package com.ixlalor.healthcheck.engine;

import static com.ixlalor.healthcheck.engine.EngineTestSupport.column;
import static com.ixlalor.healthcheck.engine.EngineTestSupport.waitFor;
import static com.ixlalor.healthcheck.util.Constants.CHECK_DATA_URI;
import static com.ixlalor.healthcheck.util.Constants.CHECK_EVENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.CheckDataHolder;
import com.ixlalor.healthcheck.util.DataParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/** A software scan run through CheckCategoryManager and its CheckTask thread, as CheckService runs it. */
@RunWith(RobolectricTestRunner.class)
public class CheckEngineTest {

    @Before
    public void newProcess() {
        // No manager, holder or factory is left from an earlier case, as in a new process.
        TestSupport.setUpDevice();
    }

    @Test
    public void finishedCheckLeavesItsEventRowAndOneDataRowPerItem() {
        Context app = RuntimeEnvironment.getApplication();
        // The category screen loads the factory for its check type first.
        CheckCategoryFactory.getSingelInstance(app, "software");
        CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(app);
        // The listener sets this and waitFor's polling loop reads it. The atomic keeps the write
        // visible whichever thread calls the listener.
        AtomicBoolean finished = new AtomicBoolean();
        // CheckService's LoadCheckCategoriesTask, then its onPostExecute.
        manager.initCheckCategories(Arrays.asList("cat_wifi", "cat_unlock"));
        // The flag value is stored as given in mark_cat_flag and read back as "3" below.
        manager.setMarkedFlag(3);
        manager.onCheckDataInitFinished();
        manager.registCheckFinishListener(() -> finished.set(true));
        manager.startCheck();

        // Each pass idles the main looper for 100 ms of clock, with a real-time limit of 120 s.
        waitFor(finished::get);

        String id = String.valueOf(manager.getCheckId());
        // The selection check_state=2 picks finished event rows. Exactly one must exist, and it
        // must carry the manager's id.
        assertEquals(Arrays.asList(id), column(CHECK_EVENT_URI, "check_id", "check_state=2"));
        assertEquals(Arrays.asList("cat_wifi;cat_unlock"), column(CHECK_EVENT_URI, "mark_cat_keys", null));
        assertEquals(Arrays.asList("3"), column(CHECK_EVENT_URI, "mark_cat_flag", null));
        assertEquals(Arrays.asList("software"), column(CHECK_EVENT_URI, "check_type", null));
        // There are two data rows per category, in check_id order. The selection argument limits
        // them to this check's id.
        assertEquals(Arrays.asList("cat_wifi", "cat_wifi", "cat_unlock", "cat_unlock"),
                column(CHECK_DATA_URI, "category_key", "check_id = ?", id));
        // No diagnose file here, so every item passes.
        assertEquals(Arrays.asList("0", "0", "0", "0"),
                column(CHECK_DATA_URI, "result_type", null));
    }

    @Test
    public void softwareFactoryIsNotTheOneAnUntypedCallMadeFirst() {
        Context app = RuntimeEnvironment.getApplication();
        // An item's availability check asks for the factory before the category screen does.
        CheckCategoryFactory.getSingelInstance(app);
        // The untyped call above comes first. The typed call must still give a factory that holds
        // the software category cat_wifi.
        assertNotNull(CheckCategoryFactory.getSingelInstance(app, "software").getCheckCategory("cat_wifi"));
    }

    @Test
    public void failedSysAutoItemIsShownAsFailed() {
        Context app = RuntimeEnvironment.getApplication();
        // A Wi-Fi connection failure today, as the diagnose file would hold it.
        DataParser parser = DataParser.getInstance(app);
        // The same time string fills the record's time and its one-entry time list, paired with a
        // single "fail" entry.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        parser.mIssueRecord.put(DataParser.ISSUE_WIFI_CONN_FAIL, parser.new IssueRecord(
                DataParser.ISSUE_WIFI_CONN_FAIL, now, new ArrayList<>(Arrays.asList(now)),
                new ArrayList<>(Arrays.asList("fail")), 1, 1, 0));
        // The record lives in the shared parser instance, so the finally block removes it whatever
        // the outcome.
        try {
            CheckCategoryFactory.getSingelInstance(app, "software");
            CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(app);
            AtomicBoolean finished = new AtomicBoolean();
            manager.initCheckCategories(Arrays.asList("cat_wifi"));
            manager.onCheckDataInitFinished();
            manager.registCheckFinishListener(() -> finished.set(true));
            manager.startCheck();

            waitFor(finished::get);

            // Each row reads as "result_type result_label". The failed Wi-Fi item gives "3
            // Abnormal", and the category's other item still passes with "0 Checked".
            assertEquals(Arrays.asList("3 Abnormal", "0 Checked"),
                    column(CHECK_DATA_URI, "result_type || ' ' || result_label", null));
        } finally {
            parser.mIssueRecord.remove(DataParser.ISSUE_WIFI_CONN_FAIL);
        }
    }

    @Test
    public void clearedDataHolderIsNoLongerCalledByTheCheck() {
        Context app = RuntimeEnvironment.getApplication();
        CheckCategoryFactory.getSingelInstance(app, "software");
        CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(app);
        AtomicBoolean finished = new AtomicBoolean();
        manager.initCheckCategories(Arrays.asList("cat_wifi", "cat_unlock"));
        // The holder is cleared between init and onCheckDataInitFinished. The run must still
        // finish and write all four data rows.
        CheckDataHolder.getSingelInstance(app).clearCheckData();
        manager.onCheckDataInitFinished();
        manager.registCheckFinishListener(() -> finished.set(true));
        manager.startCheck();

        // The move to cat_unlock tells the category listeners.
        waitFor(finished::get);

        assertEquals(Arrays.asList("cat_wifi", "cat_wifi", "cat_unlock", "cat_unlock"),
                column(CHECK_DATA_URI, "category_key", null));
    }

    @Test
    public void finishListenerCanStartANewCheck() {
        Context app = RuntimeEnvironment.getApplication();
        CheckCategoryFactory.getSingelInstance(app, "software");
        CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(app);
        manager.initCheckCategories(Arrays.asList("cat_wifi"));
        manager.onCheckDataInitFinished();
        // The finish listener is startCheck itself, so the end of one run starts the next.
        manager.registCheckFinishListener(manager::startCheck);
        manager.startCheck();

        // Counting finished event rows instead of a flag: two rows means the first run finished
        // and the restarted one did too.
        waitFor(() -> column(CHECK_EVENT_URI, "check_id", "check_state=2").size() == 2);
    }
}
