/*
 * Runnable that hands the Facebook session to the listener on the API's handler, with the FbSignIn
 * or FbSignUp type chosen when the login started.
 */
package com.pelvivio.passport;

import com.pelvivio.passport.data.PassportSession;

class FbSessionPoster implements Runnable {
    final FacebookLoginCallback callback;
    final PassportSession session;

    FbSessionPoster(FacebookLoginCallback callback, PassportSession passportSession) {
        this.callback = callback;
        this.session = passportSession;
    }

    @Override
    public void run() {
        callback.listener.onEvent(callback.type, session);
    }
}
