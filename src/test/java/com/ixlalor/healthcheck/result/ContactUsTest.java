/*
 * Goes from a finished check to the customer-service contact screen and checks the channels it
 * lists for each chosen country. The result is shared by mail for one country, and after a pause
 * and resume the result screen shows a help dialog whose button starts the contact screen. Rows
 * are read as text lists through the list's adapter, the country is changed with the spinner, and
 * each row button is pressed to check the intent it starts. The fields app and contact are shared
 * with the helpers, so contact must be set before pick, rows or press are called.
 */
package com.ixlalor.healthcheck.result;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.contact.ViewActivity;
import com.ixlalor.healthcheck.view.result.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {
    /**
     * Rows are compared as TestSupport.texts prints a row; these two rows appear for every country
     * shown here.
     */
    private static final String ONLINE = "[Online service, Chat with customer service online, Open]";
    private static final String MAIL = "[Mail, Write to customer service, Send mail]";

    private Application app;
    private ViewActivity contact;

    @Test
    public void showsAndActsOnTheChosenCountrysChannels() {
        app = TestSupport.setUpDevice();
        ResultTestSupport.finishedCheck(app);
        ActivityController<ResultActivity> result = ResultTestSupport.openResult();
        ResultTestSupport.installMailApp(app);
        // Shares to the country at spinner position 3, the one the contact screen then lists
        // first.
        ResultTestSupport.share(result.get(), 3);
        // Takes the mail chooser off the started-activity queue, so the next read returns only
        // what the help dialog starts.
        shadowOf(app).getNextStartedActivity();
        // Back from the mail app, the result screen offers customer service.
        result.pause().resume();
        TestSupport.settle();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.look_for_help), shadowOf(help).getTitle());
        // The negative button is the one that opens the contact screen, as the next assertions
        // check.
        help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), next.getComponent().getClassName());
        contact = open(next);
        // The country chosen for the mail (United States) comes first.
        assertEquals(Arrays.asList(ONLINE, MAIL, "[Customer service phone, +1 555 0106, Call]"),
                rows());

        // Position 2 adds a WhatsApp row first and has two phone rows, so presses 0, 1, 2 and 4
        // reach WhatsApp, online, mail and the second phone.
        pick(2);
        assertEquals(Arrays.asList("[WhatsApp, Chat with customer service on WhatsApp, Contact us]",
                ONLINE, MAIL, "[Customer service phone(English), +1 555 0104, Call]",
                "[Customer service phone(Hindi), +1 555 0105, Call]"), rows());
        assertEquals("https://wa.me/15550103", press(0, Intent.ACTION_VIEW).toString());
        assertEquals("https://example.com/support/in", press(1, Intent.ACTION_VIEW).toString());
        assertEquals("mailto:support-in@example.com", press(2, Intent.ACTION_SENDTO).toString());
        // A dial intent's data keeps the number as its scheme-specific part, so the number is
        // compared without the scheme.
        assertEquals("+1 555 0105", press(4, Intent.ACTION_DIAL).getSchemeSpecificPart());

        pick(1);
        assertEquals(Arrays.asList(ONLINE, MAIL, "[Customer service phone(Cantonese), +1 555 0101, Call]",
                "[Customer service phone(English), +1 555 0102, Call]"), rows());
        // The chosen country is kept for the next visit.
        contact = open(new Intent(app, ViewActivity.class));
        assertEquals(1, ((Spinner) contact.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    private static ViewActivity open(Intent intent) {
        // setup runs the activity through create, start, postCreate, resume and visible; settle
        // then runs the work it posted.
        ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    private void pick(int position) {
        ((Spinner) contact.findViewById(R.id.spinner)).setSelection(position);
        TestSupport.settle();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++) {
            rows.add(TestSupport.texts(row(i)).toString());
        }
        return rows;
    }

    private int rowCount() {
        return ((ListView) contact.findViewById(R.id.listView)).getAdapter().getCount();
    }

    /** The row as the list's adapter makes it, as it would show when scrolled to. */
    private View row(int position) {
        ListView list = contact.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    /** Presses the row's button and returns the data of the intent it starts, of the action. */
    private Uri press(int row, String action) {
        row(row).findViewById(R.id.btn).performClick();
        // Reads the started-activity queue right after the click, so each press must start exactly
        // the one intent being checked.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(action, started.getAction());
        return started.getData();
    }
}
