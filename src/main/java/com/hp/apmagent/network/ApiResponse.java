/*
 * Adds a second parsed form of the response body to the shared HTTP response.
 */
package com.hp.apmagent.network;

import com.google.gson.JsonObject;
import com.hp.model.HttpResponse;

public class ApiResponse extends HttpResponse {

    private JsonObject body;

    public JsonObject getJsonBody() {
        return body;
    }

    public void setJsonBody(JsonObject body) {
        this.body = body;
    }
}
