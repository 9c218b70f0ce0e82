/*
 * Process-wide holder of a FileKeystore in the app's files directory. It exposes the device key
 * pair, the server public key, a derived device id and encryption helpers. initialize() must run
 * before the encoded-key getters: it loads the app keystore, falls back to a PersistKeystore copy,
 * or else generates a new pair, then caches the encoded public key and its fingerprint. backup()
 * copies the current keys into a PersistKeystore and saves them there. reset() deletes both files
 * so initialize() runs again.
 */
package com.hp.lhagent.data.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.deviceinfo.DeviceInfo;
import com.hp.model.SessionSettings;
import com.hp.util.CryptoUtils;
import com.hp.util.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public class KeyManager {

    private static final String TAG = KeyManager.class.getSimpleName();
    /**
     * Contains HP specific security features and keystore.
     */
    private static KeyManager instance;
    /**
     * Every key operation is delegated to this one FileKeystore instance.
     */
    private HPKeystore keystore;
    /**
     * Set by initialize() and cleared by reset(); guards against loading or generating keys twice.
     */
    private boolean initialized = false;
    /**
     * Cached copy of the keystore's server key, updated by loadKeys() and setServerPublicKey().
     */
    private PublicKey serverPublicKey;

    /**
     * Null until getDeviceId() or regenerateDeviceId() computes it, and kept afterwards.
     */
    private String deviceId;
    private String publicKeyEncoded;
    private String publicKeyFingerprint;

    private Context context;

    private KeyManager(){}

    /**
     * Keeps the application context, so the long-lived singleton does not hold on to a
     * shorter-lived context such as an Activity.
     */
    private KeyManager(Context context) {
        this.context = context.getApplicationContext();
        keystore = new FileKeystore(this.context);
    }

    /**
     * Not synchronized; the context from the first call is used and later contexts are ignored.
     */
    public static KeyManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeyManager(context);
        }
        return instance;
    }

    /**
     * Returns the 32-byte SHA-256 digest of data.
     */
    private byte[] sha256(byte[] data) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA256");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.reset();
        return digest.digest(data);
    }

    /**
     * Requires a public key in the keystore. It is encoded as Base64 with no line breaks, and its
     * fingerprint comes from the keystore's signData.
     */
    private void loadKeys() {
        serverPublicKey = keystore.getServerPublicKey();
        PublicKey publicKey = keystore.getPublicKey();
        publicKeyEncoded = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        publicKeyFingerprint = fingerprint(publicKey.getEncoded());
    }

    /**
     * By default the id is the SHA-256 of the encoded public key. When unique device ids are
     * enabled and both a user id and a refresh token exist, it hashes "userId/refreshToken"
     * instead.
     */
    private void generateDeviceId() {
        byte[] hash = sha256(keystore.getPublicKey().getEncoded());

        String uniqueAppId = null;
        if(LighthouseUtils.isUniqueDeviceIdEnabled(context)) {
            try {
                SessionSettings properties = DeviceInfo.getInstance(context).getDeviceInfo();
                // The access token is renewed at each authentication, so it stays out of the id.
                if (properties.getUserId() != null && properties.getRefreshToken() != null)
                    uniqueAppId = properties.getUserId() + "/" + properties.getRefreshToken();
                else
                    Logger.error(TAG, "Unable to get device info properly, falling back to older device id from public key");

            } catch (Exception e) {
                Logger.error(TAG, "Exception while generating unique device id ," + e.getMessage() + " , falling back to older device id from public key");
                e.printStackTrace();
            }
        }

        // Any failure above leaves uniqueAppId null, so the public-key hash is kept.
        if (uniqueAppId != null)
            hash = sha256(uniqueAppId.getBytes());

        // 32 digest bytes give 256 bits; at 6 bits per character that is 42.67, rounded up to 43
        // URL-safe characters with no padding.
        deviceId = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        Logger.debug(TAG, "Device ID: " + deviceId);
    }

    public String fingerprint(byte[] data) {
        return keystore.signData(data);
    }

    /**
     * synchronized so that concurrent first callers cannot both generate a key pair.
     */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        keystore.initKeystore();
        // A null keyPair means the app file was missing, unreadable or held only one half of the
        // pair.
        if (keystore.keyPair == null) {
            Logger.debug(TAG, "Keystore not found application data # Search in persist storage #");
            // When anti-theft mode is unsupported, PersistKeystore loads nothing and this falls
            // through to a newly generated pair.
            HPKeystore persistKeystore = new PersistKeystore(context);
            persistKeystore.initKeystore();
            if (persistKeystore.keyPair != null) {
                Logger.debug(TAG, "Keystore found in /persist partition. # Copying it to /data/ #");
                // Copies the backed-up keys into the app keystore; writing them to disk is left to
                // a later save().
                keystore.setKeys(persistKeystore.getPrivateKey(), persistKeystore.getPublicKey(), persistKeystore.getServerPublicKey());
            } else {
                Logger.debug(TAG, "Keystore found neighter in application data nor in persist storage # Creating new #");
                keystore.generateKeyPair();
            }
        }
        // Runs on every path, so getPublicKeyEncoded() is set once initialize() returns.
        loadKeys();
        initialized = true;
    }

    /**
     * Expects the Base64 text CryptoUtils.parsePublicKey accepts. The key is stored in memory and
     * the cache refreshed, but nothing is written until save().
     */
    public void setServerPublicKey(String serverPublicKey) {
        PublicKey publicKey = CryptoUtils.parsePublicKey(serverPublicKey);
        keystore.setServerPublicKey(publicKey);
        this.serverPublicKey = publicKey;
    }

    public String encrypt(byte[] data) {
        return keystore.encryptWithPrivateKey(data);
    }

    public byte[] decrypt(String data) {
        return keystore.decrypt(data);
    }

    public String encryptWithPublicKey(byte[] data) {
        return keystore.encryptWithPublicKey(data);
    }

    /**
     * The copy constructor takes the current keys, and PersistKeystore.save() writes them only on
     * devices that support anti-theft mode.
     */
    public void backup(){
        new PersistKeystore(context, keystore).save();
    }

    /**
     * Both clears drop the files, and keystore.clear() also nulls the in-memory store, so the next
     * initialize() starts from scratch; deviceId is kept.
     */
    public void reset() {
        new PersistKeystore(context).clear();
        keystore.clear();
        initialized = false;
    }

    public void save() {
        keystore.save();
    }

    public PublicKey getServerPublicKey() {
        return serverPublicKey;
    }

    public String getDeviceId() {
        if (deviceId == null) {
            generateDeviceId();
        }
        return deviceId;
    }

    public String getPublicKeyEncoded() {
        return publicKeyEncoded;
    }

    /**
     * Throws NullPointerException when no server key has been set or loaded.
     */
    public String getServerPublicKeyEncoded() {
        return Base64.encodeToString(serverPublicKey.getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Regenerates the device id.
     */
    public void regenerateDeviceId() {
        // getDeviceId() caches its value, so this is how a changed user id or refresh token
        // reaches the id.
        generateDeviceId();
    }
    /**
     * Migrates keys saved in the plain agent preferences to the keystore
     * Steps:
     *      1. Read Key-Value data
     *      2. Load the keystore and set the keys
     *      3. Save the keystore and back it up
     */
    public void restoreFromPreferences() {
        // Runs only when both key halves are present in the old preferences; the server key is
        // optional and an empty value is treated as absent. initKeystore() does nothing if the
        // store is already loaded.
        SharedPreferences sharedPreferences = context.getSharedPreferences("agent_preferences", Context.MODE_PRIVATE);
        String pkey = sharedPreferences.getString("private_key_encoded", null);
        String publicKey = sharedPreferences.getString("public_key_encoded", null);
        String serverPublicKey = sharedPreferences.getString("server_public_key", null);
        PublicKey serverPublicKeyObj = null;
        if(!TextUtils.isEmpty(serverPublicKey)){
            serverPublicKeyObj = CryptoUtils.parsePublicKey(serverPublicKey);
        }

        if (pkey != null && publicKey != null) {
            Logger.debug(TAG, "Initing keystore with values got from prefs...");
            keystore.initKeystore();
            keystore.setKeys(CryptoUtils.parsePrivateKey(pkey), CryptoUtils.parsePublicKey(publicKey), serverPublicKeyObj);
            loadKeys();
            save();
            backup();
        }
    }
}
