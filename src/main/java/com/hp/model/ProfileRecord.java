/*
 * Plain mutable record for a profile: an enabled flag plus a set of address, contact and free-text
 * string fields. Each string starts as null and nothing is validated, trimmed or normalized on the
 * way in or out. Readers must therefore handle null for any field that was never set. There is no
 * constructor beyond the default one, so a record is always built empty and filled field by field.
 */
package com.hp.model;

public class ProfileRecord {
    /**
     * Has no initializer, so it takes the Java default of false and a new record reads as disabled
     * until setEnabled(true) is called.
     */
    private boolean enabled;
    private String name = null;
    private String address = null;
    private String city = null;
    private String zipCode = null;
    private String country = null;
    private String state = null;
    private String phone = null;
    private String mobile = null;
    private String fax = null;
    private String website = null;
    private String notes = null;
    private String description = null;
    private String label = null;
    private String tag = null;

    /**
     * Returns the stored reference as is, which is null until setCity has been called.
     */
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getState() {
        return state;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhone() {
        return phone;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getMobile() {
        return mobile;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFax() {
        return fax;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getWebsite() {
        return website;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNotes() {
        return notes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLabel() {
        return label;
    }

    public String getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
