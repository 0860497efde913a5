/*
 * Marks no category at all and presses the start button, then checks that the "no item" dialog
 * appears and that no activity is started, so the check screen never opens.
 */
package com.ixlalor.healthcheck.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoCategoryTest {

    @Test
    public void startWithNoCategoryOnlyShowsTheNoItemDialog() throws Exception {
        CheckFlow flow = CheckFlow.open("hardware");
        // choose() with no keys leaves every category unmarked.
        flow.choose();
        flow.mark.findViewById(R.id.mark_complete_check_split_menu).performClick();
        AlertDialog dialog = FlowsSupport.dialog();
        assertEquals(flow.mark.getString(R.string.start_complete_check_with_no_item),
                shadowOf(dialog).getTitle().toString());
        // A null from getNextStartedActivity means nothing was launched after the button press.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
