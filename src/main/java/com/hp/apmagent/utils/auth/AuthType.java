/*
 * Lists the sign-in methods, each tied to a fixed path string that getPath returns unchanged.
 */
package com.hp.apmagent.utils.auth;

public enum AuthType
{
	/**
	 * Sign in with Google account
	 */
	GOOGLE("google/oauth"),

	/**
	 * Lighthouse account credentials
	 */
	LIGHTHOUSE("hptpm/basic"),

	/**
	 * One time pin auth
	 */
	PIN("hptpm/otp"),

	/**
	 * Azure Active directory
	 */
	AAD("hptpm/aad");

	private String path;

	AuthType(String path)
    {
		this.path = path;
	}

	public String getPath()
    {
		return path;
	}
}
