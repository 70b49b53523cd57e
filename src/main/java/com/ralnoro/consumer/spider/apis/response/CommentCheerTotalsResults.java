/*
 * Maps a response whose payload sits under the key "getCommentHighFiveTotals". That payload is a
 * CommentCheerTotals, which holds a result count and a list of TotalsOfWorkout entries read from
 * "totals". Each entry gives the comment and high-five counts for one workout guid. All numbers
 * are boxed, so a missing key reads as null rather than 0.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class CommentCheerTotalsResults extends BaseResults {

    /**
     * The JSON key differs from the field name, so a rename must keep this annotation.
     */
    @JsonProperty("getCommentHighFiveTotals")
    private CommentCheerTotals commentCheerTotals;

    public CommentCheerTotals getCommentCheerTotals() {
        return this.commentCheerTotals;
    }

    public void setCommentCheerTotals(final CommentCheerTotals commentCheerTotals) {
        this.commentCheerTotals = commentCheerTotals;
    }

    /**
     * One row per workout; either count may be null if the server omits it.
     */
    public static class TotalsOfWorkout implements Serializable {

        private Integer commentTotal;

        private Integer highFiveTotal;

        private String workoutGuid;

        public Integer getCommentTotal() {
            return this.commentTotal;
        }

        public Integer getHighFiveTotal() {
            return this.highFiveTotal;
        }

        public String getWorkoutGuid() {
            return this.workoutGuid;
        }

        public void setCommentTotal(final Integer commentTotal) {
            this.commentTotal = commentTotal;
        }

        public void setHighFiveTotal(final Integer highFiveTotal) {
            this.highFiveTotal = highFiveTotal;
        }

        public void setWorkoutGuid(final String workoutGuid) {
            this.workoutGuid = workoutGuid;
        }
    }

    /**
     * numResults is read as sent and is never checked against the size of the list.
     */
    public static class CommentCheerTotals implements Serializable {

        private Integer numResults;

        /**
         * Filled from the JSON array "totals"; null if the key is absent.
         */
        @JsonProperty("totals")
        private List<TotalsOfWorkout> totalsOfWorkoutList;

        public Integer getNumResults() {
            return this.numResults;
        }

        public List<TotalsOfWorkout> getTotalsOfWorkoutList() {
            return this.totalsOfWorkoutList;
        }

        public void setNumResults(final Integer numResults) {
            this.numResults = numResults;
        }

        public void setTotalsOfWorkoutList(final List<TotalsOfWorkout>
                totalsOfWorkoutList) {
            this.totalsOfWorkoutList = totalsOfWorkoutList;
        }
    }
}
