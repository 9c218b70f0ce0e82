/*
 * Adds the job payload hash and the server public key to SecurityBlock, under job_payload_hash and
 * server_pub_key. Both fields are public and stay null until set.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobSecurityBlock extends SecurityBlock {

    @SerializedName("job_payload_hash")
    @Expose
    public String mJobPayloadHash = null ;
    
    @SerializedName("server_pub_key")
    @Expose
    public String mServerPubKey = null ;

    public String getJobPayloadHash() {
        return mJobPayloadHash;
    }

    public String getServerPubKey() {
        return mServerPubKey;
    }

    public void setJobPayloadHash(String pJobPayloadHash) {
        this.mJobPayloadHash= pJobPayloadHash;
    }
    
    public void setServerPubKey(String pServerPubKey) {
        this.mServerPubKey= pServerPubKey;
    }
}
