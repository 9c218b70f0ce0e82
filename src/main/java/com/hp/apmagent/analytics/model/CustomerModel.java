/*
 * Builds a customer and device record as an insertion-ordered map and keeps a copy of each value
 * in a public annotated field. Each with* setter writes both and returns this for chaining. The
 * map's key order follows the order of calls, not the key names.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class CustomerModel {

    @Expose
    @SerializedName("V")
    public String classversion;

    @Expose
    @SerializedName("1")
    public String companyid;

    @Expose
    @SerializedName("DT")
    public String datetime;

    @Expose
    @SerializedName("3")
    public String deviceid;

    @Expose
    @SerializedName("4")
    public String devicename;

    @Expose
    @SerializedName("5")
    public String devicestate;

    /**
     * A primitive int that defaults to 0. The map gets an "I" entry only once withInstance runs,
     * and the value is autoboxed to Integer there.
     */
    @Expose
    @SerializedName("I")
    public int instance;

    @Expose
    @SerializedName("2")
    public String userid;

    /**
     * Filled only by the with* setters. A repeated call replaces the value at its first position;
     * for example, withUserid then withCompanyid yields keys "2" then "1". getOrderMap returns
     * this live map.
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }


    public CustomerModel withClassversion(String classversion) {
        this.classversion = classversion;
        map.put("V", classversion);
        return this;
    }


    public CustomerModel withCompanyid(String companyid) {
        this.companyid = companyid;
        map.put("1", companyid);
        return this;
    }


    public CustomerModel withDatetime(String datetime) {
        this.datetime = datetime;
        map.put("DT", datetime);
        return this;
    }


    public CustomerModel withDeviceid(String deviceid) {
        this.deviceid = deviceid;
        map.put("3", deviceid);
        return this;
    }


    public CustomerModel withDevicename(String devicename) {
        this.devicename = devicename;
        map.put("4", devicename);
        return this;
    }


    public CustomerModel withDevicestate(String devicestate) {
        this.devicestate = devicestate;
        map.put("5", devicestate);
        return this;
    }


    public CustomerModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }


    public CustomerModel withUserid(String userid) {
        this.userid = userid;
        map.put("2", userid);
        return this;
    }

}
