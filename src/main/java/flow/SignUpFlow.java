/*
 * Registers an account, then signs in straight away with the same email and password, and
 * exchanges the returned auth code for a token delivered to the TokenListener. Each step queues
 * the next one from its callback, and every callback drops its result once cancel() has been
 * called.
 */
package flow;

import android.content.Context;
import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.AuthCodeRequest;
import com.pelvivio.passport.network.CreateAccountRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.VolleyError;

import app.auth.request.LoginRequestBuilder;
import app.auth.request.RegistrationRequestBuilder;
import app.auth.request.RequestParams;
import app.auth.request.TokenExchangeRequestBuilder;

/**
 * Creates an account, then logs in with it and requests a token.
 */
public class SignUpFlow extends PassportFlow {

    /**
     * Kept only so that the login after account creation can reuse them.
     */
    private String email;
    private String password;
    private TokenRequest.TokenListener callback;

    /**
     * Initialized before the constructor body runs, so it is ready when the constructor hands it
     * to CreateAccountRequest.
     */
    private CreateAccountRequest.CreateAccountCallback signUpListener = new CreateAccountRequest.CreateAccountCallback() {
        @Override
        public void onAccountCreated() {
            // This login request is not stored in the inherited request field. After cancel(), its
            // result is dropped only through the cancelled checks.
            if (!cancelled) {
                LoginRequestBuilder builder = LoginRequestBuilder.create();
                LoginRequestBuilder loginRequestBuilder = builder
                        .setUsername(email)
                        .setPassword(password)
                        .setRemember("true");

                RequestParams params = loginRequestBuilder.build();

                AuthCodeRequest authCodeRequest = new AuthCodeRequest(params, loginListener);
                ActivePassport.getRequestQueue().add(authCodeRequest);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The error is logged before the cancelled check, so it is logged even after cancel().
            Log.e("SignUpRequestGroup", "VolleyError", error);
            if (!cancelled) {
                callback.onErrorResponse(error);
            }
        }
    };

    private AuthCodeRequest.AuthCodeCallback loginListener = new AuthCodeRequest.AuthCodeCallback() {

        @Override
        public void onSessionReceived(PassportSession response) {
            if (!cancelled) {
                TokenExchangeRequestBuilder params = TokenExchangeRequestBuilder.create()
                        .setCode(response.getAuthCode());

                RequestParams params1 = params.build();

                ActivePassport.getRequestQueue().add(new TokenRequest(response, params1, callback));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("SignUpRequestGroup", "VolleyError", error);
            // Any login failure is replaced with an invalid-credential error, while sign-up
            // failures reach the callback unchanged.
            PassportError err = new PassportError("Login", R.string.passport_error_invalid_credential);
            if (!cancelled) {
                callback.onErrorResponse(err);
            }
        }
    };


    public SignUpFlow(Context context, TokenRequest.TokenListener callback, String firstname, String lastname, String email, String password, String dateOfBirth) {
        super(context);

        this.callback = callback;
        this.email = email;
        this.password = password;

        // The same password is sent as both the password and its repeat.
        RegistrationRequestBuilder builder = RegistrationRequestBuilder.create();
        RegistrationRequestBuilder requestBuilder = builder
                .setFirstname(firstname)
                .setLastname(lastname)
                .setEmail(email)
                .setPassword(password)
                .setPasswordRepeat(password)
                .setDob(dateOfBirth);

        RequestParams params = requestBuilder.build();

        // Only the account creation request goes into the inherited field that cancel() stops.
        request = new CreateAccountRequest(params, signUpListener);
        ActivePassport.getRequestQueue().add(request);
    }
}
