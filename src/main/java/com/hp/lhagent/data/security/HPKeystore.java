/*
 * Holds a device key pair and a server public key and uses them to sign, encrypt and decrypt byte
 * data, returning Base64 strings. Subclasses generate, load and store the keys through the
 * abstract methods and fill the protected key fields, either themselves or via setKeys. Every
 * crypto method reads those fields and returns null when its key is absent. Store aliases come
 * from the package name, and store entries are unlocked with a master key from a native library,
 * or a fixed value when AppConfig.testMode is set. Caught crypto exceptions are printed, never
 * rethrown.
 */
package com.hp.lhagent.data.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.hp.apmagent.utils.AppConfig;
import com.hp.util.Logger;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class HPKeystore {
	/**
	 * Runtime simple name of the concrete subclass, so log lines show which keystore wrote them.
	 */
	protected final String tag = this.getClass().getSimpleName();

	public abstract void initKeystore();

	public abstract void generateKeyPair();

	public abstract boolean clear();

	public abstract void setPublicKey(PublicKey publicKey);

	public abstract void setPrivateKey(PrivateKey privateKey);

	public abstract void setServerPublicKey(PublicKey serverPublicKey);

	protected PrivateKey privateKey;
	protected PublicKey publicKey;
	protected PublicKey serverPublicKey;

	protected Context context;

	protected String keyStoreType;

	public abstract void save();

	/** Alias of the private key */
	protected String privateKeyAlias;

	protected String publicKeyAlias;
	protected String serverPublicKeyAlias;
	protected KeyPair keyPair;
	protected boolean modified;
	protected KeyStore keyStore;

	protected HPKeystore(Context appContext) {
		// Only the application context is kept; each alias is the package name plus a suffix, so
		// package a.b stores its private key under a.b_PRVKEY.
		context = appContext.getApplicationContext();
		privateKeyAlias = context.getPackageName() + "_PRVKEY";
		publicKeyAlias = context.getPackageName() + "_PUBKEY";
		serverPublicKeyAlias = context.getPackageName() + "_SERVER_PUBLICKEY";
	}

	/**
	 * Implemented by the lh_keystore_jni library, which the static block loads only outside test
	 * mode.
	 */
	public native byte[] getKeyStoreMasterKey();

	/**
	 * Returns the keystore master key encoded as a Base64 string. In test mode a fixed test value is used instead of
	 * the native key.
	 * 
	 * @return the Base64 encoded master key
	 */
	protected final String getEncodedMasterKey() {
		byte[] masterKey = null;
		if (AppConfig.testMode) {
			masterKey = "test".getBytes();
		} else {
			masterKey = getKeyStoreMasterKey();
		}
		return Base64.encodeToString(masterKey, Base64.NO_WRAP);
	}

	protected final Key getKeyFromStore(String keyAlias, char[] encodedMasterKey) {
		try {
			// KeyStore.getKey throws KeyStoreException if keyStore has not been loaded, and
			// returns null for an unknown alias; both cases end in a null result here.
			return keyStore.getKey(keyAlias, encodedMasterKey);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
		}
		return null;
	}

	static {
		// Runs once when the class is first loaded, so testMode must already hold its final value
		// by then.
		if (!AppConfig.testMode) {
			System.loadLibrary("lh_keystore_jni");
		}
	}

	/**
	 * Sets the keys of this keystore.<br />
	 * <br />
	 * <i><b>Note:</b> This is a helper method - calls {@link #setPrivateKey(PrivateKey)},
	 * {@link #setPublicKey(PublicKey)}, {@link #setServerPublicKey(PublicKey)} and creates a {@link KeyPair}
	 * implicitly. </i>
	 * 
	 * @param privateKey
	 * @param publicKey
	 * @param serverPublicKey
	 */
	public void setKeys(PrivateKey privateKey, PublicKey publicKey, PublicKey serverPublicKey) {
		setPrivateKey(privateKey);
		setPublicKey(publicKey);
		setServerPublicKey(serverPublicKey);
		// The pair is built from the arguments, and modified becomes true even if any of them
		// is null.
		keyPair = new KeyPair(publicKey, privateKey);
		modified = true;
	}

	/**
	 * 
	 * @return the private key used for signing and decrypting data.
	 */
	protected PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * 
	 * @return the public key of this keystore.
	 */
	protected PublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * 
	 * @return the public key of the server.
	 */
	public PublicKey getServerPublicKey() {
		return serverPublicKey;
	}

	/**
	 * Signs the given data using the SHA256withRSA algorithm and returns the signature as a Base64 string.
	 * 
	 * @param data
	 * @return the Base64 encoded signature, or null on failure
	 */
	public String signData(byte[] data) {
		// Both guards return null before a Signature is created; null and zero-length input count
		// as empty.
		if (privateKey == null) {
			Logger.log(tag, "Private Key is NULL. Have you called init()? Returning..");
			return null;
		}
		if (data == null || data.length == 0) {
			Logger.log(tag, "Empty input string # exiting signData() #");
			return null;
		}

		String signature = null;
		try {
			// create a Signature instance that uses the SHA256withRSA algorithm
			Signature sig = Signature.getInstance("SHA256withRSA");
			// before the Signature object can be used for actual signature generation, it has to be initialized with the
			// private key. See #setKeys()
			sig.initSign(privateKey);
			sig.update(data);
			// NO_WRAP yields one line with no line breaks, matching the other Base64 output of
			// this class.
			signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		return signature;
	}

	/**
	 * Encrypts the input block by block with the given key.
	 * 
	 * @param input
	 *            data to encrypt
	 * @param encryptionKey
	 *            key used for the encryption
	 * @return the encrypted data in BASE64 string form, or null
	 */
	private String encryptWithKey(byte[] input, Key encryptionKey) {
		if (encryptionKey == null) {
			Logger.log(tag, "Key not initialized. Returning from Encrypt #");
			return null;
		}

		byte[] finalOutput = null;
		try {
			Cipher cipher = Cipher.getInstance(CipherConfig.algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
			int outputSize = cipher.getOutputSize(Cipher.ENCRYPT_MODE);
			int blocksize = cipher.getBlockSize();
			// Number of input chunks, rounded up, with a block size of 0 treated as 1. For 250
			// input bytes and a 100-byte block: ceil(2.5) = 3 chunks, and the buffer holds 3 times
			// outputSize bytes.
			int fullBlockNum = (int) Math.ceil(((double) input.length) / ((double) (blocksize > 0 ? blocksize : 1)));
			int totalEncryptedBytes = fullBlockNum * outputSize;
			Logger.log(tag, "encryptedDataSize for byte array: " + totalEncryptedBytes);
			finalOutput = new byte[totalEncryptedBytes];

			int blockCount = (int) Math.ceil((double) input.length / (double) (blocksize > 0 ? blocksize : 1));
			byte[] encryptedBytes;
			int index = 0, cursor = 0;
			for (int i = 0; i < blockCount; i++) {
				// Each chunk is its own doFinal call. The last one runs from index to the end, so
				// 250 bytes split as 0-100, 100-200 and 200-250.
				if (i == blockCount - 1) { // last chunk may be shorter than a block
					encryptedBytes = cipher.doFinal(Arrays.copyOfRange(input, index, input.length));
				} else {
					encryptedBytes = cipher.doFinal(Arrays.copyOfRange(input, index, index + blocksize));
				}
				// cursor advances by the real cipher output length, so the chunks sit back to back
				// in finalOutput.
				System.arraycopy(encryptedBytes, 0, finalOutput, cursor, encryptedBytes.length);
				index = index + blocksize;
				cursor = cursor + encryptedBytes.length;
			}

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			finalOutput = null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			finalOutput = null;
		}
		// finalOutput is allocated before the loop, and a chunk that fails drops it, so every
		// failure returns null rather than a zero-filled or partly encrypted buffer.
		if (finalOutput != null)
			return Base64.encodeToString(finalOutput, Base64.NO_WRAP);
		else
			return null;
	}

	/**
	 * Decrypts a Base64 string with the private key of this Keystore.
	 * 
	 * @param encrypted
	 * @return the decrypted byte array, or null on failure
	 */
	public byte[] decrypt(String encrypted) {
		if (privateKey == null) {
			Logger.log(tag, "Private key not initialized. Returning from decrypt. #");
			return null;
		}
		if (TextUtils.isEmpty(encrypted)) {
			return null;
		}
		// Starts empty and grows per chunk; any exception drops it, so the caller gets null rather
		// than the bytes decrypted so far.
		byte[] decryptedbuffer = new byte[0];
		try {
			byte[] encryptedbuffer = Base64.decode(encrypted, Base64.NO_WRAP);

			final Cipher cipher = Cipher.getInstance(CipherConfig.algorithm);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			int blocksize = cipher.getBlockSize();
			int length = encryptedbuffer.length;
			// Integer division: 512 bytes with a 256-byte block gives 2 chunks. Input shorter than
			// one block gives 0, and an empty array is returned.
			int chunks = encryptedbuffer.length / blocksize;// number of chunks to be decrypted
			byte[] decryptedBytes;
			int index = 0, cursor = 0;
			for (int i = 0; i < chunks; i++) {
				// The last chunk takes all remaining bytes, including any tail beyond a whole
				// block.
				if (i == chunks - 1) { // last chunk
					decryptedBytes = cipher.doFinal(Arrays.copyOfRange(encryptedbuffer, index, length));
				} else {
					decryptedBytes = cipher.doFinal(Arrays.copyOfRange(encryptedbuffer, index, index + blocksize));
				}
				// Grows by exactly this chunk's output, so the buffer never has unused trailing
				// bytes.
				decryptedbuffer = Arrays.copyOf(decryptedbuffer, decryptedbuffer.length + decryptedBytes.length);
				// decrypted bytes are appended at decryptedbuffer[cursor]
				System.arraycopy(decryptedBytes, 0, decryptedbuffer, cursor, decryptedBytes.length);
				index = index + blocksize;
				cursor = cursor + decryptedBytes.length;
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			decryptedbuffer = null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			decryptedbuffer = null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			decryptedbuffer = null;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			decryptedbuffer = null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			decryptedbuffer = null;
		}

		return decryptedbuffer;
	}

	/**
	 * Encrypts the given data with the private key of this Keystore.
	 * 
	 * @param text
	 * @return the encrypted data as a Base64 string, or null
	 */
	public String encryptWithPrivateKey(byte[] text) {
		// Returns null, with a log line, when no private key is set.
		return encryptWithKey(text, privateKey);
	}

	/**
	 * Encrypts the given data with the public key of this Keystore.
	 * 
	 * @param text
	 * @return the encrypted data as a Base64 string, or null
	 */
	public String encryptWithPublicKey(byte[] text) {
		// Same chunking and null result as encryptWithPrivateKey, using the public key.
		return encryptWithKey(text, publicKey);
	}
}
