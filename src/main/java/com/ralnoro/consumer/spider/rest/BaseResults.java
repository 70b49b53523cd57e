package com.ralnoro.consumer.spider.rest;

import java.io.Serializable;

/**
 * Common supertype for response bodies. It is Serializable, so every field of a subclass must be
 * serializable too.
 */
public abstract class BaseResults implements Serializable {

    /**
     * Instantiates a new base result.
     */
    public BaseResults() {
        super();
    }
}
