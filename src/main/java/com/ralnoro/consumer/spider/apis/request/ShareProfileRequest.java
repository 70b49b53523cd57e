package com.ralnoro.consumer.spider.apis.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request object to share profile with other users
 */

public class ShareProfileRequest extends FitnessRequest{

    /**
     * Jackson reads and writes this flag under the JSON name "isPublic", not "sharing".
     */
    @JsonProperty("isPublic")
    private boolean sharing;
    public boolean isSharing() {
        return sharing;
    }

    public void setSharing(boolean sharing) {
        this.sharing = sharing;
    }
}
