/*
 * Holds seven text fields that describe one linked app: its names, short and long descriptions,
 * two icon URLs, an install URL and an ID. They are filled either through the no-argument
 * constructor and the setters or through the all-field constructor. No field is validated, so any
 * of them may be null. It defines no equals or hashCode, so two instances with the same values
 * still compare as different.
 */
package com.pelvivio.runner.pojo;

import java.io.Serializable;

/**
 * Linked app info POJO
 */
public class AppInfo implements Serializable{

    private String appShortDesc;
    private String appName;
    private String largeIconURL;
    private String smallIconURL;
    private String appLongDesc;
    private String appInstallURL;
    private String appID;

    public AppInfo() { }

    public String getAppID() {
        return appID;
    }

    public String getAppInstallURL() {
        return appInstallURL;
    }

    public String getAppLongDesc() {
        return appLongDesc;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppShortDesc() {
        return appShortDesc;
    }

    public String getLargeIconURL() {
        return largeIconURL;
    }

    public String getSmallIconURL() {
        return smallIconURL;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setAppInstallURL(String appInstallURL) {
        this.appInstallURL = appInstallURL;
    }

    public void setAppLongDesc(String appLongDesc) {
        this.appLongDesc = appLongDesc;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppShortDesc(String appShortDesc) {
        this.appShortDesc = appShortDesc;
    }

    public void setLargeIconURL(String largeIconURL) {
        this.largeIconURL = largeIconURL;
    }

    public void setSmallIconURL(String smallIconURL) {
        this.smallIconURL = smallIconURL;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null field prints as 'null' inside quotes.
        return "LinkedAppInfo{" +
                "appShortDesc='" + appShortDesc + '\'' +
                ", appName='" + appName + '\'' +
                ", largeIconURL='" + largeIconURL + '\'' +
                ", smallIconURL='" + smallIconURL + '\'' +
                ", appLongDesc='" + appLongDesc + '\'' +
                ", appInstallURL='" + appInstallURL + '\'' +
                ", appID='" + appID + '\'' +
                '}';
    }

    /**
     * Arguments are positional and their order differs from the getters' order; for example, the
     * sixth is the install URL and the seventh the ID, and swapping two String arguments still
     * compiles.
     */
    public AppInfo(String appShortDesc, String appName, String largeIconURL, String smallIconURL, String appLongDesc, String appInstallURL, String appID) {
        this.appShortDesc = appShortDesc;
        this.appName = appName;
        this.largeIconURL = largeIconURL;
        this.smallIconURL = smallIconURL;
        this.appLongDesc = appLongDesc;
        this.appInstallURL = appInstallURL;
        this.appID = appID;
    }
}
