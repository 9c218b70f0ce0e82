/*
 * Wraps the "secure_agent_preferences" SharedPreferences file. When AppConfig.encryptAppData is
 * on, names are encrypted with KeyManager.encrypt and values with encryptWithPublicKey, and values
 * are decrypted on read. Lookups by encrypted name find an entry only if encrypt returns the same
 * text for the same name each time. Plain values are cached by plain name.
 * decideEncryptionSupport(), run in the constructor, settles the encryption flag and cipher name
 * and records them in the same file.
 */
package com.hp.lhagent.data.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hp.apmagent.utils.AppConfig;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.Logger;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SecurePreferences {

    private static final String TAG = SecurePreferences.class.getSimpleName();
    private static SecurePreferences instance;

    private Context context;
    private KeyManager keyManager;

    // Encoded Key-values
    private SharedPreferences preferences;
    /**
     * Plain name to plain value; filled by reads and by editor puts, emptied per entry by remove
     * and entirely by clear().
     */
    private HashMap<String, String> cache;

    private SecurePreferences(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("secure_agent_preferences", Context.MODE_PRIVATE);
        keyManager = KeyManager.getInstance(this.context);
        cache = new HashMap<>();
        decideEncryptionSupport();
    }

    /**
     * Not synchronized; the first caller's context is used.
     */
    public static SecurePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new SecurePreferences(context);
        }
        return instance;
    }

    /**
     * A cache hit skips storage and decryption entirely.
     */
    private String readValue(String key, String defaultValue) {
        if (!cache.containsKey(key)) {
            String tempKey = key;
            if (AppConfig.encryptAppData && key != null)
                tempKey = keyManager.encrypt(key.getBytes());

            // The empty-string default stands for a missing entry.
            String result = preferences.getString(tempKey, "");
            if (!TextUtils.isEmpty(result) && AppConfig.encryptAppData) {
                byte[] bytes = keyManager.decrypt(result);
                // A decrypt that returns null becomes null here, which the check below turns into
                // the caller's default.
                result = bytes != null ? new String(bytes) : null;
            }
            // A missing value gives this caller's default and is not cached, so a later reader
            // with another default gets its own.
            if (TextUtils.isEmpty(result))
                return defaultValue;
            cache.put(key, result);
            return result;
        }
        return cache.get(key);
    }

    /**
     * A missing entry returns the default, since it is passed in as text and parsed back; a stored
     * non-numeric value such as "abc" returns -1, not the default.
     */
    public int getInt(String key, int defaultValue) {
        try {
            String res = new String(readValue(key, String.valueOf(defaultValue)));
            return Integer.parseInt(res);
        } catch (NumberFormatException ignore) {
            //ignore
        }
        return -1;
    }

    /**
     * Same rule as getInt: missing gives the default, unparsable text gives -1.
     */
    public long getLong(String key, long defaultValue) {
        try {
            String res = new String(readValue(key, String.valueOf(defaultValue)));
            return Long.parseLong(res);
        } catch (NumberFormatException ignore) {
            //ignore
        }
        return -1;
    }

    /**
     * Each editor wraps its own SharedPreferences.Editor; puts change the cache at once but reach
     * the file only on commit() or apply().
     */
    public SecureEditor openEditor() {
        return new SecureEditor();
    }

    public String getString(String key, String defaultValue) {
        return readValue(key, defaultValue);
    }

    /**
     * Checks the file, not the cache, so a put that has not been committed is not seen here.
     */
    public boolean contains(String key) {
        String tempKey = key;
        if (AppConfig.encryptAppData && key != null)
            tempKey = keyManager.encrypt(key.getBytes());
        return preferences.contains(tempKey);
    }

    /**
     * Any stored text other than "true" in any letter case gives false.
     */
    public boolean getBoolean(String key, boolean defaultValue){
        return Boolean.parseBoolean(new String(readValue(key, String.valueOf(defaultValue))));
    }

    public void clear(){
        // This also removes the stored encryption flag and algorithm.
        openEditor().clear().commit();
        if(cache!=null)
            cache.clear();
    }

    /**
     * Migrates values present in Agent_Preferences to Secure Preferences
     * Steps:
     * 1. Uploadable values (key-value pairs)
     * 2. Push it to secure store
     * 3. Remove them from original storage
     */
    public final void migrateAgentPreferences() {
        // Key material is dropped from the copy, since KeyManager.restoreFromPreferences handles
        // it. The whole old file is cleared at the end, so that restore has to read it before this
        // runs.
        SharedPreferences sharedPreferences = context.getSharedPreferences("agent_preferences", Context.MODE_PRIVATE);
        Map<String, ?> map = sharedPreferences.getAll();
        HashMap<String, Object> valuesToPersist = new HashMap<>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value != null)
                valuesToPersist.put(entry.getKey(), value);
        }
        // Returns only when the old file holds no non-null values; a file holding only key entries
        // still goes on, writing an empty server_url and clearing the old file.
        if (valuesToPersist.isEmpty()) return;

        valuesToPersist.remove("public_key_encoded");
        valuesToPersist.remove("private_key_encoded");
        valuesToPersist.remove("device_id");
        valuesToPersist.remove("device_id_signature");
        valuesToPersist.remove("server_public_key");
        String serverUrl = "";
        // A manually chosen URL wins; otherwise a stored index is turned into a URL; with neither,
        // server_url is stored empty.
        if (valuesToPersist.containsKey("manuallySelectedServer")) {
            serverUrl = String.valueOf(valuesToPersist.get("manuallySelectedServer"));
            valuesToPersist.remove("manuallySelectedServer");
        } else if (valuesToPersist.containsKey("selectedServer")) {
            // The index was saved as an int, so the cast to Integer matches it.
            int serverIndex = (Integer) valuesToPersist.get("selectedServer");
            serverUrl = LighthouseUtils.getEnvironmentUrl(serverIndex);
            valuesToPersist.remove("selectedServer");
        }
        valuesToPersist.put("server_url", serverUrl);

        preferences = context.getSharedPreferences("secure_agent_preferences", Context.MODE_PRIVATE);
        SecureEditor editor = openEditor();
        for (String key : valuesToPersist.keySet()) {
            // Each value is stored as its String.valueOf text, which getInt, getLong and
            // getBoolean parse back.
            editor.putString(key, String.valueOf(valuesToPersist.get(key)));
        }

        editor.commit();
        // The old file is cleared only after the new values are committed.
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Once a decision is recorded, later runs reuse it. When AppConfig has encryption off and
     * nothing is recorded, the flag stays false and nothing is written.
     */
    public void decideEncryptionSupport(){
        Logger.debug(TAG,"Into decideEncryptionSupport()");
        if(preferences.contains("is_encryption_supported")
                || (false == AppConfig.encryptAppData)){
            Logger.debug(TAG,"Reading Encryption state from Shared-pref");
            AppConfig.encryptAppData = preferences.getBoolean("is_encryption_supported",false);
            if(true == AppConfig.encryptAppData)
                CipherConfig.algorithm = preferences.getString("encryption_supported_algorithm",
                        "RSA/ECB/PKCS1Padding");
        }
        else{
            Logger.debug(TAG,"Checking encryption support");
            // Reset to null so that finding neither name below can be detected and turns
            // encryption off.
            CipherConfig.algorithm = null;

            Set<String> algorithms = Security.getAlgorithms("Cipher");
            if(null != algorithms) {
                // The full transformation is preferred; a provider list with only bare "RSA" gives
                // "RSA", and the flag is still stored as true.
                if(true == algorithms.contains("RSA/ECB/PKCS1PADDING")) {
                    CipherConfig.algorithm = "RSA/ECB/PKCS1Padding";
                }
                else if(true == algorithms.contains("RSA")) {
                    CipherConfig.algorithm = "RSA";
                }
            }

            if(null == CipherConfig.algorithm)
                AppConfig.encryptAppData = false;

            // Recording the result makes the first branch handle every later call.
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putBoolean("is_encryption_supported", AppConfig.encryptAppData);
            if(true == AppConfig.encryptAppData)
                prefEditor.putString("encryption_supported_algorithm", CipherConfig.algorithm);
            prefEditor.commit();
        }
        Logger.debug(TAG,"Encrypt-app-data: "+AppConfig.encryptAppData);
        Logger.debug(TAG,"Encryption Algorithm: "+ CipherConfig.algorithm);
    }

    public class SecureEditor {

        private SharedPreferences.Editor editor;

        SecureEditor() {
            // Bound to the preferences object current at creation.
            editor = preferences.edit();
        }

        /**
         * The cache receives the plain value before encryption, so a read in the same process
         * needs no decrypt. A null key is only logged.
         */
        private SecureEditor putValue(String key, String value) {
            if (key != null) {

                cache.put(key, value);

                if (AppConfig.encryptAppData) {
                    key = keyManager.encrypt(key.getBytes());
                    // A null value is written as null, which SharedPreferences treats as a
                    // removal; the cache keeps the null, so a later readValue returns null instead
                    // of the default.
                    if (value != null)
                        value = keyManager.encryptWithPublicKey(value.getBytes());
                }

                editor.putString(key, value);

            } else
                Logger.error(TAG, "Error: Unable to store value with null key in preferences");
            return this;
        }

        /**
         * The name is encrypted the same way as in putValue, so the same stored entry is targeted.
         */
        public SecureEditor remove(String key) {
            cache.remove(key);
            String tempKey = key;
            if (AppConfig.encryptAppData && key != null) {
                tempKey = keyManager.encrypt(key.getBytes());
            }
            editor.remove(tempKey);
            return this;
        }

        public SecureEditor putInt(String key, int value) {
            return putValue(key, String.valueOf(value));
        }

        public SecureEditor putLong(String key, long value) {
            return putValue(key, String.valueOf(value));
        }

        public SecureEditor putString(String key, String value) {
            return putValue(key, value);
        }


        public SecureEditor putBoolean(String key, boolean value) {
            return putValue(key, String.valueOf(value));
        }

        /**
         * Returns the file write's result; the cache has already been changed either way.
         */
        public boolean commit() {
            return editor.commit();
        }

        /**
         * Writes in the background; readers see the values at once through the cache.
         */
        public void apply() {
            editor.apply();
        }

        /**
         * Clears only the file, on commit; SecurePreferences.clear() empties the cache separately.
         */
        public SecureEditor clear() {
            editor.clear();
            return this;
        }


    }


}
