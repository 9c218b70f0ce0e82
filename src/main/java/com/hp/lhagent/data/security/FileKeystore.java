/*
 * Keeps the device RSA key pair and a server public key as entries of a password-protected Java
 * KeyStore file in keystoreDir. Each key's encoded bytes are wrapped in a SecretKeySpec under an
 * alias. The setters write into the in-memory store and raise the modified flag. save() writes the
 * file only while that flag is up. initKeystore() has to run first: it loads the file and rebuilds
 * the key objects from the stored bytes, or starts an empty store if loading fails. The
 * two-argument constructor instead starts empty and copies another keystore's keys, so a later
 * save writes them into this object's directory.
 */
package com.hp.lhagent.data.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.hp.util.CryptoUtils;
import com.hp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Purpose: Handles keypair generation and storage mechanisms in external file
 */
public class FileKeystore extends HPKeystore {


    /**
     * Serves both as the file's store password and as every entry's key password, so the file only
     * loads again while getEncodedMasterKey() returns the same value.
     */
    private String password;
    /**
     * Read only inside save, initKeystore and clear, never during construction, so a subclass that
     * reassigns it right after super() changes where the file goes.
     */
    protected String keystoreDir; //used in subclasses

    /**
     * Reads no file; the KeyStore is only loaded by initKeystore().
     */
    public FileKeystore(Context context) {
        super(context);
        modified = false;
        keyStoreType = KeyStore.getDefaultType();
        password = getEncodedMasterKey();
        keystoreDir = this.context.getFilesDir().getAbsolutePath();
    }

    /**
     * Builds a fresh empty store and fills it with the other keystore's keys instead of reading a
     * file, so save() writes them into this object's directory.
     */
    public FileKeystore(Context context, HPKeystore keystore) {
        this(context);
        try {
            // load(null) creates an empty in-memory store; setKeyEntry throws on a store that was
            // never loaded.
            this.keyStore = KeyStore.getInstance(keyStoreType);
            this.keyStore.load(null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Copying through the setters turns each key into an entry, not just a field; a null
        // server key is skipped, leaving no entry for it.
        setPrivateKey(keystore.privateKey);
        setPublicKey(keystore.publicKey);
        if (keystore.serverPublicKey != null)
            setServerPublicKey(keystore.serverPublicKey);
        keyPair = new KeyPair(keystore.publicKey, keystore.privateKey);
        // Forces the next save() to write, even though the setters skip null keys and may not have
        // raised the flag.
        modified = true;
    }

    /**
     * For each of the three keys it reads the current alias first, then a fixed older alias, and
     * only fills a field that is still null. The stored bytes are turned into Base64 text because
     * the CryptoUtils parsers take strings.
     */
    private void loadStoredKeys() {
        if (keyStore != null) {
            // Load private key
            Key key = getKeyFromStore(privateKeyAlias, password.toCharArray());
            // Falls back to the older alias so a file written under the previous name still yields
            // its key.
            if (key == null) {
                key = getKeyFromStore("com.hp.lhagent_PKEY",
                        password.toCharArray());
            }
            // The instanceof test both skips a missing entry and ensures getEncoded() comes from
            // the raw bytes stored by storeSecretKey.
            if (privateKey == null && key != null && key instanceof SecretKeySpec) {
                String encodedKey = Base64.encodeToString(((SecretKeySpec) key).getEncoded(), Base64.NO_WRAP);
                privateKey = CryptoUtils.parsePrivateKey(encodedKey);
            }

            // Load public key
            key = getKeyFromStore(publicKeyAlias, password.toCharArray());
            if (key == null) {
                key = getKeyFromStore("com.hp.lhagent_PKEY_public", password.toCharArray());
            }
            if (publicKey == null && key != null && key instanceof SecretKeySpec) {
                String encodedKey = Base64.encodeToString(((SecretKeySpec) key).getEncoded(), Base64.NO_WRAP);
                publicKey = CryptoUtils.parsePublicKey(encodedKey);
            }
            // keyPair stays unset unless both halves loaded; KeyManager.initialize reads a null
            // keyPair as no usable keystore and looks elsewhere.
            if (publicKey != null && privateKey != null) {
                keyPair = new KeyPair(publicKey, privateKey);
                Logger.debug(tag, "Device Public Key #" + publicKey);
            }

            // Load Server public key
            key = getKeyFromStore(serverPublicKeyAlias, password.toCharArray());
            SecurePreferences securePref = null;
            // With no stored server key, a value left in SecurePreferences under
            // "server_public_key" is handed to the KeyManager singleton, which parses it, stores
            // it in its keystore and saves.
            if (key == null) {
                securePref = SecurePreferences.getInstance(context);
                String serverPublicKey = securePref.getString("server_public_key", null);
                if (!TextUtils.isEmpty(serverPublicKey)) {
                    // migrate app data from key value store to encrypted key pair
                    KeyManager km = KeyManager.getInstance(context);
                    km.setServerPublicKey(serverPublicKey);
                    km.save();
                    // Removed only after KeyManager.save(), so the preference copy is dropped only
                    // once the keystore has been written.
                    securePref.openEditor().remove("server_public_key").commit();
                }
            }
            if (serverPublicKey == null && key != null && key instanceof SecretKeySpec) {
                String encodedKey = Base64.encodeToString(((SecretKeySpec) key).getEncoded(), Base64.NO_WRAP);
                serverPublicKey = CryptoUtils.parsePublicKey(encodedKey);
                Logger.debug(tag, "Server Public Key #" + serverPublicKey);
            }
        }
    }

    @Override
    public void save() {
        // Skips disk work when nothing changed since the last load or save.
        if (!modified) return;
        FileOutputStream out = null;
        try {
            File keystoreFile = new File(keystoreDir + "/hp_keystore.keystore");
            // Called before opening and again after writing: File permission setters have no
            // effect on a file that does not exist yet, so only the second call covers a newly
            // created file.
            applyFilePermissions(keystoreFile);
            out = new FileOutputStream(keystoreFile);
            keyStore.store(out, password.toCharArray());
            out.flush();
            applyFilePermissions(keystoreFile);
            Logger.debug(tag, "Keystore saved to file successfully.");
            // Cleared only after store() succeeded; any exception leaves the flag up so a later
            // save() tries again.
            modified = false;

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    //ignore
                }
            }
            // Runs after every attempted save, success or failure, and logs each file under the
            // app's files directory.
            File appDirectory = context.getFilesDir();
            Logger.debug(tag, "appDirectory: " + appDirectory);
            listFilesRecursively(appDirectory);
        }
    }

    /**
     * In either directory, each false-for-all call is followed by a true-for-owner-only call,
     * leaving the file readable and writable by its owner alone and executable by nobody.
     */
    private void applyFilePermissions(File keystoreFile) {
        if (keystoreDir.equals(context.getFilesDir().getAbsolutePath())) {
            keystoreFile.setExecutable(false, false);
            keystoreFile.setReadable(false, false);
            keystoreFile.setReadable(true, true);
            keystoreFile.setWritable(false, false);
            keystoreFile.setWritable(true, true);
        } else {
            keystoreFile.setExecutable(false, false);
            keystoreFile.setReadable(false, false);
            keystoreFile.setReadable(true, true);
            keystoreFile.setWritable(false, false);
            keystoreFile.setWritable(true, true);
        }
    }

    /**
     * Walks depth-first and logs plain files only; directories are descended into without being
     * logged.
     */
    public void listFilesRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                listFilesRecursively(child);
            }
        } else {
            Logger.debug(tag, "file: " + file.toString());
        }
    }

    /**
     * final, so the constructor call in FileKeystore(Context, HPKeystore) always reaches this
     * version and no subclass override. A null key is ignored and leaves both the field and the
     * modified flag unchanged.
     */
    @Override
    public final void setPrivateKey(PrivateKey privateKey) {
        if (privateKey != null) {
            storeSecretKey(privateKey.getEncoded(), privateKeyAlias);
            this.privateKey = privateKey;
            modified = true;
        }
    }

    @Override
    public final void setPublicKey(PublicKey publicKey) {
        if (publicKey != null) {
            storeSecretKey(publicKey.getEncoded(), publicKeyAlias);
            this.publicKey = publicKey;
            modified = true;
        }
    }

    /**
     * Stores the raw encoded bytes labelled "RSA" under the store password. A KeyStoreException,
     * for example from a store that was never loaded, is only printed, and the caller still sets
     * its field and flag.
     */
    public final void storeSecretKey(byte[] encoded, String alias) {
        SecretKeySpec pkeySpec = new SecretKeySpec(encoded, "RSA");
        try {
            // A null certificate chain is accepted here because the entry is a secret key, not a
            // PrivateKey.
            keyStore.setKeyEntry(alias,
                    pkeySpec, password.toCharArray(), null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a new 2048-bit RSA pair and routes both halves through the setters so each gets a
     * store entry. Nothing reaches disk until save().
     */
    @Override
    public void generateKeyPair() {
        try {
            long start = System.currentTimeMillis();
            Logger.debug(tag, "Keypair Generation # Start at # " + start);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            keyPair = kpg.genKeyPair();
            publicKey = keyPair.getPublic();
            privateKey = keyPair.getPrivate();
            setPrivateKey(privateKey);
            setPublicKey(publicKey);
            Logger.debug(tag, "Keys generated # \n "
                    + "Public Key # " + keyPair.getPublic().toString());
            Logger.debug(tag, "Keypair Generation # Total time taken # " + (System.currentTimeMillis() - start));
            modified = true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the key setters, but not final, so subclasses may override it.
     */
    @Override
    public void setServerPublicKey(PublicKey serverPublicKey) {
        if (serverPublicKey != null) {
            storeSecretKey(serverPublicKey.getEncoded(), serverPublicKeyAlias);
            this.serverPublicKey = serverPublicKey;
            modified = true;
        }
    }

    /**
     * Runs once per loaded store: a second call returns at once, and only clear() sets keyStore
     * back to null so it can load again.
     */
    @Override
    public void initKeystore() {
        Logger.debug(tag, "[initKeystore]");
        if (this.keyStore != null) {
            Logger.debug(tag, "[initKeystore] keystore is already initialised");
            return;
        }
        try {
            this.keyStore = KeyStore.getInstance(keyStoreType);
            try {
                File keystoreFile = new File(keystoreDir + "/hp_keystore.keystore");
                applyFilePermissions(keystoreFile);
                // try-with-resources closes the stream whether load succeeds or throws.
                try (FileInputStream in = new FileInputStream(keystoreFile)) {
                    keyStore.load(in, password.toCharArray());
                }
                Logger.debug(tag, "Keystore found at # " + keystoreDir);
                // Keys are rebuilt only after a successful load; the IOException path leaves the
                // key fields untouched.
                loadStoredKeys();
            } catch (IOException ex) {
                // No file, or one that does not load (corrupt, or another password): start empty,
                // so the keys set next can be stored and saved over it.
                ex.printStackTrace();
                keyStore.load(null);
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a file existed and was deleted, so a store that was never saved gives
     * false.
     */
    @Override
    public boolean clear() {
        Logger.debug(tag, "[clear]");
        boolean deleted = false;
        File keystoreFile = new File(keystoreDir + "/hp_keystore.keystore");
        Logger.debug(tag, "does file exist? " + keystoreFile.exists());
        try {
            if (keystoreFile.exists()) {
                deleted = keystoreFile.delete();
            }
            // The keys in memory go too, so the next initialize makes new ones.
            keyStore = null;
            keyPair = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }
}
