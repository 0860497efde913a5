/*
 * Stand-in for the phone's media provider (MediaStore, authority "media"), which is the system's,
 * not the app's, and which the host lacks. The app uses its Downloads collection: insert adds a
 * row with the values given, openFile writes or reads that row's file, query lists the rows. The
 * tests register it for the authority "media".
 */
package com.ixlalor.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DownloadsProvider extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE,
            MediaStore.Downloads.RELATIVE_PATH};

    private final List<ContentValues> mRows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mRows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, mRows.size());
    }

    /**
     * Projection, selection and sort order are ignored: every row comes back with all four
     * columns, unlike MediaStore, which honours them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = 0; i < mRows.size(); i++) {
            ContentValues row = mRows.get(i);
            cursor.addRow(new Object[] {i + 1, row.get(COLUMNS[1]), row.get(COLUMNS[2]),
                    row.get(COLUMNS[3])});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getCacheDir(), "downloads");
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, String.valueOf(ContentUris.parseId(uri))),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
