/*
 * Gives other apps one read-only value through a content provider. Every query returns a cursor
 * with a single "id" column and exactly one row, whatever URI, projection or selection is passed.
 * Insert, update, delete and getType change nothing and return null or -1.
 */
package com.hp.apmagent.db.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.common.device.DeviceManager;
import com.hp.lhagent.data.security.KeyManager;

public final class IDProvider extends ContentProvider {
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every query first initializes the key manager and saves it. The row holds the Android ID
        // only when LighthouseUtils reports the device enrolled or anti-theft mode on; otherwise
        // it holds an empty string.
        KeyManager keyManager = KeyManager.getInstance(this.getContext());
        keyManager.initialize();
        keyManager.save();
        String[] columns = new String[]{"id"};
        MatrixCursor cursor = new MatrixCursor(columns);
        String[] row;
        if(LighthouseUtils.isEnrolledOrAntiTheftModeOn(this.getContext())) {
            row = new String[1];
            DeviceManager deviceManager = DeviceManager.getInstance(this.getContext());
            row[0] = deviceManager.getAndroidId();
        } else {
            row = new String[]{""};
        }

        cursor.addRow(row);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }
}
