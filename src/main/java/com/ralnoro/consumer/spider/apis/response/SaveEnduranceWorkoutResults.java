/*
 * Maps the reply to saving an endurance workout: the key "saveEnduranceWorkout" holds an object
 * carrying the new workout's guid. Equality and hashing go down to that guid, so two replies match
 * when both carry the same guid, or when neither carries a workout or a guid. toString nests the
 * inner object's string, labelled "EnduranceWorkout".
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SaveEnduranceWorkoutResults extends BaseResults {

    /**
     * The JSON key "saveEnduranceWorkout" differs from the field name.
     */
    @JsonProperty("saveEnduranceWorkout")
    private SavedEnduranceWorkout enduranceWorkout;

    @SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
    @Override
    public boolean equals(final Object o) {
        if ( this == o ) return true;
        // Exact class match; BaseResults fields are not compared.
        if ( o == null || SaveEnduranceWorkoutResults.class != o.getClass() ) return false;

        final SaveEnduranceWorkoutResults that = (SaveEnduranceWorkoutResults) o;

        // Equal when both workouts are null, or both are set and equal.
        return !( enduranceWorkout != null ? !enduranceWorkout.equals(that.enduranceWorkout)
                : that.enduranceWorkout != null );
    }

    public SavedEnduranceWorkout getEnduranceWorkout() {
        return this.enduranceWorkout;
    }

    @Override
    public int hashCode() {
        return this.enduranceWorkout != null ? this.enduranceWorkout.hashCode() : 0;
    }

    public void setEnduranceWorkout(final SavedEnduranceWorkout enduranceWorkout) {
        this.enduranceWorkout = enduranceWorkout;
    }

    @Override
    public String toString() {
        return "SaveEnduranceWorkoutResults{" +
                "enduranceWorkout=" + this.enduranceWorkout +
                '}';
    }

    /**
     * Declared without static, so each instance holds a reference to an enclosing
     * SaveEnduranceWorkoutResults.
     */
    public class SavedEnduranceWorkout implements Serializable {

        /**
         * Read from the JSON key "workoutGuid".
         */
        @JsonProperty("workoutGuid")
        private String guid;

        @SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
        @Override
        public boolean equals(final Object o) {
            if ( this == o ) return true;
            // Exact class match against the inner class.
            if ( o == null || SavedEnduranceWorkout.class != o.getClass() ) return false;

            final SavedEnduranceWorkout that = (SavedEnduranceWorkout) o;

            // Compares guids only; two objects both missing a guid are equal.
            return !( this.guid != null ? !this.guid.equals(that.guid) : that.guid != null );
        }

        public String getGuid() {
            return this.guid;
        }

        @Override
        public int hashCode() {
            // Returns 0 for a missing guid, consistent with equals treating two null guids as
            // equal.
            return this.guid != null ? this.guid.hashCode() : 0;
        }

        public void setGuid(final String guid) {
            this.guid = guid;
        }

        @Override
        public String toString() {
            // The label reads "EnduranceWorkout", not the class name, so logs show that label.
            return "EnduranceWorkout{" +
                    "guid='" + this.guid + '\'' +
                    '}';
        }
    }
}
