// Stand-in for the platform app (a host program, not rebuilt): its ContentProvider at
// CPVDUserData.AUTHORITY, keeping the last user row inserted.
package com.zalnerex.provider.core.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Insert keeps a copy of the last values; query returns them as one row, or none before any
 * insert, whatever its arguments.
 */
public class PlatformUserProvider extends ContentProvider {

    private static final String[] COLUMNS = {"userId", "accessToken", "environment"};

    private ContentValues user;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (user != null) {
            cursor.addRow(new Object[]{user.get("userId"), user.get("accessToken"), user.get("environment")});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        user = new ContentValues(values);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
