/*
 * Wraps a linked-app response as an AppInfo array and, through the BaseResults getEntity override,
 * hands callers that array as a list.
 */
package com.pelvivio.runner.dataset.retrofit.response.misc;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.AppInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Use the JSON response to populate each LinkedAppInfo property.
 */
public class OtherAppResults extends BaseResults<List<AppInfo>> {

	private AppInfo[] linkedAppInfo;

	public OtherAppResults() {}

	public AppInfo[] getLinkedAppInfo() {
		return linkedAppInfo;
	}

	public void setLinkedAppInfo(AppInfo[] linkedAppInfo) {
		this.linkedAppInfo = linkedAppInfo;
	}

	@Override
	public String toString() {
		return "OtherAppResults{" +
				"AppInfo=" + Arrays.toString(linkedAppInfo) +
				'}';
	}

	public OtherAppResults(AppInfo[] linkedAppInfo) {
		this.linkedAppInfo = linkedAppInfo;
	}

	@Override
	public List<AppInfo> getEntity() {
		// Null and empty arrays both yield null, not an empty list; otherwise the list is a
		// fixed-size view over the array, so setting an element also changes the array.
		if (linkedAppInfo != null && linkedAppInfo.length > 0) {
			return Arrays.asList(linkedAppInfo);
		}
		return null;
	}
}
