/*
 * Bundles the two server base URLs, fixed when the object is built, with the app id, secret and
 * redirect URL, which start null and change only through setters. Readers get whatever was last
 * set, so the credentials must be set before any request builder reads them back.
 */
package com.pelvivio.passport.env;

/**
 * Hosts of one passport environment (the login server and the mobile server) together with the
 * client credentials that ActivePassport sets on it; request builders and requests read them back.
 */
public class Environment {

    private final String url;
    private final String mobileUrl;

    private String appId;
    private String appSecret;
    private String redirectUrl;

    public Environment(String url, String mobileUrl) {
        this.url = url;
        this.mobileUrl = mobileUrl;
    }

    /**
     * Base URL of the login server, e.g. for "/oauth2/token" and "/api/*".
     */
    public String getUrl() {
        return url;
    }

    /**
     * Base URL of the mobile server, e.g. for "/fitness/getLoggedInUser".
     */
    public String getMobileUrl() {
        return mobileUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public String toString() {
        // Prints only the two hosts; the app id, secret and redirect URL never appear in the text.
        return "Environment{url='" + url + "', mobileUrl='" + mobileUrl + "'}";
    }
}
