/*
 * Shows a single email field and a submit button for the forgot-password screen, with the layout
 * and view ids coming from fragment arguments. Clicking submit calls actionForgotPassword from the
 * base class. validateForm checks the email and reports any problem through showError.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import util.EmailValidator;

public class ActiveForgotPwdFragment extends AbsForgotPwdFragment {

    private static final String logTag = ActiveForgotPwdFragment.class.getSimpleName();

    /**
     * Creates a new instance with the given arguments.
     * @param arguments The {@link Arguments} to use to populate fragment arguments.
     * @return The new {@link ActiveForgotPwdFragment} instance.
     */
    public static ActiveForgotPwdFragment newInstance(AbsForgotPwdFragment.Arguments arguments) {
        ActiveForgotPwdFragment fragment = new ActiveForgotPwdFragment();
        // With null arguments no Bundle is set, so each getIntArgument call then has to fall back
        // to its default.
        if (arguments != null) {
            fragment.setArguments(arguments.get());
        }
        return fragment;
    }

    @Override
        public String getFragmentName() {
            return TAG_NAME;
        }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Each id is read from the arguments under its key, falling back to the class default
            // when the key is absent, so a caller can swap in its own layout.
            int layoutId = getIntArgument("bundle_layout_id", LAYOUT_ID);

            int emailEditTextResId = getIntArgument("email_edit_text_res_id", EMAIL_EDIT_TEXT_ID);

            int submitButtonResId = getIntArgument("forgot_and_reset_pwd_button_res_id", RESET_PWD_BUTTON_ID);

            View view = inflater.inflate(layoutId, container, false);

            // The email field is read in validateForm, so the layout must contain a view with
            // this id.
            emailEditText = view.findViewById(emailEditTextResId);

            // The submit button is optional: when the lookup returns null, no click handler is
            // attached.
            View submitButton = findViewInHierarchy(view, submitButtonResId);
            if (submitButton != null) {
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveForgotPwdFragment.this.actionForgotPassword();
                        }
                });
            }

            return view;
        }

    @Override
        protected boolean validateForm() {
            boolean valid = true;
            boolean hasError = false;
            StringBuilder stringBuilder = new StringBuilder();

            // emailEditText is set in onCreateView, so validateForm must run only after the view
            // exists.
            String email = emailEditText.getText().toString();

            //check email
            if (TextUtils.isEmpty(email)) {
                hasError = true;
                stringBuilder.append("\nEmail " +
                        getResources().getString(com.pelvivio.passport.R.string.dialog_blank_txt));
            } else if (!EmailValidator.isValid(email)) {
                hasError = true;
                stringBuilder.append("\nEmail " +
                        getResources().getString(com.pelvivio.passport.R.string.dialog_novalid_txt));
            }

            //display error if any
            if (hasError) {
                showError(getContext(), stringBuilder.toString());
            }
            // valid never changes, so this returns false exactly when a check appended a message,
            // and true otherwise.
            return hasError ? false : valid;
        }
}
