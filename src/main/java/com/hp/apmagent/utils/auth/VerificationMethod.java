/*
 * Verification methods, each holding a fixed label string set by its constructor and returned by
 * getLabel.
 */
package com.hp.apmagent.utils.auth;

public enum VerificationMethod
{
	/**
	 * Email verification
	 */
	EMAIL("Email"),

	/**
	 * AAD Credentials
	 */
	AAD("AAD"),

	/**
	 * One time pin auth
	 */
	ONE_TIME_PIN("One time PIN");

	private String label;

	VerificationMethod(String label)
    {
		this.label = label;
	}

	public String getLabel()
    {
		return label;
	}
}
