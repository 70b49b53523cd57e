/*
 * Request bean with one query string, which stays null until setQuery is called; the text is sent
 * as it was set.
 */
package com.pelvivio.runner.dataset.retrofit.request.community;

/**
 * Free-text user search, matched by the server against user names.
 */
public class UserQueryRequest extends CommunityVersionRequest {

    private String query;

    public UserQueryRequest() {
        super();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
