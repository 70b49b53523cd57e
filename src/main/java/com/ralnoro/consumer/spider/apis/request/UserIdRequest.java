/*
 * Carries a single numeric user id on top of the shared request fields, and compares and hashes by
 * that id plus whatever the parent class compares.
 */
package com.ralnoro.consumer.spider.apis.request;

import com.fasterxml.jackson.annotation.JsonInclude;

public class UserIdRequest extends FitnessRequest {

    /**
     * The field is a primitive, so it is never null and reads 0 until setUserId is called.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private long userId;

    @SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
    @Override
    public boolean equals(final Object o) {
        if ( this == o ) return true;
        if ( o == null || UserIdRequest.class != o.getClass() ) return false;
        // Parent fields must also match, so two requests with equal ids can still differ.
        if ( !super.equals(o) ) return false;

        final UserIdRequest that = (UserIdRequest) o;
        if ( userId != that.userId ) return false;

        return true;
    }

    public long getUserId() {
        return this.userId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, e.g. id 1L<<32 gives
        // 1.
        result = 31 * result + (int) ( userId ^ (userId >>> 32) );
        return result;
    }

    public void setUserId(final long userId) {
        this.userId = userId;
    }
}
