/*
 * Gson model of one GPU, with description, id and vendor strings under plain JSON names. The
 * accessors only read and write these fields and do no checking.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GpuProperties{
    
    @SerializedName("description")
    @Expose
    private String mDescription ;
    
    /**
     * The id is kept as text, not as a number.
     */
    @SerializedName("id")
    @Expose
    private String mId ;
    
    @SerializedName("vendor")
    @Expose
    private String mVendor ;
    
    public String getDescription() {
        return mDescription;
    }
    public String getId(){
        return mId;
    }
    public String getVendor(){
        return mVendor;
    }
    public void setDescription(String pDescription) {
        this.mDescription = pDescription;
    }
    
    public void setId(String pId) {
        this.mId = pId;
    }
    
    public void setVendor(String pVendor) {
        this.mVendor = pVendor;
    }

}
