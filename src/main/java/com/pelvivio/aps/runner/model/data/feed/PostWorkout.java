/*
 * Holds the workout summary attached to a post: id, distance, duration, pace, name and message.
 * The values are copied from the spider API domain object and parceled so they can travel inside a
 * Post.
 */
package com.pelvivio.aps.runner.model.data.feed;

import android.os.Parcel;
import android.os.Parcelable;

public class PostWorkout implements Parcelable {
    private long workoutId;
    private double distance;
    private long duration;
    private double pace;
    private String workoutName;
    private String message;

    public PostWorkout(com.ralnoro.consumer.spider.apis.domain.PostWorkout spiderPostWorkout) {
        // A null source leaves the numbers at zero and the strings null.
        if (spiderPostWorkout == null) {
            return;
        }
        workoutId = spiderPostWorkout.getWorkoutId();
        // Values are copied exactly as the API gives them, with no unit conversion here.
        distance = spiderPostWorkout.getDistance();
        duration = spiderPostWorkout.getDuration();
        pace = spiderPostWorkout.getPace();
        workoutName = spiderPostWorkout.getWorkoutName();
        message = spiderPostWorkout.getMessage();
    }

    public double getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public double getPace() {
        return pace;
    }

    public String getWorkoutName() {
        return workoutName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order differs from the field declaration order, with the name written second.
        // The Parcel constructor follows this write order, not the declarations, and must be kept
        // in step with it.
        dest.writeLong(this.workoutId);
        dest.writeString(this.workoutName);
        dest.writeDouble(this.distance);
        dest.writeLong(this.duration);
        dest.writeDouble(this.pace);
        dest.writeString(this.message);
    }

    protected PostWorkout(Parcel in) {
        this.workoutId = in.readLong();
        this.workoutName = in.readString();
        this.distance = in.readDouble();
        this.duration = in.readLong();
        this.pace = in.readDouble();
        this.message = in.readString();
    }

    public static final Parcelable.Creator<PostWorkout> CREATOR = new Parcelable.Creator<PostWorkout>() {
        @Override
        public PostWorkout createFromParcel(Parcel source) {
            return new PostWorkout(source);
        }

        @Override
        public PostWorkout[] newArray(int size) {
            return new PostWorkout[size];
        }
    };
}
