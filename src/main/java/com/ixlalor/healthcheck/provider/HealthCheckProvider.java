package com.ixlalor.healthcheck.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves Constants.CHECK_EVENT_URI and Constants.CHECK_DATA_URI: content://authority/table, where
 * table is one of the two tables of healthcheck.db. Selections, projections and sort orders are
 * handed to SQLite as given, so they may name the other table in a subselect.
 */
public class HealthCheckProvider extends ContentProvider {

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String getTable(Uri uri) {
        // Only a single path segment naming one of the two tables is accepted. Row URIs such as
        // table/7 and any other path throw.
        String table = uri.getPathSegments().size() == 1 ? uri.getLastPathSegment() : null;
        if (!DatabaseHelper.HEALTH_CHECK_EVENT_TABLE.equals(table)
                && !DatabaseHelper.HEALTH_CHECK_DATA_TABLE.equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Selection, arguments and order go to SQLite unchanged, with no grouping.
        Cursor cursor = mHelper.getReadableDatabase().query(getTable(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // The cursor watches this uri, so the notifyChange calls in insert, update and delete mark
        // it changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns table uri/row id, the form CheckCategoryManager reads the check id from.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLite returns -1 when the insert fails. Null is returned then, and no change is
        // notified.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(getTable(uri), values, selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
