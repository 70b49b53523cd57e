/*
 * Keeps the current AnalysisConfig for PageTracker, backed by a JSON copy in app-private shared
 * preferences. The constructor loads the cached copy or falls back to a default, enabled config.
 * fetchConfig asks the server for a fresh config on a background call, and on success stores it as
 * JSON and makes it current. Every step needs AnalyticsManager.getInstance to be set; a cleared
 * context just means nothing is read or saved.
 */
package com.pelvivio.mobile.analyser;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ConfigManager implements ConfigProvider {

	AnalysisConfig config;

	ConfigManager() {
		config = loadCachedConfig();
		if (config == null) {
			config = new AnalysisConfig();
		}
	}

	private AnalysisConfig loadCachedConfig() {
		SharedPreferences sp = getPreferences();
		if (sp != null) {
			String configJson = sp.getString("data", "");
			// The shortest JSON object, {}, has two characters, so shorter stored values count as
			// no cache; a parse failure also gives null.
			if (configJson.length() < 2)
				return null;
			try {
				return fromJson(configJson);
			} catch (IOException e) {
			}
		}
		return null;
	}

	private SharedPreferences getPreferences() {
		SharedPreferences sp = null;
		if (AnalyticsManager.getInstance().getContext() != null) {
			sp = AnalyticsManager.getInstance().getContext()
					.getSharedPreferences("config.analyse", Context.MODE_PRIVATE);
		}
		return sp;
	}

	public void fetchConfig() {
		ConfigService cs = RestClient.createService(ConfigService.class);
		LibConfig config = AnalyticsManager.getInstance().getConfig();
		Call<AnalysisConfig> call = cs.getConfigureFile(config.getAppName(), config.getConfigVersion());
		// A failed call or an empty body leaves the current config as it was.
		call.enqueue(new Callback<AnalysisConfig>() {
			@Override
			public void onResponse(Call<AnalysisConfig> call, Response<AnalysisConfig> response) {
				if (response.isSuccessful() && response.body() != null) {
					saveConfig(response.body());
				}
			}

			@Override
			public void onFailure(Call<AnalysisConfig> call, Throwable t) {

			}
		});
	}

	@Override
	public AnalysisConfig getConfig() {
		return config;
	}

	private static String toJson(AnalysisConfig config) throws JsonProcessingException {
		return new ObjectMapper().writeValueAsString(config);
	}

	private static AnalysisConfig fromJson(String jsonString) throws IOException {
		return new ObjectMapper().readValue(jsonString, AnalysisConfig.class);
	}

	/**
	 * The new config becomes current only after its JSON is queued for writing, so a serialization
	 * error or a missing context keeps the old config.
	 */
	private void saveConfig(AnalysisConfig config) {
		SharedPreferences sp = getPreferences();
		if (config == null || sp == null) {
			return;
		}
		try {
			String configJson = toJson(config);
			getPreferences().edit().putString("data", configJson).apply();
			this.config = config;
		} catch (JsonProcessingException e) {
		}
	}

}
