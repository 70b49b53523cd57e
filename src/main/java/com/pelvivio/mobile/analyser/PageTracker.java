/*
 * Decides whether a page view is logged and sends it as a Flurry PAGE_EVENT carrying the API key,
 * the duration and the page name.
 */
package com.pelvivio.mobile.analyser;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

class PageTracker {

	ConfigProvider cp;

	PageTracker(ConfigProvider cp) {
		this.cp = cp;
	}

	void trackPage(String pageName, long duration) {

		if (pageName == null || pageName.length() == 0 || duration <= 0)
			return;

		boolean logEvent = false;

		// A null or enabled config logs every page. When it is disabled, only names that match a
		// listed page are logged, and a null page list logs nothing.
		if (cp.getConfig() == null || cp.getConfig().isEnabled()) {
			logEvent = true;
		} else if (cp.getConfig().getPages() != null) {
			for (AnalysisConfigPage page : cp.getConfig().getPages()) {
				if (pageName.equals(page.getPageName())) {
					logEvent = true;
					break;
				}
			}
		}

		if (logEvent) {
			sendPageEvent(pageName, String.valueOf(duration));
		}

	}

	private void sendPageEvent(String pageName, String duration) {
		Map<String, String> map = new HashMap<>();
		map.put("UUID", AnalyticsManager.getInstance().getConfig().getApiKey());
		map.put("DURATION", duration);
		map.put("PAGE", pageName);
		FlurryAgent.logEvent("PAGE_EVENT", map);
	}
}
