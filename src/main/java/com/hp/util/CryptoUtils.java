/*
 * Static helpers for email checks, SHA-256 hashing and RSA key and signature handling, plus a
 * switch for debug logging. Keys arrive as Base64 text and parsePublicKey or parsePrivateKey turns
 * them into key objects. A PublicKey can then check SHA256withRSA signatures, either over a UTF-8
 * string or over raw bytes. Verification and key parsing never throw: every failure is logged or
 * printed and comes back as false or null, so callers must test the result.
 */
package com.hp.util;

import android.util.Base64;
import android.util.Patterns;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class CryptoUtils {
    private static final String logTag = CryptoUtils.class.getSimpleName();

    // Set to true to allow logging debug information, else false.
    public static void setDebugLogging(boolean allow) {
        // Writes a static flag read by Logger, so it changes debug output for the whole process,
        // not just for this class.
        Logger.debugEnabled = allow;
    }

    /**
     * Null gives false rather than throwing; any other input must match the platform's email
     * pattern in full, not merely contain an address.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * The signature text must be Base64 with no padding or line breaks. The data is hashed as
     * UTF-8 bytes, so signer and verifier must encode it the same way. Any failure, including a
     * malformed signature or null input, yields false.
     */
    public static boolean verifyBase64Signature(PublicKey publicKey, String signature, String data) {
        boolean verified = false;
        try {
            byte[] dataBytes = data.getBytes("UTF-8");
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(dataBytes);
            byte[] decodedSignature = Base64.decode(signature, Base64.NO_PADDING | Base64.NO_WRAP);
            verified =  sig.verify(decodedSignature);
            Logger.debug(logTag, "Verified for provider: " + sig.getProvider() + "? " + verified);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return verified;
    }

    /**
     * Byte-level twin of verifyBase64Signature, for callers that already hold the decoded
     * signature and data; any exception yields false.
     */
    public static boolean verifyRawSignature(PublicKey publicKey, byte[] signature, byte[] data) {
        boolean verified = false;
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(data);
            verified =  sig.verify(signature);
            Logger.debug(logTag, "Verified? "+verified);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return verified;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the 32-byte digest.
     */
    public static byte[] sha256Digest(String data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        return md.digest(data.getBytes());
    }

    /**
     * Expects Base64, with no line breaks, of an X.509 SubjectPublicKeyInfo encoding of an RSA
     * key; returns null after logging if decoding or key creation fails.
     */
    public static PublicKey parsePublicKey(String publicKeyStr) {
        PublicKey publicKey = null;
        String errorLog = null;
        try {
            byte[] publicBytes = Base64.decode(publicKeyStr, Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            errorLog = "NoSuchAlgorithmException.";
            Logger.error(logTag, errorLog, e, true);
        } catch (InvalidKeySpecException e) {
            errorLog = "Invalid key specification.";
            Logger.error(logTag, errorLog, e, true);
        } catch (Exception e) {
            errorLog = "Exception occurred.";
            Logger.error(logTag, errorLog, e, true);
        }
        return publicKey;
    }

    /**
     * Expects Base64 of a PKCS#8-encoded RSA private key; returns null after logging on any
     * failure.
     */
    public static PrivateKey parsePrivateKey(String privateKeyStr) {
        String errorLog = null;
        PrivateKey privateKey = null;
        try {
            byte[] privateBytes = Base64.decode(privateKeyStr, Base64.NO_WRAP);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            errorLog = "NoSuchAlgorithmException.";
            Logger.error(logTag, errorLog, e, true);
        } catch (InvalidKeySpecException e) {
            errorLog = "Invalid key specification.";
            Logger.error(logTag, errorLog, e, true);
        } catch (Exception e) {
            errorLog = "Unknown exception occurred.";
            Logger.error(logTag, errorLog, e, true);
        }
        return privateKey;
    }

}
