/*
 * Carries one completed endurance workout as a serializable bean: plan id, name, completion date,
 * iteration, elapsed time, distance and pace, optional walk and jog figures, feeling, message,
 * workout index, calories and visibility. It stands apart from FitnessRequest, so it has no app
 * name or API version of its own. Getters and setters pass values through unchanged. Both equals
 * and hashCode cover every field, and they treat the primitive doubles by their bit patterns so
 * the two methods stay consistent.
 */
package com.ralnoro.consumer.spider.apis.request;

import java.io.Serializable;
import java.util.Date;

public class EnduranceWorkoutRequest implements Serializable {
    private int trainingPlanUniqueId;

    private String workoutName;
    private Date completionDate;
    private int iteration;
    /**
     * Elapsed time is a long, so equals compares it directly with != and hashCode has to fold it
     * down to an int.
     */
    private long elapsedTime;
    private double distance;
    private double averagePace;
    /**
     * The walk and jog figures are boxed Doubles so they can be null. In equals, null only equals
     * null, so a missing figure never matches 0.0.
     */
    private Double walkDistance;
    private Double walkPace;
    private Double jogDistance;
    private Double jogPace;
    private int feeling;
    private String message;
    private int workoutIndex;
    private int calories;
    private String visibility;

    /**
     * Uses instanceof, so a subclass instance may be equal. The cheap primitive fields are checked
     * before the object fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EnduranceWorkoutRequest)) {
            return false;
        }

        EnduranceWorkoutRequest request = (EnduranceWorkoutRequest) other;

        if (trainingPlanUniqueId != request.trainingPlanUniqueId) {
            return false;
        }
        if (iteration != request.iteration) {
            return false;
        }
        if (elapsedTime != request.elapsedTime) {
            return false;
        }
        // Double.compare is used instead of == so that NaN equals itself and 0.0 is told apart
        // from -0.0, which matches the bit-based hash below.
        if (Double.compare(request.distance, distance) != 0) {
            return false;
        }
        if (Double.compare(request.averagePace, averagePace) != 0) {
            return false;
        }
        if (feeling != request.feeling) {
            return false;
        }
        if (workoutIndex != request.workoutIndex) {
            return false;
        }
        if (calories != request.calories) {
            return false;
        }
        if (workoutName != null ? !workoutName.equals(request.workoutName) : request.workoutName != null) {
            return false;
        }
        // Date.equals compares the millisecond instant, so two distinct Date objects for the same
        // moment are equal.
        if (completionDate != null ? !completionDate.equals(request.completionDate) : request.completionDate != null) {
            return false;
        }
        if (walkDistance != null ? !walkDistance.equals(request.walkDistance) : request.walkDistance != null) {
            return false;
        }
        if (walkPace != null ? !walkPace.equals(request.walkPace) : request.walkPace != null) {
            return false;
        }
        if (jogDistance != null ? !jogDistance.equals(request.jogDistance) : request.jogDistance != null) {
            return false;
        }
        if (jogPace != null ? !jogPace.equals(request.jogPace) : request.jogPace != null) {
            return false;
        }
        if (message != null ? !message.equals(request.message) : request.message != null) {
            return false;
        }
        return visibility != null ? visibility.equals(request.visibility) : request.visibility == null;
    }

    public double getAveragePace() {
        return averagePace;
    }

    public int getCalories() {
        return calories;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public double getDistance() {
        return distance;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public int getFeeling() {
        return feeling;
    }

    public int getIteration() {
        return iteration;
    }

    public Double getJogDistance() {
        return jogDistance;
    }

    public Double getJogPace() {
        return jogPace;
    }

    public String getMessage() {
        return message;
    }

    public int getTrainingPlanUniqueId() {
        return trainingPlanUniqueId;
    }

    public String getVisibility() {
        return visibility;
    }

    public Double getWalkDistance() {
        return walkDistance;
    }

    public Double getWalkPace() {
        return walkPace;
    }

    public int getWorkoutIndex() {
        return workoutIndex;
    }

    public String getWorkoutName() {
        return workoutName;
    }

    @Override
    public int hashCode() {
        // Seeds the hash with the plan id and multiplies by 31 before each next field; a null
        // object adds 0.
        int result = trainingPlanUniqueId;

        result = 31 * result + (workoutName != null ? workoutName.hashCode() : 0);
        result = 31 * result + (completionDate != null ? completionDate.hashCode() : 0);
        result = 31 * result + iteration;
        // Folds the 64-bit time into 32 bits by XORing its high half onto its low half. For
        // 4294967297, both halves are 1 and the fold gives 0.
        result = 31 * result + (int) (elapsedTime ^ (elapsedTime >>> 32));

        long temp;

        // Hashes the raw bits of the double, so 0.0 and -0.0 give different values and every NaN
        // gives the same one, in line with Double.compare in equals.
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        temp = Double.doubleToLongBits(averagePace);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // Double.hashCode applies the same bit fold as above, so a boxed value hashes the same way
        // the primitive would.
        result = 31 * result + (walkDistance != null ? walkDistance.hashCode() : 0);
        result = 31 * result + (walkPace != null ? walkPace.hashCode() : 0);
        result = 31 * result + (jogDistance != null ? jogDistance.hashCode() : 0);
        result = 31 * result + (jogPace != null ? jogPace.hashCode() : 0);
        result = 31 * result + feeling;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + workoutIndex;
        result = 31 * result + calories;
        result = 31 * result + (visibility != null ? visibility.hashCode() : 0);

        return result;
    }

    public void setAveragePace(double averagePace) {
        this.averagePace = averagePace;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    /**
     * Stores the given Date object itself, so changing that Date later also changes this request's
     * equality and hash.
     */
    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setFeeling(int feeling) {
        this.feeling = feeling;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public void setJogDistance(Double jogDistance) {
        this.jogDistance = jogDistance;
    }

    public void setJogPace(Double jogPace) {
        this.jogPace = jogPace;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTrainingPlanUniqueId(int trainingPlanUniqueId) {
        this.trainingPlanUniqueId = trainingPlanUniqueId;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public void setWalkDistance(Double walkDistance) {
        this.walkDistance = walkDistance;
    }

    public void setWalkPace(Double walkPace) {
        this.walkPace = walkPace;
    }

    public void setWorkoutIndex(int workoutIndex) {
        this.workoutIndex = workoutIndex;
    }

    public void setWorkoutName(String workoutName) {
        this.workoutName = workoutName;
    }
}
