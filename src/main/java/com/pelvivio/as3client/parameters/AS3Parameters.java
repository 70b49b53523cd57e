/*
 * Base holder for a request's query string, base URL and name-value pairs, which getServiceUrl
 * joins into one URL; the enum lists the action names.
 */
package com.pelvivio.as3client.parameters;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public abstract class AS3Parameters {

	protected String queryString;
	protected String baseUrl;
	protected ArrayList<NameValuePair> params;
	
	/**
	 * Appends "?" only when it is missing and stores the result, so repeated calls return the same
	 * URL; a null baseUrl throws here.
	 */
	public String getBaseUrlWithQuery() {
		if (!baseUrl.endsWith("?"))
			baseUrl += "?";
		return baseUrl;
	}
	
	public String getQueryString() {
		return queryString;
	}
	
	public String getServiceUrl() {
		String serviceUrl = getBaseUrlWithQuery() + getQueryString();
		return serviceUrl;
	}
	
	public static enum METHODNAMEVALUE {
		getArticleDetails,
		getArticles,
		getEventDetails,
		getEvents,
		eventPassthrough,
		articlePassthrough;
	}
}
