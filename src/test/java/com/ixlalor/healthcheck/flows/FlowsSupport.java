package com.ixlalor.healthcheck.flows;

import android.app.AlertDialog;
import android.database.Cursor;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.util.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs, and what the provider holds.
 */
final class FlowsSupport {
    private FlowsSupport() {
    }

    /** The columns of the provider's item rows of the last check, one string per row. */
    static List<String> items(String... columns) {
        List<String> rows = new ArrayList<>();
        // Rows of the newest check_id in check_event_table only, in _id order. Each row's columns
        // are joined with single spaces, e.g. ("item_key", "result_type") gives "item_headset 3".
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Constants.CHECK_DATA_URI, columns,
                "check_id = (select max(check_id) from check_event_table)", null, "_id")) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    row.add(c.getString(i));
                }
                rows.add(String.join(" ", row));
            }
        }
        return rows;
    }

    /** Waits for the app's newest dialog to show and returns it. */
    static AlertDialog dialog() {
        AlertDialog[] shown = new AlertDialog[1];
        // The one-element array lets the lambda keep the dialog it found. isShowing is checked
        // too, so a dialog that exists but isn't on screen doesn't end the wait.
        CheckFlow.runUntil(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && shown[0].isShowing(), 60_000);
        return shown[0];
    }
}
