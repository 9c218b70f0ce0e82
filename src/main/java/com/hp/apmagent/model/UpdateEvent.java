/*
 * Wraps one EventWrapper under the JSON key "event"; toString prints the wrapped event for
 * logging.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateEvent {

	@Expose
	@SerializedName("event")
	private EventWrapper mEvent;
	
	public void setEvent(EventWrapper event) {
		this.mEvent = event;
	}
	
	public EventWrapper getEvent(){
		return mEvent;
	}
	
	@Override
	public String toString() {
		return "mEvent :" + mEvent;
	}
}
