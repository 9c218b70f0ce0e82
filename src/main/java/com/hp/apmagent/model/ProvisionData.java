/*
 * Gson model of provisioning data: a timestamp, the server public key, the company name, the
 * owner's display name and email, plus a nested parent entry with its own name and email. The
 * fields are public and are read directly.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProvisionData {

    @Expose
    @SerializedName("timestamp")
    public String timestamp;

    @Expose
    @SerializedName("server_public_key")
    public String server_public_key;

    @Expose
    @SerializedName("company_name")
    public String company_name;

    @Expose
    @SerializedName("owner_displayname")
    public String owner_displayname;

    @Expose
    @SerializedName("owner_email")
    public String owner_email;

    @Expose
    @SerializedName("parent")
    public Parent parent;

    /**
     * Non-static inner class holding the parent's name and email under the keys "name" and
     * "email".
     */
    public class Parent {

        @Expose
        @SerializedName("name")
        public String name;

        @Expose
        @SerializedName("email")
        public String email;

    }
}
