/*
 * Runs sign-in, sign-up, password reset and Facebook login, and delivers each outcome to the
 * caller by posting a Runnable on the handler passed to the constructor. Each call stores its
 * in-flight flow or request in a field, and the result callback clears that field right after
 * posting, so cancelAll only reaches work that has not yet reported. Every public starter throws
 * when the handler is null, so construction with null fails only at the first call. Facebook
 * results go through FacebookLoginCallback, and the host must forward activity results through
 * onActivityResult while that login is open.
 */
package com.pelvivio.passport;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import flow.FacebookLoginFlow;
import flow.LoginFlow;
import flow.SignUpFlow;

import app.auth.request.PasswordResetRequestBuilder;
import app.auth.request.RequestParams;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.fragments.AbsSignInFragment;
import com.pelvivio.passport.network.ForgotPasswordRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.UserRequest;
import com.android.volley.VolleyError;

/**
 * Passport sign in, sign up and password reset calls whose results are posted on the given handler.
 */
public class ActivePassportApi {
    /**
     * At most one reference per kind is kept; starting a second sign-in before the first reports
     * replaces the reference, so cancelAll then cancels only the newer one.
     */
    private LoginFlow signInRequest;
    private ForgotPasswordRequest forgotPasswordRequest;
    private SignUpFlow signUpRequest;

    /**
     * Package-private so FacebookLoginCallback can post on the handler and clear the helper once
     * Facebook answers.
     */
    FacebookLoginFlow facebookLoginHelper;
    Handler handler;

    public ActivePassportApi(Handler handler) {
        this.handler = handler;
    }

    /**
     * Performs user sign in; only errors are reported to the listener.
     *
     * @param listener result callback
     */
    public void signInSilently(final Context context, final String username, final String password, final AuthResultListener listener) {
        // Checked before any flow is created, so nothing is started when the handler is missing.
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }
        // Only an error callback is given, so a successful sign-in produces no event here; errors
        // arrive as SignIn events through the error overload of onEvent.
        signInRequest = new LoginFlow(context, new UserRequest.UserCallback() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Posting moves the listener call onto the handler's thread; the field is cleared
                // at once on the callback's thread, before the Runnable runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(PassportEvent.Type.SignIn, error);
                    }
                });
                signInRequest = null;
            }
        }, username, password);
    }

    /**
     * Performs sign in with the given credentials.
     *
     * @param eventCallback result callback.
     */
    public void signIn(Context context, String username, String password, final AuthResultListener eventCallback) {
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }
        // Both outcomes are reported with type SignIn; the listener tells them apart by which
        // onEvent overload is called, session or error.
        signInRequest = new LoginFlow(context, new TokenRequest.TokenListener() {
            @Override
            public void onTokenReceived(final PassportSession passportSession) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventCallback.onEvent(PassportEvent.Type.SignIn, passportSession);
                    }
                });
                signInRequest = null;
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventCallback.onEvent(PassportEvent.Type.SignIn, error);
                    }
                });
                signInRequest = null;
            }
        }, username, password);
    }

    /**
     * Response callback for password reset procedure
     */
    public interface PasswordResetCallback {
        void onComplete();

        void onError(VolleyError error);
    }

    /**
     * Requests a password reset for the given email.
     *
     * @param email            user's email
     * @param callback         result callback
     */
    public void forgotPassword(final String email, final PasswordResetCallback callback) {
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }
        // The builder carries only the email; the params it builds are handed to
        // ForgotPasswordRequest.
        PasswordResetRequestBuilder resetRequestBuilder = PasswordResetRequestBuilder.create();
        resetRequestBuilder.setEmail(email);
        RequestParams params = resetRequestBuilder.build();
        forgotPasswordRequest = new ForgotPasswordRequest(params, new ForgotPasswordRequest.ForgotPasswordCallback() {
            @Override
            public void onPasswordResetRequested() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                    }
                });
                forgotPasswordRequest = null;
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
                forgotPasswordRequest = null;
            }
        });
        // Unlike the flows, this request is added to the shared queue here, so an ActivePassport
        // must have been constructed or getRequestQueue returns null.
        ActivePassport.getRequestQueue().add(forgotPasswordRequest);
    }

    /**
     * Response callback for results of procedures that return a {@link PassportSession}
     */
    public interface SessionCallback {
        void onSuccess(PassportSession passportSession);

        void onError(VolleyError error);
    }

    /**
     * Performs user sign up with specified parameters.
     *
     * @param callback          result callback
     */
    public void signUp(String firstName,
                       String lastName,
                       String email,
                       String pwd,
                       String dateOfBirthSec,
                       final SessionCallback callback) {
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }
        // The flow gets no context, unlike the sign-in flows; the date of birth is passed on as
        // the given string.
        signUpRequest = new SignUpFlow(null, new TokenRequest.TokenListener() {
            @Override
            public void onTokenReceived(final PassportSession session) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(session);
                    }
                });
                signUpRequest = null;
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
                signUpRequest = null;
            }
        }, firstName, lastName, email, pwd, dateOfBirthSec);
    }

    /**
     * Returns listener for Facebook Sign In / Sign Up result
     *
     * @param listener result callback
     * @param type   event type reported to the listener
     * @return listener for Facebook result
     */
    private TokenRequest.TokenListener createFacebookCallback(final Context context, AuthResultListener listener, PassportEvent.Type type) {
        // The type chosen by facebookLogin travels with the callback, so every later event from
        // this login carries it.
        return new FacebookLoginCallback(this, context, listener, type);
    }

    /**
     * Starts Facebook sign in or sign up, depending on the tag of the calling fragment.
     *
     * @param callingFragment calling fragment
     * @param listener        result callback
     * @param dialogCallback  callback for Facebook dialog events
     */
    public void facebookLogin(Fragment callingFragment, AuthResultListener listener, FacebookLoginFlow.DialogCallback dialogCallback) {
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }
        // Only the sign-in tag gives FbSignIn; any other tag, including the null tag of a fragment
        // added without one, gives FbSignUp.
        String tag = callingFragment.getTag();
        PassportEvent.Type eventType = AbsSignInFragment.SIGN_IN_TAG.equals(tag) ?
                PassportEvent.Type.FbSignIn :
                PassportEvent.Type.FbSignUp;
        facebookLoginHelper = new FacebookLoginFlow(callingFragment, createFacebookCallback(callingFragment.getContext(), listener, eventType));
        // The dialog callback is attached to the newly built flow; an earlier helper still in the
        // field is replaced without being cancelled.
        facebookLoginHelper.setCallback(dialogCallback);
    }

    /**
     * Passes an activity result to the ongoing Facebook login, if any.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after FacebookLoginCallback or cancelAll cleared the helper are
        // dropped.
        if (facebookLoginHelper != null) {
            facebookLoginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cancels all ongoing requests.
     */
    public void cancelAll() {
        // Each reference is cancelled and then nulled, so a second cancelAll does nothing;
        // requests that already reported have cleared their own fields.
        if (signInRequest != null) {
            signInRequest.cancel();
            signInRequest = null;
        }
        if (forgotPasswordRequest != null) {
            forgotPasswordRequest.cancel();
            forgotPasswordRequest = null;
        }
        if (signUpRequest != null) {
            signUpRequest.cancel();
            signUpRequest = null;
        }
        if (facebookLoginHelper != null) {
            facebookLoginHelper.cancel();
            facebookLoginHelper = null;
        }
    }

    /**
     * Success and failure share one method name; the argument type selects which overload runs.
     */
    public interface AuthResultListener {
        void onEvent(PassportEvent.Type eventType, PassportSession passportSession);

        void onEvent(PassportEvent.Type eventType, VolleyError e);
    }

    /**
     * Log tag used by FacebookLoginCallback when Facebook login fails.
     */
    static final String TAG = "a";
}
