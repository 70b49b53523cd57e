/*
 * Request body holding one passport access token, set after construction through setAccessToken;
 * the token stays null until then.
 */
package com.pelvivio.runner.dataset.retrofit.request.account;

/**
 * Carries the passport access token of the user whose profile is asked for.
 */
public class AccessTokenRequest extends AccountVersionRequest {

    private String accessToken;

    public AccessTokenRequest() {
        super();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
