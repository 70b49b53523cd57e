/*
 * Base for the request beans that carry an app name and API version. Subclasses add their own
 * fields and chain equals and hashCode through this class.
 */
package com.ralnoro.consumer.spider.apis.request;

import java.io.Serializable;

import app.config.AppContextProvider;

public class FitnessRequest implements Serializable {

    /**
     * Read from AppContextProvider each time a request is built, so the value is fixed per
     * instance at construction unless the setter replaces it.
     */
    private String appName = AppContextProvider.getConfigValue();
    private Integer apiVersion = 3;

    public FitnessRequest() {
    }

    /**
     * Requires the exact same runtime class. Two different subclasses with matching app name and
     * version never compare equal, and a subclass never equals the base.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        FitnessRequest request = (FitnessRequest) other;

        if (appName != null ? !appName.equals(request.appName) : request.appName != null) {
            return false;
        }

        return apiVersion != null ? apiVersion.equals(request.apiVersion) : request.apiVersion == null;
    }


    public Integer getApiVersion() {
        return apiVersion;
    }


    public String getAppName() {
        return appName;
    }

    @Override
    public int hashCode() {
        int result = appName != null ? appName.hashCode() : 0;
        result = 31 * result + (apiVersion != null ? apiVersion.hashCode() : 0);
        return result;
    }

    public void setApiVersion(Integer apiVersion) {
        this.apiVersion = apiVersion;
    }


    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public String toString() {
        return "FitnessRequest{" +
                "appName='" + appName + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                '}';
    }
}
