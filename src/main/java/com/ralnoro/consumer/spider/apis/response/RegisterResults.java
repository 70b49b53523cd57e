/*
 * Response to a device registration call, holding an AndroidRegistration object under
 * "registerAndroid". AndroidRegistration declares no members, so no registration details are kept
 * from the response.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.rest.BaseResults;

public class RegisterResults extends BaseResults {

    private AndroidRegistration registerAndroid;

    /**
     * Needed so the mapper can build an instance before calling the setter.
     */
    public RegisterResults() {
    }

    public AndroidRegistration getRegisterAndroid() {
        return this.registerAndroid;
    }

    public void setRegisterAndroid(final AndroidRegistration registerAndroid) {
        this.registerAndroid = registerAndroid;
    }

    @Override
    public String toString() {
        // Ends with the BaseResults string, so the parent fields also appear in logs.
        return "RegisterResults{" +
                "registerAndroid=" + this.registerAndroid +
                "} " + super.toString();
    }

    public RegisterResults(final AndroidRegistration registerAndroid) {
        this.registerAndroid = registerAndroid;
    }

    /**
     * With no members, its toString is Object's default of class name and hash.
     */
    public static class AndroidRegistration {
    }
}
