/*
 * A memory analytics event that mirrors each value in a public annotated field and in an
 * insertion-ordered map. Each with* setter writes both and returns this for chaining, and the
 * map's key order follows the order of calls.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class MemoryModel implements IAnalyticsEventPayload {

    @Expose
    @SerializedName("4")
    public int availmemory;
    /**
     * Defaults to "1.0" in the field only. The map has no "V" entry unless withClassver is called,
     * so this default never reaches the map by itself.
     */
    @Expose
    @SerializedName("V")
    public String classver = "1.0";
    @Expose
    @SerializedName("2")
    public String endtime;
    @Expose
    @SerializedName("DT")
    public String eventdate;
    @Expose
    @SerializedName("I")
    public int instance;
    @Expose
    @SerializedName("6")
    public int lowthresholdCount;
    @Expose
    @SerializedName("3")
    public int memeory;
    @Expose
    @SerializedName("1")
    public String starttime;
    @Expose
    @SerializedName("5")
    public int threshold;

    /**
     * Holds only what the setters put into it, as boxed values. getOrderMap returns this live map,
     * the same class that MemoryModelPayload stores.
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }

    public MemoryModel withAvailmemory(int availmemory) {
        this.availmemory = availmemory;
        map.put("4", availmemory);
        return this;
    }


    public MemoryModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }


    public MemoryModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("2", endtime);
        return this;
    }


    public MemoryModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }


    /**
     * Takes a boxed Integer but stores it into an int field, so passing null throws
     * NullPointerException on unboxing before the map is touched.
     */
    public MemoryModel withInstance(Integer instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }


    public MemoryModel withLowthresholdCount(int lowthresholdCount) {
        this.lowthresholdCount = lowthresholdCount;
        map.put("6", lowthresholdCount);
        return this;
    }


    public MemoryModel withMemeory(int memeory) {
        this.memeory = memeory;
        map.put("3", memeory);
        return this;
    }


    public MemoryModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("1", starttime);
        return this;
    }


    public MemoryModel withThreshold(int threshold) {
        this.threshold = threshold;
        map.put("5", threshold);
        return this;
    }

}
