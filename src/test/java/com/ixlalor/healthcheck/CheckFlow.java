package com.ixlalor.healthcheck;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.CheckTask;
import com.ixlalor.lib.preference.CheckBoxPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives a check the way the user does: from the launcher's main screen to the category screen,
 * through the check screen and its CheckService, to the result screen. The system's part (starting
 * the activities and the service that the app asks for, moving the clock) is done here.
 */
public final class CheckFlow {
    public final Activity main;
    /**
     * Set by open(), start() and startService(); null until then.
     */
    public Activity mark;
    public Activity check;
    public Service service;

    private CheckFlow(Activity main) {
        this.main = main;
    }

    /** Starts the app on its main screen. */
    public static CheckFlow launch() throws Exception {
        return new CheckFlow(TestSupport.launch());
    }

    /** Starts the app and opens the software scan's or hardware check's category screen. */
    public static CheckFlow open(String type) throws Exception {
        CheckFlow flow = launch();
        // Any type other than "software" opens the hardware check.
        int entry = "software".equals(type) ? R.id.action_software_check : R.id.action_hardware_check;
        flow.main.findViewById(entry).performClick();
        flow.mark = flow.startNext();
        // The list is filled in the background; the start button shows when it is done.
        runUntil(() -> flow.mark.findViewById(R.id.mark_complete_check_split_menu).isShown(), 60_000);
        return flow;
    }

    /** Marks exactly the given category keys on the category screen, as the user's taps do. */
    public CheckFlow choose(String... keys) {
        List<String> wanted = Arrays.asList(keys);
        ListView list = mark.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof CheckBoxPreference) {
                CheckBoxPreference pref = (CheckBoxPreference) row;
                // A tap toggles the box, so rows already in the wanted state are left alone; keys
                // not on the screen are ignored.
                if (pref.isChecked() != wanted.contains(pref.getKey())) {
                    // With a null view the click still reaches the list's item listener with
                    // position i.
                    list.performItemClick(null, i, i);
                }
            }
        }
        TestSupport.settle();
        return this;
    }

    /** Presses the category screen's start button and lets the check screen start its service. */
    public CheckFlow start() {
        mark.findViewById(R.id.mark_complete_check_split_menu).performClick();
        check = startNext();
        startService();
        return this;
    }

    /** Starts the service that the app last asked for, as the system would. */
    public Service startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", intent);
        // startCommand(0, 1): no flags and start id 1, as for the first start of the service.
        service = Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1).get();
        return service;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Only an explicit intent carries a component; an implicit one ends in a
            // NullPointerException here.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the activity that the app asks for next (from any thread) and starts it, as the
     * system would.
     */
    public Activity startNext() {
        // A one-slot array, because the lambda may only assign into an effectively final variable.
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, 60_000);
        try {
            Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() takes the activity from create to resume; visible() shows its window, which
            // isShown() in waitFor needs.
            Activity activity = Robolectric.buildActivity(cls, next[0]).setup().visible().get();
            TestSupport.settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the check has started and lets its thread run what it has been sent, so that
     * the manual item in front has begun before the test acts on it: the check screen shows a
     * category's view before that thread gets to its item, and the manager drops an earlier tap.
     * (Not for an item whose check waits on the test, such as the SIM item.)
     */
    public static void idleCheckThread() {
        CheckCategoryManager manager =
                CheckCategoryManager.getSingelInstance(RuntimeEnvironment.getApplication());
        // A check id of 0 means no check has started yet.
        runUntil(() -> manager.getCheckId() != 0, 60_000);
        // A finished check has no thread left to idle.
        Looper looper = manager.getIsCheckFinish() ? null
                : CheckTask.getSingelInstance().getCheckTaskLooper();
        if (looper != null) {
            // Runs only what is already queued on the check's thread; the clock does not move.
            shadowOf(looper).idle();
        }
    }

    /** Waits until the check screen shows the view, e.g. the manual item's panel buttons. */
    public View waitFor(int id) {
        runUntil(() -> {
            View view = check.findViewById(id);
            // Enabled too, so a tap is not lost on a button the panel has not turned on yet.
            return view != null && view.isShown() && view.isEnabled();
        }, 60_000);
        return check.findViewById(id);
    }

    /** Answers the manual item in front with the panel's positive or negative button. */
    public CheckFlow answer(boolean positive) {
        waitFor(positive ? R.id.positive_view : R.id.negative_view).performClick();
        TestSupport.settle();
        return this;
    }

    /** Lets the check run on to the result screen and returns it. */
    public Activity result() {
        return startNext();
    }

    /**
     * Moves the clock on in small steps, letting the main looper and the check's own thread run,
     * until the condition holds. Past the given time on the clock it only waits (for slow
     * background threads), and fails after a minute of real time.
     */
    public static void runUntil(BooleanSupplier done, long maxMillis) {
        // 10 ms of real sleep a step; the clock is the looper's, not the wall's.
        for (long t = 0; !done.getAsBoolean(); t += 50) {
            // t counts looper time in 50 ms steps: with maxMillis 60_000 the first 1,200 steps
            // move the clock.
            if (t < maxMillis) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } else if (t > maxMillis + 5 * 60_000) {
                fail("condition not reached in " + maxMillis + " ms");
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is kept, so later sleeps return at once and the loop goes on
                // without pausing.
                Thread.currentThread().interrupt();
            }
        }
    }
}
