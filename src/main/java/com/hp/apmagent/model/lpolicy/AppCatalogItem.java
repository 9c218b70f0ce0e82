/*
 * Represents one gold list app both as Gson-parsed JSON and as a row of the gold_list_apps table,
 * reached through a content provider URI. ProviderRecord supplies the generic save, update, delete
 * and query helpers. This class plugs into them through restore(Cursor), which fills fields by
 * fixed column positions, and toContentValues, which maps fields back to columns.
 * insertOrUpdateSetting first looks the row up by package name, then inserts or updates it, and
 * either path re-serialises the object into mJsonData. A bitmask in mFlags tracks sync state, and
 * the optional column is read or written only when LighthouseUtils reports optional apps as
 * supported.
 */
package com.hp.apmagent.model.lpolicy;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.db.provider.ProviderRecord;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.DateUtils;
import com.hp.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is representation of a gold list app, parsed from JSON data and stored in the database
 */
@Deprecated
public class AppCatalogItem extends ProviderRecord implements Comparable<AppCatalogItem>{

	/** Table name in sqlite database */
	public static final String TABLE_NAME = "gold_list_apps";

	/** Log tag */
	public static String TAG = "AppCatalogItem";

	/** Uri references to settings data in the sqlite database */
	public static final Uri CONTENT_URI = Uri.parse(ProviderRecord.CONTENT_URI + "/" + TABLE_NAME);

	/** Content projection for gold list table */
	public static final String [] CONTENT_PROJECTION = {
		"_id",
		Columns.JOB_ID,
		Columns.PACKAGE_NAME,
		Columns.JSON_DATA,
		Columns.APP_TITLE,
		Columns.APP_DESCRIPTION,
		Columns.APP_ICON_URL,
		Columns.APP_VERSION,
		Columns.STATUS,
		Columns.APP_ICON,
		Columns.FLAGS,
		Columns.OPTIONAL,
		Columns.PUBLISHER};

	/**
	 * Valid values for flags column
	 */
	public enum Flags {
		/**  Indicates that data has been synched */
		SYNCED(1),
		/** Indicates that data is to be synched */
		SYNC_REQUIRED(2),
		/** Indicates that data synch is in progress */
		SYNC_INPROGRESS(4),
		;

		private Flags(int value) {
			mValue = value;
		}

		/**
		 * Each constant holds a distinct power of two (1, 2, 4), so several can be OR'd into
		 * mFlags and tested with a bitwise AND.
		 */
		public int mValue=0;
	}

	/**
	 * Table column names
	 */
	public static class Columns {

		public static final String JOB_ID = "job_id";

		public static final String PACKAGE_NAME = "package_name";

		public static final String JSON_DATA = "json_data";

		public static final String APP_ICON = "app_icon";

		public static final String APP_TITLE = "app_title";

		public static final String APP_DESCRIPTION = "app_description";

		public static final String APP_ICON_URL = "app_icon_url";

		public static final String APP_VERSION = "app_version";

		public static final String STATUS = "status";

		public static final String FLAGS = "flags";

		/**
		 * Read and written only when optional apps are supported, so rows saved without that
		 * support leave this column out of the ContentValues.
		 */
		public static final String OPTIONAL = "optional";
		public static final String PUBLISHER = "publisher";
	}

	/**
	 * Table column index for generating projection rows quickly.
	 * Each index must have same position as that supplied in the content projection.
	 */
	public static final class ColumnIndex {

		/**
		 * These positions must follow the order of CONTENT_PROJECTION, because restore(Cursor) and
		 * isExistInDatabase read cursor columns by index and not by name.
		 */
		public static final int _ID = 0;
		public static final int JOB_ID = 1;
		public static final int PACKAGE_NAME = 2;
		public static final int JSON_DATA = 3;
		public static final int APP_TITLE = 4;
		public static final int APP_DESCRIPTION = 5;
		public static final int APP_ICON_URL = 6;
		public static final int APP_VERSION = 7;
		public static final int STATUS = 8;
		public static final int APP_ICON = 9;
		public static final int FLAGS = 10;
		public static final int OPTIONAL = 11;
		public static final int PUBLISHER = 12;
	}

	/** JSON fields */
	@Expose
	@SerializedName("id")
	public String mPackageName;

	@Expose
	@SerializedName("version")
	public String mAppVersion;

	@Expose
	@SerializedName("title")
	public String mAppTitle;

	@Expose
	@SerializedName("description")
	public String mAppDescription;

	@Expose
	@SerializedName("type")
	public String mAppType;	//Type of app

	@Expose
	@SerializedName("icon")
	public String mAppIconUrl;

	@Expose
	@SerializedName("publisher")
	public String mAppPublisher;

	@Expose
	@SerializedName("install-time")
	public String mAppInstallTime;

	@Expose
	@SerializedName("status")
	public String mStatus;
	
	/**
	 * Stored as a string; the count queries compare it against the literal values "true" and
	 * "false". It stays empty when optional apps are not supported.
	 */
	@Expose
	@SerializedName("isOptional")
	public String mIsAppOptional = "";

	/** Denormalized database columns */
	public transient int mJobId;

	/**
	 * Bitmask built from Flags values and stored in the flags column. Being transient, it is left
	 * out of the Gson JSON.
	 */
	public transient int mFlags;

	/**
	 * Gson JSON of this object, refreshed by insertSetting and updateSetting just before each
	 * write. Being transient, it never nests inside itself.
	 */
	public transient String mJsonData;

	/**
	 * Raw icon bytes stored as a blob in the app_icon column.
	 */
	public transient byte [] mAppIconData;

	/** Views showing this app */
	public transient TextView mAppDescriptionTextView;

	/**
	 * The view references are transient, so Gson skips them when building mJsonData.
	 */
	public transient ImageView mAppIconImageView;

	public transient TextView mAppPublisherTextView;

	public transient TextView mAppStatus;

	public transient ImageView mAppStatusImage;

	public transient TextView mAppTitleTextView;

	public transient TextView mAppTypeTextView;

	public transient ImageButton mGooglePlayButton;

	public transient Button mInstallButton;

	/**
	 * Valid values for app status
	 */
	public enum AppStatus {
		/**
		 * Constant names are stored as plain strings in the status column. NOT_INSTALLED and
		 * UPDATE_AVAILABLE are the two values that the count queries treat as ready to install.
		 */
		INSTALLED,
		ALREADY_INSTALLED,
		REJECTED,
		NOT_INSTALLED,
		IN_PROGRESS,
		ERROR,
		NOT_COMPATIBLE,
		REMOVED,
		UPDATE_AVAILABLE;
	}

	public enum AppStoreType {
		STORE;
	}

	/**
	 * Default constructor
	 */
	public AppCatalogItem() {
		// A new item starts as NOT_INSTALLED, so once saved it is counted by
		// getNoOfAppsReadyToInstall.
		mBaseUri = CONTENT_URI;

		mStatus = AppStatus.NOT_INSTALLED.name();
	}

	/**
	 * Constructor
	 *
	 * @param item to be used as source
	 */
	public AppCatalogItem(AppCatalogItem item) {
		// Skips the default constructor; every value comes from the copied item via
		// setBaseSettings.
		setBaseSettings(item);
	}

	/**
	 * Delete entire table
	 *
	 * @param context The context to use
	 *
	 * @return Total records deleted.
	 */
	public static int deleteSettings(Context context) {
		// A null selection matches every row, so the whole gold list table is cleared.
		return delete(context, CONTENT_URI, null, null);
	}

	/**
	 * Get specific settings
	 *
	 * @param context The context to use
	 * @param packageName The gold list app package name
	 *
	 * @return The database setting
	 */
	public static AppCatalogItem restore(Context context, String packageName) {

		if (context == null ) {
			throw new IllegalArgumentException("Required parameter can not be null");
		}

		String [] args = {packageName};
		// Matches rows on the package_name column, with packageName bound to the single
		// placeholder.
		return restoreContent(context, AppCatalogItem.class, CONTENT_URI ,null ,Columns.PACKAGE_NAME + " = ? " ,args);
	}

	/**
	 * @param context The context to use
	 * @return all gold list apps stored in the database
	 */
	public static ArrayList<AppCatalogItem> restoreAll(Context context) {
		
		if (context == null) {
			throw new IllegalArgumentException("Required arguments can not be null or empty");
		}
		
		// Restores every row with the full projection, so restore(Cursor) finds each column at its
		// ColumnIndex position.
		return getContentList(context, AppCatalogItem.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
	}

	/**
	 * This method restores the AppCatalog items from the gold_list_apps table which have the given flag set.
	 * 
	 * @param context The context to use
	 * 
	 * @param flag The flag associated with settings data
	 * 
	 * @return Gold list apps list as restored from database, or null if the table is empty.
	 */
	public static ArrayList<AppCatalogItem> restoreAllByFlag(Context context, Flags flag) {
		
		if (context == null) {
			throw new IllegalArgumentException("Context can not be null");
		}
		
		ArrayList<AppCatalogItem> goldListApps = null;
		// Filters in memory rather than in SQL. The result is null when restoreAll yields nothing,
		// but an empty list when rows exist and none carries the flag.
		ArrayList<AppCatalogItem> tempList = restoreAll(context);
		if (null != tempList && tempList.size() > 0) {
			goldListApps = new ArrayList<AppCatalogItem>();
			for (AppCatalogItem item : tempList) {
				// An item is kept if any bit of the requested flag is set; for example, mFlags 6
				// with SYNC_INPROGRESS (4) gives 6 & 4 = 4, so it is kept.
				if ((item.mFlags & flag.mValue) != 0) {
					goldListApps.add(item);
				}
			}
		}
		
		return goldListApps;
	}

	/**
	 * @return the no of applications ready to install.
	 */
	public static int getNoOfAppsReadyToInstall(Context context) {
		int noOfApps = 0;

		// Builds "status IN ( ?,?)" with one placeholder per status, so the array length and the
		// placeholder count always agree.
		String[] status = { AppStatus.NOT_INSTALLED.name(), AppStatus.UPDATE_AVAILABLE.name() };

		String placeholders = TextUtils.join(",", Collections.nCopies(status.length, "?"));
		String selectionClause = Columns.STATUS + " IN ( " + placeholders + ")";

		ArrayList<AppCatalogItem> list = getContentList(context, AppCatalogItem.class, null, CONTENT_URI, selectionClause, status);
		if(null != list) {
			noOfApps = list.size();
		}

		return noOfApps;
	}

	/**
	 * @return the no of mandatory applications ready to install.
	 */
	public static int getNoOfMandatoryAppsReadyToInstall(Context context) {
		int noOfApps = 0;

		// The last element binds to the optional column, not to the status list. That is why only
		// length - 1 placeholders go into the IN clause, giving "status IN ( ?,?) AND optional = ?
		// ". The element order must match the placeholder order.
		String[] status = { AppStatus.NOT_INSTALLED.name(), AppStatus.UPDATE_AVAILABLE.name(), "false"};

		String placeholders = TextUtils.join(",", Collections.nCopies(status.length-1, "?"));
		String selectionClause = Columns.STATUS + " IN ( " + placeholders + ")"+" AND "+Columns.OPTIONAL+" = ? ";

		ArrayList<AppCatalogItem> list = getContentList(context, AppCatalogItem.class, null, CONTENT_URI, selectionClause, status);
		if(null != list) {
			noOfApps = list.size();
		}

		return noOfApps;
	}

	/**
	 * @return the no of optional applications ready to install.
	 */
	public static int getNoOfOptionalAppsReadyToInstall(Context context) {
		int noOfApps = 0;

		// Same layout as the mandatory count, but the final bound value "true" selects optional
		// apps only.
		String[] status = { AppStatus.NOT_INSTALLED.name(), AppStatus.UPDATE_AVAILABLE.name(), "true"};

		String placeholders = TextUtils.join(",", Collections.nCopies(status.length-1, "?"));
		String selectionClause = Columns.STATUS + " IN ( " + placeholders + ")"+" AND "+Columns.OPTIONAL+" = ? ";

		ArrayList<AppCatalogItem> list = getContentList(context, AppCatalogItem.class, null, CONTENT_URI, selectionClause, status);
		if(null != list) {
			noOfApps = list.size();
		}

		return noOfApps;
	}

	/**
	 * reset the all the sync status of the gold list apps which were in SYNC_INPROGRESS.
	 *
	 * @param context The context to use
	 */
	public static void resetSyncStatus(Context context) {
		// Every item still marked SYNC_INPROGRESS is switched to SYNC_REQUIRED, with its other
		// sync bits cleared, and written back.
		ArrayList<AppCatalogItem> settings = AppCatalogItem.restoreAllByFlag(context, AppCatalogItem.Flags.SYNC_INPROGRESS);
		if (null != settings && settings.size() > 0) {
			for (AppCatalogItem settingItem : settings) {
				settingItem.setSyncStatusFlag(AppCatalogItem.Flags.SYNC_REQUIRED);
				settingItem.insertOrUpdateSetting(context);
			}
		}
	}


	/**
	 * Implementation for comparison of gold list apps.
	 */
	@Override
	public int compareTo(AppCatalogItem app) {
		// Natural order is by package name alone, matching the field used by hashCode.
		return this.mPackageName.compareTo(app.mPackageName);
	}

	/**
	 * Compare app version
	 *
	 * @param deviceAppVersion Version of app installed on device
	 * @param catalogVersion Version of app defined in catalog
	 *
	 * @return zero if equal
	 * 	   negative if deviceAppVersion < catalogVersion
	 *         positive if deviceAppVersion > catalogVersion
	 *         
	 *  @remarks This doesn't support alpha numeric versions, e.g. 1.2a
	 */
	@Deprecated
	public int compareVersion(String deviceAppVersion, String catalogVersion) {

		int result = 0;

		// No version on either side compares as 0. A version that exists only on the device ranks
		// higher; one that exists only in the catalog ranks lower.
		if (TextUtils.isEmpty(deviceAppVersion) && TextUtils.isEmpty(catalogVersion)) {
			result = 0;
		} else if (!TextUtils.isEmpty(deviceAppVersion) && true == TextUtils.isEmpty(catalogVersion)) {
			result = 1;
		} else if (true == TextUtils.isEmpty(deviceAppVersion) && !TextUtils.isEmpty(catalogVersion)) {
			// app version info is not present on device, but version to install is coming from catalog
			// treat this version of catalog by default as greater version
			result = -1;
		} else {
			String [] applicationCatalogVersionSplit;
			String [] applicationInstalledVersionSplit;

			// Versions equal after trimming compare as 0 without being split.
			if (true == deviceAppVersion.trim().equals(catalogVersion.trim())) {
				result = 0;
			} else {
				applicationInstalledVersionSplit	= deviceAppVersion.split("\\.");
				applicationCatalogVersionSplit = catalogVersion.split("\\.");

				// Only the parts present in both versions are compared, so "1.2" against "1.2.5"
				// gives 0 because the third part is never read.
				int iterationCount = (applicationInstalledVersionSplit.length > applicationCatalogVersionSplit.length) ? applicationCatalogVersionSplit.length : applicationInstalledVersionSplit.length;
				try {
				for (int index = 0; index < iterationCount; index++) {
					String deviceVersionNumbers = applicationInstalledVersionSplit[index];
					String catalogVersionNumbers = applicationCatalogVersionSplit[index];

					// Parts are compared as text first and parsed only when the text differs; for
					// example, "02" against "2" parses to 2 and 2 and counts as equal.
					if (!deviceVersionNumbers.equals(catalogVersionNumbers)) {
						int deviceVersionInt = Integer.parseInt(deviceVersionNumbers.trim());
						int catalogVersionInt = Integer.parseInt(catalogVersionNumbers.trim());

						if (deviceVersionInt != catalogVersionInt) {
							// The result is the numeric gap at the first differing part; for
							// example, "1.10.2" against "1.9" gives 10 - 9 = 1.
							result = (deviceVersionInt - catalogVersionInt);
							break;
						}
					}
				}
				} catch (NumberFormatException e) {
					// a non numeric part stops the comparison, versions are treated as equal
					result = 0;
				}
			}
		}

		return result;
	}

	/**
	 * Delete an existing setting from the database
	 *
	 * @param context Application context
	 *
	 * @return number of records deleted from database (at most 1)
	 */
	public int deleteSetting(Context context) {
		// Deletes by the row id held in mId, so that id must already have been restored or looked
		// up.
		return delete(context, CONTENT_URI, mId);
	}

	/**
	 * Computes 'hashCode' from the packageName.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only the package name, with a null name hashing as 31 * 1 + 0 = 31.
		result = prime*result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
		
		return result;
	}

	/**
	 * @param context The context to use
	 */
	public void insertOrUpdateSetting(Context context) {
		Logger.log(TAG, "Inside insertOrUpdateSetting # "+ mPackageName);
		// The lookup must come first: besides choosing insert or update, isExistInDatabase stores
		// the found row id in mId, or -1 when no row matches.
		boolean isExist = isExistInDatabase(context);

		if (true == isExist) {
			Logger.log(TAG, "Inside insertOrUpdateSetting # app settings already exists "+ mPackageName);
			updateSetting(context);
		} else {
			Logger.log(TAG, "Inside insertOrUpdateSetting # Adding new app settings "+ mPackageName);
			insertSetting(context);
		}
	}

	/**
	 * @param context The context to use
	 *
	 * @return uri of newly inserted record.
	 */
	public Uri insertSetting(Context context) {
		Logger.log(TAG,"Inside insertSetting.");
		Gson gson = new Gson();
		// Serialises the non-transient fields into mJsonData before save, so the stored JSON
		// reflects the current field values.
		mJsonData = gson.toJson(this);

		return save(context);
	}

	/**
	 * @param context The context to use
	 *
	 * @return true means application entry already present in the database. false entry does not exist in database.
	 */
	public boolean isExistInDatabase(Context context) {

		Logger.log(TAG, "Inside isExistInDatabase");

		boolean result = false;
		Cursor cursor = null;

		String []selectionArgs = {mPackageName};
		try {
			// Queries by package name with the full projection, so the _id column is found at
			// ColumnIndex._ID.
			cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, Columns.PACKAGE_NAME + " = ? ", selectionArgs, null);

			if (cursor != null && true == cursor.moveToFirst()) {
				// Only the first matching row is used; if several rows share the package name, the
				// rest are ignored.
				mId = cursor.getLong(ColumnIndex._ID);
				result = true;
			} else {
				mId = NOT_SAVED;
			}
		} catch (SQLException e) {
			// A SQLException is printed and not rethrown, so result stays false and
			// insertOrUpdateSetting takes the insert path.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Logger.log(TAG, "Inside isExistInDatabase. result :: "+ result);

		return result;
	}

	/**
	 * @param context The context to use
	 *
	 * @return true if app is installed, otherwise returns false.
	 */
	public boolean isPackageInstalled(Context context) {
		// Delegates the check to LighthouseUtils using this item's package name.
		return LighthouseUtils.isPackageInstalled(context, this.mPackageName);
	}

	/**
	 * @return true if app data requires synchronization
	 */
	public boolean isSyncRequired() {
    	// True if the SYNC_REQUIRED bit is set, whatever the other bits are.
    	return ((mFlags & Flags.SYNC_REQUIRED.mValue) != 0);
    }

	/**
	 * Check if app is valid based on JSON data. 
	 * Checks the basic elements required to be present before use.
	 *
	 * @return true if app is valid
	 */
	public boolean isValid() {

		// Package name, type and title must all be non-empty; version, description and the
		// remaining fields are not checked.
		return (!TextUtils.isEmpty(mPackageName) &&
				!TextUtils.isEmpty(mAppType) &&
				!TextUtils.isEmpty(mAppTitle));
	}
	
	/**
	 * Prepare the app for the update event: remove the detailed info about the app
	 * and set its install time.
	 *
	 * @param context The context to use
	 */
	public void prepareForUpdateEvent(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context or app can not be null");
		}
		// Clears the descriptive fields so they are left out of any JSON built afterwards, while
		// the package name, version and status are kept.
		mAppDescription = null;
		mAppIconUrl = null;
		mAppTitle = null;
		mAppType = null;		
		/** Get time of installation , if it is located on the device. */
		mAppInstallTime = DateUtils.formatIsoUtc(LighthouseUtils.getPackageInstallTime(context, this.mPackageName));
	}

	/**
	 * Restore object from database cursor, triggered originally by call to query or getContentList
	 *
	 * @param cursor Database result set holding single row
	 */
	@Override
	public void restore(final Cursor cursor) {
		mBaseUri = CONTENT_URI;
		// Fills fields from the current row by ColumnIndex position. mAppType and mAppInstallTime
		// have no column and keep their defaults.
		mId = cursor.getLong(ColumnIndex._ID);
		mJobId = cursor.getInt(ColumnIndex.JOB_ID);
		mPackageName = cursor.getString(ColumnIndex.PACKAGE_NAME);
		mJsonData = cursor.getString(ColumnIndex.JSON_DATA);
		mAppTitle = cursor.getString(ColumnIndex.APP_TITLE);
		mAppDescription = cursor.getString(ColumnIndex.APP_DESCRIPTION);
		mAppIconUrl = cursor.getString(ColumnIndex.APP_ICON_URL);
		mAppVersion = cursor.getString(ColumnIndex.APP_VERSION);
		mStatus = cursor.getString(ColumnIndex.STATUS);
		mAppIconData = cursor.getBlob(ColumnIndex.APP_ICON);
		mFlags = cursor.getInt(ColumnIndex.FLAGS);
		mAppPublisher = cursor.getString(ColumnIndex.PUBLISHER);
		// The optional column is read only when optional apps are supported; otherwise
		// mIsAppOptional keeps its initial empty string.
		if (true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getAppContext())) {
			mIsAppOptional = cursor.getString(ColumnIndex.OPTIONAL);
		}
	}

	/**
	 * Set common settings
	 *
	 * @param item to be used as source
	 */
	public void setBaseSettings(AppCatalogItem item)
	{
		// Copies the persisted fields by reference, so the icon byte array is shared with the
		// source item. Views, type and install time are not copied.
		mBaseUri = CONTENT_URI;
		mId = item.mId;
		mJobId = item.mJobId;
		mPackageName = item.mPackageName;
		mJsonData = item.mJsonData;
		mAppTitle = item.mAppTitle;
		mAppDescription = item.mAppDescription;
		mAppIconUrl = item.mAppIconUrl;
		mAppVersion = item.mAppVersion;
		mStatus = item.mStatus;		
		mAppIconData = item.mAppIconData;
		mFlags = item.mFlags;
		mAppPublisher = item.mAppPublisher;
		if (true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getAppContext())) {
			mIsAppOptional = item.mIsAppOptional;
		}
	}

	/**
	 * Set app icon image
	 *
	 * @param id of resource
	 */
	public void setProfileImage(Resources resources, int id) {

		// Ignored unless a positive resource id is given and an icon view is attached. The
		// resources argument is not used.
		if ((id > 0) && (mAppIconImageView != null)) {
			mAppIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mAppIconImageView.setImageResource(id);
		}
	}

	/**
	 * Set app icon image
	 *
	 * @param bitmap to be set as icon
	 */
	public void setProfileImage(Bitmap bitmap) {

		// Ignored if either the bitmap or the icon view is null.
		if ((bitmap != null) && (mAppIconImageView != null)) {
			mAppIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mAppIconImageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Set app icon image
	 *
	 * @param drawable to be used as icon
	 */
	public void setProfileImage(Drawable drawable) {

		// Ignored if either the drawable or the icon view is null.
		if ((drawable != null) && (mAppIconImageView != null)) {
			mAppIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mAppIconImageView.setImageDrawable(drawable);
		}
	}

	/**
	 * Set the app's synch flag
	 *
	 * @param flag sync flag to set
	 */
	public void setSyncStatusFlag(Flags flag) {
		//Unset all flags
    	mFlags &= ~Flags.SYNC_REQUIRED.mValue;
    	// All three sync bits are cleared before the new one is set, so exactly one sync state
    	// remains. For example, mFlags 6 with SYNCED becomes 6 & ~2 = 4, then 4 & ~4 = 0, then 0 &
    	// ~1 = 0, then 0 | 1 = 1.
    	mFlags &= ~Flags.SYNC_INPROGRESS.mValue;
    	mFlags &= ~Flags.SYNCED.mValue;

    	// Set the specified flag
	    mFlags |= flag.mValue;
    }

	/**
	 * Retrieve all class fields as a ContentValues object, used for saving the object to the db
	 *
	 * @return All fields in content values.
	 */
	@Override
	public ContentValues toContentValues() {
		// The _id column is not included, so the row id is never written from these values.
		ContentValues values = new ContentValues();
		values.put(Columns.JOB_ID, mJobId);
		values.put(Columns.PACKAGE_NAME, mPackageName);
		values.put(Columns.JSON_DATA, mJsonData);
		values.put(Columns.APP_TITLE, mAppTitle);
		values.put(Columns.APP_DESCRIPTION, mAppDescription);
		values.put(Columns.APP_ICON_URL, mAppIconUrl);
		values.put(Columns.APP_VERSION, mAppVersion);
		values.put(Columns.STATUS, mStatus);
		values.put(Columns.APP_ICON, mAppIconData);
		values.put(Columns.FLAGS, mFlags);
		values.put(Columns.PUBLISHER, mAppPublisher);
		// Put only under the same support check that restore(Cursor) uses to read the column.
		if (true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getAppContext())) {
			values.put(Columns.OPTIONAL, mIsAppOptional);
		}

		return values;
	}
	
	/**
	 * Provide string representation of object
	 */
	@Override
	public String toString() {
		// Includes the ids, status and base URI, but leaves out the flags and the icon bytes.
		String inlineString = "AppCatalogItem [mJobId="+mJobId+", mPackageName="+mPackageName+
				", mJsonData="+mJsonData+", mAppTitle="+mAppTitle+", mAppDescription="+mAppDescription+
				", mAppIconUrl="+mAppIconUrl+", mAppVersion="+mAppVersion+", mStatus="+mStatus+", " +
				"mBaseUri="+mBaseUri+", mId="+mId+"" +
				", optional="+mIsAppOptional+"]";
		if (true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getAppContext())) {
			inlineString.concat(", optional="+mIsAppOptional+"]");
		}

		return inlineString;
	}

	/**
	 * Save an existing setting to the database
	 *
	 * @param context Application context
	 *
	 * @return number of records updated in database (at most 1)
	 */
	public int updateSetting(Context context) {
		Gson gson = new Gson();
		// Re-serialises before updating so the stored JSON matches the other columns written in
		// the same call.
		mJsonData = gson.toJson(this);
		return update(context);
	}
}
