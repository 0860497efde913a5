/*
 * Calls the app's content provider through the ContentResolver for the check event and check data
 * tables. The cases cover the URIs insert returns, selections whose sub-queries reach across both
 * tables, update, delete, and a path the provider does not know. The expected row ids assume each
 * case starts with empty tables.
 */
package com.ixlalor.healthcheck.engine;

import static com.ixlalor.healthcheck.engine.EngineTestSupport.column;
import static com.ixlalor.healthcheck.engine.EngineTestSupport.insert;
import static com.ixlalor.healthcheck.util.Constants.CHECK_DATA_URI;
import static com.ixlalor.healthcheck.util.Constants.CHECK_EVENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The app's provider as CheckCategoryManager, CheckCategory and the result screens call it. */
@RunWith(RobolectricTestRunner.class)
public class HealthCheckProviderTest {

    @Test
    public void insertReturnsTheTableUriWithTheRowId() {
        // The first event row gets id 1, so the next insert returns id 2 appended to the table
        // URI.
        insert(CHECK_EVENT_URI, "check_state", 2);
        Uri uri = insert(CHECK_EVENT_URI, "check_state", 0);
        assertEquals(Uri.withAppendedPath(CHECK_EVENT_URI, "2"), uri);
        // CheckCategoryManager takes the check id from path segment 1.
        assertEquals("2", uri.getPathSegments().get(1));
        // The data table counts its own ids: its first row is 1 even though its check_id is 2.
        assertEquals(Uri.withAppendedPath(CHECK_DATA_URI, "1"),
                insert(CHECK_DATA_URI, "check_id", 2, "category_key", "cat_wifi"));
    }

    @Test
    public void selectionsReachBothTablesOfOneDatabase() {
        // These make event rows 1, 2 and 3 with states 2, 0 and 2, so ids 1 and 3 are finished.
        for (int state : new int[]{2, 0, 2}) {
            insert(CHECK_EVENT_URI, "check_state", state);
        }
        // These make two data rows for check 1 and one each for checks 2 and 3, with result_type
        // equal to check_id.
        for (int id : new int[]{1, 1, 2, 3}) {
            insert(CHECK_DATA_URI, "check_id", id, "category_key", "cat_wifi", "result_type", id);
        }
        assertEquals(Arrays.asList("1", "3"), column(CHECK_EVENT_URI, "check_id", "check_state=2"));
        // The projection may carry SQL: "distinct check_id" folds check 1's two rows into one.
        assertEquals(Arrays.asList("1", "2", "3"), column(CHECK_DATA_URI, "distinct check_id", null));
        // The largest finished event id is 3, so only check 3's data row matches.
        assertEquals(Arrays.asList("3"), column(CHECK_DATA_URI, "check_id",
                "check_id = (select max(check_id) from check_event_table where check_state=2)"));
        // Finished checks are 1 and 3, and result_type must be 1, so only check 1's two rows
        // match.
        assertEquals(Arrays.asList("1", "1"), column(CHECK_DATA_URI, "check_id",
                "check_id in (select check_id from check_event_table where check_state=2)"
                        + " and result_type=?", "1"));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("check_state", 1);
        // The newest unfinished event row is id 2. Its state becomes 1 and one row is reported.
        assertEquals(1, resolver.update(CHECK_EVENT_URI, cv,
                "check_id = (select max(check_id) from check_event_table where check_state=0)", null));
        // Check 2 is still not in state 2, so its single data row is the one deleted.
        assertEquals(1, resolver.delete(CHECK_DATA_URI,
                "check_id not in (select check_id from check_event_table where check_state=2)", null));
        assertEquals(1, resolver.delete(CHECK_EVENT_URI, "check_id = ?", new String[]{"2"}));
        // Deleting event id 2 leaves the finished rows 1 and 3.
        assertEquals(Arrays.asList("1", "3"), column(CHECK_EVENT_URI, "check_id", null));
    }

    @Test
    public void unknownUriIsRejected() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri other = Uri.parse("content://com.ixlalor.healthcheck.provider/other_table");
        // A path the provider does not match throws IllegalArgumentException for both query and
        // insert.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(other, new ContentValues()));
    }
}
