/*
 * Holds the state of one signed-in session: the access and refresh tokens, a logged-in flag and
 * the user's id, email, username and display name. Every field starts as null or false and changes
 * only through its own setter, so a new instance means no session. Nothing here ties the flag to
 * the tokens, so callers must keep them in step.
 */
package com.hp.model;

public class SessionSettings {
    private String accessToken = null;
    private String refreshToken = null;
    /**
     * Stored on its own, apart from the tokens; isLoggedIn reports only what setLoggedIn last
     * wrote.
     */
    private boolean loggedIn  = false;
    private String userId = null;
    private String email = null;
    private String username = null;
    private String displayName = null;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
