/*
 * Top-level container that pairs one AnalyticsUnit with a list of event payloads.
 * AnalyticsPayloadSerializer reads both getters and writes them as "m_unit" and "events".
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.List;

public class KinesisAnalyticsPayload {

  /**
   * Starts null. It must be set before AnalyticsPayloadSerializer runs, because the serializer
   * calls getOrderMap on it.
   */
  @Expose
  @SerializedName("m_unit")
  private AnalyticsUnit analyticsUnit = null;

  @Expose
  @SerializedName("events")
  private List<IAnalyticsEventPayload> mData;

    public KinesisAnalyticsPayload(){
    }

    public AnalyticsUnit getAnalyticsUnit() {
        return analyticsUnit;
    }


    public List<IAnalyticsEventPayload> getData() {
        return mData;
    }

    public void setAnalyticsUnit(AnalyticsUnit analyticsUnit) {
        this.analyticsUnit = analyticsUnit;
    }

    public void setData(List<IAnalyticsEventPayload> payload) {
        this.mData = payload;
    }
}
