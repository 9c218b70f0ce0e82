/*
 * Stores, queries and checks jobs that a server sends, using a content-provider "jobs" table. Each
 * Job is read by Gson as a payload, a security block and a signature, and restore and
 * toContentValues map it to the eleven columns of CONTENT_PROJECTION. addJobEntries handles
 * intake: it parses a batch, attaches each job's raw payload JSON, and runs checkJobValidity.
 * Valid jobs newer than the saved "job_timestamp" preference are inserted. Invalid ones are
 * reported as failed, or trigger provisioning again when the server key differs. getJobResponse
 * builds the signed reply JSON, and the static tpmController ties addJobEntries to
 * ProvisioningCallback.
 */
package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.db.provider.ProviderRecord;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.jobs.JobStatusAdapter;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.network.ApiResponse;
import com.hp.apmagent.utils.ErrorMessages;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.model.HttpResponse;
import com.hp.util.ApiException;
import com.hp.util.CryptoUtils;
import com.hp.util.DateUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.KeyManager;
import com.hp.lhagent.data.security.SecurePreferences;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Row model for the jobs table; mId and mBaseUri come from ProviderRecord, and the row's identity
 * for lookups here is the payload's jobId, not _id.
 */
public class Job extends ProviderRecord {

    private static final String TAG = "Job";

    public static final String TABLE_NAME = "jobs";

    public static final Uri CONTENT_URI = Uri.parse(ProviderRecord.CONTENT_URI + "/jobs");

    /**
     * The order is a contract: restore reads columns by position 0 to 10, and getJobsV1 picks
     * names by index into this array, so inserting or reordering entries breaks both. Position 5,
     * createdTs, holds the security block's time stamp, not a local insert time.
     */
    public static final String[] CONTENT_PROJECTION = {
        "_id",
        Columns.JOB_ID,
        Columns.JOB_TYPE,
        Columns.JOB_STATE,
        Columns.JOB_DATA,
        Columns.CREATED_TS,
        Columns.METHOD,
        Columns.SERVICE_KEY,
        Columns.SECURITY_BLOCK_SIGNATURE,
        Columns.JOB_RESPONSE_DATA,
        Columns.JOB_PROCESSING_STATE
    };

    /**
     * Values compared against the payload's job type. LOCATE_DEVICE and GET_DEVICE_LOCATION hold
     * the same string, so a check against either matches the same jobs.
     */
    public static final class Type {
        public static final String MANAGE_DEVICE = "cmd-set-device-management-policy";

        public static final String ALARM = "cmd-exec-alert";

        public static final String SET_SECURITY_POLICY = "cmd-set-security-policy";

        public static final String SET_PERIPHERAL_POLICY = "cmd-set-camera-policy";

        public static final String WEB_HISTORY = "AnalyticsConfigurationPolicies";

        public static final String GET_SOFTWARE_INVENTORY = "exec-get-inventory";

        public static final String MPI_POLICY_OPTIONS = "MPIPolicyOptions";

        public static final String GET_DEVICE_INFO = "cmd-get-device-information";

        public static final String WIFI_GOLD_LIST = "cmd-exec-set-network";

        public static final String APPS_GOLD_LIST = "cmd-install-application-catalog";

        public static final String LOCATE_DEVICE = "cmd-get-device-location";

        public static final String GET_DEVICE_LOCATION = "cmd-get-device-location";

        public static final String CHANGE_GLOBAL_POLICY = "change-global-policy";

        public static final String SANITIZE = "cmd-exec-sanitize";

        public static final String CMD_CONFIG_SYNC = "cmd-config-sync";

        public static final String LOCK = "cmd-exec-lock";

        public static final String CHANGE_PASSWORD = "cmd-exec-change-password";

        public static final String CHANGE_DEVICE_OWNERSHIP = "ChangeDeviceOwnership";
    }

    public static final class Columns {
        public static final String JOB_ID = "jobId";

        public static final String JOB_TYPE = "jobType";

        public static final String JOB_STATE = "state";

        public static final String METHOD = "method";

        public static final String JOB_DATA = "data";

        public static final String CREATED_TS = "createdTs";

        public static final String SERVICE_KEY = "serviceKey";

        public static final String JOB_RESPONSE_DATA = "jobResponse";

        public static final String JOB_PROCESSING_STATE = "jobProcessingState";

        public static final String SECURITY_BLOCK_SIGNATURE = "securityBlockSignature";
    }

    /**
     * Values stored in the jobProcessingState column. NEW is upper case while the rest are lower
     * case, and restoreJobsWithTypeAndState's default filter spells "NEW" and "inprogress"
     * exactly, so these strings must stay in step with it.
     */
    public static final class Status {
        public static final String ACKNOWLEGED = "acknowledged";

        public static final String NEW = "NEW";

        public static final String QUEUED = "queued";

        public static final String INPROGRESS = "inprogress";

        public static final String SUCCESS = "finished";

        public static final String FAILURE = "failed";

        public static final String USER_ACTION_REQUIRED = "user_action_required";
    }

    @Expose
    @SerializedName(value="job_payload")
    private JobPayload mJobPayload = null;

    @Expose
    @SerializedName(value="security_block")
    private JobSecurityBlock mSecurityBlock = null;

    @Expose
    @SerializedName(value="security_block_signature")
    private String mSecurityBlockSignature = null;

    /**
     * Transient, so Gson skips it and toContentValues never stores it. addJobEntries sets it from
     * the raw response text, because checkJobValidity must hash the exact bytes the server hashed,
     * not a re-serialized payload.
     */
    private transient String mOrigJobPayloadJson = null;

    public String getOrigJobPayloadJson() {
        return mOrigJobPayloadJson;
    }

    public void setOrigJobPayloadJson(String origJobPayloadJson) {
        this.mOrigJobPayloadJson = origJobPayloadJson;
    }

    public JobSecurityBlock getSecurityBlock() {
        return mSecurityBlock;
    }

    public void setSecurityBlock(JobSecurityBlock securityBlock) {
        this.mSecurityBlock = securityBlock;
    }

    public String getSecurityBlockSignature() {
        return mSecurityBlockSignature;
    }

    public void setSecurityBlockSignature(String securityBlockSignature) {
        this.mSecurityBlockSignature = securityBlockSignature;
    }

    public JobPayload getJobPayload() {
        return mJobPayload;
    }

    public void setJobPayload(JobPayload jobPayload) {
        this.mJobPayload = jobPayload;
    }

    /**
     * Static and shared by all jobs. addJobEntries assigns it just before registering a
     * ProvisioningCallback, and the callback later uses it to unregister itself.
     */
    static DeviceManager tpmController;

    /**
     * Both holders are created up front because nearly every getter and setter below dereferences
     * them, and restore writes into mSecurityBlock without a null check.
     */
    public Job() {
        mBaseUri = CONTENT_URI;
        mJobPayload = new JobPayload();
        mSecurityBlock = new JobSecurityBlock();
    }

    /**
     * Deletes by the payload's jobId, so every row with that jobId goes. Returns the number of
     * rows removed, 0 when none matched.
     */
    public int deleteJob(Context context) {
        Logger.log(TAG, "Inside deleteJob [" + mJobPayload.mJobId + "]");

        final String selection = Columns.JOB_ID + " = ?";

        final String[] selectionArgs = {
            String.valueOf(mJobPayload.mJobId)
        };

        int totalRowDeleted = delete(context, Job.CONTENT_URI, selection, selectionArgs);
        Logger.log(TAG, "Total " + totalRowDeleted + " has been deleted...");

        return totalRowDeleted;
    }

    public String getData() {
        return mJobPayload.mData;
    }

    public int getJobId() {
        return mJobPayload.mJobId;
    }

    public String getJobResponse() {
        return mJobPayload.mJobResponse;
    }

    public String getJobType() {
        return mJobPayload.mJobType;
    }

    public String getMethod() {
        return mJobPayload.mMethod;
    }

    public String getProcessingState() {
        return mJobPayload.mProcessingState;
    }

    public String getServiceKey() {
        return mJobPayload.mServiceKey;
    }

    /**
     * The security block's time stamp; this is the value saved in the createdTs column.
     */
    public String getTimeStamp() {
        return mSecurityBlock.mTimeStamp;
    }

    public Uri insertJob(Context context) {
        Logger.log(TAG, "Inside insertJob [" + mJobPayload.mJobId + "]");
        return save(context);
    }

    /**
     * Besides answering, this copies the first matching row's _id (column 0) into mId. A null
     * cursor counts as not found. An SQLException is rethrown unchecked, and the cursor is closed
     * in every case.
     */
    public boolean isExistInDatabase(Context context) {
        Logger.log(TAG, "Inside isExistInDatabase [" + mJobPayload.mJobId + "]");

        boolean isExist = true;
        final String selection = Columns.JOB_ID + " = ?";

        final String[] selectionArgs = {
            String.valueOf(mJobPayload.mJobId) };

        Cursor c = null;

        try {
            c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs, null);

            if (c == null || false == c.moveToFirst())
                isExist = false;
            else
                mId = c.getLong(0);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally  {
            if (c != null)
                c.close();
        }

        return isExist;
    }

    /**
     * Positional reads follow CONTENT_PROJECTION. Column 5 goes into the security block's time
     * stamp and column 8 into the signature, while all other values go into the payload.
     */
    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(0);
        mBaseUri = CONTENT_URI;

        if (mJobPayload == null) {
            mJobPayload = new JobPayload();
        }

        mJobPayload.mJobId = cursor.getInt(1);
        mJobPayload.mJobType = cursor.getString(2);
        mJobPayload.mState = cursor.getString(3);
        mJobPayload.mData = cursor.getString(4);
        mSecurityBlock.mTimeStamp = cursor.getString(5);
        mJobPayload.mMethod = cursor.getString(6);
        mJobPayload.mServiceKey = cursor.getString(7);
        mSecurityBlockSignature = cursor.getString(8);
        mJobPayload.mJobResponse= cursor.getString(9);
        mJobPayload.mProcessingState = cursor.getString(10);
    }

    public void setData(String data) {
        mJobPayload.mData = data;
    }

    public void setJobId(int jobId) {
        mJobPayload.mJobId = jobId;
    }

    public void setJobResponse(String jobResponse) {
        mJobPayload.mJobResponse = jobResponse;
    }

    public void setJobType(String jobType) {
        mJobPayload.mJobType = jobType;
    }

    public void setMethod(String method) {
        mJobPayload.mMethod = method;
    }

    public void setProcessingState(String processingState) {
        mJobPayload.mProcessingState = processingState;
    }

    /**
     * set servicekey
     */
    public void setServiceKey(String key) {
        mJobPayload.mServiceKey = key;
    }

    public void setTimeStamp(String timeStamp) {
        mSecurityBlock.mTimeStamp = timeStamp;
    }

    /**
     * The inverse of restore, minus _id. Column keys come from Columns, so the stored layout and
     * restore's positions must agree.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put(Columns.JOB_ID, mJobPayload.mJobId);
        values.put(Columns.JOB_TYPE, mJobPayload.mJobType);
        values.put(Columns.JOB_STATE, mJobPayload.mState);
        values.put(Columns.JOB_DATA, mJobPayload.mData);
        values.put(Columns.CREATED_TS, mSecurityBlock.mTimeStamp);
        values.put(Columns.METHOD, mJobPayload.mMethod);
        values.put(Columns.SERVICE_KEY, mJobPayload.mServiceKey);
        values.put(Columns.SECURITY_BLOCK_SIGNATURE, mSecurityBlockSignature);
        values.put(Columns.JOB_RESPONSE_DATA, mJobPayload.mJobResponse);
        values.put(Columns.JOB_PROCESSING_STATE, mJobPayload.mProcessingState);

        return values;
    }

    @Override
    public String toString() {
        return "Job [mJobPayload=" + mJobPayload + ", mSecurityBlock=" + mSecurityBlock
            + ", mSecurityBlockSignature=" + mSecurityBlockSignature + ", mBaseUri=" + mBaseUri
            + ", mId=" + mId + "]";
    }

    /**
     * Rewrites every column from toContentValues on rows with this jobId. Returns the count of
     * rows changed.
     */
    public int updateJob(Context context) {
        Logger.log(TAG, "Inside updateJob [" + mJobPayload.mJobId + "]");

        final String selection = Columns.JOB_ID + " = ?";

        final String[] selectionArgs = {
            String.valueOf(mJobPayload.mJobId)
        };

        return update(context, CONTENT_URI, selection, selectionArgs, toContentValues());
    }

    /**
     * Builds a raw selection string. With a state it uses LIKE on the processing state, and with
     * no state it matches NEW or inprogress. For example, state "finished" and type
     * "cmd-exec-lock" give: jobProcessingState LIKE "finished" AND jobType == "cmd-exec-lock".
     */
    public static ArrayList<Job> restoreJobsWithTypeAndState(Context context, String jobType, String state) {

        StringBuilder sb = new StringBuilder();
        boolean statePresent = false;
        if (!TextUtils.isEmpty(state)) {
            sb.append(Columns.JOB_PROCESSING_STATE).append(" LIKE ").append("\"" + state + "\"");
            statePresent = true;
        } else {
            sb.append(Columns.JOB_PROCESSING_STATE).append(" IN ").append("(\"NEW\",\"inprogress\")");
            // The default IN clause is a state clause too, so a type clause is joined with AND.
            statePresent = true;
        }
        if (!TextUtils.isEmpty(jobType)) {
            if (statePresent) {
                sb.append(" AND ");
            }
            sb.append(Columns.JOB_TYPE).append(" == ").append("\"" + jobType + "\"");
        }

        String selection = sb.toString();

        if (TextUtils.isEmpty(selection))
            selection = null;

        return getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, selection, null);
    }

    /**
     * Get the Job with the given jobId.
     */
    public static Job restoreJobsWithJobID(Context context, int jobId) {
        // The selection puts the numeric id straight into the text. Returns the first matching
        // row, or null when the list is null or empty.
        Logger.log(TAG, "Inside restoreJobsWithJobID [" + jobId + "]");

        final String selection = Columns.JOB_ID + " == " + jobId;
        ArrayList<Job> jobs = getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, selection, null);

        if (jobs == null || jobs.size() <= 0) {
            return null;
        }

        return jobs.get(0);
    }


    /**
     * Get the Jobs with the given jobType.
     */
    public static ArrayList<Job> restoreJobsWithJobType(Context context, String jobType) {
        // An empty or null type throws IllegalArgumentException rather than returning every job.
        Logger.log(TAG, "Inside restoreJobsWithJobType [" + jobType + "]");

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(jobType)) {
            sb.append(Columns.JOB_TYPE).append(" == ").append(("\"" + jobType + "\""));
        } else {
            throw new IllegalArgumentException("Required argument can not be blank");
        }
        String selection = sb.toString();
        return getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, selection, null);
    }

    /**
     * Get the Jobs with the given Job State.
     */
    public static ArrayList<Job> restoreJobsWithState(Context context, String state) {

        // Exact match on the processing state; an empty or null state throws instead of querying.
        Logger.log(TAG, "Inside restoreJobsWithState [" + state + "]");
        final StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(state)) {
            sb.append(Columns.JOB_PROCESSING_STATE).append(" == ").append(("\"" + state + "\""));
        } else {
            throw new IllegalArgumentException("Required argument can not be blank");
        }

        String selection = sb.toString();
        return getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, selection, null);
    }

    /**
     * Unlike the restore helpers, this binds the state as an argument. Returns true when at least
     * one row was deleted.
     */
    public static boolean deleteJobsWithState(Context context, String processingState) {
        if (TextUtils.isEmpty(processingState)) {
            throw new IllegalArgumentException("Job state can no be null...");
        }

        final String selection = Columns.JOB_PROCESSING_STATE + " == ?";

        final String[] selectionArgs = {
            processingState
        };
        final int totalRowsAffected = delete(context, CONTENT_URI, selection, selectionArgs);
        return totalRowsAffected > 0;
    }

    /**
     * Removes every job whose type is not sanitize, whatever its processing state, so finished and
     * pending rows alike go. Sanitize rows already stored are kept.
     */
    public static boolean deleteJobEntryIfNotSanitizeJobType(Context context) {
        Logger.log(TAG, "Into deleteJobEntryIfNotSanitizeJobType() : ");
        // DELETE FROM jobs WHERE jobType != 'cmd-exec-sanitize'
        final String selection = Columns.JOB_TYPE + " != ?";

        final String[] selectionArgs = { "cmd-exec-sanitize" };

        final int totalRowsAffected = delete(context, CONTENT_URI, selection, selectionArgs);
        return totalRowsAffected > 0;
    }

    public static String getJobResponse(Context context, String jobStatusMessage,
                                        String jobStatus, Job job) {
        // Builds the reply in four steps. First, a payload response holding the result text and
        // state. Second, a security block carrying the original job's time stamp and this device's
        // public key. Third, a Base64 (no line wrap) SHA-256 hash of the payload JSON. Fourth, a
        // fingerprint of the security block JSON, taken with the KeyManager, as the signature.
        Logger.log(TAG, "Into getJobResponse() method ");
        if (job == null || context == null) {
            throw new IllegalArgumentException("Job or context can not be NULL #");
        }

        // first create JobResponse instance
        JobResponse response = new JobResponse();
        JobResponseWrapper wrapper = new JobResponseWrapper();
        JobPayloadResponse payloadResponse = new JobPayloadResponse();
        payloadResponse.setResult(jobStatusMessage);
        payloadResponse.setState(jobStatus);
        response.setJobPayload(payloadResponse);
        JobSecurityBlock securityBlock = new JobSecurityBlock();
        securityBlock.setTimeStamp(job.getTimeStamp()); // set the 'createdTs' column value
        KeyManager keyManagerImpl = KeyManager.getInstance(context);
        securityBlock.setDevicePublicKey(keyManagerImpl.getPublicKeyEncoded());

        // The hash must be set on the block before the block is serialized for fingerprinting, so
        // the fingerprinted JSON includes it; reordering these steps changes the signature.
        String jobPayloadJsoString = JsonParser.toJobPayloadResponseJson(payloadResponse);
        String jobPayloadHash = Base64.encodeToString(CryptoUtils.sha256Digest(jobPayloadJsoString), Base64.NO_WRAP);
        securityBlock.setJobPayloadHash(jobPayloadHash);
        response.setSecurityBlock(securityBlock);
        String securityBlockFingerPrint = keyManagerImpl.fingerprint(JsonParser.toSecurityBlockJson(securityBlock).getBytes());
        response.setSecurityBlockSignature(securityBlockFingerPrint);
        wrapper.setJobResponse(response);
        return JsonParser.toJobResponseJson(wrapper);
    }

    public static boolean checkJobValidity(Context context, Job jobNode)
    {
        // Three checks run in order, and the first failure returns false. First, the SHA-256 of
        // the raw payload text must equal the block's hash. Second, the block's device key must
        // equal this device's stored key. Third, the stored server public key must verify the
        // signature over the block's JSON.
        JobSecurityBlock jobSecurityBlock = jobNode.getSecurityBlock();
        Logger.log(TAG, "Job Payload: " +jobNode.getOrigJobPayloadJson());
        // Hashes getOrigJobPayloadJson, the exact server text. Any job that reaches here without
        // it set, because addJobEntries found no raw payload for its id, cannot pass this
        // comparison the normal way.
        String localHash = Base64.encodeToString(CryptoUtils.sha256Digest(jobNode.getOrigJobPayloadJson()),
            Base64.NO_WRAP);
        Logger.log(TAG, "LocalHash: " +localHash);
        Logger.log(TAG, "remoteHash: " +jobSecurityBlock.getJobPayloadHash());

        if (!localHash.equals(jobSecurityBlock.getJobPayloadHash()))
        {
            Logger.log(TAG, "Job payload hashes are not equal");
            HashMap<String, String> messageDetails = new HashMap<String, String>();
            messageDetails.put("payload hash", "Job payload hash does not match");
            return false;
        }

        KeyManager keyManager = KeyManager.getInstance(context);
        String devicePublicKey = keyManager.getPublicKeyEncoded();
        String jobDevicePublicKey = jobSecurityBlock.getDevicePublicKey();
        // A missing local device key fails the check even if the job carries none.
        if (devicePublicKey == null || !devicePublicKey.equals(jobDevicePublicKey))
        {
            Logger.log(TAG, "Device public keys are not the same");
            HashMap<String, String> messageDetails = new HashMap<String, String>();
            messageDetails.put("Public Keys", "Device public Keys do not match");
            return false;
        }

        PublicKey jobPublicKey = keyManager.getServerPublicKey();
        if (jobPublicKey != null)
        {
            // The block is re-serialized locally and that text is what gets verified, so the local
            // JSON form must match what the server signed.
            String jobSecurityBlockJsonObjectNodeInString = JsonParser.toJobSecurityBlockJson(jobSecurityBlock);
            boolean isVerified = CryptoUtils.verifyBase64Signature(jobPublicKey,
                jobNode.getSecurityBlockSignature(), jobSecurityBlockJsonObjectNodeInString);

            Logger.log(TAG, "Signature verification status: " +isVerified);
            // in this mode only command jobs are accepted
            if (LighthouseUtils.isCommandOnlyMode(context)) {
                return isVerified && jobNode.isCommand();
            }
            return isVerified;
        }

        // Reached only when no server public key is stored, so every job fails validation until
        // one exists.
        HashMap<String, String> messageDetails = new HashMap<String, String>();
        messageDetails.put("Signature", "Job signature is not valid");
        return false;
    }

    /**
     * True only for alert, device location, sanitize and lock; a null type is false because equals
     * is called on the literals.
     */
    public boolean isCommand(){
        if("cmd-exec-alert".equals(mJobPayload.mJobType) || "cmd-get-device-location".equals(mJobPayload.mJobType) || "cmd-exec-sanitize".equals(mJobPayload.mJobType) || "cmd-exec-lock".equals(mJobPayload.mJobType)){
            return true;
        }
        return false;
    }

    /**
     * True only for alert, device location, application catalog and network jobs; a null type is
     * false.
     */
    public boolean isMDMFunctionality(){
        if("cmd-exec-alert".equals(mJobPayload.mJobType) || "cmd-get-device-location".equals(mJobPayload.mJobType) || "cmd-install-application-catalog".equals(mJobPayload.mJobType) ||
            "cmd-exec-set-network".equals(mJobPayload.mJobType)){
            return true;
        }
        return false;
    }

    /**
     * Keeps a job batch and its response so that once the DeviceManager reports a provisioning
     * result, the same batch can be processed again by addJobEntries.
     */
    static class ProvisioningCallback extends JobStatusAdapter {

        JSONArray jsonArray;

        HttpResponse connector;

        Context context;

        ProvisioningCallback(Context context, JSONArray jsonArray, HttpResponse connectorEvent){
            Logger.log(TAG, "assigning values in CallbackHandler");
            this.context = context;
            this.jsonArray = jsonArray;
            this.connector = connectorEvent;
        }


        @Override
        public void onProvisioningResult(int status, ApiException lastErr) {
            // status 1 means provisioning succeeded
            if (status == 1) {
                Logger.log(TAG, "successful provisioning..");
                try {
                    // This parse only feeds the size log; addJobEntries parses the array again
                    // itself.
                    java.lang.reflect.Type joblist = new TypeToken<List<JobData>>() {
                    }.getType();
                    ArrayList<JobData> jobs = JsonParser.fromJsonArray(context, jsonArray, joblist);
                    Logger.log(TAG, "job list size==" + jobs.size());
                    // If parsing or addJobEntries throws, the stack trace is printed and the
                    // unregister call below is skipped, so the callback stays registered.
                    addJobEntries(context, jsonArray, connector);
                    tpmController.removeListener(this);
                } catch (ApiException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Add new Jobs into DB
     */
    public static int addJobEntries(Context context, JSONArray jsonArray, HttpResponse connectorEvent) throws ApiException {
        // Returns how many jobs were inserted with a non-null Uri. connectorEvent must be an
        // ApiResponse, because of the cast below. Two parses of the same jobs run side by side: a
        // map from jobId to raw payload text, taken from the response's "jobs" element, and the
        // typed JobData list from jsonArray.
        Logger.log(TAG, "AddJobEntries method");
        int totalJobsAdded = 0;
        int processQueued = 0;
        boolean newProcessSdpOrJobs = false;
        ApiResponse response = (ApiResponse) connectorEvent;
        // get the jobs data in  jsonArray format
        JsonArray theJobsArrayFromResponse = response.getJsonBody().getAsJsonArray("jobs");

        java.lang.reflect.Type listType = new TypeToken<List<JobData>>() {}.getType();
        try{
            HashMap<Integer, String> mapJobsPayloads = JsonParser.parseOrigJobPayloads(theJobsArrayFromResponse);
            ArrayList<JobData> jobs = JsonParser.fromJsonArray(context, jsonArray, listType);
            SecurePreferences lhPreferences = SecurePreferences.getInstance(context);
            // The time stamp of the newest job accepted in an earlier batch. Jobs older than it
            // are dropped below.
            String mostRecentIsoTimeStamp = lhPreferences.getString("job_timestamp", "");
            Logger.log(TAG, " Job list size== " + jobs.size());

            for (JobData job : jobs) {
                Job jobNode = job.getJob();
                Logger.log(TAG, "Into addJobEntries job id: " + jobNode.getJobId());
                JobPayload jobPayLoad = jobNode.getJobPayload();
                // Without a raw payload for this id, the original JSON stays unset and the hash
                // check in checkJobValidity has nothing to match.
                if(mapJobsPayloads != null && mapJobsPayloads.containsKey((jobPayLoad.mJobId)))
                    jobNode.setOrigJobPayloadJson(mapJobsPayloads.get(jobPayLoad.mJobId));
                if (Job.checkJobValidity(context, jobNode)){
                    Logger.log(TAG, "Processing the Job id:" +jobNode.getJobId());
                    jobPayLoad = jobNode.getJobPayload();
                    JobSecurityBlock securityBlock = jobNode.getSecurityBlock();
                    // Set before insertion so stored rows start as NEW. That matches the default
                    // filter of restoreJobsWithTypeAndState and the reset done by resetJobStates.
                    jobNode.setProcessingState(Job.Status.NEW);
                    if (jobPayLoad != null && securityBlock != null) {
                        int jobId = jobNode.getJobId();
                        // Also sets the job's mId from the existing row when found; existing jobs
                        // are only logged, never updated.
                        boolean isJobAlreadyExist = jobNode.isExistInDatabase(context);
                        if (!isJobAlreadyExist) {
                            String isoTimeStamp = securityBlock.getTimeStamp();
                            // A job with no time stamp is skipped silently: it is neither stored
                            // nor reported as failed.
                            if (TextUtils.isEmpty(isoTimeStamp))
                            {
                                continue;
                            }
                            long parsedIsoTimeStamp = DateUtils.parseIsoMillis(isoTimeStamp);
                            // Equal time stamps are accepted. mostRecentIsoTimeStamp advances
                            // after each acceptance, so a batch must arrive in non-decreasing time
                            // order. For example, with 10:00 stored, a batch of 10:05 then 10:02
                            // accepts the first, moves the mark to 10:05, and drops the second.
                            if (mostRecentIsoTimeStamp == null || (parsedIsoTimeStamp >= DateUtils.parseIsoMillis(mostRecentIsoTimeStamp))) {
                                // If a job with job type cmd-exec-sanitize comes
                                // then all the previous pending jobs should be flushed.
                                if (Job.Type.SANITIZE.equalsIgnoreCase(jobNode.getJobType())) {
                                    // Runs before the insert so the flush cannot remove the new
                                    // sanitize job, and it also clears rows that are not sanitize
                                    // jobs.
                                    Job.deleteJobEntryIfNotSanitizeJobType(context);
                                    processQueued = 1;
                                }

                                Uri uri = jobNode.insertJob(context);
                                Logger.log(TAG, "Job insert returned # " + uri);
                                if (uri != null) {
                                    ++totalJobsAdded;
                                }

                                // Set even when the insert returns null, so the stored time stamp
                                // still advances past that job.
                                newProcessSdpOrJobs = true;
                                mostRecentIsoTimeStamp = isoTimeStamp;
                                // After a sanitize job, the rest of the batch is dropped, newer
                                // jobs included.
                                if (processQueued == 1) {
                                    // don't process older pending jobs
                                    break;
                                }
                            }
                        } else {
                            Logger.log(TAG, "Job with id : " + jobId + " already exists.");
                        }
                    }
                }else{

                    // A failing job leads to a failed status report when the server key it names
                    // matches the stored one or is absent. Otherwise provisioning is restarted.
                    if(!checkIfKeyIsRevoked(context,jobNode.getSecurityBlock())){
                        // job validation failed send put job
                        Logger.log(TAG, "Job id:" +jobNode.getJobId() +" has failed validation. Sending a Put Job with status Failed");
                        callPutJobWithStatusFailed(context,jobNode);
                    }else{
                        // validation failed call provision again
                        Logger.log(TAG, "Server Public Key is revoked");
                        ProvisioningCallback provisionCallback = null;
                        // Marks the device unprovisioned and registers a callback that replays
                        // this whole batch after provisioning succeeds. Jobs inserted earlier in
                        // this loop are skipped on replay because isExistInDatabase finds them.
                        tpmController = DeviceManager.getInstance(context);
                        tpmController.setProvisioned(false);
                        provisionCallback = new ProvisioningCallback(context, jsonArray,connectorEvent);
                        tpmController.addListener(provisionCallback);
                        // the remaining jobs are not processed
                        break;
                    }

                }
            }
            // The saved time stamp changes only if some job was accepted; commit writes it before
            // returning.
            if (newProcessSdpOrJobs) {
                lhPreferences.openEditor().putString("job_timestamp", mostRecentIsoTimeStamp).commit();
            }
        } catch (com.google.gson.JsonSyntaxException ex) {
            throw new ApiException(6);
        } catch(Exception e)
        {
            throw new ApiException(0);
        }
        return totalJobsAdded;
    }

    private static boolean checkIfKeyIsRevoked(Context context, JobSecurityBlock obj){

        // True only when the block names a server key whose text differs from the stored key text.
        // A null key in the block gives false, so that job gets the failed-status path.
        boolean keyISRevoked = false;
        String serverPublicKey = obj.getServerPubKey();
        Logger.log(TAG, "serverPublicKey="+serverPublicKey);

        String serverPublicKeyFromDevice=KeyManager.getInstance(context).getServerPublicKeyEncoded();
        Logger.log(TAG, "serverPublicKeyFromDevice="+serverPublicKeyFromDevice);
        if(serverPublicKey != null && !serverPublicKey.equals(serverPublicKeyFromDevice)){
            keyISRevoked = true;
            Logger.log(TAG, "keyISRevoked as TRUE");
        }


        return keyISRevoked;
    }

    private static void callPutJobWithStatusFailed(Context context, Job jobNode) {
        Logger.log(TAG, "callPutJobWithStatusFailed for job id="+jobNode.getJobId());
        // Sends a Result with isSuccess false and error 241 (plus its message text from
        // ErrorMessages) as the job's status, with state "failed", through
        // DeviceManager.putJobResponse.
        final int errorCodeOfJobValidationFail = 241;
        Result jobResult = new Result();
        jobResult.setIsSuccess(false);
        ErrorDescription message = new ErrorDescription();
        message.setErrorCode(errorCodeOfJobValidationFail);
        message.setErrorText(ErrorMessages.getErrorMessage(context, errorCodeOfJobValidationFail));
        jobResult.setError(message);
        String errorJobResponse = JsonParser.toResultJson(jobResult);

        DeviceManager devManager = DeviceManager.getInstance(context);
        devManager.putJobResponse(jobNode.getJobType(), Job.Status.FAILURE, errorJobResponse,jobNode);
    }

    public static final ArrayList<Job> getJobsV1(Context context, SQLiteDatabase db) {

        // Reads all rows straight from the given database rather than through the content
        // provider. Returns null when the table is empty or the cursor is null.
        Cursor cursor = null;
        ArrayList<Job> jobList = null;
        try {
            cursor = db.query(Job.TABLE_NAME, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                jobList = new ArrayList<Job>();
                do {

                    Job job = new Job();
                    JobPayload jobPayload = new JobPayload();

                    // Columns are found by name, so this works whatever the table's column order
                    // is. A missing column throws IllegalArgumentException, which the catch below
                    // handles.
                    final int jobIdColumnIndex = cursor.getColumnIndexOrThrow(Job.CONTENT_PROJECTION[1]);
                    final int jobTypeColumnIndex = cursor.getColumnIndexOrThrow(Job.CONTENT_PROJECTION[2]);
                    final int methodColumnIndex = cursor.getColumnIndexOrThrow(Job.CONTENT_PROJECTION[6]);
                    final int jobStateColumnIndex = cursor.getColumnIndexOrThrow(Job.CONTENT_PROJECTION[3]);
                    final int processingStateColumnIndex = cursor.getColumnIndexOrThrow(Job.CONTENT_PROJECTION[10]);
                    final int dataColumnIndex = cursor.getColumnIndexOrThrow(Job.CONTENT_PROJECTION[4]);
                    final int serviceKeyColumnIndex = cursor.getColumnIndexOrThrow(Job.CONTENT_PROJECTION[7]);
                    final int jobResponseColumnIndex = cursor.getColumnIndexOrThrow(Job.CONTENT_PROJECTION[9]);


                    // jobId is read as text and parsed. NumberFormatException is an
                    // IllegalArgumentException, so a bad value stops the loop, and the rows read
                    // so far are returned.
                    jobPayload.setJobId(Integer.parseInt(cursor.getString(
                            jobIdColumnIndex)));
                    jobPayload.setJobType(cursor.getString(jobTypeColumnIndex));
                    jobPayload.setMethod(cursor.getString(methodColumnIndex));
                    jobPayload.setState(cursor.getString(jobStateColumnIndex));
                    jobPayload.setProcessingState(cursor.getString(processingStateColumnIndex));
                    jobPayload.setData(cursor.getString(dataColumnIndex));
                    jobPayload.setServiceKey(cursor.getString(serviceKeyColumnIndex));
                    jobPayload.setJobResponse(cursor.getString(jobResponseColumnIndex));

                    // createdTs is never read here, so the time stamp stays null. The payload from
                    // the constructor is replaced by the one built above.
                    job.setJobPayload(jobPayload);
                    final int securityBlockIndex = cursor.getColumnIndexOrThrow(Job.CONTENT_PROJECTION[8]);
                    job.setSecurityBlockSignature(cursor.getString(securityBlockIndex));
                    jobList.add(job);
                } while (cursor.moveToNext());
            }
        } catch (IllegalArgumentException e) {
            Logger.log(TAG, "Got exception while reading jobs : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jobList;
    }

    // Puts jobs left in progress back to the NEW state.
    public static void resetJobStates(Context context){
        // Requires a context; null throws IllegalArgumentException instead of failing inside
        // getContentResolver.
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        // The selection is completed by ProviderRecord.makeInQueryString(1) and bound to the
        // single inprogress argument below.
        final String selection = Columns.JOB_PROCESSING_STATE + ProviderRecord.makeInQueryString(1);
        final String selctionArgs[] = new String[]{
                Status.INPROGRESS
        };
        ContentValues values  = new ContentValues();
        values.put(Columns.JOB_PROCESSING_STATE, Status.NEW);
        // Updates every row in that state at once through the content resolver. The count is only
        // logged.
        int  rowsUpdated = context.getContentResolver().update(CONTENT_URI, values, selection, selctionArgs);
        Logger.log(TAG, "Application Created # Rows updated in LHJob table # " + rowsUpdated);
    }

}
