/*
 * Builds the demo category from its class name with CheckCategoryBuilder and runs its check
 * directly on the CheckTask thread, with no screens involved. It waits for the mediator callback
 * and then checks the item count and that every item ended up Normal.
 */
package com.ixlalor.healthcheck.hardware;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryBuilder;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoCategoryTest {

    @Before
    public void setUp() {
    }

    @Test
    public void demoCategoryPassesAndAddsItsItems() {
        Application app = TestSupport.setUpDevice();
        CheckCategory demo = new CheckCategoryBuilder(app, "cat_demo")
                .build("categories.demo.CustomCheckCategory");
        // A one-slot array lets the mediator lambda set a flag that the polling below can read.
        boolean[] done = new boolean[1];
        demo.setMediator(() -> done[0] = true);
        // The task thread has to be running before check() hands it work; it is quit only after
        // the mediator has fired.
        CheckTask.getSingelInstance().start();
        demo.check();
        CheckFlow.runUntil(() -> done[0], 30_000);
        CheckTask.getSingelInstance().quit();
        // Two items, the inline one, and the four that the inline one adds.
        assertEquals(7, demo.getCheckItemCount());
        // Every item must be Normal, and the item key is the failure message so a failing item can
        // be identified.
        for (CheckItem item : demo.getCheckItemList()) {
            assertEquals(item.getKey(), "Normal", item.getCheckResult().getResultLabel());
        }
    }
}
