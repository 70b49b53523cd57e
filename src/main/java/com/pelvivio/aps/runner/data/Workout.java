/*
 * Holds one completed run in a training plan and converts it between server JSON, Android Parcels
 * and an upload JSON shape. A workout is keyed by a plan id, a position in that plan's list of
 * workout names, and an iteration. The static PLANS table maps between names and positions: the
 * JSON constructor turns an incoming name into a position through findWorkoutIndex, and getName
 * turns it back. writeToParcel and the private Parcel constructor must handle fields in exactly
 * the same order. compareWorkout orders by the three keys, while equals and hashCode cover every
 * field.
 */
package com.pelvivio.aps.runner.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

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

public class Workout implements Parcelable, Comparable {

    /**
     * Lookup table for findPlan, matched on the first constructor argument (the plan id, here 0
     * and 100). A workout's workoutIndex is a position in one of these name arrays, so reordering
     * or inserting names changes the meaning of indices already stored or parcelled. Couch-to-5K
     * has 27 entries (9 weeks of 3 days), so "Week 2 Day 1" is index 3; Free Run has the single
     * entry at index 0.
     */
    private static final TrainingPlan2[] PLANS = new TrainingPlan2[]{
            new TrainingPlan2(0,
                    "Couch-to-5K",
                    "Goal - 5K",
                    5000.0,
                    new String[]{"Week 1 Day 1", "Week 1 Day 2", "Week 1 Day 3", "Week 2 Day 1",
                            "Week 2 Day 2", "Week 2 Day 3", "Week 3 Day 1", "Week 3 Day 2",
                            "Week 3 Day 3", "Week 4 Day 1", "Week 4 Day 2", "Week 4 Day 3",
                            "Week 5 Day 1", "Week 5 Day 2", "Week 5 Day 3", "Week 6 Day 1",
                            "Week 6 Day 2", "Week 6 Day 3", "Week 7 Day 1", "Week 7 Day 2",
                            "Week 7 Day 3", "Week 8 Day 1", "Week 8 Day 2", "Week 8 Day 3",
                            "Week 9 Day 1", "Week 9 Day 2", "Week 9 Day 3"}),
            new TrainingPlan2(100,
                    "Free Run",
                    "Goal - 0K",
                    0.0,
                    new String[]{"FREE RUN"})
    };

    /**
     * Parses the completionDate string in the JSON constructor: weekday, month, day, 24-hour time,
     * a literal "UTC", then the year.
     */
    private static final DateFormat DATE_FORMAT;


    static {
        // Locale.US keeps the English day and month names parseable on devices set to other
        // locales.
        DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);
        // Pinned to UTC so the literal "UTC" in the pattern matches how the text is interpreted,
        // whatever the device time zone is.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The platform uses this to rebuild instances written by writeToParcel.
     */
    public static final Parcelable.Creator<Workout> CREATOR = new WorkoutCreator();

    int trainingPlan;
    int workoutIndex;
    int iteration;
    String friendId;
    Date completionDate;
    long elapsedTime;
    double distance;
    /**
     * The boxed fields stay null when the JSON omits them or holds a JSON null, and they are
     * parcelled behind a presence flag.
     */
    Double walkDistance;
    Double jogDistance;
    double averagePace;
    Double averageWalkPace;
    Double averageJogPace;
    Integer feeling;
    String message;
    /**
     * Set to 1 by the public constructor. The JSON constructor sets 3 when gpsData is present, 2
     * or 1 from hasGpsData, and 0 when neither key exists.
     */
    int routeStatus;
    String guid;
    /**
     * Each point takes 16 bytes, written by ByteBuffer in its default big-endian order, so 3
     * points make a 48-byte array.
     */
    byte[] gpsData;  // format is lat followed by lon, each as double

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException when another is not a Workout, since the cast runs before any
        // check.
        return compareWorkout((Workout) another);
    }

    /**
     * completionDate starts as null here, so setCompletionDate must be called before writeToParcel
     * or toJson, because both call getTime on it.
     */
    public Workout(String friendId, int trainingPlan, int workoutIndex, int iteration) {

        this.friendId = friendId;
        this.trainingPlan = trainingPlan;
        this.workoutIndex = workoutIndex;
        this.iteration = iteration;
        this.routeStatus = 1;
        this.gpsData = null;
        // Kept as an empty string rather than null so the guid reads as absent when parcelled.
        guid = "";
    }


    public Workout(JSONObject inJSON) throws ParseException, JSONException {

        String workoutName = inJSON.getString("workoutName");
        trainingPlan = Integer.valueOf(inJSON.getString("trainingPlan"));
        // A "FREE RUN" name sent under the app's configured free-run plan id is moved to plan 100
        // so that it resolves against the Free Run entry in PLANS. This match is case-sensitive,
        // unlike findWorkoutIndex.
        if ("FREE RUN".equals(workoutName) && (trainingPlan == RunnerAndroidApplication.getInstance().getTrainingPlanSettings().getFreeRunPlanId())) {
            trainingPlan = 100;
        }
        // The name lookup ignores case, so "week 1 day 1" resolves to index 0 of plan 0.
        workoutIndex = findWorkoutIndex(trainingPlan, workoutName);
        if (workoutIndex < 0) {
            // Unchecked, so callers that only catch ParseException and JSONException will not
            // catch it.
            throw new IllegalArgumentException("Workout name '" + workoutName + "' not found in" +
                    " training plan #" + trainingPlan);
        }
        if (inJSON.has("iteration")) {
            iteration = inJSON.getInt("iteration");
        } else {
            // Defaults to 1 when the key is missing.
            iteration = 1;
        }
        // userId takes precedence over facebookId; friendId stays null when neither is present.
        if (inJSON.has("userId") && !inJSON.isNull("userId")) {
            friendId = inJSON.getString("userId");
        } else if (inJSON.has("facebookId") && !inJSON.isNull("facebookId")) {
            friendId = inJSON.getString("facebookId");
        }

        // A string that does not fit DATE_FORMAT raises ParseException.
        completionDate = DATE_FORMAT.parse(inJSON.getString("completionDate"));
        distance = inJSON.getDouble("distance");
        averagePace = inJSON.getDouble("averagePace");
        elapsedTime = inJSON.getInt("elapsedTime");
        if (inJSON.has("walkDistance") && !inJSON.isNull("walkDistance")) {
            walkDistance = inJSON.getDouble("walkDistance");
        }
        if (inJSON.has("jogDistance") && !inJSON.isNull("jogDistance")) {
            jogDistance = inJSON.getDouble("jogDistance");
        }
        if (inJSON.has("averageWalkPace") && !inJSON.isNull("averageWalkPace")) {
            averageWalkPace = inJSON.getDouble("averageWalkPace");
        }
        if (inJSON.has("averageJogPace") && !inJSON.isNull("averageJogPace")) {
            averageJogPace = inJSON.getDouble("averageJogPace");
        }
        if (inJSON.has("feeling") && !inJSON.isNull("feeling")) {
            feeling = inJSON.getInt("feeling");
        }
        if (inJSON.has("message") && !inJSON.isNull("message")) {
            message = inJSON.getString("message");
        }
        if (inJSON.has("guid") && !inJSON.isNull("guid")) {
            guid = inJSON.getString("guid");
        }
        // A present gpsData array sets routeStatus to 3 even when it is empty; gpsData then stays
        // null.
        if (inJSON.has("gpsData") && !inJSON.isNull("gpsData")) {
            JSONArray routeData = inJSON.getJSONArray("gpsData");
            if (routeData != null) {
                int length = routeData.length();
                if (length > 0) {
                    // Shifting left by 4 gives 16 bytes per point, room for two 8-byte doubles:
                    // latitude first, then longitude.
                    gpsData = new byte[length << 4];
                    ByteBuffer byteBuffer = ByteBuffer.wrap(gpsData);
                    for (int i = 0; i < length; i++) {
                        JSONObject node = routeData.getJSONObject(i);
                        byteBuffer.putDouble(node.getDouble("latitude"));
                        byteBuffer.putDouble(node.getDouble("longitude"));
                    }
                }
            }
            routeStatus = 3;
        } else if (inJSON.has("hasGpsData") && !inJSON.isNull("hasGpsData")) {
            // Used only when no gpsData array came with the JSON.
            routeStatus = inJSON.getBoolean("hasGpsData") ? 2 : 1;
        } else {
            routeStatus = 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each nullable value is preceded by an int flag, 1 when present and 0 when absent. The
     * private Parcel constructor reads the same sequence, so adding a field means changing both
     * methods in the same position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(trainingPlan);
        parcel.writeInt(workoutIndex);
        parcel.writeInt(iteration);
        parcel.writeString(friendId);
        parcel.writeLong(completionDate.getTime());
        parcel.writeLong(elapsedTime);
        parcel.writeDouble(distance);

        if (walkDistance == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeDouble(walkDistance);
        }

        if (jogDistance == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeDouble(jogDistance);
        }

        parcel.writeDouble(averagePace);

        if (averageWalkPace == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeDouble(averageWalkPace);
        }

        if (averageJogPace == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeDouble(averageJogPace);
        }

        if (feeling == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(feeling);
        }
        // An empty message is written as absent and comes back as null, not as "".
        if (TextUtils.isEmpty(message)) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(message);
        }
        parcel.writeInt(routeStatus);
        // An empty guid is written as absent; the reader turns it back into "".
        if (TextUtils.isEmpty(guid)) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(guid);
        }
        if (gpsData == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // writeByteArray also stores the array length, which createByteArray uses to size the
            // array it returns.
            parcel.writeByteArray(gpsData);
        }
    }

    /**
     * Reads exactly the sequence written by writeToParcel; a flag of 1 means the value follows,
     * any other value means it was left out.
     */
    private Workout(Parcel parcel) {
        trainingPlan = parcel.readInt();
        workoutIndex = parcel.readInt();
        iteration = parcel.readInt();
        friendId = parcel.readString();
        completionDate = new Date(parcel.readLong());
        elapsedTime = parcel.readLong();
        distance = parcel.readDouble();
        if (parcel.readInt() == 1) {
            walkDistance = parcel.readDouble();
        } else {
            walkDistance = null;
        }
        if (parcel.readInt() == 1) {
            jogDistance = parcel.readDouble();
        } else {
            jogDistance = null;
        }
        averagePace = parcel.readDouble();
        if (parcel.readInt() == 1) {
            averageWalkPace = parcel.readDouble();
        } else {
            averageWalkPace = null;
        }
        if (parcel.readInt() == 1) {
            averageJogPace = parcel.readDouble();
        } else {
            averageJogPace = null;
        }
        if (parcel.readInt() == 1) {
            feeling = parcel.readInt();
        } else {
            feeling = null;
        }
        if (parcel.readInt() == 1) {
            message = parcel.readString();
        } else {
            message = null;
        }
        routeStatus = parcel.readInt();

        if (parcel.readInt() == 1) {
            guid = parcel.readString();
        } else {
            // Restores the empty-string default used by the public constructor.
            guid = "";
        }

        if (parcel.readInt() == 1) {
            gpsData = parcel.createByteArray();
        } else {
            gpsData = null;
        }
    }


    /**
     * Returns null when the plan id is not in PLANS or the index is outside that plan's names.
     */
    public String getName() {
        return getWorkoutName(trainingPlan, workoutIndex);
    }


    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }


    public Date getCompletionDate() {
        return completionDate;
    }


    public double getAveragePace() {
        return averagePace;
    }

    public double getDistance() {
        return distance;
    }


    public int getIteration() {
        return iteration;
    }

    public int getTrainingPlan() {
        return trainingPlan;
    }

    public String getGuid() {
        return guid;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public String getFriendId() {
        return friendId;
    }

    /**
     * Linear scan of PLANS that returns the first entry with a matching id, or null.
     */
    private static TrainingPlan2 findPlan(int plan) {
        TrainingPlan2 planObj = null;
        for (TrainingPlan2 trainingPlanObj : PLANS) {
            if (trainingPlanObj.id == plan) {
                planObj = trainingPlanObj;
                break;
            }
        }
        return planObj;
    }

    public static String getWorkoutName(int trainingPlanId, int workoutIndex) {
        String name = null;
        TrainingPlan2 plan = findPlan(trainingPlanId);
        if (plan != null) {
            // The range check keeps a bad stored index from throwing; it yields a null name.
            if (workoutIndex >= 0 && workoutIndex < plan.workoutNames.length) {
                name = plan.workoutNames[workoutIndex];
            }
        }
        return name;
    }

    /**
     * Returns -1 when the plan is unknown or no name matches ignoring case; otherwise the first
     * match's position.
     */
    public static int findWorkoutIndex(int trainingPlanId, String workoutName) {
        int workoutIndex = -1;
        TrainingPlan2 trainingPlan = findPlan(trainingPlanId);
        if (trainingPlan != null) {
            int index = 0;
            for (String name : trainingPlan.workoutNames) {
                if (name.equalsIgnoreCase(workoutName)) {
                    workoutIndex = index;
                    break;
                }
                index++;
            }

        }
        return workoutIndex;
    }

    /**
     * Starts at 1 and compares plan id, then workout index, then iteration, dropping to -1 as soon
     * as this is smaller. For example, plan 0 against plan 100 gives -1, while the same plan with
     * index 5 against 3 keeps 1. A result of 0 only means all three keys match, whereas equals
     * also checks every other field. A null other fails the instanceof test and yields -1.
     */
    public int compareWorkout(Workout other) {
        int rel = 1;

        if (other instanceof Workout) {
            if (other == null) {
                rel = -1;
            } else {
                if (trainingPlan <= ((Workout) other).getTrainingPlan()) {
                    if (trainingPlan < ((Workout) other).getTrainingPlan()) {
                        rel = -1;
                    } else {
                        if (workoutIndex <= ((Workout) other).getWorkoutIndex()) {
                            if (workoutIndex < ((Workout) other).getWorkoutIndex()) {
                                rel = -1;
                            } else {
                                if (iteration <= ((Workout) other).getIteration()) {
                                    if (iteration < ((Workout) other).getIteration()) {
                                        rel = -1;
                                    } else {
                                        rel = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            rel = -1;
        }

        return rel;
    }

    public int getWorkoutIndex() {
        return workoutIndex;
    }

    /**
     * Compares every field. Doubles go through Double.compare, and the boxed values and
     * completionDate are compared null-safely.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Workout workout = (Workout) o;

        if (Double.compare(workout.averagePace, averagePace) != 0) return false;
        if (Double.compare(workout.distance, distance) != 0) return false;
        if (elapsedTime != workout.elapsedTime) return false;
        if (iteration != workout.iteration) return false;
        if (routeStatus != workout.routeStatus) return false;
        if (trainingPlan != workout.trainingPlan) return false;
        if (workoutIndex != workout.workoutIndex) return false;
        if (averageJogPace != null ? !averageJogPace.equals(workout.averageJogPace) : workout.averageJogPace != null)
            return false;
        if (averageWalkPace != null ? !averageWalkPace.equals(workout.averageWalkPace) : workout.averageWalkPace != null)
            return false;
        if (completionDate != null ? !completionDate.equals(workout.completionDate) : workout.completionDate != null)
            return false;
        if (feeling != null ? !feeling.equals(workout.feeling) : workout.feeling != null)
            return false;
        if (!friendId.equals(workout.friendId)) return false;
        // Compares the route bytes by content, not by array identity.
        if (!Arrays.equals(gpsData, workout.gpsData)) return false;
        if (jogDistance != null ? !jogDistance.equals(workout.jogDistance) : workout.jogDistance != null)
            return false;
        if (message != null ? !message.equals(workout.message) : workout.message != null)
            return false;
        if (walkDistance != null ? !walkDistance.equals(workout.walkDistance) : workout.walkDistance != null)
            return false;
        if (guid != null ? !guid.equals(workout.guid) : workout.guid != null) return false;

        return true;
    }

    /**
     * Folds the same fields as equals with the usual multiply-by-31 chain. Long values and double
     * bit patterns are folded by XORing the high 32 bits into the low ones.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = trainingPlan;
        result = 31 * result + workoutIndex;
        result = 31 * result + iteration;
        result = 31 * result + friendId.hashCode();
        result = 31 * result + (completionDate != null ? completionDate.hashCode() : 0);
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
        result = 31 * result + (gpsData != null ? Arrays.hashCode(gpsData) : 0);
        return result;
    }

    /**
     * Leaves out gpsData so that route bytes do not bloat log output.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Workout{");
        sb.append("mTrainingPlanIndex=").append(trainingPlan);
        sb.append(", mWorkoutIndex=").append(workoutIndex);
        sb.append(", mIterationIndex=").append(iteration);
        sb.append(", mFriendId='").append(friendId).append('\'');
        sb.append(", mCompletionDate=").append(completionDate);
        sb.append(", mElapsedTime=").append(elapsedTime);
        sb.append(", mDistance=").append(distance);
        sb.append(", mWalkDistance=").append(walkDistance);
        sb.append(", mJogDistance=").append(jogDistance);
        sb.append(", mAveragePace=").append(averagePace);
        sb.append(", mAverageWalkPace=").append(averageWalkPace);
        sb.append(", mAverageJogPace=").append(averageJogPace);
        sb.append(", mFeeling=").append(feeling);
        sb.append(", mMessage='").append(message).append('\'');
        sb.append(", mRouteStatus=").append(routeStatus);
        sb.append(", mWorkoutGuid=").append(guid);
        sb.append('}');
        return sb.toString();
    }

    //returns null in case of errors
    public JSONObject toJson(Context context) {

        // Builds the upload shape, using field names that differ from the ones the JSON
        // constructor reads, so the output cannot be read back by that constructor.
        JSONObject result = new JSONObject();
        try {
            result.put("Status", 3);
            result.put("ExercisingTime", elapsedTime);
            // The same elapsedTime value is sent under two keys.
            result.put("ElapsedTime", elapsedTime);

            result.put("Feeling", feeling);
            result.put("Comments", message);

            // Sent as epoch milliseconds, not in the DATE_FORMAT text form the constructor parses.
            result.put("DateOfCompletion", completionDate.getTime());
            // Divided by 1000, so a stored distance of 5000.0 is sent as 5.0.
            result.put("EnteredDistance", distance / 1000);
            // Always sent as 0.0; route points are not included in this output.
            result.put("GpsDistance", 0.0);

            result.put("guid", guid);

            // An empty object is attached under this key.
            JSONObject segmentExercisedData = new JSONObject();
            result.put("SegmentExerciseData", segmentExercisedData);

        } catch (JSONException e) {
            // On failure the partly built object is discarded and null is returned.
            Log.e("Workout", "saveToJSON", e);
            result = null;
        }

        return result;
    }
}
