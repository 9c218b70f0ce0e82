/*
 * Enforces public-key pinning on HTTPS connections and keeps the pinsets that the checks use. Each
 * pinset maps a host name to a Base64 SHA-256 hash of a certificate public key. At construction
 * the leaf and root pinsets load from secure preferences or, if absent, from signed bundled assets
 * whose signature is checked with a bundled RSA key. verifyConnectionPinning hashes the server
 * chain's keys and compares them with the host's entry; on a mismatch it asks PinsetUpdater to
 * refresh pinsets. The pinsets and the enabled flag are static and shared by all callers, and
 * static helpers schedule or cancel a daily pinset download alarm.
 */
package com.hp.apmagent.pinning;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Base64;

import com.hp.apmagent.receiver.NewLighthouseReceiver;
import com.hp.apmagent.utils.AppConfig;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.ApiException;
import com.hp.util.CryptoUtils;
import com.hp.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinningManager {

    private static String TAG = PinningManager.class.getSimpleName();
    /**
     * Shared flag read by verifyConnectionPinning; restored from the stored preference at
     * construction and changed through setPinningEnabled, which also persists it.
     */
    private static boolean pinningEnabled = false;
    /**
     * Host name to pinned key hash, used only for leaf pinset downloads, where any certificate of
     * the trusted chain may match.
     */
    private static HashMap<String, String> rootPinset = new HashMap<>();
    /**
     * Host name to pinned key hash for ordinary requests, where only the leaf certificate is
     * compared.
     */
    private static HashMap<String, String> leafPinset = new HashMap<>();

    private Context context;
    /**
     * Stays null below API 17 or when the default trust manager can't be built; checkServerPins
     * then works on the chain exactly as the server sent it.
     */
    private X509TrustManagerExtensions trustExtensions;

    private static PinningManager instance = null;
    /**
     * Returns one shared instance; the context from the first call is kept and contexts passed
     * later are ignored.
     */
    public static PinningManager getInstance(Context context)
    {
        if(instance == null)
            instance = new PinningManager(context);

        return instance;
    }

    private PinningManager(Context ctx){
        context = ctx;
        loadPinsets();

        // X509TrustManagerExtensions exists only from API 17, so older devices skip building it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            initTrustManager();
        }
    }

    /**
     * Refreshes the root pinset first and the leaf pinset only after that succeeds, because the
     * leaf pinset download is itself pinned against the root pinset; failures are only logged.
     */
    public static void downloadRootConfig(final Context context){
        PinsetUpdater.getInstance(context).refreshRootPinset(context, new PinsetUpdater.PinsetCallback() {
            @Override
            public void onSuccess() {
                PinsetUpdater.getInstance(context).refreshLeafPinset(context,null);
            }

            @Override
            public void onFailure(ApiException ex) {
                Logger.log(TAG,"Failed to download Root-Config");
            }

            @Override
            public void onSignatureInvalid() {
                Logger.log(TAG,"Config signature validation failed");
            }
        });
    }

    /**
     * Does nothing when pinning is disabled. A code 11 mismatch from checkServerPins first starts
     * a refresh of the matching pinset and is then rethrown, so the current request still fails
     * while later requests can use the refreshed pins.
     */
    public void verifyConnectionPinning(Context ctx, HttpsURLConnection connection, String targetUrl) throws ApiException, CertificateException, SSLPeerUnverifiedException{
        try {
            //only need certificate info if enabled

            if(isPinningEnabled()) {
                //Checks for a match to the current server pin and throws API exception if
                //no match exists
                checkServerPins(connection, targetUrl);
            }

        }catch (ApiException ae){
                if(ae.getCode() == 11){
                    handlePinningFailure(ctx, connection, targetUrl);
                    //rethrow the exception
                    throw ae;
                }
        }
    }


    /**
     * Wraps the platform's default X509 trust manager; a null KeyStore makes the factory use the
     * system CA store. Any failure is printed and leaves trustExtensions null.
     */
    private void initTrustManager(){
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager x509TrustManager = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) tm;
                    break;
                }
            }

            trustExtensions = new X509TrustManagerExtensions(x509TrustManager);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Validates the chain against the system store and host name and returns it ordered from the
     * server leaf up to the trusted root. Certificates that are not on that path are dropped.
     * Throws CertificateException when no trusted path exists.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private List<X509Certificate> checkTrustedChain(X509TrustManagerExtensions trustExtension, X509Certificate[] certs, String hostName) throws CertificateException{
        //Re-perform keystore cert chain check to retrieve the SSL-pinnable X509 certificate chain
        return trustExtension.checkServerTrusted(certs, "RSA", hostName);
    }

    /**
     * Chooses the pinset and the certificates to check from the host and targetUrl. An ordinary
     * request keeps only the leaf and looks up leafPinset by host. A leaf pinset download hashes
     * every certificate of the trusted chain and needs one to match the rootPinset entry. A root
     * pinset download is not checked.
     */
    private void checkServerPins(HttpsURLConnection connection, String targetUrl) throws ApiException, CertificateException, SSLPeerUnverifiedException{

        // A global switch that turns this check off whatever pinningEnabled holds.
        if(!AppConfig.SERVER_PIN_CHECK){
            return;
        }

        String hostName = connection.getURL().getHost();

        //Gather and copy the server certificates in the chain
        Certificate[] certChain = connection.getServerCertificates();
        // Copied into an X509Certificate array because the trust extensions API takes that type.
        X509Certificate[] serverCerts = Arrays.copyOf(certChain, certChain.length, X509Certificate[].class);

        //Initialize trusted certificate chain as set of full-auth-chain certificates
        List<X509Certificate> trustedChain = Arrays.asList(serverCerts);

        //Build a secure, pinable certificate chain from the server certs
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && trustExtensions != null && AppConfig.TRUST_EXTENSIONS_ENABLED) {
            //only trust chain within the trusted certs
            trustedChain = checkTrustedChain(trustExtensions, serverCerts, hostName);
        }

        // Default for type 3 requests; replaced below for the two pinset downloads.
        HashMap<String, String> targetPinset = leafPinset;
        boolean skipPinValidation = false;
        int targetServer = resolvePinsetType(hostName, targetUrl);

        if(targetServer == 2){
            //config pinset files pinned against root cert
            targetPinset = rootPinset;

        }else if(targetServer == 1){
            //When the request is for pinset request we skip pinset validation
            skipPinValidation = true;
        }else {

            //All normal requests pinned against leaf certificate
            X509Certificate serverCert = trustedChain.get(0);
            // A fresh list holding only the leaf, so that an intermediate or root key can never
            // satisfy a leaf pin.
            trustedChain = new ArrayList<>();
            trustedChain.add(serverCert);
        }

        if(!skipPinValidation) {
            validatePinning(trustedChain, targetPinset, hostName);
        }
    }

    // 2 = leaf pinset download, 1 = root pinset download, 3 = any other request
    private int resolvePinsetType(String urlHost, String targetUrl){
        // Only the pinset download host is special. targetUrl is searched with contains for the
        // two pinset file names: the leaf file on that host gives 2, the root file gives 1, and
        // any other host gives 3 whatever targetUrl holds.
        try{
            URL leafPinsetURL = new URL("https://downloads.vendor.example/production");

            if(urlHost.equals(leafPinsetURL.getHost())){
                if (targetUrl.contains("leaf-production-pinset.json")) {
                    return 2;
                }
                if (targetUrl.contains("root-production-pinset.json")){
                    return 1;
                }
            }

        }catch (MalformedURLException me){}
        // MalformedURLException is checked and must be caught; if it were thrown, every request
        // would be treated as type 3.
        return 3;
    }

    /**
     * Looks up one expected hash for the host and passes if any computed hash equals it. A host
     * missing from the pinset yields null, which matches no computed hash, so the request fails
     * with code 11.
     */
    private void validatePinning(List<X509Certificate> trustchain, HashMap<String,String> pinningSet, String hostName) throws ApiException{

        String expectedPin = pinningSet.get(hostName);
        boolean validPin = true;

        List<String> pinHashes = computePublicKeyHashes(trustchain);

        //check that pins set is contained in the Computer hashes list
        if(!pinHashes.contains(expectedPin)){
            validPin = false;
        }

        if(!validPin)
            throw new ApiException(11, "Pin Verification Failed");
        else
            Logger.log(TAG, "validatePinning : Sucess for - "+hostName);
    }

    /**
     * Each entry is SHA-256 over the DER SubjectPublicKeyInfo, Base64 without line breaks. This is
     * the same form hashCertificate produces for pinset entries, so values compare as plain
     * strings; a 32-byte digest becomes 44 characters.
     */
    private ArrayList<String> computePublicKeyHashes(List<X509Certificate> trustchain){

        ArrayList<String> recomputedHashes = new ArrayList<>();

        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            for (X509Certificate cert : trustchain) {

                //generate java pinnable pubKey info
                byte[] publicKey = cert.getPublicKey().getEncoded();
                digest.update(publicKey, 0, publicKey.length);
                // digest() returns the hash and resets the MessageDigest, so the next certificate
                // in the loop starts from an empty state.
                recomputedHashes.add(Base64.encodeToString(digest.digest(), Base64.NO_WRAP));
            }

        }catch (NoSuchAlgorithmException nsa){

           // If SHA-256 is unavailable, the list stays empty and validatePinning then rejects the
           // request.
           Logger.log(TAG, nsa.getMessage());
        }

        return recomputedHashes;
    }

    // After a pin failure, refresh the pinset that the failed request was checked against
    private void handlePinningFailure(final Context context, HttpsURLConnection connection, String targetUrl){

        // A root pinset download (type 1) is never pin-checked, so it needs no branch here.
        final int serverType = resolvePinsetType(connection.getURL().getHost(), targetUrl);

        if(serverType == 3){
            //normal request failed: refresh the leaf pinset
            PinsetUpdater.getInstance(context).refreshLeafPinset(context, null);
        }else if(serverType == 2){
            //leaf pinset download failed: refresh the root pinset, then the leaf pinset
            PinsetUpdater.getInstance(context).refreshRootPinset(context, new PinsetUpdater.PinsetCallback() {
                @Override
                public void onSuccess() {
                    PinsetUpdater.getInstance(context).refreshLeafPinset(context,null);
                }

                @Override
                public void onFailure(ApiException ex) {
                    Logger.log(TAG,"Failed to download Root-Config");
                }

                @Override
                public void onSignatureInvalid() {
                    Logger.log(TAG,"Failed to download Root-Config");
                }
            });
        }
    }

    /**
     * Schedules a repeating broadcast to NewLighthouseReceiver every 1440 minutes (one day) with
     * action pinsetDownload. FLAG_UPDATE_CURRENT makes a repeated call update the extras of an
     * existing matching PendingIntent instead of adding another.
     */
    public static void startPinsetDownloadAlarm(Context context) {

        Logger.log(TAG, "Into startPinsetDownloadAlarm() method");

        int intent_id = 89898989;
        int interval_minutes = 1440;
        int alarm_type = 0;

        Logger.log(TAG, "Into startPinsetDownloadAlarm() heartbeat set for : " + interval_minutes + " minutes.");

        Intent intent = new Intent(context.getApplicationContext(), NewLighthouseReceiver.class);
        intent.setAction("pinsetDownload");
        // The id is the alarm's request code, stored here for NewLighthouseReceiver to re-arm the
        // same alarm with, and the one stopPinsetDownloadAlarm passes to cancelAlarm.
        intent.putExtra("req_code", intent_id);
        intent.putExtra("alarm_type", alarm_type);
        intent.putExtra("interval_time", interval_minutes);
        PendingIntent sender = PendingIntent.getBroadcast(context, intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Logger.log(TAG, "EventDebugger - setRepeatingAlarm called from pinset download");
        LighthouseUtils.setRepeatingAlarm(context, interval_minutes, alarm_type, sender);

    }

    public static void stopPinsetDownloadAlarm(Context context) {

        Logger.log(TAG, "Into stopPinsetDownloadAlarm() method");

        // Cancels by the action and the id that startPinsetDownloadAlarm stores as req_code.
        LighthouseUtils.cancelAlarm(context.getApplicationContext(), "pinsetDownload", 89898989);
    }

    private void loadPinsets(){

        // Pinsets load before the flag is read, so a PinningEnabled value written while verifying
        // a bundled asset is already in preferences here.
        loadStoredPinsets();
        pinningEnabled = SecurePreferences.getInstance(context).getBoolean("PinningEnabled", false);
    }

    /**
     * Stored pinsets take precedence. Only a missing key falls back to the bundled signed asset,
     * which is verified and then saved, so later loads read the stored copy. A failed asset load
     * returns null into the static field.
     */
    private void loadStoredPinsets(){

        SecurePreferences prefs = SecurePreferences.getInstance(context);

        if(null != prefs) {

            if(prefs.contains("leaf-production-pinset.json"))
                leafPinset = parsePinsetJson(prefs.getString("leaf-production-pinset.json", "{}"));
            else
                leafPinset = fetchAndVerifyPinset("leaf-production-pinset.json");

            if(prefs.contains("root-production-pinset.json"))
                rootPinset = parsePinsetJson(prefs.getString("root-production-pinset.json", "{}"));
            else
                rootPinset = fetchAndVerifyPinset("root-production-pinset.json");
        }
    }

    /**
     * Reads the bundled PEM key, strips its header and footer, and decodes the remaining Base64 as
     * an X.509 SubjectPublicKeyInfo RSA key. Returns null on any failure, which makes
     * verifyConfigSignature return false.
     */
    private PublicKey loadConfigPublicKey(){
        String keyContent = null;
        PublicKey publicKey = null;

        try {
            keyContent = readPinsetAsset("pinset_config_public_key.pem");
            keyContent = keyContent.replace("-----BEGIN PUBLIC KEY-----", "");
            keyContent = keyContent.replace("-----END PUBLIC KEY-----", "");

            byte[] keyBytes = Base64.decode(keyContent,Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            publicKey = kf.generatePublic(spec);

        }catch (Exception e){
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * Takes a Base64 DER certificate from a pinset file and returns the same key hash that
     * computePublicKeyHashes computes for live certificates. Returns null if decoding or parsing
     * fails.
     */
    private String hashCertificate(String cert){

        String hash = null;

        try {

            byte[] certBytes = Base64.decode(cert, Base64.DEFAULT);

            ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509 = (X509Certificate)cf.generateCertificate(bais);

            byte[] publicKey = x509.getPublicKey().getEncoded();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(publicKey, 0, publicKey.length);
            hash = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

        } catch (CertificateException ce) {
            ce.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Reads a bundled pinset, verifies its signature over the rebuilt SignatureBlock string, then
     * hashes and saves its certificates and applies its PinningEnabled flag. Returns null, and
     * saves nothing, when the asset can't be read or parsed or the signature fails.
     */
    public HashMap<String, String> fetchAndVerifyPinset(String pinsetFileName){

        //Read the pinset JSON from asset and parse the data
        HashMap<String, Object> configData = null;
        HashMap<String, String> certificateMap = null;

        try {

            configData = parseSignedPinsetConfig(readPinsetAsset(pinsetFileName));

            //Verify the file signature
            if(verifyConfigSignature((String)configData.get("SignatureBlock"),(String) configData.get("Signature"))){
                //retrieve the JSON hashmap for the Pinset
                certificateMap = parsePinsetCertificates((JSONArray) configData.get("Certificates"));

                //save the pinset Entries to storage
                savePinset(pinsetFileName,certificateMap);

                // The flag is applied only after the signature has been verified.
                setPinningEnabled((boolean)configData.get("PinningEnabled"));

            }else {
                throw new ApiException(4,"Signature Validation Failed");
            }

        }catch (ApiException ae){
          return null;
        }

        return certificateMap;
    }

    /**
     * Builds a map from domain to key hash. A later entry for the same domain replaces an earlier
     * one. A JSONException stops the loop and returns the entries added so far, and a null or
     * empty array gives an empty map.
     */
    public HashMap<String, String> parsePinsetCertificates(JSONArray certificates){
        HashMap<String, String> certMap = new HashMap<>();

        if(null!= certificates ) {
            try {
                JSONObject certBodyJObj = null;

                for (int index = 0; index < certificates.length(); index++) {
                    //unpack the pinset JSON object
                    certBodyJObj = certificates.getJSONObject(index);

                    String hash = hashCertificate(certBodyJObj.getString("certificate"));
                    String domain = certBodyJObj.getString("domain");
                    certMap.put(domain, hash);
                }
            }catch (JSONException e){}
        }

        return certMap;
    }

    /**
     * Returns Signature, the Certificates array, PinningEnabled and SignatureBlock, the last being
     * a string rebuilt in the compact form the signature covers. A missing key or bad JSON ends in
     * ApiException code 6.
     */
    public HashMap<String, Object> parseSignedPinsetConfig(String signedConfig) throws ApiException{

        HashMap<String, Object> config = new HashMap<>();
        JSONArray certificates = null;
        JSONObject certBodyJObj = null;

        try {

            //rebuild the signed block as the exact string the signature was made over
            String signature = null;
            boolean pinningEnabled;

            JSONObject rootConfigObj = new JSONObject(signedConfig);

            signature = rootConfigObj.getString("Signature");

            JSONObject signatureBlock = rootConfigObj.getJSONObject("SignatureBlock");
            certificates = signatureBlock.getJSONArray("Certificates");
            pinningEnabled = signatureBlock.getBoolean("PinningEnabled");


            int count = 0;

            // Keys appear in this order with no spaces, so the signer's serialization must match
            // it exactly. Example with two entries:
            // {"Certificates":[{"certificate":"A","domain":"x"},{"certificate":"B","domain":"y"}],"PinningEnabled":true}.
            StringBuilder certBlock = new StringBuilder();
            certBlock.append("{\"Certificates\":[");

            count = certificates.length();

            if((null != signature) & (null != certificates)){

                for (int index = 0; index < count ; index++) {

                    //unpack the pinset JSON object
                    certBodyJObj = certificates.getJSONObject(index);
                    // Values are inserted as read, without JSON escaping, so the rebuilt text only
                    // matches when they contain no characters the signer escaped.
                    String certificate = certBodyJObj.getString("certificate");
                    String domain = certBodyJObj.getString("domain");

                    String certFormat = null;

                    // Only the last entry gets no trailing comma; with zero entries the loop is
                    // skipped and the block becomes {"Certificates":[],"PinningEnabled":false} or
                    // the true form.
                    if(index == count-1){
                        certFormat = "{\"certificate\":\"%s\",\"domain\":\"%s\"}";
                        certBlock.append(String.format(certFormat,certificate,domain));

                    }else{
                        certFormat = "{\"certificate\":\"%s\",\"domain\":\"%s\"},";
                        certBlock.append(String.format(certFormat,certificate,domain));
                    }
                }

                certBlock.append("],");
                certBlock.append(String.format("\"PinningEnabled\":%b", pinningEnabled));
                certBlock.append("}");
            }

            config.put("Signature", signature);
            config.put("Certificates", certificates);
            config.put("SignatureBlock", certBlock.toString());
            config.put("PinningEnabled", pinningEnabled);

        }catch (Exception e){
            e.printStackTrace();
            throw new ApiException(6, e.getMessage());
        }

        return config;
    }

    /**
     * Updates the shared flag immediately and persists it, so the constructor restores it on the
     * next start.
     */
    public void setPinningEnabled(boolean enabled){

        pinningEnabled = enabled;
        SecurePreferences.getInstance(context)
                .openEditor()
                .putBoolean("PinningEnabled",pinningEnabled)
                .commit();
    }

    public boolean isPinningEnabled(){
        return pinningEnabled;
    }

    /**
     * Reads back the flat domain-to-hash object written by savePinset; malformed JSON gives an
     * empty map.
     */
    private HashMap<String, String> parsePinsetJson(String pinsetJson){

        HashMap<String, String> hashmap = new HashMap<>();


        try {
            JSONObject jsonObject = new JSONObject(pinsetJson);
            Iterator<String> keys = jsonObject.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                hashmap.put(key, value);
            }

        } catch (JSONException e) {}

        return hashmap;
    }

    /**
     * Returns false without attempting verification when the key can't be loaded; otherwise
     * CryptoUtils checks the Base64 signature against the SignatureBlock string.
     */
    public boolean verifyConfigSignature(String signatureBlock, String signature){

        boolean verified = false;
        PublicKey pubKey = loadConfigPublicKey();

        if(null != pubKey){
            Logger.log(TAG, "Validating Config Signature....");
            verified = CryptoUtils.verifyBase64Signature(pubKey, signature, signatureBlock);
        }

        return verified;
    }

    /**
     * Synchronized on the instance so that concurrent saves don't interleave cache and storage
     * updates. A null map saves nothing and returns false. An unknown file name is still written
     * to storage but updates neither cached pinset.
     */
    public synchronized boolean savePinset(String pinsetFileName, HashMap<String, String> certDataHashMap){

        boolean saved = false;

        SecurePreferences prefs = SecurePreferences.getInstance(context);

        if( null != prefs && certDataHashMap != null){
            String serializedPinset = null;

            //cache locally before writing to store
            if("leaf-production-pinset.json".equals(pinsetFileName)){
                leafPinset = certDataHashMap;
            }else if("root-production-pinset.json".equals(pinsetFileName)){
                rootPinset = certDataHashMap;
            }

            //serialize the HashMap
            JSONObject jObject = new JSONObject(certDataHashMap);
            serializedPinset = jObject.toString();

            //Write to prefs
            SecurePreferences.SecureEditor sedit = prefs.openEditor();
            sedit.remove(pinsetFileName).commit();
            sedit.putString(pinsetFileName, serializedPinset);
            sedit.commit();
            saved = true;
        }

        return saved;
    }

    /**
     * Reads a file from the app's assets under pinset/ as UTF-8; any failure, including a missing
     * file, becomes ApiException code 1.
     */
    public String readPinsetAsset(String fileName) throws ApiException{
        String jsonString = "";

        try {
            InputStream is = context.getAssets().open("pinset/" + fileName);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiException(1, e.getMessage());
        }

        return jsonString;
    }

}
