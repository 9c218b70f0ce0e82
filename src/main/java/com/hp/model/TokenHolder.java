/*
 * Holds a token, its secret and a validity flag; a new holder has both strings null and is invalid
 * until setValid(true), and the flag is never worked out from the strings.
 */
package com.hp.model;

public class TokenHolder {
    private String token = null;
    private String secret = null;
    private boolean valid = false;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public boolean isValid() {
        return valid;
    }

}
