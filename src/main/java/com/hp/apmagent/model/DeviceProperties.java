/*
 * Holds a snapshot of the device's details as a Gson-mapped object and keeps part of it in the
 * deviceState table behind CONTENT_URI. insert clears the table before saving, so restore, which
 * takes the first row, reads the last snapshot that insert stored. toContentValues and
 * restore(Cursor) are the write/read pair: asset and name get their own columns, while list and
 * object fields are stored as JSON text and read back by column position. getPropertyUpdates
 * compares this object with the stored snapshot and builds add, delete and change entries for each
 * section, relying on the element types' equals and isChanged. getDevicePropertiesV1 reads the
 * same table from a given database by column name instead of through the provider.
 */
package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;
import com.hp.apmagent.db.provider.ProviderRecord;
import com.hp.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This DeviceProperties class contains all the details about the device.
 */
public class DeviceProperties extends ProviderRecord {

	public static final String TAG = DeviceProperties.class.getSimpleName();

	/**
	 * Assigned to mBaseUri and passed to every query and delete here, so all reads and writes of
	 * this class go to the deviceState path under the provider's base URI.
	 */
	public static final Uri CONTENT_URI = Uri.parse( ProviderRecord.CONTENT_URI + "/deviceState" );

	/**
	 * The same text as the path segment in CONTENT_URI and the table name queried in
	 * getDevicePropertiesV1.
	 */
	public static final String TABLE_NAME = "deviceState";

	public static class ATModeSupport {
		public static final String NONE = "none";
		public static final String ATE = "ate:1.0";
		public static final String ATS = "ats:1.0";
	}

	/**
	 * restore(Cursor) reads columns by index, so this order is fixed: _id at 0, asset at 1, name
	 * at 2, storage at 3, networks at 4, user info at 5, location at 6, peripherals at 7 and
	 * rooted at 8. Reordering or inserting an entry here means changing those indexes too.
	 */
	public static final String[] CONTENT_PROJECTION = new String[] { "_id", DeviceProperties.Columns.ASSET_ID, DeviceProperties.Columns.DEVICE_NAME,
																	DeviceProperties.Columns.STORAGE, DeviceProperties.Columns.ACTIVE_NETWORKS, DeviceProperties.Columns.USER_INFO,
																	DeviceProperties.Columns.LOCATION, DeviceProperties.Columns.PERIPHERALS, DeviceProperties.Columns.ROOTED,
																	DeviceProperties.Columns.SOFTWARE};


	/**
	 * Columns in the database
	 */
	public static final class Columns {
		/**
		 * These names match the column-name literals used in getDevicePropertiesV1.
		 */
		public static final String ASSET_ID = "assetId";
		public static final String STORAGE = "storage";
		public static final String ACTIVE_NETWORKS = "activeNetworks";
		public static final String USER_INFO = "userInfo";
		public static final String LOCATION = "location";
		public static final String PERIPHERALS = "peripherals";
		public static final String ROOTED = "rooted";
		public static final String SOFTWARE = "software";
		public static final String DEVICE_NAME = "deviceName";
	}



	/**
	 * Each field names its JSON key. Only asset, name, storage, networks, user info, location,
	 * peripherals and rooted are written by toContentValues; every other field is absent from a
	 * restored record.
	 */
	@SerializedName("make")
	@Expose
	private String mMake;

	@SerializedName("model")
	@Expose
	private String mModel;

	@SerializedName("arch")
	@Expose
	private String mArch;

	@SerializedName("serial")
	@Expose
	private String mSerial;

	@SerializedName("asset")
	@Expose
	private String mAsset;

	@SerializedName("name")
	@Expose
	private String mName;

	@SerializedName("product_number")
	@Expose
	private String mProductNum;

	@SerializedName("country_code")
	@Expose
	private String mCountryCode;

	@SerializedName("cpu")
	@Expose
	private ArrayList<CpuProperties> mCpu;

	/**
	 * Boxed, so it stays null until set; getMemory unboxes it.
	 */
	@SerializedName("memory")
	@Expose
	private Integer mMemory;

	@SerializedName("graphics")
	@Expose
	private ArrayList<GpuProperties> mGraphics;


	@SerializedName("device_type")
	@Expose
	private String mDeviceType;

	@SerializedName("storage")
	@Expose
	private ArrayList<StorageProperties> mStorageList;

	@SerializedName("active_networks")
	@Expose
	private ArrayList<NetworkProperties> mActiveNetworkList;

	@SerializedName("user_info")
	@Expose
	private UserProperties mUserInfo;

	@SerializedName("location")
	@Expose
	private LocationProperties mLocation;

	@SerializedName("peripherals")
	@Expose
	private ArrayList<PeripheralProperties> mPeripherals;

	@SerializedName("os")
	@Expose
	private OSProperties mOSProperties;

	@SerializedName("installed_service")
	@Expose
	private ArrayList<String> installedServices;

	/**
	 * Boxed so that it can be absent. It is stored in the ROOTED column and rebuilt by
	 * restore(Cursor) and getDevicePropertiesV1.
	 */
	@SerializedName("rooted")
	@Expose
	private Boolean isRooted;

	@SerializedName("client_version")
	@Expose
	private String clientVersion;


	@SerializedName("push_key")
	@Expose
	private String mPushKey=null;

	@SerializedName("byod")
	@Expose
	private Boolean mByodSelection;

	@SerializedName("atmode")
	@Expose
	private Boolean mATMode;


	@SerializedName("atsupport")
	@Expose
	private String mATModeSupport;

	@SerializedName("atactive")
	@Expose
	private Boolean mIsEnteringATMode;


	/**
	 * Points the record at this table's URI; restore(Cursor) sets it again when a row is loaded.
	 */
	public DeviceProperties() {
		mBaseUri = CONTENT_URI;		
	}

	/**
	 * Restores the stored device properties
	 */
	public static DeviceProperties restore( Context context ) {

		Logger.log(TAG, "Inside restoreDeviceProperties");

		// A null selection and null arguments fetch every row. When the table is empty, the result
		// is null rather than an object with empty fields.
		ArrayList<DeviceProperties> list = getContentList( context, DeviceProperties.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
		return ((list.size()>0)? list.get(0):null);		
	}




	/**
	 * Deletes all records and inserts this one
	 */
	public Uri insert( Context context ) {
		Logger.log(TAG, "Inside insert " + toString());

		// Clearing first means that, after this call, the table holds only the row saved below.
		deleteAll( context );
		// The row that mId pointed at was just deleted, so the id is cleared to -1 before save.
		mId = NOT_SAVED;

		return save( context );
	}

	/**
	 * Deletes the current object
	 */
	public int delete( Context context ) {
		Logger.log(TAG, "Inside delete " + toString());

		// The row is chosen by its id. For example, mId 5 gives "_id = ?" bound to "5", and the
		// call returns the number of rows removed.
		String[] params = {String.valueOf( mId )};
		return delete( context, CONTENT_URI, "_id = ?", params );	
	}

	/**
	 * Delete all records from the table
	 */
	public int deleteAll( Context context ) {
		Logger.log(TAG, "Inside deleteAll.");

		// A null selection matches every row, so the whole table is emptied.
		return delete( context, CONTENT_URI, null, null );	
	}




	/**
	 * Gets Make
	 */
	public String getMake() {
		return mMake;
	}




	/**
	 * Gets DeviceName
	 */
	public String getDeviceName() {
		return mName;
	}


	/**
	 * Gets Model
	 */
	public String getModel() {
		return mModel;
	}




	/**
	 * Gets Architecture
	 */
	public String getArch() {
		return mArch;
	}


	/**
	 * Gets Serial
	 */
	public String getSerial() {
		return mSerial;
	}



	/**
	 * Gets Asset
	 */
	public String getAsset() {
		return mAsset;
	}




	public ArrayList<CpuProperties> getCpu() {
		return mCpu;
	}


	public String getCountryCode() {
		return mCountryCode;
	}


	/**
	 * Unboxes mMemory, so memory must have been set, either by setMemory or from JSON, before this
	 * is called. A record from restore never has it, because the table has no memory column.
	 */
	public int getMemory() {
		return mMemory;
	}


	/**
	 * Gets ProductNumber
	 */
	public String getProductNumber() {
		return mProductNum;
	}




	public ArrayList<GpuProperties> getGraphics() {
		return mGraphics;
	}





	/**
	 * Gets DeviceType
	 */
	public String getDeviceType() {
		return mDeviceType;
	}


	/**
	 * Gets StorageProperties
	 */
	public ArrayList<StorageProperties> getStorageProperties() {
		return mStorageList;
	}



	/**
	 * Gets Networks
	 */
	public ArrayList<NetworkProperties> getNetworkProperties() {
		return mActiveNetworkList;
	}



	/**
	 * Gets UserProperties
	 */
	public UserProperties getUserProperties() {
		return mUserInfo;
	}


	/**
	 * Gets LocationProperties
	 */
	public LocationProperties getLocationProperties() {
		return mLocation;
	}



	/**
	 * Gets Peripheral Properties
	 */
	public ArrayList<PeripheralProperties> getPeripherals() {
		return mPeripherals;
	}




	public OSProperties getOSProperties() {
		return this.mOSProperties;
	}


	public String getClientVersion() {
		return this.clientVersion;
	}


	public ArrayList<String> getInstalledServices() {
		return this.installedServices;
	}



	public Boolean getIsRooted() {
		return this.isRooted;
	}



	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}



	@SerializedName("firmware_version")
	@Expose
	private String mFirmwareVersion;




	public void setMake(String mMake) {
		this.mMake = mMake;
	}



	public void setDeviceName(String mDevicename) {
		this.mName = mDevicename;
	}



	public void setModel(String mModel) {
		this.mModel = mModel;
	}


	public void setArch(String mArch) {
		this.mArch = mArch;
	}



	public void setSerial(String mSerial) {
		this.mSerial = mSerial;
	}



	public void setAsset(String mAsset) {
		this.mAsset = mAsset;
	}



	public void setCpu(ArrayList<CpuProperties> mCpu) {
		this.mCpu = mCpu;
	}



	public void setCountryCode(String mCountryCode) {
		this.mCountryCode = mCountryCode;
	}



	public void setMemory(int mMemory) {
		this.mMemory = mMemory;
	}


	public void setProductNumber(String mProductnumber) {
		this.mProductNum = mProductnumber;
	}



	public void setGraphics(ArrayList<GpuProperties> mGraphics) {
		this.mGraphics = mGraphics;
	}



	public void setDeviceType(String mDeviceType) {
		this.mDeviceType = mDeviceType;
	}



	public void setStorageProperties(ArrayList<StorageProperties> mStorageList) {
		this.mStorageList = mStorageList;
	}





	public void setNetworkProperties(ArrayList<NetworkProperties> mActiveNetworkList) {
		this.mActiveNetworkList = mActiveNetworkList;
	}







	public void setUserProperties(UserProperties mUserInfo) {
		this.mUserInfo = mUserInfo;
	}






	public void setLocationProperties(LocationProperties mLocation) {
		this.mLocation = mLocation;
	}



	public void setPeripherals(ArrayList<PeripheralProperties> mPeripherals) {
		this.mPeripherals = mPeripherals;
	}


	public void setOSProperties(OSProperties mOSProperties) {
		this.mOSProperties = mOSProperties;		
	}


	public void setInstalledServices(ArrayList<String> mServiceList) {
		this.installedServices = mServiceList;
	}



	public void setClientVersion(String mClientVersion) {
		this.clientVersion = mClientVersion;
	}


	public void setIsRooted(Boolean mRooted) {
		this.isRooted = mRooted;
	}



	public void setFirmwareVersion(String mVersion) {
		this.mFirmwareVersion = mVersion;		
	}



	public void setPushKey( String mPushkey ) {

		this.mPushKey = mPushkey;
		
	}



	/**
	 * Returns the push key information.
	 */
	public String getPushKey() {
		return mPushKey;
	}




	/**
	 *  Got the Location Data when Latitude , Longitude or Altitude is not Zero.
	 * @return true or False Location Data available or not.
	 */
	public boolean isLocationDetailsAvailable() {

		// A location counts as present if any coordinate is non-zero. For example, (0, 0, 0) gives
		// false, while altitude 0, latitude 12.5 and longitude 0 gives true. A null location also
		// gives false.
		boolean mIsLocationDataAvail = false;

		if(this.mLocation!=null){

			LocationProperties mLocProperty = this.mLocation;
			final double altitude = mLocProperty.getAltitude();
			final double latitude = mLocProperty.getLatitude();
			final double longitude = mLocProperty.getLongitude();

			if((altitude!=0.0) || (latitude!=0.0) || (longitude!=0.0)){

				mIsLocationDataAvail = true;				
			}

		}

		return mIsLocationDataAvail;
	}


	/**
	 * Retrieves the list of changes against the stored properties
	 */
	public ArrayList<Updates> getPropertyUpdates( Context context ){
		// The stored snapshot is the baseline. Each section adds its entries in turn, so the
		// result is ordered by section: asset, name, storage, networks, user info, location,
		// peripherals, then rooted.
		ArrayList<Updates> propertyUpdates = new ArrayList<>();

		DeviceProperties oldDevProperties = DeviceProperties.restore(context);

		// With nothing stored there is no baseline, so an empty list is returned, not every field
		// reported as added.
		if(oldDevProperties == null){
			//no properties are stored
			return propertyUpdates;
		}

		//Asset
		if(oldDevProperties.getAsset() != null && !oldDevProperties.getAsset().equalsIgnoreCase(this.mAsset)){
			// The comparison ignores case and is skipped when the stored asset is null. For
			// example, stored "ABC" against current "abc" reports nothing, while a null current
			// asset against a stored one reports a change carrying null.
			propertyUpdates.add(new Updates("change", "@device/asset/", mAsset));
		}

		//Name
		if(oldDevProperties.getDeviceName() != null && !oldDevProperties.getDeviceName().equalsIgnoreCase(this.mName)){
			propertyUpdates.add(new Updates("change", "@device/name/", mName));
		}
		
		//Storage
		List<StorageProperties> listStorageProp = new ArrayList<StorageProperties>();			
		//added properties
		listStorageProp.addAll(this.mStorageList);
		// Membership is decided by StorageProperties.equals, and removeAll drops every element
		// equal to a stored one. Both this list and the stored list must be non-null here, since
		// addAll and removeAll reject null.
		listStorageProp.removeAll(oldDevProperties.getStorageProperties());
		for(StorageProperties storProp:listStorageProp){
			propertyUpdates.add(new Updates("add", "@device/storage/", storProp));
		}
		//deleted properties
		listStorageProp.clear();
		listStorageProp.addAll(oldDevProperties.getStorageProperties());
		// For example, stored [A, B] against current [B', C], where B' equals B, gives C as added
		// here, A as deleted, and B as retained for the change check below.
		listStorageProp.removeAll(this.mStorageList);
		for(StorageProperties storProp:listStorageProp){
			propertyUpdates.add(new Updates("delete", "@device/storage/", storProp));
		}
		//modified properties
		listStorageProp.clear();
		listStorageProp.addAll(oldDevProperties.getStorageProperties());
		// The retained elements are the stored instances, so each one's current counterpart is
		// fetched from mStorageList before comparing. The change entry reports that current
		// instance.
		listStorageProp.retainAll(this.mStorageList);		
		for(StorageProperties storProp:listStorageProp){
			StorageProperties newStorageProperty = getStorageProperty(storProp);
			
			if(newStorageProperty != null) {
				// equals only pairs the two entries; isChanged decides whether their contents
				// differ.
				if(storProp.isChanged(newStorageProperty)) {
					propertyUpdates.add(new Updates("change", "@device/storage/", newStorageProperty));
				}
			}			
		}	

		//Network
		List<NetworkProperties> listNetworkProp = new ArrayList<NetworkProperties>();
		//added properties
		if(this.mActiveNetworkList != null) {
			// Unlike storage and peripherals, a null network list on either side is treated as
			// empty. A null current list therefore reports every stored network as deleted.
			Logger.log(TAG, "Active Networks : " + mActiveNetworkList.toString());
			listNetworkProp.addAll(this.mActiveNetworkList);
		}
		if(oldDevProperties.getNetworkProperties() != null) {
			Logger.log(TAG, "Stored Networks : " + oldDevProperties.getNetworkProperties().toString());
			listNetworkProp.removeAll(oldDevProperties.getNetworkProperties());
		}
		
		for(NetworkProperties activeNetProp:listNetworkProp){
			Logger.log(TAG, "Adding Network : " + activeNetProp.getName());
			propertyUpdates.add(new Updates("add", "@device/active_networks/", activeNetProp));
		}
		//deleted properties
		listNetworkProp.clear();
		if(oldDevProperties.getNetworkProperties() != null) {
			listNetworkProp.addAll(oldDevProperties.getNetworkProperties());
		}
		if(this.mActiveNetworkList != null) {
			listNetworkProp.removeAll(this.mActiveNetworkList);
		}
		for(NetworkProperties activeNetProp:listNetworkProp){
			Logger.log(TAG, "Delete Network : " + activeNetProp.getName());
			propertyUpdates.add(new Updates("delete", "@device/active_networks/", activeNetProp));
		}
		//modified properties
		listNetworkProp.clear();
		if(oldDevProperties.getNetworkProperties() != null) {
			listNetworkProp.addAll(oldDevProperties.getNetworkProperties());
		}
		if(this.mActiveNetworkList != null) {
			listNetworkProp.retainAll(this.mActiveNetworkList );
		}
		for(NetworkProperties storProp:listNetworkProp){
			// getNetworkProperty returns null when no current entry matches. Such an entry is
			// skipped instead of reported.
			NetworkProperties newNetworkProperty = getNetworkProperty(storProp);
			
			if(newNetworkProperty != null) {
				if(storProp.isChanged(newNetworkProperty)) {
					propertyUpdates.add(new Updates("change", "@device/active_networks/", newNetworkProperty));
				}
			}			
		}
				
		//UserInfo
		if(!Objects.equals(oldDevProperties.getUserProperties(), this.mUserInfo)){
			propertyUpdates.add(new Updates("change", "@device/user_info/", mUserInfo));
		}
		
		//Location
		if(!Objects.equals(oldDevProperties.getLocationProperties(), this.mLocation)){
			// The same rule as user info: a location stored or current on one side only counts as a
			// difference, and the whole current location is reported on any difference.
			propertyUpdates.add(new Updates("change", "@device/location/", mLocation));
		}
		
		//Peripherals
		List<PeripheralProperties> listPeripheralProp = new ArrayList<PeripheralProperties>();	
		//added properties
		listPeripheralProp.addAll(this.mPeripherals);
		// The same add, delete and change passes as storage, keyed by PeripheralProperties.equals.
		// Both peripheral lists must be non-null.
		listPeripheralProp.removeAll(oldDevProperties.getPeripherals());
		for(PeripheralProperties perProp:listPeripheralProp){
			propertyUpdates.add(new Updates("add", "@device/peripherals/", perProp));
		}
		//deleted properties
		listPeripheralProp.clear();
		listPeripheralProp.addAll(oldDevProperties.getPeripherals());
		listPeripheralProp.removeAll(this.mPeripherals);
		for(PeripheralProperties perProp:listPeripheralProp){
			propertyUpdates.add(new Updates("delete", "@device/peripherals/", perProp));
		}
		//modified properties
		listPeripheralProp.clear();
		listPeripheralProp.addAll(oldDevProperties.getPeripherals());
		listPeripheralProp.retainAll(this.mPeripherals);
		for(PeripheralProperties perProp:listPeripheralProp){
			PeripheralProperties newPeripheralProperty = getPeripheralProperty(perProp);			
			if(newPeripheralProperty != null) {
				if(perProp.isChanged(newPeripheralProperty)) {
					propertyUpdates.add(new Updates("change", "@device/peripherals/", newPeripheralProperty));
				}
			}
		}
		
		//isRooted
		if(oldDevProperties.isRooted != this.isRooted){
			// The entry carries the current value as a Boolean, which may be null.
			propertyUpdates.add(new Updates("change", "@device/rooted/", isRooted));
		}

		return propertyUpdates;
	}

	/**
	 * A linear search that returns the first element of mStorageList equal to the given one. It
	 * returns null when the list is null or nothing matches, so with duplicates only the first is
	 * ever compared.
	 */
	StorageProperties getStorageProperty(StorageProperties property){
		StorageProperties newStorageProperty = null;
		
		if(mStorageList != null) {
			for(StorageProperties storageProperty:mStorageList){			
				if(storageProperty.equals(property)){
					newStorageProperty = storageProperty;
					break;
				}			
			}
		}
		
		return newStorageProperty;
	}
	
	/**
	 * The same lookup over mActiveNetworkList, and it returns null under the same conditions.
	 */
	NetworkProperties getNetworkProperty(NetworkProperties property){
		NetworkProperties newNetworkProperty = null;
		
		if(mActiveNetworkList != null) {
			for(NetworkProperties networkProperty:mActiveNetworkList){			
				if(networkProperty.equals(property)){
					newNetworkProperty = networkProperty;
					break;
				}			
			}
		}
		
		return newNetworkProperty;
	}
	
	/**
	 * The same lookup over mPeripherals.
	 */
	PeripheralProperties getPeripheralProperty(PeripheralProperties property){
		PeripheralProperties newPeripheralProperty = null;
		
		if(mPeripherals != null) {
			for(PeripheralProperties peripheralProperty:mPeripherals){			
				if(peripheralProperty.equals(property)){
					newPeripheralProperty = peripheralProperty;
					break;
				}			
			}
		}
		
		return newPeripheralProperty;
	}
	
	
	@Override
	public void restore( Cursor cursor ) {
		// Columns are read by position in CONTENT_PROJECTION order, so the cursor must come from a
		// query using that projection.
		Gson gson = new Gson();
		mBaseUri = CONTENT_URI;
		mId = cursor.getLong( 0 ); 
		mAsset = cursor.getString( 1 ); 
		mName = cursor.getString( 2 ); 
		
		// A TypeToken keeps the generic element type that erasure would lose. Gson builds an
		// ArrayList for a List target, which is what lets the cast succeed.
		Type listStorage = new TypeToken< List<StorageProperties> >() {}.getType();
		// A null column string makes Gson return null. So does the text "null", which is what
		// toContentValues writes for a null list, so null lists come back as null.
		mStorageList = (ArrayList<StorageProperties>)gson.fromJson( cursor.getString( 3 ), listStorage );
		
		Type networklist = new TypeToken< List<NetworkProperties> >() {}.getType();
		mActiveNetworkList = (ArrayList<NetworkProperties>)gson.fromJson( cursor.getString( 4 ), networklist );
		
		Type user = new TypeToken<UserProperties>() {}.getType();
		mUserInfo = gson.fromJson( cursor.getString( 5 ), user );	
		
		Type location = new TypeToken<LocationProperties>() {}.getType();
		mLocation = gson.fromJson( cursor.getString( 6 ), location );
		
		Type listPeripherals = new TypeToken< List<PeripheralProperties> >() {}.getType();
		mPeripherals = (ArrayList<PeripheralProperties>)gson.fromJson( cursor.getString( 7 ), listPeripherals );
		
		
		// parseBoolean gives true only for "true" in any letter case. Null or any other text gives
		// false.
		isRooted = Boolean.parseBoolean(cursor.getString( 8 ));
	}



	@Override
	public ContentValues toContentValues() {
		// The _id column is not set here. Each list or object field becomes one JSON text column
		// that restore(Cursor) turns back into objects.
		Gson gson = new Gson();
		ContentValues values = new ContentValues();
		values.put( Columns.ASSET_ID, mAsset );
		values.put( Columns.DEVICE_NAME, mName );
		values.put( Columns.STORAGE, gson.toJson(mStorageList) );
		values.put( Columns.ACTIVE_NETWORKS, gson.toJson(mActiveNetworkList) );
		values.put( Columns.USER_INFO, gson.toJson(mUserInfo) );
		values.put( Columns.LOCATION, gson.toJson(mLocation) );
		values.put( Columns.PERIPHERALS, gson.toJson(mPeripherals) );
		values.put( Columns.ROOTED,String.valueOf(this.isRooted) );
		return values;
	}   



	@Override
	public String toString() {
		// Used by the log lines in insert and delete. It leaves out firmware and client version,
		// installed services and the BYOD and AT fields.
		return "DeviceProperties [mMake=" + mMake 

				+ ", mModel=" + mModel 

				+ ", mArch=" + mArch 

				+ ", mSerial=" + mSerial 

				+ ", mAsset=" + mAsset 

				+ ", mName=" + mName 

				+ ", mProductNum=" + mProductNum 

				+ ", mCountryCode=" + mCountryCode 

				+ ", mCpu=" + mCpu  

				+ ", mMemory=" + mMemory 

				+ ", mGraphics=" + mGraphics 

				
				+ ", mDeviceType=" + mDeviceType 

				+ ", mStorageList=" + mStorageList 

				+ ", mActiveNetworkList=" + mActiveNetworkList 

				+ ", mUserInfo=" + mUserInfo 

				+ ", mLocation=" + mLocation 

				+ ", mPeripherals=" + mPeripherals +
				
				", mOSProperties="+mOSProperties+

				", isRooted="+isRooted +
				
				", mPushKey="+mPushKey+"]" ; 
	}


	/**
	 * Reads the device properties from the deviceState table of the given database
	 */
	public static final DeviceProperties getDevicePropertiesV1(Context context, SQLiteDatabase db) {

		// Columns are looked up by name, so this does not depend on CONTENT_PROJECTION order. The
		// method returns null if the table is empty.
		DeviceProperties deviceProperties = null;

		Cursor cursor = null;

		try {
			cursor = db.query( "deviceState", null, null, null, null, null, null);

			if( cursor != null && cursor.moveToFirst() ) {

				deviceProperties = new DeviceProperties();

				Gson gson = new Gson();



				// getColumnIndexOrThrow throws IllegalArgumentException for a missing column. That
				// exception is caught below, so the object filled up to that point is still
				// returned.
				deviceProperties.setAsset(cursor.getString(cursor.getColumnIndexOrThrow("assetId")));
				deviceProperties.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("deviceName")));
				// The firmware version is not read from the table; it comes from the release
				// string of the Android build the code is running on.
				deviceProperties.setFirmwareVersion(Build.VERSION.RELEASE);


				Type listStorage = new TypeToken< List<StorageProperties> >() {}.getType();
				deviceProperties.setStorageProperties((ArrayList<StorageProperties>) gson.fromJson( cursor.getString( cursor.getColumnIndexOrThrow("storage")), listStorage ));
				Type networklist = new TypeToken< List<NetworkProperties> >() {}.getType();
				deviceProperties.setNetworkProperties((ArrayList<NetworkProperties>) gson.fromJson( cursor.getString( cursor.getColumnIndexOrThrow("activeNetworks")), networklist ));	

				Type user = new TypeToken<UserProperties>() {}.getType();
				deviceProperties.setUserProperties((UserProperties) gson.fromJson( cursor.getString( cursor.getColumnIndexOrThrow("userInfo")), user ));

				Type location = new TypeToken<LocationProperties>() {}.getType();
				deviceProperties.setLocationProperties((LocationProperties) gson.fromJson( cursor.getString( cursor.getColumnIndexOrThrow("location")), location ));

				Type listPeripherals = new TypeToken< List<PeripheralProperties> >() {}.getType();
				deviceProperties.setPeripherals((ArrayList<PeripheralProperties>) gson.fromJson( cursor.getString( cursor.getColumnIndexOrThrow("peripherals")), listPeripherals ));

				String isDeviceRoot = cursor.getString(cursor.getColumnIndexOrThrow("rooted"));
				// Only the exact text "true" maps to true. The comparison is case-sensitive,
				// unlike parseBoolean in restore(Cursor).
				deviceProperties.setIsRooted("true".equals(isDeviceRoot)?true:false);

			}

		}catch(IllegalArgumentException iex) {
			Logger.log(TAG , "Got exception while reading properties : " + iex.getMessage());			
		}catch (JsonSyntaxException jsonException) {
			Logger.log(TAG , "Got exception while reading properties : " + jsonException.getMessage());
		}finally {
			// Closed on every path, including after a caught exception.
			if(cursor != null) {
				cursor.close();
			}
		}
		return deviceProperties;
	}

	public void setEnteringATMode(boolean mIsEnteringATMode) {
		this.mIsEnteringATMode = mIsEnteringATMode;
	}

	
	/**
	 * Unboxes mIsEnteringATMode, so setEnteringATMode or JSON input must have supplied it first.
	 * It is never restored from the table.
	 */
	public boolean getEnteringATMode() {
		return mIsEnteringATMode;
	}

	
	public void setmByodSelection(Boolean mByodSelection) {
		this.mByodSelection = mByodSelection;
	}

	
	public Boolean getmByodSelection() {
		return this.mByodSelection;
	}




	public void setATModeSupport(String mATModeSupport) {
		this.mATModeSupport = mATModeSupport;
	}


	public String getATModeSupport() {
		return this.mATModeSupport;
	}


	public void setATMode(boolean mATMode) {
		this.mATMode = mATMode;		
	}


	/**
	 * Unboxes mATMode, with the same rule: it must be set before this is read.
	 */
	public boolean getATMode() {
		return this.mATMode;
	}
}
