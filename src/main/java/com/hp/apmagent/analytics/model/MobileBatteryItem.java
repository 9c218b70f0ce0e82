/*
 * Maps one battery reading to a row of the mobile_battery table through the content-provider base
 * record, turning fields into ContentValues for save and reading them back from a Cursor. The
 * constructor and restore both bind the record to this table's URI, so the inherited save, delete
 * and query helpers act on this table. Reads depend on CONTENT_PROJECTION and ColumnIndex
 * agreeing, because restore fetches every column by a fixed position. The Gson annotations let the
 * same object be serialized with the column names as JSON keys.
 */
package com.hp.apmagent.analytics.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.db.provider.ProviderRecord;
import com.hp.util.Logger;

import java.util.ArrayList;

public class MobileBatteryItem extends ProviderRecord {

    public static final String TABLE_NAME = "mobile_battery";

    private static final String TAG = MobileBatteryItem.class.getSimpleName();

    /**
     * Built by appending the table name to the provider's base URI, giving base +
     * "/mobile_battery".
     */
    public final static Uri CONTENT_URI =
            Uri.parse(ProviderRecord.CONTENT_URI + "/" + TABLE_NAME);

    /**
     * This order fixes the cursor positions that restore reads: _id is at 0 and temperature at 10,
     * matching ColumnIndex, so adding or moving a column means changing both together.
     */
    public final static String[] CONTENT_PROJECTION = {
            "_id", Columns.EVENT_DATE, Columns.DETECTED, Columns.HEALTH, Columns.TECH,
            Columns.DESIGN_CAP, Columns.REMAIN_CAP, Columns.AVG_CURRENT, Columns.CURRENT,
            Columns.VOLTAGE, Columns.TEMPERATURE
    };

    public MobileBatteryItem() {
        mBaseUri = CONTENT_URI;
    }

    @SerializedName(Columns.EVENT_DATE)
    @Expose
    public String eventdate;

    @SerializedName(Columns.DETECTED)
    @Expose
    public String detected;

    @SerializedName(Columns.HEALTH)
    @Expose
    public String health;

    @SerializedName(Columns.TECH)
    @Expose
    public String tech;

    @SerializedName(Columns.DESIGN_CAP)
    @Expose
    public Integer designcap;

    @SerializedName(Columns.REMAIN_CAP)
    @Expose
    public Integer remaincap;

    @SerializedName(Columns.AVG_CURRENT)
    @Expose
    public Integer avgcurrent;

    @SerializedName(Columns.CURRENT)
    @Expose
    public Integer current;

    @SerializedName(Columns.VOLTAGE)
    @Expose
    public Integer voltage;

    @SerializedName(Columns.TEMPERATURE)
    @Expose
    public Integer temperature;

    /**
     * Removes this record's own row by matching the inherited mId against _id and returns the
     * count the provider reports, so 0 means no row had that id. Unlike the static overload, it
     * does not check the context for null.
     */
    public int delete(Context context) {
        Logger.debug(TAG, "Inside deleteEvent " + toString());
        String selectionArgs[] = {String.valueOf(mId)};
        return delete(context, CONTENT_URI, "_id = ?", selectionArgs);
    }

    /**
     * Filters on battery_id rather than _id, and binds the id as a selection argument instead of
     * placing it in the SQL text.
     */
    public static int delete(Context context, String batteryId) {
        Logger.debug(TAG, "Inside delete battery," + batteryId);
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");

        String where = Columns.BATTERY_ID + " = ?";
        String[] args = {batteryId};
        return delete(context, CONTENT_URI, where, args);
    }

    public void insert(Context context) {
        Logger.debug(TAG, "Inside insert battery");
        save(context);
    }

    /**
     * No selection or arguments are passed, so every row of the table is returned, each one built
     * through restore.
     */
    public static ArrayList<MobileBatteryItem> restoreAll(Context context) {
        Logger.info(TAG, "Inside restoreAll battery");
        if (null == context)
            throw new IllegalArgumentException("Context cannot be null");

        return getContentList(context, MobileBatteryItem.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
    }

    /**
     * Reads by position, so the cursor must come from a query that used CONTENT_PROJECTION.
     */
    @Override
    public void restore(Cursor curs) {
        mBaseUri = CONTENT_URI;
        mId = curs.getLong(ColumnIndex._ID);
        eventdate = curs.getString(ColumnIndex.EVENT_DATE);
        detected = curs.getString(ColumnIndex.DETECTED);
        health = curs.getString(ColumnIndex.HEALTH);
        tech = curs.getString(ColumnIndex.TECH);
        designcap = curs.getInt(ColumnIndex.DESIGN_CAP);
        remaincap = curs.getInt(ColumnIndex.REMAIN_CAP);
        avgcurrent = curs.getInt(ColumnIndex.AVG_CURRENT);
        current = curs.getInt(ColumnIndex.CURRENT);
        voltage = curs.getInt(ColumnIndex.VOLTAGE);
        temperature = curs.getInt(ColumnIndex.TEMPERATURE);
    }

    /**
     * _id is left out, so only data columns are written and the row id stays with the provider; a
     * null Integer field is put as a null value.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Columns.EVENT_DATE, eventdate);
        cv.put(Columns.DETECTED, detected);
        cv.put(Columns.HEALTH, health);
        cv.put(Columns.TECH, tech);
        cv.put(Columns.DESIGN_CAP, designcap);
        cv.put(Columns.REMAIN_CAP, remaincap);
        cv.put(Columns.AVG_CURRENT, avgcurrent);
        cv.put(Columns.CURRENT, current);
        cv.put(Columns.VOLTAGE, voltage);
        cv.put(Columns.TEMPERATURE, temperature);
        return cv;
    }

    /**
     * These strings serve as projection entries, ContentValues keys and JSON names; BATTERY_ID
     * appears only as a delete filter and is not in the projection.
     */
    public static class Columns {

        public static final String EVENT_DATE = "eventdate";
        public static final String DETECTED = "detected";
        public static final String HEALTH = "health";
        public static final String TECH = "tech";
        public static final String DESIGN_CAP = "designcap";
        public static final String REMAIN_CAP = "remaincap";
        public static final String AVG_CURRENT = "avgcurrent";
        public static final String CURRENT = "current";
        public static final String VOLTAGE = "voltage";
        public static final String TEMPERATURE = "temperature";
        public static final String BATTERY_ID = "battery_id";
    }

    /**
     * Each constant must equal its column's index in CONTENT_PROJECTION.
     */
    public static class ColumnIndex {
        public static final int _ID = 0;
        public static final int EVENT_DATE = 1;
        public static final int DETECTED = 2;
        public static final int HEALTH = 3;
        public static final int TECH = 4;
        public static final int DESIGN_CAP = 5;
        public static final int REMAIN_CAP = 6;
        public static final int AVG_CURRENT = 7;
        public static final int CURRENT = 8;
        public static final int VOLTAGE = 9;
        public static final int TEMPERATURE = 10;
    }
}
