/*
 * Gson envelope for a job reply: a JobPayloadResponse under job_payload, a SecurityBlock under
 * security_block and the signature string under security_block_signature. It has the same layout
 * as EventWrapper but holds the base SecurityBlock type rather than a payload-hash subtype.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobResponse{
    
    @SerializedName("job_payload")
    @Expose
    private JobPayloadResponse mJobPayload ;

    @SerializedName("security_block")
    @Expose
    private SecurityBlock mSecurityBlock;

    @SerializedName("security_block_signature")
    @Expose
    private String mSecurityBlockSignature;

    public JobPayloadResponse getJobPayload() {
        return mJobPayload;
    }

    public SecurityBlock getSecurityBlock() {
        return mSecurityBlock;
    }

    public String getSecurityBlockSignature() {
        return mSecurityBlockSignature;
    }

    public void setJobPayload(JobPayloadResponse pJobPayload) {
        this.mJobPayload = pJobPayload;
    }

    public void setSecurityBlock(SecurityBlock pSecurityBlock) {
        this.mSecurityBlock = pSecurityBlock;
    }

    public void setSecurityBlockSignature(String pSecurityBlockSignature) {
        this.mSecurityBlockSignature = pSecurityBlockSignature;
    }
}
