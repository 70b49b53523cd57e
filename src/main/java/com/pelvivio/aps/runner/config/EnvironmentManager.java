/*
 * Builds the list of selectable server environments from parallel string-array resources and keeps
 * one of them as current. The chosen environment's name and a generated device id are persisted in
 * default shared preferences. It also owns the WeightStore, so callers get one store through the
 * shared instance.
 */
package com.pelvivio.aps.runner.config;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.utils.UserIdHelper;

public final class EnvironmentManager {

	private static EnvironmentManager instance;

	private Environment2[] environments;

	private Environment2 current;

	private String deviceId;

	private WeightStore weightStore;
	
	private EnvironmentManager(Application application) {
		// The arrays are read by index in parallel; a shorter URL array throws during
		// construction.
		String[] names = application.getResources().getStringArray(R.array.environments);
		String[] baseUrls = application.getResources().getStringArray(R.array.environments_mobile_service_base_urls);
		String[] apiBaseUrls = application.getResources().getStringArray(R.array.environments_api_base_urls);
		String[] loginBaseUrls = application.getResources().getStringArray(R.array.environments_login_base_urls);
		String[] analyticsBaseUrls = application.getResources().getStringArray(R.array.environments_analytics_base_urls);
		String[] eventSearchUrls = application.getResources().getStringArray(R.array.environments_event_search_urls);
		String[] geocodeBaseUrls = application.getResources().getStringArray(R.array.environments_geocode_base_urls);
		// The names array sets the count, and each URL array must have at least that many entries.
		this.environments = new Environment2[names.length];

		for (int i = 0; i < names.length; i++) {
			this.environments[i] = new Environment2(names[i], baseUrls[i], apiBaseUrls[i], loginBaseUrls[i],
					analyticsBaseUrls[i], eventSearchUrls[i], geocodeBaseUrls[i]);
		}

		// The first resource entry is the default, and it is also what an unknown or missing saved
		// name falls back to.
		current = environments[0];

		// With a single environment, the saved preference is never read.
		if (environments.length > 1) {
			String envName = loadEnvironmentName(application);

			if (!TextUtils.isEmpty(envName)) {
				for (Environment2 environment : environments) {
					// No break, so if names repeat, the last matching environment wins.
					if (envName.equals(environment.getName())) {
						current = environment;
					}
				}
			}
		}

		// An empty stored id (the default "") triggers generating a new id once and saving it, so
		// later launches reuse it.
		deviceId = loadDeviceId(application.getApplicationContext());
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = UserIdHelper.getUserId();
			saveDeviceId(application.getApplicationContext(), deviceId);
		}

		weightStore = WeightStore.create();
	}
	
	/**
	 * Lazy singleton: the Application passed on the first call builds the instance, and arguments
	 * to later calls are ignored.
	 */
	public static EnvironmentManager getInstance(Application application) {
		if (instance == null) {
			instance = new EnvironmentManager(application);
		}

		return instance;
	}
	
	private String loadEnvironmentName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"PREF_CURRENT_ENVIRONMENT_NAME",
				"");
	}
	public Environment2[] getEnvironments() {
		return environments;
	}

	public WeightStore getWeightStore() {
		return weightStore;
	}

	public Environment2 getCurrent() {
		return current;
	}

	/**
	 * Persists the name with commit(), which writes synchronously, so the next construction of
	 * this manager restores the same environment.
	 */
	public void setCurrent(Environment2 current, Context context) {
		if (current != null) {
			this.current = current;
		}
		if (context != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("PREF_CURRENT_ENVIRONMENT_NAME", current.getName())
				.commit();
		}
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	private String loadDeviceId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"PREF_APP_DEVICE_ID",
				"");
	}

	private void saveDeviceId(Context context, String deviceId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("PREF_APP_DEVICE_ID", deviceId)
				.apply();
	}
}
