package com.pelvivio.aps.runner.config;

/**
 * Holds one configured environment name, its base URL and the base URLs of its other services.
 */
public final class Environment2 {

	private String name;
	private String baseUrl;
	private String apiBaseUrl;
	private String loginBaseUrl;
	private String analyticsBaseUrl;
	private String eventSearchUrl;
	private String geocodeBaseUrl;

	public Environment2(String name, String baseUrl, String apiBaseUrl, String loginBaseUrl,
			String analyticsBaseUrl, String eventSearchUrl, String geocodeBaseUrl) {
		this.name = name;
		this.baseUrl = baseUrl;
		this.apiBaseUrl = apiBaseUrl;
		this.loginBaseUrl = loginBaseUrl;
		this.analyticsBaseUrl = analyticsBaseUrl;
		this.eventSearchUrl = eventSearchUrl;
		this.geocodeBaseUrl = geocodeBaseUrl;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	/** Base URL of the dataset REST API. */
	public String getApiBaseUrl() {
		return apiBaseUrl;
	}

	/** Base URL of the passport sign-in service. */
	public String getLoginBaseUrl() {
		return loginBaseUrl;
	}

	public String getAnalyticsBaseUrl() {
		return analyticsBaseUrl;
	}

	/** URL of the event search feed. */
	public String getEventSearchUrl() {
		return eventSearchUrl;
	}

	/** Base URL of the geocoding service (place search by name). */
	public String getGeocodeBaseUrl() {
		return geocodeBaseUrl;
	}

	public String getName() {
		return name;
	}
}
