package com.hp.lhagent.data.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.apmagent.utils.LighthouseUtils;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Migration of the old plain agent preferences into the encrypted store. */
@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    /** The singletons outlive a test's application; each test starts from new ones. */
    public static void resetSingletons(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons(KeyManager.class, SecurePreferences.class);
    }

    @Test
    public void migrationMovesLegacyValuesIntoTheEncryptedStore() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences legacy = context.getSharedPreferences("agent_preferences", Context.MODE_PRIVATE);
        legacy.edit().putString("token", "T1").putBoolean("is_enrolled", true).putInt("selectedServer", 2)
                .putString("private_key_encoded", "secret").commit();
        KeyManager keyManager = KeyManager.getInstance(context);
        keyManager.initialize();
        SecurePreferences preferences = SecurePreferences.getInstance(context);

        preferences.migrateAgentPreferences();

        assertTrue(legacy.getAll().isEmpty());
        assertEquals("T1", LighthouseUtils.getAuthToken(context));
        assertTrue(LighthouseUtils.isEnrolled(context));
        assertEquals("https://qa.server.example", LighthouseUtils.getBaseUrl(context));
        assertFalse(preferences.contains("private_key_encoded"));
        // On disk neither the key nor the value is plain, and the stored value decrypts back.
        SharedPreferences stored = context.getSharedPreferences("secure_agent_preferences", Context.MODE_PRIVATE);
        assertFalse(stored.contains("token"));
        String encryptedToken = stored.getString(keyManager.encrypt("token".getBytes()), "");
        assertEquals("T1", new String(keyManager.decode(encryptedToken)));
    }
}
