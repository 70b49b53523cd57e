/*
 * Runnable posted on the API's handler that delivers a Facebook login error to the listener,
 * tagged with the callback's FbSignIn or FbSignUp type.
 */
package com.pelvivio.passport;

import com.android.volley.VolleyError;

class FbErrorPoster implements Runnable {
    final FacebookLoginCallback callback;
    final VolleyError error;

    FbErrorPoster(FacebookLoginCallback callback, VolleyError volleyError) {
        this.callback = callback;
        this.error = volleyError;
    }

    @Override
    public void run() {
        callback.listener.onEvent(callback.type, error);
    }
}
