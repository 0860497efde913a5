package com.ixlalor.healthcheck.flows;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ComprehensiveDetectionTest {

    @Test
    public void startsEveryCategoryOfTheConfig() throws Exception {
        CheckFlow flow = CheckFlow.launch();
        Activity main = flow.main;
        Application app = RuntimeEnvironment.getApplication();
        // A phone without SIM cards.
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Slots 0 and 1 both absent.
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);

        main.findViewById(R.id.comprehensive_detection_btn).performClick();
        AlertDialog ask = FlowsSupport.dialog();
        assertEquals(main.getString(R.string.comprehensive_detection_dialog_title),
                shadowOf(ask).getTitle().toString());
        // The negative button goes on to the check screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity check = flow.check = flow.startNext();
        // Every category of the config is marked, in config order.
        assertEquals(configKeys(app), check.getIntent().getStringArrayListExtra("mark_cat_keys"));
        flow.startService();

        // The software categories run on their own and cannot be skipped; the hardware ones
        // after them can. (The battery category further on waits for a charger, which the host's
        // missing power-supply nodes never show, so the run is followed into the hardware part
        // only.)
        List<String> software = configKeys(app).subList(0, 5);
        CheckFlow.runUntil(() -> FlowsSupport.items("category_key").containsAll(software), 60_000);
        // The skip button must show once the run reaches a hardware category.
        CheckFlow.runUntil(() -> check.findViewById(R.id.check_cat_skip).isShown(), 10_000);
    }

    /** The category keys of all_category_item_config.xml, in order. */
    private static List<String> configKeys(Application app) throws Exception {
        String config;
        try (InputStream in = app.getAssets().open("all_category_item_config.xml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> keys = new ArrayList<>();
        // The config is matched as text, not parsed. A key counts only when it directly follows
        // "<check-category " in double quotes.
        Matcher m = Pattern.compile("<check-category key=\"([^\"]+)\"").matcher(config);
        while (m.find()) {
            keys.add(m.group(1));
        }
        return keys;
    }
}
