/*
 * Ties one recorded run of a week to its stored statistics and route track, both created with the
 * session's index. Distance and pace are derived from these two objects. An entered distance takes
 * precedence. Otherwise the distance cached in stats is used, and it is recomputed from the track
 * only when forced or when it is negative. Deleting a session and packing it into a named file for
 * cloud storage also go through this class.
 */
package app.data;

import android.content.Context;

import app.content.CloudWorkoutFileHelper;

public class WorkoutSession {
	private Workout workout;
	private int index;
	private WorkoutUserData stats;
	private RouteData track;

	/**
	 * Placeholder form: index 0, with stats and track built without an index.
	 */
	protected WorkoutSession(Workout workout) {
		this.index = 0;
		this.workout = workout;
		this.stats = new WorkoutUserData(this);
		this.track = new RouteData(this);
	}

	public int getIndex() {
		return index;
	}

	public RouteData getTrack() { return track; }

	String getPlanId() {
		return workout.getPlan().getId();
	}

	public WorkoutUserData getStats() { return stats; }

	public Workout getWeek() {
		return workout;
	}

	public int getWeekNumber() {
		return workout.getWeekNumber();
	}

	String getWeekName() {
		return workout.getName();
	}

	public double getDistance(Context context, int unitType, boolean forceRecalculation, float speedMin, float speedMax) {
		double result = 0;

		// A negative cached value means not computed; the recomputed value is stored, so later
		// calls skip the computation.
		if (forceRecalculation || stats.getGpsDistance() < 0) {
			result = track.computeDistance(context, speedMin, speedMax);
			stats.setGpsDistance(result);
		} else {
			result = stats.getGpsDistance();
		}

		// Unit 0 or any unlisted value keeps the base value; 1 divides by 1000 and 2 by 1609.344,
		// so 5000 becomes 5 or about 3.107.
		switch (unitType) {
			case 1:
				result /= 1000;
				break;
			case 2:
				result /= 1609.344;
				break;
		}

		return result;
	}

	public double getDistanceInUnit(Context context, int unitType, boolean forceRecalculation, float speedMin, float speedMax) {
		double distance;

		if (stats.getEnteredDistance() >= 0) {
			// The entered value is scaled by 1000 to match the computed scale and ignores
			// forceRecalculation: 5 becomes 5000, or about 3.107 in unit 2.
			distance =  stats.getEnteredDistance() * 1000;
		} else if (forceRecalculation || stats.getGpsDistance() < 0) {
			distance = track.computeDistance(context, speedMin, speedMax);
			stats.setGpsDistance(distance);
		} else {
			distance = stats.getGpsDistance();
		}

		switch (unitType) {
			case 1:
				distance /= 1000;
				break;
			case 2:
				distance /= 1609.344;
				break;
		}

		return distance;
	}

	public double getPace(Context context, int unitType, boolean forceRecalculation, float speedMin, float speedMax) {
		double pace = 0;
		// Fetched in unit 0 so the pace below divides by the base scale.
		double distance = getDistanceInUnit(context, 0, forceRecalculation, speedMin, speedMax);
		if (distance > 0) {
			// Milliseconds become seconds: 1,800,000 ms over 5000 gives 1800 × 1000 / 5000 = 360
			// in unit 1 and 0.36 in unit 0. A zero distance leaves pace at 0.
			Double totalTime = (double)stats.getExercisingTime();
			totalTime /= 1000;

			switch (unitType) {
				case 1:
					pace = (totalTime * 1000) / distance;
					break;
				case 2:
					pace = (totalTime * 1609.344) / distance;
					break;
				default:
					pace = totalTime / distance;
			}
		}

		return pace;
	}

	public double getDefaultDistance(Context context, int unitType, boolean forceRecalculation) {
		// Passes the fixed filter values 35 and 0 to computeDistance.
		return getDistanceInUnit(context, unitType, forceRecalculation, 35.0f, 0);
	}

	protected WorkoutSession(int index, Workout workout) {
		this.index = index;
		this.workout = workout;
		this.stats = new WorkoutUserData(this, index);
		this.track = new RouteData(this, index);
	}

	public boolean deleteSession(Context context) {
		// The && short-circuits: if the stats delete fails, the track is not deleted and the
		// result is false.
		return stats.deleteAndReset(context) && track.deleteAndReset(context);
	}

	public double getPaceInUnit(Context context, int unitType, boolean forceRecalculation) {
		double pace = 0;
		double distance = getDefaultDistance(context, 0, forceRecalculation);
		if (distance > 0) {
			Double time = (double)stats.getExercisingTime();
			time /= 1000;

			switch (unitType) {
				case 1:
					pace = (time * 1000) / distance;
					break;
				case 2:
					pace = (time * 1609.344) / distance;
					break;
				default:
					pace = time / distance;
			}
		}

		return pace;
	}

	public String createPackageFile(Context context) {
		// Week 1, plan "abc" and index 2 give "package_001_abc_002.bin"; null is returned when
		// packing fails.
		String packageFileName = String.format("package_%03d_%s_%03d.bin", workout.getWeekNumber(), workout.getPlan().getId(), index);

		if (CloudWorkoutFileHelper.packForCloudStorage(context, packageFileName, this)) {
			return packageFileName;
		}

		return null;
	}
}
