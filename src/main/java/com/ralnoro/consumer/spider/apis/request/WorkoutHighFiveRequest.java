/*
 * Request body holding only the GUID of the workout being high-fived.
 */
package com.ralnoro.consumer.spider.apis.request;

/**
 * High five on a workout, addressed by the workout's GUID.
 */
public class WorkoutHighFiveRequest extends FitnessRequest {

    private String guid;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
