/*
 * Error callback of the debug-mode MobileUserRequest; it posts the error on the API's handler
 * through FbSessionErrorPoster so the listener runs there.
 */
package com.pelvivio.passport;

import com.pelvivio.passport.network.UserRequest;
import com.android.volley.VolleyError;

class FbSessionErrorBridge implements UserRequest.UserCallback {
    final FacebookLoginCallback callback;

    FbSessionErrorBridge(FacebookLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        callback.api.handler.post(new FbSessionErrorPoster(this, volleyError));
    }
}
