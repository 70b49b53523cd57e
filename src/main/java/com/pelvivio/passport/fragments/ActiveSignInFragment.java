/*
 * Runs the email/password sign-in screen, with layout and view ids taken from fragment arguments
 * and optional buttons wired to the base-class actions. Pressing Done in the password field or
 * tapping sign-in runs actionSubmit, which depends on validateInput. onResume auto-submits when
 * email_value and password_value were put in the arguments, for example by
 * ActiveJoinFragment.autoSignIn. actionJoin and actionForgotPassword return to a matching fragment
 * already on the back stack, or else build one and show it under its tag.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.ActivePassport;

import util.EmailValidator;

public class ActiveSignInFragment extends AbsSignInFragment {

    private static final String logTag = ActiveSignInFragment.class.getSimpleName();

    /**
     * Attached to the password field. Done hides the keyboard and submits. Returning false for
     * other actions leaves them to the default IME handling.
     */
    protected TextView.OnEditorActionListener editorActionListener =
        new TextView.OnEditorActionListener() {
            @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideKeyboard(v);
                        actionSubmit();
                        handled = true;
                    }
                    return handled;
                }
        };

    /**
     * Creates a new instance with the given arguments.
     * @param arguments The {@link Arguments} to use to populate fragment arguments.
     * @return The new {@link ActiveSignInFragment} instance.
     */
    public static ActiveSignInFragment newInstance(Arguments arguments) {
        ActiveSignInFragment fragment = new ActiveSignInFragment();
        // An empty Bundle is set when arguments are null, so getArguments is non-null for
        // instances made here.
        if (arguments != null) {
            fragment.setArguments(arguments.get());
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    /**
     * Creates a new instance with default arguments.
     * @return The new {@link ActiveSignInFragment} instance.
     */
    public static ActiveSignInFragment newDefaultInstance() {
        // Every id then falls back to its class default.
        return newInstance(null);
    }

    @Override
        public String getTitle() {
            return TAG;
        }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int layoutId = getIntArgument("bundle_layout_id", defaultLayoutId);

            int emailEditTextResId = getIntArgument("email_edit_text_res_id", defaultEmailEditTextId);
            int pwdEditTextResId = getIntArgument("pwd_edit_text_res_id", defaultPasswordEditTextId);

            int signInButtonResId = getIntArgument("sign_in_button_res_id", defaultSignInButtonId);
            int signInFacebookButtonResId = getIntArgument("facebook_sign_in_button_res_id", defaultFacebookButtonId);
            int joinButtonResId = getIntArgument("join_button_res_id", defaultJoinButtonId);
            int forgotPwdButtonResId = getIntArgument("forgot_pwd_button_res_id", defaultForgotPasswordButtonId);
            // The privacy button has no default id. -1 marks it absent, and the guard below skips
            // the lookup unless a positive id was passed.
            int privacyPolicy = getIntArgument("privacy_policy_id", -1);

            View view = inflater.inflate(layoutId, container, false);

            // passwordEditText is used right away with no null check, so the layout must contain
            // the password view.
            emailEditText = (EditText) (findView(view,emailEditTextResId));
            passwordEditText = (EditText) (findView(view,pwdEditTextResId));
            passwordEditText.setOnEditorActionListener(editorActionListener);

            View signinButton = findView(view, signInButtonResId);
            if (signinButton != null) {
                signinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveSignInFragment.this.actionSubmit();
                        }
                });
            }

            View signInFacebookButton = findView(view, signInFacebookButtonResId);
            if (signInFacebookButton != null) {
                signInFacebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveSignInFragment.this.actionFacebookSignIn();
                        }
                });
            }

            View forgotPwdButton = findView(view, forgotPwdButtonResId);
            if (forgotPwdButton != null) {
                forgotPwdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveSignInFragment.this.actionForgotPassword();
                        }
                });
            }

            View joinButton = findView(view, joinButtonResId);
            if (joinButton != null) {
                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveSignInFragment.this.actionJoin();
                        }
                });
            }

            if(privacyPolicy > 0) {
                View privacyButton = findView(view, privacyPolicy);
                if (privacyButton != null) {
                    privacyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                            public void onClick(View v) {
                                ActiveSignInFragment.this.actionPrivacyPolicy();
                            }
                    });
                }
            }

            return view;
        }

    @Override
        public void onResume() {
            super.onResume();
            // The credentials come from the arguments, which ActiveJoinFragment.autoSignIn may
            // have filled in before navigating here.
            final String email = getStringArgument("email_value");
            final String password = getStringArgument("password_value");
            Log.d(logTag, logTag + " onResume check auto login: " + email);
            // Both values are required. Otherwise nothing is filled in and the user signs in by
            // hand.
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                // Posting through handler runs the fill-and-submit later rather than inside
                // onResume.
                handler.post(new Runnable() {
                        @Override
                            public void run() {
                                emailEditText.setText( email );
                                passwordEditText.setText( password );

                                actionSubmit();
                            }
                    });
            }
        }

    @Override
        protected boolean validateInput() {
            boolean valid = true;
            boolean hasError = false;
            StringBuilder stringBuilder = new StringBuilder();

            String email = emailEditText.getText().toString();
            String pwd = passwordEditText.getText().toString();

            //check missing email,password
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
                hasError = true;
                stringBuilder.append("\n"+getResources().getString(com.pelvivio.passport.R.string.dialog_missing_username_password));
            } else {//check format of email
                if (!EmailValidator.isValid(email)) {
                    hasError = true;
                    stringBuilder.append("\nEmail " + getResources().getString(com.pelvivio.passport.R.string.dialog_novalid_txt));
                }
            }
            //display error if any
            if (hasError) {
                showErrorDialog(getContext(), stringBuilder.toString());
            }
            // valid never changes, so this returns true only when no message was added.
            return hasError ? false : valid;
        }

    @Override
        protected void actionForgotPassword() {
            Log.d(logTag, logTag + " actionForgotPassword");

            // Navigate back to the forgot password fragment if it is already on the back stack.
            AbsForgotPwdFragment forgotPwdFragment =
                (AbsForgotPwdFragment)getFragmentManager().findFragmentByTag(AbsForgotPwdFragment.TAG);
            // An existing forgot-password fragment is brought back, not stacked again.
            if (forgotPwdFragment != null) {
                backToFragment(forgotPwdFragment);
            } else {
                // A null parcelable gives newInstance null, and then no arguments Bundle is set on
                // the forgot-password fragment.
                ActiveForgotPwdFragment fragment =
                    ActiveForgotPwdFragment.newInstance((AbsForgotPwdFragment.Arguments)getParcelableArgument("forgot_pwd_fragment_arguments"));
                showFragment(fragment, AbsForgotPwdFragment.TAG);
            }
        }

    @Override
        protected void actionJoin() {
            Log.d(logTag, logTag + " actionJoin");
            // resetState runs before navigating, whichever branch is taken.
            resetState();

            // Navigate back to the join fragment if it is already on the back stack.
            ActiveJoinFragment joinFragment =
                (ActiveJoinFragment)getFragmentManager().findFragmentByTag(ActiveJoinFragment.TAG);
            if (joinFragment != null) {
                backToFragment(joinFragment);
            } else {
                // Pass along the sign-up fragment arguments from when we were first created.
                AbsJoinFragment.Arguments signUpFragmentArguments = (AbsJoinFragment.Arguments)
                    getParcelableArgument("sign_up_fragment_arguments");

                // Pass along the forgot password fragment arguments from when we were first created.
                AbsForgotPwdFragment.Arguments forgotPwdFragmentArguments = (AbsForgotPwdFragment.Arguments)
                    getParcelableArgument("forgot_pwd_fragment_arguments");

                // Pass along the sign-in fragment arguments, from when we were first created.
                AbsSignInFragment.Arguments signInFragmentArguments = (AbsSignInFragment.Arguments)
                    getParcelableArgument("sign_in_fragment_arguments");

                // Generate new sign-up fragment arguments, taking into account the previously handled arguments.
                AbsJoinFragment.Arguments generatedJoinFragmentArguments = new ActivePassport.FragmentArgumentsResolver(
                    signInFragmentArguments, signUpFragmentArguments, forgotPwdFragmentArguments).getJoinArguments();

                // Continue to handle the result sign-up fragment arguments.
                ActiveJoinFragment fragment;
                // Same choice as ActiveJoinFragment.autoSignIn: a null resolver result uses the
                // no-argument hook and then the default instance; otherwise the argument hook and
                // then newInstance. The hooks below return null, so the ActiveJoinFragment
                // factories are used.
                if (generatedJoinFragmentArguments == null) {
                    fragment = createJoinFragment();
                    if (fragment == null) {
                        fragment = ActiveJoinFragment.newDefaultInstance();
                    }
                } else {
                    fragment = createJoinFragmentFrom(generatedJoinFragmentArguments);
                    if (fragment == null) {
                        fragment = ActiveJoinFragment.newInstance(generatedJoinFragmentArguments);
                    }
                }
                showFragment(fragment, ActiveJoinFragment.TAG);
            }
        }

    @Override
        protected ActiveJoinFragment createJoinFragmentFrom(AbsJoinFragment.Arguments arguments) {
            // Null here sends actionJoin to ActiveJoinFragment.newInstance.
            return null;
        }

    @Override
        protected ActiveJoinFragment createJoinFragment() {
            // Null here sends actionJoin to ActiveJoinFragment.newDefaultInstance.
            return null;
        }
}
