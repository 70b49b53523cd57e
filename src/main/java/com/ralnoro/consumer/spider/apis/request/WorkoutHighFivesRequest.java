/*
 * Request body for reading high fives a page at a time, naming the workout by GUID.
 */
package com.ralnoro.consumer.spider.apis.request;

/**
 * One page of the high fives on a workout, addressed by the workout's GUID.
 */
public class WorkoutHighFivesRequest extends FitnessRequest {

    private String guid;
    /**
     * A primitive int, so an unset page is sent as 0, the same default as in
     * WorkoutCommentsRequest.
     */
    private int page;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
