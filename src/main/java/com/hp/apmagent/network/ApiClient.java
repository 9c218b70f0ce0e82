/*
 * Sends blocking HTTPS GET, PUT and POST requests with JSON bodies, and turns the replies into
 * ApiResponse objects or ApiException errors. Every public request method calls executeRequest. It
 * checks connectivity and then builds the connection in openConnection, which sets the host check
 * and the headers and writes the body. After that it connects, checks certificate pinning and
 * reads the status code. If a redirect ended on another host, the final page is opened in a
 * browser; otherwise handleResponse parses the body as JSON, maps the status code and any "error"
 * field to exceptions, and marks success.
 */
package com.hp.apmagent.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.apmagent.R;
import com.hp.apmagent.pinning.PinningManager;
import com.hp.apmagent.utils.AppConfig;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.model.HttpResponse;
import com.hp.util.ApiException;
import com.hp.util.Logger;
import com.hp.util.UnknownApiException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiClient {

    /**
     * One log tag for every message from this class, including those from the anonymous hostname
     * verifier.
     */
    protected static final String TAG = ApiClient.class.getSimpleName();

    /**
     * Executes a GET request to a given target URL endpoint.
     * <p>
     * This operation will block while waiting for server response.
     *
     * @param targetUrl Target URL endpoint.
     * @return An @{@link HttpResponse} object representing server response data.
     */
    public static synchronized HttpResponse get(Context context, String targetUrl) throws ApiException {
        Logger.info(TAG, "[doGetRequest]" + ": targetUrl: " + targetUrl);
        // Passes null data, which is safe because openConnection reads data only for POST and PUT.
        return executeRequest(context, targetUrl, null, "GET");
    }

    public static synchronized HttpResponse put(Context context, String data, String targetUrl) throws ApiException {
        Logger.info(TAG, "[doPutRequest]" + ": targetUrl: " + targetUrl);
        // Synchronized on the class like get, so a PUT waits for any running GET or PUT. data must
        // not be null because openConnection encodes it.
        return executeRequest(context, targetUrl, data, "PUT");
    }

    /**
     * Executes a POST request to a given target URL endpoint with data in JSON format.
     * <p>
     * This operation will block while waiting for server response.
     *
     * @param targetUrl Target URL endpoint.
     * @param data      String representing JSON data that needs to be transferred.
     * @return An @{@link HttpResponse} object representing server response data.
     */
    public static HttpResponse post(Context context, String targetUrl, String data) throws ApiException {
        // Unlike get and put this method is not synchronized, so a POST can overlap a running GET
        // or PUT. data must not be null.
        return executeRequest(context, targetUrl, data, "POST");
    }


    private static HttpResponse executeRequest(Context context, String targetUrl, String data, String requestType) throws ApiException {
        LighthouseUtils.ensureNotMainThread();
        HttpsURLConnection urlConnection = null;
        // Fails before any connection object exists, with code 12, when there is no active
        // connected network.
        if (!isNetworkAvailable(context)) {
            throw new ApiException(12, context.getString(R.string.error_network_unavailable));
        }
        Logger.info(TAG, "[executeRequest]" + " : " + "targetUrl: " + targetUrl + "---------------START");
        // Created before the try block, so the MalformedURLException path, which only logs, still
        // returns this response with nothing filled in.
        final ApiResponse response = new ApiResponse();
        try {
            URL url = new URL(targetUrl);
            urlConnection = openConnection(context, requestType, url, targetUrl, data);

            Logger.info(TAG, "Starting Connection to: " + targetUrl);
            urlConnection.connect();
            // Runs after connect, once the server certificates are available, and before any
            // response data is read. A CertificateException from this call reaches the generic
            // catch and becomes code 0. An SSLPeerUnverifiedException is an IOException and
            // becomes code 13.
            validatePinning(context, urlConnection, targetUrl);

            int responseCode;
            try {
                responseCode = urlConnection.getResponseCode();
            } catch (final IOException e) {
                // an authentication failure may surface on the first read; retry once
                Logger.error(TAG, "IOException caught. Could be authentication response error", e);
                // A second failure here is not caught locally and ends as ApiException 13.
                responseCode = urlConnection.getResponseCode();
            }

            response.setResponseCode(responseCode);
            Logger.info(TAG, "Obtained Response Code from server: " + "responseCode =" + responseCode);

            urlConnection.getHeaderFields();

            // HttpsURLConnection follows redirects by default, so getURL gives the final address.
            // When the host changed, the body is never read and the response is returned with only
            // its status code set.
            if (!url.getHost().equals(urlConnection.getURL().getHost())) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(urlConnection.getURL().toString()));
                // NEW_TASK lets startActivity work when the context is not an Activity.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            } else {

                InputStream stream;
                // For codes of 400 and above, the body is on the error stream, and getInputStream
                // would throw instead.
                if (responseCode >= HttpsURLConnection.HTTP_BAD_REQUEST) {

                    stream = urlConnection.getErrorStream();
                } else stream = urlConnection.getInputStream();

                handleResponse(response, stream);

            }
        } catch (SSLHandshakeException e) {
            // This catch comes before the IOException catch because SSLHandshakeException is a
            // subclass of IOException. A certificate failure keeps code 5 with the original
            // message; any other handshake failure becomes code 11.
            if (e.getCause() instanceof CertificateException) {

                throw new ApiException(5, e.getMessage(), e);
            }

            throw new ApiException(11, context.getString(R.string.server_connect_failed_ioerror), e);

        } catch (MalformedURLException e) {
            Logger.error(TAG, "Malformed URL Exception", e);
        } catch (IOException e) {
            Logger.error(TAG, "IO Exception", e);
            // Catches all remaining IOExceptions, including a hostname rejection, with code 13.
            // The cause is not attached.
            throw new ApiException(13, context.getString(R.string.server_connect_failed_ioerror));
        } catch (Exception e) {
            e.printStackTrace();
            // ApiExceptions thrown by pinning or by the status checks pass through unchanged;
            // anything else is wrapped as code 0.
            if (e instanceof ApiException) {
                throw (ApiException) e;
            } else {
                throw new ApiException(0, context.getString(R.string.generic_exception_message), e);
            }
        } finally {
            if (urlConnection != null) {

                // Runs on every path, including the browser hand-off and thrown errors, so the
                // connection is always released.
                urlConnection.disconnect();
            }
        }
        return response;
    }

    private static String extractErrorMessage(JSONObject json) {
        String errorMsg = null;
        if (json != null) {
            try {
                if (json != null) {
                    // Returns null when json is null or has no "error" key. A value that is not a
                    // string throws ClassCastException, which executeRequest turns into code 0.
                    errorMsg = (String) json.get("error");
                }
            } catch (JSONException e) {
            }
        }
        return errorMsg;
    }

    private static HttpsURLConnection openConnection(Context context, String requestType, URL url, String targetUrl, String data) throws IOException {
        HttpsURLConnection urlConnection;
        urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestMethod(requestType);
        // Accepts a host only if it is on the fixed list for the current mode, and even then only
        // if the platform's default check against the server certificate also passes. Any other
        // host is refused, and the request fails with code 13.
        HostnameVerifier hm = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                Logger.info(TAG, "Verifying hostname: " + hostname);


                // The two lists share most hosts. The dev list adds pentest-us.service.example and
                // partner.example. The other list adds the www, eu, staging-us and staging-eu
                // portal hosts.
                if (AppConfig.useDevEndpoints) {
                    if ("dev-us.service.example".equalsIgnoreCase(hostname)
                            ||  "dev-eu.service.example".equalsIgnoreCase(hostname)
                            || "stable.telemetry.example".equalsIgnoreCase(hostname)
                            || "stage.telemetry.example".equalsIgnoreCase(hostname)
                            || "telemetry.example".equalsIgnoreCase(hostname)
                            || "pentest-us.service.example".equalsIgnoreCase(hostname)
                            || "partner.example".equalsIgnoreCase(hostname)
                            || "downloads.service.example".equalsIgnoreCase(hostname)
                            || "downloads.portal.example".equalsIgnoreCase(hostname)
                            ) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                } else {
                    if ("dev-us.service.example".equalsIgnoreCase(hostname)
                            ||  "dev-eu.service.example".equalsIgnoreCase(hostname)
                            || "stable.telemetry.example".equalsIgnoreCase(hostname)
                            || "stage.telemetry.example".equalsIgnoreCase(hostname)
                            || "telemetry.example".equalsIgnoreCase(hostname)
                            || "www.portal.example".equalsIgnoreCase(hostname)

                            || "eu.portal.example".equalsIgnoreCase(hostname)
                            || "staging-us.portal.example".equalsIgnoreCase(hostname)
                            || "staging-eu.portal.example".equalsIgnoreCase(hostname)

                            || "downloads.service.example".equalsIgnoreCase(hostname)
                            || "downloads.portal.example".equalsIgnoreCase(hostname)
                            ) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                }
                return false;
            }
        };

        // Set on this connection only, before connecting, so the global default verifier is left
        // unchanged.
        urlConnection.setHostnameVerifier(hm);

        // Headers must be set before getOutputStream below, because opening the output stream
        // connects, and after that request properties can no longer be changed.
        setRequestHeaders(context, urlConnection, targetUrl);
        urlConnection.setDoInput(true);

        if ("POST".equals(requestType) || "PUT".equals(requestType)) {
            urlConnection.setDoOutput(true);
            // Declares the exact body size in encoded bytes, which must match what is written
            // below. For example, "é" is one char but two UTF-8 bytes, so the size is taken from
            // getBytes rather than from data.length().
            urlConnection.setFixedLengthStreamingMode(data.getBytes("UTF-8").length);
            // Opening the output stream connects and sends the headers, so the later connect()
            // call in executeRequest has no further effect for POST and PUT.
            BufferedOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(data.getBytes("UTF-8"));
            os.flush();
            // Closing completes the upload before executeRequest asks for the response code.
            os.close();
        }
        return urlConnection;
    }

    private static void validatePinning(Context context, HttpsURLConnection urlConnection, String targetUrl) throws ApiException, CertificateException, SSLPeerUnverifiedException {
        PinningManager.getInstance(context).verifyConnectionPinning(context, urlConnection, targetUrl);
    }

    private static void handleResponse(ApiResponse response, InputStream stream) throws ApiException {
        Logger.info(TAG, "Handling response with code: " + response.getResponseCode());
        // The body is parsed first so that checkResponseCode can read its "error" field. Success
        // is set only when no exception was thrown and JSON parsing produced an object.
        readResponseBody(stream, response);
        checkResponseCode(response.getJson(), response.getResponseCode());
        if (response.getJson() != null) {
            response.setSuccess(true);
        }
    }

    private static void readResponseBody(InputStream inputStream, ApiResponse response) {
        StringBuilder builder = new StringBuilder();
        byte[] bytes;
        try {
            bytes = readAllBytes(inputStream);
        } catch (IOException e) {
            // A body cut off by a read error sets no JSON, so handleResponse does not mark the
            // response successful; its status code is still checked.
            return;
        }
        if (bytes != null && bytes.length > 0) {
            // Decodes with the platform default charset, which is UTF-8 on Android.
            builder.append(new String(bytes));
        }
        if (TextUtils.isEmpty(builder.toString())) {
            // A missing or empty body becomes "{}". For example, a 204 with no body yields an
            // empty JSON object with no error field and is marked successful.
            builder.append("{}");
        }
        JSONTokener tokener = null;
        try {
            tokener = new JSONTokener(builder.toString());
            // setJson runs before setJsonBody, so text that is not a JSON object makes the
            // JSONObject constructor throw and leaves both fields unset.
            response.setJson(new JSONObject(tokener));
            response.setJsonBody((JsonObject) (new JsonParser()).parse(builder.toString()));
        } catch (JSONException e) {
            Logger.warn(TAG, "No valid JSON. Might be content or no response body");
        }
    }

    private static void checkResponseCode(JSONObject responseJSON, int responseCode) throws ApiException {
        String errorMsg = extractErrorMessage(responseJSON);
        // 200, 201, 202 and 204 pass. 401 raises UnknownApiException. Every other code, including
        // other 2xx codes such as 206, raises ApiException 10 with the server's error text.
        switch (responseCode) {
            case HttpsURLConnection.HTTP_CREATED:
            case HttpsURLConnection.HTTP_ACCEPTED:
            case HttpsURLConnection.HTTP_OK:
            case HttpsURLConnection.HTTP_NO_CONTENT:
                break;
            case HttpsURLConnection.HTTP_UNAUTHORIZED:
                throw new UnknownApiException(errorMsg, responseJSON);
            default:
                throw new ApiException(10, errorMsg, responseJSON, responseCode);
        }
        // a success code that still carries an error message is treated as a failure
        if (!TextUtils.isEmpty(errorMsg)) {
            // For example, a 200 reply with {"error":"x"} fails here with code 10, message "x" and
            // response code 200.
            throw new ApiException(10, errorMsg, responseJSON, responseCode);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // Uses getActiveNetworkInfo, which requires the ACCESS_NETWORK_STATE permission. A missing
        // ConnectivityManager counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Returns null for a null stream or an empty stream. A read error is logged and thrown, and
     * whatever was read before the error is discarded. Reads at most 1024 bytes per call, so a
     * 2500-byte body needs at least three reads.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }

        BufferedInputStream in = null;
        ByteArrayOutputStream bo = null;
        byte[] tmp = new byte[1024];
        int l;
        byte[] data = null;
        try {
            bo = new ByteArrayOutputStream();
            in = new BufferedInputStream(inputStream);
            while ((l = in.read(tmp)) != -1) {
                bo.write(tmp, 0, l);
            }
            if (bo.size() > 0) {
                data = bo.toByteArray();
            }
            bo.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    // Closing the buffered wrapper also closes the connection stream underneath
                    // it.
                    in.close();
                }
                if (bo != null) {
                    bo.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }


    /**
     * Builds "hpdm/<versionName> (Android; <release>; <os.arch>; <locale>)". It returns null if
     * any part fails, and setRequestHeaders then omits the User-Agent header.
     */
    private static String buildUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("hpdm");
        builder.append("/");
        PackageManager packageManager = context.getPackageManager();
        try {
            builder.append(packageManager.getPackageInfo(context.getPackageName(), 0).versionName);
            builder.append(" (");
            builder.append("Android");
            builder.append("; ");
            builder.append(Build.VERSION.RELEASE);
            builder.append("; ");
            builder.append(System.getProperty("os.arch"));
            builder.append("; ");
            builder.append(context.getResources().getConfiguration().locale.toString());
            builder.append(")");

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        Logger.info(TAG, "getUserAgent" + " userAgent : " + builder.toString());
        return builder.toString();
    }


    private static void setRequestHeaders(Context context, HttpsURLConnection urlConnection, String targetUrl) {
        String userAgent = buildUserAgent(context);
        if (!TextUtils.isEmpty(userAgent)) {
            urlConnection.setRequestProperty("User-Agent", userAgent);
        }
        // The token goes in L-Device-Auth-Token on every request that has one; a request without a
        // token is sent without it.
        String authToken = LighthouseUtils.getAuthToken(context);
        if (!TextUtils.isEmpty(authToken)) {
            urlConnection.setRequestProperty("L-Device-Auth-Token", authToken);
        }

        // Sent on every request, GET included, even though GET has no body.
        urlConnection.setRequestProperty("Content-Type", "application/json");

        // The match is case-insensitive against this exact URL, so a query string or a trailing
        // slash does not match. For this URL, the token moves to Authorization and the device
        // header is overwritten with an empty value rather than removed.
        if (targetUrl.equalsIgnoreCase("https://telemetry.example/mobile/s")) {
            if (!TextUtils.isEmpty(authToken)) {
                urlConnection.setRequestProperty("Authorization", authToken);
                urlConnection.setRequestProperty("L-Device-Auth-Token", "");
            }
        }
    }
}
