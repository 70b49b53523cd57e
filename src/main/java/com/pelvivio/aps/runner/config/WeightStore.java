/*
 * Persists the runner's body weight in the "runner.info" preferences as the raw long bits of a
 * double, with -1.0 meaning unset. It also keeps a flag for whether the weight prompt has already
 * been shown.
 */
package com.pelvivio.aps.runner.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.utils.DistanceConverter;

public class WeightStore {

	private double weight = -1.0;

	WeightStore() {
		// The default is the bit pattern of -1.0, so a missing key decodes to -1.0.
		weight = Double.longBitsToDouble(prefs().getLong("runner.weight", Double.doubleToRawLongBits(weight)));
	}

	private SharedPreferences prefs() {
		return RunnerAndroidApplication.getInstance().getApplicationContext().getSharedPreferences("runner.info", Context.MODE_PRIVATE);
	}

	static WeightStore create() {
		return new WeightStore();
	}

	public double getWeight() {
		return weight;
	}

	public int getRoundedWeight() {
		// Converts the stored kilograms through DistanceConverter, and an unset weight passes -1.0
		// straight in.
		return DistanceConverter.kilogramsToPounds(weight);
	}

	public void resetWeight() {
		weight = -1.0;
		prefs().edit().putLong("runner.weight", Double.doubleToRawLongBits(weight)).apply();
	}

	public boolean shouldShowWeightPrompt() {
		boolean shouldShow = false;

		// The prompt is due until markWeightShown stores true, and resetWeight does not clear that
		// flag.
		if (!prefs().getBoolean("runner.weight.shown", false)) {
			shouldShow = true;
		}

		return shouldShow;
	}

	public void markWeightShown() {
		prefs().edit().putBoolean("runner.weight.shown", true).apply();
	}

	public void setWeight(double weight) {
		this.weight = weight;
		prefs().edit().putLong("runner.weight", Double.doubleToRawLongBits(this.weight)).apply();
	}
}
