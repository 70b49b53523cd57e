/*
 * Holds the sync state of one workout iteration for one user, keyed by user ID, training plan
 * index, workout index and iteration. Records come either from explicit values or from the current
 * row of a database cursor, whose integer sync column is turned into a Status by Status.build.
 * Equality, hashing and ordering use only the four key fields, so two records that differ only in
 * status are equal and sort together.
 */
package com.pelvivio.aps.runner.model.sync;

import android.database.Cursor;
import android.database.StaleDataException;
import android.util.Log;

/**
 * this class is used only to store information on workouts sync status
 */
public class WorkoutCloudData implements Comparable {

    private static final String logTag = WorkoutCloudData.class.getSimpleName() ;

    private String    userId ;
    private int       iteration ;
    private int       workoutIndex ;
    private int       trainingPlanIndex ;
    /**
     * Status is the only field left out of equals, hashCode and compareTo.
     */
    private Status    status ;

    public WorkoutCloudData() {
    }

    public WorkoutCloudData(String user, int tplanIdx, int workoutIdx,int iter, Status stts) {
        userId = user;
        iteration = iter ;
        workoutIndex = workoutIdx ;
        trainingPlanIndex = tplanIdx ;
        status = stts ;
    }

    /**
     * Reads the cursor's current row by column name, so the caller must have moved the cursor onto
     * a row first. A null cursor throws NullPointerException, and a missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException. A StaleDataException is logged and
     * then rethrown unchanged.
     */
    public WorkoutCloudData(Cursor cursor) {
        if (cursor == null) {
            Log.e(logTag, "Cursor cannot be null");
            throw new NullPointerException("Cursor cannot be null") ;
        }
        try {
            userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            iteration = cursor.getInt(cursor.getColumnIndexOrThrow("iteration_index"));
            trainingPlanIndex = cursor.getInt(cursor.getColumnIndexOrThrow("training_plan_index"));
            workoutIndex = cursor.getInt(cursor.getColumnIndexOrThrow("workout_index"));
            // The stored integer goes through Status.build, so any value other than 1, 2 or 3
            // loads as IDLE.
            status = Status.build( cursor.getInt(cursor.getColumnIndexOrThrow("synchronized")) );
        }
        catch(StaleDataException exception)
        {
            Log.e(logTag, "Error while creating Friend from cursor", exception);
            throw exception;
        }
    }

    public int getIteration() {
        return iteration;
    }

    @Override
    public int compareTo(Object object) {
        if(object == null || !(object instanceof WorkoutCloudData) || !userId.equals(((WorkoutCloudData)object).userId))
            return -1 ;

        WorkoutCloudData d2 = (WorkoutCloudData)object ;

        if(trainingPlanIndex > d2.getTrainingPlanIndex())
            return 1 ;

        if(trainingPlanIndex < d2.getTrainingPlanIndex())
            return -1 ;

        if(workoutIndex > d2.getWorkoutIndex())
            return 1 ;

        if(workoutIndex < d2.getWorkoutIndex())
            return -1 ;

        if(iteration > d2.getIteration())
            return 1 ;

        if(iteration < d2.getIteration())
            return -1 ;

        return 0 ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance never equals a WorkoutCloudData.
        if (o == null || WorkoutCloudData.class != o.getClass()) return false;

        WorkoutCloudData that = (WorkoutCloudData) o;

        if (iteration != that.iteration) return false;
        if (trainingPlanIndex != that.trainingPlanIndex) return false;
        if (workoutIndex != that.workoutIndex) return false;
        return !(userId != null ? !userId.equals(that.userId) : that.userId != null);
    }

    public Status getStatus() {
        return status;
    }

    public int getTrainingPlanIndex() {
        return trainingPlanIndex;
    }

    public int getWorkoutIndex() {
        return workoutIndex;
    }

    @Override
    public int hashCode() {
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + trainingPlanIndex;
        result = 31 * result + workoutIndex;
        result = 31 * result + iteration;
        return result;
    }

    @Override
    public String toString() {
        return "WorkoutCloudData{" +
                "user=" + userId +
                ", trpl=" + trainingPlanIndex +
                ", wrkt=" + workoutIndex +
                ", iter=" + iteration +
                ", stts=" + status +
                '}';
    }

    public enum Status {
        IDLE(0),
        IN_PROGRESS(1),
        SYNCHRONIZED(2),
        FAILED(3);

        private int statusIndex;

        Status(int index) {
            statusIndex = index;
        }

        /**
         * Maps 1, 2 and 3 to IN_PROGRESS, SYNCHRONIZED and FAILED. Every other value, including 0
         * and negative numbers, returns IDLE, the same value IDLE carries as its index.
         */
        public static Status build(int index) {
            switch (index) {
                case 1:
                    return Status.IN_PROGRESS;
                case 2:
                    return Status.SYNCHRONIZED;
                case 3:
                    return Status.FAILED;
                default:
                    return Status.IDLE;
            }
        }

        public int getStatusIndex() {
            return statusIndex;
        }
    }
}
