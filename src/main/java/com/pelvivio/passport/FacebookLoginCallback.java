/*
 * Receives the Facebook token result for one ActivePassportApi login and turns it into listener
 * events posted on the API's handler. Outside debug mode the session is posted through
 * FbSessionPoster. In debug mode a profile request is sent instead, whose only callbacks are the
 * error bridges, so success then yields no session event from here. Either way the API's Facebook
 * helper is cleared.
 */
package com.pelvivio.passport;

import android.content.Context;
import android.util.Log;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.network.MobileUserRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.UserRequest;
import com.android.volley.VolleyError;

class FacebookLoginCallback implements TokenRequest.TokenListener {

    final ActivePassportApi api;
    final Context context;
    final ActivePassportApi.AuthResultListener listener;
    final PassportEvent.Type type;

    FacebookLoginCallback(ActivePassportApi api, Context context, ActivePassportApi.AuthResultListener listener, PassportEvent.Type type) {
        this.api = api;
        this.context = context;
        this.listener = listener;
        this.type = type;
    }

    @Override
    public void onTokenReceived(PassportSession passportSession) {
        if (ActivePassport.isDebugMode()) {
            // With no app name the mobile-user request is used; otherwise a UserRequest carries
            // the API version and app name.
            if (ActivePassport.getAppName() == null) {
                ActivePassport.getRequestQueue().add(new MobileUserRequest(passportSession, new FbSessionErrorBridge(this)));
            } else {
                UserRequest.Params params = new UserRequest.Params();
                params.setApiVersion(ActivePassport.getApiVersion());
                params.setAppName(ActivePassport.getAppName());
                ActivePassport.getRequestQueue().add(new UserRequest(params, passportSession, new FbProfileErrorBridge(this)));
            }
        } else {
            api.handler.post(new FbSessionPoster(this, passportSession));
        }
        // Clearing the helper makes later onActivityResult calls on the API do nothing for this
        // login.
        api.facebookLoginHelper = null;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.e(ActivePassportApi.TAG, "SignInByFacebookError", volleyError);
        api.handler.post(new FbErrorPoster(this,volleyError));
        api.facebookLoginHelper = null;
    }
}
