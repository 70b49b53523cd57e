/*
 * Wraps a UserSummary in an event and sends it on the shared bus. Only the static post method can
 * create one.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.feed.UserSummary;

public class UserSummaryEvent {
    private UserSummary userSummary;

    private UserSummaryEvent(UserSummary userSummary, long userId) {
        this.userSummary = userSummary;
    }

    public static void post(UserSummary userSummary, long userId) {
        EventBusHolder.getBus().post(new UserSummaryEvent(userSummary, userId));
    }
}
