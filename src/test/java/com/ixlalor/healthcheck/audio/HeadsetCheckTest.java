/*
 * Runs the hardware check with only the headset category marked. It checks that the item's tip
 * follows the jack state, then passes the item with the positive button and expects a NORMAL
 * result.
 */
package com.ixlalor.healthcheck.audio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetCheckTest {

    @Test
    public void headsetPluggedInDuringTheCheckIsShownAndTheUserPassesIt() throws Exception {
        CheckFlow flow = AudioTestSupport.check("cat_headset");
        Application app = RuntimeEnvironment.getApplication();
        // Waits until the tip is shown; no headset is plugged at the start, so it reads the
        // not-inserted label.
        TextView tip = (TextView) flow.waitFor(R.id.tv_tip);
        assertEquals(app.getString(R.string.label_earphone_not_inserted), tip.getText().toString());

        // The broadcast reaches the item's receiver only from a sender holding its permission.
        AudioTestSupport.plugHeadset(true);
        // plugHeadset settles the main looper, so the receiver's text change has already run when
        // this line reads the tip.
        assertEquals(app.getString(R.string.label_earphone_inserted), tip.getText().toString());

        // answer polls the item itself until it has a result, for up to ten seconds on the looper
        // clock.
        assertEquals(CheckResult.NORMAL,
                AudioTestSupport.answer(flow, "cat_headset", true).getResultType());
    }
}
