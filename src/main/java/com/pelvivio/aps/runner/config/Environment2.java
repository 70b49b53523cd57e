package com.pelvivio.aps.runner.config;

/**
 * Holds one configured environment name and its base URL.
 */
public final class Environment2 {

	private String name;
	private String baseUrl;

	public Environment2(String name, String baseUrl) {
		this.name = name;
		this.baseUrl = baseUrl;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	public String getName() {
		return name;
	}
}
