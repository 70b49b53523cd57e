/*
 * Response holding one cheer count, 0 when the response carries no such field.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.rest.BaseResults;

public class CheerResults extends BaseResults {

    private int totalCheers;

    public int getTotalCheers() {
        return this.totalCheers;
    }

    public void setTotalCheers(final int totalCheers) {
        this.totalCheers = totalCheers;
    }
}
