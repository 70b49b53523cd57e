/*
 * Logs in with a username and password in two steps: an AuthCodeRequest returns a session with an
 * auth code, then a TokenRequest exchanges that code for a token. One constructor reports the
 * token to a TokenListener. The other goes on to fetch the user profile and reports it to a
 * UserCallback. The listener drops auth-code results that arrive after cancel().
 */
package flow;

import android.content.Context;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.AuthCodeRequest;
import com.pelvivio.passport.network.MobileUserRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.UserRequest;
import com.android.volley.VolleyError;

import app.auth.request.LoginRequestBuilder;
import app.auth.request.RequestParams;
import app.auth.request.TokenExchangeRequestBuilder;

public class LoginFlow extends PassportFlow {

    /**
     * Each constructor sets exactly one of these two callbacks. The listener below chooses its
     * path by which one is non-null.
     */
    private TokenRequest.TokenListener sessionCallback;
    private UserRequest.UserCallback userCallback;

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructors pass it to AuthCodeRequest.
     */
    private AuthCodeRequest.AuthCodeCallback sessionListener = new AuthCodeRequest.AuthCodeCallback() {

        @Override
        public void onSessionReceived(PassportSession response) {
            if (!cancelled) {
                TokenExchangeRequestBuilder params = TokenExchangeRequestBuilder.create()
                        .setCode(response.getAuthCode());

                RequestParams params1 = params.build();

                if (sessionCallback != null) {
                    ActivePassport.getRequestQueue().add(new TokenRequest(response, params1, sessionCallback));
                } else if (userCallback != null) {
                    ActivePassport.getRequestQueue().add(new TokenRequest(response, params1, new TokenRequest.TokenListener() {
                        @Override
                        public void onTokenReceived(PassportSession session) {
                            // Without an app name, the mobile user request is used. Otherwise the
                            // user request carries the configured API version and app name.
                            if (ActivePassport.getAppName() == null) {
                                ActivePassport.getRequestQueue().add(new MobileUserRequest(session, userCallback));
                            } else {
                                com.pelvivio.passport.network.UserRequest.Params params = new com.pelvivio.passport.network.UserRequest.Params();
                                params.setApiVersion(ActivePassport.getApiVersion());
                                params.setAppName(ActivePassport.getAppName());

                                ActivePassport.getRequestQueue().add(new com.pelvivio.passport.network.UserRequest(params, session, userCallback));
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Token errors on the user path go to the user callback, so the caller
                            // has one error channel.
                            userCallback.onErrorResponse(error);
                        }
                    }));
                }

            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (!cancelled) {
                if (sessionCallback != null) {
                    sessionCallback.onErrorResponse(error);
                } else {
                    // This branch is reached on the user path, where the constructor set
                    // userCallback.
                    userCallback.onErrorResponse(error);
                }
            }
        }
    };

    public LoginFlow(Context context, TokenRequest.TokenListener callback, String username, String password) {
        super(context);
        this.sessionCallback = callback;
        this.userCallback = null;

        LoginRequestBuilder builder = LoginRequestBuilder.create();
        LoginRequestBuilder loginRequestBuilder = builder
                .setUsername(username)
                .setPassword(password)
                .setRemember("true");

        RequestParams params = loginRequestBuilder.build();

        // Stored in the inherited field so that cancel() can stop it. The token and user requests
        // queued later from the listener are not stored there.
        request = new AuthCodeRequest(params, sessionListener);
        ActivePassport.getRequestQueue().add(request);
    }

    public LoginFlow(Context context, UserRequest.UserCallback callback, String username, String password) {
        super(context);
        this.userCallback = callback;
        this.sessionCallback = null;

        LoginRequestBuilder builder = LoginRequestBuilder.create();
        LoginRequestBuilder loginRequestBuilder = builder
                .setUsername(username)
                .setPassword(password)
                .setRemember("true");

        RequestParams params = loginRequestBuilder.build();

        request = new AuthCodeRequest(params, sessionListener);
        ActivePassport.getRequestQueue().add(request);
    }

}
