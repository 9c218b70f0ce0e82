/*
 * Marks a class as one analytics event payload, the common element type of the analytics payload
 * lists; it declares no members.
 */
package com.hp.apmagent.model;

public interface IAnalyticsEventPayload {
}
