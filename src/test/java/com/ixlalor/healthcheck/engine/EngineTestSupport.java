package com.ixlalor.healthcheck.engine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads and writes the app's provider rows and moves the clock, for the engine tests. */
final class EngineTestSupport {
    private EngineTestSupport() {
    }

    /**
     * Moves the clock on (for the delayed messages on the main and the CheckTask looper) until the
     * condition holds. The CheckTask thread runs in real time, so the limit is real time.
     */
    static void waitFor(BooleanSupplier done) {
        // A real-time limit of 120 s, checked once per pass.
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            // Each pass moves the clock 100 ms and sleeps 10 ms of real time for the CheckTask
            // thread, so about 1 s of real waiting moves the clock about 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on polling until the condition holds or
                // the limit passes.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The values of one column of the rows the selection picks, in check_id order. */
    static List<String> column(Uri uri, String column, String selection, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, selection, args, "check_id")) {
            while (c.moveToNext()) {
                // Every value is read as a string, whatever its stored type.
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /**
     * pairs alternates column names and values. An odd count throws at the last name. Every value
     * is stored as its string, e.g. 3 as "3".
     */
    static Uri insert(Uri uri, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cv);
    }
}
