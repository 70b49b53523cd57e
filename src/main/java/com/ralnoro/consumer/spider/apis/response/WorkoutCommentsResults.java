/*
 * Response body for a workout's comments: Jackson reads the getWorkoutComments object into a
 * nested holder whose comments array becomes a list of WorkoutComment.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.WorkoutComment;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class WorkoutCommentsResults extends BaseResults {

    @JsonProperty(value = "getWorkoutComments")
    private GetWorkoutComments workoutComments;

    public GetWorkoutComments getWorkoutComments() {
        return workoutComments;
    }

    public void setWorkoutComments(GetWorkoutComments workoutComments) {
        this.workoutComments = workoutComments;
    }

    /**
     * Must stay Serializable, since the outer result is serialized along with this field.
     */
    public static class GetWorkoutComments implements Serializable{

        /**
         * Stays null if the response has no comments property.
         */
        @JsonProperty(value = "comments")
        private List<WorkoutComment> workoutCommentList;

        public List<WorkoutComment> getWorkoutCommentList() {
            return workoutCommentList;
        }

        public void setWorkoutCommentList(List<WorkoutComment> workoutCommentList) {
            this.workoutCommentList = workoutCommentList;
        }
    }
}
