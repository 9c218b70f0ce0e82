/*
 * Stores agent events as rows of an "events" content-provider table and builds the signed JSON
 * envelope that is sent for an event. Callers queue work through processEvent or pushEvent, and
 * both insert a row in the new state. pushEvent also removes an earlier matching row and pokes
 * PendingSyncManager, but it skips the insert when that row is in progress. restoreEvents,
 * getEventsV1 and isExistInDatabase read rows back, and restore maps a cursor row by position.
 * deleteEvent and updateEvent act on the row id held in mId. getEventResponse does not touch
 * storage: it wraps an EventPayload with a hashed, signed security block.
 */
package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.hp.apmagent.db.provider.ProviderRecord;
import com.hp.apmagent.jobs.PendingSyncManager;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.network.NetworkManager;
import com.hp.util.CryptoUtils;
import com.hp.util.Logger;
import com.hp.util.DateUtils;
import com.hp.lhagent.data.security.KeyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Row model for the events table; mId and mBaseUri are inherited from ProviderRecord, and the four
 * private fields map to the columns named in Columns.
 */
public class Event extends ProviderRecord {
    
    /**
     * Column names of the events table; the row id column is the literal "_id" used in every query
     * below.
     */
    public static final class Columns {
        /** The type of event */
        public static final String EVENT_TYPE = "eventType";

        /** The event trigger type */
        public static final String EVENT_TRIGGER = "eventTriggerType";

        /** The state of the event for processing */
        public static final String EVENT_STATE = "eventState";

        /** The Time at which the trigger occurred */
        public static final String EVENT_CREATED_TIMESTAMP = "eventCreatedTs";

    }
    
    /**
     * Values stored in the eventState column; ALL is never written by this class and only tells
     * restoreEvents to drop its state filter.
     */
    public static final class Status {
        public static final String ALL = "all";
        public static final String NEW = "new";
        public static final String IN_PROGRESS = "in_progress";
        public static final String SUCCESS = "success";
        public static final String FAILED = "failed";
        public static final String USER_ACTION_REQUIRED = "user_action_required";

    }

    /**
     * Values for the eventType column, passed as pEventType to processEvent, pushEvent and
     * restoreEvents; pushEvent handles APP_GOLD_LIST_STATE differently from the rest.
     */
    public static final class Type {
        /* Inventory Event Announcement Msg */
        public static final String SOFTWARE_ANNOUNCE_CHANGE = "announce-inventory-changed";

        /* Device Information Inventory Event Msg */
        public static final String CHANGE = "DeviceChangedEvent";

        public static final String SECURITY = "DeviceSecurityEvent";

        public static final String LOCK_STATE = "DeviceAdminLockStateEvent";

        public static final String UPDATE_DEVICE_LOCATION = "UpdateDeviceLocation";
        
        public static final String DEVICE_HIERARCHY_LOCATION_EVENT = "DeviceHierarchyLocationUpdated";

        /* App gold list Msg  */
        public static final String APP_GOLD_LIST_STATE = "apps-status";

        /* memory events */
        public static final String MEMORY_EVENT = "memory_event";
        
        /* device app events */
        public static final String DEVICE_APP_EVENT = "device_app_event";
        
        /* device app updated events */
        public static final String DEVICE_APP_UPDATED_EVENT = "device_app_updated_event";
        
        /* device apps update events */
        public static final String DEVICE_APPS_UPDATE_EVENT = "device_app_update_event";       
        
        /* storage events */
        public static final String STORAGE_EVENT = "storage_event";
        
        /* customer events */
        public static final String CUSTOMER_EVENT = "customer_event";
        
        /* system events */
        public static final String SYSTEM_EVENT = "system_event";
        
        /* battery events */
        public static final String BATTERY_EVENT = "battery_event";
        
        /* application utilization Msg  */
        public static final String APP_UTIL = "AppUtil";
        
        /* network utilization Msg  */
        public static final String NETWORK_UTIL = "NetworkUtilization";
        
        /* device app removed/uninstalled events */
        public static final String DEVICE_APP_REMOVED_EVENT = "device_app_removed_event";
        
    }

    public static final class Severity {
        public static final String INFO = "info";
        public static final String WARNING = "warning";
        public static final String ERROR = "error";
        public static final String CRITICAL = "critical";
    }

    /**
     * Values for the eventTrigger column; pushEvent and restoreEvents match rows on this value
     * together with the event type.
     */
    public static final class TriggerType {
        // Network Heart Beat Triggers
        public static final String HEARTBEAT = "trigger_heartbeat";
        public static final String HEARTBEAT_ENTER_ANTITHEFT = "trigger_heartbeat_enter_antitheft";
        public static final String HEARTBEAT_WITHOUT_STORAGE = "trigger_heartbeat_without_storage";

        // Network Location Update Triggers
        public static final String UPDATE_DEVICE_LOCATION_HEARTBEAT = "trigger_update_location";

        // Device Property Change Triggers
        public static final String SOFTWARE_INVENTORY_CHANGE = "trigger_inventory_change";
        public static final String PROPERTY_CHANGE = "trigger_property_change";
        public static final String POLICY_VIOLATIONS = "trigger_policy_violation";
        public static final String DEVICE_UNLOCKED = "trigger_device_unlocked";

        // App utilization collection
        public static final String APP_UTIL_COLLECTION = "trigger_app_utilization";

        // network utilization collection
        public static final String NETWORK_UTILIZATION_COLLECTION = "send_network_utils";
        
        // send memory event
        public static final String SEND_MEMORY_EVENT = "send_memory_event";
        
        // send device app event
        public static final String SEND_DEVICEAPP_EVENT = "send_device_app_event";

        //send storage event
        public static final String SEND_STORAGE_EVENT = "send_storage_event";
        
        // send customer event
        public static final String SEND_CUSTOMER_EVENT = "send_customer_event";
        public static final String SEND_DEVICE_HIERARCHY_LOCATION_EVENT = "send_device_hierarchy_location_event";
        // send system event
        public static final String SEND_SYSTEM_EVENT = "send_system_event";
        // send battery event
        public static final String SEND_BATTERY_EVENT = "send_battery_event";

    }

    /**
     * Log tag, the simple class name "Event".
     */
    public final static String TAG = Event.class.getSimpleName();

    /**
     * Held on the instance only; toContentValues and restore never touch it, so it is not stored
     * with the row.
     */
    public EventPayload mEventPayload;

    /**
     * restore depends on this column order: index 0 is _id, 1 is type, 2 is trigger, 3 is state
     * and 4 is the created timestamp. Reordering it without changing restore would put values into
     * the wrong fields.
     */
    public static final String[] CONTENT_PROJECTION = { "_id", Columns.EVENT_TYPE, Columns.EVENT_TRIGGER, Columns.EVENT_STATE,
        Columns.EVENT_CREATED_TIMESTAMP };

    /** Table in the DB to write records to */
    public static final String TABLE_NAME = "events";

    /** The base Uri for this data type */
    public static final Uri CONTENT_URI = Uri.parse(ProviderRecord.CONTENT_URI + "/" + TABLE_NAME);

    /**
     * Processing state, one of the Status values; a fresh Event starts as Status.NEW.
     */
    private String mEventState ;

    private String mEventType;

    /**
     * Creation time as decimal epoch-millisecond text, as processEvent and pushEvent write it;
     * toString parses it back as a long.
     */
    private String mEventTimeStamp;

    private String mEventTriggerType;

    /**
     * Sets the base Uri that ProviderRecord writes to and defaults the state to NEW.
     */
    public Event() {
        super();
        mBaseUri = CONTENT_URI;
        mEventState = Status.NEW;
    }

    /**
     * Arguments come in the order trigger, timestamp, state, type, which differs from
     * CONTENT_PROJECTION order. Calling this() first keeps mBaseUri set, and the state given here
     * replaces the NEW default.
     */
    public Event(String pEventTriggerType, String pEventTimeStamp, String pEvenState, String pEventType) {
        this();
        mEventTriggerType = pEventTriggerType;
        mEventTimeStamp = pEventTimeStamp;
        mEventState = pEvenState;
        mEventType = pEventType;
    }

    /**
     * Formats a millisecond instant as 24-hour HH:mm:ss in the device's default time zone and
     * drops the date. For example, 3,723,000 ms past local midnight gives 01:02:03. Only toString
     * calls it.
     */
    private String getDate(long milliSeconds) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(milliSeconds);
        String dateFormat = "HH:mm:ss";
        return DateFormat.format(dateFormat, calendar).toString();
    }

    /**
     * Builds the outgoing event JSON. The payload goes into an EventWrapper together with a
     * security block holding the current formatted time, the device public key from KeyManager and
     * a Base64 hash of the payload's JSON. The block is then serialized and fingerprinted, and the
     * fingerprint becomes the block signature; everything is nested in UpdateEvent. The hash must
     * be set before the block is serialized, because the signature covers the block's JSON, hash
     * included.
     */
    public static String getEventResponse(Context context, EventPayload eventPayload) {
        Logger.log(TAG, "Into getEventResponse() method ");
        UpdateEvent updateEvent = new UpdateEvent();

        EventWrapper eventwrapper = new EventWrapper();

        eventwrapper.setEventPayload(eventPayload);

        EventSecurityBlock eventSecurityBlock = new EventSecurityBlock();
        eventSecurityBlock.setTimeStamp(DateUtils.formatIsoMillisUtc(System.currentTimeMillis()));

        KeyManager keyManager = KeyManager.getInstance(context);

        eventSecurityBlock.setDevicePublicKey(keyManager.getPublicKeyEncoded());

        // Hashes the payload's event JSON; NO_WRAP keeps the Base64 text on one line with no
        // trailing newline.
        byte[] payload = CryptoUtils.sha256Digest(JsonParser.toEventJson(eventPayload));
        eventSecurityBlock.setEventPayloadHash(android.util.Base64.encodeToString(payload, android.util.Base64.NO_WRAP));

        eventwrapper.setSecurityBlock(eventSecurityBlock);

        // getBytes uses the platform default charset; the fingerprint covers exactly these bytes,
        // and nothing on the block changes afterwards.
        byte[] securityBlockptrArray = JsonParser.toSecurityBlockJson(eventSecurityBlock).getBytes();
        
        String securityBlockSignature = keyManager.fingerprint(securityBlockptrArray);

        eventwrapper.setSecurityBlockSignature(securityBlockSignature);
        
        updateEvent.setEvent(eventwrapper);

        return JsonParser.toUpdateEventJson(updateEvent);
    }

    /**
     * Reads all events directly from the given database.
     * 
     * @param db
     *            handle for the DB
     * @return The list of events or null if the query returned nothing
     */
    public final static ArrayList<Event> getEventsV1(Context pContext, SQLiteDatabase db) {
        ArrayList<Event> eventsList = null;
        Cursor eventsCursor = null;
        try {
            // Reads every column of every row straight from the database rather than through the
            // provider, so columns are looked up by name instead of by CONTENT_PROJECTION
            // position.
            eventsCursor = db.query(TABLE_NAME, null, null, null, null, null, null);
            if (eventsCursor != null && eventsCursor.moveToFirst()) {
                // The list is created only once a first row exists, so an empty table leaves the
                // null result.
                eventsList = new ArrayList<Event>();
                do {
                    Event event = new Event();
                    event.setEventId(eventsCursor.getInt(eventsCursor.getColumnIndexOrThrow("_id")));
                    event.setEventState(eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(Columns.EVENT_STATE)));
                    event.setEventTimeStamp(eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(Columns.EVENT_CREATED_TIMESTAMP)));
                    event.setEventTriggerType(eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(Columns.EVENT_TRIGGER)));
                    event.setEventType(eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(Columns.EVENT_TYPE)));
                    eventsList.add(event);
                } while (eventsCursor.moveToNext());
            }
        } catch (IllegalArgumentException e) {
            Logger.log(TAG, "Got exception while reading events : " + e.getMessage());
        } finally {
            if (eventsCursor != null) {
                eventsCursor.close();
            }
        }
        return eventsList;
    }

    /**
     * Logs every stored event through getContentList and toString, numbering rows from 1. Each
     * row's timestamp must parse as a long, because toString parses it.
     */
    public static void printAllData(Context pContext) {
        Logger.log(TAG, "EventDebugger - Printing started **************************************************************************************");
        int count = 1;
        ArrayList<Event> arrayLHEvent = getContentList(pContext, Event.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
        for (Event event : arrayLHEvent) {
            Logger.log(TAG, "EventDebugger - Row " + count + " Values " + event.toString());
            count++;
        }
        Logger.log(TAG, "EventDebugger - Printing end **************************************************************************************");

    }
    
    /**
     * Queues a new-state event stamped with the current time. It neither checks for existing rows
     * with the same trigger and type nor pokes PendingSyncManager. It is synchronized on
     * Event.class, the same lock restoreEvents uses. An empty or null trigger type inserts
     * nothing.
     */
    public static synchronized void processEvent(Context pContext, String pEventTriggerType, String pEventType) {
        Logger.log(TAG, "Into processEvent() method ");

        if (!TextUtils.isEmpty(pEventTriggerType)) {
            String eventTS = String.valueOf(System.currentTimeMillis());
            
            Event pendingEvent = new Event(pEventTriggerType, eventTS, Status.NEW, pEventType);
            pendingEvent.insertEvent(pContext);
           
        }
        return;
    }

    /**
     * Replaces any queued event of the given trigger and type with a fresh new-state row, then
     * pokes PendingSyncManager. It returns at once, leaving the table untouched, when
     * NetworkManager.canSend is false. Only the first matching row is examined: an
     * APP_GOLD_LIST_STATE row is always deleted and replaced, an in-progress row is kept and no
     * row is added, and any other row is deleted. Example: a failed heartbeat row is removed and a
     * new heartbeat row stamped with the current time is inserted.
     */
    public static void pushEvent(Context pContext, String pEventTriggerType, String pEventType) {
        Logger.log(TAG, "EventDebugger - Into pushEvent() method triggerType " + pEventTriggerType + " eventType " + pEventType);

        
        if (!NetworkManager.canSend(pContext)) {
            Logger.log(TAG, "EventDebugger - Can not process event, Network restriction is enabled");
            return ;
        }
        // Status.ALL drops the state filter, so rows in any state count as matches.
        ArrayList<Event> eventList = restoreEvents(pContext, pEventTriggerType, pEventType, Status.ALL);

        Logger.log(TAG, "EventDebugger - Event List Size " + eventList.size());
        Logger.log(TAG, "EventDebugger - Event List Details " + eventList.toString());

        Event event = null;

        if (eventList != null && eventList.size() > 0)
            event = eventList.get(0);

        if (event != null) {
            if (true == Event.Type.APP_GOLD_LIST_STATE.equals(pEventType)) {
                event.deleteEvent(pContext);
            } else if (Status.IN_PROGRESS.equals(event.getEventState())) {
                // An event of this kind is already being processed; do not queue another
                pEventTriggerType = null;
            } else {
                event.deleteEvent(pContext);
            }
        }

        if (!TextUtils.isEmpty(pEventTriggerType)) {
            String eventTS = String.valueOf(System.currentTimeMillis());
            
            Event pendingEvent = new Event(pEventTriggerType, eventTS, Status.NEW, pEventType);
            pendingEvent.insertEvent(pContext);
           
            // Runs only when a row was just inserted.
            PendingSyncManager.getInstance(pContext).poke();
        }
    }

    /**
     * Sets every row whose state equals pState back to the new state through the content resolver
     * and logs the count. For example, passing Status.IN_PROGRESS turns every in_progress row into
     * new, so pushEvent no longer keeps them. A null context throws IllegalArgumentException
     * before any update.
     */
    public static void resetEventStates(Context pContext,String pState){
        if(pContext==null){
            throw new IllegalArgumentException("Context can not be null");
        }        
        String[] whereArgs = new String[] { pState };
        // The clause is the state column followed by makeInQueryString for one argument, and
        // pState is bound as that argument.
        String where = Columns.EVENT_STATE + makeInQueryString(whereArgs.length);
        
        ContentValues values = new ContentValues();
        values.put(Columns.EVENT_STATE,Status.NEW);
        int rows = pContext.getContentResolver().update(CONTENT_URI, values,where,whereArgs);
        Logger.log(TAG, "Application Created " +
            "# Rows updated in LHEvent table # "+rows);
        
    }
    
    /**
     * Returns rows matching the trigger type, event type and state. It skips each filter whose
     * argument is empty, and skips the state filter when pState is ALL in any letter case. Values
     * are escaped into the SQL as quoted literals, and AND is added only after an earlier term.
     * Example: trigger "trigger_heartbeat", empty type and state "new" give eventTriggerType ==
     * 'trigger_heartbeat' AND eventState == 'new'. A null pState is not ALL, so it becomes the
     * literal 'null' and matches only rows storing that text.
     */
    public static synchronized ArrayList<Event> restoreEvents(Context pContext,
        String pEventTrigerType, String pEventType, String pState) {

        Logger.log(TAG,"EventDebbuger - Inside restoreEvents triggerType = " + pEventTrigerType + ", eventType = " + pEventType + ", Status = " + pState);
        
        StringBuilder builder = new StringBuilder();
        boolean andRequired = false;
        if (!TextUtils.isEmpty(pEventTrigerType)) {
            builder.append(Columns.EVENT_TRIGGER);
            builder.append(" == ");
            builder.append(DatabaseUtils.sqlEscapeString(pEventTrigerType));
            andRequired = true;
        }
        if (!TextUtils.isEmpty(pEventType)) {
            if(andRequired)
               builder.append(" AND ");
            builder.append(Columns.EVENT_TYPE);
            builder.append(" == ");
            builder.append(DatabaseUtils.sqlEscapeString(pEventType));
            andRequired = true;
        }
        if(!Status.ALL.equalsIgnoreCase(pState)){
            if(andRequired)
                builder.append(" AND ");
            builder.append(Columns.EVENT_STATE);
            builder.append(" == ");
            builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(pState)));
        }
          String selection = builder.toString();
          Logger.log(TAG, "Inside restoreEvents string selection " +
              " '" + selection + "'");
        // With every filter skipped the builder is empty; a null selection then returns every row.
        if(TextUtils.isEmpty(selection)){
            selection = null;
        }
        ArrayList<Event> arrayLHEvent = getContentList(pContext, Event.class, CONTENT_PROJECTION, CONTENT_URI, selection, null);

        return arrayLHEvent;
    }

    /**
     * Deletes the row whose _id equals mId and returns the number deleted, or 0 when no row has
     * that id. mId must come from restore, setEventId or isExistInDatabase.
     */
    public synchronized int deleteEvent(Context pContext) {
        Logger.log(TAG, "Inside deleteEvent " + this.toString());
        String[] where = new String[] { String.valueOf(mId) };
        int rows = delete(pContext, CONTENT_URI, "_id" + " = ?", where);
        return rows;
    }

    /**
     * Narrows the long mId to int, so ids beyond the int range wrap.
     */
    public int getEventId() {
        return (int) mId;
    }

    public String getEventState() {
        return mEventState;
    }

    public String getEventTimeStamp() {
        return mEventTimeStamp;
    }

    public String getEventTriggerType() {
        return mEventTriggerType;
    }

    public String getEventType() {
        return mEventType;
    }

    /**
     * Hands the write to the inherited save and returns its Uri result.
     */
    public Uri insertEvent(Context pContext) {
        Logger.log(TAG, "Inside insertEvent " + this.toString());
        return save(pContext);
    }

    /**
     * Finds the first row with the same trigger and event type, in any state. On a match it copies
     * that row's _id into mId and returns true; otherwise it sets mId to -1. Because of this side
     * effect, a later deleteEvent or updateEvent targets the matched row, or no row at all after
     * -1. A SQLException is rethrown unchecked.
     */
    public boolean isExistInDatabase(Context context) {
        Cursor cursor = null;
        try {
            String where = Columns.EVENT_TRIGGER + " = ? AND " + Columns.EVENT_TYPE + " = ?";
            String[] whereArgs = new String[] { mEventTriggerType, mEventType };
            cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, where, whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                mId = cursor.getLong(0);
                return true;
            }

            mId = NOT_SAVED;
            return false;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fills fields by cursor position, so the cursor must follow CONTENT_PROJECTION order; it also
     * resets mBaseUri to CONTENT_URI.
     */
    @Override
    public void restore(Cursor pCursor) {
        mId = pCursor.getLong(0);
        mBaseUri = CONTENT_URI;
        mEventType = pCursor.getString(1);
        mEventTriggerType = pCursor.getString(2);
        mEventState = pCursor.getString(3);
        mEventTimeStamp = pCursor.getString(4);
    }

    public void setEventId(int pId) {
        mId = pId;
    }

    public void setEventState(String pEventState) {
        mEventState = pEventState;
    }

    public void setEventTimeStamp(String pEventTimeStamp) {
        mEventTimeStamp = pEventTimeStamp;
    }

    public void setEventTriggerType(String pEventTriggerType) {
        mEventTriggerType = pEventTriggerType;
    }

    public void setEventType(String pEventType) {
        mEventType = pEventType;
    }

    /**
     * Maps only the four data columns. _id is left out, so an insert gets a new id and updateEvent
     * cannot change it.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues lhEvent = new ContentValues();
        lhEvent.put(Columns.EVENT_TYPE, mEventType);
        lhEvent.put(Columns.EVENT_TRIGGER, mEventTriggerType);
        lhEvent.put(Columns.EVENT_STATE, mEventState);
        lhEvent.put(Columns.EVENT_CREATED_TIMESTAMP, mEventTimeStamp);
        return lhEvent;
    }

    /**
     * Shows the creation time as HH:mm:ss through getDate. mEventTimeStamp must parse as a long,
     * or Long.parseLong throws NumberFormatException, and each log line that prints an event
     * depends on this.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("LHEvent [");
        builder.append("mEventTriggerType=");
        builder.append(mEventTriggerType);
        builder.append(", ");
        builder.append("mEventCreatedTimeStamp=");
        builder.append(getDate(Long.parseLong(mEventTimeStamp)));
        builder.append(", ");
        builder.append("mEventState=");
        builder.append(mEventState);
        builder.append(", ");
        builder.append("mEventType=");
        builder.append(mEventType);
        builder.append(", ");
        builder.append("mBaseUri=");
        builder.append(mBaseUri);
        builder.append(", ");
        builder.append("mId=");
        builder.append(mId);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Overwrites all four data columns of the row whose _id equals mId and returns the number of
     * rows changed, or 0 if none matched.
     */
    public synchronized int updateEvent(Context pContext) {
        String[] where = new String[] { String.valueOf(mId) };
        int rows = pContext.getContentResolver().update(CONTENT_URI, toContentValues(), "_id" + " = ?", where);
        return rows;
    }
}
