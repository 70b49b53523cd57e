/*
 * Reads the outcome of a bulk delete of endurance workouts. The outer object wraps a nested object
 * whose only value is the number of records removed.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.rest.BaseResults;

import java.io.Serializable;

public class DeleteAllEnduranceWorkoutsResults extends BaseResults {

    private DeleteAllEnduranceWorkouts deleteAllEnduranceWorkouts;

    public DeleteAllEnduranceWorkouts getDeleteAllEnduranceWorkouts() {
        return this.deleteAllEnduranceWorkouts;
    }

    public void setDeleteAllEnduranceWorkouts(final DeleteAllEnduranceWorkouts deleteAllEnduranceWorkouts) {
        this.deleteAllEnduranceWorkouts = deleteAllEnduranceWorkouts;
    }

    /**
     * Serializable so the nested result can travel with the outer object.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class DeleteAllEnduranceWorkouts implements Serializable {

        /**
         * Primitive, so it reads 0 when the server leaves the field out.
         */
        private int numDeleted;
        public int getNumDeleted() {
            return this.numDeleted;
        }

        public void setNumDeleted(final int numDeleted) {
            this.numDeleted = numDeleted;
        }
    }
}
