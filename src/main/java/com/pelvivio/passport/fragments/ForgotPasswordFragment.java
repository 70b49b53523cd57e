/*
 * Shows a fixed-layout password-reset form that checks the email, sends a reset request through
 * the shared request manager and reports the outcome to the PassportListener from
 * PassportFragment. A loading dialog stays up while the request runs; cancelling it sets canceled
 * and cancels the request. The response callbacks check canceled, so a cancelled request neither
 * reports an error nor reports success.
 */
package com.pelvivio.passport.fragments;

import request.ApiRequest;
import request.RequestBuilder;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.network.PassportRequest;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

public class ForgotPasswordFragment extends PassportFragment {
    private EditText emailEdit;
    private TextView resetButton;
    private PassportRequest request;

    public static ForgotPasswordFragment newInstance(boolean isFirstOne) {

        ForgotPasswordFragment hcPasswort = new ForgotPasswordFragment();

        // FIRST_ONE is what PassportFragment.isFirstOne reads. It defaults to false when absent.
        Bundle args = new Bundle();
        args.putBoolean("FIRST_ONE", isFirstOne);
        hcPasswort.setArguments(args);
        return hcPasswort;
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fgetpwd_layout, container, false);

            emailEdit = (EditText) view.findViewById(R.id.fgetpwd_email_edtxt);
            // The base editorListener hides the keyboard and calls submit when Done is pressed.
            emailEdit.setOnEditorActionListener(editorListener);

            resetButton = (TextView) view.findViewById(R.id.resetPwd_button);
            resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                            submit();
                        }
                });

            // Cancelling the loading dialog goes to this class's onCancel, which cancels the
            // pending request.
            progressButton = new LoadingDialog(getActivity(), new LoadingDialog.DialogCallback() {

                    @Override
                        public void onCancelled() {
                            onCancel();
                        }
                }, getResources().getString(R.string.fgtpwd_button_txt));
            return view;
        }

    @Override
        protected void submit() {
            boolean valid = true;
            StringBuffer stringBuffer = new StringBuffer();
            // Error text starts with the correction heading, and each failed check adds one line
            // under it.
            stringBuffer.append(getResources().getString(R.string.dialog_correct_des));

            String email = emailEdit.getText().toString();

            //check email
            if (email == null || email.equals("")) {
                valid = false;
                stringBuffer.append("\nEmail " + getResources().getString(R.string.dialog_blank_txt));
                // A failed check also highlights the field in yellow.
                emailEdit.setBackgroundColor(Color.YELLOW);
            } else {//check format of email

                if (!isValidEmail(email)) {
                    valid = false;
                    stringBuffer.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
                    emailEdit.setBackgroundColor(Color.YELLOW);
                }
            }

            if (valid) {
                // canceled is cleared before each send so that an earlier cancel does not hide
                // this request's result.
                canceled = false;
                progressButton.show();
                ApiRequest AS3request = RequestBuilder.create().setEmail(email).build();

                request = new PassportRequest(AS3request, requestListener);
                ActivePassport.getRequestManager().add(request);
            } else {
                // reportError hands the combined message to listener.onError.
                reportError(new Exception(stringBuffer.toString()));
            }
        }

    private PassportRequest.Listener requestListener = new PassportRequest.Listener() {

            @Override
                public void onSuccess() {
                    // After a cancel, success is ignored and the dialog is not dismissed here,
                    // since onCancel runs from the dialog's own cancellation.
                    if (!canceled) {
                        progressButton.dismiss();
                        listener.onSuccess();
                    }
                }

            @Override
                public void onErrorResponse(VolleyError e) {
                    // Dismissed before the canceled check, so an error response closes the dialog
                    // either way.
                    progressButton.dismiss();
                    if (!canceled) {
                        // PassportError gives a server-specific description, NoConnectionError the
                        // offline message, and every other error the generic reset failure
                        // message.
                        if (e instanceof PassportError) {
                            PassportError error = (PassportError) e;
                            reportError(new Exception(error.getErrorDescription(getContext())));
                        } else if (e instanceof NoConnectionError) {
                            reportError(new Exception(getString(R.string.passport_error_offline)));
                        } else {
                            reportError(new Exception(getString(R.string.passport_error_reset_password)));
                        }
                    }
                }
        };

    @Override
        public void onCancel() {
            canceled = true;
            request.cancel();
        }
}
