/*
 * Fills DataParser's issue records directly, runs a software scan over the stability and Wi-Fi
 * categories, and checks three things: the result screen rows, the provider's item rows for the
 * newest check, and the JSON stored for upload. The records must be in place before the flow
 * opens, because the scan reads them while it runs. The record helper dates each record a given
 * number of days before now, which is how the test sets one record inside the counting window and
 * one outside it.
 */
package com.ixlalor.healthcheck.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.util.DataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoftwareScanTest {

    @Test
    public void recentKernelPanicFailsItsItemAndAnOldLagDoesNot() throws Exception {
        TestSupport.setUpDevice();
        // The diagnose file is on the device's persist partition (not here); DataParser keeps its
        // parsed records in mIssueRecord, filled here as parseOpdiagnoseInfo fills it.
        DataParser parser = DataParser.getInstance(RuntimeEnvironment.getApplication());
        // A panic recorded today falls inside the window, so the Kernel errors item gets
        // result_type 3.
        record(parser, DataParser.ISSUE_KERNEL_PANIC, 0);
        // Only occurrences of the last 7 days count.
        record(parser, DataParser.ISSUE_LAG, 8);

        CheckFlow flow = CheckFlow.open("software");
        flow.choose("cat_stability", "cat_wifi").start();
        Activity result = flow.result();

        // Both categories read "Checked" on the result screen even though one of their items
        // failed.
        assertEquals(Arrays.asList("[All results]", "[Software scan]", "[System stability, Checked]",
                "[Wi-Fi, Checked]"), TestSupport.resultRows(result));
        List<String> items = FlowsSupport.items("category_key", "result_type", "item_name");
        // The two categories produce 11 item rows in the newest check, not only the three asserted
        // below.
        assertEquals(11, items.size());
        assertTrue(items.toString(), items.contains("cat_stability 3 Kernel errors"));
        // The lag record is 8 days old, outside the 7-day window, so System lag stays at
        // result_type 0.
        assertTrue(items.toString(), items.contains("cat_stability 0 System lag"));
        assertTrue(items.toString(), items.contains("cat_wifi 0 Wi-Fi disconnections"));
        // Rows start with item_name, so the prefix finds the Kernel errors row; get() throws if
        // that row is missing.
        String uploaded = FlowsSupport.items("item_name", "result_uploaded_check_results").stream()
                .filter(row -> row.startsWith("Kernel errors")).findFirst().get();
        // The uploaded JSON carries the record's type, a valid count of 1 and the "panic" detail
        // string that record() put into the list.
        assertTrue(uploaded, uploaded.contains("\"issueType\":22")
                && uploaded.contains("\"totalValidCount\":1") && uploaded.contains("[\"panic\"]"));
    }

    /**
     * Builds one IssueRecord whose time is daysAgo days before now, with that same time as its
     * only occurrence and "panic" as its only detail; put replaces any earlier record of the same
     * type.
     */
    private static void record(DataParser parser, int type, int daysAgo) {
        // The time is formatted in the default time zone, so it lines up with the current time the
        // scan compares it against.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)));
        // IssueRecord is an inner class, so it has to be created through the parser instance.
        parser.mIssueRecord.put(type, parser.new IssueRecord(type, time,
                new ArrayList<>(Arrays.asList(time)), new ArrayList<>(Arrays.asList("panic")), 1, 1, 0));
    }
}
