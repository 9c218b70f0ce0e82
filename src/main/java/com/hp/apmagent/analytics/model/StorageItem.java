/*
 * Maps one storage volume to a row of the mobile_storage table through the content-provider base
 * record, converting fields to ContentValues and back from a Cursor read by fixed positions.
 * Static helpers return all rows, rows with an empty status, or one row by UUID, and can set the
 * status column on every row at once. The instance methods delete or update a single row. The id
 * field is one of the stored columns and is the key update matches on. State text passes through
 * AgentPrefs.toTitleCase on every restore.
 */
package com.hp.apmagent.analytics.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.db.provider.ProviderRecord;
import com.hp.apmagent.utils.AgentPrefs;
import com.hp.util.Logger;

import java.util.ArrayList;

public class StorageItem extends ProviderRecord {
    public static final String TABLE_NAME = "mobile_storage";

    private static final String TAG = StorageItem.class.getSimpleName();

    public final static Uri CONTENT_URI =
            Uri.parse(ProviderRecord.CONTENT_URI + "/" + TABLE_NAME);

    /**
     * The first column is storage_id, not _id. ColumnIndex positions 0 to 10 follow this order
     * exactly, so the two must change together.
     */
    public final static String[] CONTENT_PROJECTION = {
            Columns.ID, Columns.PATH, Columns.UUID, Columns.TYPE,
            Columns.REMOVABLE, Columns.STORAGE_INSTANCE, Columns.STATE,
            Columns.SIZE, Columns.FREESPACE, Columns.DESCRIPTION, Columns.STATUS
    };

    public StorageItem() {
        mBaseUri = CONTENT_URI;
    }

    @SerializedName("id")
    @Expose
    public int id;

    @SerializedName("path")
    @Expose
    public String path;

    @SerializedName("uuid")
    @Expose
    public String uuid;

    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("removable")
    @Expose
    public String removable;

    @SerializedName("storageInstance")
    @Expose
    public String storageInstance;

    @SerializedName("state")
    @Expose
    public String state;

    @SerializedName("size")
    @Expose
    public int size;

    @SerializedName("freespace")
    @Expose
    public int freespace;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("status")
    @Expose
    public String status;

    /**
     * Matches the inherited mId against storage_id, whereas update matches the id field; returns
     * the number of rows removed.
     */
    public int delete(Context context) {
        Logger.debug(TAG, "Inside deleteEvent " + toString());
        String selectionArgs[] = {String.valueOf(mId)};
        return delete(context, CONTENT_URI, Columns.ID + " = ?", selectionArgs);
    }

    /**
     * The id string is bound as a selection argument against storage_id; the result is the number
     * of rows removed.
     */
    public static int delete(Context context, String storageId) {
        Logger.debug(TAG, "Inside delete storage," + storageId);
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");
        String where = Columns.ID + " = ?";
        String[] args = {storageId};
        return delete(context, CONTENT_URI, where, args);
    }

    public void insert(Context context) {
        Logger.debug(TAG, "Inside insert storage");
        save(context);
    }

    public static ArrayList<StorageItem> restoreAll(Context context) {
        Logger.info(TAG, "Inside restoreAll storageInfo");
        if (null == context)
            throw new IllegalArgumentException("Context cannot be null");

        return getContentList(context, StorageItem.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
    }

    public static ArrayList<StorageItem> restoreAllWithEmptyStatus(Context context) {
        Logger.info(TAG, "Inside restoreAll storageInfo");
        if (null == context)
            throw new IllegalArgumentException("Context cannot be null");
        // Matches only rows whose status equals an empty string; under SQL comparison, a row whose
        // status is NULL does not satisfy "= ?".
        String where = StorageItem.Columns.STATUS + " = ?";
        String[] args = {""};

        return getContentList(context, StorageItem.class, CONTENT_PROJECTION, CONTENT_URI, where, args);
    }

    /**
     * String.valueOf turns a null uuid into the text "null", so a null argument looks for a row
     * whose UUID is that literal text instead of failing.
     */
    public static StorageItem getStorageItemWithUUID(Context context, String uuid) {

        if (null == context) {
            throw new IllegalArgumentException("Required parameter can not be null");
        }
        String selection = StorageItem.Columns.UUID + " = ?";
        String[] selectionArgs = {String.valueOf(uuid)};
        return restoreContent(context, StorageItem.class, CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs);
    }

    /**
     * With a null selection and null arguments the update reaches every row, changing only the
     * status column. It returns the number of rows the provider reports as updated, and it has no
     * null check on context.
     */
    public static int updateAllWithStatus(Context context, String status) {
        Logger.debug(TAG, "Inside updateStorage ");
        ContentValues value = new ContentValues();
        value.put(Columns.STATUS, status);
        return update(context, CONTENT_URI, null, null, value);
    }

    /**
     * Reads by position, so the cursor must come from a query that used CONTENT_PROJECTION.
     */
    @Override
    public void restore(Cursor curs) {
        mBaseUri = CONTENT_URI;
        id = curs.getInt(ColumnIndex.ID);
        path = curs.getString(ColumnIndex.PATH);
        uuid = curs.getString(ColumnIndex.UUID);
        type = curs.getString(ColumnIndex.TYPE);
        removable = curs.getString(ColumnIndex.REMOVABLE);
        storageInstance = curs.getString(ColumnIndex.STORAGE_INSTANCE);
        // The state is converted when read, so a record saved or updated after restore writes the
        // converted form back to the table.
        state = AgentPrefs.toTitleCase(curs.getString(ColumnIndex.STATE));
        size = curs.getInt(ColumnIndex.SIZE);
        freespace = curs.getInt(ColumnIndex.FREESPACE);
        description = curs.getString(ColumnIndex.DESCRIPTION);
        status = curs.getString(ColumnIndex.STATUS);
    }

    /**
     * Includes storage_id, so an insert stores the id field's value as given.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Columns.ID, id);
        cv.put(Columns.PATH, path);
        cv.put(Columns.UUID, uuid);
        cv.put(Columns.TYPE, type);
        cv.put(Columns.REMOVABLE, removable);
        cv.put(Columns.STORAGE_INSTANCE, storageInstance);
        cv.put(Columns.STATE, state);
        cv.put(Columns.SIZE, size);
        cv.put(Columns.FREESPACE, freespace);
        cv.put(Columns.DESCRIPTION, description);
        cv.put(Columns.STATUS, status);
        return cv;
    }

    @Override
    public String toString() {
        return "StorageItem{" +
                "id=" + id +
                ", path='" + path + '\'' +
                ", uuid='" + uuid + '\'' +
                ", type='" + type + '\'' +
                ", removable='" + removable + '\'' +
                ", storageInstance='" + storageInstance + '\'' +
                ", state='" + state + '\'' +
                ", size=" + size +
                ", freespace=" + freespace +
                ", description='" + description + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    /**
     * Writes every column from toContentValues to the rows whose storage_id equals the id field,
     * so any stale field overwrites the stored value as well.
     */
    @Override
    public int update(Context context) {
        Logger.debug(TAG, "Inside updateStorage ");
        String selection = Columns.ID + " = ?";
        String[] selectionArgs = {String.valueOf(id)};

        return update(context, CONTENT_URI, selection, selectionArgs, this.toContentValues());
    }

    /**
     * Column names in the table, used as projection entries, selection columns and ContentValues
     * keys; the JSON keys come separately from the annotations on the fields.
     */
    public static class Columns {
        public static final String ID = "storage_id";
        public static final String PATH = "storage_path";
        public static final String UUID = "storage_uuid";
        public static final String TYPE = "storage_type";
        public static final String REMOVABLE = "storage_removable";
        public static final String STORAGE_INSTANCE = "storage_instance";
        public static final String STATE = "storage_state";
        public static final String SIZE = "storage_size";
        public static final String FREESPACE = "storage_freespace";
        public static final String DESCRIPTION = "storage_descrition";
        public static final String STATUS = "storage_status";
    }

    /**
     * Each constant must equal its column's index in CONTENT_PROJECTION.
     */
    public static class ColumnIndex {
        public static final int ID = 0;
        public static final int PATH = 1;
        public static final int UUID = 2;
        public static final int TYPE = 3;
        public static final int REMOVABLE = 4;
        public static final int STORAGE_INSTANCE = 5;
        public static final int STATE = 6;
        public static final int SIZE = 7;
        public static final int FREESPACE = 8;
        public static final int DESCRIPTION = 9;
        public static final int STATUS = 10;
    }
}
