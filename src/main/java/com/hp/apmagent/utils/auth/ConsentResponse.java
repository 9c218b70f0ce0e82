/*
 * Three consent outcomes, with NOT_USED standing for no selection; each is paired with a fixed
 * label string that getLabel returns unchanged.
 */
package com.hp.apmagent.utils.auth;

/**
 * Enum representing the consent response
 */
public enum ConsentResponse
{
        /**
         * Accepted Response
         */
	ACCEPTED("Accepted"),
        /**
         * Declined Response
         */
        DECLINED("Declined"),
        /**
         * No selection
         */
        NOT_USED("Not Used");
	
	private String label;

	ConsentResponse(String label)
    {
		this.label = label;
	}
	
	public String getLabel()
    {
		return label;
	}
}
