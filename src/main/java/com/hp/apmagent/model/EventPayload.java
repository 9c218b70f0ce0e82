/*
 * Gson model of one event's content: payload text, event type, service key and severity, each
 * written under its snake_case JSON name. Event.getEventResponse hashes this object's JSON and
 * places it inside an EventWrapper.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventPayload{
    
    /**
     * Held as a plain string, so structured content must already be serialized before
     * setEventPayload.
     */
    @SerializedName("payload")
    @Expose
    private String mEventPayload ;

    @SerializedName("event_type")
    @Expose
    private String mEventType ;

    @SerializedName("service_key")
    @Expose
    private String mServiceKey = null ;
    
    @SerializedName("severity")
    @Expose
    private String mSeverity ;
    
    public String getEventPayload(){
        return mEventPayload ;
    }

    public String getEventType() {
        return mEventType;
    }

    public String getServiceKey() {
        return mServiceKey;
    }

    public String getSeverity() {
        return mSeverity;
    }

    public void setEventPayload(String pEventPayload) {
        this.mEventPayload = pEventPayload;
    }

    public void setEventType(String pEventType) {
        this.mEventType = pEventType;
    }

    public void setServiceKey(String pServiceKey) {
        this.mServiceKey = pServiceKey;
    }

    public void setSeverity(String pSeverity) {
        this.mSeverity = pSeverity;
    }
}
