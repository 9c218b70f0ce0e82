/*
 * Describes the device unit sent as "m_unit" and keeps each value twice: in a public annotated
 * field, and in an insertion-ordered map under the same key as that field's serialized name. Each
 * with* method sets both and returns this, so calls can be chained. AnalyticsPayloadSerializer
 * serializes only the map, so the order of with* calls decides the JSON key order. Assigning a
 * public field directly leaves the map unchanged, and that value is not sent by that serializer.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class AnalyticsUnit {

    @Expose
    @SerializedName("12")
    public String collectionid;

    @Expose
    @SerializedName("3")
    public String imei;

    @Expose
    @SerializedName("4")
    public String meid;

    @Expose
    @SerializedName("9")
    public String productid;

    @Expose
    @SerializedName("10")
    public String providername;

    @Expose
    @SerializedName("11")
    public String providerver;

    @Expose
    @SerializedName("1")
    public String serialnumber;

    @Expose
    @SerializedName("V")
    public String unitclassver;

    @Expose
    @SerializedName("6")
    public String unitcountry;

    @Expose
    @SerializedName("DT")
    public String uniteventdate;

    @Expose
    @SerializedName("7")
    public String unitmfg;

    @Expose
    @SerializedName("8")
    public String unitmodel;

    @Expose
    @SerializedName("5")
    public String unittype;

    @Expose
    @SerializedName("2")
    public String uuid;

    /**
     * A key is inserted on the first with* call for it. Calling the same setter again replaces the
     * value but keeps the original position. For example, withUuid("a"), withSerialnumber("b"),
     * withUuid("c") yields {"2":"c","1":"b"}.
     */
    private LinkedHashMap<String, String> map = new LinkedHashMap<>();

    /**
     * Returns the live map, not a copy, so changes the caller makes to it affect what is
     * serialized.
     */
    public LinkedHashMap<String, String> getOrderMap() {
        return map;
    }

    /**
     * Every setter follows this pattern: assign the field, put the value under the field's
     * serialized name, then return this. A null argument stores a null value under the key.
     */
    public AnalyticsUnit withCollectionid(String collectionid) {
        this.collectionid = collectionid;
        map.put("12", collectionid);
        return this;
    }

    public AnalyticsUnit withImei(String imei) {
        this.imei = imei;
        map.put("3", imei);
        return this;
    }
    public AnalyticsUnit withMeid(String meid) {
        this.meid = meid;
        map.put("4", meid);
        return this;
    }
    public AnalyticsUnit withProductid(String productid) {
        this.productid = productid;
        map.put("9", productid);
        return this;
    }
    public AnalyticsUnit withProvidername(String providername) {
        this.providername = providername;
        map.put("10", providername);
        return this;
    }
    public AnalyticsUnit withProviderver(String providerver) {
        this.providerver = providerver;
        map.put("11", providerver);
        return this;
    }
    public AnalyticsUnit withSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
        map.put("1", serialnumber);
        return this;
    }
    public AnalyticsUnit withUnitclassver(String unitclassver) {
        this.unitclassver = unitclassver;
        map.put("V", unitclassver );
        return this;
    }
    public AnalyticsUnit withUnitcountry(String unitcountry) {
        this.unitcountry = unitcountry;
        map.put("6", unitcountry);
        return this;
    }
    public AnalyticsUnit withUniteventdate(String uniteventdate) {
        this.uniteventdate = uniteventdate;
        map.put("DT", uniteventdate);
        return this;
    }
    public AnalyticsUnit withUnitmfg(String unitmfg) {
        this.unitmfg = unitmfg;
        map.put("7", unitmfg);
        return this;
    }
    public AnalyticsUnit withUnitmodel(String unitmodel) {
        this.unitmodel = unitmodel;
        map.put("8", unitmodel);
        return this;
    }
    public AnalyticsUnit withUnittype(String unittype) {
        this.unittype = unittype;
        map.put("5", unittype);
        return this;
    }
    public AnalyticsUnit withUuid(String uuid) {
        this.uuid = uuid;
        map.put("2", uuid);
        return this;
    }



}
