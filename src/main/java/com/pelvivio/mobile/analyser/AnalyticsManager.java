/*
 * Process-wide entry point that holds the library settings, a ConfigManager and a PageTracker
 * wired to it. init must run before any other call here, since getInstance returns null until
 * then. fetchConfig refreshes the page config in the background. A PageTimer measures whole
 * seconds on a page and reports them through trackPage.
 */
package com.pelvivio.mobile.analyser;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public class AnalyticsManager {

	private static AnalyticsManager instance;
	private WeakReference<Context> contextRef;
	private LibConfig config;
	private boolean debug = false;
	private ConfigManager configManager;
	private PageTracker tracker;

	/**
	 * A second init keeps the same instance but replaces its settings, ConfigManager and tracker.
	 * contextRef is set before the ConfigManager is created because its constructor reads the
	 * cached config through getContext.
	 */
	public static void init(Application app, LibConfig.Environment environment, String appName, int configVersion, String apiKey) {
		if (instance == null) {
			instance = new AnalyticsManager();
		}

		instance.contextRef = new WeakReference<>(app.getApplicationContext());
		instance.config = new LibConfig(environment, appName, configVersion, apiKey);
		instance.configManager = new ConfigManager();
		instance.tracker = new PageTracker(instance.configManager);
	}

	public static AnalyticsManager getInstance() {
		return instance;
	}

	public LibConfig getConfig() {
		return config;
	}
	boolean isDebug(){
		return debug;
	}

	public void fetchConfig() {
		this.configManager.fetchConfig();
	}

	public static class PageTimer {
		private AnalyticsManager manager;
		private long startTime;
		private long endTime;

		public void start() {
			this.startTime = System.currentTimeMillis() / 1000L;
		}

		private PageTimer(AnalyticsManager manager) {
			this.manager = manager;
		}

		/**
		 * Both ends are cut to whole seconds: start at 100.9s and stop at 101.2s gives 1, but stop
		 * at 100.95s gives 0, which PageTracker drops.
		 */
		public void stop(String pageName) {
			this.endTime = System.currentTimeMillis() / 1000L;
			long duration = this.endTime - this.startTime;
			this.manager.trackPage(pageName, duration);
		}
	}

	public PageTimer startTimer() {
		PageTimer timer = new PageTimer(this);
		timer.start();
		return timer;
	}

	public void trackPage(String pageName, long duration) {
		tracker.trackPage(pageName, duration);
	}

	Context getContext() {
		return contextRef.get();
	}
}
