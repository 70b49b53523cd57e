/*
 * Announces a login state change on the shared bus. On logout it also replaces the PassportSession
 * registered in TypeRegistry with a newly created one.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.passport.data.PassportSession;

import v1.TypeRegistry;

public class LoginStatusChangedEvent {

    private boolean loggedIn;

    private LoginStatusChangedEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    // Replaces the stored session with a fresh one after logout
    private static void clearSession() {
        TypeRegistry.put(PassportSession.class, PassportSession.create());
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public String toString() {
        return "LoginStatusChangedEvent{" +
               "mLoggedIn=" + loggedIn +
               '}';
    }

    public static void post(boolean isLoggedIn) {
        EventBusHolder.getBus().post(new LoginStatusChangedEvent(isLoggedIn));
        // This check runs after posting, so the event is already on the bus before the stored
        // session is replaced. Passing true leaves the session untouched.
        if (!isLoggedIn) {
            clearSession();
        }
    }
}
