/*
 * Represents one completed workout. It can be built from an EnduranceWorkout, from a JSON object
 * or from a Parcel, and it is sent out as JSON or written back to a Parcel. The workout is
 * identified by a plan index and a workout index into a static plan table; name lookups convert
 * between workout names and indices. Both name-based constructors turn "FREE RUN" on the default
 * plan into plan 100 and reject names they cannot find. Parcel writing and reading share one fixed
 * field order, and compareTo orders workouts by plan, then workout index, then iteration.
 */
package com.pelvivio.aps.runner.model.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralnoro.consumer.spider.apis.domain.EnduranceWorkout;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudWorkout implements Parcelable, Comparable<CloudWorkout>
{
	/**
	 * Plan 0 has 27 names, three days for each of nine weeks, at indices 0 to 26. Plan 100 has the
	 * single name "FREE RUN" at index 0.
	 */
	private static final TrainingPlan[] trainingPlans =
	{
		new TrainingPlan(
			0,"Couch-to-5K","Goal - 5K",5000,
				new String[]{
					"Week 1 Day 1",
					"Week 1 Day 2",
					"Week 1 Day 3",
					"Week 2 Day 1",
					"Week 2 Day 2",
					"Week 2 Day 3",
					"Week 3 Day 1",
					"Week 3 Day 2",
					"Week 3 Day 3",
					"Week 4 Day 1",
					"Week 4 Day 2",
					"Week 4 Day 3",
					"Week 5 Day 1",
					"Week 5 Day 2",
					"Week 5 Day 3",
					"Week 6 Day 1",
					"Week 6 Day 2",
					"Week 6 Day 3",
					"Week 7 Day 1",
					"Week 7 Day 2",
					"Week 7 Day 3",
					"Week 8 Day 1",
					"Week 8 Day 2",
					"Week 8 Day 3",
					"Week 9 Day 1",
					"Week 9 Day 2",
					"Week 9 Day 3"
					}),
		new TrainingPlan(
			100,"Free Run","Goal - 0K",0,
					new String[]{"FREE RUN"})
	};


	/**
	 * Only the plan index and the workout names are kept; the constructor does not store the
	 * descriptions or the distance.
	 */
	private static class TrainingPlan{

		public TrainingPlan(int planIndex, String longDescription, String shortDescription, double distance, String[] runWorkouts)
		{
			// findTrainingPlan matches on this value, not on the plan's position in the array, so
			// 100 is a valid plan index.
			this.planIndex = planIndex;
			this.workoutNames = runWorkouts;
		}

        public String[] workoutNames;
		public int planIndex;

	}


    /**
     * Holds a planIndex value such as 0 or 100, not a position in trainingPlans.
     */
    int trainingPlan; // TrainingPlan index
    int workoutIndex; // Workout index within a TrainingPlan
    /**
     * Starts at 1 when the source gives no usable value.
     */
    int iteration;
    String userId;
    Date completionDate;
    long elapsedTime;
    double distance;
    Double walkDistance;
    Double jogDistance;

    double averagePace;
    Double averageWalkPace;
    Double averageJogPace;

    Integer feeling;
    String message;
    String visibility;
    /**
     * The JSON constructor sets 3 when gpsData is present, 2 or 1 from hasGpsData, and 0
     * otherwise; the id-based constructor sets 1.
     */
    int routeStatus; // 0: nullGPS, 1: noGPS, 2: hasGPS, 3: gpsData present
    /**
     * Each point takes 16 bytes: latitude, then longitude, as big-endian doubles written through
     * ByteBuffer.
     */
    byte[] gpsData;
    String guid;

    /**
     * -1 means no calorie value; both the id-based and JSON constructors fall back to it.
     */
    int calories = -1;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order must match the Parcel constructor exactly, or every later field is read from
        // the wrong bytes.
        out.writeInt(trainingPlan);
        out.writeInt(workoutIndex);
        out.writeInt(iteration);
        out.writeString(userId);
        // A null date is written as -1, and the Parcel constructor turns -1 back into null.
        out.writeLong(completionDate != null ? completionDate.getTime() : -1);
        out.writeLong(elapsedTime);
        out.writeDouble(distance);
        // writeValue tags the value with its type, so a null boxed Double comes back as null
        // rather than 0.
        out.writeValue(walkDistance);
        out.writeValue(jogDistance);
        out.writeDouble(averagePace);
        out.writeValue(averageWalkPace);
        out.writeValue(averageJogPace);
        out.writeValue(feeling);
        out.writeString(message);
        out.writeInt(routeStatus);
        // A null array is written so that createByteArray later returns null.
        out.writeByteArray(gpsData);
        out.writeString(guid);
        out.writeInt(calories);
        out.writeString(visibility);
    }

    /**
     * Android uses this creator to rebuild instances, and whole arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<CloudWorkout> CREATOR
            = new Parcelable.Creator<CloudWorkout>() {
        public CloudWorkout createFromParcel(Parcel in) {
            return new CloudWorkout(in);
        }

        public CloudWorkout[] newArray(int size) {
            return new CloudWorkout[size];
        }
    };

    public Date getCompletionDate()
    {
        return completionDate;
    }

    public void setCompletionDate(Date completionDate)
    {
        this.completionDate = completionDate;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || CloudWorkout.class != o.getClass()) return false;

        CloudWorkout that = (CloudWorkout) o;

        // Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, which matches the
        // doubleToLongBits hashing below.
        if (Double.compare(that.averagePace, averagePace) != 0) return false;
        if (Double.compare(that.distance, distance) != 0) return false;
        if (elapsedTime != that.elapsedTime) return false;
        if (iteration != that.iteration) return false;
        if (routeStatus != that.routeStatus) return false;
        if (trainingPlan != that.trainingPlan) return false;
        if (workoutIndex != that.workoutIndex) return false;
        if (averageJogPace != null ? !averageJogPace.equals(that.averageJogPace) : that.averageJogPace != null)
            return false;
        if (averageWalkPace != null ? !averageWalkPace.equals(that.averageWalkPace) : that.averageWalkPace != null)
            return false;
        if (completionDate != null ? !completionDate.equals(that.completionDate) : that.completionDate != null)
            return false;
        if (feeling != null ? !feeling.equals(that.feeling) : that.feeling != null) return false;
        // userId may be null when built from JSON without either id field.
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        // Compares the GPS bytes by content; two null arrays are equal.
        if (!Arrays.equals(gpsData, that.gpsData)) return false;
        if (jogDistance != null ? !jogDistance.equals(that.jogDistance) : that.jogDistance != null)
            return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (walkDistance != null ? !walkDistance.equals(that.walkDistance) : that.walkDistance != null)
            return false;
        if (guid != null ? !guid.equals(that.guid) : that.guid != null) return false;
        if(calories != that.calories)
            return false;
        return true;
    }

    public String getUserId()
    {
        return userId;
    }

    public int getIteration()
    {
        return iteration;
    }

    @Override
    public int hashCode()
    {
        int result;
        long temp;
        // Hashes the same fields that equals compares, so equal workouts get equal hashes.
        result = trainingPlan;
        result = 31 * result + workoutIndex;
        result = 31 * result + iteration;
        // Same for hashCode: a null userId contributes 0.
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (completionDate != null ? completionDate.hashCode() : 0);
        // Folds the 64-bit value into 32 bits by XOR-ing its high half onto its low half.
        result = 31 * result + (int) (elapsedTime ^ (elapsedTime >>> 32));
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (walkDistance != null ? walkDistance.hashCode() : 0);
        result = 31 * result + (jogDistance != null ? jogDistance.hashCode() : 0);
        temp = Double.doubleToLongBits(averagePace);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (averageWalkPace != null ? averageWalkPace.hashCode() : 0);
        result = 31 * result + (averageJogPace != null ? averageJogPace.hashCode() : 0);
        result = 31 * result + (feeling != null ? feeling.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + routeStatus;
        result = 31 * result + (guid != null ? guid.hashCode() : 0);
        // Hashes the byte contents, matching the Arrays.equals check.
        result = 31 * result + (gpsData != null ? Arrays.hashCode(gpsData) : 0);
        result = 31 * result + calories;
        return result;
    }

    public String getWorkoutName(){
        // Returns null when the plan or index is unknown; for example, plan 0 with index 3 gives
        // "Week 2 Day 1".
        return lookupWorkoutName(trainingPlan, workoutIndex);
    }

    public int getTrainingPlan() {
        return trainingPlan;
    }

    public String getGuid() {
        return guid;
    }

    private static TrainingPlan findTrainingPlan(int trainingPlanIndex){
        // Linear search by planIndex; returns null when no plan matches.
        for (TrainingPlan trainingPlan : trainingPlans) {
            if (trainingPlan.planIndex == trainingPlanIndex) {
                return trainingPlan;
            }
        }
        return null;
    }

    public static String lookupWorkoutName(int trainingPlanIndex, int workoutIndex){
        TrainingPlan trainingPlan = findTrainingPlan(trainingPlanIndex);
        // Bounds check: lookupWorkoutName(100, 1) and lookupWorkoutName(5, 0) both return null,
        // while (100, 0) returns "FREE RUN".
        if (trainingPlan!=null  && workoutIndex >= 0 && workoutIndex < trainingPlan.workoutNames.length) {
            return trainingPlan.workoutNames[workoutIndex];
        }
        return null;
    }

    public static int indexOfWorkout(int trainingPlanIndex, String workoutName){
        TrainingPlan trainingPlan = findTrainingPlan(trainingPlanIndex);
        if (trainingPlan != null){
            int index = 0;
            for(String otherWorkoutName : trainingPlan.workoutNames) {
                // Case-insensitive, and the first match wins: indexOfWorkout(0, "week 2 day 1")
                // returns 3. An unknown plan, an unknown name or a null name gives -1.
                if(otherWorkoutName.equalsIgnoreCase(workoutName)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public int getWorkoutIndex() {
        return workoutIndex;
    }

    @Override
    public String toString()
    {
        return "CloudWorkout{" +
                "mTrainingPlanIndex=" + trainingPlan +
                ", mWorkoutIndex=" + workoutIndex +
                ", mIterationIndex=" + iteration +
                ", mFriendId='" + userId + '\'' +
                ", mCompletionDate=" + completionDate +
                ", mElapsedTime=" + elapsedTime +
                ", mDistance=" + distance +
                ", mWalkDistance=" + walkDistance +
                ", mJogDistance=" + jogDistance +
                ", mAveragePace=" + averagePace +
                ", mAverageWalkPace=" + averageWalkPace +
                ", mAverageJogPace=" + averageJogPace +
                ", mFeeling=" + feeling +
                ", mMessage='" + message + '\'' +
                ", mRouteStatus=" + routeStatus +
                ", mGpsData=" + Arrays.toString(gpsData) +
                ", mWorkoutGuid='" + guid + '\'' +
                ", mCalories=" + calories +
                '}';
    }

    /**
     * Starts with no completion date, zero distances and pace, routeStatus 1, an empty guid and -1
     * calories.
     */
    public CloudWorkout(String userId, int trainingPlanIndex, int workoutIndex, int iteration)
    {
        this.userId = userId;
        this.trainingPlan = trainingPlanIndex;
        this.workoutIndex = workoutIndex;
        this.iteration = iteration;

        this.routeStatus = 1;
        this.gpsData = null;
        this.guid = "";
        this.calories = -1;


    }

    public CloudWorkout(EnduranceWorkout enduranceWorkout, String userId)
    {

        String workoutName = enduranceWorkout.getWorkoutName();
        this.trainingPlan = Integer.valueOf(enduranceWorkout.getTrainingPlan());



        //Convert from FREE RUN to TrainingPlan Free Run
        if("FREE RUN".equals(workoutName) &&
                this.trainingPlan == RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getUniqueId()){
            // Plan 100 holds "FREE RUN" at index 0. Without this switch, the lookup would search
            // the incoming plan, where the name is absent, and the constructor would throw.
            this.trainingPlan = 100;
        }

        // Lookup the index of the workout
        this.workoutIndex = indexOfWorkout(this.trainingPlan, workoutName);
        // Rejects any name that is not in the resolved plan, so workoutIndex is always a valid
        // index after construction.
        if (workoutIndex < 0)
            throw new IllegalArgumentException("Workout name '" + workoutName + "' not found in training plan #" + this.trainingPlan);

        // A zero or negative iteration is replaced with 1.
        if(enduranceWorkout.getIteration() > 0){
            this.iteration = enduranceWorkout.getIteration();
        }
        else{
            this.iteration = 1;
        }

        // The userId passed in is used, whatever user the workout data may name.
        this.userId = userId;



        this.completionDate = enduranceWorkout.getCompletionDate();
        this.distance = enduranceWorkout.getDistance();
        this.averagePace = enduranceWorkout.getAveragePace();
        this.elapsedTime = (long)enduranceWorkout.getElapsedTime();
        this.walkDistance = enduranceWorkout.getWalkDistance();
        this.jogDistance = enduranceWorkout.getJogDistance();
        this.averageWalkPace = enduranceWorkout.getAverageWalkPace();
        this.averageJogPace = enduranceWorkout.getAverageJogPace();
        this.feeling = enduranceWorkout.getFeeling();
        this.message = enduranceWorkout.getMessage();
        this.guid = enduranceWorkout.getGuid();
        this.calories = enduranceWorkout.getCalories();
        this.visibility = enduranceWorkout.getVisibility();

    }

    /**
     * A single formatter shared by all instances, used when reading completionDate from JSON.
     */
    private static final DateFormat dateFormat;
    static {
        // Expects English day and month names, a literal "UTC" and a four-digit year; parsing is
        // pinned to UTC, whatever the device zone.
        dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(tz);

    }

    @Override
    public int compareTo(CloudWorkout another) {

        // A null argument returns -1 instead of throwing.
        if(another instanceof CloudWorkout && another != null) {

            // For example, plan 0, workout 5, iteration 2 compared with plan 0, workout 5,
            // iteration 1 returns 1.
            if (this.getTrainingPlan() > another.getTrainingPlan())
                return 1;
            else if (this.getTrainingPlan() < another.getTrainingPlan())
                return -1;

            else if (this.getWorkoutIndex() > another.getWorkoutIndex())
                return 1;
            else if (this.getWorkoutIndex() < another.getWorkoutIndex())
                return -1;

            else if (this.getIteration() > another.getIteration())
                return 1;
            else if (this.getIteration() < another.getIteration())
                return -1;

            return 0;
        }
        return -1;
    }

    /**
     * completionDate must be set; only JSONException is caught, so a null date ends in a
     * NullPointerException.
     */
    public JSONObject toJson(Context context){

        JSONObject inputCanonical = new JSONObject();

        try {

            // Status is always 3, and the elapsed time is written under both ExercisingTime and
            // ElapsedTime.
            inputCanonical.put("Status", 3);
            inputCanonical.put("ExercisingTime", this.elapsedTime);
            inputCanonical.put("ElapsedTime", this.elapsedTime);
            // org.json's put with a null value removes the key, so a null feeling or message
            // leaves that key out.
            inputCanonical.put("Feeling", this.feeling);
            inputCanonical.put("Comments", this.message);
            inputCanonical.put("DateOfCompletion", completionDate.getTime());
            // Divides by 1000, so a distance of 5000 is sent as 5.0.
            inputCanonical.put("EnteredDistance", this.distance/1000.0);
            // GpsDistance is always 0.0 and SegmentExerciseData is always an empty object.
            inputCanonical.put("GpsDistance", 0.0);
            inputCanonical.put("guid", this.guid);

            inputCanonical.put("calories", this.calories);

            JSONObject segment = new JSONObject();

            inputCanonical.put("SegmentExerciseData", segment);

        } catch (
                JSONException e
                )

        {
            // On failure it logs and returns null, so callers must handle a null result.
            Log.e("Workout", "saveToJSON", e);
            return null;
        }


        return inputCanonical;
    }

    public CloudWorkout(JSONObject json) throws JSONException, ParseException, NumberFormatException
    {
        String workoutName = json.getString("workoutName");
        // Read as a string and then parsed, so "0" works; a non-numeric value throws
        // NumberFormatException.
        this.trainingPlan = Integer.valueOf(json.getString("trainingPlan"));

        //Convert from FREE RUN to TrainingPlan Free Run
        if("FREE RUN".equals(workoutName) &&
                this.trainingPlan == RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getUniqueId()){
            // Same FREE RUN mapping as the EnduranceWorkout constructor, so both sources end up at
            // the same indices.
            this.trainingPlan = 100;
        }

        // Lookup the index of the workout
        this.workoutIndex = indexOfWorkout(this.trainingPlan, workoutName);
        if (workoutIndex < 0)
            throw new IllegalArgumentException("Workout name '" + workoutName + "' not found in training plan #" + this.trainingPlan);

        // Only a missing key falls back to 1; unlike the EnduranceWorkout path, a zero or negative
        // value is kept.
        if(json.has("iteration")) {
            this.iteration = json.getInt("iteration");
        }
        else{
            this.iteration = 1;
        }

        // userId takes precedence over facebookId; if both are missing or null, userId stays null.
        if(json.has("userId") && !json.isNull("userId")){
            this.userId = json.getString("userId");

        }
        else if(json.has("facebookId") && !json.isNull("facebookId"))
        {
            this.userId = json.getString("facebookId");
        }


        String dateStr = json.getString("completionDate");
        // Throws ParseException when the string does not fit the pattern of dateFormat.
        completionDate = dateFormat.parse(dateStr);

        this.distance = json.getDouble("distance");
        this.averagePace = json.getDouble("averagePace");
        // getInt is used here, so the value must fit in an int.
        this.elapsedTime = json.getInt("elapsedTime");

        if(json.has("walkDistance") && !json.isNull("walkDistance"))
            this.walkDistance = json.getDouble("walkDistance");

        if(json.has("jogDistance") && !json.isNull("jogDistance"))
            this.jogDistance = json.getDouble("jogDistance");

        if(json.has("averageWalkPace") && !json.isNull("averageWalkPace"))
            this.averageWalkPace = json.getDouble("averageWalkPace");

        if(json.has("averageJogPace") && !json.isNull("averageJogPace"))
            this.averageJogPace = json.getDouble("averageJogPace");

        if(json.has("feeling") && !json.isNull("feeling"))
            this.feeling = json.getInt("feeling");

        if(json.has("message") && !json.isNull("message"))
            this.message = json.getString("message");

        if(json.has("guid") && !json.isNull("guid"))
            this.guid = json.getString("guid");

        // A missing or null calories value becomes -1, the same sentinel the other constructors
        // use.
        if(json.has("calories") && !json.isNull("calories")){
            this.calories = json.getInt("calories");
        }
        else{
            this.calories = -1;
        }

        if(json.has("visibility") && !json.isNull("visibility")){
            this.visibility = json.getString("visibility");
        }

        // Each GPS point is stored as two doubles: latitude and longitude
        if(json.has("gpsData") && !json.isNull("gpsData")){
            JSONArray gpsDataJson = json.getJSONArray("gpsData");
            if(gpsDataJson != null){
                int size = gpsDataJson.length();
                if(size > 0){
                    // Allocates 16 bytes per point; for example, three points take 48 bytes. An
                    // empty array leaves gpsData null.
                    this.gpsData =  new byte[16*size];
                    ByteBuffer byteBuffer = ByteBuffer.wrap(this.gpsData);
                    for(int i = 0; i < size; i++){
                        JSONObject tmp = gpsDataJson.getJSONObject(i);
                        byteBuffer.putDouble(tmp.getDouble("latitude"));
                        byteBuffer.putDouble(tmp.getDouble("longitude"));
                    }
                }
            }
            // Set to 3 whenever the gpsData key holds a non-null value, even if the array is
            // empty.
            this.routeStatus = 3;
        }
        else if(json.has("hasGpsData") && !json.isNull("hasGpsData")){
            // The boolean flag maps true to 2 and false to 1.
            this.routeStatus = json.getBoolean("hasGpsData") ? 2 : 1;
        }
        else{
            this.routeStatus = 0;
        }
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    protected CloudWorkout(Parcel in) {
        trainingPlan = in.readInt();
        workoutIndex = in.readInt();
        iteration = in.readInt();
        userId = in.readString();
        long tmpCompletionDate = in.readLong();
        // Undoes the -1 sentinel that writeToParcel writes for a null date.
        completionDate = tmpCompletionDate != -1 ? new Date(tmpCompletionDate) : null;
        elapsedTime = in.readLong();
        distance = in.readDouble();
        walkDistance = (Double) in.readValue(Double.class.getClassLoader());
        jogDistance = (Double) in.readValue(Double.class.getClassLoader());
        averagePace = in.readDouble();
        averageWalkPace = (Double) in.readValue(Double.class.getClassLoader());
        averageJogPace = (Double) in.readValue(Double.class.getClassLoader());
        feeling = (Integer) in.readValue(Integer.class.getClassLoader());
        message = in.readString();
        routeStatus = in.readInt();
        // Returns null when a null array was written.
        gpsData = in.createByteArray();
        guid = in.readString();
        calories = in.readInt();
        visibility = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }
}
