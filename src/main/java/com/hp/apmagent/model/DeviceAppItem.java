/*
 * Models an installed application in two forms: as JSON through its @Expose fields, and as a row
 * of the mobile_deviceapp table through the inherited ProviderRecord helpers. restore reads a row
 * from a Cursor by fixed column positions, and toContentValues turns the fields back into a row
 * for save and update. The static finders query all rows, one row by package name, or several rows
 * by status. delete and update both pick rows by package name, so package name acts as the row
 * key.
 */
package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.util.Logger;
import com.hp.apmagent.db.provider.ProviderRecord;

import java.util.ArrayList;

/**
 * @description Installed applications model
 * 
 */
public class DeviceAppItem extends ProviderRecord {

	/**
	 * Log tag for the Logger and Log calls in this class.
	 */
	private static final String TAG = DeviceAppItem.class.getSimpleName();

	/**
	 * @description Status of the Application
	 */
	public static class STATUS {
	
		public static final String APPLICATION_INSTALLED = "application_installed";
		public static final String APPLICATION_UPDATED = "application_updated";
		public static final String APPLICATION_UNINSTALLED = "application_uninstalled";
		public static final String APPLICATION_INSTALLED_UNSYNC = "application_installed_but_not_sync";
	}
			

	@Expose
	@SerializedName("packagename")
	public String packagename;
	
	@Expose
	@SerializedName("appname")
	public String appname;
	
	@Expose
	@SerializedName("packageversion")
	public String packageversion;
	
	@Expose
	@SerializedName("updatedate")
	public String updatedate;
	
	/**
     * To store status like application installed, updated & uninstalled
     */
    @Expose
	@SerializedName("status")
	public String status;
	
	/**
	 * Appended to ProviderRecord.CONTENT_URI to form this table's CONTENT_URI.
	 */
	public static final String TABLE_NAME = "mobile_deviceapp";

	public static final Uri CONTENT_URI = Uri.parse(ProviderRecord.CONTENT_URI
			+ "/" + TABLE_NAME);

	/**
	 * The column names equal the JSON keys of the exposed fields, so one name serves both the
	 * database and the JSON.
	 */
	public static class Columns {
	
		/** The Column name for PACKAGE_NAME */
		public static final String PACKAGE_NAME = "packagename";
		/** The Column name for APP_NAME */
		public static final String APP_NAME = "appname";
		/** The Column name for PACKAGE_VERSION */
		public static final String PACKAGE_VERSION = "packageversion";
		/** The Column name for UPDATED_DATE */
		public static final String UPDATED_DATE = "updatedate";
		
		/** The Column name for STATUS */
        public static final String STATUS = "status";

	}
	
	/**
	 * Defining column index from 0 matching with Columns
	 */
	public static class ColumnIndex {
		/** Column index for PACKAGE_NAME */
		public static final int PACKAGE_NAME = 0;
		/** Column index for APP_NAME */
		public static final int APP_NAME = 1;
		/** Column index for PACKAGE_VERSION */
		public static final int PACKAGE_VERSION = 2;
		/** Column index for UPDATED_DATE */
		public static final int UPDATED_DATE = 3;
		/** Column index for status */
        public static final int STATUS = 4;
	}
	

	/**
	 * The order must stay the same as ColumnIndex, because restore reads cursor columns by
	 * position. Inserting a column here without shifting ColumnIndex would put values in the wrong
	 * fields.
	 */
	public static final String[] CONTENT_PROJECTION = new String[] {
			Columns.PACKAGE_NAME, Columns.APP_NAME, 
			Columns.PACKAGE_VERSION, Columns.UPDATED_DATE, Columns.STATUS};

	/**
	 * Creates an item bound to the device app content uri.
	 */
	public DeviceAppItem() {
		// Points the inherited mBaseUri at this table's URI; restore sets the same value again for
		// items built from a cursor.
		mBaseUri = CONTENT_URI;
	}
	


	/**
	 * @description Method to get all the stored applications.
	 * 
	 * @param context
	 *            - The application's context
	 * @return The list of all the apps info
	 */
	public static ArrayList<DeviceAppItem> restoreAll(Context context) {
		// The log line runs before the null check, so it is written even when the call then
		// throws.
		Logger.info(TAG, "Inside restoreAll deviceApp's");			
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		// Passing a null selection and null arguments requests every row, using CONTENT_PROJECTION
		// so that restore can read by position.
		ArrayList<DeviceAppItem> deviceAppItems = getContentList(context,
				DeviceAppItem.class, CONTENT_PROJECTION, CONTENT_URI, null,
				null);

		return deviceAppItems;
	}


	/**
     * A method to restore the application in database which matches the
     * given package name.<br>
     * 
     * 
     * @param context
     *            - The application's context
     * @param packageName
     *            - The package name of the application to be retrieved
     * @return the matching application
     */
	public static DeviceAppItem restoreContentWithPackageName(Context context , String packageName) {
		
		if (context == null) {
			throw new IllegalArgumentException("Required parameter can not be null");
		}

		
		// Selects rows whose package name equals packageName and returns the first one restored.
		return restoreContent(context, DeviceAppItem.class, CONTENT_URI, CONTENT_PROJECTION, 
		Columns.PACKAGE_NAME + " = ?", 
		new String[] { packageName });
	}
	
	
    /**
     * A method to restore all the applications in database which matches the
     * given status.<br>
     * 
     * 
     * @param context
     *            - The application's context
     * @param status
     * @return list of matching applications
     */
	public static ArrayList<DeviceAppItem> restoreContentWithStatus(Context context , String status) {
		Log.e(TAG, "*** Into restoreContentWithFlag(), package:" + status);
		if (context == null) {
			throw new IllegalArgumentException("Required parameter can not be null");
		}

		// String.valueOf turns a null status into the text "null", and that text is then used as
		// the selection argument.
		ArrayList<DeviceAppItem> deviceAppItems = 	getContentList(context,  DeviceAppItem.class, CONTENT_PROJECTION, CONTENT_URI, 
						  Columns.STATUS + " = ?", 
						  new String[] { String.valueOf(status) });
		return deviceAppItems;
	}
	


	/**
	 * A method to delete the Application information from database.<br>
	 * 
	 * @param context
	 *            - The application's context
	 * @return - Number of rows delete successfully.
	 */
	public int delete(Context context) {
		Logger.debug(TAG, "Inside delete deviceapp," + this.packagename);			
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		// Deletes by this item's package name and returns the row count from the inherited delete.
		return delete(context, CONTENT_URI, Columns.PACKAGE_NAME + " = ?",
				new String[] { this.packagename });
	}


	/**
	 * Unlike the other methods here, this one does not check context before calling the inherited
	 * save.
	 */
	public void insert(Context context) {
		Logger.debug(TAG, "Inside insert device app");			
		save(context);
	}

	/**
	 * Reads columns by the positions in ColumnIndex, so the cursor must have been queried with
	 * CONTENT_PROJECTION.
	 */
	@Override
	public void restore(Cursor cursor) {

		mBaseUri = CONTENT_URI;
		
		packagename = cursor.getString(ColumnIndex.PACKAGE_NAME);
		appname = cursor.getString(ColumnIndex.APP_NAME);
		packageversion = cursor.getString(ColumnIndex.PACKAGE_VERSION);
		updatedate = cursor.getString(ColumnIndex.UPDATED_DATE);
		status = cursor.getString(ColumnIndex.STATUS);

	}


	/**
	 * Puts every column, including null fields, so a save or update writes nulls rather than
	 * skipping those columns.
	 */
	@Override
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();

		values.put(Columns.PACKAGE_NAME, this.packagename);
		values.put(Columns.APP_NAME, this.appname);
		values.put(Columns.PACKAGE_VERSION, this.packageversion);
		values.put(Columns.UPDATED_DATE, this.updatedate);
		values.put(Columns.STATUS, this.status);

		return values;
	}
	

	/**
	 * A method to update the application information in the
	 * database.<br>
	 * 
	 * @param context
	 *            - The application's context
	 * @return - Number of rows updated successfully.
	 */
	@Override
	public int update(Context context) {
		// Updates the rows matching this package name with all five columns. A null packagename
		// becomes the text "null" through String.valueOf.
		Logger.debug(TAG, "Inside updateDeviceApp ");
		return update(context, CONTENT_URI, Columns.PACKAGE_NAME + " = ?",
				new String[] { String.valueOf(this.packagename) },
				this.toContentValues());
	}
}
