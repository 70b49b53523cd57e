/*
 * Response listing linked apps, each described by a LinkedAppInfo. The entries hold name,
 * descriptions, icon and install URLs, and an id. Both classes offer a no-argument constructor for
 * the JSON mapper and a full constructor for building values in code. toString prints the whole
 * array with every field of every entry, which makes the results readable in logs.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.rest.BaseResults;

import java.io.Serializable;
import java.util.Arrays;

public class OtherAppResults extends BaseResults {

    /**
     * A plain array, so the getter hands out the same array and callers can change its contents.
     */
    private LinkedAppInfo[] linkedAppInfo;

    /**
     * Needed so the mapper can create the object before calling the setters.
     */
    public OtherAppResults() {
    }

    public LinkedAppInfo[] getLinkedAppInfo() {
        return this.linkedAppInfo;
    }

    public void setLinkedAppInfo(final LinkedAppInfo[] linkedAppInfo) {
        this.linkedAppInfo = linkedAppInfo;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element through LinkedAppInfo.toString, and prints "null"
        // when the array is unset.
        return "OtherAppResults{" +
                "linkedAppInfo=" + Arrays.toString(this.linkedAppInfo) +
                '}';
    }

    /**
     * Stores the given array as is, without copying.
     */
    public OtherAppResults(LinkedAppInfo[] linkedAppInfo) {
        this.linkedAppInfo = linkedAppInfo;
    }

    /**
     * All seven fields are Strings, and any of them is null when absent from the response.
     */
    public static class LinkedAppInfo implements Serializable {

        private String appShortDesc;

        private String appName;

        private String largeIconURL;

        private String smallIconURL;

        private String appLongDesc;

        private String appInstallURL;

        private String appID;

        /**
         * Required by the mapper; the seven-argument constructor alone would not let it build
         * instances.
         */
        public LinkedAppInfo() {
        }

        public String getAppID() {
            return this.appID;
        }

        public String getAppInstallURL() {
            return this.appInstallURL;
        }

        public String getAppLongDesc() {
            return this.appLongDesc;
        }

        public String getAppName() {
            return this.appName;
        }

        public String getAppShortDesc() {
            return this.appShortDesc;
        }

        public String getLargeIconURL() {
            return this.largeIconURL;
        }

        public String getSmallIconURL() {
            return this.smallIconURL;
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
            // Each value is wrapped in single quotes, so a missing field shows as 'null'.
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
         * Parameters are positional and all Strings, in this order: short description, name, large
         * icon, small icon, long description, install URL, id. That order differs from the
         * getters, so arguments are easy to swap without any compile error.
         */
        public LinkedAppInfo(String appShortDesc, String appName, String largeIconURL, String smallIconURL, String appLongDesc, String appInstallURL, String appID) {
            this.appShortDesc = appShortDesc;
            this.appName = appName;
            this.largeIconURL = largeIconURL;
            this.smallIconURL = smallIconURL;
            this.appLongDesc = appLongDesc;
            this.appInstallURL = appInstallURL;
            this.appID = appID;
        }
    }
}
