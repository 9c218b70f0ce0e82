/*
 * Tests cover the encrypted preference store and the KeyManager behind it. Values are migrated
 * from the plain agent_preferences file into secure_agent_preferences, where both key names and
 * values are stored encrypted. Damaged values read as the default, and each read gets its own
 * default. Keys are kept over a damaged keystore file, are replaced after reset, and the device id
 * survives a new token. An app start is simulated with resetSingletons, which clears a class's
 * static instance field so the next getInstance is not the object held in memory.
 */
package com.hp.lhagent.data.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.hp.apmagent.testing.AppState;
import com.hp.apmagent.utils.LighthouseUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Migration of the old plain agent preferences into the encrypted store; the keys and device id behind it. */
@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    /** The singletons outlive a test's application; each test starts from new ones. */
    public static void resetSingletons(Class<?>... types) throws Exception {
        // Each type given must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException and the test fails.
        for (Class<?> type : types) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The receiver is null because the field is static; setting it to null is what these
            // tests treat as the app starting again.
            instance.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Singletons left from an earlier test's application would otherwise be reused here.
        AppState.dropSingletons();
    }

    @Test
    public void migrationMovesLegacyValuesIntoTheEncryptedStore() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences legacy = context.getSharedPreferences("agent_preferences", Context.MODE_PRIVATE);
        // The legacy file holds a string, a boolean, an int and a private-key entry, so migration
        // of each kind is checked.
        legacy.edit().putString("token", "T1").putBoolean("is_enrolled", true).putInt("selectedServer", 2)
                .putString("private_key_encoded", "secret").commit();
        // The on-disk values are checked below with this KeyManager's encrypt and decrypt, so it
        // is set up before the store is used.
        KeyManager keyManager = KeyManager.getInstance(context);
        keyManager.initialize();
        SecurePreferences preferences = SecurePreferences.getInstance(context);

        preferences.migrateAgentPreferences();

        // Migration empties the legacy file, not just copies from it.
        assertTrue(legacy.getAll().isEmpty());
        assertEquals("T1", LighthouseUtils.getAuthToken(context));
        assertTrue(LighthouseUtils.isEnrolled(context));
        // The int 2 stored as selectedServer must read back as this base URL.
        assertEquals("https://qa.server.example", LighthouseUtils.getBaseUrl(context));
        // The private-key entry is not carried into the new store.
        assertFalse(preferences.contains("private_key_encoded"));
        // On disk neither the key nor the value is plain, and the stored value decrypts back.
        SharedPreferences stored = context.getSharedPreferences("secure_agent_preferences", Context.MODE_PRIVATE);
        assertFalse(stored.contains("token"));
        // This lookup only works because encrypting the key name gives the same text each time.
        String encryptedToken = stored.getString(keyManager.encrypt("token".getBytes()), "");
        assertEquals("T1", new String(keyManager.decrypt(encryptedToken)));
    }

    @Test
    public void aStoredValueThatNoLongerDecryptsReadsAsTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyManager keyManager = KeyManager.getInstance(context);
        keyManager.initialize();
        // Longer than one cipher block, so it is stored in two chunks; the second is then damaged.
        SecurePreferences.getInstance(context).openEditor().putString("note", new String(new char[300]).replace('\0', 'x')).commit();
        SharedPreferences stored = context.getSharedPreferences("secure_agent_preferences", Context.MODE_PRIVATE);
        String key = keyManager.encrypt("note".getBytes());
        // The value is Base64-decoded, the low bit of its last byte is flipped, and it is
        // re-encoded, so only the final chunk is damaged.
        byte[] value = Base64.decode(stored.getString(key, ""), Base64.NO_WRAP);
        value[value.length - 1] ^= 1;
        stored.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).commit();
        // The store is dropped so the next read comes from the damaged data on disk.
        resetSingletons(SecurePreferences.class);

        // The unreadable value gives the caller's default, "none", instead of throwing.
        assertEquals("none", SecurePreferences.getInstance(context).getString("note", "none"));
    }

    @Test
    public void aMissingValueGivesEachReaderItsOwnDefault() {
        Context context = RuntimeEnvironment.getApplication();
        KeyManager.getInstance(context).initialize();
        SecurePreferences preferences = SecurePreferences.getInstance(context);

        // The same missing key is read with two defaults, and each read returns its own, so no
        // default is kept from the first read.
        assertEquals(-1L, preferences.getLong("currentLocationTimestamp", -1L));
        assertEquals(0L, preferences.getLong("currentLocationTimestamp", 0L));
    }

    @Test
    public void keysMadeOverAKeystoreFileThatDoesNotLoadAreKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Bytes that are not a keystore sit where the keystore file is read from.
        Files.write(new File(context.getFilesDir(), "hp_keystore.keystore").toPath(), "damaged".getBytes());
        KeyManager.getInstance(context).initialize();
        KeyManager.getInstance(context).save();
        String publicKey = KeyManager.getInstance(context).getPublicKeyEncoded();

        resetSingletons(KeyManager.class);
        KeyManager.getInstance(context).initialize();

        // After the simulated restart the public key matches, so the keys saved over the damaged
        // file were the ones loaded.
        assertEquals(publicKey, KeyManager.getInstance(context).getPublicKeyEncoded());
    }

    @Test
    public void keysResetBeforeANewSignInAreReplaced() {
        KeyManager keyManager = KeyManager.getInstance(RuntimeEnvironment.getApplication());
        keyManager.initialize();
        keyManager.save();
        String publicKey = keyManager.getPublicKeyEncoded();

        // After reset, initialize must make a new pair rather than load the saved one.
        keyManager.reset();
        keyManager.initialize();

        assertNotEquals(publicKey, keyManager.getPublicKeyEncoded());
    }

    @Test
    public void uniqueDeviceIdStaysWhenAuthenticationRenewsTheToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyManager.getInstance(context).initialize();
        KeyManager.getInstance(context).save();
        // The device id is read with the unique-id setting on and an e-mail and tokens stored, as
        // after a sign-in.
        LighthouseUtils.setUniqueDeviceIdEnabled(context, true);
        SecurePreferences.getInstance(context).openEditor().putString("login_email", "user@example.com")
                .putString("authentication_token", "A1").putString("token", "T1").commit();
        String deviceId = KeyManager.getInstance(context).getDeviceId();

        // The next authentication stores a new token; then the app starts again.
        SecurePreferences.getInstance(context).openEditor().putString("token", "T2").commit();
        // Both singletons are cleared so the id is worked out again from what is stored, now with
        // token T2.
        resetSingletons(KeyManager.class, SecurePreferences.class);
        KeyManager.getInstance(context).initialize();

        assertEquals(deviceId, KeyManager.getInstance(context).getDeviceId());
    }
}
