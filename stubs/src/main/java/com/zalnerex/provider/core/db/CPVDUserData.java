// Stand-in for the platform app's client library (not served): reads the signed-in user
// that the platform app publishes through its ContentProvider.
package com.zalnerex.provider.core.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CPVDUserData {

    public static final String AUTHORITY = "com.zalnerex.provider.core";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user");

    private long userId;
    private String accessToken;
    private int environment;

    public long getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The platform's environment code: 1 production, 2 test, 4 pre-release. */
    public int getEnvironment() {
        return environment;
    }

    /** The signed-in user, or null when the platform app has none. */
    public static CPVDUserData getUser(Context context) {
        try (Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            CPVDUserData user = new CPVDUserData();
            user.userId = cursor.getLong(cursor.getColumnIndexOrThrow("userId"));
            user.accessToken = cursor.getString(cursor.getColumnIndexOrThrow("accessToken"));
            user.environment = cursor.getInt(cursor.getColumnIndexOrThrow("environment"));
            return user;
        }
    }
}
