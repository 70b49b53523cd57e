package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.ViewIds;
import com.pelvivio.passport.event.PassportEvent;
import com.android.volley.VolleyError;

/**
 * The Forgot Password fragment that sends a password reset request for the user's email.
 */
public abstract class AbsForgotPwdFragment extends AbsPassportFragment implements ActivePassportApi.PasswordResetCallback {

  private static final String TAG = AbsForgotPwdFragment.class.getSimpleName();

  /**
   * Name of the Forgot Password fragment
   */
  public static final String TAG_NAME = TAG;

  /**
   * Resource Id of default Forgot Password UI layout.
   */
  protected static final int LAYOUT_ID = R.layout.fgetpwd_layout;

  /**
   * View Id of email EditText
   */
  protected static final int EMAIL_EDIT_TEXT_ID = ViewIds.fgetpwd_email_edtxt;

  /**
   * View Id of reset password button
   */
  protected static final int RESET_PWD_BUTTON_ID = ViewIds.resetPwd_button;

  /**
   * Email EditText
   */
  protected EditText emailEditText;

  @Override
  protected void hideKeyboard() {
    hideKeyboardFor(emailEditText);
  }

  /**
   * Kick off forgot password action while user confirms the forgot password form.
   */
  protected void actionForgotPassword() {
    // Only the email field is checked here; a layout without it fails fast before any keyboard or
    // network work starts.
    if (emailEditText == null)
      throw new RuntimeException("Null Email EditText in current layoutId");

    // hide keyboard
    hideKeyboard();

    // Nothing is sent and no progress is shown when validation fails, so the subclass must report
    // its own errors.
    if (validateForm()) {
      // display loading dialog
      showProgress(getString(R.string.fgtpwd_button_txt));

      // start forget password task
      String email = emailEditText.getText().toString();
      // This fragment is the callback, so onComplete or onError must later dismiss the progress
      // shown just above.
      passportManager.forgotPassword(email, this);
    }
  }

  @Override
  public void onError(VolleyError error) {
    Log.e(TAG, "ForgetPasswordException", error);
    // Progress is dismissed before the error is shown so the message is not hidden behind the
    // loading UI.
    dismissProgress();

    String text = getErrorMessage(error);

    showError(getContext(), text);

    // The same event type carries the error; onComplete sends it with a null error to signal
    // success.
    dispatchEvent(PassportEvent.forgotPassword(error));
  }

  @Override
  public void onComplete() {
    // complete
    dismissProgress();

    // A null error is what marks a successful reset request for the host.
    dispatchEvent(PassportEvent.forgotPassword(null));
  }

  /**
   * It is recommended to generate the List of arguments to start the current and parent of ForgotPassword Fragment.
   * The Forgot Password Fragment requires the List of arguments to render.
   */
  public static class Arguments extends AbsPassportFragment.Arguments {

    /**
     * Arguments for the Forgot Password fragment
     *
     * @param layoutId layout id of ForgetPassword
     */
    public Arguments(int layoutId) {
      super(layoutId);
    }

    private int emailEditTextId;
    private int resetPwdButtonId;

    /**
     * Add Email EditText to Bundle.
     *
     * @param emailEditTextId Id of Email EditText
     * @return Current Arguments instance.
     */
    public Arguments addEmailEditText(int emailEditTextId) {
      this.emailEditTextId = emailEditTextId;
      return this;
    }

    /**
     * Add Reset Password button to Bundle.
     *
     * @param resetPwdButtonId Id of Reset Password button in the Forgot Password Fragment.
     * @return Current Arguments instance.
     */
    public Arguments addResetPwdButton(int resetPwdButtonId) {
      this.resetPwdButtonId = resetPwdButtonId;
      return this;
    }

    /**
     * Convenience method to create an bundle to include all needed objects and arguments to start Forgot Password UI.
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

      // email edittext
      result.putInt("email_edit_text_res_id", emailEditTextId);

      // forgot and reset password button
      result.putInt("forgot_and_reset_pwd_button_res_id", resetPwdButtonId);
      return result;
    }
  }
}
