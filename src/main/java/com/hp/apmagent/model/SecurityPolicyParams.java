/*
 * Gson model of a security policy, split into four optional blocks for password rules, lock rules,
 * encryption and device restrictions. Each block is a non-static inner class whose fields map to
 * hyphenated JSON keys, and a block left null means the policy JSON had no such key. Inside a
 * block, a key missing from the JSON leaves its int at 0 or its boolean at false, so an absent
 * value reads the same as an explicit zero or false.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the security policy parameters: the "password-policy", "lock-policy", "encrypt"
 * and "device-policy" blocks.
 */
public class SecurityPolicyParams {
    /**
     * All four blocks start null, so callers must check each getter's result before reading its
     * fields.
     */
    @Expose
    @SerializedName("password-policy")
    private PasswordPolicy mPasswordPolicy = null;

    @Expose
    @SerializedName("lock-policy")
    private LockPolicy mLockPolicy = null;

    @Expose
    @SerializedName("encrypt")
    private Encrypt mEncrypt = null;

    @Expose
    @SerializedName("device-policy")
    private DevicePolicy mDevicePolicy = null;

    /**
     * Holds device restrictions, of which only the camera flag under "disable-camera-access" is
     * modelled.
     */
    public class DevicePolicy {
        @Expose
        @SerializedName("disable-camera-access")
        private boolean mDisableCameraAccess;

        public boolean getDisableCameraAccess() {
            return mDisableCameraAccess;
        }

        public void setDisableCameraAccess(boolean disableCameraAccess) {
            mDisableCameraAccess = disableCameraAccess;
        }
    }

    /**
     * Encryption block with a single required flag read from "required", which is false when the
     * key is absent.
     */
    public class Encrypt {
        @Expose
        @SerializedName("required")
        private boolean mEncryptionRequired;

        public boolean isRequired() {
            return mEncryptionRequired;
        }

        public void setRequired(boolean encryptionRequired) {
            mEncryptionRequired = encryptionRequired;
        }
    }

    /**
     * Lock rules stored as plain ints taken from "erase-after-bad-unlocks" and "lock-timeout". No
     * range checks are applied, and any unit is whatever the producer of the JSON uses.
     */
    public class LockPolicy {
        @Expose
        @SerializedName("erase-after-bad-unlocks")
        private int mEraseAfterBadUnlocks;

        @Expose
        @SerializedName("lock-timeout")
        private int mLockTimeout;

        public int getEraseAfterBadUnlocks() {
            return mEraseAfterBadUnlocks;
        }

        public int getLockTimeout() {
            return mLockTimeout;
        }

        public void setEraseAfterBadUnlocks(int eraseAfterBadUnlocks) {
            mEraseAfterBadUnlocks = eraseAfterBadUnlocks;
        }

        public void setLockTimeout(int lockTimeout) {
            mLockTimeout = lockTimeout;
        }
    }

    /**
     * Password rules: maximum age, minimum length, minimum counts of letters, numbers and symbols,
     * a required flag and a reuse limit. All are stored as given, without validation.
     */
    public class PasswordPolicy {

        @Expose
        @SerializedName("max-age")
        private int mMaxAge;

        @Expose
        @SerializedName("min-length")
        private int mMinLength;

        @Expose
        @SerializedName("min-letters")
        private int mMinLetters;

        @Expose
        @SerializedName("min-numbers")
        private int mMinNumbers;

        @Expose
        @SerializedName("min-symbols")
        private int mMinSymbols;

        /**
         * Uses the JSON key "required" just as Encrypt does; the two do not clash because each
         * belongs to its own nested object.
         */
        @Expose
        @SerializedName("required")
        private boolean mPasswordRequired;

        @Expose
        @SerializedName("reuse-limit")
        private int mReuseLimit;

        public int getMaxAge() {
            return mMaxAge;
        }

        public int getMinLength() {
            return mMinLength;
        }

        public int getMinLetters() {
            return mMinLetters;
        }

        public int getMinNumbers() {
            return mMinNumbers;
        }

        public int getMinSymbols() {
            return mMinSymbols;
        }

        public int getReuseLimit() {
            return mReuseLimit;
        }

        public boolean isRequired() {
            return mPasswordRequired;
        }

        public void setMaxAge(int maxAge) {
            mMaxAge = maxAge;
        }

        public void setMinLength(int minLength) {
            mMinLength = minLength;
        }

        public void setMinLetters(int minLetters) {
            mMinLetters = minLetters;
        }

        public void setMinNumbers(int minNumbers) {
            mMinNumbers = minNumbers;
        }

        public void setMinSymbols(int minSymbols) {
            mMinSymbols = minSymbols;
        }

        public void setRequired(boolean passwordRequired) {
            mPasswordRequired = passwordRequired;
        }

        public void setReuseLimit(int reuseLimit) {
            mReuseLimit = reuseLimit;
        }
    }

    /**
     * Getters return the stored block itself, so changes made through it show up in this object.
     */
    public DevicePolicy getDevicePolicy() {
        return mDevicePolicy;
    }

    public Encrypt getEncrypt() {
        return mEncrypt;
    }

    public LockPolicy getLockPolicy() {
        return mLockPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return mPasswordPolicy;
    }

    public void setDevicePolicy(DevicePolicy devicePolicy) {
        mDevicePolicy = devicePolicy;
    }

    public void setEncrypt(Encrypt encrypt) {
        mEncrypt = encrypt;
    }

    public void setLockPolicy(LockPolicy lockPolicy) {
        mLockPolicy = lockPolicy;
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        mPasswordPolicy = passwordPolicy;
    }

}
