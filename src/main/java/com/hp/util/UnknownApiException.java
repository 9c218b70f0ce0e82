/*
 * An ApiException whose code is always 9, optionally carrying a message and the JSON body behind
 * it.
 */
package com.hp.util;

import org.json.JSONObject;

public class UnknownApiException extends ApiException {

    public UnknownApiException() {
        super(9, null);
    }

    public UnknownApiException(String errorMessage, JSONObject json)
    {
        super(9, errorMessage, json, null);
    }
}
