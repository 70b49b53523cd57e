/*
 * Event object carrying the id of the user whose community state changed; since the constructor is
 * private, callers create and publish it in one step through post.
 */
package com.pelvivio.aps.runner.eventbus;

/**
 * Announces that the community state of a user changed, e.g. a push message raised the count of
 * unread community news.
 */
public class CommunityStateEvent {

    private final String userId;

    private CommunityStateEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "CommunityStateEvent{" +
               "userId='" + userId + '\'' +
               '}';
    }

    public static void post(String userId) {
        EventBusHolder.getBus().post(new CommunityStateEvent(userId));
    }
}
