/*
 * Gson envelope that pairs an EventPayload with its security block and the signature over that
 * block, under event_payload, security_block and security_block_signature. getEventResponse fills
 * all three fields and nests the wrapper in UpdateEvent.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventWrapper{
    
    @SerializedName("event_payload")
    @Expose
    private EventPayload mEventPayload ;

    @SerializedName("security_block")
    @Expose
    private EventSecurityBlock mSecurityBlock= null ;

    @SerializedName("security_block_signature")
    @Expose
    private String mSecurityBlockSignature = null ;

    public EventPayload getEventPayload() {
        return mEventPayload;
    }

    public EventSecurityBlock getSecurityBlock() {
        return mSecurityBlock;
    }

    public String getSecurityBlockSignature() {
        return mSecurityBlockSignature;
    }

    public void setEventPayload(EventPayload pEventPayload) {
        this.mEventPayload = pEventPayload;
    }

    public void setSecurityBlock(EventSecurityBlock pSecurityBlock) {
        this.mSecurityBlock = pSecurityBlock;
    }

    public void setSecurityBlockSignature(String pSecurityBlockSignature) {
        this.mSecurityBlockSignature = pSecurityBlockSignature;
    }

    /**
     * Builds debug text from each field's own toString; EventPayload has no override, so it prints
     * as its class name and hash code.
     */
    @Override
    public String toString() {        

        String str = "mEventPayload :" + mEventPayload + " mSecurityBlock::" + mSecurityBlock
                + " mSecurityBlockSignature::" + mSecurityBlockSignature;

        return str;
    }
}
