package com.ixlalor.healthcheck.engine;

import static com.ixlalor.healthcheck.engine.EngineTestSupport.column;
import static com.ixlalor.healthcheck.engine.EngineTestSupport.insert;
import static com.ixlalor.healthcheck.engine.EngineTestSupport.waitFor;
import static com.ixlalor.healthcheck.util.Constants.CHECK_DATA_URI;
import static com.ixlalor.healthcheck.util.Constants.CHECK_EVENT_URI;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;

import com.ixlalor.healthcheck.service.CheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The system restarts CheckService with a null intent after the process died mid-check. */
@RunWith(RobolectricTestRunner.class)
public class CheckRestoreTest {

    @Test
    public void nullIntentRestartRunsTheInterruptedCheckAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // What a software scan of two categories leaves when killed after its first item.
        insert(CHECK_EVENT_URI, "check_time", 1000, "check_total_duration", 0, "check_state", 0,
                "mark_cat_flag", 3, "mark_cat_keys", "cat_wifi;cat_unlock", "check_type", "software");
        // check_id 1 is the event row just inserted, the first in an empty table. Only the first
        // cat_wifi item got a row.
        insert(CHECK_DATA_URI, "check_id", 1, "item_key", "cat_wifi", "category_key", "cat_wifi",
                "result_type", 0);
        // A restarted service has no activity: its process is not in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(app.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(process));

        // ServiceController would hand over an intent, so the system's null is passed directly.
        CheckService service = Robolectric.buildService(CheckService.class).create().get();
        // Flags 0 and startId 1, as for the service's first start.
        service.onStartCommand(null, 0, 1);
        // The service stops itself once the restored check is finished.
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        // The restored run replaces the interrupted one with a finished check of the same marks.
        assertEquals(Arrays.asList("2"), column(CHECK_EVENT_URI, "check_state", null));
        assertEquals(Arrays.asList("cat_wifi;cat_unlock"), column(CHECK_EVENT_URI, "mark_cat_keys", null));
        assertEquals(Arrays.asList("3"), column(CHECK_EVENT_URI, "mark_cat_flag", null));
        assertEquals(Arrays.asList("software"), column(CHECK_EVENT_URI, "check_type", null));
        // The restored check's id is read, not assumed to be 1.
        String id = column(CHECK_EVENT_URI, "check_id", null).get(0);
        assertEquals(Arrays.asList("cat_wifi", "cat_wifi", "cat_unlock", "cat_unlock"),
                column(CHECK_DATA_URI, "category_key", "check_id = ?", id));
        // Four rows in the whole table: the interrupted run's partial row is gone.
        assertEquals(4, column(CHECK_DATA_URI, "check_id", null).size());
    }
}
