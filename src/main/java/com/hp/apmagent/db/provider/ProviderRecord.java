/*
 * Base class for model records stored through LHProvider. It holds the URI constants, permission
 * names and static helpers that query, delete and update through the ContentResolver. Subclasses
 * supply restore, which fills fields from a cursor row, and toContentValues, which turns fields
 * into a row. The helpers create instances by reflection, set mId from column 0 and then call
 * restore. A record is unsaved while mId is NOT_SAVED; save inserts it and takes its id from the
 * returned URI, after which the update methods address its item URI.
 */
package com.hp.apmagent.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public abstract class ProviderRecord {

    public static final Uri CONTENT_URI =
            Uri.parse("content://com.hp.apmagent.lhprovider");
    public static final String RECORD_ID = "_id";
    public static final String AUTHORITY = "com.hp.apmagent.lhprovider";
    public static final int NOT_SAVED = -1;
    public static final String WRITE_PERMISSION = "com.hp.apmagent.permission.WRITE_APM_DATABASE";
    public static final String READ_PERMISSION = "com.hp.apmagent.permission.READ_APM_DATABASE";

    public static final String[] ID_PROJECTION = {
        RECORD_ID
    };

    /**
     * Row id of this record; stays NOT_SAVED until save or getContent sets it.
     */
    public transient long mId = NOT_SAVED;
    /**
     * Collection URI of the record's table. It must be set before save or getUri, which both build
     * on it.
     */
    public transient Uri mBaseUri;
    /**
     * Item URI cache, filled on the first getUri call and never rebuilt.
     */
    private transient Uri mUri = null;

    protected static <T extends ProviderRecord> ArrayList<T> restoreAll(Context cxt,
            Class<T> recordClass, String[] projection, String sortOrder) {
        if (cxt == null || recordClass == null || TextUtils.isEmpty(sortOrder)
                || projection == null || projection.length == 0) {
            throw new IllegalArgumentException("Required arguments can not be null");
        }
        return getContentList(cxt, recordClass, projection, CONTENT_URI, null, null);
    }

    /**
     * Builds recordClass through its no-argument constructor, takes the id from column 0 of the
     * current row and lets the subclass read the rest. The cursor must already be positioned, and
     * its projection must put _id first. Returns null when reflection fails.
     */
    public static <T extends ProviderRecord> T getContent(Cursor cursor,
            Class<T> recordClass) {
        try {
            T content = recordClass.newInstance();
            content.mId = cursor.getLong(0);
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queries baseUri and turns each row into a record with getContent, in cursor order; no rows
     * gives an empty list. A null cursor becomes UnsupportedOperationException, and the cursor is
     * closed even if restore throws.
     */
    public static <T extends ProviderRecord> ArrayList<T> getContentList(Context cxt,
            Class<T> recordClass, String[] projection, Uri baseUri, String selection,
            String[] selectionArgs) {
        Cursor cursor =
                cxt.getContentResolver().query(baseUri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            throw new UnsupportedOperationException("Requested provider is not available");
        }
        ArrayList<T> content = new ArrayList<T>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    T record = getContent(cursor, recordClass);
                    content.add(record);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return content;
    }

    // builds " IN ( ?,?,... )" with the given number of placeholders
    public static String makeInQueryString(int size) {
        // Size 3 gives " IN ( ?,?,? )"; a size of zero or less gives an empty string.
        StringBuilder inQueryString = new StringBuilder();
        if (size > 0) {
            inQueryString.append(" IN ( ");
            String separator = "";
            for (int i = 0; i < size; i++) {
                inQueryString.append(separator);
                inQueryString.append("?");
                separator = ",";
            }
            inQueryString.append(" )");
        }
        return inQueryString.toString();
    }

    /**
     * Appends id to baseUri so LHProvider matches it as an item URI and deletes only that row.
     */
    public static int delete(Context cxt, Uri baseUri, long id) {
        Uri uri = ContentUris.withAppendedId(baseUri, id);
        int count = cxt.getContentResolver().delete(uri, null, null);
        return count;
    }

    public static int delete(Context cxt, Uri baseUri, String where, String[] whereArgs) {
        int count = cxt.getContentResolver().delete(baseUri, where, whereArgs);
        return count;
    }


    /**
     * Reads the row addressed by baseUri plus id, or returns null when no row matches.
     */
    public static <T extends ProviderRecord> T restoreContentWithId(Context cxt,
            Class<T> recordClass, Uri baseUri, String[] projection, long id) {
        Uri uri = ContentUris.withAppendedId(baseUri, id);
        Cursor cursor = cxt.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            throw new UnsupportedOperationException("Requested provider is not available");
        }
        try {
            if (cursor.moveToFirst()) {
                return getContent(cursor, recordClass);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first matching row in the provider's default order, since no sort is given, or
     * null when nothing matches.
     */
    public static <T extends ProviderRecord> T restoreContent(Context cxt, Class<T> recordClass,
            Uri baseUri, String[] projection, String where, String[] whereArgs) {
        Cursor cursor = cxt.getContentResolver().query(baseUri, projection, where, whereArgs, null);
        if (cursor == null) {
            throw new UnsupportedOperationException("Requested provider is not available");
        }
        try {
            if (cursor.moveToFirst()) {
                return getContent(cursor, recordClass);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Like restoreContent, but sortOrder decides which row comes first. A descending sort, for
     * example, returns the row with the largest value in that column.
     */
    public static <T extends ProviderRecord> T restoreLastContent(Context cxt, Class<T> recordClass,
            Uri baseUri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        Cursor cursor =
                cxt.getContentResolver().query(baseUri, projection, where, whereArgs, sortOrder);
        if (cursor == null) {
            throw new UnsupportedOperationException("Requested provider is not available");
        }
        try {
            if (cursor.moveToFirst()) {
                return getContent(cursor, recordClass);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }


    public static int update(Context cxt, Uri baseUri, long id, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(baseUri, id);
        int count = cxt.getContentResolver().update(uri, values, null, null);
        return count;
    }

    public static int update(Context cxt, Uri baseUri, String where, String[] whereArgs,
            ContentValues values) {
        int count = cxt.getContentResolver().update(baseUri, values, where, whereArgs);
        return count;
    }

    public abstract void restore(Cursor c);

    /**
     * Builds baseUri/mId lazily and caches it, so the URI reflects mBaseUri and mId as they were
     * on the first call.
     */
    public Uri getUri() {
        if (mUri == null) {
            mUri = ContentUris.withAppendedId(mBaseUri, mId);
        }
        return mUri;
    }

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    /**
     * Inserts the record and takes its id from the second path segment of the returned URI. A URI
     * ending events/42 has segments events and 42, which gives mId 42. Throws if the record is
     * already saved; a null result leaves mId as NOT_SAVED.
     */
    protected Uri save(Context cxt) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri uri = cxt.getContentResolver().insert(mBaseUri, toContentValues());
        if (uri != null) {
            mId = Long.parseLong(uri.getPathSegments().get(1));
        }
        return uri;
    }

    public abstract ContentValues toContentValues();

    /**
     * Writes all current field values to this record's own row. The record must already be saved.
     */
    protected int update(Context cxt) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        int count = cxt.getContentResolver().update(getUri(), toContentValues(), null, null);
        return count;
    }

    /**
     * Writes only the given values, leaving the row's other columns unchanged.
     */
    protected int update(Context cxt, ContentValues values) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        int count = cxt.getContentResolver().update(getUri(), values, null, null);
        return count;
    }
}
