/*
 * Request body carrying one free-text query string for a user search.
 */
package com.ralnoro.consumer.spider.apis.request;

/**
 * Free-text search for users to connect with.
 */
public class UserQueryRequest extends FitnessRequest {

    private String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
