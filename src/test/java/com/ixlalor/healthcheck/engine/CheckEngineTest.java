package com.ixlalor.healthcheck.engine;

import static com.ixlalor.healthcheck.engine.EngineTestSupport.column;
import static com.ixlalor.healthcheck.engine.EngineTestSupport.waitFor;
import static com.ixlalor.healthcheck.util.Constants.CHECK_DATA_URI;
import static com.ixlalor.healthcheck.util.Constants.CHECK_EVENT_URI;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** A software scan run through CheckCategoryManager and its CheckTask thread, as CheckService runs it. */
@RunWith(RobolectricTestRunner.class)
public class CheckEngineTest {

    @Test
    public void finishedCheckLeavesItsEventRowAndOneDataRowPerItem() {
        Context app = RuntimeEnvironment.getApplication();
        // The category screen loads the factory for its check type first.
        CheckCategoryFactory.getSingelInstance(app, "software");
        CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(app);
        AtomicBoolean finished = new AtomicBoolean();
        // CheckService's LoadCheckCategoriesTask, then its onPostExecute.
        manager.initCheckCategories(Arrays.asList("cat_wifi", "cat_unlock"));
        manager.setMarkedFlag(3);
        manager.onCheckDataInitFinished();
        manager.registCheckFinishListener(() -> finished.set(true));
        manager.startCheck();

        waitFor(finished::get);

        String id = String.valueOf(manager.getCheckId());
        assertEquals(Arrays.asList(id), column(CHECK_EVENT_URI, "check_id", "check_state=2"));
        assertEquals(Arrays.asList("cat_wifi;cat_unlock"), column(CHECK_EVENT_URI, "mark_cat_keys", null));
        assertEquals(Arrays.asList("3"), column(CHECK_EVENT_URI, "mark_cat_flag", null));
        assertEquals(Arrays.asList("software"), column(CHECK_EVENT_URI, "check_type", null));
        assertEquals(Arrays.asList("cat_wifi", "cat_wifi", "cat_unlock", "cat_unlock"),
                column(CHECK_DATA_URI, "category_key", "check_id = ?", id));
        // No diagnose file here, so every item passes.
        assertEquals(Arrays.asList("0", "0", "0", "0"),
                column(CHECK_DATA_URI, "result_type", null));
    }
}
