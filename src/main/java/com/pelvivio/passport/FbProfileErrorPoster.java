/*
 * Runs on the API's handler and reports a profile-request error to the Facebook login's listener
 * with that login's event type.
 */
package com.pelvivio.passport;

import com.android.volley.VolleyError;

class FbProfileErrorPoster implements Runnable {
    final FbProfileErrorBridge bridge;
    final VolleyError error;

    FbProfileErrorPoster(FbProfileErrorBridge bridge, VolleyError volleyError) {
        this.bridge = bridge;
        this.error = volleyError;
    }

    @Override
    public void run() {
        bridge.callback.listener.onEvent(bridge.callback.type, error);
    }
}
