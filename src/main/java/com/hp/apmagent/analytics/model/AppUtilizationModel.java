/*
 * Builds one application-utilization record as an ordered key-value map and mirrors each value in
 * a public annotated field. Each with* call writes the field, puts the same value into the map
 * under the field's serialized name and returns this for chaining. The map's key order therefore
 * follows the order of calls, not the numeric keys. Map values are mixed: String, Long, Float and
 * boxed Integer.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class AppUtilizationModel {

    @Expose
    @SerializedName("19")
    public Long appbytes;

    @Expose
    @SerializedName("3")
    public String appid;

    @Expose
    @SerializedName("4")
    public String appname;

    @Expose
    @SerializedName("8")
    public String appos;

    @Expose
    @SerializedName("6")
    public String apppackage;

    @Expose
    @SerializedName("7")
    public String apppublisher;

    @Expose
    @SerializedName("5")
    public String appversion;

    @Expose
    @SerializedName("11")
    public Long avgcpu;

    @Expose
    @SerializedName("15")
    public Long avgmem;

    @Expose
    @SerializedName("20")
    public Long cachebytes;

    @Expose
    @SerializedName("V")
    public String classver;

    @Expose
    @SerializedName("14")
    public Long curcpu;

    @Expose
    @SerializedName("18")
    public Long curmem;

    @Expose
    @SerializedName("21")
    public Long databytes;

    @Expose
    @SerializedName("2")
    public String endtime;

    @Expose
    @SerializedName("DT")
    public String eventdate;

    @Expose
    @SerializedName("10")
    public Long freqofuse;

    /**
     * instance is a primitive int, so the field reads 0 until withInstance is called, while the
     * map has no "I" entry at all until then.
     */
    @Expose
    @SerializedName("I")
    public int instance;

    @Expose
    @SerializedName("13")
    public Long maxcpu;

    @Expose
    @SerializedName("17")
    public Long maxmem;

    @Expose
    @SerializedName("12")
    public Long mincpu;

    @Expose
    @SerializedName("16")
    public Long minmem;

    @Expose
    @SerializedName("1")
    public String starttime;

    @Expose
    @SerializedName("9")
    public Float totaltime;

    /**
     * Only the with* methods fill this map; a public field assigned directly stays out of it.
     * Calling a setter again overwrites the value in place without moving the key. For example,
     * withStarttime, withEndtime, then withStarttime again still leaves "1" before "2".
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    /**
     * Returns the live map, not a copy. It is the same class that AppUtilizationModelPayload
     * stores.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }
    /**
     * Setters that take Long or Float accept boxed values, so a null argument stores null in both
     * the field and the map rather than failing.
     */
    public AppUtilizationModel withAppBytes(Long appbytes) {
        this.appbytes = appbytes;
        map.put("19", appbytes);
        return this;
    }
    public AppUtilizationModel withAppid(String appid) {
        this.appid = appid;
        map.put("3", appid);
        return this;
    }
    public AppUtilizationModel withAppname(String appname) {
        this.appname = appname;
        map.put("4", appname);
        return this;
    }
    public AppUtilizationModel withAppos(String appos) {
        this.appos = appos;
        map.put("8", appos);
        return this;
    }
    public AppUtilizationModel withApppackage(String apppackage) {
        this.apppackage = apppackage;
        map.put("6", apppackage);
        return this;
    }
    public AppUtilizationModel withApppublisher(String apppublisher) {
        this.apppublisher = apppublisher;
        map.put("7", apppublisher);
        return this;
    }
    public AppUtilizationModel withAppversion(String appversion) {
        this.appversion = appversion;
        map.put("5", appversion);
        return this;
    }
    public AppUtilizationModel withAvgcpu(Long avgcpu) {
        this.avgcpu = avgcpu;
        map.put("11", avgcpu);
        return this;
    }
    public AppUtilizationModel withAvgmem(Long avgmem) {
        this.avgmem = avgmem;
        map.put("15", avgmem);
        return this;
    }
    public AppUtilizationModel withCacheBytes(Long cachebytes) {
        this.cachebytes = cachebytes;
        map.put("20", cachebytes);
        return this;
    }
    public AppUtilizationModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }
    public AppUtilizationModel withCurcpu(Long curcpu) {
        this.curcpu = curcpu;
        map.put("14", curcpu);
        return this;
    }
    public AppUtilizationModel withCurmem(Long curmem) {
            this.curmem = curmem;
            map.put("18", curmem);
            return this;
        }
    public AppUtilizationModel withDataBytes(Long databytes) {
        this.databytes = databytes;
        map.put("21", databytes);
        return this;
    }
    public AppUtilizationModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("2", endtime);
        return this;
    }
    public AppUtilizationModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    public AppUtilizationModel withFreqofuse(Long freqofuse) {

        this.freqofuse = freqofuse;
        map.put("10", freqofuse);
        return this;
    }
    /**
     * The int is autoboxed to Integer before it goes into the map, so this entry is an Integer
     * while the other numeric entries are Long or Float.
     */
    public AppUtilizationModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }
    public AppUtilizationModel withMaxcpu(Long maxcpu) {
        this.maxcpu = maxcpu;
        map.put("13", maxcpu);
        return this;
    }
    public AppUtilizationModel withMaxmem(Long maxmem) {
        this.maxmem = maxmem;
        map.put("17", maxmem);
        return this;
    }
    public AppUtilizationModel withMincpu(Long mincpu) {
        this.mincpu = mincpu;
        map.put("12", mincpu);
        return this;
    }
    public AppUtilizationModel withMinmem(Long minmem) {
        this.minmem = minmem;
        map.put("16", minmem);
        return this;
    }

    public AppUtilizationModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("1", starttime);
        return this;
    }

    /**
     * totaltime is a Float, the only floating-point entry; for example, withTotaltime(1.5f) puts
     * 1.5f under "9".
     */
    public AppUtilizationModel withTotaltime(Float totaltime) {
        this.totaltime = totaltime;
        map.put("9", totaltime);
        return this;
    }
}
