/*
 * Wraps a CurrentUser and posts it on the shared bus. Subscribers read it back through getUser,
 * and a null user passes through unchanged.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.CurrentUser;

public class CurrentUserEvent {
    private CurrentUser user;

    private CurrentUserEvent(CurrentUser user) {
        this.user = user;
    }

    public CurrentUser getUser() {
        return user;
    }

    public static void post(CurrentUser user) {
        EventBusHolder.getBus().post(new CurrentUserEvent(user));
    }
}
