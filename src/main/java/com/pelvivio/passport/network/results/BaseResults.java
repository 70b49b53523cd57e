/*
 * Base for the mobile server's reply objects: Jackson sets the flag and the error text from the
 * body and ignores keys it does not know.
 */
package com.pelvivio.passport.network.results;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Envelope of a mobile server reply: a success flag and, on failure, an error text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseResults implements Serializable {

    /**
     * Stays false unless the body sets it, so a reply without a success flag reads as failure.
     */
    private boolean success = false;
    /**
     * Set only from the body, so it may be null even when success is false.
     */
    private String errorString;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
