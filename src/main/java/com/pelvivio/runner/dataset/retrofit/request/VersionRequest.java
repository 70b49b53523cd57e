/*
 * Serializable base for request bodies. Each instance reads the app name from the SessionManager
 * singleton when it is constructed; subclasses set the API version through the protected setter,
 * and callers may set the app version.
 */
package com.pelvivio.runner.dataset.retrofit.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import session.SessionManager;

public class VersionRequest implements Serializable {

    private String appName;
    /**
     * Both version fields are boxed so that a null value can be left out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer apiVersion;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer appVersion;

    protected VersionRequest() {
        super();
        appName = SessionManager.getInstance().getAppName();
    }

    public Integer getApiVersion() {
        return apiVersion;
    }

    public String getAppName() {
        return appName;
    }

    public Integer getAppVersion() {
        return appVersion;
    }

    protected void setApiVersion(Integer apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setAppVersion(Integer appVersion) {
        this.appVersion = appVersion;
    }
}
