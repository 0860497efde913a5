/*
 * Stand-in for the phone's configuration-update provider, which belongs to another program of the
 * phone and can't be had here. It serves, for a filter name ("filtername=?"), the XML held under
 * that name in the column "xml": one file per name, <name>.xml, in the folder it is given. A test
 * or the start registers it with Robolectric under the authority the app queries.
 */
package com.ixlalor.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigUpdateProvider extends ContentProvider {

    private final File mFolder;

    public ConfigUpdateProvider(File folder) {
        mFolder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row (filtername, xml) when a file is held under the name, none otherwise. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!"filtername=?".equals(selection) || selectionArgs == null || selectionArgs.length != 1) {
            throw new IllegalArgumentException("only filtername=? is served: " + selection);
        }
        String name = selectionArgs[0];
        String[] columns = projection != null ? projection : new String[] {"filtername", "xml"};
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = new File(mFolder, name + ".xml");
        if (!file.isFile()) {
            return cursor;
        }
        String xml;
        try {
            xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = "xml".equals(columns[i]) ? xml : "filtername".equals(columns[i]) ? name : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
