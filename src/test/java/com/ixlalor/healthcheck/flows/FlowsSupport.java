package com.ixlalor.healthcheck.flows;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.util.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs, and what the result screen and the provider hold.
 */
final class FlowsSupport {
    private FlowsSupport() {
    }

    /** The texts of every group and child row of the result screen's list, one row each. */
    static List<String> rows(Activity result) {
        ExpandableListView list = result.findViewById(R.id.check_result_list);
        CheckFlow.runUntil(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0, 10_000);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            rows.add(TestSupport.texts(adapter.getGroupView(g, true, null, list)).toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add(TestSupport.texts(adapter.getChildView(g, c, c == 0, null, list)).toString());
            }
        }
        return rows;
    }

    /** The columns of the provider's item rows of the last check, one string per row. */
    static List<String> items(String... columns) {
        List<String> rows = new ArrayList<>();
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
        CheckFlow.runUntil(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && shown[0].isShowing(), 60_000);
        return shown[0];
    }
}
