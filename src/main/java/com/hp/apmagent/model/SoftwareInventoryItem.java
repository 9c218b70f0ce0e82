/*
 * Maps one installed Android app between a local content provider table and a Gson JSON payload.
 * The constructor and restore point the inherited record at this table's URI. restore reads a
 * cursor row by fixed column positions, and toContentValues writes the same columns back by name,
 * so both must stay in step with CONTENT_PROJECTION. The static helpers delete, list and look up
 * rows by app_id. insertOrUpdateSoftware first calls isExistInDatabase, which loads the matching
 * row id into mId, and then picks update or save.
 */
package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.db.provider.ProviderRecord;
import com.hp.util.Logger;

import java.util.ArrayList;

public class SoftwareInventoryItem extends ProviderRecord {
	private static final String TAG = SoftwareInventoryItem.class.getSimpleName();

	@Expose
	@SerializedName("install_date")
	public String install_date;
	@Expose
	@SerializedName("last_update")
	public String last_update;
	@Expose
	@SerializedName("store_version")
	public String store_version;
	@Expose
	@SerializedName("install_location")
	public String install_location;
	@Expose
	@SerializedName("name")
	public String name;
	@Expose
	@SerializedName("publisher")
	public String publisher;
	/**
	 * Fixed marker sent in the JSON; it has no column and is never read from or written to the
	 * table.
	 */
	@Expose
	@SerializedName("type")
	private String type = "sw-android";
	@Expose
	@SerializedName("version")
	public String version;
	/**
	 * Serialized under the key "id" but stored in the app_id column; every lookup and delete by
	 * app matches on this value.
	 */
	@Expose
	@SerializedName("id")
	public String package_name;

	/**
	 * These are positions inside CONTENT_PROJECTION, not table column numbers. Reordering the
	 * projection without changing these breaks restore and the _ID read in isExistInDatabase.
	 */
	public static class ColumnIndex {

		public static final int _ID = 0;
		public static final int APP_ID = 1;
		public static final int INSTALL_LOCATION = 2;
		public static final int INSTALL_DATE = 3;
		public static final int LAST_UPDATE = 4;
		public static final int STORE_VERSION = 5;
		public static final int APP_NAME = 6;
		public static final int APP_VERSION = 7;
	}

    public static class Columns {
        public static final String APP_ID = "app_id";
        public static final String INSTALL_LOCATION = "install_location";
        public static final String INSTALL_DATE = "install_date";
        public static final String LAST_UPDATE = "last_update";
        public static final String STORE_VERSION = "store_version";
        public static final String APP_NAME = "name";
        public static final String APP_VERSION = "version";
    }

	public static final String TABLE_NAME = "software_inventory_list";
	/**
	 * Resolves to the provider's base URI followed by "/software_inventory_list".
	 */
	public final static Uri CONTENT_URI = Uri.parse(ProviderRecord.CONTENT_URI + "/" + TABLE_NAME);
	public final static String[] CONTENT_PROJECTION = new String[] {
		"_id",
		Columns.APP_ID,
		Columns.INSTALL_LOCATION,
		Columns.INSTALL_DATE,
		Columns.LAST_UPDATE,
		Columns.STORE_VERSION,
		Columns.APP_NAME,
		Columns.APP_VERSION
		};
	
	/**
	 * Setting mBaseUri here lets the inherited save and update address this table even for a newly
	 * built item.
	 */
	public SoftwareInventoryItem() {
		mBaseUri = CONTENT_URI;
	}

	/**
	 * Deletes every row whose app_id equals appId and returns the count the inherited delete
	 * reports. A null context is rejected before any query runs.
	 */
	public static int delete(Context context,String appId) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		
		String where = Columns.APP_ID + " = ?";
		String[] whereArgs = new String[] {appId};

		return delete(context, CONTENT_URI, where, whereArgs);
	}
	
	public static int deleteAll(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		
		// A null selection and null arguments select every row of the table.
		return delete(context, CONTENT_URI, null, null);
	}
	
    public static ArrayList<SoftwareInventoryItem> restoreAll(Context context) {
        
    	if (context == null){
    		throw new IllegalArgumentException("Context cannot be null");
    	}

    	// No selection or sort order is given, so every stored item comes back, each one filled
    	// through restore.
    	return getContentList(context, SoftwareInventoryItem.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
    }

	/**
	 * Looks up the row whose app_id equals packageName through the inherited restoreContent and
	 * returns it as an item filled by restore.
	 */
	public static SoftwareInventoryItem restoreContentWithPackageName(Context context, String packageName) {
		if ( (context == null) ) {
			throw new IllegalArgumentException("Required parameter can not be null");
		}

		String selection = Columns.APP_ID + " = ?";
		String[] selectionArgs = new String[] { packageName };
		return restoreContent(context, SoftwareInventoryItem.class, CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs);

	}

	@Override
	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}
		// An object of another class is unequal.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		if (this == obj) {
			return true;
		}

		SoftwareInventoryItem softwareInventoryItemObject = (SoftwareInventoryItem) obj;

		// Identity is package name, store version and version, each compared ignoring case; name,
		// dates, location and publisher play no part. Two items for the same package that differ
		// only in version are unequal.
		if (this.package_name.equalsIgnoreCase(softwareInventoryItemObject.package_name)) {
			if (this.store_version.equalsIgnoreCase(softwareInventoryItemObject.store_version)) {
				if (this.version == null ? softwareInventoryItemObject.version == null : this.version.equalsIgnoreCase(softwareInventoryItemObject.version)) {
					return true;
				}
			}
		}
		
		return false;
	}

    /**
     * The order matters: isExistInDatabase sets mId from the matching row before update runs. If
     * that lookup throws, it reports false and the item is saved as new.
     */
    public void insertOrUpdateSoftware(Context context) {
        Logger.log(TAG, "Inside insert or update");

        if (isExistInDatabase(context)) {
            Logger.log(TAG, "already exists in the database. update it");
            update(context);
        } else {
            Logger.log(TAG, "add a new software");
            save(context);
        }
    }


	/**
	 * Queries by package_name alone. On a match it copies the row's _id into mId and returns true.
	 * With no match, mId becomes -1. If an exception occurs, the stack trace is printed, mId keeps
	 * its old value and false is returned.
	 */
	public boolean isExistInDatabase(Context context) {
		Logger.log(TAG, "inside isExistsInDatabase");
		boolean result = false;

		Cursor c = null;
		try {
			String where = Columns.APP_ID + " = ?";
			String[] whereArgs = new String[] { package_name };
			c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, where, whereArgs, null);
			if (c != null && c.moveToFirst()) {
				mId = c.getLong(ColumnIndex._ID);
				result = true;
			} else {
				// Not found: -1 marks the item as not stored yet
				mId = NOT_SAVED;
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}finally {
			// The cursor is closed on every path, including after an exception.
			if (c != null) {
				c.close();
			}
		}
		Logger.log(TAG, "exists in database: result = " + result);
		return result;
	}


    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(ColumnIndex._ID);
        package_name = cursor.getString(ColumnIndex.APP_ID);
        name = cursor.getString(ColumnIndex.APP_NAME);
        version = cursor.getString(ColumnIndex.APP_VERSION);
		install_date = cursor.getString(ColumnIndex.INSTALL_DATE);
		last_update = cursor.getString(ColumnIndex.LAST_UPDATE);
		store_version = cursor.getString(ColumnIndex.STORE_VERSION);
		install_location = cursor.getString(ColumnIndex.INSTALL_LOCATION);
		// Publisher has no column, so every restore fills it with the package name.
		publisher = package_name;
    }

    @Override
    public ContentValues toContentValues() {
        // Writes every column except _id, which the provider assigns; type and publisher are not
        // stored.
        ContentValues values = new ContentValues();
        values.put(Columns.APP_ID, package_name);
        values.put(Columns.APP_NAME, name);
		values.put(Columns.APP_VERSION, version);
		values.put(Columns.INSTALL_DATE, install_date);
		values.put(Columns.LAST_UPDATE, last_update);
		values.put(Columns.STORE_VERSION, store_version);
		values.put(Columns.INSTALL_LOCATION, install_location);
        return values;
    }

}
