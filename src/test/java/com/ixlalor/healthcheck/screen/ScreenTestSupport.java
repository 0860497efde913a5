/*
 * Plays the user's and the system's part for the screen check tests under Robolectric, where
 * nothing launches or ends activities by itself. start waits until the check screen shows the
 * wanted item view, presses start and builds the activity the app asked for from the recorded
 * intent. The test then drives that activity, for example with twoFingerTouch, and finished tears
 * it down and delivers its result back to the check screen. Each start takes the next recorded
 * activity start, and all calls share the one check screen in the CheckFlow, so tests call start
 * and finished in pairs.
 */
package com.ixlalor.healthcheck.screen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/** The user's and the system's part in the screen checks. */
final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    /**
     * Presses the check screen's start button once it shows the given item view, and starts the
     * activity the app asks for, as the system would.
     */
    static ActivityController<? extends Activity> start(CheckFlow flow, Class<? extends View> itemView) {
        // Searches the check screen's whole view tree for an instance of the item view class, such
        // as MultiTouchCustomView. It keeps running until one is found, within the limit of 60_000
        // handed to runUntil.
        CheckFlow.runUntil(() -> find(flow.check.getWindow().getDecorView(), itemView), 60_000);
        CheckFlow.idleCheckThread();
        flow.waitFor(R.id.screen_check_start).performClick();
        // Robolectric only records the startActivity call made by the click. Taking the next
        // intent also removes it, so the following start sees a later one.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("start opened nothing", next);
        try {
            // Builds the class named in the intent with that same intent, so getIntent in the
            // tests returns the extras the app set. setup and visible take the activity through
            // create, start and resume and attach its window.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().visible();
            TestSupport.settle();
            return controller;
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test as an assertion, not as a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * The system's part once the activity in front has finished: it goes away, its result is
     * delivered to the check screen that asked for it, and the check screen is in front again.
     */
    static void finished(CheckFlow flow, ActivityController<? extends Activity> controller) {
        // The test's click or back press must already have finished the activity; this method only
        // plays the system's part afterwards.
        Activity activity = controller.get();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Passes the original intent so the result matches the request the check screen made,
        // together with the code and data the activity set, to the check screen's
        // onActivityResult.
        shadowOf(flow.check).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        // When the result made the check screen finish, as back does, it must not be resumed.
        if (!flow.check.isFinishing()) {
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(flow.check);
        }
        TestSupport.settle();
    }

    /** Two fingers touch the middle of the view one after the other, then lift. */
    static void twoFingerTouch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The fingers land at mid-height, at one third and two thirds of the width. A 300 by 600
        // view at window position (0, 100) gives y 400 and x 100 and 200.
        float y = at[1] + view.getHeight() / 2f;
        float[] xs = {at[0] + view.getWidth() / 3f, at[0] + view.getWidth() * 2 / 3f};
        long down = SystemClock.uptimeMillis();
        View decor = view.getRootView();
        // Events go to the root view so that dispatch routes them to the view under the points.
        // The order is first finger down, second finger down, second finger up, then first finger
        // up.
        decor.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, xs, y));
        decor.dispatchTouchEvent(event(down, pointer(MotionEvent.ACTION_POINTER_DOWN), 2, xs, y));
        decor.dispatchTouchEvent(event(down, pointer(MotionEvent.ACTION_POINTER_UP), 2, xs, y));
        decor.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 1, xs, y));
    }

    private static int pointer(int action) {
        // Sets pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP name the
        // second finger.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /**
     * Builds an event that holds the first count pointers, with ids 0 and 1, at the given x
     * positions. All events of one gesture share the same down time.
     */
    private static MotionEvent event(long down, int action, int count, float[] xs, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coordinates come metaState 0, buttonState 0, xPrecision and yPrecision 1,
        // deviceId 0, edgeFlags 0, the touchscreen source and flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Depth-first search that returns true as soon as this view or any descendant is an instance
     * of type, subclasses included.
     */
    private static boolean find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
