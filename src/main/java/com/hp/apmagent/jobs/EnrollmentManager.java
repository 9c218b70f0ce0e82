/*
 * Runs the device's enrollment lifecycle against the management backend: API version negotiation,
 * user login, device registration, signed provisioning, signed device authentication, job and
 * event syncing, and unenrollment. One process-wide instance holds the application context, the
 * preference store and a single JobStatusDispatcher, which reports every outcome as 1 with a null
 * exception on success or 0 with an ApiException on failure. A typical run is negotiateApi, then
 * loginUser, registerDevice (which then calls authenticateDevice) and provision, after which
 * fetchJobs, syncJob, updateJobsState and sendEventAck run. Every backend call made through
 * doGetRequest, doPutRequest or doPostRequest re-authenticates once on an UnknownApiException and
 * retries. A second failure runs the grace-period unenroll check. Steps pass results to each other
 * through preference keys such as authentication_token, token, is_enrolled and
 * start_date_for_unenrollment.
 */
package com.hp.apmagent.jobs;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.analytics.collector.DeviceStatsCollector;
import com.hp.deviceinfo.DeviceInfo;
import com.hp.apmagent.device.DeviceManager2;
import com.hp.apmagent.device.SecurityPolicyCommands;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.ApiUrl;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.ProvisionData;
import com.hp.apmagent.model.User;
import com.hp.apmagent.network.ApiClient;
import com.hp.apmagent.pinning.DeviceLocationReporter;
import com.hp.apmagent.pinning.PinningManager;
import com.hp.apmagent.utils.AppConfig;
import com.hp.apmagent.utils.DevicePolicyUtils;
import com.hp.apmagent.utils.ErrorMessages;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationHelper;
import com.hp.apmagent.utils.auth.AuthType;
import com.hp.model.HttpResponse;
import com.hp.util.ApiException;
import com.hp.util.CryptoUtils;
import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.util.UnknownApiException;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enrollment manager to sync mdm enrollment specific steps.
 */
public class EnrollmentManager {

    private static final String TAG = EnrollmentManager.class.getSimpleName();

    /**
     * Lazily created by getInstance and then shared by every caller for the life of the process.
     */
    private static EnrollmentManager instance;

    /**
     * Always the application context, so this long-lived singleton never keeps a shorter-lived
     * context that was passed in.
     */
    private Context appContext;
    /**
     * Shared preference store. Values written here by one step are read by later steps, for
     * example the authentication_token saved at login and used by registerDevice and provision.
     */
    private SecurePreferences secureStore;

    /**
     * Receives every outcome report. It is set only through setListener and is never null-checked,
     * so it must be set before any public method that reports through it.
     */
    private JobStatusDispatcher listener;

    private EnrollmentManager(Context context) {
        appContext = context.getApplicationContext();
        secureStore = SecurePreferences.getInstance(appContext);

    }

    /**
     * Synchronized so that two first calls on different threads still create only one instance.
     * Once the instance exists, the context argument is ignored.
     */
    public static synchronized EnrollmentManager getInstance(Context context) {
        if (instance == null)
            instance = new EnrollmentManager(context);
        return instance;
    }

    /**
     * Walks the signing key chain from the last element down to index 0 and returns the public_key
     * of element 0 if every link verifies, or null on any missing field or failed check. An
     * element marked final is verified against the embedded root key. Every other element is
     * verified against the public key of the element checked just before it, which sits one index
     * higher. Example with two elements: element 1 (final) has its public_key signature checked
     * with the embedded key, then element 0 is checked with element 1's key, and element 0's key
     * is returned.
     */
    private String verifySigningKeys(JSONArray signingKeys) throws JSONException {
        // public key to use in the iteration.
        String pubKey = null;

        // assert that the signing_keys are available.
        if (signingKeys != null && signingKeys.length() > 0) {
            // iterate from the root of the keychain going downwards to 0.
            for (int i = signingKeys.length() - 1; i >= 0; i--) {
                // get the signing_key element from the list.
                JSONObject key = signingKeys.getJSONObject(i);
                if (key == null) return (null);

                // check if this key is an the final key in the key chain,
                // and get which keys.
                boolean isFinal = key.optBoolean("final");
                // optString returns an empty string when a field is absent, so the emptiness test
                // below rejects both missing and empty fields.
                String pk = key.optString("public_key");
                String pks = key.optString("public_key_signature");

                // make sure all required elements have not returned empty
                // values.
                if (pk.isEmpty() || pks.isEmpty()) return (null);

                // check if this is the final key in the chain.
                if (isFinal) {
                    // this is the root of the key-chain. Verification needs
                    // to be done with the hard-coded key.
                    if (!CryptoUtils.verifyRawSignature(CryptoUtils
                                    .parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0wp8J4qDpMDFTe0l1iOKgWV8982OkDJ7utz2OqabykhaJElZM/hfFZJodpdb2YBovDAOPzf8mVdeDYFmPVSe5kyPz9iDSJmGYo1lR8bxhdSWPRMORsoOnbFDu51ED7RIiOK5T1EMKJOJZ/3Kf1UO61j+bDO8RprMbtYvAXdRpOAuIhwdouQUNX05vG0EUkb8p4PgBxh617VshkA8dJB7CVT6rY0qrjtiPQWVxcubrAG2Qb8GsDzwMTNaoNEf54cJDYmUezBLvalTu8Lu0ZLKWasbJSMfSAqW3Ba5tZzBxOMcGBF8LhSHZg3uwSLE7Zn1zZPtfFtFhmbZ/a5fwAqouwIDAQAB"),
                            Base64.decode(pks, Base64.NO_PADDING | Base64.NO_WRAP),
                            Base64.decode(pk, Base64.NO_PADDING | Base64.NO_WRAP))) {

                        // A failure at the root ends the whole walk with null, so no key lower in
                        // the chain is ever trusted.
                        Logger.debug(TAG,"Keychain verification failed. Stop loop and report failure to user");
                        // validation failed.
                        return (null);
                    }

                } else {
                    // verification of this key will be based upon the
                    // decoded key from the previous iteration.
                    boolean verified = CryptoUtils.verifyRawSignature(
                            CryptoUtils.parsePublicKey(pubKey),
                            Base64.decode(pks, Base64.NO_PADDING | Base64.NO_WRAP),
                            Base64.decode(pk, Base64.NO_PADDING | Base64.NO_WRAP));
                    Logger.debug(TAG,"Does key verify: "+ verified);
                    if (!verified)
                        return (null);
                }

                // remember the last tested public key.
                pubKey = pk;
            }

        } else
            return (null);

        // a key was not proven to have failed, and was the requested key, OK!
        return (pubKey);
    }

    /**
     * Looks at the state field of an authentication response. For UNENROLL_IN_PROGRESS or
     * REMOVAL_IN_PROGRESS, it unregisters the device, clears the local enrollment flags, announces
     * the unenrollment and throws. A response without a state field, or with any other state,
     * leaves everything unchanged.
     */
    private void handleUnenrollState(JSONObject reponse) throws ApiException {
        try {
            if(reponse.has("state")){
                String state = (String) reponse.get("state");
                if (state.equals("UNENROLL_IN_PROGRESS")  ||
                        state.equals("REMOVAL_IN_PROGRESS"))  {

                    // Runs before the flags are cleared below. unregisterDevice builds its request
                    // URL from getAuthToken.
                    unregisterDevice();

                    // With is_enrolled false, authenticateDevice refuses to run unless an
                    // anti-theft check is pending, and handleUnauthorized skips its
                    // enrolled-device handling.
                    secureStore.openEditor()
                            .putBoolean("key_is_registration_done", false)
                            .putBoolean("is_enrolled", false)
                            .commit();

                    // Sent through LocalBroadcastManager, so only receivers registered inside this
                    // app process see it.
                    Intent intent = new Intent();
                    intent.setAction("com.hp.apmagent.ACTION_UNENROLL_DEVICE");

                    // now send broadcast
                    LocalBroadcastManager.getInstance(appContext)
                            .sendBroadcast(intent);


                    // Thrown on purpose so that authenticateDevice stops before storing the new
                    // token. authenticateDevice rethrows it unchanged, so callers see unenrollment
                    // as an ApiException with code 9.
                    throw new ApiException(
                            9, "Device Un-Enrolled");
                }
            }
        } catch (JSONException ex) {
           // A JSONException from reading state is ignored, so the response is treated as not
           // unenrolling.
           return;
        }

    }

    /**
     * Checks that the provisioning data was signed by the leaf key of a verified chain. The data
     * is deserialized into ProvisionData and re-serialized with toProvisionDataJson, and the
     * signature is checked over that string rather than the JSON text received. The signer and
     * this method must therefore agree on that serialization.
     */
    private boolean verifyProvisionSignature(JSONObject chain, JSONObject data) throws JSONException {

        // get the signature of the provision data from the chain object.
        String signature = chain.optString("provisioning_data_signature");
        String pubKey = verifySigningKeys(chain.optJSONArray("signing_keys"));
        //check whether the signature and key are not null. If either of them is null return FALSE as the data can not be verified.
        if(TextUtils.isEmpty(pubKey) || TextUtils.isEmpty(signature)){
            // verifySigningKeys returns null on any chain failure, so a broken chain and a missing
            // signature both end here as false.
            return false;
        }
        // An anonymous TypeToken subclass is needed to capture the generic type for the JSON
        // parser.
        Type type = new TypeToken<ProvisionData>() {
        }.getType();
        ProvisionData provisionData = (ProvisionData) JsonParser.fromJsonObject(appContext,
                data, type);

        //Use the provision_data that is returned by Deserialization.
        String canonicalProvData = JsonParser.toProvisionDataJson(provisionData);
        // The signature stays Base64 text here, unlike the raw bytes used in the chain checks.
        return (CryptoUtils.verifyBase64Signature(CryptoUtils.parsePublicKey(pubKey), signature, canonicalProvData));
    }

    /**
     * Synchronized on the singleton, like doGetRequest, so puts and gets never run at the same
     * time; doPostRequest is not synchronized. On an UnknownApiException it calls
     * authenticateDevice once and retries. If the re-authentication or the retry raises
     * UnknownApiException again, the grace-period unenroll check runs and the first exception is
     * rethrown.
     */
    private synchronized HttpResponse doPutRequest(String body, String targetUrl) throws ApiException {
        try {
            return ApiClient.put(appContext, body, targetUrl);
        } catch (UnknownApiException e) {
            try {
                // re-authenticate the device once and retry
                authenticateDevice();
                return ApiClient.put(appContext, body, targetUrl);

            } catch (UnknownApiException unknownApiException) {
                Logger.debug(TAG,"doPutRequest Reauthentication failed # Got 401 again # ");
                autoUnEnrollIfExpired(targetUrl);
                // Rethrows the exception from the first attempt, not the one from the retry.
                throw e;
            } catch (ApiException apiException) {
                // Other failures from re-authentication propagate as they are, including the
                // code-9 unenroll exception from handleUnenrollState.
                throw apiException;
            }
        } catch (ApiException ex) {
            // Exceptions thrown inside the catch clauses above skip this handler, so only an
            // ApiException from the first put is printed here.
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Fetches provisioning data with the given token, verifies its signature chain, stores the
     * owner, company and parent details, and installs the server public key. It reports success
     * through onProvisioningResult(1, null). Every failure is thrown back to provision, which
     * reports it.
     */
    private void provisionWithToken(String token) throws ApiException, JSONException {
        String targetUrl = ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_NEWPROVISION, token);

        // Uses doGetRequest, so a rejected token triggers one re-authentication and retry unless
        // the URL is on that method's skip list.
        HttpResponse response = doGetRequest(targetUrl);
        if (response == null)
            throw new ApiException (0, appContext.getString(R.string.login_failed));

        if ( response.isSuccess ()){

            //Get the response to getProvision data as json
            JSONObject result = response.getJson();
            // getJSONObject throws when the field is missing. provision turns that JSONException
            // into a login_failed ApiException.
            JSONObject provisionData = result.getJSONObject ("provisioning_data");

            //Get the signature chain and send it for verification
            JSONObject provisioningSignature = result.getJSONObject ("provisioning_signature_chain");
            // Verification comes before any value is stored, so rejected data never reaches the
            // preference store or the KeyManager.
            if (false == verifyProvisionSignature (provisioningSignature, provisionData)) {
                Logger.debug(TAG,"Provisioin data validation failed #");
                throw new ApiException (0, appContext.getString(R.string.login_failed));
            }

            // opt returns null for an absent field, and TextUtils.isEmpty treats null as empty, so
            // an absent or empty email leaves any stored value as it was.
            String useremail = (String) (provisionData.opt("owner_email"));
            if (false == TextUtils.isEmpty(useremail))
                secureStore.openEditor ().putString ("owner_email", useremail).commit();

            Object objcompname = provisionData.opt("company_name");
            String compname = null;

            // Non-string values are ignored. instanceof is also false for null.
            if (objcompname != null && objcompname instanceof String) {
                compname  = (String) objcompname;
            }

            if (false == TextUtils.isEmpty(compname))
                secureStore.openEditor ().putString ("company_name", compname).commit();

            // Resets the flag first so that a parent flag stored by an earlier run does not
            // survive data that has no parent. It is set back to true just below when parent is
            // present.
            secureStore.openEditor().putBoolean("parent", false).commit();
            if(true == provisionData.has("parent")) {
                secureStore.openEditor().putBoolean("parent", true).commit();
                 // Throws JSONException if parent is not an object. That fails the whole
                 // provisioning even though parent=true is already committed.
                 JSONObject msp = provisionData.getJSONObject("parent");

                 if (msp != null) {

                    // msp.get throws when name or email is missing, so both fields are required
                    // once a parent object is present.
                    String mspName = (String) msp.get("name");
                    if (false == TextUtils.isEmpty(mspName))
                        secureStore.openEditor().putString("msp_name", mspName).commit();

                     String mspEmail = (String) msp.get("email");
                     if (false == TextUtils.isEmpty(mspEmail))
                         secureStore.openEditor().putString("msp_email", mspEmail).commit();
                 }

            }

            // The server public key is required. A missing field throws JSONException and an empty
            // one throws ApiException, both before anything is written to KeyManager.
            String serverKey = (String) provisionData.get("server_public_key");
            if (true == TextUtils.isEmpty(serverKey)) {
                Logger.debug(TAG,"Server Public Key is Empty# Exiting# ");
                throw new ApiException (0, appContext.getString(R.string.login_failed));
            }

            // The key is saved before the provisioning-done flag, so the flag is never set without
            // a stored key.
            KeyManager km = KeyManager.getInstance(appContext);
            km.setServerPublicKey(serverKey);
            km.save();
                secureStore.openEditor().putBoolean("key_is_provisioing_done",
                        true).commit();
            listener.onProvisioningResult( 1, null);
        } else {
            Map<String, String> Log = new HashMap<>();
            Log.put("api", "api/v1.1/devices/provision");
            Log.put("response_code", String.valueOf(response.getResponseCode()));
            if (response.getJson() != null)
                Log.put("response", response.getJson().toString());

            // The error text is chosen from the HTTP response code.
            throw new ApiException (0,  ErrorMessages.getErrorMessage(appContext,
                    response.getResponseCode()));
        }
    }


    /**
     * Works like doPutRequest, except that URLs containing the provision or versions paths skip
     * re-authentication. Their rethrown UnknownApiException is still caught by the inner handler
     * below, so the grace-period unenroll check runs for them too.
     */
    private synchronized HttpResponse doGetRequest(String targeturl) throws ApiException {
        try {
            return ApiClient.get(appContext, targeturl);
        } catch (UnknownApiException e) {
            try {
                if (true == targeturl.contains("api/v1/devices/provision")
                        || true == targeturl.contains("api/versions"))
                    throw e;

                // re-authenticate the device once and retry
                authenticateDevice();
                // The retry uses ApiClient.get directly, so at most one re-authentication happens
                // per call.
                return ApiClient.get(appContext, targeturl);

            } catch (UnknownApiException unknownApiException) {
                Logger.debug(TAG,"doGetRequest Reauthentication failed # Got 401 again # ");
                // Runs both when the retry fails and when a skip-listed URL fails the first time.
                autoUnEnrollIfExpired(targeturl);
                throw e;
            } catch (ApiException apiException) {
                throw apiException;
            }
        } catch (ApiException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }


    /**
     * Same retry scheme as doGetRequest, but not synchronized. The skip list covers the sign-in
     * URL and the device registration URL that carries auth_token, where calling
     * authenticateDevice cannot help. Those URLs still reach the grace-period check.
     */
    private HttpResponse doPostRequest (String targeturl, String apply) throws ApiException {
        try {
            return ApiClient.post (appContext, targeturl, apply);
        } catch (UnknownApiException e) {
            try {
                if (true == targeturl.contains("api/v1.1/users/sign_in.json")
                        || true == targeturl.contains("api/v1.1/devices?auth_token="))
                    throw e;

                // re-authenticate the device once and retry
                authenticateDevice();
                return ApiClient.post(appContext, targeturl, apply);

            } catch (UnknownApiException unknownApiException) {
                Logger.debug(TAG,"postRequest Reauthentication failed # Got 401 again # ");
                autoUnEnrollIfExpired(targeturl);
                throw e;
            } catch (ApiException apiException) {
                throw apiException;
            }
        } catch (ApiException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }


    /**
     * Decides whether a repeated unauthorized reply leads to unauthorized handling. When the
     * grace-period feature is off, it goes ahead at once. When it is on, it goes ahead only after
     * hasExceededGracePeriod returns true. The first such call only records the start time and
     * returns. Example: a first 401 stores the current time and returns, and a 401 arriving more
     * minutes later than the grace period calls handleUnauthorized.
     */
    private void autoUnEnrollIfExpired(String targeturl) {
        Logger.debug(TAG, "In autoUnEnrollDeviceORUnEnrollAfterGracePeriod()");
        if(LighthouseUtils.isUnenrollOnGracePeriodExceededEnabled(appContext)) {
            Logger.debug(TAG,"checking if grace period is exceeded ");
            if(!hasExceededGracePeriod()) {
                return;
            }
        } else {
            Logger.debug(TAG,"Auto Un-enrolling Device");
        }
        handleUnauthorized(targeturl);
    }

    /**
     * Applies the unauthorized outcome. An enrolled device gets the utility's unauthorized
     * handling. Separately, anti-theft mode resets DeviceManager for any URL except sign-in, so a
     * failed login in anti-theft mode does not wipe the device state. Both actions can run for one
     * call.
     */
    private void handleUnauthorized(String targeturl) {
        //this should be called when device got unauthorized. It handles different application states
        // the query string may carry the auth token, so it is not logged
        int queryStart = targeturl.indexOf('?');
        // Example: a URL of the form path?auth_token=x is logged as just path. Without a '?'
        // (indexOf gives -1), the whole URL is logged.
        Logger.debug(TAG,"Device unauthorised targetUrl: "
                + (queryStart >= 0 ? targeturl.substring(0, queryStart) : targeturl));
        if (secureStore.getBoolean("is_enrolled", false)) {
            LighthouseUtils.handleDeviceUnauthorized(appContext);
        }

        if ((true == LighthouseUtils.isAntiTheftModeOn(appContext)) &&
                (false == targeturl.contains("api/v1.1/users/sign_in.json"))) {
            Logger.debug(TAG, "AT mode on, logging out");
            DeviceManager.getInstance(appContext).reset();
        }
    }

    /**
     * Starts all post-enrollment background work: analytics push, pending-sync workers, location
     * scheduling, heartbeat, job polling, software inventory, policy timer, location reporting and
     * pinset downloads. It is called after every successful authenticateDevice, including the
     * re-authentications triggered by the request retry path, and after an anti-theft login.
     */
    private void runPostEnrollmentSync() {
        //push system events to analytics service right after registration of the device.
        DeviceStatsCollector.getInstance(appContext).pushSystemAndCustomerEvents();
        //resume pending data sync after successful enrolment
        PendingSyncManager.getInstance(appContext).startWorkers();

        DeviceManager2 deviceManager = DeviceManager2.getInstance(appContext);

        deviceManager.startLocationTracking();

        //start heartbeat alarm
        deviceManager.startHeartbeat2();

        //start the polling
        deviceManager.startJobPolling();

        // Below API 26 the inventory polling is not restarted here. The full inventory send on the
        // next line runs on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //restart this job
            deviceManager.stopSoftwareInventoryPolling();
            deviceManager.startSoftwareInventoryPolling();
        }
        deviceManager.sendAllSoftwareInventory();

        //Save current version of OS, to tell if an update occurs
        String version = Build.VERSION.INCREMENTAL;
        Logger.debug(TAG, "current OS Version: " + version);
        secureStore.openEditor().putString("os_version", version).commit();

        SecurityPolicyCommands.getInstance(appContext).startPolicyTimer();

        //Send location update right after enrolling
        DeviceLocationReporter.startAlarm(appContext);
        // Sends a location event right away, in addition to scheduling the alarm.
        DeviceLocationReporter.getInstance(appContext).sendLocationEvent();

        // Schedule pinset updates.
        PinningManager.startPinsetDownloadAlarm(appContext);
    }

    /**
     * Builds the signed body used to authenticate the device: {"device": {"alg": "SHA256",
     * "signature": S, "signature_block": {"device_id": D, "timestamp": T}}}. S is computed over a
     * fixed-order JSON text built with String.format, not over the map. HashMap gives no key
     * order, so the server has to check against that exact text. Example: device id abc and
     * timestamp T are signed as {"device_id":"abc","timestamp":"T"}.
     */
    private HashMap<String, Object> buildSignedDeviceBody() {

        KeyManager keyManager = KeyManager.getInstance(appContext);

        String deviceId = keyManager.getDeviceId();

        // Build the signature block
        HashMap<String, Object> deviceSigBlock = new HashMap<>();
        // The same timestamp string goes into both the map and the signed text, so the two always
        // agree.
        String timestamp = DateUtils.formatIsoMillisUtc(System.currentTimeMillis());
        deviceSigBlock.put("device_id", deviceId);
        deviceSigBlock.put("timestamp", timestamp);

        // Serialize the signature block
        String blockJson = String.format("{\"device_id\":\"%s\",\"timestamp\":\"%s\"}", deviceId, timestamp);

        // Sign it
        byte[] blockBytes = blockJson.getBytes();
        // getBytes uses the platform default charset. The string returned by sign is placed in the
        // body unchanged.
        String signature = keyManager.fingerprint(blockBytes);

        HashMap<String, Object> signedDevice = new HashMap<>();
        signedDevice.put("alg", "SHA256");
        signedDevice.put("signature", signature);
        signedDevice.put("signature_block", deviceSigBlock);

        HashMap<String, Object> body = new HashMap<>();
        body.put("device", signedDevice);

        return body;
    }

    /**
     * Queues a DeviceChangedEvent tagged trigger_heartbeat_enter_antitheft. It is called only
     * after anti-theft mode is switched on.
     */
    private void triggerAntiTheftHeartbeat() {
        //send an event to trigger a heart beat.
        Event.pushEvent (appContext, "trigger_heartbeat_enter_antitheft", "DeviceChangedEvent");
    }


    /**
     * Clears the stored grace-period start, so the next unauthorized reply starts a new window in
     * hasExceededGracePeriod. It writes only when a start is stored, which avoids a commit on
     * every successful call. Callers invoke it after successful authentication, job sync, job
     * fetch and event acknowledgement when the feature is on.
     */
    private void clearUnEnrollmentGracePeriod() {
        final String startDate = secureStore.getString(
                "start_date_for_unenrollment", "");
        if ( ! TextUtils.isEmpty(startDate)) {
            Logger.debug(TAG, "In clearUnEnrollmentGracePeriodStartDate()");

            SecurePreferences.SecureEditor edit  = secureStore.openEditor();
            edit.putString(
                    "start_date_for_unenrollment", "");
            edit.commit();
        }
    }


    // Public "Sync" Methods

    public HttpResponse putRequest(String param, String pathPart) throws ApiException {

        // The second argument is the full target URL and the first is the request body. Both pass
        // straight through, with the same retry behavior as doPutRequest.
        return doPutRequest(param, pathPart);
    }

    /**
     * Gets the SSL configuration for a device from the endpoint returned by getApiUrl(11) plus "/"
     * and the device id, and returns the JSON as text. It calls ApiClient.get directly, so there
     * is no re-authentication or unenroll check here. Every failure is logged and rethrown to the
     * caller.
     */
    public String fetchSslConfig (String deviceId) throws  ApiException {

        try {
                String urlPath = ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_DOWNLOAD_SSL_PINSET_CONFIG);
                HttpResponse response = ApiClient.get(appContext, urlPath + "/" + deviceId);
            if (response == null)
                throw new ApiException( 0, ErrorMessages.getErrorMessage(appContext, 0x105));
            // Success needs all three conditions: the success flag, a response code of exactly 200
            // and a JSON body. For example, a 204 fails even if isSuccess is true.
            if (!response.isSuccess() || response.getResponseCode() != 200 || response.getJson() == null) {

                HashMap<String, String> data = new HashMap<>();
                data.put("url", ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_DOWNLOAD_SSL_PINSET_CONFIG));

                data.put("response_code", Integer.toString(response.getResponseCode()));
                throw new ApiException( 0, ErrorMessages.getErrorMessage(appContext,
                        response.getResponseCode()));
            }

            // catch Exception also catches the ApiException thrown inside this block, so anything
            // raised here comes out as a new ApiException carrying the original as its cause.
            try {
                JSONObject json = response.getJson();
                if (json == null)
                    throw new ApiException(0, "Invalid SSL Config");
                return (json.toString());


            } catch (Exception e) {
                e.printStackTrace();
                throw new ApiException(e.getMessage(), e);
            }
        }
        catch(ApiException e) {
            Logger.debug(TAG,"MDM Exception=" +e.toString());
            e.printStackTrace();
            throw e;
        }
    }




    /**
     * For a device that is in Anti-theft mode or is already enrolled with the
     * backend. Makes an unauthenticated request to the backend to check
     * If there is a request to put this device in anti-theft mode.
     */
    public void authenticateDevice() throws ApiException {
        // Gets a fresh device token by posting a signed device body. A device that is neither
        // enrolled nor waiting for an anti-theft check gets an UnknownApiException straight away.
        // The do*Request methods treat that like a second 401, so an unenrolled device goes into
        // the grace-period check without calling the network.
        try {

            // Read once at the start. The anti-theft branch below clears this setting, and the
            // later branch must still follow the value from before that change.
            boolean flagShouldCheckAntiTheft = LighthouseUtils.shouldCheckForAntiTheft (appContext);

            // anti-theft check and just send of the registered info.
            if (false == (SecurePreferences.getInstance (appContext).getBoolean ("is_enrolled", false)) &&
                    false == flagShouldCheckAntiTheft) {
                // device is not enrolled and should not be checking for anti-theft.
                throw (new UnknownApiException ());
            }

            // Posts with ApiClient.post rather than doPostRequest, so a 401 here is not retried
            // and authenticateDevice never calls itself through the retry path.
            String targetUrl = ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_AUTHETICATE_DEVICE);

            HashMap<String, Object> body = buildSignedDeviceBody();

            HttpResponse response  = ApiClient.post (appContext, targetUrl, JsonParser.toJsonMap (body));
            if (response == null)
                throw new ApiException (0, appContext.getString(R.string.login_failed));

            // A successful response with no JSON body returns without storing a token or reporting
            // anything.
            if (response.isSuccess ()) {
                JSONObject result = response.getJson();
                if (result != null) {

                    if(LighthouseUtils.isUnenrollOnGracePeriodExceededEnabled(appContext)) {
                        clearUnEnrollmentGracePeriod();
                    }

                    // Throws an API exception if the device is being un-enrolled or removed.
                    handleUnenrollState(result);


                    // get throws JSONException when token is absent, and the handler at the end
                    // turns that into a login_failed ApiException.
                    String token = (String) result.get("token");

                    //Check for valid token. There is a possibility that server responsed in the error manner. i.e 5xx error
                    if (false == TextUtils.isEmpty(token)) {

                        // The token is committed on its own before runPostEnrollmentSync starts
                        // background work. The later puts on this same editor are committed
                        // together at the end of this block.
                        SecurePreferences.SecureEditor edit = secureStore.openEditor();
                        edit.putString("token", token);

                        edit.commit();

                        runPostEnrollmentSync();

                        // When no anti-theft check was pending, this is a normal enrolled device.
                        // Otherwise the device switches into anti-theft mode, stops waiting for
                        // the check, activates device admin and triggers a heartbeat.
                        if (false == flagShouldCheckAntiTheft) { //Device has already Enrolled.
                            edit.putBoolean("is_enrolled", true);
                        } else {
                            //Set TheftMode in persistal mode
                            LighthouseUtils.setAntiTheftMode(appContext, true);

                            //Reset the Flag used for checking the anti-theft mode
                            LighthouseUtils.setShouldCheckAntiTheft(appContext, false);


                            // If activation through DevicePolicyUtils throws anything,
                            // DeviceManager's activateDeviceAdmin is tried instead.
                            try {
                                DevicePolicyUtils.activateAdmin(appContext,
                                        LighthouseApplication.receiverComponent, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                DeviceManager.getInstance(appContext).activateDeviceAdmin();
                            }


                            triggerAntiTheftHeartbeat();

                            Logger.debug(TAG, "**Anti-Theft Mode On**");
                        }

                        long ts = System.currentTimeMillis();
                        edit.putLong("deviceLastSynced", ts);
                        // Absent fields (opt returns null) are skipped. Any other value is stored
                        // through toString, so non-string values are kept too.
                        Object objUserDisplayName = result.opt("user_display_name");
                        if(objUserDisplayName != null) {
                            edit.putString("user_display_name", objUserDisplayName.toString());
                        }
                        Object objOrgDisplayName = result.opt("org_display_name");
                        if(objOrgDisplayName != null) {
                            edit.putString("org_display_name", objOrgDisplayName.toString());
                        }

                        edit.commit();
                    }
                }
            } else {
                Map<String, String> Log = new HashMap<>();
                Log.put("api", "api/2.0/devices/authenticate");
                Log.put("response_code", Integer.toString(response.getResponseCode()));
                if (response.getJson() != null)
                    Log.put("response", response.getJson().toString());

                throw new ApiException(0, ErrorMessages.getErrorMessage(appContext,
                        response.getResponseCode()));
            }
        } catch (ApiException e) {
            // Rethrown unchanged, so callers can still tell UnknownApiException and the code-9
            // unenroll exception apart.
            throw e;
        } catch (JSONException e) {
            // Any missing or malformed field in the response becomes the generic login failure.
            throw new ApiException (0, appContext.getString(R.string.login_failed));
        }
    }


    /**
     * Registers the device with the backend. If for some reason
     * a job fails with an API exception, this method will be called again by
     * the job manager.
     */
    public void registerDevice(com.google.android.gms.common.api.GoogleApiClient mGoogleApiClient, AnalyticsData analyticsData) {

        // Registers the device once and reports through onRegistrationResult. An earlier one
        // counts as success. Otherwise it posts the client type, public key, device id, push key,
        // device properties and analytics to the URL from getApiUrl(3, authentication_token). On
        // success it sets the enrollment flags, backs up the keys and calls authenticateDevice to
        // get a device token. An ApiException is reported as 0 and not rethrown, so the job
        // manager can run this again.
        Logger.debug(TAG," In registerDevice method");

        // Its return value is not used. The push key sent below is read from the registrationID
        // preference and is empty when none is stored.
        LighthouseUtils.getPushRegistrationId(appContext);

        HashMap<String, Object> RequestBody = new HashMap<>();
        try {

            if (true == LighthouseUtils.isRegistrationDone(appContext)) {
                // A device is already registered! This is considered a success.
                listener.onRegistrationResult( 1, null);

            } else {
                RequestBody.put("client_type", LighthouseUtils.getClientType(appContext));

                //Here we needs to send public key and device id.
                KeyManager km = KeyManager.getInstance(appContext);

                String deviceId = km.getDeviceId();
                RequestBody.put("public_key", km.getPublicKeyEncoded());
                RequestBody.put("device_id", deviceId);

                String currRegId = secureStore.getString("registrationID", "");
                RequestBody.put("push_key", currRegId);

                RequestBody.put("device", DeviceInfo.getInstance(appContext)
                        .getDeviceProperties());

                // These fixed values overwrite fields on the caller's AnalyticsData object before
                // it is sent.
                analyticsData.setFailureReason("");
                analyticsData.setEnrollmentWithSilentParameter("Non-Silent");
                analyticsData.setOptInSilent("Loud");
                Logger.debug(TAG, "Analytics Data =" +analyticsData.toString());
                RequestBody.put("analytics", analyticsData);

                // Written by processLoginResponse. It is an empty string if login has not
                // completed.
                String authToken = secureStore.getString("authentication_token", "");
                HttpResponse response = doPostRequest(ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_REGISTER_DEVICE, authToken)
                        , JsonParser.toJsonMap (RequestBody));
                if (response == null)
                    throw new ApiException (0, appContext.getString(R.string.login_failed));

                // Both flags are committed before the key backup and the authenticateDevice call,
                // so authenticateDevice passes its enrollment gate.
                if (response.isSuccess ()) {
                    secureStore.openEditor()
                            .putBoolean("key_is_registration_done", true)
                            .putBoolean("is_enrolled", true)
                            .commit();
                    Logger.debug(TAG, "Authenticate success # Save Keystore to Persistent store.");
                    km.backup();
                    // Clearing the check also makes authenticateDevice take its normal enrolled
                    // branch rather than the anti-theft one.
                    LighthouseUtils.setShouldCheckAntiTheft(appContext, false);

                    // Success is reported before authenticateDevice runs. If authenticateDevice
                    // throws an ApiException, the catch below also reports 0 to the listener for
                    // the same call.
                    listener.onRegistrationResult( 1, null);
                    authenticateDevice();
                } else {
                    Map<String, String> Log = new HashMap<>();
                    Log.put("api", "api/v1.1/devices");
                    Log.put("response_code", Integer.toString(response.getResponseCode()));
                    if (response.getJson() != null)
                        Log.put("response", response.getJson().toString());

                    throw new ApiException (0, ErrorMessages.getErrorMessage(appContext,
                            response.getResponseCode()));
                }
            }
        } catch (ApiException e) {
            Logger.debug(TAG," MDM Exception has occurred. Exception = "+e.toString());
            listener.onRegistrationResult( 0, e);
            e.printStackTrace();
        }
    }

    /**
     * Checks a login response and stores its authentication_token. On a 410 inside the success
     * branch while anti-theft mode is on, it turns anti-theft off and, if the user carries an
     * originating device, clears it and rebuilds the keys. It then logs in again through loginUser
     * before reading this response's token. A missing, empty or unreadable token throws a
     * login_failed ApiException.
     */
    public void processLoginResponse(HttpResponse response, User user) throws ApiException {
        if (response == null)
            throw new ApiException (0,
                    appContext.getString(R.string.login_failed));

        if (response.isSuccess ()) {

            if (response.getResponseCode() == 410) {
                if (true == LighthouseUtils.isAntiTheftModeOn(appContext)) {
                    LighthouseUtils.setAntiTheftMode(appContext, false);

                    if (null != user.getOriginatingDevice()) {
                        user.setOriginatingDevice(null);
                        KeyManager keyManager = KeyManager.getInstance(appContext.getApplicationContext());
                        // Resetting and then initializing the KeyManager replaces the key material
                        // before the new login.
                        keyManager.reset();
                        keyManager.initialize();
                    }
                    loginUser(user);
                }
            }

            JSONObject loginSuccess = response.getJson();
            Object tk = null;
            try {
                 // get throws JSONException when the field is absent, and that is turned into the
                 // login failure below.
                 tk = loginSuccess.get("authentication_token");
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ApiException(0,
                        appContext.getString(R.string.login_failed));
            }
            String authToken = tk != null ? (String) tk : null;

            // Catches both a null and an empty token.
            if (TextUtils.isEmpty(authToken))
                throw new ApiException(0,
                        appContext.getString(R.string.login_failed));

            secureStore.openEditor().putString("authentication_token",
                    authToken).commit();

        } else {
            Map<String, String> Log = new HashMap<>();
            Log.put("url", ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_SIGN_IN));
            Log.put("response_code", Integer.toString(response.getResponseCode()));
            if (response.getJson() != null)
                Log.put("response", response.getJson().toString());

            // The message is chosen from the HTTP response code.
            throw new ApiException(0,
                    ErrorMessages.getErrorMessage(appContext, response.getResponseCode()));
        }
    }

    /*
     *	Sets callback listener. Listeners returns the status of jobs sync.
     */
    public void setListener(JobStatusDispatcher Listener) {
        // Replaces the single listener, so only the last one set receives reports.
        listener = Listener;
    }

    /**
     * Sync recently fetched from the server to the server.
     */
    public void syncJob(Job org) {
        // Sends a job's stored response to the server with a PUT to getApiUrl(6, deviceId, jobId),
        // then updates the local record. After a success, sanitize jobs are kept and marked
        // acknowledged, and other jobs are deleted unless they are still inprogress. After a
        // rejection with code 4xx the job is deleted the same way. Any other failure keeps it for
        // a later try.
        if (org == null)
            return;

        // job and org are the same object, so a change made through either one is seen by both.
        Job job = org; // we will want to protect the parameter.

        int respError = 0;
        try {

            KeyManager keyManager = KeyManager.getInstance(appContext);
            String deviceId = keyManager.getDeviceId();

            // The device id is used here without URL encoding, unlike fetchJobs and sendEventAck.
            String jobId = String.valueOf(job.getJobId());
            String targetUrl = ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_PUT_JOBS,
                    deviceId, jobId);
            String payload = job.getJobResponse();
            HttpResponse response = doPutRequest(payload, targetUrl);
            if (response == null)
                throw new ApiException (0);

            if (false == response.isSuccess ()) {
                Map<String, String> Log = new HashMap<>();
                Log.put("error", "putJobs() failed");
                Log.put("result", Integer.toString(response.getResponseCode()));
                if (response.getJson() != null)
                    Log.put("result-json", response.getJson().toString());

                throw new ApiException (0, ErrorMessages.getErrorMessage(appContext,
                        response.getResponseCode()));
            }

            // Succeeded
            if(LighthouseUtils.isUnenrollOnGracePeriodExceededEnabled(appContext)) {
                clearUnEnrollmentGracePeriod();
            }
            // Success is reported before the local record is changed.
            listener.onSyncJobResult( 1, null);
            secureStore.openEditor().
                    putLong("deviceLastSynced", System.currentTimeMillis()).commit();
            /*
             * Deleting job from local DB after the sync w/ server is successful.
             *
             * Case for sanitize device POST-WIPE:
             * update processing state to acknowledged
             */
            if ("cmd-exec-sanitize".equals(org.getJobType())) {
                // The sanitize job is saved as acknowledged and returns before the deletion step,
                // so its record stays in the local store.
                org.setProcessingState("acknowledged");
                org.updateJob(appContext);
                return;
            }

            // Do not remove the job if it is in inprogress state.
            if (false == "inprogress".equals(org.getProcessingState())) {
                // Jobs still in progress stay so that their final state can be synced later.
                org.deleteJob(appContext);
            }
        } catch (ApiException e) {
            e.printStackTrace();
            listener.onSyncJobResult( 0, e);
            try {
                // A null data value fails when unboxed (NullPointerException) and a non-Integer
                // fails the cast (ClassCastException). Both are caught, so respError stays 0 and
                // the job is kept.
                respError = (Integer) e.getData();
            } catch (ClassCastException cce) { cce.printStackTrace(); }
            catch (NullPointerException npe) { npe.printStackTrace(); }

            // Example: data 404 deletes the job (unless inprogress); 503 or 0 keeps it for a later
            // try.
            if (0 != respError && 400 <= respError &&
                    respError <= 499) {
                // Server rejected the job. Delete it
                // Do not remove the job if it is in inprogress state.
                if ( false == "inprogress".equals(org.getProcessingState())) {
                    org.deleteJob(appContext);
                }
            }
        }
    }

    /**
     * Checks once that the server supports API v1.1 and then always moves on to loginUser, even
     * when negotiation was already done. Failures are reported through onSignInResult with 0 and
     * are not rethrown.
     */
    public void negotiateApi (User user)  {

        try {
            // check if API has already been negotiated.
            if (true != LighthouseUtils.isApiNegotiationDone(appContext)) {

                // get the full URL from the prefixed host URL.
                String targetUrl = ApiUrl.getInstance(appContext).getApiUrl (ApiUrl.API_VERSION);

                // Calls ApiClient.get directly, so no re-authentication or unenroll check happens
                // during negotiation.
                HttpResponse response  = ApiClient.get(appContext, targetUrl);
                if (response == null)
                    throw new ApiException (0, ErrorMessages.getErrorMessage (
                            appContext,  0x105));

                if (!response.isSuccess () || response.getJson() == null) {

                    Map<String, String> Log = new HashMap<>();
                    Log.put("url", ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_VERSION));

                    Log.put("response_code", Integer.toString(response.getResponseCode()));

                    throw new ApiException (0, ErrorMessages.getErrorMessage (
                            appContext, response.getResponseCode()));
                }

                JSONObject json = response.getJson();

                // getJSONArray throws when versions is missing. The handler below wraps that in an
                // ApiException.
                JSONArray obj = json.getJSONArray("versions");
                // Use Gson to deserialize using generics
                Type listType = new TypeToken<List<String>>() {
                }.getType();
                List<String> versions = JsonParser.<String>fromJsonArray(appContext, obj, listType);


                // Example: ["v1", "v2"] fails with code 7 and ["v1", "v1.1"] passes. A null list
                // from the parser also fails.
                if (versions == null || false == versions.contains("v1.1")) {
                    //success for operation is false if supported version not exist in versions array
                    throw new ApiException (7, ErrorMessages.getErrorMessage (
                            appContext,  0x107));
                }

                SecurePreferences.SecureEditor edit = secureStore.openEditor();
                // Once stored, later calls skip the network check and go straight to login.
                edit.putBoolean("key_is_api_negotiation_done", true);
                edit.commit();
            }

            // Reached only after a successful or previously completed negotiation. Login results
            // are reported by loginUser itself.
            loginUser(user);

        } catch (ApiException e) {
            listener.onSignInResult( 0, e);
            e.printStackTrace();
        } catch (JSONException e) {
            ApiException exp = new ApiException(e.getMessage(), e);
            listener.onSignInResult( 0, exp);
            e.printStackTrace();
        }

    }


    /**
     * Updates job execution state and syncs the jobs with the server.
     */
    public void updateJobsState(String jobType, String status, String response, Job instance) {
        // when not job instance entity provided, you have to provide proper jobType as parameter
        if (instance == null && TextUtils.isEmpty(jobType)) {
            // Either a job instance or a job type must be given. A given instance
            // takes priority.
            throw new IllegalArgumentException("Required parameters can not be NULL #");
        }

        // With no instance, every stored job of type jobType in the inprogress state is
        // updated.
        ArrayList<Job> jobList;
        if(instance == null)
            jobList = Job.restoreJobsWithTypeAndState(appContext, jobType, "inprogress");
        else {
            jobList = new ArrayList<>();
            jobList.add(instance);
        }
        for (Job job: jobList) {
            // The new response is built from the job's current data before the state is changed on
            // the next line.
            String jobResponse = job.getJobResponse(appContext, response, status, job);
            job.setProcessingState(status);
            job.setJobResponse(jobResponse);
            // The local record is saved before the sync. A failed sync still leaves the new state
            // and response stored for a later attempt, and a successful one deletes the job unless
            // status is inprogress.
            job.updateJob(appContext);
            syncJob(job);
        }
    }

    //blocking call
    public void provision(boolean isFromEnrollment) {
        // Runs provisioning synchronously on the calling thread. From enrollment, it reports
        // success and skips the work if provisioning is already done, and it uses the login
        // authentication_token. Otherwise it uses getAuthToken for re-provisioning after key
        // revocation. Every failure is reported through onProvisioningResult with 0.
        String token;
        try {
            if(isFromEnrollment){
                Logger.debug(TAG,"Performing Provisioning from enrollment steps");
                if(true == LighthouseUtils.isProvisioningDone(appContext)) {
                    listener.onProvisioningResult( 1, null);
                    return; // one-time provisioning is already done
                }
                token= secureStore.getString("authentication_token", "");
            }else{
                Logger.debug(TAG,"Performing Provisioning due to key-revocation");
                token=LighthouseUtils.getAuthToken(appContext);

            }
            provisionWithToken(token);
            //side effect of provisionWithToken onProvisioningResult() called
        } catch (ApiException e) {
            // The ApiException is reported as it is.
            listener.onProvisioningResult( 0, e);
            e.printStackTrace();
        }
        catch(JSONException jex){
            // A JSON parsing failure is reported as the generic login failure.
            ApiException exp = new ApiException(0,
                    appContext.getString(R.string.login_failed));
            listener.onProvisioningResult( 0, exp);
            jex.printStackTrace();
        }
    }

    /**
     * Posts an event acknowledgement for this device to the URL from getApiUrl(7, encoded id). It
     * returns true only on success, when the local event is deleted. Any failure marks the event
     * failed, saves it and returns false. A null payload returns false without changing the event.
     */
    public boolean sendEventAck(Event event, String jsonData) {
        if (null == jsonData) {
            Logger.debug(TAG, "Can not process, json data is null");
            return false;
        }
        KeyManager km = KeyManager.getInstance(appContext);
        String devId = km.getDeviceId();
        try {
            // The device id is URL-encoded before it goes into the path, for example a space
            // becomes '+'.
            devId = URLEncoder.encode(devId, "UTF-8");

            String targetUrl = ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_UPDATE_EVENT, devId);
            HttpResponse response = doPostRequest(targetUrl, jsonData);

            // A null or unsuccessful response throws ApiException(0), which is handled by the
            // failed-event path below.
            if (response == null)
                throw new ApiException(0);

            if (!response.isSuccess()) {
                throw new ApiException(0);
            } else {
                if(LighthouseUtils.isUnenrollOnGracePeriodExceededEnabled(appContext)) {
                    clearUnEnrollmentGracePeriod();
                }
                Logger.debug(TAG, "EventDebugger - Sent response to server ");

                // Deleted only after the server accepted the acknowledgement.
                event.deleteEvent(appContext);
                return true;
            }
        } catch (ApiException e) {
            event.setEventState("failed");
            Logger.debug(TAG, "EventDebugger - Update Event - " + "sendDeviceEventAcknowledgementSync()");

            event.updateEvent(appContext);

            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {
            event.setEventState("failed");
            Logger.debug(TAG, "EventDebugger - Update Event - " + "sendDeviceEventAcknowledgementSync1()");

            event.updateEvent(appContext);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fetches new jobs for an enrolled or anti-theft device and stores them. Pending jobs and
     * pending events are sent first, so queued local results reach the server before new work is
     * pulled. Every failure, including unexpected runtime errors, is reported through
     * onFetchJobsResult with 0 and is not rethrown.
     */
    public void fetchJobs() {
        try {

            if (false == LighthouseUtils.isEnrolledOrAntiTheftModeOn(appContext)) {
                Logger.debug(TAG,"Device not enrolled. # Exiting getJobs() #");
                throw new ApiException (0, appContext.getString(R.string.device_not_enrolled));
            }

            // Show a notification to let the user know that the apps are ready.
            NotificationHelper.getInstance(appContext).showAppsReadyNotification();

            //Process pending event/job requests first.
            PendingSyncManager pm = PendingSyncManager.getInstance(appContext);
            // Jobs are processed before events.
            pm.processPendingJobs();
            pm.processPendingEvents();

            KeyManager km = KeyManager.getInstance(appContext);
            // The device id is URL-encoded before going into the path.
            String deviceId = URLEncoder.encode(km.getDeviceId(), "UTF-8");

            String targetUrl = ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_GET_JOBS, deviceId);
            HttpResponse response = doGetRequest(targetUrl);

            // A response without JSON fails here with no message, even when it was unsuccessful.
            // The code-based message below is used only when a JSON body is present.
            if (response == null || response.getJson() == null)
                throw new ApiException (0);

            if (false == response.isSuccess ()) {
                Map<String, String> Log = new HashMap<>();
                Log.put("error", "getJobs() failed");
                Log.put("result", Integer.toString(response.getResponseCode()));
                if (response.getJson() != null)
                    Log.put("result-json", response.getJson().toString());

                throw new ApiException (0, ErrorMessages.getErrorMessage(appContext,
                        response.getResponseCode()));
            }

            if(LighthouseUtils.isUnenrollOnGracePeriodExceededEnabled(appContext)) {
                clearUnEnrollmentGracePeriod();
            }

            JSONArray jobarrobjects;
            Object oarray = null;
            //The JSON request returned success, but didn't return
            //a list of jobs.
            oarray = response.getJson().get("jobs");
            if (null == oarray)
                return;

            // A value that is not an array throws ClassCastException, which the catch Exception
            // handler reports.
            jobarrobjects = (JSONArray) oarray;
            if (null != jobarrobjects) {
                // Success is reported before the jobs are stored, so an exception from
                // addJobEntries also reaches the listener as 0.
                listener.onFetchJobsResult( 1, null);
                Job.addJobEntries(appContext,jobarrobjects, response);
                // Wakes the pending-sync manager so that the new jobs get processed.
                PendingSyncManager.getInstance(appContext).poke();
                secureStore.openEditor().
                        putLong("deviceLastSynced", System.currentTimeMillis()).commit();
            }
        } catch (ApiException e) {
            Logger.debug(TAG,"MDM EXCEPTION");
            listener.onFetchJobsResult( 0, e);
            e.printStackTrace();
        } catch (JSONException e) {
            ApiException exp = new ApiException(e.getMessage(), e);
            listener.onFetchJobsResult( 0, exp);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            ApiException exp = new ApiException(e.getMessage(), e);
            listener.onFetchJobsResult( 0, exp);
            e.printStackTrace();
        }
        catch (Exception e) {
            ApiException exp = new ApiException(e.getMessage(), e);
            listener.onFetchJobsResult(  0, exp);
            e.printStackTrace();
        }
    }

    /**
     * Logs the user in unless an auth token already exists, in which case it reports success at
     * once. The login posts {"user": user} to the URL from getApiUrl(2) through doPostRequest.
     * Sign-in is on that method's skip list, so a 401 is not retried with re-authentication. In
     * anti-theft mode a successful login also marks the device enrolled and starts the
     * post-enrollment work.
     */
    public void loginUser(User user) {

        try {
            if (true == LighthouseUtils.hasAuthToken(appContext)) {
                // an auth token is already available.
                listener.onSignInResult( 1, null);
            } else {

                HashMap<String, Object> body = new HashMap<>();
                body.put("user", user);

                String userJson = JsonParser.toJsonMap(body);

                String targetUrl = ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_SIGN_IN);
                HttpResponse response = doPostRequest(targetUrl, userJson);
                // throws exception on failure
                processLoginResponse(response, user);

                // The email is stored only after processLoginResponse succeeded, since that method
                // throws on any failure.
                String dataEmail = user.getEmail();
                if (!TextUtils.isEmpty(dataEmail))
                    secureStore.openEditor().putString("login_email", dataEmail).commit();

                if (true == LighthouseUtils.isAntiTheftModeOn(appContext)) {
                    // a flag signalling that the user has already enrolled
                    // can be set when in antitheft mode..
                    SecurePreferences.SecureEditor edit = secureStore.openEditor();
                    // Marked enrolled because the anti-theft device was authenticated earlier and
                    // now has a logged-in user.
                    edit.putBoolean("is_enrolled", true);

                    edit.commit();
                    runPostEnrollmentSync();

                    // Anti-theft login reports through onRegistrationResult, while an ordinary
                    // login reports through onSignInResult.
                    listener.onRegistrationResult(1, null);

                } else {
                    listener.onSignInResult( 1, null);

                }
            }
        } catch (ApiException e) {

            // A 410 rejection while in anti-theft mode is handled by removing anti-theft and
            // logging in again. Any other failure is reported as 0.
            boolean isInATMode = LighthouseUtils.isAntiTheftModeOn(appContext);

            //Specific check for handling login failure due to anti-theft flow when
            //user wants to log in from different account
            boolean isDifferentUser = (e.getData()!= null && e.getData() instanceof Integer &&
                    ((int) e.getData()) == 410 && isInATMode);

            if (isDifferentUser) { //user has removed anti theft mode from server

                DevicePolicyManager mDevicePolicyManager =
                        (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

                // The admin is removed only if it is currently active.
                if (mDevicePolicyManager.isAdminActive(LighthouseApplication.receiverComponent))
                    mDevicePolicyManager.removeActiveAdmin(LighthouseApplication.receiverComponent);

                KeyManager keyManager = KeyManager.getInstance(appContext.getApplicationContext());
                keyManager.reset();
                // Anti-theft mode is turned off before the retry, so the recursive loginUser call
                // sees isInATMode false on a second 410 and reports it instead of looping.
                LighthouseUtils.setAntiTheftMode(appContext, false);
                keyManager.initialize();
                if (null != user.getOriginatingDevice()) {
                    //set device object to null !!
                    user.setOriginatingDevice(null);
                }

                loginUser(user);

            } else {

                Map<String, String> Log = new HashMap<>();
                // Failures other than the anti-theft 410 are reported as they are.
                listener.onSignInResult( 0, e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to remove this device by posting {"device": {"device_id": id}} to
     * getApiUrl(8, auth token). DeviceManager is reset only when the server accepts. An
     * unsuccessful or null response, or an ApiException, leaves local state as it is, and
     * exceptions are printed but not rethrown.
     */
    public void unregisterDevice() {

        try {
            // Request removal of this device from the server
            String targetUrl = ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_UNEROLL_DEVICE,
                    LighthouseUtils.getAuthToken(appContext));
            HashMap<String, Object> body = new HashMap<>();
            HashMap<String, String> device = new HashMap<>();
            device.put("device_id", KeyManager.getInstance(appContext).getDeviceId());
            body.put("device", device);
            // Goes through doPostRequest, so a 401 leads to one re-authentication and retry.
            HttpResponse response = doPostRequest(targetUrl, JsonParser.toJsonMap(body));

            if (response != null) {
                if (response.isSuccess()) {
                    DeviceManager.getInstance(appContext).reset();
                }
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the user's region URL and reports it through onUserRegionResult: 1 with the URL on
     * success, or 0 with the exception and a null URL. It calls ApiClient.get directly, so there
     * is no re-authentication here.
     */
    public void fetchUserRegion(User user){
        try {
            String role = user.getAuthority();
            String password = "";
            // Handle auth type
            if(role.equalsIgnoreCase(AuthType.LIGHTHOUSE.getPath()) || role.equalsIgnoreCase(AuthType.AAD.getPath())){
                password = user.getEmail();
            }
            else {
                password = user.getPassword();
            }
            String targetUrl = ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_GET_USER_REGION,
                    password);

            HttpResponse response = ApiClient.get(appContext,targetUrl);
            if (response == null)
                throw new ApiException (0, ErrorMessages.getErrorMessage(appContext,0x105));

            // Needs the success flag, a response code of exactly 200 and a JSON body. Anything
            // else goes to the code-based error below.
            if (response.isSuccess() && 200 == response.getResponseCode() && response.getJson() != null) {

                JSONObject json = response.getJson();
                try {
                    String regionUrl = json.getString("region");

                    // The region must be non-empty and match Android's WEB_URL pattern, so a value
                    // such as "not a url" is rejected.
                    if (regionUrl.isEmpty() || !Patterns.WEB_URL.matcher(regionUrl).matches()) {
                        throw new ApiException(0, "Invalid User Region Url");
                    }
                    listener.onUserRegionResult( 1, null, regionUrl);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // getString throws when region is missing. The ApiException thrown above is
                    // not caught by this JSONException handler and goes straight to the outer
                    // catch.
                    throw new ApiException(e.getMessage(), e);
                }
            }
            else {


                Map<String, String> Log = new HashMap<>();
                Log.put("url", ApiUrl.getInstance(appContext).getApiUrl(ApiUrl.API_GET_USER_REGION));

                Log.put("response_code", Integer.toString(response.getResponseCode()));


                throw new ApiException (0, ErrorMessages.getErrorMessage(appContext,
                        response.getResponseCode()));
            }

        }

        catch(ApiException e) {
            Logger.debug(TAG,"MDM Exception=" +e.toString());
            e.printStackTrace();
            // Every failure ends here as a 0 report with no region.
            listener.onUserRegionResult( 0, e,null);
        }
    }

    /**
     * Tells whether the unenroll grace period has run out since the first unauthorized reply. The
     * first call with no stored start saves the current time and returns false, so calling this
     * has side effects. The start is cleared only by clearUnEnrollmentGracePeriod after a
     * successful exchange. An expired period therefore stays expired until one happens.
     */
    public boolean hasExceededGracePeriod() {
        Logger.debug(TAG, "In hasExceededUnEnrollmentGracePeriod() ");

        final String startDateForUnEnrollment = secureStore.getString(
                "start_date_for_unenrollment", "");

        Logger.debug(TAG, "startDateForUnEnrollment = " + startDateForUnEnrollment);

        final boolean hasExceededGracePeriod;

        if (TextUtils.isEmpty(startDateForUnEnrollment)){


            // current date when the backend returns a 401

            final String currentEnrollmentDate = DateUtils.formatSlashDateTime(new Date());

            Logger.debug(TAG, "Saving startDateForUnEnrollment as current Time. Current Date is : " +
                    currentEnrollmentDate);

            SecurePreferences.SecureEditor edit = secureStore.openEditor();
            edit.putString("start_date_for_unenrollment", currentEnrollmentDate);
            edit.commit();

            hasExceededGracePeriod  = false;

        } else {

            // The stored start is parsed back with the same slash format used to save it below.
            final Date startDateOfEnrollment = DateUtils.parseSlashDateTime(startDateForUnEnrollment);
            final Date currentDate = new Date();

            Logger.debug(TAG, "Current Date = " + currentDate);

            // get difference in milliseconds.
            final long differenceInTime = currentDate.getTime() - startDateOfEnrollment.getTime();

            // Check the difference in min.
            final long diffMinutes = differenceInTime / (60 * 1000);
            Logger.debug(TAG, "The difference between start Date Time of enrollment and Current Date Time in minutes = "
                    + diffMinutes);

            // Check the difference in days.
            final long diffDays = differenceInTime / (24 * 60 * 60 * 1000);
            Logger.info(TAG, "The difference between start Date Time of enrollment and Current Date Time in Days = "
                    + diffDays);

            int un_enrollment_grace_period;

            // Debug-signed builds read a configurable grace period, and all other builds use the
            // fixed value from AppConfig.
            if (LighthouseUtils.isAndroidDebugSigned(appContext)) {

                un_enrollment_grace_period = LighthouseUtils.getUnEnrollmentGracePeriod(appContext);

            } else {

                 un_enrollment_grace_period = AppConfig.UN_ENROLLMENT_GRACE_PERIOD; // getting it from AppConfig
            }

            Logger.debug(TAG,"un_enrollment_grace_period = " +  un_enrollment_grace_period);

            // grace period is given in minutes.
            if (diffMinutes > un_enrollment_grace_period) {

                hasExceededGracePeriod = true;

            } else {

                hasExceededGracePeriod = false;
            }
        }

        Logger.debug(TAG, "hasExceededGracePeriod = " + hasExceededGracePeriod);
        return hasExceededGracePeriod;
    }

    /**
     * Enters anti-theft mode when a check is pending and the mode is not already on, by calling
     * authenticateDevice. With the check pending, authenticateDevice's enrollment gate passes. An
     * UnknownApiException from the post itself resets DeviceManager, and any other ApiException is
     * only printed.
     */
    public void initiateAntiTheftMode()  {

        if (LighthouseUtils.shouldCheckForAntiTheft(appContext) &&
                false == LighthouseUtils.isAntiTheftModeOn(appContext)) {
            try {
                Logger.debug(TAG,"initiateAntiTheftMode()");

                authenticateDevice();
            } catch (UnknownApiException e) {
                e.printStackTrace();
                DeviceManager.getInstance(appContext).reset();
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }
    }



    }
