/*
 * Reply holding one count, exposed both through getTotal and as the generic entity of BaseResults.
 */
package com.pelvivio.runner.dataset.retrofit.response.badge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelvivio.runner.dataset.retrofit.response.BaseResults;

/**
 * The user's running total of one counted event action (views, registrations or shares) after
 * the count, under the JSON key total.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CountTotalResults extends BaseResults<Integer> {

    /**
     * Boxed, so callers of getTotal or getEntity must handle null before unboxing into an int.
     */
    private Integer total;

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    /**
     * Null when total was absent.
     */
    @Override
    public Integer getEntity() {
        return total;
    }
}
