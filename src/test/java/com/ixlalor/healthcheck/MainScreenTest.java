/*
 * A Robolectric test that starts the app as the launcher does and checks the main screen's device
 * texts against the values TestSupport.setUpDevice supplies.
 */
package com.ixlalor.healthcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ixlalor.healthcheck.view.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherShowsTheDeviceInformation() throws Exception {
        Activity activity = TestSupport.launch();
        assertTrue(activity instanceof MainActivity);
        // The device name that setUpDevice writes into secure settings.
        assertEquals("Test Phone", text(activity, R.id.phone_title));
        // The build display id that setUpDevice overrides.
        assertEquals("HealthCheck_11.0.0", text(activity, R.id.software_version));
        // Only the shape is fixed: digits before "GB RAM", then any ROM text.
        assertTrue(text(activity, R.id.store_info).matches("\\d+GB RAM \\+ .+ ROM"));
        assertTrue(text(activity, R.id.battery_capacity).endsWith(" mAh"));
        assertEquals("No", text(activity, R.id.root));
        List<String> texts = TestSupport.texts(activity.getWindow().getDecorView());
        // The software scan entry is found among all visible texts, not by id.
        assertTrue(texts.contains(activity.getString(R.string.software_scan_title)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
