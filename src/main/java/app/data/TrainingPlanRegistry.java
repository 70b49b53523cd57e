/*
 * Gives app-wide access to training plans through one lazily created registry that records how
 * many plans the resource arrays define. Its lookup methods build a TrainingPlan by position, by
 * id string or by unique number. A lookup by unique number returns the application's existing
 * default or free-run plan object when one matches, and a new object otherwise. The class also
 * holds static helpers that write numbers as big-endian byte arrays.
 */
package app.data;

import android.content.Context;
import android.content.res.Resources;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TrainingPlanRegistry {
	private int planCount;

	/**
	 * Created on the first getInstance call with the application object as context; planCount is
	 * fixed from then on.
	 */
	private static TrainingPlanRegistry instance;

	private TrainingPlanRegistry(Context context) {
		Resources res = context.getResources();
		final String [] pid = res.getStringArray(R.array.training_plans_id);
		planCount = pid.length;
	}

	public static TrainingPlanRegistry getInstance() {
		if (instance == null) {
			instance = new TrainingPlanRegistry(RunnerAndroidApplication.getInstance());
		}

		return instance;
	}

	public int getPlanCount() {
		return planCount;
	}

	public TrainingPlan getPlan(Context context, int index) {
		// Each call builds and parses a new plan and loads every week's sessions from storage, so
		// repeated calls repeat that work and return distinct objects.
		return new TrainingPlan(context, index);
	}

	public TrainingPlan getPlanById(Context context, String id) {
		final String [] pid = context.getResources().getStringArray(R.array.training_plans_id);

		int k = 0;
		for (String s : pid) {
			// A null id matches the first entry, so plan 0 is returned; an unknown id gives null.
			if (id == null || s.equals(id)) {
				return new TrainingPlan(context, k);
			}
			k++;
		}

		return null;
	}

	public TrainingPlan getPlanByUniqueId(Context context, int id) {
		// Checked before the resource array so a match returns the application's existing object
		// rather than a new copy.
		if (RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getUniqueId() == id) {
			return RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
		}

		if (RunnerAndroidApplication.getInstance().getFreeRunPlan().getUniqueId() == id) {
			return RunnerAndroidApplication.getInstance().getFreeRunPlan();
		}

		final int [] pids = context.getResources().getIntArray(R.array.training_plans_unique_id);

		int k = 0;
		for (int s : pids) {
			if (s == id) {
				return new TrainingPlan(context, k);
			}
			k++;
		}

		return null;
	}

	// the timestamp formatter is built once but not kept
	static {
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	}

	/**
	 * Writes the IEEE 754 bits big-endian, for example 1.0 becomes 3F F0 00 00 00 00 00 00.
	 */
	public static byte[] toDoubleBytes(double value) {
		byte[] result = new byte[8];

		long castValue = Double.doubleToLongBits(value);
		for (int i = 7; i > -1; i--) {
			// byteValue keeps the low 8 bits and the shift exposes the next byte, so the array
			// fills from the last index backwards.
			result[i] = new Long(castValue).byteValue();
			castValue >>= 8;
		}

		return result;
	}

	/**
	 * Same big-endian layout, for example 258 becomes 00 00 00 00 00 00 01 02.
	 */
	public static byte[] toLongBytes(long value) {
		byte[] result = new byte[8];

		long castValue = value;
		for (int i = 7; i > -1; i--) {
			result[i] = new Long(castValue).byteValue();
			castValue >>= 8;
		}

		return result;
	}

	/**
	 * 0x1234 becomes {0x12, 0x34}; sign bits shifted in for negative values do not matter because
	 * only two bytes are kept.
	 */
	public static byte[] toShortBytes(short value) {
		byte[] result = new byte[2];

		short castValue = value;
		for (int i=1; i>-1; i--) {
			result[i] = new Integer(castValue & 0xff).byteValue();
			castValue >>= 8;
		}

		return result;
	}

	/**
	 * Keeps the low 8 bits as a signed byte: 300 gives 44 and 200 gives -56.
	 */
	public static byte toByte(int value) {
		return new Integer(value & 0xff ).byteValue();
	}
}
