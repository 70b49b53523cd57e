/*
 * Builds the account sign-up screen from argument-driven layout and view ids and wires its
 * optional buttons to the base-class actions. validateInput checks every field, collects all
 * failures into one message and shows it in a single dialog. autoSignIn moves to the sign-in
 * screen. It either returns to a sign-in fragment already on the back stack or builds a new one
 * from the sign-up, forgot-password and sign-in arguments passed in at creation. When both
 * username and password are given, it puts them in that fragment's arguments as email_value and
 * password_value, where ActiveSignInFragment.onResume reads them and submits.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvivio.passport.ActivePassport;

import util.EmailValidator;

import java.util.Calendar;

public class ActiveJoinFragment extends AbsJoinFragment {

    private static final String logTag = ActiveJoinFragment.class.getSimpleName();

    /**
     * Creates a new instance with the given arguments.
     * @param arguments The {@link Arguments} to use to populate fragment arguments.
     * @return The new {@link com.pelvivio.passport.fragments.ActiveJoinFragment} instance.
     */
    public static ActiveJoinFragment newInstance(Arguments arguments) {
        ActiveJoinFragment fragment = new ActiveJoinFragment();
        // An empty Bundle is set when arguments are null, so getArguments on this fragment never
        // returns null afterwards.
        if (arguments != null) {
            fragment.setArguments(arguments.get());
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    /**
     * Creates a new instance with default arguments.
     * @return The new {@link com.pelvivio.passport.fragments.ActiveJoinFragment} instance.
     */
    public static ActiveJoinFragment newDefaultInstance() {
        ActiveJoinFragment fragment = new ActiveJoinFragment();
        // Passing null makes newInstance give the fragment an empty Bundle, so every id falls back
        // to its default.
        return fragment.newInstance(null);
    }

    @Override
        public String getTitle() {
            return TAG;
        }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Each id comes from the arguments under its key, or from the class default when the
            // key is absent.
            int layoutId = getIntArgument("bundle_layout_id", defaultLayoutId);

            int signInButtonResId = getIntArgument("sign_in_button_id", defaultSignInButtonId);
            int joinFacebookButtonResId = getIntArgument("join_with_facebook_button_id", defaultFacebookButtonId);

            int firstNameEditTextResId = getIntArgument("first_name_edittext_id", defaultFirstNameEditTextId);
            int lastNameEditTextResId = getIntArgument("last_name_edittext_id", defaultLastNameEditTextId);
            int emailEditTextResId = getIntArgument("email_address_edittext_id", defaultEmailEditTextId);
            int pwdEditTextResId = getIntArgument("password_edittext_id", defaultPasswordEditTextId);
            int pwdConfirmEditTextResId = getIntArgument("confirm_password_edittext_id", defaultConfirmPasswordEditTextId);
            int datePickerButtonResId = getIntArgument("birthday_edittext_id", defaultBirthdayEditTextId);
            int submitJoinButtonResId = getIntArgument("join_button_id", defaultJoinButtonId);
            int termsButtonResId = getIntArgument("terms_of_use_button_id", defaultTermsButtonId);
            int privatePolicyButtonResId = getIntArgument("privacy_policy_button_id", defaultPrivacyPolicyButtonId);

            View view = inflater.inflate(layoutId, container, false);

            // These fields are read by validateInput, so the layout must contain all six views.
            // initViews runs only after they are assigned.
            firstNameEditText = (EditText) view.findViewById(firstNameEditTextResId);
            lastNameEditText = (EditText) view.findViewById(lastNameEditTextResId);
            emailEditText = (EditText) view.findViewById(emailEditTextResId);
            passwordEditText = (EditText) view.findViewById(pwdEditTextResId);
            confirmPasswordEditText = (EditText) view.findViewById(pwdConfirmEditTextResId);
            birthdayEditText = (EditText) view.findViewById(datePickerButtonResId);
            initViews();

            // Each button is optional: when findView returns null, no listener is attached and
            // that action is not reachable from this screen.
            View signInButton = findView(view, signInButtonResId);
            if (signInButton != null) {
                signInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveJoinFragment.this.actionSignIn();
                        }
                });
            }

            View joinFacebookButton = findView(view, joinFacebookButtonResId);
            if (joinFacebookButton != null) {
                joinFacebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveJoinFragment.this.actionFacebookJoin();
                        }
                });
            }

            View joinButton = findView(view, submitJoinButtonResId);
            if (joinButton != null) {
                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveJoinFragment.this.actionSubmit();
                        }
                });
            }

            View termsButton = findView(view, termsButtonResId);
            if (termsButton != null) {
                termsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveJoinFragment.this.actionTermsOfUse();
                        }
                });
            }
            View privatePolicyButton = findView(view, privatePolicyButtonResId);
            if (privatePolicyButton != null) {
                privatePolicyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveJoinFragment.this.actionPrivacyPolicy();
                        }
                });
            }

            return view;
        }

    @Override
        protected ActiveSignInFragment createSignInFragmentFrom(AbsSignInFragment.Arguments arguments) {
            // Returning null makes autoSignIn fall back to ActiveSignInFragment.newInstance.
            return null;
        }

    @Override
        protected ActiveSignInFragment createSignInFragment() {
            // Returning null makes autoSignIn fall back to
            // ActiveSignInFragment.newDefaultInstance.
            return null;
        }

    @Override
    protected void actionSignIn() {
        Log.d(logTag, logTag + " actionSignIn");
        // With null credentials autoLogin is false, so this only navigates to the sign-in screen
        // and puts no email or password in its arguments.
        autoSignIn(null, null);
    }

    @Override
        protected void autoSignIn(String username, String password) {
            Log.d(logTag, logTag + " actionAutoSignIn check auto login: " + username);
            // Auto-login needs both values. If either is null or empty, the credentials are not
            // passed on and the sign-in screen opens without submitting.
            boolean autoLogin = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);

            // Navigate back to the sign-in fragment if it is already on the back stack.
            ActiveSignInFragment signInFragment =
                (ActiveSignInFragment)getFragmentManager().findFragmentByTag(ActiveSignInFragment.TAG);
            if (signInFragment != null) {
                Log.d(logTag, logTag + " SignInFragment has stacked, then we just back");
                // The existing fragment's own arguments Bundle is changed in place. Its onResume
                // reads these keys after backToFragment brings it forward, then fills the fields
                // and submits.
                Bundle signInFargmentArgs = signInFragment.getArguments();
                if (autoLogin) {
                    signInFargmentArgs.putString("email_value", username);
                    signInFargmentArgs.putString("password_value", password);
                }

                backToFragment(signInFragment);

            } else {
                Log.d(logTag, logTag + " SignInFragment hasn't stacked, then we goto");
                // Pass along the sign-up fragment arguments from when we were first created.
                AbsJoinFragment.Arguments signUpFragmentArguments = (AbsJoinFragment.Arguments)
                    getParcelableArgument("sign_up_fragment_arguments");

                // Pass along the forgot password fragment arguments from when we were first created.
                AbsForgotPwdFragment.Arguments forgotPwdFragmentArguments = (AbsForgotPwdFragment.Arguments)
                    getParcelableArgument("forgot_pwd_fragment_arguments");

                // Pass along the sign-in fragment arguments, from when we were first created.
                AbsSignInFragment.Arguments signInFragmentArguments = (AbsSignInFragment.Arguments)
                    getParcelableArgument("sign_in_fragment_arguments");

                // Generate new sign-in fragment arguments, taking into account the previously handled arguments.
                AbsSignInFragment.Arguments generatedSignInFragmentArguments = new ActivePassport.FragmentArgumentsResolver(
                    signInFragmentArguments, signUpFragmentArguments, forgotPwdFragmentArguments).getSignInArguments();

                // Continue to handle the result sign-in fragment arguments.
                ActiveSignInFragment fragment;
                // The resolver's result picks the factory. With null, the no-argument hook is
                // tried and then the default instance; otherwise the argument-taking hook is tried
                // and then newInstance with those arguments. Both hooks here return null, so the
                // ActiveSignInFragment factories are always used.
                if (generatedSignInFragmentArguments == null) {
                    fragment = createSignInFragment();
                    if (fragment == null) {
                        fragment = ActiveSignInFragment.newDefaultInstance();
                    }
                } else {
                    fragment = createSignInFragmentFrom(generatedSignInFragmentArguments);
                    if (fragment == null) {
                        fragment = ActiveSignInFragment.newInstance(generatedSignInFragmentArguments);
                    }
                }
                // Populate username and password in the sign-in auto-login.
                Bundle bundle  = fragment.getArguments();
                // The null check guards fragments built by an overriding hook. The built-in
                // factories always set a Bundle.
                if (autoLogin && bundle != null) {
                    bundle.putString("email_value", username);
                    bundle.putString("password_value", password);
                }

                // The tag matches the findFragmentByTag lookup above, so a later call finds this
                // fragment and goes back to it rather than making another.
                showFragment(fragment, ActiveSignInFragment.TAG);
            }
        }

    @Override
        protected boolean validateInput() {
            boolean valid = true;
            boolean hasError = false;
            StringBuilder stringBuilder = new StringBuilder();

            // These reads need the fields assigned in onCreateView. A missing view in the layout
            // makes them throw.
            String firstName = firstNameEditText.getText().toString();
            String lastName = lastNameEditText.getText().toString();
            String email = emailEditText.getText().toString();
            String pwd = passwordEditText.getText().toString();
            String pwdConfirm = confirmPasswordEditText.getText().toString();
            String birthday = birthdayEditText.getText().toString();

            //check first name
            if (TextUtils.isEmpty(firstName)) {
                hasError = true;
                stringBuilder.append("\nFirst name " +
                        getResources().getString(com.pelvivio.passport.R.string.dialog_blank_txt));
            }

            //check last name
            if (TextUtils.isEmpty(lastName)) {
                hasError = true;
                stringBuilder.append("\nLast name " + getResources().getString(com.pelvivio.passport.R.string.dialog_blank_txt));
            }

            //check email
            if (TextUtils.isEmpty(email)) {
                hasError = true;
                stringBuilder.append("\nEmail " + getResources().getString(com.pelvivio.passport.R.string.dialog_blank_txt));
            }else if (!EmailValidator.isValid(email)) {//check format of email

                hasError = true;
                stringBuilder.append("\nEmail " + getResources().getString(com.pelvivio.passport.R.string.dialog_novalid_txt));
            }

            //check password
            if (TextUtils.isEmpty(pwd)) {
                hasError = true;
                stringBuilder.append("\nPassword "
                        + getResources().getString(com.pelvivio.passport.R.string.dialog_blank_txt));
            }

            //check confirm password
            if (TextUtils.isEmpty(pwdConfirm)) {
                hasError = true;
                stringBuilder.append("\nPassword Confirm " +
                        getResources().getString(com.pelvivio.passport.R.string.dialog_blank_txt));
            }

            //check condition password match confirm password
            if (!pwd.equals(pwdConfirm)) {
                hasError = true;
                stringBuilder.append("\nPassword Confirm " +
                        getResources().getString(com.pelvivio.passport.R.string.dialog_pwdnotmatch_txt));
            }
            //check birthday period
            if (TextUtils.isEmpty(birthday)) {
                hasError = true;
                stringBuilder.append("\nDate of birth "
                        + getResources().getString(com.pelvivio.passport.R.string.dialog_blank_txt));
            } else {
                // getBirthday is used only when the text is non-empty, so it relies on the
                // birthday field holding a date it can give back.
                Calendar c = getBirthday();
                Calendar currentDate = Calendar.getInstance();
                // Calendar years are compared, less one when this year's birthday has not yet come.
                int year = currentDate.get(Calendar.YEAR) - c.get(Calendar.YEAR);
                if (currentDate.get(Calendar.MONTH) < c.get(Calendar.MONTH)
                        || (currentDate.get(Calendar.MONTH) == c.get(Calendar.MONTH)
                        && currentDate.get(Calendar.DAY_OF_MONTH) < c.get(Calendar.DAY_OF_MONTH))) {
                    year--;
                }
                //at least 13 years old
                if (year < 13) {
                    hasError = true;
                    stringBuilder.append("\nDate of birth "
                            + getResources().getString(com.pelvivio.passport.R.string.signup_overage_txt));
                }
            }

            //display error if any
            if (hasError) {
                showErrorDialog(getContext(), stringBuilder.toString());
            }

            // valid never changes, so the result is simply whether no check failed.
            return hasError ? false : valid;
        }
}
