/*
 * Downloads signed certificate pinning configs and installs them through PinningManager. updateAll
 * fetches the root pinset at most once an hour, and fetches the leaf pinset only after the root
 * succeeds. Each download runs in a PinsetDownloadTask, which fetches the file, stamps the
 * download time, verifies the signature, saves the pins under the file name and sets the pinning
 * switch. Outcomes reach PinsetCallback from the task's background thread, not the main thread.
 */
package com.hp.apmagent.pinning;

import android.content.Context;
import android.os.AsyncTask;

import com.hp.apmagent.jobs.EnrollmentManager;
import com.hp.util.ApiException;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class PinsetUpdater {

    private static final String logTag = PinsetUpdater.class.getSimpleName();
    private static PinsetUpdater instance = null;
    private Context context;


    private PinsetUpdater(Context context) {
        this.context = context;
    }

    /**
     * The first context is kept for preferences and fetching; later calls return the same instance
     * regardless of the context they pass.
     */
    public static PinsetUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new PinsetUpdater(context);
        }
        return instance;
    }

    private String fetchConfig(String configFile) throws ApiException {
        return EnrollmentManager.getInstance(context).fetchSslConfig(configFile);

    }

    private boolean startDownload(Context ctxt, String configFile, PinsetCallback callback) {
        PinsetDownloadTask task = new PinsetDownloadTask();
        task.context = ctxt;
        task.fileName = configFile;
        task.callback = callback;
        task.execute();
        // Always reports true once the task is queued; success or failure arrives later through
        // the callback.
        return true;
    }

    public boolean refreshRootPinset(Context ctxt, PinsetCallback callback) {
        SecurePreferences prefs = SecurePreferences.getInstance(context);
        long lastDownlaoded = prefs
                .getLong("download_timestamp_root-production-pinset.json", 0L);
        // Example: a root download stamped 59 minutes ago gives toHours 0, so nothing is fetched
        // and the method returns false without calling the callback. At 60 minutes or more, or
        // with no stamp (0), a download starts. The key matches the one the task writes:
        // download_timestamp_ followed by the file name.
        long interval = System.currentTimeMillis() - lastDownlaoded;
        if (TimeUnit.MILLISECONDS.toHours(interval) >= 1) {
            return startDownload(ctxt, "root-production-pinset.json", callback);
        }
        return false;
    }

    public void updateAll(final Context ctxt, final PinsetCallback callback) {
        // A throttled root refresh returns false without invoking its callback. In that case the
        // leaf is not refreshed and the caller's callback never fires.
        PinsetUpdater.getInstance(ctxt).refreshRootPinset(ctxt, new PinsetCallback() {
            @Override
            public void onSuccess() {
                // The leaf pinset has no time check and is fetched on every root success.
                PinsetUpdater.getInstance(ctxt).refreshLeafPinset(ctxt, new PinsetCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onSignatureInvalid() {
                        if (callback != null) {
                            callback.onSignatureInvalid();
                        }
                    }
                });
            }

            @Override
            public void onFailure(ApiException e) {
                Logger.log(logTag, "Failed to download Root-Config");
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onSignatureInvalid() {
                Logger.log(logTag, "Config signature validation failed");
                if (callback != null) {
                    callback.onSignatureInvalid();
                }
            }
        });
    }

    public boolean refreshLeafPinset(Context ctxt, PinsetCallback callback) {
        return startDownload(ctxt, "leaf-production-pinset.json", callback);
    }

    public interface PinsetCallback {
        void onSuccess();

        void onFailure(ApiException e);

        void onSignatureInvalid();
    }

    private class PinsetDownloadTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String fileName;
        PinsetCallback callback;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Logger.log(logTag, "Downloading...:" + fileName);
                String filecontents = fetchConfig(fileName);
                if (filecontents != null) {
                    SecurePreferences prefs = SecurePreferences.getInstance(PinsetUpdater.this.context);
                    // The timestamp is written before the signature is checked, so a download that
                    // later fails validation still counts toward the one-hour throttle.
                    prefs.openEditor()
                            .putLong("download_timestamp_" + fileName, System.currentTimeMillis())
                            .commit();

                    PinningManager pinningManager = PinningManager.getInstance(PinsetUpdater.this.context);
                    HashMap<String, Object> config = PinningManager.getInstance(context)
                            .parseSignedPinsetConfig(filecontents);
                    // The parsed map must hold SignatureBlock and Signature as strings,
                    // Certificates as a JSONArray and PinningEnabled as a Boolean. Anything else
                    // throws a runtime exception that the ApiException catch below does not
                    // handle, and no callback runs.
                    String signatureBlock = (String) config.get("SignatureBlock");
                    String signature = (String) config.get("Signature");
                    boolean valid = pinningManager.verifyConfigSignature(signatureBlock, signature);
                    if (!valid) {
                        // Thrown before savePinset, so an invalid config leaves the stored pins
                        // and the pinning switch unchanged.
                        throw new ApiException(4, "Signature Validation Failed");
                    }

                    HashMap<String, String> pinset = PinningManager.getInstance(PinsetUpdater.this.context).parsePinsetCertificates((JSONArray) config.get("Certificates"));
                    // Pins are saved under the file name they came from.
                    pinningManager.savePinset(fileName, pinset);

                    pinningManager.setPinningEnabled(((Boolean) config.get("PinningEnabled")).booleanValue());

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        // A null body from fetchSslConfig becomes code 0 and is reported as an
                        // ordinary failure.
                        callback.onFailure(new ApiException(0, "Unable to download SSL Config"));
                    }
                }
            } catch (ApiException e) {
                // Code 4 marks a failed signature validation
                if (e.getCode() == 4) {
                    if (callback != null) {
                        callback.onSignatureInvalid();
                    }
                } else {
                    // Every other code, including errors thrown by fetchSslConfig, goes to
                    // onFailure.
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
            return null;
        }
    }
}
