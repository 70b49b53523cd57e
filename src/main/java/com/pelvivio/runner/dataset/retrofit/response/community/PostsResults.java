/*
 * Payload for a feed of posts nested two levels deep: the outer feedResults field holds a
 * FeedResults, which holds a count and the post list. getEntity walks that nesting. Both classes
 * compare and hash by content so that equal payloads hash alike.
 */
package com.pelvivio.runner.dataset.retrofit.response.community;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.Post;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class PostsResults extends BaseResults<List<Post>> {

    private FeedResults feedResults;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostsResults that = (PostsResults) o;

        if (feedResults != null ? !feedResults.equals(that.feedResults) : that.feedResults != null) return false;

        return true;
    }

    public FeedResults getFeedResults() {
        return feedResults;
    }

    @Override
    public int hashCode() {
        return feedResults != null ? feedResults.hashCode() : 0;
    }

    public void setFeedResults(FeedResults feedResults) {
        this.feedResults = feedResults;
    }

    @Override
    public List<Post> getEntity() {
        // Returns null, not an empty list, when the outer object is absent, and otherwise returns
        // the inner list as decoded, which may itself be null.
        return feedResults != null ? feedResults.getResults() : null;
    }

    public static class FeedResults implements Serializable {

        /**
         * Count decoded next to the list; nothing here checks it against the list size.
         */
        private int numResults;

        /**
         * Read from the JSON key feedResults, so the expected shape repeats that name, as in
         * {"feedResults": {"numResults": 2, "feedResults": [...]}}.
         */
        @JsonProperty("feedResults")
        private List<Post> results;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FeedResults that = (FeedResults) o;

            if (numResults != that.numResults) return false;
            if (results != null ? !results.equals(that.results) : that.results != null) return false;

            return true;
        }

        public int getNumResults() {
            return numResults;
        }

        public List<Post> getResults() {
            return results;
        }

        @Override
        public int hashCode() {
            // Combines the fields with a multiplier of 31, so numResults 2 with a null list gives
            // 31 * 2 + 0 = 62.
            int result = numResults;
            result = 31 * result + (results != null ? results.hashCode() : 0);
            return result;
        }

        public void setNumResults(int numResults) {
            this.numResults = numResults;
        }

        public void setResults(List<Post> results) {
            this.results = results;
        }
    }

}
