/*
 * Adds event_payload_hash to SecurityBlock; getEventResponse fills it with the Base64 hash of the
 * payload JSON before the block is signed.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventSecurityBlock extends SecurityBlock {

    @SerializedName("event_payload_hash")
    @Expose
    private String mEventPayloadHash = null ;

    public String getEventPayloadHash() {
        return mEventPayloadHash;
    }

    public void setEventPayloadHash(String pEventPayloadHash) {
        this.mEventPayloadHash = pEventPayloadHash;
    }
}
