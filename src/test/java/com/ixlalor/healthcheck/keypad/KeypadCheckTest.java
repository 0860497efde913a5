package com.ixlalor.healthcheck.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowCallbackWrapper;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.categories.keypad.KeypadHolder;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.CheckTask;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Each test drives a real check through CheckFlow. Items report their results from the check's own
 * thread, so results are polled rather than read at once.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadCheckTest {

    /** The phone's keys on a device with on-screen navigation: power and the two volume keys. */
    private static final int[] KEYS = {KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN};

    @Test
    public void pressingEveryKeyMarksItOnTheKeypadAndPassesTheItem() throws Exception {
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_keypad").start();
        // The item wraps the check screen's window callback; the view shows its answer panel.
        CheckFlow.runUntil(() -> flow.check.getWindow().getCallback()
                instanceof WindowCallbackWrapper, 10_000);
        flow.waitFor(R.id.positive_view);
        CheckItem item = CheckCategoryManager.getSingelInstance(RuntimeEnvironment.getApplication())
                .getCheckCategory("cat_keypad").getCheckItemList().get(0);

        // Keys are sent to the decor view, which hands them to the window callback. That is the
        // callback the item wrapped, so a child view would not reach the item.
        View decor = flow.check.getWindow().getDecorView();
        for (int key : KEYS) {
            press(decor, key);
        }
        // Let work posted by the key handling run before the holder is read.
        TestSupport.settle();
        for (int key : KEYS) {
            // The key's name labels the assertion, so a failure shows which key went unmarked.
            assertTrue(KeyEvent.keyCodeToString(key), KeypadHolder.getSingelInstance().getDrawKeyCode(key));
        }

        flow.answer(true);
        // The result is set on the check's thread after the answer, so it is polled.
        CheckFlow.runUntil(() -> item.getCheckResult() != null, 10_000);
        assertEquals(CheckResult.NORMAL, item.getCheckResult().getResultType());
    }

    @Test
    public void aCheckAfterOneStoppedAsItsScreenClosedStillTakesTheKeys() throws Exception {
        CheckFlow first = CheckFlow.open("hardware").choose("cat_keypad").start();
        CheckFlow.runUntil(() -> first.check.getWindow().getCallback()
                instanceof WindowCallbackWrapper, 10_000);
        // The screen closes as the check stops; the stop reaches the check's thread after that.
        Looper checkLooper = CheckTask.getSingelInstance().getCheckTaskLooper();
        // Finish the screen before stopping, so the stop arrives with the screen already gone.
        first.check.finish();
        CheckCategoryManager.getSingelInstance(RuntimeEnvironment.getApplication()).stopCheck();
        // The looper was taken before the stop, so this waits on the first check's thread. The
        // second check must not start while that thread still runs.
        CheckFlow.runUntil(() -> !checkLooper.getThread().isAlive(), 10_000);

        CheckFlow flow = CheckFlow.open("hardware").choose("cat_keypad").start();
        CheckFlow.runUntil(() -> flow.check.getWindow().getCallback()
                instanceof WindowCallbackWrapper, 10_000);
        flow.waitFor(R.id.positive_view);
        press(flow.check.getWindow().getDecorView(), KeyEvent.KEYCODE_VOLUME_UP);
        TestSupport.settle();
        assertTrue(KeypadHolder.getSingelInstance().getDrawKeyCode(KeyEvent.KEYCODE_VOLUME_UP));
        // Answering lets the item finish instead of leaving a check running.
        flow.answer(true);
    }

    @Test
    public void aCheckInTheBackgroundNoLongerWaitsForItsScreen() throws Exception {
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_keypad").start();
        CheckFlow.runUntil(() -> flow.check.getWindow().getCallback()
                instanceof WindowCallbackWrapper, 10_000);
        // The user pauses the check, opens the app's main screen from the launcher and goes on
        // with the check, so the item waits for its screen to come back to the front.
        flow.check.onBackPressed();
        // A fresh main screen, as the launcher opens it, not the one CheckFlow holds.
        Robolectric.buildActivity(flow.main.getClass()).setup();
        // The negative button of the pause dialog is the choice that goes on with the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CheckFlow.idleCheckThread();
        // The screen goes off, which sends the check to the background.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.settle();
        CheckFlow.idleCheckThread();
        // Robolectric reports Duration.ZERO when nothing is scheduled, so no delayed wait is left
        // on the check's looper.
        assertEquals(Duration.ZERO, shadowOf(CheckTask.getSingelInstance().getCheckTaskLooper())
                .getNextScheduledTaskTime());
    }

    /** A key press as the window delivers it to the decor view: down, then up. */
    private static void press(View decor, int keyCode) {
        // Down and up share one time and a repeat count of 0, as for a single short press.
        long now = SystemClock.uptimeMillis();
        decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        decor.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }
}
