/*
 * Builds upload data for workouts: a multipart file part from a session's package file, and an
 * EnduranceWorkoutRequest from a completed session's stats, splitting GPS distance and time into
 * jog and walk parts when segment data allows. WorkoutHighlights scans every session of the
 * default training plan and then the free run plan for the longest distance and the lowest
 * positive pace, and getHighlights caches one instance of it in a static field.
 */
package app.content;

import android.content.Context;

import com.ralnoro.consumer.spider.apis.request.EnduranceWorkoutRequest;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import java.io.File;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import retrofit.mime.TypedFile;

import app.data.SampleRange;
import app.data.SegmentData;
import app.data.TrainingPlan;
import app.data.Workout;
import app.data.WorkoutSession;
import app.data.WorkoutUserData;

public class WorkoutRequestBuilder {
    private static WorkoutHighlights highlights;

    /**
     * Returns null when the session at index is missing, createPackageFile yields no name, or the
     * named private file does not exist.
     */
    public static TypedFile createPhotoPart(Context context, Workout workout, int index) {
        File file = null;

        String fileName = null;
        if (workout.getSession(index) == null) return null;
        fileName = workout.getSession(index).createPackageFile(context);

        if (fileName != null) {
            File photoFile = context.getFileStreamPath(fileName);
            if (photoFile.exists()) {
                file = photoFile;
            }
        }

        if (file != null) {
            return new TypedFile("multipart/form-data", file);
        }

        return null;
    }

    /**
     * Returns null unless stats exist and their status is 3; jog and walk fields are set only when
     * the segment split was computed, otherwise null.
     */
    public static EnduranceWorkoutRequest buildEnduranceWorkoutRequest(Context context, Workout workout, int index) {
        WorkoutSession session = workout.getSession(index);
        final WorkoutUserData stats = session.getStats();
        if (stats == null) {
            return null;
        }

        // 3: completed
        if (stats.getStatus() != 3) {
            return null;
        }

        // Fallback total distance, used as is when the segment split doesn't apply; the total pace
        // below is always this computed value.
        double totalDistance = session.getDistanceInUnit(context, 0, false, 35f, 0f);
        double totalPace = session.getPace(context, 0, false, 35f, 0f);
        double totalTime = (double) stats.getExercisingTime();

        double walkDistance = 0.0;
        double walkTime = 0.0;
        double walkPace = 0.0;
        double jogDistance = 0.0;
        double jogTime = 0.0;
        double jogPace = 0.0;

        // The split applies only to GPS-measured runs; any positive manually entered distance
        // turns it off.
        boolean segmentTracking = stats.getGpsDistance() > 0.0 && stats.getEnteredDistance() <= 0.0;
        if (segmentTracking) {
            double effectiveTime = 0.0;
            Set<Entry<Integer, SegmentData>> segments = stats.getSegments().entrySet();
            // Segments with a supported type count as jog; time from every positive-time segment,
            // supported or not, adds to effectiveTime.
            for (Iterator<Entry<Integer, SegmentData>> iter = segments.iterator(); iter.hasNext();) {
                Entry<Integer, SegmentData> entry = iter.next();
                if (isSupportedType(entry.getKey())) {
                    if (entry.getValue().getDistance() > 0.0) {
                        jogDistance += entry.getValue().getDistance();
                    }
                    if (entry.getValue().getTime() > 0.0) {
                        jogTime += entry.getValue().getTime();
                    }
                }
                if (entry.getValue().getTime() > 0.0) {
                    effectiveTime += entry.getValue().getTime();
                }
            }

            if (effectiveTime == 0.0) {
                // no timed segments: leave the walk/jog values out of the request
                segmentTracking = false;
            } else {
                // GPS distance replaces the computed total; jog distance and time are capped so
                // walk values cannot go negative.
                totalDistance = stats.getGpsDistance();

                if (jogDistance > totalDistance) {
                    jogDistance = totalDistance;
                }

                if (jogTime > totalTime) {
                    jogTime = totalTime;
                }

                walkDistance = totalDistance - jogDistance;
                // Times are divided by 1000 and pace is time per distance: with GPS 3.0, jog
                // 2.004, jog time 1200000 and total 1800000, walk is 0.996 over 600, jog 2.004
                // over 1200, so paces are about 598.8 and 602.4.
                walkTime = (totalTime - jogTime) / 1000;

                jogTime = jogTime / 1000;

                jogPace = (jogDistance > 0) ? jogTime / jogDistance : 0.0;
                walkPace = (walkDistance > 0) ? walkTime / walkDistance : 0.0;

                // only the total is built from the rounded distances
                BigDecimal jd = new BigDecimal(jogDistance);
                BigDecimal wd = new BigDecimal(walkDistance);
                double roundedJogDistance = jd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                double roundedWalkDistance = wd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                // With the numbers above, 2.004 rounds to 2.00 and 0.996 to 1.00, so the total
                // sent is 3.00 while jog and walk stay unrounded.
                totalDistance = roundedJogDistance + roundedWalkDistance;
            }
        }

        EnduranceWorkoutRequest request = new EnduranceWorkoutRequest();
        // The training plan id comes from the application's default plan, not from the workout
        // passed in.
        int trainingPlan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getUniqueId();
        request.setTrainingPlanUniqueId(trainingPlan);
        request.setWorkoutName(workout.getName());
        request.setCompletionDate(stats.getDateOfCompletion());
        request.setIteration(index);
        request.setElapsedTime(stats.getExercisingTime());
        request.setDistance(totalDistance);
        request.setAveragePace(totalPace);

        request.setWalkDistance(segmentTracking ? walkDistance : null);
        request.setWalkPace(segmentTracking ? walkPace : null);
        request.setJogDistance(segmentTracking ? jogDistance : null);
        request.setJogPace(segmentTracking ? jogPace : null);
        request.setFeeling(stats.getFeeling());
        request.setMessage(stats.getComments());
        request.setWorkoutIndex(workout.getWeekNumber());
        request.setCalories(stats.getCalories());

        return request;
    }

    /**
     * A segment key counts as jog when SampleRange.containsCode accepts it.
     */
    public static boolean isSupportedType(int type) {
        return SampleRange.containsCode(type);
    }

    /**
     * Created and computed once on first call; later calls return the same object without
     * recomputing.
     */
    public static WorkoutHighlights getHighlights() {
        if (highlights == null) {
            highlights = new WorkoutHighlights();
        }
        return highlights;
    }

    /**
     * Group is the week index in the default plan, or the week count for the free run plan; index
     * is the session within it; -1 means nothing qualified.
     */
    public static class WorkoutHighlights {
        private int fastestGroup = -1;
        private int fastestIndex = -1;
        private int longestGroup = -1;
        private int longestIndex = -1;

        public WorkoutHighlights() {
            computeHighlights();
        }

        public int getFastestGroup() {
            return fastestGroup;
        }

        public int getFastestIndex() {
            return fastestIndex;
        }

        public int getLongestGroup() {
            return longestGroup;
        }

        public int getLongestIndex() {
            return longestIndex;
        }

        /**
         * Only strictly greater distances or lower positive paces replace a result, so ties keep
         * what was found first: the highest session index within a week, the earlier week, and
         * plan sessions over free run ones.
         */
        public void computeHighlights() {
            TrainingPlan tp = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
            // loop through sublist of training plan and free run
			int freerunIndex = tp.getWeekCount();
			double maxDistance = 0.0;
			double minPace = Double.MAX_VALUE;
			
			for (int i = 0; i < tp.getWeekCount(); i++) {
				Workout workout = tp.getWeek(i);
				for (int j = workout.getSessions().size() - 1; j >= 0; j--) {
					// Tests the status of the workout's first session, so all sessions of a week
					// are taken or skipped together.
					if (workout.getFirstSessionStatus() == 3) {
	                    double distance = workout.getSession(j).getDefaultDistance(
	                    		RunnerAndroidApplication.getInstance(), 2, false);
	                    if (distance > maxDistance) {
	                        longestGroup = i;
	                        longestIndex = j;
	                        maxDistance = distance;
	                    }

	                    double pace = workout.getSession(j).getPaceInUnit(
	                    		RunnerAndroidApplication.getInstance(), 2, false);
	                    if (pace > 0.0 && pace < minPace) {
	                        fastestGroup = i;
	                        fastestIndex = j;
	                        minPace = pace;
	                    }
	                }
	            }
	        }
			
			// Free run sessions are compared against the plan's best values, so they win only by
			// beating them.
			Workout freeRun = RunnerAndroidApplication.getInstance().getFreeRunPlan().getWeek(0);
			for(int i=0; i<freeRun.getSessions().size(); i++) {
				if (freeRun.getFirstSessionStatus() == 3) {
                    double distance = freeRun.getSession(i).getDefaultDistance(
                    		RunnerAndroidApplication.getInstance(), 2, false);
                    if (distance > maxDistance) {
                        longestGroup = freerunIndex;
                        longestIndex = i;
                        maxDistance = distance;
                    }

                    double pace = freeRun.getSession(i).getPaceInUnit(
                    		RunnerAndroidApplication.getInstance(), 2, false);
                    if (pace > 0.0 && pace < minPace) {
                        fastestGroup = freerunIndex;
                        fastestIndex = i;
                        minPace = pace;
                    }
                }	
			}			
        }
    }
}
