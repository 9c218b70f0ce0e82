/*
 * Builds and carries the outcome of a job for serialization: either a success flag with the job's
 * parameter string, or an error description with a code and a message.
 */
package com.hp.apmagent.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.utils.ErrorMessages;

/*
 * Result of a job: success flag with job parameters, or an error description.
 */
public class Result {

    /**
     * These defaults leave a new Result unsuccessful, with no error and no parameters, until
     * getResult or the setters fill it.
     */
    @Expose
    @SerializedName("success")
    private boolean mIsSuccess = false;

    @Expose
    @SerializedName("error_description")
    private ErrorDescription mError = null;

    @Expose
    @SerializedName("parameters")
    private String mJobParameters = null;

    // Creates a successful Result for the "finished" and "inprogress" states, otherwise one carrying the error for the given code.
    public static Result getResult(Context context, String isSuccess, String data, int errorCode) {
        Result result = new Result();
        // Both "finished" and "inprogress" count as success, and any other status, including null,
        // produces an error result. For example, status "failed" with code 5 gives success false,
        // parameters null, and an error whose code is 5 and whose text comes from ErrorMessages
        // for that code.
        if ("finished".equals(isSuccess) || "inprogress".equals(isSuccess)) {
            result.setIsSuccess(true);
            // On success the error stays null and the error code argument is ignored.
            result.setJobParameters(data);
        } else {
            ErrorDescription error = new ErrorDescription();
            error.setErrorCode(errorCode);
            error.setErrorText(ErrorMessages.getErrorMessage(context, errorCode));
            result.setError(error);
        }
        return result;
    }

    public ErrorDescription getError() {
        return mError;
    }

    public String getJobParameters() {
        return mJobParameters;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public void setError(ErrorDescription errorDescription) {
        mError = errorDescription;
    }

    public void setIsSuccess(boolean isSuccess) {
        mIsSuccess = isSuccess;
    }

    public void setJobParameters(String jobParameters) {
        mJobParameters = jobParameters;
    }
}
