/*
 * Shows a sign-up form, checks its fields when the join button is tapped, and starts an
 * account-creation request. Every failed check adds a line to one message and turns its field
 * yellow, and the message goes to reportError. Only when every check passes is progress shown and
 * a SignUpRequest started. The date of birth comes only from a DatePickerDialog, which stores a
 * day/month/year string plus separate year, zero-based month and day fields that submit uses for
 * the age check. responseListener serves both this request and FacebookLoginHelper, and it drops
 * responses once canceled is set.
 */
package com.pelvivio.passport.fragments;

import auth.FacebookLoginHelper;
import auth.SignUpRequest;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignUpFragment extends PassportFragment {

    private TextView signUpText;
    private TextView termsOfUseText;
    private TextView privacyText;
    private TextView facebookSignUpText;
    private EditText firstNameField, lastNameField, emailField, passwordField, confirmPasswordField, dateOfBirthField;
    private TextView signUpButton;
    private FacebookLoginHelper facebookLogin;
    /**
     * birthMonth is zero-based, like Calendar.MONTH and the picker's monthOfYear. All three fields
     * stay 0 until a date is picked.
     */
    private int birthYear, birthMonth, birthDay;
    /**
     * Day/month/year without zero padding; for example, day 5 of monthOfYear 2 in 2000 is stored
     * as "5/3/2000". This string is sent with the request and parsed again when the picker
     * reopens.
     */
    private String dateOfBirth;

    /**
     * The flag is stored in the fragment arguments under FIRST_ONE, which Android keeps when it
     * re-creates the fragment.
     */
    public static SignUpFragment newInstance(boolean firstOne) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putBoolean("FIRST_ONE", firstOne);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cell = inflater.inflate(R.layout.signup_layout, container, false);

        signUpText = (TextView) cell.findViewById(R.id.signin_txtview_signup);
        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When true, a new SignInFragment built with false replaces this one; otherwise
                // switchFragment gets null.
                if (isFirstOne()) {
                    listener.switchFragment(SignInFragment.newInstance(false));
                } else {
                    listener.switchFragment(null);
                }
            }
        });
        firstNameField = (EditText) cell.findViewById(R.id.firstname_edtxt);
        lastNameField = (EditText) cell.findViewById(R.id.lastname_editxt);
        emailField = (EditText) cell.findViewById(R.id.email_editxt_signup);
        passwordField = (EditText) cell.findViewById(R.id.pwd_editxt_signup);
        confirmPasswordField = (EditText) cell.findViewById(R.id.confirm_pwd_editxt);
        dateOfBirthField = (EditText) cell.findViewById(R.id.dob_editxt);
        // TYPE_NULL stops the soft keyboard from editing the field, so its value is set only by
        // the date picker listeners.
        dateOfBirthField.setInputType(InputType.TYPE_NULL);
        dateOfBirthField.setOnEditorActionListener(editorListener);

        signUpButton = (TextView) cell.findViewById(R.id.signup_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // This must come after dateOfBirthField is found, because setupDatePicker attaches its
        // click and focus listeners to that field.
        setupDatePicker();

        termsOfUseText = (TextView) cell.findViewById(R.id.termsofuse_txtvw);
        privacyText = (TextView) cell.findViewById(R.id.privacy_txtvw);
        termsOfUseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("http://www.accounts.example/information/terms-of-use.htm"));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);

            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("http://www.accounts.example/information/privacy-policy.htm"));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);

            }
        });

        facebookSignUpText = (TextView) cell.findViewById(R.id.facebook_signup_txtvw);
        facebookSignUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper is created on the first tap and reused after that. It gets this
                // fragment and the same responseListener that the form request uses.
                if (facebookLogin == null) {
                    facebookLogin = new FacebookLoginHelper(SignUpFragment.this, responseListener);
                }

                facebookLogin.login();
            }
        });

        // Cancelling the loading dialog calls onCancel.
        progressButton = new LoadingDialog(getActivity(),
                new LoadingDialog.DialogCallback() {
                    @Override
                    public void onDialogCanceled() {
                        onCancel();
                }
            }, getResources().getString(R.string.text_join_upper));

        return cell;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity result is passed on to the login helper so it can finish a login it started
        // from this fragment.
        facebookLogin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void submit() {
        // sb starts with the heading text, and each failed check adds its own line starting with a
        // newline.
        StringBuffer sb = new StringBuffer();
        sb.append(getResources().getString(R.string.dialog_correct_des));

        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        // Every check runs even after one fails, so the user sees all problems in one report.
        boolean valid = true;

        if (firstName == null || firstName.equals("")) {
            sb.append("\nFirst name " + getResources().getString(R.string.dialog_blank_txt));
            firstNameField.setBackgroundColor(Color.YELLOW);
            valid = false;
        }
        if (lastName == null || lastName.equals("")) {
            sb.append("\nLast name " + getResources().getString(R.string.dialog_blank_txt));
            lastNameField.setBackgroundColor(Color.YELLOW);
            valid = false;
        }
        if (email == null || email.equals("")) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_blank_txt));
            emailField.setBackgroundColor(Color.YELLOW);
            valid = false;
        } else {
            if (!isValidEmail(email)) {
                sb.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
                emailField.setBackgroundColor(Color.YELLOW);
                valid = false;
            }
        }
        if (password == null || password.equals("")) {
            sb.append("\nPassword " + getResources().getString(R.string.dialog_blank_txt));
            passwordField.setBackgroundColor(Color.YELLOW);
            valid = false;
        }
        if (confirmPassword == null || confirmPassword.equals("")) {
            sb.append("\nPassword Confirm " + getResources().getString(R.string.dialog_blank_txt));
            confirmPasswordField.setBackgroundColor(Color.YELLOW);
            valid = false;
        } else {
            // The passwords are compared only when the confirm field is not blank. A mismatch
            // marks both password fields.
            if (!password.equals(confirmPassword)){
                sb.append("\n" + getResources().getString(R.string.dialog_pwdnotmatch_txt));
                passwordField.setBackgroundColor(Color.YELLOW);
                confirmPasswordField.setBackgroundColor(Color.YELLOW);
                valid = false;
            }
        }

        // age must be at least 13
        Calendar now = Calendar.getInstance();
        // Worked case: with birthMonth 5 and birthDay 20, today at month 5 day 10, and a year gap
        // of 13, age drops to 12 and the sign-up is rejected.
        int thisYear = now.get(Calendar.YEAR);
        // The year gap drops by one until the birthday has come this year. birthYear starts at 0
        // until a date is picked, and that case is caught by the empty dateOfBirth check.
        int age = thisYear - birthYear;
        if (now.get(Calendar.MONTH) < birthMonth || (now.get(Calendar.MONTH) == birthMonth
                && now.get(Calendar.DAY_OF_MONTH) < birthDay)) {
            age--;
        }
        if (dateOfBirth == null || dateOfBirth.equals("")) {
            sb.append("\nDate of birth " + getResources().getString(R.string.dialog_blank_txt));
            dateOfBirthField.setBackgroundColor(Color.YELLOW);
            valid = false;
        } else {
            // The age limit is checked only when a date was picked, so a blank date gives only the
            // blank message.
            if (age < 13) {
                sb.append("\n" + getResources().getString(R.string.signup_overage_txt));
                dateOfBirthField.setBackgroundColor(Color.YELLOW);
                valid = false;
            }
        }

        // On any failure nothing is sent and no progress is shown; the fields stay highlighted.
        if (!valid) {
            reportError(new Exception(sb.toString()));
            return;
        }
        // canceled is cleared here so responses to this new request are not dropped because of an
        // earlier cancel.
        canceled = false;
        progressButton.showProgress();

        // The request gets the dd/MM/yyyy string, not the year-month-day text shown in the field.
        cancelHandler = new SignUpRequest(getActivity(), responseListener,  firstName, lastName, email, password, dateOfBirth);
    }

    /**
     * Shared by the form request and FacebookLoginHelper, so both paths end in the same session or
     * error handling.
     */
    private com.pelvivio.passport.network.PassportNetwork.SessionListener responseListener = new com.pelvivio.passport.network.PassportNetwork.SessionListener() {
        @Override
        public void onSessionResponse(PassportSession passportSession) {
            // A session that arrives after a cancel is ignored, and the listener is not told.
            if(!canceled) {
                progressButton.hideProgress();
                listener.onSessionCreated(passportSession);
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Progress is hidden before the canceled check, so it is hidden for canceled requests
            // too.
            progressButton.hideProgress();
            if(!canceled) {
                if (volleyError instanceof PassportError) {
                    PassportError error = (PassportError) volleyError;
                    // An error code of "cancel" is ignored. "Login" goes to handleLoginError, and
                    // any other code shows the error's own description.
                    if (!"cancel".equals(error.getErrorCode())) {
                        if ("Login".equals(error.getErrorCode())) {
                            handleLoginError(error);
                        } else {
                            reportError(new Exception(error.getErrorDescription(getContext())));
                        }
                    }
                } else if (volleyError instanceof NoConnectionError){
                    reportError(new Exception(getString(R.string.passport_error_offline)));
                } else {
                    reportError(new Exception(getString(R.string.passport_error_create_account)));
                }

            }
        }
    };

    private void handleLoginError(PassportError error) {
        // The typed email is passed along with the error before this fragment is switched away
        // with null.
        listener.setPendingError(error, emailField.getText().toString());
        listener.switchFragment(null);
    }

    public void setupDatePicker() {
        // The picker opens on today's date unless an earlier pick can be parsed.
        final Calendar defaultCalendar = Calendar.getInstance();
        defaultCalendar.setTime(new Date());

        dateOfBirthField.setOnClickListener(new View.OnClickListener() {
            private boolean dialogShowing = false;
            @Override
            public void onClick(View v) {
                if (!dialogShowing) {
                    Calendar curCal = defaultCalendar;
                    // Reopening starts at the date picked before. If parsing fails, date stays
                    // null and the picker falls back to today.
                    if (dateOfBirth != null && dateOfBirth.length() > 0) {
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                        Date date = null;
                        try {
                            date = format.parse(dateOfBirth);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (date != null) {
                            curCal = Calendar.getInstance();
                            curCal.setTime(date);
                        }
                    }
                    DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // The picker's month is zero-based, so one is added for both
                                    // display strings, while birthMonth keeps the zero-based value
                                    // to match Calendar.MONTH in submit. For example, 2000,
                                    // monthOfYear 2, day 5 shows "2000-3-5", stores "5/3/2000" and
                                    // sets birthMonth to 2.
                                    int month = monthOfYear + 1;
                                    dateOfBirthField.setText(year + "-" + month + "-" + dayOfMonth);
                                    dateOfBirth = dayOfMonth + "/" + month + "/" + year;
                                    birthYear = year;
                                    birthMonth = monthOfYear;
                                    birthDay = dayOfMonth;
                                }
                            }, curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH), curCal.get(Calendar.DAY_OF_MONTH));
                    dpd.show();
                }
            }
        });

        // When the field gains focus, a picker opens at today's date, not at an earlier pick.
        dateOfBirthField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // The same conversion as the click path, so either path leaves
                                    // dateOfBirth and the birth fields in the same form.
                                    int month = monthOfYear + 1;
                                    dateOfBirthField.setText(year + "-" + month + "-" + dayOfMonth);
                                    dateOfBirth = dayOfMonth + "/" + month + "/" + year;
                                    birthYear = year;
                                    birthMonth = monthOfYear;
                                    birthDay = dayOfMonth;
                                }
                            }, defaultCalendar.get(Calendar.YEAR), defaultCalendar.get(Calendar.MONTH), defaultCalendar.get(Calendar.DAY_OF_MONTH));
                    dpd.show();
                }
            }
        });
    }
}
