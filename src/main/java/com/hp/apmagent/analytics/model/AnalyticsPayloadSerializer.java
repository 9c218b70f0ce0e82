/*
 * Gson serializer that writes a KinesisAnalyticsPayload as a JSON object with two members,
 * "m_unit" and "events", instead of reading the payload's field annotations.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AnalyticsPayloadSerializer implements JsonSerializer<KinesisAnalyticsPayload> {


    @Override
    public JsonElement serialize(final KinesisAnalyticsPayload payload, final Type type, final JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        // Writes the unit's insertion-ordered map rather than its fields, so only values set
        // through with* methods appear, in the order they were set. A null unit throws
        // NullPointerException here.
        jsonObject.add("m_unit", context.serialize(payload.getAnalyticsUnit().getOrderMap()));
        jsonObject.add("events", context.serialize(payload.getData()));
        return jsonObject;
    }
}
