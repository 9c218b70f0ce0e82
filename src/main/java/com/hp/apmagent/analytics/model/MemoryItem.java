/*
 * Maps rows of the mobile_memory table to MemoryItem objects and back, on top of ProviderRecord.
 * The static restore methods query through the inherited getContentList with CONTENT_PROJECTION,
 * and restore fills an item from each cursor row by fixed column position. toContentValues
 * supplies the columns to write, and delete targets one row by memoryId. The fields also carry
 * Gson annotations with camelCase names.
 */
package com.hp.apmagent.analytics.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.util.Logger;
import com.hp.apmagent.db.provider.ProviderRecord;

import java.util.ArrayList;

/*
 * Model class for the entry in the mobile_memory table of the content provider
 */
public class MemoryItem extends ProviderRecord {

  private final static String TAG=MemoryItem.class.getSimpleName();
  @Expose
  @SerializedName("memoryId")
  public int memoryId;
  @Expose
  @SerializedName("memoryLevelType")
  public String memoryLevelType;
  @Expose
  @SerializedName("memoryLevel")
  public int memoryLevel;
  @Expose
  @SerializedName("capturedTime")
  public String capturedTime;
  @Expose
  @SerializedName("availMemory")
  public long availMemory;

  public static final String TABLE_NAME = "mobile_memory";
  /**
   * Built by appending "/mobile_memory" to ProviderRecord.CONTENT_URI; every query and delete in
   * this class passes it.
   */
  public static final Uri CONTENT_URI = Uri.parse(ProviderRecord.CONTENT_URI + "/" + TABLE_NAME);

  /**
   * The column order here must match ColumnIndex, because restore reads cursor values by position:
   * index 0 is memory_id and index 4 is avail_memory. Reordering one without the other shifts
   * every field.
   */
  public static final String[] CONTENT_PROJECTION = {
          Columns.MEMORY_ID,
          Columns.MEMORY_LEVEL_TYPE,
          Columns.MEMORY_LEVEL,
          Columns.CAPTURED_TIME,
          Columns.AVAIL_MEMORY
  };

  public MemoryItem() {
    mBaseUri = CONTENT_URI;
  }

  public static class Columns {
    public static final String MEMORY_ID = "memory_id";
    public static final String MEMORY_LEVEL_TYPE = "memory_level_type";
    public static final String MEMORY_LEVEL = "memory_level";
    public static final String CAPTURED_TIME = "captured_datetime";
    public static final String AVAIL_MEMORY = "avail_memory";
  }

  public static class ColumnIndex {
    public static final int MEMORY_ID = 0;
    public static final int MEMORY_LEVEL_TYPE = 1;
    public static final int MEMORY_LEVEL = 2;
    public static final int CAPTURED_TIME = 3;
    public static final int AVAIL_MEMORY = 4;
  }

  /*
   * Fetch all memory listings from the internal store
   */
  public static ArrayList<MemoryItem> restoreAll(final Context context) {
    Logger.d(TAG, "Inside restoreAll MemoryItem");
    if (null == context) {
      throw new IllegalArgumentException("Context cannot be null");
    }
    // Passes null selection and selection arguments, so no row filter is applied and every stored
    // row is returned.
    return MemoryItem.getContentList(context,
            MemoryItem.class,
            CONTENT_PROJECTION,
            CONTENT_URI,
            null,
            null);
  }

  /*
   * Fetch the stored memory items using the captured date-time
   */
  public static ArrayList<MemoryItem> restoreContentWithCapturedTime(final Context context,
                                                                     final String fromCapturedTime,
                                                                     final String toCapturedTime) {
    if (null == context) {
      throw new IllegalArgumentException("Required parameter can not be null");
    }
    // Both bounds are inclusive and are bound as selection arguments rather than concatenated into
    // the SQL. Only the context is checked for null, not the two time bounds.
    return MemoryItem.getContentList(context,
            MemoryItem.class,
            CONTENT_PROJECTION,
            CONTENT_URI,
            Columns.CAPTURED_TIME + " >= ?" + " AND " + Columns.CAPTURED_TIME + "<= ?",
            new String[]{fromCapturedTime, toCapturedTime});
  }

  /*
   * Delete stored memory item from the memory table
   */
  public int delete(final Context context) {
    Logger.i(TAG, "Inside deleteEvent "+toString());
    // Matches the row by memoryId, which restore fills from the cursor. An item built with the
    // constructor and never restored has memoryId 0. The inherited delete's result is returned
    // unchanged.
    int result = delete(context,
            MemoryItem.CONTENT_URI,
            Columns.MEMORY_ID + " = ?",
            new String[]{String.valueOf(this.memoryId)});
    return result;
  }

  /*
   * Insert the memory model to the internal storage
   */
  public void insert(final Context context) {
    Logger.i(TAG, "Inside insert MemoryItem");
    save(context);
  }

  @Override
  public void restore(Cursor cursor) {
    // Resets the base URI so an item filled from a cursor points at this table however it was
    // constructed.
    mBaseUri = CONTENT_URI;
    memoryId = cursor.getInt(ColumnIndex.MEMORY_ID);
    memoryLevelType = cursor.getString(ColumnIndex.MEMORY_LEVEL_TYPE);
    memoryLevel = cursor.getInt(ColumnIndex.MEMORY_LEVEL);
    capturedTime = cursor.getString(ColumnIndex.CAPTURED_TIME);
    availMemory = cursor.getLong(ColumnIndex.AVAIL_MEMORY);
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    // memory_id is not put into the values, so writing these values never sets the row id from
    // memoryId.
    values.put(Columns.MEMORY_LEVEL_TYPE, memoryLevelType);
    values.put(Columns.MEMORY_LEVEL,  memoryLevel);
    values.put(Columns.CAPTURED_TIME, capturedTime);
    values.put(Columns.AVAIL_MEMORY, availMemory);
    return values;
  }

  @Override
  public String toString() {
    return "MemoryItem{" +
            "memoryId=" + memoryId +
            ", memoryLevelType='" + memoryLevelType + '\'' +
            ", memoryLevel=" + memoryLevel +
            ", capturedTime='" + capturedTime + '\'' +
            ", availMemory='" + availMemory + '\'' +
            '}';
  }

}
