package app.data;

import android.content.Context;
import android.util.Log;

import com.pelvivio.runner.pojo.CommunityShareOption;
import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import app.content.DecimalRounder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object holds all the user data for a user's workout.
 */
public class WorkoutUserData {

	/*
	 * Status code of the user's exercise.
	 */
	private int status;

	/**
	 * Elapsed time of the workout, in milliseconds.
	 */
	private int elapsedTime;

	/**
	 * Time in milliseconds for which one or at least one segment have been exercised (no
	 * pause required).
	 */
	private int exercisingTime;

	/**
	 * General feeling about the workout.
	 */
	private int feeling;

	/**
	 * User comments, whatever that would be.
	 */
	private String comments;

	/**
	 * Date of completion in ms.
	 */
	private long dateOfCompletion;

	/**
	 * Collected GPS distance in meters (-10000.0 for not defined).
	 */
	private double gpsDistance;

	/**
	 * User accepted distance in meters (-10000.0 for not defined)
	 */
	private double enteredDistance;

	/**
	 * GUID that will match the consumer and the log once it is persisted.
	 */
	private String guid;

	/**
	 * Calories burned during this workout, -1 when unknown.
	 */
	private int calories = -1;

	/**
	 * ID of share option for this workout
	 */
	private CommunityShareOption shareOption;

	/**
	 * 
	 * All the exercise segments performed for this consumer (to update with GPS data)
	 */
	private Map<Integer, SegmentData> segments;

    /**
     * Information on why a workout was aborted.
     */
    private AbortInfo abortInfo;

    /**
     * Current training plan and week (number)
     */
    private WorkoutSession exercise;

    /**
     * File associated with this (user) exercise
     */
    private String fileName;

    /**
     * Index of the workout, zero (0) being the main workout. A non-zero index is appended
     * to the file name.
     */
    private int workoutIndex;

	/**
	 * Constructs a new, empty, user data object.
	 * 
	 */
	protected WorkoutUserData(WorkoutSession container) {
        super();
		initialize(0, container);
	}

    /**
     * Constructs a new, empty, user data object.
     */
    protected WorkoutUserData(WorkoutSession container, int index) {
        super();
        initialize(index, container);
    }

    /** Initialize the workout object */
    private void initialize(int index, WorkoutSession container) {
        exercise = container;
        workoutIndex = index;
        status = 0;
        exercisingTime = 0;
        elapsedTime = 0;
        feeling = 0;
        // Starts empty, which hasValidComments treats as replaceable by generated comments.
        comments = new String();
        // -10000.0 is the undefined marker used for both distances.
        enteredDistance = -10000.0;
        gpsDistance = -10000.0;
        segments = new HashMap<Integer, SegmentData>();
        guid = "";
        abortInfo = null;
    }

	/**
	 * Sets the time in milliseconds for which one or at least one segment have been
	 * exercised (no pause required).
	 * 
	 * @param milliseconds
	 *            the milliseconds for which one or at least one segment have been
	 *            exercised (no pause required)
	 */
	public void setExercisingTime(int milliseconds) {
		this.exercisingTime = milliseconds;
	}

	/**
	 * Sets the user's general feeling about the workout.
	 * 
	 * @param feeling
	 *            the user's feeling.
	 */
	public void setFeeling(int feeling) {
		this.feeling = feeling;
	}

	/**
	 * Sets the status code describing the user's exercise.
	 * 
	 * @param status
	 *            the user's exercise status code
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Gets the user's comments about the workout.
	 * 
	 * @return the user's comments, if any
	 */
	public String getComments() {
		return comments;
	}

	/**
	 * Gets the date/time of workout completion.
	 * 
	 * @return the date/time of workout completion.
	 */
	public Date getDateOfCompletion() {
		return new Date(dateOfCompletion);
	}

	/**
	 * Gets the total elapsed time of the workout, in milliseconds.
	 * 
	 * @return the elapsedTime
	 */
	public int getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * Gets the total distance the user entered.
	 * 
	 * @return the distance, or -10000.0 if the user did not
	 *         enter a distance for this workout.
	 */
	public double getEnteredDistance() {
		return enteredDistance;
	}

	/**
	 * Gets the time (in milliseconds) spent actively exercising. The time does not include
	 * any &quot;paused&quot; time.
	 * 
	 * @return the time, in milliseconds.
	 */
	public int getExercisingTime() {
		return exercisingTime;
	}

	/**
	 * Gets the user's general feeling about the workout.
	 * 
	 * @return the user's feeling.
	 */
	public int getFeeling() {
		return feeling;
	}

	/**
	 * Gets the total distance estimated by the user's GPS service.
	 * 
	 * @return the distance, in meters, or -10000.0 if no GPS distance
	 *         was recorded.
	 */
	public double getGpsDistance() {
		return gpsDistance;
	}

	/**
	 * Gets the workout unique identifier.<br>
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}

    /**
     * Gets the share option for this workout
     *
     * @return share option
     */
    public CommunityShareOption getShareOption() {
        return shareOption;
    }

	/**
	 * Return the status code describing the user's exercise.
	 * 
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Returns the Map of segments for this workout
	 * 
	 * @return A Map of segments for this workout
	 */
	public Map<Integer, SegmentData> getSegments() {
		return segments;
	}

	/**
	 * stamps the date of completion with the current date.
	 */
	public void stampCompletion() {
		this.dateOfCompletion = (new Date()).getTime();
	}

    /**
     * Generates a name to use to read/write the file that holds this workout
     *
     * @return Name of the file used to store this user's workout data
     */

    private String getFileName() {
        if (fileName == null)  {
            if (workoutIndex == 0) {
                fileName = String.format("workout_%03d_%s.json",
						exercise.getWeekNumber(), exercise.getPlanId());
            } else {
                fileName = String.format("workout_%03d_%s_%03d.json",
						exercise.getWeekNumber(), exercise.getPlanId(), workoutIndex);
            }
        }
        return fileName;
    }

    /**
     * Delete the current user data file.
     * <p/>
     * Convenience wrapper around using file.delete().
     * @param context <code>Context</code> object used to access the app's private files.
     * @return Return value returned by the file's delete method, or true if there is no resources to delete.
     */
    private boolean deleteFile(Context context) {
        File file = context.getFileStreamPath(getFileName());
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * Sets the distance computed by the GPS.
     *
     * @param gpsDistance Distance computed by the GPS.
     */
    public void setGpsDistance(double gpsDistance) {
        this.gpsDistance = gpsDistance;
    }

    /**
     * Gets the information on why a workout was aborted.
     * @return The information on why a workout was aborted.
     */
    public AbortInfo getAbortInfo() {
        return abortInfo;
    }

    /**
	 * Returns the calories for this workout.
	 * 
	 * @return The calories for this workout
	 */
	public int getCalories() {
		return calories;
	}

	/**
	 * Sets the workout unique identifier.
	 * 
	 * @param guid
	 *            the guid to set
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}

    /**
     * Load the current data file into this instance, suitably overriding any data previously stored.
     *
     * @param context <code>Context</code> object used to access the app's private files.
     * @return <code>true</code> if the data was loaded.
     */
	public boolean load(Context context) {
        if (! context.getFileStreamPath(getFileName()).exists()) {
            // Nothing saved yet.
            return false;
        }

        JSONObject userDataJSON = null, segmentJSON = null;
        try {

            FileInputStream stream = context.openFileInput(getFileName());

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int length; (length = stream.read(buffer)) != -1;) {
                byteStream.write(buffer, 0, length);
            }
            stream.close();
            byte[] output = byteStream.toByteArray();
            // Decodes with the platform default charset, the same one getBytes uses in save.
            String json = new String(output);
            userDataJSON = new JSONObject(json);

            // Check for a key first, it might not always be there
            if (userDataJSON.has("Status")) {
                status = userDataJSON
                        .getInt("Status");
            }
            if (userDataJSON.has("ExercisingTime")) {
                exercisingTime = userDataJSON.getInt("ExercisingTime");
            }
            if (userDataJSON.has("ElapsedTime")) {
                elapsedTime = userDataJSON.getInt("ElapsedTime");
            }
            if (userDataJSON.has("Feeling")) {
                feeling = userDataJSON
                        .getInt("Feeling");
            }
            if (userDataJSON.has("Comments")) {
                comments = userDataJSON
                        .getString("Comments");
            }
            if (userDataJSON.has("DateOfCompletion")) {
                dateOfCompletion = userDataJSON.getLong("DateOfCompletion");
            }
            if (userDataJSON.has("EnteredDistance")) {
                enteredDistance = userDataJSON.getDouble("EnteredDistance");
            }
            if (userDataJSON.has("GpsDistance")) {
                gpsDistance = userDataJSON.getDouble("GpsDistance");
            }
            if (userDataJSON.has("guid")) {
                guid = userDataJSON
                        .getString("guid");
            }
            if (userDataJSON.has("calories")) {
                calories = userDataJSON.getInt("calories");
            }
            if (userDataJSON.has("shareOption")) {
                // valueOf throws IllegalArgumentException on an unknown name, which none of the
                // catch blocks below handle.
                shareOption = CommunityShareOption
                        .valueOf(userDataJSON.getString("shareOption"));
            }
            // Ensures a loaded object always has a share option, matching the default that toJson
            // writes.
            if (shareOption == null) {
                shareOption = CommunityShareOption.FRIENDS;
            }
            if (userDataJSON.has("SegmentExerciseData")) {
                segmentJSON = userDataJSON.getJSONObject("SegmentExerciseData");
                if (segmentJSON != null && segmentJSON.length() > 0) {
                    Iterator<String> iter = segmentJSON.keys();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            String s = iter.next();
                            JSONObject segmentObject = segmentJSON
                                    .getJSONObject(s);
                            double segmentTime = segmentObject.getDouble("SegmentExerciseDataTime");
                            double segmentDistance = segmentObject.getDouble("SegmentExerciseDataTDistance");
                            // Keys are segment codes written as strings by toJson; a non-numeric
                            // key throws NumberFormatException, which is not caught here.
                            int segmentCode = Integer.valueOf(s);
                            addSegment(segmentCode, segmentTime,
                                    segmentDistance);
                        }
                    }
                }
            }
            if (userDataJSON.has("abortInfo")) {
                // toJson writes null for a missing abortInfo, which JSONObject drops, so has() is
                // false in that case.
                segmentJSON = userDataJSON.getJSONObject("abortInfo");
                if (segmentJSON != null) {
                    abortInfo = new AbortInfo(
                            segmentJSON.getInt("exerciseIndex"),
                            segmentJSON.getInt("exerciseType"),
                            segmentJSON.getLong("revisedElapsedTime"),
                            segmentJSON.getLong("revisedExerciseTime"));
                }
            }
            // Fields are assigned as they are read, so a failure midway returns false with some
            // fields already overwritten.
            return true;
        } catch (FileNotFoundException e) {
            Log.e("WorkoutUserData", "Error while reading JSON data", e);
        } catch (IOException e) {
            Log.e("WorkoutUserData", "Error while reading JSON data", e);
        } catch (JSONException e) {
            Log.e("WorkoutUserData", "Error while reading JSON data", e);
        }
        return false;
    }

    /**
	 * Returns <code>true</code> or <code>false</code> depending of whether the comments
	 * can overwritten with default comments based on the business rules.
	 * <ol>
	 * <li>If the comments is null or empty, it should be overwritten</li>
	 * <li>Will be overwritten if the comments are the default comments</li>
	 * <li>Non default comments will never be overwritten</li>
	 * </ol>
	 * 
	 * @return <code>true</code> or <code>false</code> depending of whether the comments
	 *         can overwritten with default comments based on the business rules
	 */
	public boolean hasValidComments(Context context) {

		// If the comment is null or empty, it can be overwritten
		if (comments == null || comments.length() == 0) {
			return true;
		}
		// If the comments match one of the default comment patterns, they can be
		// overwritten
		String defaultCommentsFormat = context
				.getString(R.string.format_default_comments_reg);
        String defaultCommentsDistanceFormat = context
                .getString(R.string.format_default_comments_distance_reg);
		// Both patterns come from string resources and must match the whole comment, as
		// Pattern.matches requires.
		if (Pattern.matches(defaultCommentsFormat, comments) || Pattern.matches(defaultCommentsDistanceFormat, comments)) {
			return true;
        }
        return false;
	}

	/**
	 * Generates comments for the workout, including approximate distance if available.
	 * <p>
	 * Has been made public so comments can be generated before the fact.
	 * </p>
	 */
	public void generateComments(Context context, boolean measurementSystemP, float minimumAccuracy, float minimumSpeed) {
		String theComments;

        // Unit code 2 is passed for the imperial choice and 1 otherwise, the same choice that
        // selects the format string below.
        double distance = exercise.getDistanceInUnit(context, measurementSystemP ? 2 : 1, false, minimumAccuracy, minimumSpeed);

        if (distance > 0.0) {
            theComments = context.getString(measurementSystemP ? R.string.format_default_comments_distance_imperial : R.string.format_default_comments_distance_metric, (float) distance, exercise.getWeekName(), RunnerAndroidApplication.getExternalAppName());
		} else {
            theComments = context.getString(R.string.format_default_comments, exercise.getWeekName(), RunnerAndroidApplication.getExternalAppName());
		}
        comments = theComments;
	}

    /**
	 * Sets the Elapsed Time.
	 * 
	 * @param time in milliseconds
	 */
	public void setElapsedTime(int time) {
		elapsedTime = time;
	}

	/**
	 * Updates the comments with the given comments.
	 * 
	 * @param comments
	 */
	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * Sets the total distance user entered.
	 * 
	 * @param distance
	 */
	public void setEnteredDistance(double distance) {
		this.enteredDistance = distance;
	}

    /**
     * Sets the share option for this workout
     *
     * @param shareOption share option to set
     */
    public void setShareOption(CommunityShareOption shareOption) {
        this.shareOption = shareOption;
    }

    /**
	 * Update the calorie count for this workout.
	 */
	public void updateCalories() {
		// Computing calories
		double metWeight = RunnerAndroidApplication.getEnvironmentManager().getWeightStore().getWeight();
		// A negative profile weight marks calories as unknown (-1); no segments gives 0.
		if (metWeight < 0) {
			calories = -1;
		} else {
            if (segments == null || segments.size() == 0) {
				// The workout was not started, therefore the calories are unknown
				calories = 0;
			} else {
				// Segments and calories are known. Get the total values.
                double totalTimeInHrs, intervalTimeInHrs = 0.0;
                double normalTimeInHrs = 0.0;
				for (Map.Entry<Integer, SegmentData> entry : segments.entrySet()) {
					// Times are split by whether SampleRange recognises the segment code; only
					// positive times are summed.
					if (SampleRange.containsCode(entry.getKey())) {
						if (entry.getValue().getTime() > 0) {
							intervalTimeInHrs += entry.getValue().getTime();
						}
					} else {
						if (entry.getValue().getTime() > 0) {
							normalTimeInHrs += entry.getValue().getTime();
						}
					}
				}
				// Convert milliseconds to hours
				totalTimeInHrs = normalTimeInHrs / 1000 / 60 / 60;
				intervalTimeInHrs = intervalTimeInHrs / 1000 / 60 / 60;

				calories = DecimalRounder.computeRoundedValue(metWeight, totalTimeInHrs, intervalTimeInHrs);
            }
        }
	}

    /**
     * Sets the information on why a workout was aborted.
     * @param info Information on why a workout was aborted.
     */
    public void setAbortInfo(AbortInfo info) {
        abortInfo = info;
    }

    /**
	 * The method is called to update comments while updating the user data. If the user
	 * has updated the comments, they should never be overwritten.
	 */
	public void updateComments(Context context, boolean measurementSystemP, float minimumAccuracy, float minimumSpeed) {
        if (hasValidComments(context)) {
            generateComments(context, measurementSystemP, minimumAccuracy, minimumSpeed);
		}
	}

	/**
     * Adds a segment to <code>WorkoutUserData</code>
     *
     * @param index
     *            Index of segment to add
     * @param time
     *            Time recorded for this segment
     * @param distance
     *            The compute distance for this segment
     */
	public void addSegment(int index, double time, double distance) {

		// Segments are created lazily with SegmentData's default negative distance, which the
		// distance branch below treats as unset.
		if (!segments.containsKey(index)) {

			segments.put(index, new SegmentData(index));
		}

		SegmentData sd = segments.get(index);

		// Non-positive times, including the -10000.0 passed by RouteData.applySegments, leave the
		// time untouched.
		if (time > 0) {
			sd.setTime(sd.getTime() + time);
		}

		if (distance >= 0) {
			// Any negative distance counts as undefined and is replaced rather than summed, so
			// -10000.0 plus 5.0 becomes 5.0, not -9995.0.
			if (sd.getDistance() < 0) {

				sd.setDistance(distance);
			} else {
				sd.setDistance(sd.getDistance() + distance);
			}
		}

	}

	/**
	 * Reset each segment's time to zero and/or distance to undefined.
	 *
	 * @param time
	 *            <code>true</code> resets time.
	 * @param distance
	 *            <code>true</code> resets distance.
	 */
	public void resetSegments(boolean time, boolean distance) {
		for (Map.Entry<Integer, SegmentData> entry : segments.entrySet()) {
			if (time) {
				entry.getValue().setTime(0);
			}
			if (distance) {
				entry.getValue().setDistance(-10000.0);
			}

		}
    }

    /**
	 * Save itself to a JSON object
	 *
     * @return This instance as a JSON object
     */
    public JSONObject toJson() {

		JSONObject mainJson = new JSONObject();
		JSONObject segmentJson;
		try {

			mainJson.put("Status", status);
			mainJson.put("ExercisingTime",
					exercisingTime);
			mainJson.put("ElapsedTime",
					elapsedTime);
			mainJson.put("Feeling", feeling);
			mainJson.put("Comments",
					comments);
			mainJson.put(
					"DateOfCompletion",
					dateOfCompletion);
			mainJson.put(
					"EnteredDistance",
					enteredDistance);
			mainJson.put("GpsDistance",
					gpsDistance);
			mainJson.put("guid", guid);

			mainJson.put("calories",
					calories);
			// Also writes the default back into the field, so toJson has a side effect when
			// shareOption was null.
			if (shareOption == null) {
				shareOption = CommunityShareOption.FRIENDS;
			}
			mainJson.put("shareOption",
					shareOption);

			// Always written, even when empty, so load sees an empty object and adds no segments.
			JSONObject dummy = new JSONObject();
			if (segments.size() > 0) {

				for (Map.Entry<Integer, SegmentData> entry : segments.entrySet()) {
					segmentJson = new JSONObject();
					segmentJson.put("SegmentExerciseDataTime",
							entry.getValue().getTime());
					segmentJson.put(
							"SegmentExerciseDataTDistance",
							entry.getValue().getDistance());
					dummy.put(String.valueOf(entry.getKey()), segmentJson);
				}
			}

			mainJson.put("SegmentExerciseData", dummy);

            JSONObject abortInfoJson = null;
            if (abortInfo != null) {
                abortInfoJson = new JSONObject();
                abortInfoJson.put("exerciseIndex", abortInfo.exerciseIndex);
                abortInfoJson.put("exerciseType", abortInfo.exerciseType);
                abortInfoJson.put("revisedElapsedTime", abortInfo.revisedElapsedTime);
                abortInfoJson.put("revisedExerciseTime", abortInfo.revisedExerciseTime);
            }
            mainJson.put("abortInfo", abortInfoJson);

        } catch (JSONException e) {
			// In case this really happens
            Log.e("WorkoutUserData", "saveToJSON", e);
            return null;
		}
        return mainJson;
	}

	/**
	 * Saves the data structure's contents to the app's private files. Saving will replace the
	 * existing file.
	 * 
	 * @param context
	 *            The <code>Context</code> to access the app's private files.
	 */
    public boolean save(Context context) {
        JSONObject jsonObject = toJson();

        if (jsonObject == null) {
            // toJSON method returned a error so we do not save
            return false;
        }
		FileOutputStream fos;
        try {
			fos = context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
            // Written with an indent of 4; load does not depend on the layout.
            fos.write(jsonObject.toString(4)
                    .getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
            Log.e("WorkoutUserData", "Error while writing JSON data", e);
            return false;
		} catch (IOException e) {
            Log.e("WorkoutUserData", "Error while writing JSON data", e);
            return false;
		} catch (JSONException e) {
            Log.e("WorkoutUserData", "Error while writing JSON data", e);
            return false;
        }
        return true;
    }

    /**
	 * Delete the saved file and reset this object.
	 *
     * @param context
	 *            The <code>Context</code> to access the app's private files.
     */
    public boolean deleteAndReset(Context context) {
        if (deleteFile(context)) {
            // Resets to workout index 0 while keeping the session; the cached file name is not
            // cleared here.
            initialize(0, exercise);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores information on why a workout was aborted.
     */
    public static class AbortInfo {
        /**
         * Index of the exercise that was being performed when the workout was aborted.
         */
        private int exerciseIndex;

        /**
         * Type of exercise that was being performed when the workout was aborted.
         */
        private int exerciseType;

        /**
         * The revised elapsed time for the aborted workout.
         */
        private long revisedElapsedTime;

        /**
         * The revised exercise time for the aborted workout.
         */
        private long revisedExerciseTime;

        public AbortInfo(int exerciseIndex, int exerciseType, long elapsedTime, long exerciseTime) {
            this.exerciseIndex = exerciseIndex;
            this.exerciseType = exerciseType;
            this.revisedElapsedTime = elapsedTime;
            this.revisedExerciseTime = exerciseTime;
        }
    }
}
