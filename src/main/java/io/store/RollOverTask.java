/*
 * Runnable that logs, asks its policy whether to roll over, and calls rollOver only when the
 * answer is true. Any exception from either call is logged, so run never throws to its caller.
 */
package io.store;

import android.content.Context;

import io.fabric.sdk.android.services.common.CommonUtils;

public class RollOverTask implements Runnable {

	private final RollOverPolicy policy;
	private final Context context;

	public RollOverTask(Context context, RollOverPolicy policy) {
		this.context = context;
		this.policy = policy;
	}

	@Override
	public void run() {
		try {
			CommonUtils.logControlled(context, "Performing time based file roll over.");
			if (policy.shouldRollOver()) {
				policy.rollOver();
			}
		} catch (Exception e) {
			CommonUtils.logControlledError(context, "Failed to roll over file", e);
		}
	}
}
