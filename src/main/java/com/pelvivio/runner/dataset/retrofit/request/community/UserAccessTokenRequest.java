/*
 * Request bean with one token field, which stays null until setAccessToken is called.
 */
package com.pelvivio.runner.dataset.retrofit.request.community;

/**
 * Carries the user's Facebook access token, with which the server looks up the user's Facebook
 * friends among its users.
 */
public class UserAccessTokenRequest extends CommunityVersionRequest {

    /**
     * Holds a Facebook token, unlike the passport token in AccessTokenRequest, even though the
     * field has the same name.
     */
    private String accessToken;

    public UserAccessTokenRequest() {
        super();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
