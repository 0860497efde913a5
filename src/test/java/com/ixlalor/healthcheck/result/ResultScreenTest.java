/*
 * Checks the result screen that ResultTestSupport opens over a finished check written to the
 * provider before each test. Tests cover the four counts and the list's groups, the grouping of a
 * comprehensive detection, copying the unique number, saving the report to downloads, sharing an
 * encrypted zip by mail, and marking a repairable item repaired. Tests that write another check or
 * reopen the screen replace the result field. The saved report and the zipped one are checked the
 * same way, through assertReport.
 */
package com.ixlalor.healthcheck.result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.util.Constants;
import com.ixlalor.healthcheck.view.result.ResultActivity;
import com.ixlalor.standin.DownloadsProvider;

import main.java.com.oneplus.healthcheck.util.OPUtils;

import net.lingala.zip4j.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
    /** The check time and the IMEI's last four digits; no country has been chosen yet. */
    private static final String NUMBER = " 240105 093012 7518";

    private Application app;
    private ResultActivity result;

    @Before
    public void setUp() {
        app = TestSupport.setUpDevice();
        ResultTestSupport.finishedCheck(app);
        result = ResultTestSupport.openResult().get();
    }

    /**
     * The counts follow the result types finishedCheck writes: RAM and ROM are 0 (normal), speaker
     * 3 (error), touch 1 (skipped), colour 2 (repair), which gives 1 error, 1 repair, 2 normal and
     * 1 skipped.
     */
    @Test
    public void showsTheCountsAndGroupsOfTheCheck() {
        // Errors, repairs, normal, skipped.
        assertEquals(Arrays.asList("1", "1", "2", "1"), Arrays.asList(text(R.id.result_error_num),
                text(R.id.result_repair_num), text(R.id.result_normal_num),
                text(R.id.result_skip_num)));
        // Errors and Repairs groups list only their items; All results then gives each category
        // title followed by its items, in the order of the event's category keys.
        assertEquals(Arrays.asList("[Errors]", "[Speaker test]", "[Repairs]",
                "[Colour test, Repair]", "[All results]", "[Memory and storage]", "[RAM, Normal]",
                "[ROM, Normal]", "[Speaker]", "[Speaker test, Error]", "[Screen]",
                "[Touch test, Skipped]", "[Colour test, Repair]"), TestSupport.resultRows(result));
    }

    @Test
    public void showsTheSoftwareScanAndHardwareGroupsOfAComprehensiveDetection() {
        ResultTestSupport.comprehensiveCheck(app);
        result = ResultTestSupport.openResult().get();
        // The comprehensive check has four items of type 0 (stability, Wi-Fi, RAM, ROM) and one
        // skip, so there are no error or repair groups.
        assertEquals(Arrays.asList("0", "0", "4", "1"), Arrays.asList(text(R.id.result_error_num),
                text(R.id.result_repair_num), text(R.id.result_normal_num),
                text(R.id.result_skip_num)));
        // Its software items show under one Software scan group labelled Checked, not Normal, and
        // the hardware categories follow under their own titles.
        assertEquals(Arrays.asList("[All results]", "[Software scan]", "[System stability, Checked]",
                "[Wi-Fi, Checked]", "[Memory and storage]", "[RAM, Normal]", "[ROM, Normal]",
                "[Wi-Fi, Bluetooth and GPS switches]", "[Wi-Fi switch, Skipped]"),
                TestSupport.resultRows(result));
    }

    @Test
    public void copiesTheUniqueNumber() {
        result.findViewById(R.id.unique_number).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // NUMBER is derived from CHECK_TIME (5 Jan 2024 09:30:12), which gives "240105 093012",
        // followed by the IMEI's last four digits; its leading space is where a chosen country's
        // code goes.
        assertEquals(NUMBER, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Unique number: " + NUMBER, text(R.id.unique_number));
    }

    @Test
    public void savesTheReportToDownloads() throws Exception {
        // Registers DownloadsProvider under the authority "media", so the saved report lands where
        // the query below can read it.
        Robolectric.setupContentProvider(DownloadsProvider.class, "media");
        result.findViewById(R.id.save).performClick();
        Uri downloads = Uri.parse("content://media/external/downloads");
        try (Cursor saved = app.getContentResolver().query(downloads, null, null, null, null)) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            // The test reads column 0 as the row id, which it appends to the downloads URI to open
            // the file, column 1 as the name and column 2 as the MIME type.
            assertEquals(NUMBER, saved.getString(1));
            assertEquals("text/xml", saved.getString(2));
            String report = read(app.getContentResolver().openInputStream(
                    downloads.buildUpon().appendPath(saved.getString(0)).build()));
            assertReport(report);
        }
    }

    @Test
    public void sharesThePasswordZipByMailToTheChosenCountry() throws Exception {
        // With an app that answers mailto, sharing starts a chooser whose EXTRA_INTENT is the mail
        // itself.
        ResultTestSupport.installMailApp(app);
        ResultTestSupport.share(result, 2);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"support-in@example.com"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Choosing India swaps the number's country code and keeps the rest of it.
        String number = "IN" + NUMBER;
        // Choosing India puts "IN" in front of the number, giving "IN 240105 093012 7518" in the
        // subject and in the zip entry's name.
        assertEquals("Health check report " + number, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body carries the phone number that ResultTestSupport.share types into the dialog.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("555 0199"));
        @SuppressWarnings("unchecked")
        List<Uri> attached = (List<Uri>) mail.getSerializableExtra(Intent.EXTRA_STREAM);
        // The zip's password comes from OPUtils.getUnzipPassword applied to the test IMEI; the
        // entry is read with it and checked like the saved report.
        ZipFile zip = new ZipFile(new File(attached.get(0).getPath()),
                OPUtils.getUnzipPassword(TestSupport.IMEI).toCharArray());
        assertTrue(zip.isEncrypted());
        assertReport(read(zip.getInputStream(zip.getFileHeader(number + ".xml"))));
    }

    @Test
    public void repairMarksTheItemRepaired() {
        // The colour row has result type 2 and FixingRepair as its repair name, so its label acts
        // as a repair button; FixingRepair reports RESULT_HAS_REPAIR, and the provider row's
        // is_repaired becomes 1.
        View button = row("Colour test").findViewById(R.id.list_item_result_label);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        TestSupport.settle();
        try (Cursor row = app.getContentResolver().query(Constants.CHECK_DATA_URI,
                new String[] {"is_repaired"}, "item_key = ?", new String[] {"item_lcd_rgb"}, null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(0));
        }
        // Opened again, the result screen offers no repair for it.
        result = ResultTestSupport.openResult().get();
        assertEquals(View.GONE, row("Colour test").findViewById(R.id.list_item_result_label)
                .getVisibility());
    }

    private static void assertReport(String report) {
        // Each string comes from a row finishedCheck writes: the speaker's key, title, type 3 and
        // label, RAM's upload JSON and the colour item's key.
        for (String expected : new String[] {"key=\"cat_speaker\"", "key=\"item_speaker\"",
                "title=\"Speaker test\"", "result_type=\"3\"", "result_label=\"Error\"",
                "{\"item\":\"item_memory_ram\"}", "\"issueType\":\"10025\"", "key=\"item_lcd_rgb\""}) {
            assertTrue(expected + " in " + report, report.contains(expected));
        }
    }

    /** The first group row of the result list whose title is the given one. */
    private View row(String title) {
        ExpandableListView list = result.findViewById(R.id.check_result_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The loop has no end test, so it relies on a group with that title existing.
        for (int g = 0; ; g++) {
            // Each call builds a fresh group view from a null convertView, as expanded.
            View row = adapter.getGroupView(g, true, null, list);
            if (TestSupport.texts(row).contains(title)) {
                return row;
            }
        }
    }

    private String text(int id) {
        return ((TextView) result.findViewById(id)).getText().toString();
    }

    private static String read(InputStream in) throws Exception {
        // The try block closes the stream it is given, the zip entry's stream included.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
