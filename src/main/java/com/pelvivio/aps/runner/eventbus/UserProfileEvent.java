/*
 * Wraps a UserProfile in an event and posts it on the shared bus through the static post method.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.UserProfile;

public class UserProfileEvent {
    private UserProfile profile;

    private UserProfileEvent(UserProfile profile) {
        this.profile = profile;
    }

    public static void post(UserProfile profile) {
        EventBusHolder.getBus().post(new UserProfileEvent(profile));
    }
}
