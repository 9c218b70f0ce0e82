/*
 * Builds and migrates the agent's SQLite schema. getInstance hands out one shared helper. onCreate
 * builds every table at the current version in a single pass, and onUpgrade moves an installed
 * database forward one version step at a time. The create methods use CREATE TABLE IF NOT EXISTS,
 * so both paths can share them, while the drop and ALTER helpers run only where a step needs them.
 * The application context saved by getInstance is read later by the version-1 migration, so the
 * helper must only be obtained through getInstance.
 */
package com.hp.apmagent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.utils.AppConfig;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.ArrayList;

/**
 * Creates and upgrades the agent's SQLite database.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{



    private static final String LOG_TAG = "DatabaseHelper";

    /**
     * Shared singleton. close resets it to null so the next getInstance opens a new helper.
     */
    private static DatabaseHelper instance;

    /**
     * Assigned whenever getInstance builds a new instance. onUpgrade and migrateV1Data pass it to
     * the model, key and preference classes.
     */
    private static Context appContext;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open.
     * onUpgrade then needs a step that ends at the new value, and onCreate must build the same
     * final schema.
     */
    private static final int DATABASE_VERSION = 12;
    private static String databaseName = "lighthouse.db";

    // A null name makes SQLiteOpenHelper use an in-memory database
    static{
        // The flag is read only once, when the class initializes, so it must be set before
        // DatabaseHelper is first touched; changing it later leaves databaseName as it was.
        if(AppConfig.inMemoryDatabase == true){
            databaseName = null;
        }
    }

    private DatabaseHelper(Context context)
    {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context)
    {
        // Lazy creation is synchronized, so concurrent first callers share one instance. Only the
        // application context is stored, so the static fields never hold the context object that
        // was passed in.
        if (instance == null)
        {
            appContext = context.getApplicationContext();
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public synchronized void close()
    {
        // The singleton is cleared before the database closes, so a later getInstance builds a
        // fresh helper instead of returning this closed one.
        instance = null;
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        Logger.debug(LOG_TAG, "Creating tables...");

        // Order matters here. gold_list_apps must exist before alterGoldListAppsTableAddColumns
        // adds optional and publisher, which its CREATE statement leaves out. A fresh database
        // reaches version 12 here directly and never passes through onUpgrade.
        createJobsAndEventsTables(database);
        ensureGoldListAppsTable(database);
        ensureSoftwareInventoryTable(database);
        alterGoldListAppsTableAddColumns(database);

        ensureMobileBatteryTable(database);
        ensureMobileDeviceAppTable(database);
        ensureMobileStorageTable(database);
        ensureMemoryTable(database);

    }

    private void ensureGoldListAppsTable(SQLiteDatabase database)
    {
        createGoldListAppsTable(database);                             //Check for table if not exists create table
    }

    private void ensureMemoryTable(SQLiteDatabase database)
    {
        createMemoryTable(database);
    }

    private void ensureSoftwareInventoryTable(SQLiteDatabase database) {
        createSoftwareInventoryTable(database);
    }

    private void ensureMobileBatteryTable(SQLiteDatabase database) {
        createMobileBatteryTable(database);
    }

    private void ensureMobileDeviceAppTable(SQLiteDatabase database) {
        createMobileDeviceAppTable(database);
    }

    private void ensureMobileStorageTable(SQLiteDatabase database) {
        createMobileStorageTable(database);
    }

    private void createSoftwareInventoryTable(SQLiteDatabase database) {

        database.execSQL("CREATE TABLE IF NOT EXISTS software_inventory_list(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                ", app_id TEXT" +
                ", install_location TEXT" +
                ", install_date TEXT" +
                ", last_update TEXT" +
                ", store_version TEXT" +
                ", name TEXT" +
                ", version TEXT" +
                " )");
    }

    private void createMobileBatteryTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS mobile_battery(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                ", eventdate TEXT" +
                ", detected TEXT" +
                ", health TEXT" +
                ", tech TEXT" +
                ", designcap INTEGER" +
                ", remaincap INTEGER" +
                ", avgcurrent INTEGER" +
                ", current INTEGER" +
                ", voltage INTEGER" +
                ", temperature INTEGER" +
                " )");
    }

    private void createMobileDeviceAppTable(SQLiteDatabase database) {
        // packagename is NOT NULL UNIQUE, so the table holds at most one row per package, and a
        // second insert for the same package violates the constraint.
        database.execSQL("CREATE TABLE IF NOT EXISTS mobile_deviceapp(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                ", packagename TEXT NOT NULL UNIQUE" +
                ", appname TEXT" +
                ", packageversion TEXT" +
                ", updatedate TEXT " +
                ",status TEXT " +
                ")");


    }

    private void createMobileStorageTable(SQLiteDatabase database) {
        // The key column is storage_id rather than _id, as it is memory_id in mobile_memory, so
        // lookups by row id must use these names.
        database.execSQL("CREATE TABLE IF NOT EXISTS mobile_storage(storage_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
                ", storage_path TEXT " +
                ", storage_uuid TEXT"+
                ", storage_type TEXT" +
                ", storage_removable TEXT" +
                ", storage_instance TEXT " +
                ",storage_state TEXT" +
                ", storage_size INTEGER" +
                ", storage_freespace INTEGER " +
                ",storage_descrition TEXT " +
                ",storage_status TEXT " +
                ")");

    }

private void createMemoryTable(SQLiteDatabase database){
    Logger.info(LOG_TAG, "into createMemoryTable()");
    database.execSQL("CREATE TABLE IF NOT EXISTS mobile_memory(memory_id INTEGER PRIMARY KEY AUTOINCREMENT " +
             " NOT NULL" +
            ", memory_level_type TEXT" +
            ", memory_level INTEGER" +

            ", captured_datetime TEXT" +
            ",avail_memory INTEGER" +
            ")");

}


    private void createGoldListAppsTable(SQLiteDatabase database)
    {
        // Built without the optional and publisher columns; alterGoldListAppsTableAddColumns adds
        // them both in onCreate and in the version-6 upgrade step.
        database.execSQL("CREATE TABLE IF NOT EXISTS gold_list_apps(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"+
                ",job_id INTEGER"+
                ",package_name TEXT"+
                ",json_data TEXT"+
                ",app_title TEXT"+
                ",app_description TEXT"+
        		",app_icon_url TEXT"+
        		",app_version TEXT"+ 
                ",status TEXT"+
        		",app_icon BLOB" +
        		", flags INTEGER " +
                ")" );
    }

    private void createJobsAndEventsTables(SQLiteDatabase database)
    {
        //Create jobs table
        database.execSQL("CREATE TABLE IF NOT EXISTS jobs(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,jobId INTEGER NOT NULL,jobType TEXT,method TEXT,state TEXT," +
                "jobProcessingState TEXT,data TEXT,serviceKey TEXT,createdTs TEXT,securityBlockSignature TEXT, jobResponse TEXT)");

        //Create deviceState table
        database.execSQL("CREATE TABLE IF NOT EXISTS deviceState(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,assetId TEXT,deviceName TEXT," +
                "storage TEXT,activeNetworks TEXT,userInfo TEXT,location TEXT,peripherals TEXT,rooted TEXT,software TEXT)");

        //Create events table
        database.execSQL("CREATE TABLE IF NOT EXISTS events(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,eventTriggerType TEXT,eventType TEXT," +
                "eventState TEXT,eventCreatedTs TEXT)");
    }

    /**
     * Drops the three tables that createJobsAndEventsTables builds. IF EXISTS keeps each statement
     * from failing when that table is absent.
     */
    private void dropJobsAndEventsTables(SQLiteDatabase database)
    {
        Logger.debug(LOG_TAG, "Droping tables");
        database.execSQL("DROP TABLE IF EXISTS jobs");
        database.execSQL("DROP TABLE IF EXISTS events");
        database.execSQL("DROP TABLE IF EXISTS deviceState");
    }

    /**
     * Removes lh_settings and catalog. Only upgradeV3ToV4 calls this, after it has created
     * gold_list_apps.
     */
    private void dropVersion3Tables(SQLiteDatabase database)
    {
        Logger.debug(LOG_TAG, "Droping tables of version 3 #");
        database.execSQL("DROP TABLE IF EXISTS lh_settings");
        database.execSQL("DROP TABLE IF EXISTS catalog");
    }
    
    private void dropWifiGoldListTable(SQLiteDatabase database)
    {
        Logger.debug(LOG_TAG, "Droping tables");
        database.execSQL("DROP TABLE IF EXISTS wifi_gold_list");    
    }

    private void recreateJobsAndEventsTables(SQLiteDatabase database)
    {
        dropJobsAndEventsTables(database);
        createJobsAndEventsTables(database);
    }
    
    private void alterGoldListAppsTableAddColumns(SQLiteDatabase database)
    {
        Logger.debug(LOG_TAG, "In alterGoldListAppsTableAddColumns method");
        
        // SQLite rejects ADD COLUMN for a column that already exists, so this must run exactly
        // once per database: after the fresh CREATE in onCreate, or in the version-6 upgrade step.
        // Rows that already exist get optional = 'false' from the DEFAULT.
        String alterTableOptionalColumn = "ALTER TABLE gold_list_apps ADD COLUMN optional TEXT  DEFAULT 'false' ";
        String alterTablePublisherColumn = "ALTER TABLE gold_list_apps ADD COLUMN publisher TEXT ";
        
        Logger.debug(LOG_TAG, "Alter Table Query for adding Optional Column=    "+alterTableOptionalColumn);
        Logger.debug(LOG_TAG, "Alter Table Query for adding Publisher Column= "+alterTablePublisherColumn);
        
        database.execSQL(alterTableOptionalColumn);
        database.execSQL(alterTablePublisherColumn);
        
    }

    private void upgradeV11ToV12(SQLiteDatabase database){
        Logger.debug(LOG_TAG, "Upgrade From V11 to V12");
        dropWifiGoldListTable(database);
    }

    private void upgradeV2ToV3(SQLiteDatabase database)
    {
        createGoldListAppsTable(database);
    }

    private void upgradeV10ToV11(SQLiteDatabase database){
        Logger.debug(LOG_TAG, "Upgrade From V10 to V11");
        createMemoryTable(database);

    }
    private void upgradeV3ToV4(SQLiteDatabase database)
    {
        createGoldListAppsTable(database);
        dropVersion3Tables(database);
    }

    private void upgradeV9ToV10(SQLiteDatabase database){
        Logger.debug(LOG_TAG, "Upgrade From V9 to V10");
        createMobileStorageTable(database);
    }
    private void upgradeV4ToV5(SQLiteDatabase database)
    {
    }
    
    private void upgradeV5ToV6(SQLiteDatabase database)
    {
        createSoftwareInventoryTable(database);
    }
    private void upgradeV6ToV7(SQLiteDatabase database)
    {
        Logger.debug(LOG_TAG, "Upgrade From V6 to V7");
        alterGoldListAppsTableAddColumns(database);
    }

    private void addMobileBatteryTableOnUpgrade(SQLiteDatabase database)
    {
        Logger.debug(LOG_TAG, "Upgrade From V7 to V8");
        createMobileBatteryTable(database);

    }

    private void upgradeV8ToV9(SQLiteDatabase database)
    {
        Logger.debug(LOG_TAG, "Upgrade From V8 to V9");
        createMobileDeviceAppTable(database);
    }
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Logger.debug(LOG_TAG, "Database upgrading from " + oldVersion + " to " + newVersion);
        // Every branch raises oldVersion by one, so a single call falls through all the later
        // steps. Starting from 9, it creates mobile_storage (9 to 10), creates mobile_memory (10 to
        // 11), then drops wifi_gold_list (11 to 12). newVersion is only logged.
        if (oldVersion == 1)
        {
            // Version-1 rows are moved first, then key material and agent preferences are
            // migrated. appContext is set here because the helper can only be built through
            // getInstance.
            migrateV1Data(database);
            KeyManager.getInstance(appContext).restoreFromPreferences();
            SecurePreferences.getInstance(appContext).migrateAgentPreferences();
            oldVersion = 2;
        }
        if (oldVersion == 2)
        {
            upgradeV2ToV3(database);
            oldVersion = 3;
        }
        if (oldVersion == 3)
        {
            upgradeV3ToV4(database);
            oldVersion = 4;
        }
        if (oldVersion == 4)
        {
            upgradeV4ToV5(database);
            oldVersion = 5;
        }
        if (oldVersion == 5)
        {
            upgradeV5ToV6(database);
            oldVersion = 6;
        }
        if (oldVersion == 6)
        {
            upgradeV6ToV7(database);
            oldVersion = 7;
        }
        if (oldVersion == 7)
        {
            addMobileBatteryTableOnUpgrade(database);
            oldVersion = 8;
        }
        if (oldVersion == 8)
        {
            upgradeV8ToV9(database);
            oldVersion = 9;
        }
        if (oldVersion == 9)
        {
            upgradeV9ToV10(database);
            oldVersion = 10;
        }
        if (oldVersion == 10)
        {
            upgradeV10ToV11(database);
            oldVersion = 11;
        }

        // The last step leaves oldVersion alone, because 12 is the current version.
        if(oldVersion == 11)
        {
            upgradeV11ToV12(database);
        }
    }

    private void migrateV1Data(SQLiteDatabase database)
    {
        Logger.debug(LOG_TAG, "Writing previous data from version1 to version2");
        // All version-1 rows are read into memory before the transaction starts, because
        // recreateJobsAndEventsTables drops the tables they come from.
        ArrayList<Job> jobs = Job.getJobsV1(appContext, database);
        ArrayList<Event> events = Event.getEventsV1(appContext, database);
        DeviceProperties deviceProperties = DeviceProperties.getDevicePropertiesV1(appContext, database);
        try
        {
            // Dropping, recreating and reinserting share one transaction. If any step throws, the
            // exception is only printed, setTransactionSuccessful is skipped, and endTransaction
            // closes the transaction without committing it. onUpgrade carries on to the version-2
            // step either way.
            database.beginTransaction();
            recreateJobsAndEventsTables(database);
            // A null result from a V1 reader simply skips the reinsert for that table.
            if (jobs != null)
            {
                for (Job job : jobs)
                {
                    database.insert("jobs", null, job.toContentValues());
                }
            }
            if (events != null)
            {
                for (Event event : events)
                {
                    database.insert("events", null, event.toContentValues());
                }
            }
            if (deviceProperties != null)
            {
                database.insert("deviceState", null, deviceProperties.toContentValues());
            }
            database.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            database.endTransaction();
        }
    }
}
