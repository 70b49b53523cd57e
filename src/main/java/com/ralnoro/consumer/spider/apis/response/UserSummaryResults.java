/*
 * Response body that Jackson fills from the userSummaryResult property with one UserSummary;
 * equality and hash code depend on that summary alone, so two results with equal summaries compare
 * equal whatever they inherit from BaseResults.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.UserSummary;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserSummaryResults extends BaseResults{

	 	@JsonProperty(value = "userSummaryResult")
	    private UserSummary userSummary;
	 
	 	/**
	 	 * Only an object of exactly this class can be equal; a subclass instance fails the class
	 	 * check and gives false.
	 	 */
	 	@Override
	    public boolean equals(Object object) {
	        boolean sameAsTheObject = false;
	        if (this == object) {
	            sameAsTheObject = true;
	        } else if (object != null) {
	            Class<?> objClass = object.getClass();
	            if (UserSummaryResults.class == objClass) {
	                UserSummaryResults userSummaryResults = (UserSummaryResults) object;

	                UserSummary objUserSummary = this.userSummary;
	                UserSummary aUserSummary = userSummaryResults.userSummary;
	                // Null-safe comparison: two null summaries are equal, while one null and one
	                // set are not.
	                sameAsTheObject = !(objUserSummary != null ? !objUserSummary.equals(aUserSummary) : aUserSummary != null);
	            }
	        }
	        return sameAsTheObject;
	    }

	 	public UserSummary getUserSummary() {
	        return userSummary;
	    }

	 	@Override
	    public int hashCode() {
	        // Matches equals by hashing only the summary, with 0 standing for null.
	        return userSummary != null ? userSummary.hashCode() : 0;
	    }

	 	public void setUserSummary(UserSummary userSummary) {
	        this.userSummary = userSummary;
	    }
}
