/*
 * Versioned request that sets the API version to 3 and carries an optional mobile person id.
 */
package com.pelvivio.runner.dataset.retrofit.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PersonIdRequest extends VersionRequest {

    /**
     * Serialized under the JSON name mobileUserId and left out entirely while it is null.
     */
    @JsonProperty("mobileUserId")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String mobilePersonId;

    public PersonIdRequest() {
        super.setApiVersion(3);
    }

    public String getMobilePersonId() {
        return mobilePersonId;
    }

    public void setMobilePersonId(String mobilePersonId) {
        this.mobilePersonId = mobilePersonId;
    }
}
