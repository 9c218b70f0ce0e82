/*
 * Builds one mobile-application record as an insertion-ordered map while keeping each value in a
 * public annotated field. Every with* setter assigns the field, puts the value under that field's
 * serialized name and returns this. Records are therefore built by chained calls, and the order of
 * those calls sets the key order. All values are strings except instance.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class MobileApplicationModel {

    @Expose
    @SerializedName("1")
    public String appid;

    @Expose
    @SerializedName("2")
    public String appname;

    @Expose
    @SerializedName("7")
    public String appos;

    @Expose
    @SerializedName("9")
    public String bundled;

    @Expose
    @SerializedName("V")
    public String classver;

    @Expose
    @SerializedName("6")
    public String detected;

    @Expose
    @SerializedName("DT")
    public String eventdate;

    /**
     * A primitive int that defaults to 0. withInstance autoboxes it to Integer for the map, making
     * it the only non-String map value.
     */
    @Expose
    @SerializedName("I")
    public int instance;

    @Expose
    @SerializedName("10")
    public String needsremediation;

    @Expose
    @SerializedName("3")
    public String pkgname;

    @Expose
    @SerializedName("5")
    public String pkgpublisher;

    @Expose
    @SerializedName("4")
    public String pkgversion;

    @Expose
    @SerializedName("11")
    public String tampered;

    @Expose
    @SerializedName("8")
    public String updatedate;

    /**
     * Filled only through the setters; assigning a public field directly does not reach it.
     * Repeating a setter replaces the value in place. For example, withAppid("x"),
     * withAppname("y"), withAppid("z") gives keys "1" then "2", with "1" mapped to "z".
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    /**
     * Returns the live map, the same class that MobileApplicationModelPayload stores, so later
     * setter calls still change its contents.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }

    public MobileApplicationModel withAppid(String appid) {
        this.appid = appid;
        map.put("1", appid);
        return this;
    }
    public MobileApplicationModel withAppname(String appname) {
        this.appname = appname;
        map.put("2", appname);
        return this;
    }
    public MobileApplicationModel withAppos(String appos) {
        this.appos = appos;
        map.put("7", appos);
        return this;
    }
    public MobileApplicationModel withBundled(String bundled) {
        this.bundled = bundled;
        map.put("9", bundled);
        return this;
    }
    public MobileApplicationModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }
    public MobileApplicationModel withDetected(String detected) {
        this.detected = detected;
        map.put("6", detected);
        return this;
    }
    public MobileApplicationModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }
    public MobileApplicationModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }
    public MobileApplicationModel withNeedsremediation(String needsremediation) {
        this.needsremediation = needsremediation;
        map.put("10", needsremediation);
        return this;
    }
    public MobileApplicationModel withPkgname(String pkgname) {
        this.pkgname = pkgname;
        map.put("3", pkgname);
        return this;
    }
    public MobileApplicationModel withPkgpublisher(String pkgpublisher) {
        this.pkgpublisher = pkgpublisher;
        map.put("5", pkgpublisher);
        return this;
    }
    public MobileApplicationModel withPkgversion(String pkgversion) {
        this.pkgversion = pkgversion;
        map.put("4", pkgversion);
        return this;
    }

    /**
     * bundled, detected, needsremediation and tampered are plain strings. Whatever text is passed
     * is stored unchanged, with no conversion to boolean.
     */
    public MobileApplicationModel withTampered(String tampered) {
        this.tampered = tampered;
        map.put("11", tampered);
        return this;
    }

    public MobileApplicationModel withUpdatedate(String updatedate) {
        this.updatedate = updatedate;
        map.put("8", updatedate);
        return this;
    }
}
