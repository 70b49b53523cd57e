/*
 * Request body carrying one access token string for the signed-in user.
 */
package com.ralnoro.consumer.spider.apis.request;

/**
 * Carries the signed-in user's external access token.
 */
public class UserAccessTokenRequest extends FitnessRequest {

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
