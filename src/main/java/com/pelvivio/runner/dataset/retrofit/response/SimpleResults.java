/*
 * Payload for replies that carry no data, whose getEntity returns true whatever the JSON held.
 */
package com.pelvivio.runner.dataset.retrofit.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
public class SimpleResults extends BaseResults<Boolean> {

    @Override
    public Boolean getEntity() {
        return true;
    }
}
