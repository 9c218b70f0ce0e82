/*
 * A 2048-bit RSA pair signs a short JSON text with SHA256withRSA. CryptoUtils must accept the
 * Base64 signature only for that exact text and the matching public key. That key is parsed from
 * the Base64 of its standard encoding, and text that is not a key parses to null.
 */
package com.hp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signature rule that job and provisioning checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void signatureOverTextVerifiesOnlyForThatTextAndKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("{\"id\":1}".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        PublicKey key = CryptoUtils.parsePublicKey(
                Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));

        assertTrue(CryptoUtils.verifyBase64Signature(key, signature, "{\"id\":1}"));
        // Changing one character of the text makes verification fail.
        assertFalse(CryptoUtils.verifyBase64Signature(key, signature, "{\"id\":2}"));
        // A second pair from the same generator has a different public key, which must reject the
        // signature.
        assertFalse(CryptoUtils.verifyBase64Signature(
                generator.generateKeyPair().getPublic(), signature, "{\"id\":1}"));
        assertNull(CryptoUtils.parsePublicKey("not a key"));
    }
}
