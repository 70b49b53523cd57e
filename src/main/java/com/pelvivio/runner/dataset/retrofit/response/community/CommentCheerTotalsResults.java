/*
 * Holds the comment cheer totals object decoded from the reply and returns it unchanged as the
 * entity.
 */
package com.pelvivio.runner.dataset.retrofit.response.community;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.CommentCheerTotals;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CommentCheerTotalsResults extends BaseResults<CommentCheerTotals> {

    /**
     * Jackson fills this field from the JSON key getCommentHighFiveTotals rather than from the
     * field name, so a reply that uses another key leaves it null.
     */
    @JsonProperty("getCommentHighFiveTotals")
    private CommentCheerTotals commentCheerTotals;

    public CommentCheerTotals getCommentCheerTotals() {
        return commentCheerTotals;
    }

    public void setCommentCheerTotals(CommentCheerTotals commentCheerTotals) {
        this.commentCheerTotals = commentCheerTotals;
    }

    @Override
    public CommentCheerTotals getEntity() {
        return commentCheerTotals;
    }
}
