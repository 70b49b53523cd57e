/*
 * Sign-up screen. onCreateView resolves each view id from the arguments bundle with class
 * defaults, stores the edit texts in inherited fields and wires the optional controls to inherited
 * actions. validateForm checks every field, including a minimum age of 13 from the date of birth,
 * and shows all problems in one message. startSignIn moves to the sign-in screen. It reuses a
 * fragment already registered under the sign-in tag, or builds one from the linked Arguments
 * stored in this fragment's bundle. It can also hand over email and password values under the
 * email_value and password_value keys.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;

import java.util.Calendar;

public class JoinFragment extends AbsJoinFragment {

    /**
     * Gives the same result as passing null Arguments: a fragment with an empty bundle.
     */
    public static JoinFragment newInstance() {
        JoinFragment fragment = new JoinFragment();
        return newInstance((AbsJoinFragment.Arguments) null);
    }

    /**
     * A null Arguments still gets an empty Bundle, so getArguments on this fragment is never null.
     */
    public static JoinFragment newInstance(AbsJoinFragment.Arguments arguments) {
        JoinFragment fragment = new JoinFragment();
        if (null != arguments) {
            fragment.setArguments(arguments.get());
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    @Override
    public String getFragmentName() {
        return AbsJoinFragment.TAG_NAME;
    }

    /**
     * Every check runs, so one call can report several problems; each problem appends its own
     * newline-led line before the single showError call.
     */
    @Override
    protected boolean validateForm() {
        boolean hasError = false;
        StringBuilder sb = new StringBuilder();

        // get all items
        String firstName = firstNameEditText.getText().toString();
        String lastName = lastNameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        String dob = dobEditText.getText().toString();

        // validate first name
        if (TextUtils.isEmpty(firstName)) {
            sb.append("\nFirst name " + getResources().getString(R.string.dialog_blank_txt));
            hasError = true;
        }

        // validate last name
        if (TextUtils.isEmpty(lastName)) {
            sb.append("\nLast name " + getResources().getString(R.string.dialog_blank_txt));
            hasError = true;
        }

        // validate email
        if (TextUtils.isEmpty(email)) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_blank_txt));
            hasError = true;
        } else if (!util.EmailValidator.isValid(email)) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
            hasError = true;
        }

        // validate password
        if (TextUtils.isEmpty(password)) {
            sb.append("\nPassword " + getResources().getString(R.string.dialog_blank_txt));
            hasError = true;
        }

        // validate confirm password
        if (TextUtils.isEmpty(confirmPassword)) {
            sb.append("\nPassword Confirm " + getResources().getString(R.string.dialog_blank_txt));
            hasError = true;
        }

        // validate if 2 password are matched
        if (!password.equals(confirmPassword)) {
            sb.append("\nPassword Confirm "
                    + getResources().getString(R.string.dialog_pwdnotmatch_txt));
            hasError = true;
        }

        // validate date of birthday
        if (TextUtils.isEmpty(dob)) {
            sb.append("\nDate of birth " + getResources().getString(R.string.dialog_blank_txt));
            hasError = true;
        } else {
            // Age in whole years is the year difference, minus one while this year's birthday is
            // still ahead by month, or by day within the same month. Someone born 13 calendar
            // years ago in a later month gives a gap of 13, reduced to 12, and is rejected; on or
            // after the birthday the age stays 13 and passes.
            Calendar calendar = getDobCalendar();
            Calendar nowCalendar = Calendar.getInstance();
            int nowYear = nowCalendar.get(Calendar.YEAR);
            int birthYear = calendar.get(Calendar.YEAR);
            // The year gap drops by one until the birthday has come this year.
            int age = nowYear - birthYear;
            int nowMonth = nowCalendar.get(Calendar.MONTH);
            int birthMonth = calendar.get(Calendar.MONTH);
            if (nowMonth < birthMonth || (nowMonth == birthMonth
                    && nowCalendar.get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            // Under 13 fails; exactly 13 passes.
            if (age < 13) {
                sb.append("\nDate of birth "
                        + getResources().getString(R.string.signup_overage_txt));
                hasError = true;
            }
        }

        if (hasError) {
            showError(getContext(), sb.toString());
        }
        return !hasError;
    }

    /**
     * Goes to sign-in with no auto sign-in keys; the sign-in link calls it.
     */
    protected void goToSignIn() {
        // Go to sign in without auto sign in keys
        startSignIn(null, null);
    }

    /**
     * Values are passed only when both email and password are non-empty, so goToSignIn's nulls
     * pass none. An existing fragment under SIGN_IN_TAG is re-added as a child, with the values
     * written into its current arguments. That fragment must be a SignInFragment for the cast to
     * succeed.
     */
    @Override
    protected void startSignIn(String email, String pwd) {
        boolean passAutoSignInKeys = false;
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pwd)) {
            passAutoSignInKeys = true;
        }

        // checking if Sign_In had shown yet
        SignInFragment signInFragment = (SignInFragment) getFragmentManager().findFragmentByTag(AbsSignInFragment.SIGN_IN_TAG);
        if (signInFragment != null) {
            Bundle arguments = signInFragment.getArguments();
            if (passAutoSignInKeys) {
                arguments.putString("email_value", email);
                arguments.putString("password_value", pwd);
            }

            addChildFragment(signInFragment);
        } else {
            // When no fragment exists yet, the linked Arguments are read back from this fragment's
            // bundle under the same keys AbsSignInFragment.Arguments.get writes.
            // FragmentArgumentsLinker then combines them into one sign-in Arguments.
            AbsJoinFragment.Arguments joinArguments = (AbsJoinFragment.Arguments) (getSerializableArgument("sign_up_fragment_arguments"));
            AbsForgotPwdFragment.Arguments forgotPwdArguments = (AbsForgotPwdFragment.Arguments) (getSerializableArgument("forgot_pwd_fragment_arguments"));
            AbsSignInFragment.Arguments signInArguments = (AbsSignInFragment.Arguments) (getSerializableArgument("sign_in_fragment_arguments"));
            AbsForgotPwdFragment.Arguments resetPwdArguments = (AbsForgotPwdFragment.Arguments) (getSerializableArgument("reset_pwd_fragment_arguments"));

            ActivePassport.FragmentArgumentsLinker builder = new ActivePassport.FragmentArgumentsLinker(signInArguments,
                    joinArguments, forgotPwdArguments,
                    resetPwdArguments);
            AbsSignInFragment.Arguments finalSignInArguments = builder.buildSignInArguments();
            // A null result first tries the createDefaultSignInFragment hook, then
            // SignInFragment.newInstance. A non-null result goes to the createSignInFragment hook,
            // falling back to SignInFragment.create.
            if (null == finalSignInArguments) {
                // Create a default sign in fragment.
                signInFragment = createDefaultSignInFragment();
                if (null == signInFragment) {
                    signInFragment = SignInFragment.newInstance();
                }
            } else {
                signInFragment = createSignInFragment(finalSignInArguments);
                if (signInFragment == null) {
                    signInFragment = SignInFragment.create(finalSignInArguments);
                }
            }

            Bundle arguments = signInFragment.getArguments();
            // The null check matters here because a fragment returned by a hook may have no
            // arguments bundle.
            if (passAutoSignInKeys && arguments != null) {
                arguments.putString("email_value", email);
                arguments.putString("password_value", pwd);
            }

            // Shown under SIGN_IN_TAG, the tag the lookup at the top of this method searches for.
            showFragment(signInFragment, AbsSignInFragment.SIGN_IN_TAG);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Each id falls back to its AbsJoinFragment constant; these key names differ from the ones
        // used by AbsSignInFragment.Arguments.
        int layoutId = getIntArgument("bundle_layout_id", AbsJoinFragment.LAYOUT_ID);
        int signInTextViewId = getIntArgument("sign_in_button_id", AbsJoinFragment.SIGNIN_TEXT_VIEW_ID);
        int facebookSignUpTextViewId = getIntArgument("join_with_facebook_button_id", AbsJoinFragment.FACEBOOK_SIGNUP_TEXT_VIEW_ID);
        int firstNameEditTextId = getIntArgument("first_name_edittext_id", AbsJoinFragment.FIRST_NAME_EDIT_TEXT_ID);
        int lastNameEditTextId = getIntArgument("last_name_edittext_id", AbsJoinFragment.LAST_NAME_EDIT_TEXT_ID);
        int emailEditTextId = getIntArgument("email_address_edittext_id", AbsJoinFragment.EMAIL_EDIT_TEXT_ID);
        int pwdEditTextId = getIntArgument("password_edittext_id", AbsJoinFragment.PASSWORD_EDIT_TEXT_ID);
        int confirmPwdEditTextId = getIntArgument("confirm_password_edittext_id", AbsJoinFragment.CONFIRM_PASSWORD_EDIT_TEXT_ID);
        int dobEditTextId = getIntArgument("birthday_edittext_id", AbsJoinFragment.DOB_EDIT_TEXT_ID);
        int joinButtonId = getIntArgument("join_button_id", AbsJoinFragment.JOIN_BUTTON_ID);
        int termsOfUseButtonId = getIntArgument("terms_of_use_button_id", AbsJoinFragment.TERMS_OF_USE_TEXT_VIEW_ID);
        int privacyPolicyButtonId = getIntArgument("privacy_policy_button_id", AbsJoinFragment.PRIVACY_POLICY_TEXT_VIEW_ID);

        View rootView = inflater.inflate(layoutId, container, false);
        // Step: get items
        firstNameEditText = rootView.findViewById(firstNameEditTextId);
        lastNameEditText = rootView.findViewById(lastNameEditTextId);
        emailEditText = rootView.findViewById(emailEditTextId);
        passwordEditText = rootView.findViewById(pwdEditTextId);
        confirmPasswordEditText = rootView.findViewById(confirmPwdEditTextId);
        dobEditText = rootView.findViewById(dobEditTextId);

        // Step: config datepicker
        setupDobPicker();

        // Step: Register listeners for the UI controls
        // Sign In
        final View signInTextView = findViewInHierarchy(rootView, signInTextViewId);
        // These controls are optional: only those found by findViewInHierarchy get a listener, so
        // a layout may leave any of them out.
        if (null != signInTextView) {
            signInTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSignIn();
                }
            });
        }

        // Join Now Via FaceBook
        final View faceBookSignUpTextView = findViewInHierarchy(rootView, facebookSignUpTextViewId);
        if (null != faceBookSignUpTextView) {
            faceBookSignUpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionJoinWithFacebook();
                }
            });
        }

        // Join Now
        final View joinNowButton = findViewInHierarchy(rootView, joinButtonId);
        if (null != joinNowButton) {
            joinNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    actionJoinNow();
                }
            });
        }

        // Terms of Use
        final View termsOfUseButton = findViewInHierarchy(rootView, termsOfUseButtonId);
        if (null != termsOfUseButton) {
            termsOfUseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTermsOfUse();
                }
            });
        }

        // Privacy Policy
        final View privacyPolicyButton = findViewInHierarchy(rootView, privacyPolicyButtonId);
        if (null != privacyPolicyButton) {
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPrivacyPolicy();
                }
            });
        }

        return rootView;
    }

    /**
     * Subclass hook used when the linker builds no sign-in arguments; a non-null fragment replaces
     * SignInFragment.newInstance, and null keeps it.
     */
    protected SignInFragment createDefaultSignInFragment() {
        return null;
    }

    /**
     * Subclass hook given the combined sign-in arguments; null falls back to
     * SignInFragment.create.
     */
    protected SignInFragment createSignInFragment(AbsSignInFragment.Arguments arguments) {
        return null;
    }
}
