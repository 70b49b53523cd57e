/*
 * Carries a result cap on top of the inherited app name and API version, and the single
 * constructor requires the cap up front.
 */
package com.ralnoro.consumer.spider.apis.request;

public class CountLiminationRequest extends FitnessRequest {
    private int maxResults;


    /**
     * This is the only constructor, so the class has no no-argument form. The parent's field
     * initialisers still run first and fill in the app name and version.
     */
    public CountLiminationRequest(int maxResults) {
        this.maxResults = maxResults;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        if (!super.equals(other)) {
            return false;
        }

        CountLiminationRequest that = (CountLiminationRequest) other;

        return maxResults == that.maxResults;
    }

    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + maxResults;
        return result;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * Reads the parent's private fields through its getters.
     */
    @Override
    public String toString() {
        return "CountLiminationRequest{" +
                "appName=" + getAppName() +
                ", apiVersion=" + getApiVersion() +
                ", maxResults=" + maxResults +
                '}';
    }
}
