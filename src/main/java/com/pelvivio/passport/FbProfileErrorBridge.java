/*
 * Error callback of the debug-mode profile UserRequest; it reposts the error on the API's handler
 * through FbProfileErrorPoster instead of calling the listener directly.
 */
package com.pelvivio.passport;

import com.pelvivio.passport.network.UserRequest;
import com.android.volley.VolleyError;

class FbProfileErrorBridge implements UserRequest.UserCallback {
    final FacebookLoginCallback callback;

    FbProfileErrorBridge(FacebookLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        callback.api.handler.post(new FbProfileErrorPoster(this,volleyError));

    }
}
