/*
 * Robolectric tests that drive the hardware check through CheckFlow, on the same path a user
 * takes: mark categories, start, answer the manual items, then read the result. The first test
 * checks the same answers in two places: on the result screen and in the item rows the provider
 * stored for the newest check. The second saves the check screen's state, resets the device with
 * TestSupport.setUpDevice as a new process would, and restores the activity from that bundle. The
 * third builds the loading preference's row on its own, outside any check.
 */
package com.ixlalor.healthcheck.flows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.FrameLayout;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.view.check.CheckLoadingPreference;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HardwareCheckTest {

    @Test
    public void headsetAnsweredNoAndVibrationYes() throws Exception {
        CheckFlow flow = CheckFlow.open("hardware");
        // The switches are automatic, so the headset is the first manual item and asks first.
        flow.choose("cat_connectivity", "cat_headset", "cat_vibrate").start();
        // FlowsSupport.dialog polls for up to 60 seconds until the newest AlertDialog is showing,
        // so the title check is what proves it is the first-manual-item prompt and not another
        // dialog.
        AlertDialog first = FlowsSupport.dialog();
        assertEquals(flow.check.getString(R.string.check_first_manu_dialog_title),
                shadowOf(first).getTitle().toString());
        // Confirming the prompt and letting queued work settle must come before answering, or the
        // answer would reach a screen that is not yet showing the headset question.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // Answering No to the headset shows up below as "Abnormal" on the result screen and
        // result_type 3 in the provider.
        flow.answer(false);

        ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(Vibrator.class));
        // The vibration item starts the motor on its own, off the test thread, so the test polls
        // for up to 10 seconds instead of checking once.
        CheckFlow.runUntil(vibrator::isVibrating, 10_000);
        // A Vibrator pattern gives the delay before the start and then alternating on and off
        // times in milliseconds: wait 500, vibrate 1000, pause 500.
        assertArrayEquals(new long[] {500, 1000, 500}, vibrator.getPattern());
        flow.answer(true);
        // Answering the vibration question must also stop the motor.
        assertFalse(vibrator.isVibrating());

        Activity result = flow.result();
        List<String> rows = TestSupport.resultRows(result);
        assertTrue(rows.toString(), rows.contains("[Headset, Abnormal]"));
        assertTrue(rows.toString(), rows.contains("[Vibration, Normal]"));
        // Each row is item_key and result_type joined by a space, so "item_headset 3" is the
        // headset's abnormal answer and "item_vibrate 0" the normal one.
        List<String> items = FlowsSupport.items("item_key", "result_type");
        assertTrue(items.toString(), items.contains("item_headset 3"));
        assertTrue(items.toString(), items.contains("item_vibrate 0"));
    }

    @Test
    public void checkScreenRestoredInANewProcessWaitsForItsData() throws Exception {
        CheckFlow flow = CheckFlow.open("hardware");
        flow.choose("cat_vibrate").start();
        flow.waitFor(R.id.positive_view);
        // The state is saved the way the system saves it before killing a process in the
        // background.
        Bundle saved = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(flow.check, saved);
        // The process dies; a new one restores the check screen before it has any check data,
        // and the user leaves it and comes back once more.
        TestSupport.setUpDevice();
        // setup(saved) creates the activity from the bundle while the check has no data yet;
        // pause() and resume() stand for leaving the screen and coming back to it.
        Activity restored = Robolectric.buildActivity(CompleteCheckActivity.class,
                flow.check.getIntent()).setup(saved).pause().resume().get();
        assertTrue(restored.findViewById(R.id.check_fragment).isShown());
    }

    @Test
    public void loadingPreferenceShowsAsAPreferenceRow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // getView with a null convertView inflates a new row under a bare FrameLayout parent, so
        // the title can be found among the row's texts.
        CheckLoadingPreference loading = new CheckLoadingPreference(activity);
        loading.setTitle("Speaker test");
        assertTrue(TestSupport.texts(loading.getView(null, new FrameLayout(activity)))
                .contains("Speaker test"));
    }
}
