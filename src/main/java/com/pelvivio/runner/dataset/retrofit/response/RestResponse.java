/*
 * Generic envelope for a server reply, holding an error string, a success flag and a typed results
 * payload that Jackson fills through the setters.
 */
package com.pelvivio.runner.dataset.retrofit.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra fields from the
 * server do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class RestResponse<T extends BaseResults> implements Serializable {

    private String errorString;

    private T results;

    /**
     * Starts as false, so a reply whose JSON has no success key reads as not successful.
     */
    private boolean success = false;

    public String getErrorString() {
        return errorString;
    }

    public T getResults() {
        return results;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public void setResults(T results) {
        this.results = results;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "RestResponse{" +
                "errorString='" + errorString + '\'' +
                ", results=" + results +
                ", success=" + success +
                '}';
    }
}
