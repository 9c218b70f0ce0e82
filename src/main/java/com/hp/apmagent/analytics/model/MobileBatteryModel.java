/*
 * Holds one battery event for the analytics report, with each value stored twice: in a
 * Gson-annotated field with a short key and, through the fluent with-methods, in a LinkedHashMap
 * under the same key. The map records keys in the order the with-methods are first called, so the
 * sequence of calls sets the output order. A value assigned straight to a field never reaches the
 * map. getOrderMap hands out the live map, not a copy.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class MobileBatteryModel {

    @SerializedName("DT")
    @Expose
    public String eventdate;

    @SerializedName("I")
    @Expose
    public int instance;

    @SerializedName("V")
    @Expose
    public String classver;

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
    public String health;

    @SerializedName("5")
    @Expose
    public String tech;

    @SerializedName("6")
    @Expose
    public Integer designcap;

    @SerializedName("7")
    @Expose
    public Integer remaincap;

    @SerializedName("8")
    @Expose
    public Integer avgcurrent;

    @SerializedName("9")
    @Expose
    public Integer current;

    @SerializedName("10")
    @Expose
    public Integer voltage;

    @SerializedName("11")
    @Expose
    public Integer temperature;

    /**
     * Insertion-ordered, and a repeated key keeps its first position: withEventdate("a"),
     * withInstance(1), withEventdate("b") leaves the keys in the order DT, I, with DT = "b".
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    /**
     * Returns the same map object each time, so later with-calls also show up in a map that was
     * already handed out.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }

    /**
     * Every with-method follows this pattern: it sets the field, puts the same value under the
     * field's serialized key and returns this for chaining. A null argument is stored in the map
     * as a null entry.
     */
    public MobileBatteryModel withAvgcurrent(Integer avgcurrent) {
        this.avgcurrent = avgcurrent;
        map.put("8", avgcurrent);
        return this;
    }

    public MobileBatteryModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public MobileBatteryModel withCurrent(Integer current) {
        this.current = current;
        map.put("9", current);
        return this;
    }

    public MobileBatteryModel withDesigncap(Integer designcap) {
        this.designcap = designcap;
        map.put("6", designcap);
        return this;
    }

    public MobileBatteryModel withDetected(String detected) {
        this.detected = detected;
        map.put("1", detected);
        return this;
    }

    public MobileBatteryModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("3", endtime);
        return this;
    }

    public MobileBatteryModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    public MobileBatteryModel withHealth(String health) {
        this.health = health;
        map.put("4", health);
        return this;
    }

    public MobileBatteryModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    public MobileBatteryModel withRemaincap(Integer remaincap) {
        this.remaincap = remaincap;
        map.put("7", remaincap);
        return this;
    }

    public MobileBatteryModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("2", starttime);
        return this;
    }

    public MobileBatteryModel withTech(String tech) {
        this.tech = tech;
        map.put("5", tech);
        return this;
    }

    public MobileBatteryModel withTemperature(Integer temperature) {
        this.temperature = temperature;
        map.put("11", temperature);
        return this;
    }

    public MobileBatteryModel withVoltage(Integer voltage) {
        this.voltage = voltage;
        map.put("10", voltage);
        return this;
    }

}
