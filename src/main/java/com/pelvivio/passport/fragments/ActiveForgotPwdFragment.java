package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import validation.EmailValidator;

public class ActiveForgotPwdFragment extends AbsForgotPwdFragment {

    /**
     * Kept for logging in this class; only the tag is defined here.
     */
    private static final String logTag = ActiveForgotPwdFragment.class.getSimpleName();

    /**
     * Creates a new instance with the given arguments.
     * @param arguments The {@link Arguments} to use to populate fragment arguments.
     * @return The new {@link ActiveForgotPwdFragment} instance.
     */
    public static ActiveForgotPwdFragment newInstance(AbsForgotPwdFragment.Arguments arguments) {
        ActiveForgotPwdFragment fragment = new ActiveForgotPwdFragment();
        // A null argument set leaves the fragment with no arguments bundle, unlike the join and
        // sign-in factories, which install an empty one.
        if (arguments != null) {
            fragment.setArguments(arguments.get());
        }
        return fragment;
    }

    @Override
        public String getTitle() {
            return TAG;
        }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Each lookup falls back to a default id, so the caller only supplies the ids that
            // differ from the stock layout.
            int layoutId = getIntArgument("bundle_layout_id", defaultLayoutId);

            int emailEditTextResId = getIntArgument("email_edit_text_res_id", defaultEmailEditTextId);

            int submitButtonResId = getIntArgument("forgot_and_reset_pwd_button_res_id", defaultSubmitButtonId);

            View view = inflater.inflate(layoutId, container, false);

            // The email field is read in validateInput, so the layout must contain a view with
            // this id.
            emailEditText = (EditText) view.findViewById(emailEditTextResId);

            View submitButton = findView(view, submitButtonResId);
            // The submit button is optional; without it the form has no click path to submit.
            if (submitButton != null) {
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            ActiveForgotPwdFragment.this.actionSubmit();
                        }
                });
            }

            return view;
        }

    @Override
        protected boolean validateInput() {
            boolean valid = true;
            boolean hasError = false;
            StringBuilder stringBuilder = new StringBuilder();

            // A blank email and a malformed email are exclusive checks, so at most one email
            // message is added.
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
                showErrorDialog(getContext(), stringBuilder.toString());
            }
            // Returns false whenever any message was added; the error dialog has already been
            // shown by then.
            return hasError ? false : valid;
        }
}
