/*
 * Immutable sign-in event published on the shared bus through post; subscribers read isLoggedIn to
 * tell a sign-out, where it is false, from a sign-in or a data update.
 */
package com.pelvivio.aps.runner.eventbus;

/**
 * Announces that the signed-in user or the user's data changed; loggedIn tells whether a user is
 * signed in afterwards.
 */
public class UserChangedEvent {

    private final boolean loggedIn;

    private UserChangedEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public String toString() {
        return "UserChangedEvent{" +
               "loggedIn=" + loggedIn +
               '}';
    }

    public static void post(boolean loggedIn) {
        EventBusHolder.getBus().post(new UserChangedEvent(loggedIn));
    }
}
