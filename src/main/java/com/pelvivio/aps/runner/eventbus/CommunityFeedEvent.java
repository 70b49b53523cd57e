/*
 * Delivers a list of community feed posts with a request id to bus subscribers. Because the
 * constructor is private, the static post method is the only way to create one.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.feed.Post;

import java.util.List;

public class CommunityFeedEvent {
    private List<Post> posts;
    private String requestId;

    private CommunityFeedEvent(List<Post> posts, String requestId) {
        this.posts = posts;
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
        return "CommunityFeedEvent{" +
               "mPost=" + posts +
               ", mRequestId='" + requestId + '\'' +
               '}';
    }


    /**
     * The list is stored by reference, so later changes the caller makes to it are visible to
     * subscribers.
     */
    public static void post(List<Post> post, String requestId) {
        EventBusHolder.getBus().post(new CommunityFeedEvent(post, requestId));
    }
}
