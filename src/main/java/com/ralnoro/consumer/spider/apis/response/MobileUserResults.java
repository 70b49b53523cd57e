/*
 * Wraps one MobileUser returned by the server, or null when the response holds none.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.MobileUser;
import com.ralnoro.consumer.spider.rest.BaseResults;

public class MobileUserResults extends BaseResults {

    private MobileUser mobileUser;

    public MobileUser getMobileUser() {
        return this.mobileUser;
    }

    public void setMobileUser(final MobileUser mobileUser) {
        this.mobileUser = mobileUser;
    }
}
