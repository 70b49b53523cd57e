package com.pelvivio.passport.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.ViewIds;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import flow.FacebookLoginFlow.DialogCallback;

/**
 * The Join fragment that navigates users to sign up and sign in the service by filling up the sign up
 * form or via third party account such as Facebook account.
 */
public abstract class AbsJoinFragment extends AbsPassportFragment implements ActivePassportApi.SessionCallback, ActivePassportApi.AuthResultListener {

  private static final String TAG = AbsJoinFragment.class.getSimpleName();

  /**
   * Name of the Join fragment
   */
  public static final String TAG_NAME = TAG;

  /**
   * Resource Id of default Join UI layout.
   */
  protected static final int LAYOUT_ID = R.layout.signup_layout;

  /**
   * View Id of sign in a view on the Join UI  to sign in and navigate to the Sign In UI.
   */
  protected static final int SIGNIN_TEXT_VIEW_ID = ViewIds.signin_txtview_signup;

  /**
   * View Id of Facebook sign up view on the Join UI.
   */
  protected static final int FACEBOOK_SIGNUP_TEXT_VIEW_ID = ViewIds.facebook_signup_txtvw;

  /**
   * View Id of first name EditText.
   */
  protected static final int FIRST_NAME_EDIT_TEXT_ID = ViewIds.firstname_edtxt;

  /**
   * View Id of last name EditText.
   */
  protected static final int LAST_NAME_EDIT_TEXT_ID = ViewIds.lastname_editxt;

  /**
   * View Id of email EditText.
   */
  protected static final int EMAIL_EDIT_TEXT_ID = ViewIds.email_editxt_signup;

  /**
   * View Id of password EditText
   */
  protected static final int PASSWORD_EDIT_TEXT_ID = ViewIds.pwd_editxt_signup;

  /**
   * View Id of confirm password EditText
   */
  protected static final int CONFIRM_PASSWORD_EDIT_TEXT_ID = ViewIds.confirm_pwd_editxt;

  /**
   * View Id of DOB(date of birth) EditText
   */
  protected static final int DOB_EDIT_TEXT_ID = ViewIds.dob_editxt;

  /**
   * View Id of join button to commit the join form on the Join UI.
   */
  protected static final int JOIN_BUTTON_ID = ViewIds.signup_button;

  /**
   * View Id of Terms of Use button to navigate to Terms of Use page in a browser.
   */
  protected static final int TERMS_OF_USE_TEXT_VIEW_ID = ViewIds.termsofuse_txtvw;

  /**
   * View Id of Privacy Policy button to navigate to Privacy Policy page in a browser.
   */
  protected static final int PRIVACY_POLICY_TEXT_VIEW_ID = ViewIds.privacy_txtvw;

  /**
   * Firstname EditText
   */
  protected EditText firstNameEditText;

  /**
   * Lastname EditText
   */
  protected EditText lastNameEditText;

  /**
   * Email EditText
   */
  protected EditText emailEditText;

  /**
   * Password EditText
   */
  protected EditText passwordEditText;

  /**
   * Confirm password EditText
   */
  protected EditText confirmPasswordEditText;

  /**
   * Date of birth EditText
   */
  protected EditText dobEditText;

  private void showDatePicker() {
    // hide keyboard
    hideKeyboard();

    // current date
    Calendar now = getDobCalendar();
    // An empty or unparseable birth date yields null, so the picker opens on today instead.
    if (now == null)
      now = Calendar.getInstance();

    // custom picker
    DatePickerDialog datePickerDialog = new DatePickerDialog(
        getActivity(),
        new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker month is zero-based, so 1 is added; March 5 2000 arrives as (2000, 2, 5)
            // and is shown as "3/5/2000", the same MM/dd/yyyy shape getDobCalendar parses back.
            dobEditText.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
          }
        },
        now.get(Calendar.YEAR),
        now.get(Calendar.MONTH),
        now.get(Calendar.DAY_OF_MONTH)
    );
    datePickerDialog.show();
  }

  @Override
  protected void hideKeyboard() {
    hideKeyboardFor(firstNameEditText);
    hideKeyboardFor(lastNameEditText);
    hideKeyboardFor(emailEditText);
    hideKeyboardFor(passwordEditText);
    hideKeyboardFor(confirmPasswordEditText);
    hideKeyboardFor(dobEditText);
  }

  /**
   * Start sign up action while user has confirmed the sign up form.
   */
  protected void actionJoinNow() {
    // Every form field must exist because all six are read below; a layout missing any one fails
    // here instead of with a NullPointerException later.
    if (firstNameEditText == null ||
        lastNameEditText == null ||
        emailEditText == null ||
        passwordEditText == null ||
        confirmPasswordEditText == null ||
        dobEditText == null)
      throw new RuntimeException("Null EditText when sign up in your join layout.");

    // hide keyboard
    hideKeyboard();

    // Controls stay disabled until onSuccess or onError re-enables them, which stops a second
    // submit while the request is in flight.
    if (validateForm()) {
      // disable control
      setControlsEnabled(false);

      // display loading dialog
      showProgress(getString(R.string.text_join_upper));

      String firstName = firstNameEditText.getText().toString();
      String lastName = lastNameEditText.getText().toString();
      String email = emailEditText.getText().toString();
      String password = passwordEditText.getText().toString();
      String dob = dobEditText.getText().toString();
      passportManager.signUp(firstName, lastName, email, password, dob, this); // start SignUp
    }
  }

  /**
   * Start sign up with Facebook account action.
   */
  protected void actionJoinWithFacebook() {
    // hide keyboard
    hideKeyboard();

    // trigger social network fb login
    passportManager.facebookLogin(this, this, joinCallback);
  }

  /**
   * Get the Date of Birth in the form of Calendar instance.
   *
   * @return Calendar instance of parsed Date of Birth Text.
   */
  protected Calendar getDobCalendar() {
    Calendar now = null;

    // dobEditText must already be bound; this is called from the picker, which only exists once
    // the field is set up.
    String dob = dobEditText.getText().toString();
    Date dobDate = null;
    if (!TextUtils.isEmpty(dob)) {
      // Locale.US keeps the parse stable on devices whose default locale uses other digits or
      // formats.
      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
      try {
        dobDate = sdf.parse(dob);
      } catch (ParseException e) {
        Log.e(TAG, "ParseException", e);
      }
    }

    // convert to calendar
    if (dobDate != null) {
      now = new GregorianCalendar(Locale.US);
      now.setTime(dobDate);
    }
    return now;
  }

  /**
   * Setup Date of Birth picker instance by click and focus listener.
   */
  protected void setupDobPicker() {
    // dob picker
    dobEditText.setInputType(InputType.TYPE_NULL);
    dobEditText.setOnClickListener(new View.OnClickListener() {
      // pickerOpen is never set to true here, so every click opens a picker.
      private boolean pickerOpen = false;

      @Override
      public void onClick(View v) {
        if (!pickerOpen) {
          showDatePicker();
        }
      }
    });
    // Focus also opens the picker, so a tap that both focuses and clicks the field can open it
    // twice.
    dobEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          showDatePicker();
        }
      }
    });
  }

  @Override
  protected void setControlsEnabled(boolean enabled) {
    super.setControlsEnabled(enabled);
    // The view may already be gone when a late network callback arrives; the join button lookup
    // needs it.
    if (getView() == null) return;
    // disable join button
    int joinButtonId = getIntArgument("join_button_id", JOIN_BUTTON_ID);
    View joinButton = getView().findViewById(joinButtonId);
    if (joinButton != null)
      joinButton.setEnabled(enabled);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards results so the Facebook login started through passportManager can complete;
    // passportManager is null after onDestroy.
    if (passportManager != null)
      passportManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onSuccess(PassportSession result) {
    // completed
    setControlsEnabled(true);

    dismissProgress();

    // request sign in
    dispatchEvent(PassportEvent.signUp(result, null));
    // A successful sign up is followed by an immediate sign in with the same credentials, read
    // from the fields before they can change.
    startSignIn(emailEditText.getText().toString(), passwordEditText.getText().toString());
  }

  @Override
  public void onError(VolleyError error) {
    Log.e(TAG, "SignUpFailedException", error);
    setControlsEnabled(true);
    dispatchJoinError(error, PassportEvent.signUp(null, error));
  }

  @Override
  public void onEvent(PassportEvent.Type type, PassportSession data) {
    // dismiss progress dialog
    dismissProgress();

    // save data
    data.saveSession(getContext());

    // dispatch event
    dispatchEvent(PassportEvent.ofType(type, data, null));
  }

  @Override
  public void onEvent(PassportEvent.Type type, VolleyError error) {
    Log.e(TAG, "FacebookJoinFailedException", error);
    dispatchJoinError(error, PassportEvent.ofType(type, null, error));
  }

  private void dispatchJoinError(VolleyError error, PassportEvent event) {
    dismissProgress();

    // A Facebook login the user cancelled is not an error: progress is dismissed, but no message
    // is shown and no event is sent.
    if ((PassportEvent.Type.FbSignIn == event.getType() || PassportEvent.Type.FbSignUp == event.getType()) &&
        event.getError() != null &&
        event.getError() instanceof PassportError &&
        ((PassportError) event.getError()).getErrorCode().equals("cancel")) {
      // Facebook login cancelled by the user
      return;
    }

    // display error message
    if (getContext() != null) {
      String text = getErrorMessage(error);

      showError(getContext(), text);
    }

    dispatchEvent(event);
  }

  /**
   * Default join callback which shows join progress.
   */
  private DialogCallback joinCallback = new DialogCallback() {
    @Override
    public void onFinished() {
      // Progress for Facebook join starts only when the Facebook dialog reports it has finished,
      // not when the button is tapped.
      showProgress(getString(R.string.text_join_upper));
    }
  };

  /**
   * Start sign in the service with specified email and password.
   *
   * @param email    Email address
   * @param password Password
   */
  protected abstract void startSignIn(String email, String password);

  /**
   * It is recommended to generate the List of arguments to start the current and parent of Join Fragment.
   * The Join Fragment requires the List of arguments to render.
   */
  public static class Arguments extends AbsPassportFragment.Arguments {

    /**
     * Arguments for the Join fragment
     *
     * @param layoutId layout id of Join
     */
    public Arguments(int layoutId) {
      super(layoutId);
    }

    private int signInButtonId;
    private int joinWithFbButtonId;
    private int firstNameEditTextId;
    private int lastNameEditTextId;
    private int emailEditTextId;
    private int passwordEditTextId;
    private int confirmPasswordEditTextId;
    private int dobEditTextId;
    private int joinButtonId;
    private int termsOfUseButtonId;
    private int privacyPolicyButtonId;

    private AbsSignInFragment.Arguments signInArguments;
    private AbsForgotPwdFragment.Arguments forgotPwdArguments;
    private AbsJoinFragment.Arguments joinArguments;
    private AbsForgotPwdFragment.Arguments resetPwdArguments;

    /**
     * Add sign in button to Bundle.
     *
     * @param signInButtonId Id of the navigation sign in button displayed on the Join Fragment of UI.
     * @return Current Arguments instance.
     */
    public Arguments addSignInButton(int signInButtonId) {
      this.signInButtonId = signInButtonId;
      return this;
    }

    /**
     * Add Facebook Join button to Bundle.
     *
     * @param joinWithFbButtonId Id of the Facebook Join button.
     * @return Current Arguments instance.
     */
    public Arguments addJoinWithFbButton(int joinWithFbButtonId) {
      this.joinWithFbButtonId = joinWithFbButtonId;
      return this;
    }

    /**
     * Add firstname EditText to Bundle.
     *
     * @param firstNameEditTextId Id of firstname EditText on the Join UI.
     * @return Current Arguments instance.
     */
    public Arguments addFirstNameEditText(int firstNameEditTextId) {
      this.firstNameEditTextId = firstNameEditTextId;
      return this;
    }

    /**
     * Add Lastname EditText to Bundle.
     *
     * @param lastNameEditTextId Id of Lastname EditText in Join Fragment.
     * @return Current Arguments instance.
     */
    public Arguments addLastNameEditText(int lastNameEditTextId) {
      this.lastNameEditTextId = lastNameEditTextId;
      return this;
    }

    /**
     * Add email EditText to Bundle.
     *
     * @param emailEditTextId Id of Email EditText
     * @return Current Arguments instance.
     */
    public Arguments addEmailEditText(int emailEditTextId) {
      this.emailEditTextId = emailEditTextId;
      return this;
    }

    /**
     * Add password EditText to Bundle.
     *
     * @param passwordEditTextId Id of Password EditText
     * @return Current Arguments instance.
     */
    public Arguments addPasswordEditText(int passwordEditTextId) {
      this.passwordEditTextId = passwordEditTextId;
      return this;
    }

    /**
     * Add confirm password EditText to bundle.
     *
     * @param confirmPasswordEditTextId Id of confirm password EditText on Join Fragment of UI.
     * @return Current Arguments instance.
     */
    public Arguments addConfirmPasswordEditText(int confirmPasswordEditTextId) {
      this.confirmPasswordEditTextId = confirmPasswordEditTextId;
      return this;
    }

    /**
     * Add Date of birth(DOB) EditText to bundle.
     *
     * @param dobEditTextId Id of DOB edit text from the Join Fragment of UI.
     * @return Current Arguments instance.
     */
    public Arguments addDobEditText(int dobEditTextId) {
      this.dobEditTextId = dobEditTextId;
      return this;
    }

    /**
     * Add Join button in bundle.
     *
     * @param joinButtonId Id of Join button in the Join Fragment.
     * @return Current Arguments instance.
     */
    public Arguments addJoinButton(int joinButtonId) {
      this.joinButtonId = joinButtonId;
      return this;
    }

    /**
     * Add Terms of Use button in bundle.
     *
     * @param termsOfUseButtonId Id Terms of Use button in the Join Fragment.
     * @return Current Arguments instance.
     */
    public Arguments addTermsOfUseButton(int termsOfUseButtonId) {
      this.termsOfUseButtonId = termsOfUseButtonId;
      return this;
    }

    /**
     * Add Privacy Policy button in bundle.
     *
     * @param privacyPolicyButtonId Id of Privacy Policy Button.
     * @return Current Arguments instance.
     */
    public Arguments addPrivacyPolicyButton(int privacyPolicyButtonId) {
      this.privacyPolicyButtonId = privacyPolicyButtonId;
      return this;
    }

    /**
     * Add arguments of Sign In Fragment to the join screen.
     *
     * @param signInArguments List of arguments of Sign In Fragment.
     * @return Current Arguments instance.
     */
    public Arguments addSignInArguments(AbsSignInFragment.Arguments signInArguments) {
      this.signInArguments = signInArguments;
      return this;
    }

    /**
     * Add arguments of Forgot Password Fragment to the join screen.
     *
     * @param forgotPwdArguments List of arguments of Forgot Password Fragment.
     * @return Current Arguments instance.
     */
    public Arguments addForgotPwdArguments(AbsForgotPwdFragment.Arguments forgotPwdArguments) {
      this.forgotPwdArguments = forgotPwdArguments;
      return this;
    }

    /**
     * Add arguments of Join Fragment.
     *
     * @param joinArguments List of arguments of JoinFragment.
     * @return Current Arguments instance.
     */
    public Arguments addSelf(Arguments joinArguments) {
      this.joinArguments = joinArguments;
      return this;
    }

    /**
     * Add arguments of reset password fragment to the join top layer.
     *
     * @param resetPwdArguments List of arguments of Reset Password Fragment.
     * @return Current Arguments instance.
     */
    public AbsJoinFragment.Arguments addResetPwdArguments(AbsForgotPwdFragment.Arguments resetPwdArguments) {
      this.resetPwdArguments = resetPwdArguments;
      return this;
    }

    /**
     * Convenience method to create a bundle to include all needed objects and arguments to start Join UI.
     *
     * @return New Bundle instance.
     */
    @Override
    public Bundle get() {
      Bundle result = new Bundle();

      // layout id
      if (INVALID_ID == layoutId)
        result.putInt("bundle_layout_id", LAYOUT_ID);
      else
        result.putInt("bundle_layout_id", layoutId);

      // sign in button
      result.putInt("sign_in_button_id", signInButtonId);

      // join with facebook button
      result.putInt("join_with_facebook_button_id", joinWithFbButtonId);

      // first name edit text
      result.putInt("first_name_edittext_id", firstNameEditTextId);

      // last name edit text
      result.putInt("last_name_edittext_id", lastNameEditTextId);

      // email edit text
      result.putInt("email_address_edittext_id", emailEditTextId);

      // password edit text
      result.putInt("password_edittext_id", passwordEditTextId);

      // confirm password edit text
      result.putInt("confirm_password_edittext_id", confirmPasswordEditTextId);

      // dob edit text
      result.putInt("birthday_edittext_id", dobEditTextId);

      // join button
      result.putInt("join_button_id", joinButtonId);

      // Terms of Use button
      result.putInt("terms_of_use_button_id", termsOfUseButtonId);

      // Privacy Policy button
      result.putInt("privacy_policy_button_id", privacyPolicyButtonId);

      // sign in fragment arguments
      result.putSerializable("sign_in_fragment_arguments", signInArguments);

      // forgot password fragment arguments
      result.putSerializable("forgot_pwd_fragment_arguments", forgotPwdArguments);

      // signup fragment arguments
      result.putSerializable("sign_up_fragment_arguments", joinArguments);

      // reset password fragment arguments
      result.putSerializable("reset_pwd_fragment_arguments", resetPwdArguments);

      return result;
    }
  }
}
