/*
 * Walks three items of the screen category on one check flow: multi-touch passes with a two-finger
 * touch, the RGB item is answered as failed after its three colours, and back on the grey-scale
 * item ends the check. For each item the test starts the activity from the check screen's start
 * button and acts on it. It then hands the result back through ScreenTestSupport.finished before
 * the next start, and assertResult waits for the item's stored result.
 */
package com.ixlalor.healthcheck.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.categories.screen.LCDCheckActivity;
import com.ixlalor.healthcheck.categories.screen.LCDGrayScaleCustomView;
import com.ixlalor.healthcheck.categories.screen.LCDRGBCustomView;
import com.ixlalor.healthcheck.categories.screen.MultiTouchCheckActivity;
import com.ixlalor.healthcheck.categories.screen.MultiTouchCustomView;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.service.CheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenCheckTest {

    @Test
    public void multiTouchPassesColoursAreAnsweredAndBackEndsTheCheck() throws Exception {
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_screen").start();

        // Multi-touch: two fingers at once pass the item.
        ActivityController<? extends Activity> touch = ScreenTestSupport.start(flow, MultiTouchCustomView.class);
        // start pressed the start button once the multi-touch view showed; this checks that the
        // activity the app then asked for is the multi-touch one.
        assertTrue(touch.get() instanceof MultiTouchCheckActivity);
        ScreenTestSupport.twoFingerTouch(touch.get().findViewById(R.id.multi_touch_view));
        ScreenTestSupport.finished(flow, touch);
        assertResult("cat_multi_touch", CheckResult.NORMAL);

        // Colours: red, green and blue, one tap each, then the user says they were wrong.
        ActivityController<? extends Activity> rgb = ScreenTestSupport.start(flow, LCDRGBCustomView.class);
        // The RGB and grey-scale items share LCDCheckActivity's check-type extra, 0 here and 1
        // below. The default of -1 makes a missing extra fail instead of reading as 0.
        assertEquals(0, rgb.get().getIntent().getIntExtra(LCDCheckActivity.EXTRA_CHECK_TYPE, -1));
        View colour = rgb.get().findViewById(R.id.lcd_check_color);
        // Each tap must move the colour view's background on to the next colour, so the colour is
        // checked before each tap. After the third tap, the answer panel must be showing.
        for (int expected : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            assertEquals(expected, ((ColorDrawable) colour.getBackground()).getColor());
            colour.performClick();
        }
        assertTrue(rgb.get().findViewById(R.id.lcd_check_answer_panel).isShown());
        // The fail button is what finishes the activity, and finished asserts that before passing
        // the result on, which is expected to be ERROR.
        rgb.get().findViewById(R.id.lcd_check_fail).performClick();
        ScreenTestSupport.finished(flow, rgb);
        assertResult("cat_lcd_rgb", CheckResult.ERROR);

        // Grey scale opens from white; back there ends the whole check.
        ActivityController<? extends Activity> grey = ScreenTestSupport.start(flow, LCDGrayScaleCustomView.class);
        assertEquals(1, grey.get().getIntent().getIntExtra(LCDCheckActivity.EXTRA_CHECK_TYPE, -1));
        assertEquals(Color.WHITE, ((ColorDrawable) grey.get().findViewById(R.id.lcd_check_color)
                .getBackground()).getColor());
        grey.get().onBackPressed();
        ScreenTestSupport.finished(flow, grey);
        // Back on this item finishes the check screen itself, so finished leaves it unresumed and
        // the check service is expected to be stopped.
        assertTrue(flow.check.isFinishing());
        assertEquals(CheckService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Reads the first check item of the named category from the category manager's shared
     * instance. finished returns without checking the item's result, so the method polls through
     * CheckFlow.runUntil, with the limit 10_000, until a result is set. It then compares the
     * result type, for example CheckResult.NORMAL for the passed multi-touch item.
     */
    private static void assertResult(String category, int type) {
        CheckItem item = CheckCategoryManager.getSingelInstance(RuntimeEnvironment.getApplication())
                .getCheckCategory(category).getCheckItemList().get(0);
        CheckFlow.runUntil(() -> item.getCheckResult() != null, 10_000);
        assertEquals(type, item.getCheckResult().getResultType());
    }
}
