/*
 * Describes one storage volume for the analytics report, and the class is itself an analytics
 * payload type. Values live in Gson-annotated fields and, when set through the fluent
 * with-methods, also in an insertion-ordered map under the same short keys, so the order of
 * with-calls sets the map's key order. The map starts empty. classver starts at "1.0" in the
 * field, but the map has no V entry until withClassver is called.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

/**
 * Content of the storage block will be serialized using this class.
 */
public class StorageModel implements IAnalyticsEventPayload {
    @SerializedName("DT")
    @Expose
    public String eventdate;

    @SerializedName("I")
    @Expose
    public int instance;

    /**
     * The default applies to the field only: a fresh instance on which only withEventdate is
     * called has a map holding just the DT key, with no V key.
     */
    @SerializedName("V")
    @Expose
    public String classver = "1.0";

    @SerializedName("1")
    @Expose
    public String detected;

    @SerializedName("2")
    @Expose
    public String starttime;

    @SerializedName("3")
    @Expose
    public String endtime;

    @SerializedName("4")
    @Expose
    public String uuid;

    @SerializedName("5")
    @Expose
    public String type;

    @SerializedName("6")
    @Expose
    public String removable;

    @SerializedName("7")
    @Expose
    public String storageinstance;

    @SerializedName("8")
    @Expose
    public String state;

    @SerializedName("9")
    @Expose
    public int size;

    @SerializedName("10")
    @Expose
    public int freespace;

    @SerializedName("11")
    @Expose
    public int sizeos;

    /**
     * getOrderMap returns this same map each time; a with-method called again on a key replaces
     * the value in place without moving the key.
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }

    /**
     * Prints both the fields and the map, so a value set directly on a field shows in the field
     * part but not in the map part.
     */
    @Override
    public String toString() {
        return "StorageModel{" +
                "classver='" + classver + '\'' +
                ", eventdate='" + eventdate + '\'' +
                ", instance=" + instance +
                ", detected='" + detected + '\'' +
                ", starttime='" + starttime + '\'' +
                ", endtime='" + endtime + '\'' +
                ", uuid='" + uuid + '\'' +
                ", type='" + type + '\'' +
                ", removable='" + removable + '\'' +
                ", storageinstance='" + storageinstance + '\'' +
                ", state='" + state + '\'' +
                ", size=" + size +
                ", freespace=" + freespace +
                ", sizeos=" + sizeos +
                ", map=" + map +
                '}';
    }

    /**
     * Each with-method sets the field, puts the value under that field's serialized key and
     * returns this; int values enter the map boxed as Integer.
     */
    public StorageModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public StorageModel withDetected(String detected) {
        this.detected = detected;
        map.put("1", detected);
        return this;
    }

    public StorageModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("3", endtime);
        return this;
    }

    public StorageModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    public StorageModel withFreespace(int freespace) {
        this.freespace = freespace;
        map.put("10", freespace);
        return this;
    }

    public StorageModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    public StorageModel withRemovable(String removable) {
        this.removable = removable;
        map.put("6", removable);
        return this;
    }

    public StorageModel withSize(int size) {
        this.size = size;
        map.put("9", size);
        return this;
    }

    /**
     * Uses key 11, the same key that the sizeos field is serialized under.
     */
    public StorageModel withSizeOS(int sizeos) {
        this.sizeos = sizeos;
        map.put("11", sizeos);
        return this;
    }

    public StorageModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("2", starttime);
        return this;
    }

    public StorageModel withState(String state) {
        this.state = state;
        map.put("8", state);
        return this;
    }

    public StorageModel withStorageinstance(String storageinstance) {
        this.storageinstance = storageinstance;
        map.put("7", storageinstance);
        return this;
    }

    public StorageModel withType(String type) {
        this.type = type;
        map.put("5", type);
        return this;
    }

    public StorageModel withUuid(String uuid) {
        this.uuid = uuid;
        map.put("4", uuid);
        return this;
    }


}
