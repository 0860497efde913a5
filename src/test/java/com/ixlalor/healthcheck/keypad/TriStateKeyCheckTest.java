package com.ixlalor.healthcheck.keypad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.categories.keypad.KeypadThreeKeyHolder;
import com.ixlalor.healthcheck.categories.keypad.KeypadThreeKeyItem;
import com.ixlalor.healthcheck.categories.keypad.TriKeyRightManager.TriKeyRightMode;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.CheckTask;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TriStateKeyCheckTest {

    @Test
    public void theSlidersThreePositionsAreMarkedAndPassTheItem() throws Exception {
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_keypad_three_key").start();
        flow.waitFor(R.id.positive_view);
        KeypadThreeKeyItem item = (KeypadThreeKeyItem) CheckCategoryManager
                .getSingelInstance(RuntimeEnvironment.getApplication())
                .getCheckCategory("cat_keypad_three_key").getCheckItemList().get(0);

        // "Test Phone" has the slider on the right. Its manager reports on the check's thread, as
        // its uevent handler does: the start-up readings of the current position, then each move.
        Looper checkLooper = CheckTask.getSingelInstance().getCheckTaskLooper();
        // The manager must exist before reports are posted. Otherwise the item's callbacks would
        // run before it had started.
        shadowOf(checkLooper).idle();  // the item has started and made its manager
        // Posting to the check's looper makes each call come from the thread the manager reports
        // on.
        Handler managerThread = new Handler(checkLooper);
        // The two leading normals stand for the start-up readings of the current position. A
        // repeated position must not undo its mark, and the last normal is the slider returning.
        TriKeyRightMode[] reports = {TriKeyRightMode.MODE_NORMAL, TriKeyRightMode.MODE_NORMAL,
                TriKeyRightMode.MODE_DO_NOT_DISTURB, TriKeyRightMode.MODE_MUTE,
                TriKeyRightMode.MODE_NORMAL};
        for (TriKeyRightMode mode : reports) {
            managerThread.post(() -> item.onTriKeyRightSwitchChanged(mode));
        }
        // Normal, do not disturb and mute, as the keypad view marks them.
        int[] marks = {1000, 1001, 1002};
        // The reports run on the check's thread, apart from this one, so the marks are polled.
        CheckFlow.runUntil(() -> KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(marks[0])
                && KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(marks[1])
                && KeypadThreeKeyHolder.getSingelInstance().getDrawKeyCode(marks[2]), 10_000);

        flow.answer(true);
        CheckFlow.runUntil(() -> item.getCheckResult() != null, 10_000);
        assertEquals(CheckResult.NORMAL, item.getCheckResult().getResultType());
    }
}
