/*
 * Forgot-password screen. newInstance turns optional Arguments into the fragment's bundle.
 * onCreateView inflates the layout from bundle ids with class defaults and wires the button to
 * actionForgotPassword. validateForm checks the email field and shows all of its problems in one
 * error message.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.passport.R;

public class ForgotPwdFragment extends AbsForgotPwdFragment {

    /**
     * With null arguments no bundle is set, so onCreateView relies on the default passed to each
     * id lookup.
     */
    public static ForgotPwdFragment newInstance(AbsForgotPwdFragment.Arguments arguments) {
        ForgotPwdFragment fragment = new ForgotPwdFragment();

        if (null != arguments) {
            fragment.setArguments(arguments.get());
        }

        return fragment;
    }

    @Override
    public String getFragmentName() {
        return AbsForgotPwdFragment.TAG_NAME;
    }

    /**
     * Returns true only when the email is non-empty and passes EmailValidator. The blank and
     * invalid checks are exclusive, so at most one line is added; an empty field yields a newline,
     * "Email " and the blank text.
     */
    @Override
    protected boolean validateForm() {
        boolean hasError = false;
        StringBuilder sb = new StringBuilder();

        // get email
        String emailStr = emailEditText.getText().toString();
        // validate
        if (TextUtils.isEmpty(emailStr)) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_blank_txt));
            hasError = true;
        } else if (!util.EmailValidator.isValid(emailStr)) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
            hasError = true;
        }

        if (hasError) {
            showError(getContext(), sb.toString());
        }
        return !hasError;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int layoutId = getIntArgument("bundle_layout_id", AbsForgotPwdFragment.LAYOUT_ID);
        int emailEditTextId = getIntArgument("email_edit_text_res_id", AbsForgotPwdFragment.EMAIL_EDIT_TEXT_ID);
        // This id is read from forgot_and_reset_pwd_button_res_id, a key that ResetPwdFragment
        // also uses through inheritance.
        int forgotPwdButtonId = getIntArgument("forgot_and_reset_pwd_button_res_id", AbsForgotPwdFragment.RESET_PWD_BUTTON_ID);

        View rootView = inflater.inflate(layoutId, container, false);
        // get email edit text
        emailEditText = rootView.findViewById(emailEditTextId);
        // Step: register listener for forgot password button
        final View forgotPasswordButton = findViewInHierarchy(rootView, forgotPwdButtonId);
        // A layout without this button still inflates, but it then has no control that calls
        // actionForgotPassword.
        if (null != forgotPasswordButton) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionForgotPassword();
                }
            });
        }

        return rootView;
    }

}
