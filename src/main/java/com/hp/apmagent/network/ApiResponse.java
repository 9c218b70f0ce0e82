/*
 * Adds a second parsed form of the response body to the shared HTTP response.
 */
package com.hp.apmagent.network;

import com.google.gson.m;
import com.hp.model.HttpResponse;

public class ApiResponse extends HttpResponse {

    private m body;

    public m getJsonBody() {
        return body;
    }

    public void setJsonBody(m body) {
        this.body = body;
    }
}
