package com.ixlalor.healthcheck.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Brings back the check that the newest check_event_table row records, for a CheckService that
 * the system restarted after the process was killed.
 */
public class CheckDataMemento {

    private static final String TAG = "CheckDataMemento";

    private Context mContext;

    public interface ICheckDataMementoRestore {
        /**
         * Called on the main thread. restoreResult is false when no check is recorded; checkState
         * is the row's check_state (0 checking, 1 stopped, 2 finished), -1 when there is none.
         */
        void onRestoreFinished(boolean restoreResult, int checkState);
    }

    public CheckDataMemento(Context context) {
        mContext = context;
    }

    /**
     * The inverse of the join CheckCategoryManager stores in mark_cat_keys: "a;b;c" gives a, b, c
     * and "" gives an empty list. A null string gives null.
     */
    public static ArrayList<String> getMarkKeys(String markKeys) {
        if (markKeys == null) {
            return null;
        }
        // TextUtils.split returns an empty array for "", where String.split would give one empty
        // element.
        return new ArrayList<String>(Arrays.asList(TextUtils.split(markKeys, ";")));
    }

    /**
     * Reads the newest check event off the main thread. A check still in state 0 is set up again
     * in the manager as the check screen set it up (the factory for the saved check type, the
     * saved category keys and mark flag); the caller then starts it. The callback runs on the main
     * thread.
     */
    public void restore(final CheckCategoryManager manager,
                        final ICheckDataMementoRestore callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // The subselect names check_event_table directly; the provider hands it to SQLite
                // as given. Only the row with the highest check_id matches.
                Cursor cursor = mContext.getContentResolver().query(Constants.CHECK_EVENT_URI,
                        new String[]{"check_state", "mark_cat_flag", "mark_cat_keys", "check_type"},
                        "check_id = (select max(check_id) from check_event_table)", null, null);
                if (cursor == null) {
                    // -1 means no check is recorded, so the callback gets false.
                    return -1;
                }
                try {
                    if (!cursor.moveToFirst()) {
                        return -1;
                    }
                    int checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
                    // Only a check still in state 0 is set up again; states 1 and 2 are just
                    // reported.
                    if (checkState == 0) {
                        CheckCategoryFactory.getSingelInstance(mContext.getApplicationContext(),
                                cursor.getString(cursor.getColumnIndex("check_type")));
                        manager.initCheckCategories(getMarkKeys(
                                cursor.getString(cursor.getColumnIndex("mark_cat_keys"))));
                        manager.setMarkedFlag(cursor.getInt(cursor.getColumnIndex("mark_cat_flag")));
                    }
                    return checkState;
                } finally {
                    // This also runs on the early return above.
                    Utils.closeCursorSafely(cursor);
                }
            }

            @Override
            protected void onPostExecute(Integer checkState) {
                ColorLog.d(TAG, "restore checkState=" + checkState);
                // Any recorded row, including states 1 and 2, counts as restored.
                callback.onRestoreFinished(checkState >= 0, checkState);
            }
        }.execute();
    }
}
