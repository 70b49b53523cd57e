/*
 * Maps a feed response. The outer object holds a FeedResults, and FeedResults holds a count and a
 * list of Post read from the key "feedResults", so the JSON nests that key twice. At both levels,
 * equality and hashing go down to the list and so depend on Post.equals and Post.hashCode.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.Post;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class PostsResults extends BaseResults {

    /**
     * Read from the key "feedResults", which is the field's default name; the list inside reuses
     * the same key.
     */
    private FeedResults feedResults;

    @SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
    @Override
    public boolean equals(final Object o) {
        if ( this == o ) return true;
        if ( o == null || PostsResults.class != o.getClass() ) return false;

        final PostsResults that = (PostsResults) o;

        // Both null, or both set and equal; BaseResults fields are not compared.
        return !( feedResults != null ? !feedResults.equals(that.feedResults) :
                that.feedResults != null );
    }

    public FeedResults getFeedResults() {
        return this.feedResults;
    }

    @Override
    public int hashCode() {
        return this.feedResults != null ? this.feedResults.hashCode() : 0;
    }

    public void setFeedResults(final FeedResults feedResults) {
        this.feedResults = feedResults;
    }

    public static class FeedResults implements Serializable {

        private int numResults;

        /**
         * The JSON key differs from the field name "results".
         */
        @JsonProperty("feedResults")
        private List<Post> results;

        @SuppressWarnings({"SimplifiableIfStatement", "unchecked", "OverlyStrongTypeCast"})
        @Override
        public boolean equals(final Object o) {
            if ( this == o ) return true;
            if ( o == null || FeedResults.class != o.getClass() ) return false;

            final FeedResults that = (FeedResults) o;

            // The counts must match even when the lists are equal, since the count is never
            // derived from the list.
            if ( numResults != that.numResults ) return false;
            // List.equals compares element by element in order, so the same posts in a different
            // order are not equal.
            return !( results != null ? !results.equals(that.results) : that.results != null );
        }

        public int getNumResults() {
            return this.numResults;
        }

        public List<Post> getResults() {
            return this.results;
        }

        @Override
        public int hashCode() {
            // Example: numResults 2 with a null list gives 2*31+0 = 62.
            int result = this.numResults;
            result = 31 * result + ( this.results != null ? this.results.hashCode() : 0 );
            return result;
        }

        public void setNumResults(final int numResults) {
            this.numResults = numResults;
        }

        public void setResults(final List<Post> results) {
            this.results = results;
        }
    }
}
