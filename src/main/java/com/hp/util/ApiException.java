/*
 * Checked exception carrying a numeric error code and, optionally, the JSON body and an extra data
 * object from a failed API call. The constructors differ only in which of these they fill, and any
 * field left unfilled stays null. The message-and-cause form sets the code to 0.
 */
package com.hp.util;

import org.json.JSONObject;

public class ApiException extends Exception {

    protected int code;
    protected JSONObject json;
    protected Object data;
    public ApiException(int code) {
        this.code = code;
    }

    public ApiException(int code, String errorMsg) {
        super(errorMsg);
        this.code = code;
    }

    public ApiException(int code, String errorMsg, Throwable cause) {
        super(errorMsg, cause);
        this.code = code;
        data = null;
    }

    public ApiException(int code, String errorMsg, JSONObject json, Object data) {
        super(errorMsg);
        this.code = code;
        this.json = json;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public ApiException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
        this.code = 0;
    }

    public Object getData() {
        return data;
    }
}
