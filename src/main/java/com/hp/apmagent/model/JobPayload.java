/*
 * Gson model of a received job: numeric id, job type, method, service key, raw parameters text and
 * state. Two further fields, processing state and response, are kept only in memory. getData
 * parses the parameters text into a JSONObject on every call.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class JobPayload{

    @SerializedName("id")
    @Expose
    public int mJobId = -1 ;
    
    @SerializedName("job_type")
    @Expose
    public String mJobType = null ;
    
    @SerializedName("method")
    @Expose
    public String mMethod = null ;
    
    @SerializedName("service_key")
    @Expose
    public String mServiceKey = null ;
    
    /**
     * Held as raw text, so edits to the JSONObject that getData returns are never written back
     * here.
     */
    @SerializedName("parameters")
    @Expose
    public String mData = null ;
    
    @SerializedName("state")
    @Expose
    public String mState = null ;
        
    public String mProcessingState = null ;
    
    public String mJobResponse = null ;
    
    public JSONObject getData(){
        JSONObject jobData = null ;
        // Any failure, including null or malformed text, makes this return null instead of
        // throwing.
        try{
            jobData = new JSONObject(mData);
        }catch(Exception e){
            // Unparsable parameters yield null
        }
        return jobData ;
    }
    
    public int getJobId() {
        return mJobId;
    }
    
    public String getJobResponse(){
        return mJobResponse ;
    }
    
    public String getJobType(){
        return mJobType ;
    }
    
    public String getMethod(){
        return mMethod ;
    }
    
    public String getProcessingState(){
        return mProcessingState;
    }
    
    public String getServiceKey(){
        return mServiceKey ;
    }
    
    public String getState(){
        return mState ;
    }
    
    public String getStringData(){
        return mData ;
    }
    
    public void setData(String pData) {
        this.mData = pData;
    }
    
    public void setJobId(int pJobId) {
        this.mJobId = pJobId;
    }
    
    public void setJobResponse(String pJobResponse){
        this.mJobResponse = pJobResponse ;
    }
    
    public void setJobType(String pJobType) {
        this.mJobType = pJobType;
    }
    
    public void setMethod(String pMethod) {
        this.mMethod = pMethod;
    }
    
    public void setProcessingState(String pProcesingState){
        this.mProcessingState = pProcesingState ;
    }
    
    public void setServiceKey(String pServiceKey) {
        this.mServiceKey = pServiceKey;
    }
    
    public void setState(String pState){
        this.mState = pState ;
    }
}
