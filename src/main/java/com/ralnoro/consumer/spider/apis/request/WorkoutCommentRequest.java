/*
 * Request body for posting one comment: the target workout's GUID and the comment text, both sent
 * unchanged.
 */
package com.ralnoro.consumer.spider.apis.request;

/**
 * Comment on a workout, addressed by the workout's GUID.
 */
public class WorkoutCommentRequest extends FitnessRequest {

    private String guid;
    private String message;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
