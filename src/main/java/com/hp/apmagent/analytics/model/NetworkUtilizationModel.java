/*
 * Holds one network usage sample for the analytics report, with each value kept in a
 * Gson-annotated field and also, when set through a with-method, in an insertion-ordered map under
 * the same short key. The byte and packet counters are Long, so counts above the int range still
 * fit. The order of with-calls sets the order of keys in the map that getOrderMap returns. Only
 * values set through the with-methods appear in that map, and fields assigned directly are left
 * out.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class NetworkUtilizationModel {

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
    public String starttime;

    @SerializedName("2")
    @Expose
    public String endtime;

    @SerializedName("3")
    @Expose
    public String subscriberid;

    @SerializedName("4")
    @Expose
    public String carriername;

    @SerializedName("5")
    @Expose
    public String networktype;

    @SerializedName("6")
    @Expose
    public String mstate;

    @SerializedName("7")
    @Expose
    public String rstate;

    @SerializedName("8")
    @Expose
    public String gstate;

    @SerializedName("9")
    @Expose
    public Long txbytes;

    @SerializedName("10")
    @Expose
    public Long txpackets;

    @SerializedName("11")
    @Expose
    public Long rxbytes;

    @SerializedName("12")
    @Expose
    public Long rxpackets;

    /**
     * Keys are not sorted: calling withTxbytes before withStarttime puts key 9 ahead of key 1.
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    /**
     * Returns the live map, not a copy, so changes made through it and later with-calls are
     * shared.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }

    /**
     * Each with-method sets the field, puts the value under the matching serialized key and
     * returns this. A repeated call overwrites the value but keeps the key at its original
     * position.
     */
    public NetworkUtilizationModel withCarriername(String carriername) {
        this.carriername = carriername;
        map.put("4", carriername);
        return this;
    }

    public NetworkUtilizationModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public NetworkUtilizationModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("2", endtime);
        return this;
    }

    public NetworkUtilizationModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    public NetworkUtilizationModel withGstate(String gstate) {
        this.gstate = gstate;
        map.put("8", gstate);
        return this;
    }

    public NetworkUtilizationModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    public NetworkUtilizationModel withMstate(String mstate) {
        this.mstate = mstate;
        map.put("6", mstate);
        return this;
    }

    public NetworkUtilizationModel withNetworktype(String networktype) {
        this.networktype = networktype;
        map.put("5", networktype);
        return this;
    }

    public NetworkUtilizationModel withRstate(String rstate) {
        this.rstate = rstate;
        map.put("7", rstate);
        return this;
    }

    /**
     * A null argument leaves the field null and stores a null entry under key 11.
     */
    public NetworkUtilizationModel withRxbytes(Long rxbytes) {
        this.rxbytes = rxbytes;
        map.put("11", rxbytes);
        return this;
    }

    public NetworkUtilizationModel withRxpackets(Long rxpackets) {
        this.rxpackets = rxpackets;
        map.put("12", rxpackets);
        return this;
    }

    public NetworkUtilizationModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("1", starttime);
        return this;
    }

    public NetworkUtilizationModel withSubscriberid(String subscriberid) {
        this.subscriberid = subscriberid;
        map.put("3", subscriberid);
        return this;
    }

    public NetworkUtilizationModel withTxbytes(Long txbytes) {
        this.txbytes = txbytes;
        map.put("9", txbytes);
        return this;
    }

    public NetworkUtilizationModel withTxpackets(Long txpackets) {
        this.txpackets = txpackets;
        map.put("10", txpackets);
        return this;
    }

}
