/*
 * Runs on the API's handler and reports a mobile-user request error to the Facebook login's
 * listener with that login's event type.
 */
package com.pelvivio.passport;

import com.android.volley.VolleyError;

class FbSessionErrorPoster implements Runnable {
    final FbSessionErrorBridge bridge;
    final VolleyError error;

    FbSessionErrorPoster(FbSessionErrorBridge bridge, VolleyError volleyError) {
        this.bridge = bridge;
        this.error = volleyError;
    }

    @Override
    public void run() {
        bridge.callback.listener.onEvent(bridge.callback.type, error);
    }
}
