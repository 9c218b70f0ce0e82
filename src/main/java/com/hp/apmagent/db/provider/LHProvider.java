/*
 * Exposes the agent's SQLite tables (jobs, events, device state, gold list apps, software
 * inventory, battery, device apps, storage and memory) through a content provider under
 * ProviderRecord.AUTHORITY. A static UriMatcher maps each table path, and the same path with a
 * numeric id, to a code. Every operation switches on that code to pick a table and, for id URIs,
 * to limit the statement to one row. Each call gets the writable database from the DatabaseHelper
 * singleton and keeps it in a field so shutdown can close it. Writes notify the ContentResolver of
 * the URI they touched, and query cursors are registered on their URI, so observers see inserts,
 * updates and deletes.
 */
package com.hp.apmagent.db.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.hp.apmagent.analytics.model.MemoryItem;
import com.hp.apmagent.analytics.model.MobileBatteryItem;
import com.hp.apmagent.analytics.model.StorageItem;
import com.hp.apmagent.db.DatabaseHelper;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;

public class LHProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher. Each collection code is paired with an item code for the
     * same table plus a trailing numeric id, and every switch below depends on these values
     * staying distinct.
     */
    private static final int JOBS = 1;
    private static final int JOB_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int DEVICE_STATE_PROPERTIES = 5;
    private static final int DEVICE_STATE_PROPERTY_ID = 6;
    private static final int GOLD_LIST = 7;
    private static final int GOLD_LIST_ITEM = 8;
    private static final int INVENTORY_LIST = 11;
    private static final int INVENTORY_LIST_ITEM = 12;
    private static final int MOBILE_BATTERY = 13;
    private static final int MOBILE_BATTERY_ITEM = 14;
    private static final int DEVICE_APPS = 15;
    private static final int DEVICE_APP_ITEM = 16;
    private static final int STORAGES = 17;
    private static final int STORAGE_ITEM = 18;
    private static final int MEMORIES = 19;
    private static final int MEMORY_ITEM = 20;

    /**
     * Built once in the static block and shared by all instances. An unregistered path matches as
     * NO_MATCH, which reaches each switch's default branch.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Last database handle fetched by any operation. It is reassigned on every call and read again
     * only by shutdown.
     */
    private SQLiteDatabase database;

    static {
        // The # wildcard matches exactly one numeric path segment, so a URI ending in jobs/5
        // yields JOB_ID while jobs/abc matches nothing.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "jobs", JOBS);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "jobs/#", JOB_ID);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "events", EVENTS);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "events/#", EVENT_ID);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "deviceState", DEVICE_STATE_PROPERTIES);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "deviceState/#", DEVICE_STATE_PROPERTY_ID);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "gold_list_apps", GOLD_LIST);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "gold_list_apps/#", GOLD_LIST_ITEM);

        uriMatcher.addURI(ProviderRecord.AUTHORITY, "software_inventory_list", INVENTORY_LIST);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "software_inventory_list/#",
                INVENTORY_LIST_ITEM);

        uriMatcher.addURI(ProviderRecord.AUTHORITY, "mobile_battery", MOBILE_BATTERY);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "mobile_battery/#", MOBILE_BATTERY_ITEM);

        uriMatcher.addURI(ProviderRecord.AUTHORITY, "mobile_deviceapp", DEVICE_APPS);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "mobile_deviceapp/#", DEVICE_APP_ITEM);

        uriMatcher.addURI(ProviderRecord.AUTHORITY, "mobile_storage", STORAGES);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "mobile_storage/#", STORAGE_ITEM);

        uriMatcher.addURI(ProviderRecord.AUTHORITY, "mobile_memory", MEMORIES);
        uriMatcher.addURI(ProviderRecord.AUTHORITY, "mobile_memory/#", MEMORY_ITEM);
    }

    /**
     * Builds the WHERE clause for an id URI by ANDing the row id from the path with the caller's
     * selection. The selection is wrapped in parentheses so an OR inside it cannot widen the match
     * beyond that row. For id 7 and where "status=?" the result is "rowid=7 AND (status=?)"; with a
     * null or empty where it is just "rowid=7". rowid is what every table's integer key stands
     * for: _id, or storage_id and memory_id in mobile_storage and mobile_memory.
     */
    private String buildIdSelection(long id, String where) {
        StringBuilder selection = new StringBuilder(256);
        selection.append("rowid=").append(id);
        if (!TextUtils.isEmpty(where)) {
            selection.append(" AND (").append(where).append(')');
        }
        return selection.toString();
    }

    /**
     * Deletes from the table chosen by the URI. Collection URIs pass the selection through
     * unchanged, so a null selection removes every row, while id URIs are narrowed to one row by
     * buildIdSelection. Returns the number of rows removed and throws IllegalArgumentException for
     * unmatched URIs.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // onCreate does not open the database, so every operation fetches it here first.
        database = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
        // Every matched case overwrites this and unmatched URIs throw, so this initial -1 is never
        // returned.
        int count = -1;
        switch (uriMatcher.match(uri)) {
            case JOBS:
                count = database.delete("jobs", selection, selectionArgs);
                break;
            case JOB_ID:
                // parseId reads the last path segment as a long; the # pattern already guarantees
                // it is numeric.
                count = database.delete("jobs",
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;
            case EVENTS:
                count = database.delete("events", selection, selectionArgs);
                break;
            case EVENT_ID:
                count = database.delete("events",
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case DEVICE_STATE_PROPERTIES:
                count = database.delete("deviceState", selection,
                        selectionArgs);
                break;
            case DEVICE_STATE_PROPERTY_ID:
                count = database.delete("deviceState",
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case GOLD_LIST:
                count = database.delete("gold_list_apps", selection, selectionArgs);
                break;
            case GOLD_LIST_ITEM:
                count = database.delete("gold_list_apps",
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case INVENTORY_LIST:
                count = database.delete("software_inventory_list", selection, selectionArgs);
                break;
            case INVENTORY_LIST_ITEM:
                count = database.delete("software_inventory_list",
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case MOBILE_BATTERY:
                count = database.delete("mobile_battery", selection, selectionArgs);
                break;
            case MOBILE_BATTERY_ITEM:
                count = database.delete("mobile_battery",
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case DEVICE_APPS:
                count = database.delete("mobile_deviceapp", selection, selectionArgs);
                break;
            case DEVICE_APP_ITEM:
                count = database.delete("mobile_deviceapp",
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case STORAGES:
                count = database.delete("mobile_storage", selection, selectionArgs);
                break;
            case STORAGE_ITEM:
                count = database.delete("mobile_storage",
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case MEMORIES:
                count = database.delete("mobile_memory", selection, selectionArgs);
                break;
            case MEMORY_ITEM:
                count = database.delete("mobile_memory",
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified only when rows were actually removed, so a delete that matched
        // nothing causes no refresh.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Returns null for every URI, so no MIME type is reported to callers of
     * ContentResolver.getType.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts one row for a collection URI; item URIs are not handled here and fall to the default
     * branch, which throws. The returned URI is the model class's CONTENT_URI with the new row id
     * appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        database = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
        long id = -1;
        Uri insertedUri = null;
        switch (uriMatcher.match(uri)) {
            case JOBS:
                // SQLiteDatabase.insert returns the new rowid, or -1 on failure. The id > 0 check
                // therefore leaves insertedUri null on failure, and the method returns null.
                id = database.insert("jobs", "", values);
                if (id > 0) {
                    insertedUri = ContentUris.withAppendedId(Job.CONTENT_URI, id);
                }
                break;
            case EVENTS:
                id = database.insert("events", "", values);
                if (id > 0) {
                    insertedUri = ContentUris.withAppendedId(Event.CONTENT_URI, id);
                }
                break;

            case DEVICE_STATE_PROPERTIES:
                id = database.insert("deviceState", "", values);
                if (id > 0) {
                    insertedUri = ContentUris.withAppendedId(DeviceProperties.CONTENT_URI, id);
                }
                break;
            case GOLD_LIST:
                id = database.insert("gold_list_apps", "", values);
                if (id > 0) {
                    insertedUri = ContentUris.withAppendedId(AppCatalogItem.CONTENT_URI, id);
                }
                break;
            case INVENTORY_LIST:
                id = database.insert("software_inventory_list", "", values);
                if (id > 0) {
                    insertedUri = ContentUris.withAppendedId(SoftwareInventoryItem.CONTENT_URI, id);
                }
                break;

            case MOBILE_BATTERY:
                id = database.insert("mobile_battery", "", values);
                if (id > 0) {
                    insertedUri = ContentUris.withAppendedId(MobileBatteryItem.CONTENT_URI, id);
                }
                break;
            case DEVICE_APPS:
                id = database.insert("mobile_deviceapp", "", values);
                if (id > 0) {
                    insertedUri = ContentUris.withAppendedId(DeviceAppItem.CONTENT_URI, id);
                }
                break;
            case STORAGES:
                id = database.insert("mobile_storage", "", values);
                if (id > 0) {
                    insertedUri = ContentUris.withAppendedId(StorageItem.CONTENT_URI, id);
                }
                break;
            case MEMORIES:
                id = database.insert("mobile_memory", "", values);
                if (id > 0) {
                    insertedUri = ContentUris.withAppendedId(MemoryItem.CONTENT_URI, id);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Two notifications are sent: one for the new row's URI when it exists, and one for the
        // collection URI, which goes out even when the insert failed.
        if (insertedUri != null) {
            getContext().getContentResolver().notifyChange(insertedUri, null);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return insertedUri;
    }

    /**
     * Does no setup; each operation fetches the database itself.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Selects the table from the URI. For item URIs, appendWhere adds a row filter that
     * SQLiteQueryBuilder ANDs with the caller's selection. Throws IllegalArgumentException for
     * unmatched URIs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        database = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        // A new builder is made per call, so the table and row filter never carry over between
        // queries.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case JOBS:
                queryBuilder.setTables("jobs");
                break;

            case JOB_ID:
                queryBuilder.setTables("jobs");
                queryBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
                break;

            case EVENTS:
                queryBuilder.setTables("events");
                break;

            case EVENT_ID:
                queryBuilder.setTables("events");
                queryBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case DEVICE_STATE_PROPERTIES:
                queryBuilder.setTables("deviceState");
                break;
            case DEVICE_STATE_PROPERTY_ID:
                queryBuilder.setTables("deviceState");
                queryBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case GOLD_LIST:
                queryBuilder.setTables("gold_list_apps");
                break;
            case GOLD_LIST_ITEM:
                queryBuilder.setTables("gold_list_apps");
                queryBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case INVENTORY_LIST:
                queryBuilder.setTables("software_inventory_list");
                break;
            case INVENTORY_LIST_ITEM:
                queryBuilder.setTables("software_inventory_list");
                queryBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case MOBILE_BATTERY:
                queryBuilder.setTables("mobile_battery");
                break;
            case MOBILE_BATTERY_ITEM:
                queryBuilder.setTables("mobile_battery");
                queryBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case DEVICE_APPS:
                queryBuilder.setTables("mobile_deviceapp");
                break;
            case DEVICE_APP_ITEM:
                queryBuilder.setTables("mobile_deviceapp");
                queryBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case STORAGES:
                queryBuilder.setTables("mobile_storage");
                break;
            case STORAGE_ITEM:
                queryBuilder.setTables("mobile_storage");
                queryBuilder.appendWhere("storage_id = " + ContentUris.parseId(uri));
                break;

            case MEMORIES:
                queryBuilder.setTables("mobile_memory");
                break;
            case MEMORY_ITEM:
                queryBuilder.setTables("mobile_memory");
                queryBuilder.appendWhere("memory_id = " + ContentUris.parseId(uri));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The two nulls are groupBy and having. A null projection returns all columns.
        Cursor c = queryBuilder.query(database, projection, selection, selectionArgs, null, null,
                sortOrder);

        // Registering the URI lets the cursor's observers hear the notifyChange calls made by
        // insert, update and delete. Registration is skipped for temporary providers.
        if (c != null && !isTemporary()) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Closes the handle kept from the most recent operation, if any operation has run.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        if (database != null)
            database.close(); // close the connection
    }

    /**
     * Updates the chosen table with values, limiting id URIs to one row through buildIdSelection.
     * Unlike delete, insert and query, an unmatched URI does not throw: rowsUpdated stays -1,
     * nothing is notified and -1 is returned.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        database = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        int rowsUpdated = -1;

        switch (uriMatcher.match(uri)) {
            case JOBS:
                rowsUpdated = database.update("jobs", values, selection,
                        selectionArgs);
                break;
            case JOB_ID:
                rowsUpdated = database.update("jobs", values,
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;
            case EVENTS:
                rowsUpdated = database.update("events", values, selection,
                        selectionArgs);
                break;

            case EVENT_ID:
                rowsUpdated = database.update("events", values,
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case DEVICE_STATE_PROPERTIES:
                rowsUpdated = database.update("deviceState", values,
                        selection, selectionArgs);
                break;
            case DEVICE_STATE_PROPERTY_ID:
                rowsUpdated = database.update("deviceState", values,
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case GOLD_LIST:
                rowsUpdated = database.update("gold_list_apps", values, selection,
                        selectionArgs);
                break;
            case GOLD_LIST_ITEM:
                rowsUpdated = database.update("gold_list_apps", values,
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case INVENTORY_LIST:
                rowsUpdated = database.update("software_inventory_list", values, selection,
                        selectionArgs);
                break;
            case INVENTORY_LIST_ITEM:
                rowsUpdated = database.update("software_inventory_list", values,
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case MOBILE_BATTERY:
                rowsUpdated = database.update("mobile_battery", values, selection,
                        selectionArgs);
                break;
            case MOBILE_BATTERY_ITEM:
                rowsUpdated = database.update("mobile_battery", values,
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case DEVICE_APPS:
                rowsUpdated = database.update("mobile_deviceapp", values, selection,
                        selectionArgs);
                break;
            case DEVICE_APP_ITEM:
                rowsUpdated = database.update("mobile_deviceapp", values,
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case STORAGES:
                rowsUpdated = database.update("mobile_storage", values, selection,
                        selectionArgs);
                break;
            case STORAGE_ITEM:
                rowsUpdated = database.update("mobile_storage", values,
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;

            case MEMORIES:
                rowsUpdated = database.update("mobile_memory", values, selection,
                        selectionArgs);
                break;
            case MEMORY_ITEM:
                rowsUpdated = database.update("mobile_memory", values,
                        buildIdSelection(ContentUris.parseId(uri), selection), selectionArgs);
                break;
            default:

                break;
        }

        // Notifies only when at least one row changed, so both the -1 of an unmatched URI and a
        // zero-row update stay silent.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

}
