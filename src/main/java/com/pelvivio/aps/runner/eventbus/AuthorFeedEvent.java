/*
 * Carries a list of feed posts, a user id, an access flag and a request id to subscribers of the
 * shared bus. The constructor is private, so the static post method is the only way to create one,
 * and it hands the new event straight to the bus. Only the posts and the request id have getters;
 * the user id and the access flag show up only in toString.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.feed.Post;

import java.util.List;

public class AuthorFeedEvent {
    private List<Post> posts;
    private long userId;
    private boolean hasAccess;
    private String requestId;

    private AuthorFeedEvent(List<Post> posts, long userId, boolean hasAccess, String requestId) {
        this.posts = posts;
        this.userId = userId;
        this.hasAccess = hasAccess;
        this.requestId = requestId;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "AuthorFeedEvent{" +
               "mPost=" + posts +
               ", mUserId=" + userId +
               ", mHasAccess=" + hasAccess +
               ", mRequestId='" + requestId + '\'' +
               '}';
    }

    public static void post(List<Post> posts, long userId, boolean hasAccess, String requestId) {
        EventBusHolder.getBus().post(new AuthorFeedEvent(posts, userId, hasAccess, requestId));
    }
}
