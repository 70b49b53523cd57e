/*
 * Provides the shared sign-in behaviour for email/password and Facebook sign-in screens.
 * Subclasses build the view and call signIn or signInWithFacebook. Those methods hand the request
 * to passportManager with this fragment as the AuthResultListener. Results return through the two
 * onEvent overloads, which post to the Handler created in onCreate; they re-enable controls,
 * dismiss progress, save the session or show an error, then dispatch a PassportEvent. onCreate
 * must therefore run before any result arrives. The nested Arguments builder writes view ids and
 * the linked arguments for the other passport screens into a Bundle, under keys that this fragment
 * and JoinFragment read back.
 */
package com.pelvivio.passport.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.ViewIds;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.ActivePassportApi.AuthResultListener;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.VolleyError;

import flow.FacebookLoginFlow.DialogCallback;

/**
 * Implements AuthResultListener so it can pass itself to passportManager as the receiver of
 * sign-in outcomes; subclasses supply resetPassword and the layout.
 */
public abstract class AbsSignInFragment extends AbsPassportFragment implements AuthResultListener {
    /**
     * Tag for logger
     */
    private static final String TAG = AbsSignInFragment.class.getSimpleName();

    /**
     * sign in fragment tag name
     */
    public static final String SIGN_IN_TAG = AbsSignInFragment.TAG;

    /**
     * default layout id for user to customize sign in layout
     */
    protected static final int signInLayoutId = R.layout.signin_layout;
    /**
     * default email edit text id
     */
    protected static final int emailEditTextId = ViewIds.email_edtxt;
    /**
     * default password edit text id
     */
    protected static final int passwordEditTextId = ViewIds.pwd_edtxt;
    /**
     * default sign in button id in sign-in view
     */
    protected static final int signInButtonId = ViewIds.signin_button;
    /**
     * default sign in with fb button id in sign-in view
     */
    protected static final int signInWithFbButtonId = ViewIds.facebook_signin_txtvw;
    /**
     * default join button id in sign-in view
     */
    protected static final int joinButtonId = ViewIds.join_txtview;
    /**
     * default forgot password button id in sign-in
     */
    protected static final int forgotPwdButtonId = ViewIds.fgtpwd_txtvw;

    /**
     * email edit text view
     */
    protected EditText emailEditText;
    /**
     * password edit text view
     */
    protected EditText passwordEditText;
    /**
     * android handler object
     */
    protected Handler handler;

    /**
     * callback to send signal for dialog to take action
     */
    private DialogCallback dialogCallback = new DialogCallback() {
        // Reached through dialogCallback, which is handed to the Facebook login call; it puts up
        // the same sign-in progress dialog that signIn uses, at the moment the flow signals rather
        // than when the button is tapped.
        @Override
        public void onFinished() {
            showProgress(getString(R.string.dialog_sign_in_dialog_title));
        }
    };

    /**
     * Clears the keyboard from both credential fields; signIn calls it before validation and
     * before any request is sent.
     */
    @Override
    protected void hideKeyboard() {
        hideKeyboardFor(emailEditText);
        hideKeyboardFor(passwordEditText);
    }

    /**
     * Forwards activity results to passportManager so flows it started from this fragment can
     * complete; when there is no manager, only the superclass sees the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (passportManager != null) {
            passportManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The Handler binds to the looper of the thread running onCreate, which for a fragment is the
     * main thread; both onEvent callbacks post through it, so no result may arrive before this
     * runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initial handler
        handler = new Handler();
    }

    /**
     * Used as the button action of the weak-password dialog in the failure callback; subclasses
     * decide where it leads.
     */
    protected abstract void resetPassword();

    /**
     * Unlike signIn, this neither validates the form nor disables controls; progress appears only
     * once dialogCallback fires, and results come back through this fragment's onEvent methods.
     */
    protected void signInWithFacebook() {
        // hiding keyboard
        hideKeyboardFor(emailEditText);
        hideKeyboardFor(passwordEditText);
        passportManager.facebookLogin(this, this, dialogCallback);
    }

    /**
     * Throws when either credential field is null, because the layout must provide both. Silent or
     * standard sign-in is chosen from the global ActivePassport flag on every call, not once per
     * fragment.
     */
    protected void signIn() {
        // First - should make sure we have an email edit text and password edit text to complete Sign In action
        if (emailEditText == null || passwordEditText == null) {
            throw new RuntimeException(
                    "Null email edit text or password edit text"
                            + " in your sign in layout.");
        }
        // Hiding keyboard
        hideKeyboard();

        // Step: Form validation
        final boolean validateResult = validateForm();
        // On a failed form no request is sent and controls were never disabled, so the else branch
        // only dismisses progress.
        if (validateResult) {
            String email = emailEditText.getText().toString();
            String pwd = passwordEditText.getText().toString();
            // Disabled before the request so a second tap cannot start another sign-in while one
            // is pending; the matching onEvent re-enables them.
            setControlsEnabled(false);
            showProgress(getString(R.string.dialog_sign_in_dialog_title));

            if (ActivePassport.isSilentSignInEnabled()) {
                // Silent login when it has been enabled
                passportManager.signInSilently(getContext(), email, pwd, this);
            } else {
                // Otherwise, we'll always go with standard login approach
                passportManager.signIn(getContext(), email, pwd, this);
            }
        } else {
            // Form validation fails, we won't go any further to call Sign In API
            dismissProgress();
        }
    }

    /**
     * Success callback. Everything is posted to handler, so it runs on the handler's thread
     * whichever thread delivers the result. saveSession runs before dispatchEvent, so the session
     * is written before listeners of the event are told.
     */
    @Override
    public void onEvent(PassportEvent.Type type, final PassportSession session) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                setControlsEnabled(true);
                dismissProgress();
                session.saveSession(getContext());
                dispatchEvent(PassportEvent.ofType(type, session, null));
            }
        });
    }

    /**
     * Failure callback. The error is logged at once on the calling thread, and the rest is posted
     * to handler. A cancelled Facebook sign-in or sign-up returns early, so nothing is shown and
     * no event is dispatched. In every other case the failure event is dispatched, whether or not
     * a message could be shown.
     */
    @Override
    public void onEvent(final PassportEvent.Type type, final VolleyError error) {
        // Logger
        Log.e(AbsSignInFragment.TAG,
                AbsSignInFragment.TAG + "onSignInFailed",
                error);

        handler.post(new Runnable() {

            @Override
            public void run() {
                setControlsEnabled(true);
                dismissProgress();

                // we should skip FbSignIn cancel case
                if ((PassportEvent.Type.FbSignIn == type || PassportEvent.Type.FbSignUp == type)
                        && null != error && error instanceof PassportError) {
                    if (((PassportError) error).getErrorCode().equals("cancel")) {
                        return;
                    }
                }

                // Skipped when the fragment has no context, because getString and the dialogs need
                // one; the dispatch below still runs.
                if (getContext() != null) {
                    // The PSW_NOT_QUALFIED code gets a dedicated dialog whose button calls
                    // resetPassword; every other error text comes from getErrorMessage and goes to
                    // showError.
                    if (error instanceof PassportError && ((PassportError) error)
                            .getErrorCode().equals("PSW_NOT_QUALFIED")) {
                        String title = getString(
                                R.string.passport_error_insufficient_pwd_strength_title);
                        String message = getString(
                                R.string.passport_error_insufficient_pwd_strength_message);
                        String buttonText = getString(R.string.dialog_button_reset_password);
                        // Show dialog to notify user password strength is not enough,
                        // and point user to the reset password flow.
                        showDialog(getContext(), title, message, buttonText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetPassword();
                                    }
                                });
                    } else {
                        String message = getErrorMessage(error);
                        showError(getContext(), message);
                    }
                }

                // Forward the sign in error event
                dispatchEvent(PassportEvent.ofType(type, null, error));
            }
        });
    }

    /**
     * Extends the superclass toggle with the sign-in button. Its id is read from the
     * sign_in_button_res_id key written by Arguments.get, with signInButtonId as the fallback.
     * Nothing changes before the view exists or when the layout has no such button.
     */
    @Override
    protected void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);
        if (getView() == null) {
            return;
        }

        int sign_in_button_res_id = getIntArgument("sign_in_button_res_id", signInButtonId);
        final View signInButton = getView().findViewById(sign_in_button_res_id);
        if (null != signInButton) {
            signInButton.setEnabled(enabled);
        }
    }

    /**
     * Fluent builder: each add method stores one value and returns this so calls can be chained,
     * and get turns the stored values into the fragment's Bundle. Ids that are never set keep
     * Java's default of 0 and are written as 0.
     */
    public static class Arguments extends AbsPassportFragment.Arguments {

        private int emailEditTextId;
        private int passwordEditTextId;
        private int signInButtonId;
        private int signInWithFbButtonId;
        private int joinButtonId;
        private int forgotPwdButtonId;
        private int privacyPolicyId;

        /**
         * Settings for the neighbouring passport screens, stored as Serializable bundle values so
         * another fragment can build them with the same customisation; JoinFragment.startSignIn
         * reads them back.
         */
        private AbsForgotPwdFragment.Arguments forgotPwdArguments;
        private AbsJoinFragment.Arguments joinArguments;
        private AbsSignInFragment.Arguments signInArguments;
        private AbsForgotPwdFragment.Arguments resetPwdArguments;

        public Arguments(int layoutId) {
            super(layoutId);
        }

        public Arguments addEmailEditText(int id) {
            this.emailEditTextId = id;
            return this;
        }

        public Arguments addForgotPwdArguments(
                AbsForgotPwdFragment.Arguments forgotPwdArguments) {
            this.forgotPwdArguments = forgotPwdArguments;
            return this;
        }

        public Arguments addForgotPwdButton(int id) {
            this.forgotPwdButtonId = id;
            return this;
        }

        public Arguments addJoinArguments(AbsJoinFragment.Arguments joinArguments) {
            this.joinArguments = joinArguments;
            return this;
        }

        public Arguments addJoinButton(int id) {
            this.joinButtonId = id;
            return this;
        }

        public Arguments addPasswordEditText(int id) {
            this.passwordEditTextId = id;
            return this;
        }

        public Arguments addPrivacyPolicy(int id) {
            this.privacyPolicyId = id;
            return this;
        }

        public Arguments addResetPwdArguments(
                AbsForgotPwdFragment.Arguments resetPwdArguments) {
            this.resetPwdArguments = resetPwdArguments;
            return this;
        }

        /**
         * Stores a sign-in Arguments under its own key, so a screen that navigates back to sign-in
         * can rebuild it from the bundle.
         */
        public Arguments addSelf(AbsSignInFragment.Arguments signInArguments) {
            this.signInArguments = signInArguments;
            return this;
        }

        public Arguments addSignInButton(int id) {
            this.signInButtonId = id;
            return this;
        }

        public Arguments addSignInWithFbButton(int id) {
            this.signInWithFbButtonId = id;
            return this;
        }

        /**
         * A layoutId of -1 selects the library's default sign-in layout, and any other value is
         * used as given. The keys must match their readers: sign_in_button_res_id is read by
         * setControlsEnabled, and the four keys ending in fragment_arguments are read by
         * JoinFragment.startSignIn.
         */
        @Override
        public Bundle get() {
            Bundle arguments = new Bundle();
            if (-1 == this.layoutId) {
                arguments.putInt("bundle_layout_id", signInLayoutId);
            } else {
                arguments.putInt("bundle_layout_id", this.layoutId);
            }
            arguments.putInt("email_edit_text_res_id", this.emailEditTextId);
            arguments.putInt("pwd_edit_text_res_id", this.passwordEditTextId);
            arguments.putInt("sign_in_button_res_id", this.signInButtonId);
            arguments.putInt("facebook_sign_in_button_res_id", this.signInWithFbButtonId);
            arguments.putInt("join_button_res_id", this.joinButtonId);
            arguments.putInt("forgot_pwd_button_res_id", this.forgotPwdButtonId);
            arguments.putInt("privacy_policy_id", this.privacyPolicyId);
            arguments.putSerializable("forgot_pwd_fragment_arguments", this.forgotPwdArguments);
            arguments.putSerializable("sign_up_fragment_arguments", this.joinArguments);
            arguments.putSerializable("sign_in_fragment_arguments", this.signInArguments);
            arguments.putSerializable("reset_pwd_fragment_arguments", this.resetPwdArguments);
            return arguments;
        }
    }

}
