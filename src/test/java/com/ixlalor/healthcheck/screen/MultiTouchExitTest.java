/*
 * Checks that pressing back in the multi-touch item ends the whole check, not just that item. The
 * test opens the hardware check on the screen category, waits for the multi-touch view and starts
 * its activity through ScreenTestSupport, then presses back. It hands the result to the check
 * screen and expects that screen to be finishing and CheckService to be stopped.
 */
package com.ixlalor.healthcheck.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.categories.screen.MultiTouchCustomView;
import com.ixlalor.healthcheck.service.CheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchExitTest {

    @Test
    public void backFromTheMultiTouchCheckEndsTheCheck() throws Exception {
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_screen").start();
        ActivityController<? extends Activity> touch = ScreenTestSupport.start(flow, MultiTouchCustomView.class);
        touch.get().onBackPressed();
        // finished asserts that the item activity is finishing, destroys it and delivers its
        // result. Because the check screen is then finishing, finished does not resume it.
        ScreenTestSupport.finished(flow, touch);
        assertTrue(flow.check.isFinishing());
        // Robolectric records stop requests instead of stopping services. getNextStoppedService
        // takes the next recorded request off that list, so this passes only if CheckService's
        // stop is the first one recorded in this test.
        assertEquals(CheckService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }
}
