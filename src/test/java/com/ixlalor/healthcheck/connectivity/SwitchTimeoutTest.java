/*
 * Runs the same connectivity category but never calls Radios.answer, so no state-change broadcast
 * reaches the items. Each of the first three items must end with an error and the repair label for
 * its radio.
 */
package com.ixlalor.healthcheck.connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.QuietLocationSettings.class)
public class SwitchTimeoutTest {

    @Test
    public void radiosThatNeverReportGiveEachSwitchItemItsErrorAndRepairHint() throws Exception {
        // This start state matches the passing case, so only the missing broadcasts differ.
        Radios radios = new Radios(true, true, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        CheckFlow flow = CheckFlow.open("hardware").choose("cat_connectivity").start();
        List<CheckItem> items = Radios.items("cat_connectivity");

        // No broadcast answers the switching: each item gives up after its 15 s.
        CheckFlow.runUntil(() -> shadowOf(radios.app).peekNextStartedActivity() != null, 60_000);
        flow.result();
        // The repair labels are in item order, so index i of this array must match item i of the
        // category: Wi-Fi, then Bluetooth, then location.
        int[] repairs = {R.string.result_repair_label_wlan, R.string.result_repair_label_bluetooth,
                R.string.result_repair_label_gps};
        for (int i = 0; i < repairs.length; i++) {
            CheckResult result = items.get(i).getCheckResult();
            // The item key is the message, so a failure names the item that got another result
            // type.
            assertEquals(items.get(i).getKey(), CheckResult.ERROR, result.getResultType());
            // The expected label is the string resolved from the app's resources, so wording
            // changes in the resource still match.
            assertEquals(radios.app.getString(repairs[i]), result.getRepairLabel());
        }
    }
}
