package com.ralnoro.consumer.spider.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * Common supertype for response bodies. It is Serializable, so every field of a subclass must be
 * serializable too. It extends the dataset library's base so both libraries share RestResponse;
 * the entity of a Spider result is the result itself.
 */
public abstract class BaseResults
        extends com.pelvivio.runner.dataset.retrofit.response.BaseResults<BaseResults>
        implements Serializable {

    /**
     * Instantiates a new base result.
     */
    public BaseResults() {
        super();
    }

    @JsonIgnore
    @Override
    public BaseResults getEntity() {
        return this;
    }
}
